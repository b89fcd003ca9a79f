/*
 * The phone library of imported videos and packs: a picked video, or a .zip pack read as
 * Publish.publish reads it, is stored in files/imports/<id>/ and its entry in
 * files/imports/index.json. Also small data: URL previews of a picked video frame or image.
 */
package com.melvemex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.*;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Imports {
  private static File dir(Context c) { return new File(c.getFilesDir(), "imports"); }

  private static JSONArray index(Context c) {
    try (InputStream in = new FileInputStream(new File(dir(c), "index.json"))) { return new JSONArray(Publish.readAll(in)); }
    catch (Exception e) { return new JSONArray(); }
  }

  private static void save(Context c, JSONArray a) throws IOException {
    dir(c).mkdirs();
    try (OutputStream os = new FileOutputStream(new File(dir(c), "index.json"))) { os.write(a.toString().getBytes("UTF-8")); }
  }

  private static int find(JSONArray a, String id) {
    for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return i;
    return -1;
  }

  /** Reads through the stream report the share of `size` done as 1–99 with `msg`. */
  private static InputStream open(Context ctx, Uri u, long size, Publish.Progress p, String msg) throws IOException {
    return new FilterInputStream(new BufferedInputStream(ctx.getContentResolver().openInputStream(u), 262144)) {
      long done; int last = 1; // reported by the caller
      @Override public int read(byte[] b, int o, int n) throws IOException {
        int r = super.read(b, o, n);
        if (r > 0 && p != null && size > 0) {
          done += r; int pct = (int) Math.max(1, Math.min(99, done * 100 / size));
          if (pct != last) { last = pct; p.onProgress(pct, msg); }
        }
        return r;
      }
    };
  }

  private static void copy(InputStream in, File out) throws IOException {
    try (OutputStream os = new FileOutputStream(out)) {
      byte[] buf = new byte[131072]; int r;
      while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
    }
  }

  /** Stores one picked video or .zip pack; returns its entry. */
  public static JSONObject importUri(Context ctx, Uri uri, String category, Uri posterUri, Publish.Progress p) throws Exception {
    String[] dd = Publish.describe(ctx, uri); String sname = dd[0]; long size = Long.parseLong(dd[1]);
    boolean isZip = sname.toLowerCase(Locale.US).endsWith(".zip");
    if (!isZip && !Publish.isVideo(sname)) throw new Exception("যোগ করতে ভিডিও (mp4/webm/mkv) অথবা .zip pack বেছে নিন।");
    String id = "imp_" + System.currentTimeMillis() + "_" + Long.toString(System.nanoTime(), 36);
    File d = new File(dir(ctx), id); d.mkdirs();
    String msg = isZip ? "Pack খোলা হচ্ছে…" : "ফাইল তৈরি হচ্ছে…";
    if (p != null) p.onProgress(1, msg);
    try {
      java.util.List<File> videos = new java.util.ArrayList<>();
      File poster = null, manifestFile = null;
      if (isZip) {
        String root = d.getCanonicalPath();
        try (ZipInputStream zin = new ZipInputStream(open(ctx, uri, size, p, msg))) {
          ZipEntry ze;
          while ((ze = zin.getNextEntry()) != null) {
            String en = ze.getName().replace('\\', '/'), lo = en.toLowerCase(Locale.US);
            if (ze.isDirectory() || en.contains("__MACOSX")) continue;
            File out = new File(d, en);
            if (!out.getCanonicalPath().startsWith(root + File.separator)) continue;
            if (!(Publish.isVideo(en) || Publish.isImage(en) || lo.endsWith("manifest.json"))) continue;
            out.getParentFile().mkdirs();
            copy(zin, out);
            if (Publish.isVideo(en)) videos.add(out);
            else if (Publish.isImage(en)) { if (poster == null || lo.contains("poster")) poster = out; }
            else manifestFile = out;
          }
        }
      } else {
        File out = new File(d, sname.replaceAll("[^A-Za-z0-9._-]", "_"));
        try (InputStream in = open(ctx, uri, size, p, msg)) { copy(in, out); }
        videos.add(out);
      }
      if (videos.isEmpty()) throw new Exception("কোনো ভিডিও পাওয়া যায়নি।");
      JSONObject manifest = null;
      if (manifestFile != null) try (InputStream in = new FileInputStream(manifestFile)) { manifest = new JSONObject(Publish.readAll(in)); } catch (Exception bad) { }
      if (posterUri != null) {
        File cf = new File(d, "custom_poster.jpg");
        try (InputStream in = ctx.getContentResolver().openInputStream(posterUri)) { copy(in, cf); }
        if (cf.length() > 0) poster = cf;
      }
      java.util.Collections.sort(videos, (a, b) -> a.getPath().compareToIgnoreCase(b.getPath()));
      String title = manifest != null && !manifest.optString("title").isEmpty() ? manifest.optString("title") : Publish.baseName(videos.get(0).getName());
      if (category == null || category.isEmpty())
        category = manifest != null ? manifest.optString("category", "entertainment") : "entertainment";
      boolean series = videos.size() > 1 || (manifest != null && "series".equals(manifest.optString("type")));
      JSONObject e = new JSONObject();
      e.put("id", id).put("title", title.trim()).put("category", category).put("type", series ? "series" : "movie");
      if (manifest != null && manifest.optInt("year") > 0) e.put("year", manifest.optInt("year"));
      if (poster != null) e.put("poster", poster.getAbsolutePath());
      if (series) {
        JSONArray eps = new JSONArray();
        for (File v : videos) eps.put(new JSONObject().put("title", Publish.baseName(v.getName())).put("path", v.getAbsolutePath()));
        e.put("seasons", new JSONArray().put(new JSONObject().put("title", "Season 1").put("episodes", eps)));
      } else e.put("path", videos.get(0).getAbsolutePath());
      synchronized (Imports.class) { JSONArray a = index(ctx); a.put(e); save(ctx, a); }
      if (p != null) p.onProgress(100, "যোগ হয়ে গেছে ✓ ফোনেই দেখা যাবে");
      return e;
    } catch (Exception e) { Publish.deleteTree(d); throw e; }
  }

  public static synchronized String list(Context ctx) { return index(ctx).toString(); }

  /** Removes the entry and its files; false when there is none. */
  public static synchronized boolean delete(Context ctx, String id) {
    JSONArray a = index(ctx); int i = find(a, id);
    if (i < 0) return false;
    a.remove(i);
    try { save(ctx, a); } catch (IOException e) { return false; }
    Publish.deleteTree(new File(dir(ctx), id)); return true;
  }

  /** False when there is no such entry or the title is blank. */
  public static synchronized boolean rename(Context ctx, String id, String title) {
    JSONArray a = index(ctx); int i = find(a, id);
    if (i < 0 || title == null || title.trim().isEmpty()) return false;
    try { a.getJSONObject(i).put("title", title.trim()); save(ctx, a); return true; } catch (Exception e) { return false; }
  }

  /**
   * {path, title} to play, or null. For a series `season`/`episode` are 0-based indexes into
   * `seasons` and its `episodes`, as the page passes them to playImport; a movie ignores them.
   */
  public static synchronized String[] videoPath(Context ctx, String id, int season, int episode) {
    JSONArray a = index(ctx); int i = find(a, id);
    if (i < 0) return null;
    JSONObject e = a.optJSONObject(i);
    if (!e.has("seasons")) return new String[]{e.optString("path"), e.optString("title")};
    JSONObject s = e.optJSONArray("seasons").optJSONObject(season);
    JSONObject ep = s == null ? null : s.optJSONArray("episodes").optJSONObject(episode);
    return ep == null ? null : new String[]{ep.optString("path"), e.optString("title") + " · " + ep.optString("title")};
  }

  /** A frame of the picked video as a small JPEG data: URL; "" when none. */
  public static String videoFramePreview(Context ctx, Uri uri) {
    android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
    try {
      r.setDataSource(ctx, uri);
      return jpeg(r.getFrameAtTime());
    } catch (Exception e) { return ""; }
    finally { try { r.release(); } catch (Exception ignored) { } }
  }

  /** The picked image as a small JPEG data: URL; "" when none. */
  public static String posterPreview(Context ctx, Uri uri) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
    catch (Exception e) { return ""; }
    if (o.outWidth <= 0 || o.outHeight <= 0) return "";
    o.inJustDecodeBounds = false; o.inSampleSize = 1; // the largest halving that keeps >= 480px
    while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= 480) o.inSampleSize *= 2;
    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) { return jpeg(BitmapFactory.decodeStream(in, null, o)); }
    catch (Exception e) { return ""; }
  }

  /** Scales to at most 480px on the longest side and encodes as a data: URL. */
  private static String jpeg(Bitmap b) {
    if (b == null) return "";
    int w = b.getWidth(), h = b.getHeight(); float s = Math.min(1f, 480f / Math.max(w, h));
    Bitmap sc = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    sc.compress(Bitmap.CompressFormat.JPEG, 75, o);
    return "data:image/jpeg;base64," + android.util.Base64.encodeToString(o.toByteArray(), android.util.Base64.NO_WRAP);
  }
}
