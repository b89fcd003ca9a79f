package com.melvemex.tv;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Hides and brings back the system bars for fullscreen video (a swipe shows them for a moment). */
public class Immersive {
  public static void hide(Activity a) {
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = a.getWindow().getInsetsController();
      if (c == null) return;
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      c.hide(WindowInsets.Type.systemBars());
    } else {
      a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  public static void show(Activity a) {
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = a.getWindow().getInsetsController();
      if (c != null) c.show(WindowInsets.Type.systemBars());
    } else {
      a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
  }
}
