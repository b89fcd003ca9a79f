/*
 * The owner's Google Drive: OAuth 2 installed-app sign-in with PKCE (browser, then the
 * com.melvemex.tv:/oauth2redirect redirect into MainActivity), tokens in SharedPreferences
 * "rubel_tv_drive", quota, delete, and resumable upload shared with anyone who has the link.
 * `status` is JSON {"connected":bool,"email":"..."} for the page.
 */
package com.melvemex.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Drive {
  public interface Listener { void onConnected(); void onError(String msg); }

  private static final String REDIRECT = "com.melvemex.tv:/oauth2redirect", FORM = "application/x-www-form-urlencoded";
  private static volatile Listener listener;
  // Set while a code is being swapped, so resumePending starts no second swap.
  private static final AtomicBoolean busy = new AtomicBoolean();

  public static void setListener(Listener l) { listener = l; }
  private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("rubel_tv_drive", Context.MODE_PRIVATE); }
  private static String api() { return Publish.host("https://www.googleapis.com"); }
  private static String tokenUrl() { return Publish.host("https://oauth2.googleapis.com") + "/token"; }

  public static boolean isConnected(Context c) { return !prefs(c).getString("access", "").isEmpty(); }

  public static String status(Context c) { return "{\"connected\":" + isConnected(c) + ",\"email\":" + JSONObject.quote(prefs(c).getString("email", "")) + "}"; }

  public static void connect(Context c, String clientId) throws Exception { connect(c, clientId, null); }

  public static void connect(Context c, String clientId, String email) throws Exception {
    String verifier = random(48), state = random(16);
    prefs(c).edit().putString("verifier", verifier).putString("state", state).putString("clientId", clientId).commit();
    String q = form("client_id", clientId, "redirect_uri", REDIRECT, "response_type", "code",
        "scope", "https://www.googleapis.com/auth/drive.file", "code_challenge_method", "S256", "state", state,
        "code_challenge", b64(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("UTF-8"))),
        "login_hint", email == null ? "" : email);
    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Publish.host("https://accounts.google.com") + "/o/oauth2/v2/auth?" + q))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  // True when this call connected. With no sign-in waiting (the same intent after the activity
  // was recreated) the redirect is ignored.
  public static boolean handleRedirect(Context c, Uri u) throws Exception {
    SharedPreferences p = prefs(c);
    String state = p.getString("state", ""), code = u.getQueryParameter("code");
    if (state.isEmpty()) return false;
    boolean mine = state.equals(u.getQueryParameter("state")) && code != null;
    busy.set(true);
    try {
      p.edit().remove("state").putString("code", mine ? code : "").commit();
      if (!mine)
        throw new Exception("access_denied".equals(u.getQueryParameter("error")) ? "Drive-এর অনুমতি দেওয়া হয়নি।"
            : "Drive sign-in হয়নি — আবার connect করুন।");
      return finish(c);
    } finally { busy.set(false); }
  }

  // Finishes a sign-in whose code arrived while offline.
  public static void resumePending(Context c) {
    if (prefs(c).getString("code", "").isEmpty() || !busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      Listener l = listener;
      try { if (finish(c) && l != null) l.onConnected(); }
      catch (Exception e) { if (l != null) l.onError(e.getMessage()); }
      finally { busy.set(false); }
    }).start();
  }

  // Swaps the saved code for tokens; true when this call did it. Kept while offline.
  private static synchronized boolean finish(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    String code = p.getString("code", ""), body;
    if (code.isEmpty()) return false;
    HttpURLConnection h;
    try {
      h = call("POST", tokenUrl(), null, FORM, form("grant_type", "authorization_code", "code", code,
          "client_id", p.getString("clientId", ""), "redirect_uri", REDIRECT, "code_verifier", p.getString("verifier", "")).getBytes("UTF-8"));
      body = read(h);
    } catch (java.io.IOException e) {
      throw new Exception("নেট সমস্যা — অ্যাপে ফিরলে Drive sign-in আবার চেষ্টা হবে।");
    }
    p.edit().remove("code").commit();
    if (h.getResponseCode() != 200) throw new Exception("Drive sign-in হয়নি — আবার connect করুন।");
    save(p, new JSONObject(body));
    try {
      h = call("GET", api() + "/drive/v3/about?fields=user", token(c), null, null);
      p.edit().putString("email", new JSONObject(ok(h)).getJSONObject("user").optString("emailAddress")).commit();
    } catch (Exception ignored) { }
    return true;
  }

  public static void disconnect(Context c) { prefs(c).edit().clear().commit(); }

  /** "used / total", e.g. "1.2 GB / 15.0 GB". */
  public static String quota(Context c) throws Exception {
    JSONObject q = new JSONObject(ok(call("GET", api() + "/drive/v3/about?fields=storageQuota", token(c), null, null)))
        .getJSONObject("storageQuota");
    return size(q.optLong("usage")) + " / " + (q.has("limit") ? size(q.optLong("limit")) : "সীমাহীন");
  }

  public static boolean delete(Context c, String id) {
    try { return call("DELETE", api() + "/drive/v3/files/" + Uri.encode(id), token(c), null, null).getResponseCode() / 100 == 2; }
    catch (Exception e) { return false; }
  }

  public static JSONObject upload(Context c, File f, String name, String ct, long total, long[] done,
      Publish.Progress prog, String label) throws Exception {
    long size = f.length(), off = 0;
    HttpURLConnection h = call("POST", api() + "/upload/drive/v3/files?uploadType=resumable", token(c), "application/json",
        new JSONObject().put("name", name).put("mimeType", ct).toString().getBytes("UTF-8"));
    ok(h);
    String session = h.getHeaderField("Location"), id = null;
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      while (id == null) {
        byte[] buf = new byte[(int) Math.min(8L << 20, size - off)];
        raf.seek(off); raf.readFully(buf);
        h = call("PUT", session, null, ct, buf, "Content-Range",
            "bytes " + (buf.length > 0 ? off + "-" + (off + buf.length - 1) : "*") + "/" + size);
        if (h.getResponseCode() == 308) {
          // Range "bytes=0-N" is what Drive kept; the next chunk starts after it.
          String r = h.getHeaderField("Range");
          long got = r == null ? 0 : Long.parseLong(r.substring(r.indexOf('-') + 1)) + 1;
          done[0] += got - off; off = got;
        } else { id = new JSONObject(ok(h)).getString("id"); done[0] += size - off; }
        if (prog != null && total > 0) prog.onProgress((int) Math.min(97, done[0] * 100 / total), label);
      }
    }
    ok(call("POST", api() + "/drive/v3/files/" + id + "/permissions", token(c), "application/json",
        "{\"role\":\"reader\",\"type\":\"anyone\"}".getBytes("UTF-8")));
    return new JSONObject().put("id", id).put("url", Publish.host("https://drive.usercontent.google.com")
        + "/download?id=" + id + "&export=download&confirm=t");
  }

  // A valid access token, refreshed with the refresh token once it has expired.
  private static synchronized String token(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    String a = p.getString("access", "");
    if (a.isEmpty()) throw new Exception("আগে Drive connect করুন।");
    if (System.currentTimeMillis() < p.getLong("expires", 0)) return a;
    save(p, new JSONObject(ok(call("POST", tokenUrl(), null, FORM, form("grant_type", "refresh_token",
        "refresh_token", p.getString("refresh", ""), "client_id", p.getString("clientId", "")).getBytes("UTF-8")))));
    return p.getString("access", "");
  }

  private static void save(SharedPreferences p, JSONObject t) throws Exception {
    SharedPreferences.Editor e = p.edit().putString("access", t.getString("access_token"))
        .putLong("expires", System.currentTimeMillis() + (t.optLong("expires_in", 3600) - 60) * 1000);
    if (t.has("refresh_token")) e.putString("refresh", t.getString("refresh_token"));
    e.commit();
  }

  private static HttpURLConnection call(String method, String url, String token, String ct, byte[] body, String... hdr) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
    h.setRequestMethod(method);
    h.setConnectTimeout(30000); h.setReadTimeout(180000);
    if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
    if (hdr.length > 1) h.setRequestProperty(hdr[0], hdr[1]);
    if (body != null) {
      h.setDoOutput(true); h.setFixedLengthStreamingMode(body.length);
      h.setRequestProperty("Content-Type", ct);
      try (OutputStream o = h.getOutputStream()) { o.write(body); }
    }
    return h;
  }

  private static String read(HttpURLConnection h) throws Exception {
    InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
    return in == null ? "" : Publish.readAll(in);
  }

  // The body of a 2xx answer; any other status becomes a Bengali message.
  private static String ok(HttpURLConnection h) throws Exception {
    String b = read(h);
    int rc = h.getResponseCode();
    if (rc / 100 == 2) return b;
    throw new Exception(rc == 401 || rc == 403 ? "Drive-এর অনুমতি নেই — আবার connect করুন।" : "Drive সমস্যা (" + rc + ") — আবার চেষ্টা করুন।");
  }

  private static String form(String... kv) throws Exception {
    StringBuilder b = new StringBuilder();
    for (int k = 0; k < kv.length; k += 2) b.append(k == 0 ? "" : "&").append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
    return b.toString();
  }

  private static String random(int n) { byte[] r = new byte[n]; new java.security.SecureRandom().nextBytes(r); return b64(r); }
  private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

  private static String size(long n) {
    double v = n; int k = 0;
    while (v >= 1024 && k < 3) { v /= 1024; k++; }
    return String.format(java.util.Locale.US, k == 0 ? "%.0f %s" : "%.1f %s", v, new String[]{"B", "KB", "MB", "GB"}[k]);
  }
}
