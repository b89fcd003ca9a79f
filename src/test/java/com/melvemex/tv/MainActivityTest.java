/*
 * Checks MainActivity's start-up and two of its bridge calls under Robolectric. Start-up must load
 * the bundled index.html into the WebView, register a MainActivity.Bridge under the JavaScript
 * name RubelTV, and enqueue exactly one unique work named rtvUploadCheck. The second test calls
 * the bridge directly. It then reads the notification title and the clipboard text back from the
 * system services.
 */
package com.melvemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void opensTheWebUiWithTheBridge() throws Exception {
    MainActivity a = TestSupport.start();
    FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
    // The WebView sits as the first child of the content frame's first child, so a layout that
    // reorders these views breaks this cast.
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("RubelTV") instanceof MainActivity.Bridge);
    // the periodic upload check is really enqueued with WorkManager
    assertEquals(1, androidx.work.WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork("rtvUploadCheck").get().size());
  }

  @Test public void notifiesAndShares() {
    MainActivity a = TestSupport.start();
    MainActivity.Bridge b = a.new Bridge();
    b.showNotification("নতুন", "একটি মুভি");
    b.share("https://example.com/p/1");
    // Drains whatever the bridge calls posted to the paused main looper, so both results exist
    // before they are read.
    ShadowLooper.idleMainLooper();
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertEquals("নতুন", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    ClipboardManager cm = a.getSystemService(ClipboardManager.class);
    assertEquals("https://example.com/p/1", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
