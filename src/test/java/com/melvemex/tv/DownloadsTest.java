package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  @Test public void downloadsListPlayAndDelete() throws Exception {
    MainActivity a = TestSupport.start();
    MainActivity.Bridge b = a.new Bridge();
    String base = Publish.host("https://x.com");
    assertTrue(b.downloadFile(base + "/v/film.MP4", "My: Film", "video"));
    assertTrue(b.downloadFile(base + "/get?id=7", "গান", "audio"));
    assertFalse(b.downloadFile("ftp://h/x.mp4", "Bad", "video"));
    JSONArray l = new JSONArray(b.listDownloads());
    JSONObject v = l.getJSONObject(0), m = l.getJSONObject(1);
    File vf = new File(v.getString("path")), mf = new File(m.getString("path"));
    assertEquals("My: Film", v.getString("title"));
    assertEquals("My_ Film.mp4 গান.mp3 2", vf.getName() + " " + mf.getName() + " " + l.length());
    assertTrue(vf.createNewFile() && mf.createNewFile());
    b.playDownload(v.getLong("id"));
    b.playDownload(m.getLong("id"));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(vf.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("path"));
    Intent s;
    while ((s = shadowOf(a).getNextStartedService()).getStringExtra("url") == null) { }
    assertEquals(Uri.fromFile(mf).toString(), s.getStringExtra("url"));
    assertTrue(b.deleteDownload(v.getLong("id")));
    assertFalse(vf.exists() || b.deleteDownload(v.getLong("id")));
    assertEquals("গান", new JSONArray(b.listDownloads()).getJSONObject(0).getString("title"));
  }
}
