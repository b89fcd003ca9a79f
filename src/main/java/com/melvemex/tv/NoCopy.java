package com.melvemex.tv;

import android.webkit.WebView;

/** Stops long-press copy/selection: on the WebView (long press consumed, no haptics) and in the page (CSS, inputs stay selectable). */
public class NoCopy {
  public static void apply(WebView web) {
    web.setOnLongClickListener(v -> true);
    web.setLongClickable(false);
    web.setHapticFeedbackEnabled(false);
  }

  // run after each page load; adds the style once
  public static void inject(WebView view) {
    view.evaluateJavascript("(function(){if(document.getElementById('rtv-nocopy'))return;"
        + "var s=document.createElement('style');s.id='rtv-nocopy';"
        + "s.textContent='*{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}"
        + "input,textarea{-webkit-user-select:text;user-select:text}';"
        + "(document.head||document.documentElement).appendChild(s);})();", null);
  }
}
