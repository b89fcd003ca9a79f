package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  @Test public void playAudioThenStopAudio() {
    List<ShadowMediaPlayer> mp = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((p, s) -> mp.add(s));
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    MainActivity a = TestSupport.start();
    MainActivity.Bridge b = a.new Bridge();
    b.playAudio("https://example.com/a.mp3", "গান");
    var c = Robolectric.buildService(AudioService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    var s = shadowOf(c.get());
    assertEquals("গান", s.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Uri.parse("https://example.com/a.mp3"), mp.get(0).getSourceUri());
    assertEquals(State.STARTED, mp.get(0).getState());
    b.playAudio("https://example.com/b.mp3", "গান ২");
    c.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(State.END, mp.get(0).getState());
    b.stopAudio();
    c.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 3);
    assertTrue(s.isStoppedBySelf() && s.isForegroundStopped());
    assertEquals(State.END, mp.get(1).getState());
  }
}
