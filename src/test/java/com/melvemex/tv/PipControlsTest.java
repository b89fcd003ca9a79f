/*
 * Sends the picture-in-picture play action twice. Each send must flip MainActivity's private
 * playing flag and update the overlay text, and the first send must also send the page a script
 * that addresses element tv. The overlay is the second child of the activity's root frame, and the
 * PendingIntent comes from the first action of a PipControls builder.
 */
package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipControlsTest {
  @Test public void pipActionTogglesPlayingAndOverlay() throws Exception {
    MainActivity a = TestSupport.start();
    List<String> js = TestSupport.record(a);
    FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    TextView overlay = (TextView) root.getChildAt(1);
    // The action's intent is sent directly, as a tap on the control would send it.
    var pi = PipControls.builder(a, false, "main").build().getActions().get(0).getActionIntent();
    var playing = MainActivity.class.getDeclaredField("playing");
    playing.setAccessible(true);
    pi.send();
    // send() only queues the delivery, and idling the main looper runs it before the flag is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(playing.getBoolean(a));
    assertTrue(js.get(js.size() - 1).contains("getElementById('tv')"));
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals("▶ চলছে", overlay.getText().toString());
    pi.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(playing.getBoolean(a));
    assertEquals("⏸ থামানো", overlay.getText().toString());
  }
}
