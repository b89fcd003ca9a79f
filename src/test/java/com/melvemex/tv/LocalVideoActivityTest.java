package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoActivityTest {
  static View find(View v, Class<?> c, String t) {
    if (c.isInstance(v) && (t == null || t.equals(((TextView) v).getText().toString()))) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View r = find(((ViewGroup) v).getChildAt(i), c, t); if (r != null) return r;
    }
    return null;
  }

  @Test public void candidatesInTurnThenMessage() throws Exception {
    MainActivity a = TestSupport.start();
    a.new Bridge().playDriveVideo("ABCDEFGHIJ12", "", "T", "k");
    Intent i = shadowOf(a).getNextStartedActivity();
    String[] u = i.getStringArrayExtra("urls");
    assertEquals(3, u.length);
    for (String s : u) assertTrue(s, s.startsWith(System.getProperty("rubeltv.cloud")));
    View root = Robolectric.buildActivity(LocalVideoActivity.class, i).setup().get().getWindow().getDecorView();
    ShadowVideoView sv = shadowOf((VideoView) find(root, VideoView.class, null));
    assertEquals(u[0], sv.getVideoURIString());
    for (int k = 1; k < 3; k++) {
      assertTrue(sv.getOnErrorListener().onError(null, 1, 0));
      assertEquals(u[k], sv.getVideoURIString());
    }
    assertNull(ShadowToast.getTextOfLatestToast());
    sv.getOnErrorListener().onError(null, 1, 0);
    assertEquals("ভিডিও চালানো যায়নি", ShadowToast.getTextOfLatestToast());
  }

  @Test public void ytListItemPlays() throws Exception {
    MainActivity a = TestSupport.start();
    a.new Bridge().playDriveVideoYt("ABCDEFGHIJ12", "", "T", "k", "", "2024",
        "[{\"id\":\"ABCDEFGHIJ12\",\"title\":\"Same\"},{\"id\":\"OTHER1\",\"title\":\"Next\",\"meta\":\"m2\"}]");
    Intent i = shadowOf(a).getNextStartedActivity();
    View root = Robolectric.buildActivity(LocalVideoActivity.class, i).setup().get().getWindow().getDecorView();
    assertNull(find(root, TextView.class, "Same"));
    assertNotNull(find(root, TextView.class, "2024"));
    find(root, TextView.class, "Next").performClick();
    assertEquals(System.getProperty("rubeltv.cloud") + "/download?id=OTHER1&export=download&confirm=t",
        shadowOf((VideoView) find(root, VideoView.class, null)).getVideoURIString());
    assertNotNull(find(root, TextView.class, "m2"));
  }
}
