package com.melvemex.tv;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Picture-in-picture: 16:9 params with one play/pause action (a package-only broadcast), its receiver, and the ▶/⏸ overlay over the video. */
public class PipControls {
  static final String ACTION = "com.melvemex.tv.PIP_PLAY_PAUSE";

  public static PictureInPictureParams.Builder builder(Context ctx, boolean playing, String target) {
    Intent i = new Intent(ACTION).setPackage(ctx.getPackageName()).putExtra("target", target);
    PendingIntent pi = PendingIntent.getBroadcast(ctx, target.hashCode(), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String label = playing ? "থামাও" : "চালাও";
    Icon icon = Icon.createWithResource(ctx, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    return new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9))
        .setActions(java.util.Collections.singletonList(new RemoteAction(icon, label, label, pi)));
  }

  public static void register(Context ctx, BroadcastReceiver r) {
    IntentFilter f = new IntentFilter(ACTION);
    if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
    else ctx.registerReceiver(r, f);
  }

  public static void unregister(Context ctx, BroadcastReceiver r) { ctx.unregisterReceiver(r); }

  // hidden until PiP; white text on a dark round-cornered box stays readable over any video
  public static TextView overlay(Context ctx) {
    TextView t = new TextView(ctx);
    t.setTextColor(0xFFFFFFFF);
    t.setTextSize(18);
    t.setPadding(24, 8, 24, 8);
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(0xB3000000); bg.setCornerRadius(16);
    t.setBackground(bg);
    t.setVisibility(View.GONE);
    return t;
  }

  public static FrameLayout.LayoutParams overlayParams() {
    return new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
  }

  public static void showOverlay(TextView v, boolean playing) {
    v.setText(playing ? "▶ চলছে" : "⏸ থামানো");
    v.setVisibility(View.VISIBLE);
  }

  public static void hideOverlay(TextView v) { v.setVisibility(View.GONE); }
}
