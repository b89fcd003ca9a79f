package com.melvemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void opensTheWebUiWithTheBridge() throws Exception {
    MainActivity a = TestSupport.start();
    FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("RubelTV") instanceof MainActivity.Bridge);
    // the periodic upload check is really enqueued with WorkManager
    assertEquals(1, androidx.work.WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork("rtvUploadCheck").get().size());
  }
}
