package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
  @Test public void openExternalOpensWebWindowOrRefuses() {
    MainActivity a = TestSupport.start();
    a.new Bridge().openExternal("https://example.com/p");
    var i = shadowOf(a).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
    WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
    assertEquals("Rubel TV", w.getTitle().toString());
    WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://example.com/p", shadowOf(web).getLastLoadedUrl());
    // With canGoBack forced true, back must call goBack once and keep the activity open.
    shadowOf(web).setCanGoBack(true);
    w.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(w.isFinishing());

    shadowOf(a).clearNextStartedActivities();
    a.new Bridge().openExternal("intent://scan/#Intent;end");
    assertEquals("বাইরের app-এ যাওয়া বন্ধ — সব Rubel TV-এর ভিতরেই চলবে", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
