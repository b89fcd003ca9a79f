package com.melvemex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens MainActivity the way its host does and prints what it sees (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    System.out.println("Rubel TV started: " + a.getClass().getName() + " resumed");
    System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("RubelTV bridge attached: " + (shadowOf(web).getJavascriptInterface("RubelTV") != null));
  }
}
