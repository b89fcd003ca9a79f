package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveTest {
  @Test public void fullscreenVideoHidesThenShowsSystemBars() {
    MainActivity a = TestSupport.start();
    FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    var c = shadowOf((WebView) root.getChildAt(0)).getWebChromeClient();
    View decor = a.getWindow().getDecorView();
    int bar = WindowInsets.Type.statusBars();
    c.onShowCustomView(new View(a), () -> {});
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(decor.getRootWindowInsets().isVisible(bar));
    c.onHideCustomView();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(decor.getRootWindowInsets().isVisible(bar));
  }
}
