package com.melvemex.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

// Foreground service that keeps a publish alive and shows its progress; ends with a done/failed notification.
public class UploadService extends Service {
  private static final String CH = "rubel_tv_upload";
  private static final int ID = 7101, DONE_ID = 7102;

  public static void start(Context ctx, String title) { send(ctx, "start", title, 0, "Upload শুরু হচ্ছে…"); }
  public static void update(Context ctx, String title, int pct, String msg) { send(ctx, "update", title, pct, msg); }
  public static void stop(Context ctx, String title, boolean ok, String msg) { send(ctx, ok ? "done" : "failed", title, 100, msg); }

  private static void send(Context ctx, String action, String title, int pct, String msg) {
    Intent i = new Intent(ctx, UploadService.class).setAction(action);
    i.putExtra("title", title == null ? "" : title); i.putExtra("pct", pct); i.putExtra("msg", msg == null ? "" : msg);
    try {
      if ("start".equals(action) && Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    } catch (Exception ignored) {}
  }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26)
      nm.createNotificationChannel(new NotificationChannel(CH, "ভিডিও upload", NotificationManager.IMPORTANCE_LOW));
    String a = i == null ? "start" : i.getAction();
    String title = i == null ? "" : i.getStringExtra("title");
    String msg = i == null ? "" : i.getStringExtra("msg");
    int pct = i == null ? 0 : i.getIntExtra("pct", 0);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    b.setContentTitle(title).setContentText(msg);
    if ("done".equals(a) || "failed".equals(a)) {
      boolean ok = "done".equals(a);
      b.setSmallIcon(ok ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_notify_error)
       .setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true);
      stopForeground(STOP_FOREGROUND_REMOVE);
      nm.notify(DONE_ID, b.build());
      stopSelf();
      return START_NOT_STICKY;
    }
    b.setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).setOnlyAlertOnce(true)
     .setProgress(100, pct, "start".equals(a));
    startForeground(ID, b.build());
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
