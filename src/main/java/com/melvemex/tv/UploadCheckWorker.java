package com.melvemex.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The periodic "rtvUploadCheck" work: reads the Firestore `packs` catalog and notifies about packs newer than the last one seen.
public class UploadCheckWorker extends androidx.work.Worker {
  public UploadCheckWorker(Context ctx, androidx.work.WorkerParameters params) { super(ctx, params); }

  @Override public Result doWork() {
    Context ctx = getApplicationContext();
    JSONArray docs;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(Publish.host("https://firestore.googleapis.com") + "/v1/projects/"
          + ctx.getString(R.string.project_id) + "/databases/(default)/documents/packs").openConnection();
      c.setConnectTimeout(30000);
      c.setReadTimeout(60000);
      if (c.getResponseCode() != 200) return Result.retry();
      docs = new JSONObject(Publish.readAll(c.getInputStream())).optJSONArray("documents");
    } catch (Exception e) { return Result.retry(); }
    SharedPreferences sp = ctx.getSharedPreferences("rubel_tv", Context.MODE_PRIVATE);
    long last = sp.getLong("lastSeenPack", -1), newest = Math.max(last, 0);
    List<String> titles = new ArrayList<>();
    for (int k = 0; docs != null && k < docs.length(); k++) {
      JSONObject f = docs.optJSONObject(k).optJSONObject("fields");
      JSONObject cr = f == null ? null : f.optJSONObject("created"), t = f == null ? null : f.optJSONObject("title");
      long created = cr == null ? 0 : cr.optLong("integerValue");
      if (created <= last) continue;
      newest = Math.max(newest, created);
      titles.add(t == null ? "" : t.optString("stringValue"));
    }
    // the very first run only remembers where the catalog stands
    if (last >= 0 && !titles.isEmpty()) notify(ctx, titles);
    sp.edit().putLong("lastSeenPack", newest).apply();
    return Result.success();
  }

  private static void notify(Context ctx, List<String> titles) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    String ch = "rubel_tv_new";
    if (Build.VERSION.SDK_INT >= 26)
      nm.createNotificationChannel(new NotificationChannel(ch, "নতুন মুভি", NotificationManager.IMPORTANCE_HIGH));
    PendingIntent pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String body = String.join(", ", titles);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
     .setContentTitle(titles.size() == 1 ? "নতুন মুভি: " + body : titles.size() + "টা নতুন মুভি এসেছে")
     .setContentText(body)
     .setStyle(new Notification.BigTextStyle().bigText(body))
     .setContentIntent(pi)
     .setAutoCancel(true);
    nm.notify(7201, b.build());
  }
}
