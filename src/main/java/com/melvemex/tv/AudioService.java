package com.melvemex.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/** Background audio: a foreground service playing the "url" extra with MediaPlayer, titled "title"; action "STOP" ends it. */
public class AudioService extends Service {
  private static final String CH = "rubel_tv_audio";
  private MediaPlayer player;

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    if (i == null || "STOP".equals(i.getAction())) { stop(); return START_NOT_STICKY; }
    String title = i.getStringExtra("title");
    startForeground(1, notification(title == null || title.isEmpty() ? "Rubel TV" : title));
    release(); // a new url replaces what was playing
    MediaPlayer p = new MediaPlayer();
    player = p;
    try {
      p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      p.setOnPreparedListener(MediaPlayer::start);
      p.setOnCompletionListener(m -> stop());
      p.setOnErrorListener((m, what, extra) -> { stop(); return true; });
      p.setDataSource(this, Uri.parse(i.getStringExtra("url")));
      p.prepareAsync();
    } catch (Exception e) { stop(); }
    return START_NOT_STICKY;
  }

  private Notification notification(String title) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CH, "অডিও", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, CH);
    } else b = new Notification.Builder(this);
    return b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
        .setContentText("🎵 অডিও চলছে").setOngoing(true).build();
  }

  private void release() {
    if (player != null) { player.release(); player = null; }
  }

  private void stop() {
    release();
    stopForeground(true);
    stopSelf();
  }

  @Override public void onDestroy() { release(); super.onDestroy(); }
  @Override public IBinder onBind(Intent i) { return null; }
}
