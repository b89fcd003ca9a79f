/*
 * Runs the publish flow end to end against a server whose base URL comes from the rubeltv.cloud
 * system property. Each test picks a file by answering the activity-result request, then starts a
 * publish on the bridge. It waits with TestSupport.await for a rubelTvPublish callback among the
 * scripts the page was sent. packs() then reads the stored pack documents back over HTTP to check
 * what was written.
 */
package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
  static final String CLOUD = System.getProperty("rubeltv.cloud");
  /**
   * A fresh project id per test instance keeps packs() from seeing packs left by other tests, and
   * the bucket name is built as b followed by this id.
   */
  final String p = "p" + System.nanoTime();
  MainActivity a;
  MainActivity.Bridge b;
  List<String> js;

  @Before public void start() throws Exception {
    TestSupport.register(); a = TestSupport.start(); js = TestSupport.record(a); b = a.new Bridge();
  }
  Uri serve(String name, byte[] bytes) throws Exception { return TestSupport.serve(a.getFilesDir(), name, bytes); }
  /**
   * Answers the latest startActivityForResult with RESULT_OK and the served Uri, so it must follow
   * the matching publishPick call, or there is no request to answer.
   */
  void pick(Uri u) { shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u)); }
  /**
   * Seeding Random with n makes the content fixed per size, so bytes(1000) is identical in every
   * run.
   */
  static byte[] bytes(int n) { byte[] r = new byte[n]; new java.util.Random(n).nextBytes(r); return r; }
  static byte[] fetch(String url) throws Exception { return new URL(url).openStream().readAllBytes(); }
  List<JSONObject> packs() throws Exception {
    // A missing documents array, when no pack exists yet, gives an empty list instead of an
    // exception, and the refusal test relies on that.
    JSONArray d = new JSONObject(new String(fetch(CLOUD + "/v1/projects/" + p + "/databases/(default)/documents/packs"), "UTF-8")).optJSONArray("documents");
    List<JSONObject> out = new ArrayList<>();
    for (int k = 0; d != null && k < d.length(); k++)
      out.add(new JSONObject(d.getJSONObject(k).getJSONObject("fields").getJSONObject("json").getString("stringValue")));
    return out;
  }
  String publish(Uri u, String token, String title, String until) throws Exception {
    b.publishPick(); pick(u);
    b.publishStart(token, "b" + p, p, title, "", "", "", "", "", "");
    // until selects the callback, so Done waits for rubelTvPublishDone and Error waits for
    // rubelTvPublishError, and the matching script is returned for content checks.
    return TestSupport.await(js, "rubelTvPublish" + until);
  }

  @Test public void publishesAVideoWithItsNotification() throws Exception {
    byte[] v = bytes(9 << 20); // more than one 8 MiB chunk
    assertTrue(publish(serve("film.mp4", v), "t", "My film", "Done").contains("My film"));
    assertArrayEquals(v, fetch(packs().get(0).getString("video")));
    UploadService s = Robolectric.buildService(UploadService.class).create().get();
    // Robolectric records started services without running them, so each queued intent is fed to
    // onStartCommand by hand, and the first one must show the pack title.
    s.onStartCommand(shadowOf(a).getNextStartedService(), 0, 1);
    assertEquals("My film", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    // Runs the remaining queued intents before the completion notification is checked.
    for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) s.onStartCommand(i, 0, 1);
    Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Upload হয়ে গেছে ✓", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void publishesAZipPackAsASeriesSkippingEntriesOutsideIt() throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bo)) {
      // ../x.mp4 lies outside the archive root and must be skipped, and manifest.json supplies the
      // title. Every other entry holds its own name as content, so fetched bytes show which entry
      // was stored.
      for (String n : new String[]{"../x.mp4", "show/ep01.mp4", "show/ep02.mp4", "show/poster.jpg", "manifest.json"}) {
        z.putNextEntry(new ZipEntry(n));
        z.write((n.endsWith(".json") ? "{\"title\":\"Zip Show\"}" : n).getBytes("UTF-8"));
      }
    }
    // The title is left empty so that it comes from manifest.json.
    publish(serve("pack.zip", bo.toByteArray()), "t", "", "Done");
    JSONObject pk = packs().get(0);
    assertEquals("Zip Show", pk.getString("title"));
    assertEquals("series", pk.getString("type"));
    JSONArray eps = pk.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
    assertEquals(2, eps.length());
    assertEquals("show/ep01.mp4", new String(fetch(eps.getJSONObject(0).getString("video")), "UTF-8"));
    assertEquals("show/poster.jpg", new String(fetch(pk.getString("poster")), "UTF-8"));
  }

  @Test public void refusesNoTokenATextFileAndATokenTheServerRefuses() throws Exception {
    Uri v = serve("v.mp4", bytes(1000));
    // The expected text is JSON-escaped, hence \/ in place of a plain slash.
    assertTrue(publish(v, "", "", "Error").contains("আগে owner email\\/password দিয়ে login করুন।"));
    // Clearing js makes the next await match only the new attempt's error.
    js.clear();
    assertTrue(publish(serve("notes.txt", bytes(10)), "t", "", "Error").contains("অথবা .zip pack বেছে নিন।"));
    js.clear();
    // the stand-in answers 401 to a blank bearer token, which Publish maps to its permission message
    assertTrue(publish(v, " ", "", "Error").contains("Publish permission নেই"));
    // None of the three refused attempts may leave a pack behind.
    assertEquals(0, packs().size());
  }

  @Test public void publishesABatchOfThree() throws Exception {
    // Each pick must follow its publishPickBatch(k) call, because it answers the request that call
    // opened.
    for (int k = 0; k < 3; k++) { Uri u = serve("v" + k + ".mp4", bytes(1000 + k)); b.publishPickBatch(k); pick(u); }
    b.publishBatchStart("t", "b" + p, p, "[{\"title\":\"A\"},{\"title\":\"B\"},{\"title\":\"C\"}]");
    TestSupport.await(js, "rubelTvBatchAllDone(3)");
    assertEquals(3, packs().size());
  }

  @Test public void publishesComingSoonAndADriveLink() throws Exception {
    byte[] img = bytes(5000);
    Uri poster = serve("poster.jpg", img);
    b.publishPickPoster(); pick(poster);
    // The poster picked just before goes into a coming-soon pack, which gets a date field.
    b.publishComingSoon("t", "b" + p, p, "Soon", "movie", "2027-01-01", "");
    TestSupport.await(js, "rubelTvPublishDone");
    js.clear();
    b.publishDriveLink("t", "b" + p, p, "Drive film", "movie", "movie", "", "", "https://drive.google.com/file/d/abcdefghij12345/view?usp=sharing", "", "");
    TestSupport.await(js, "rubelTvPublishDone");
    List<JSONObject> all = packs();
    // The order packs() returns is not relied on, and the coming-soon pack is the one that has a
    // date field.
    JSONObject soon = all.get(all.get(0).has("date") ? 0 : 1), film = all.get(all.get(0).has("date") ? 1 : 0);
    assertArrayEquals(img, fetch(soon.getString("poster")));
    // The share link's file id abcdefghij12345 is rewritten into a download URL on CLOUD with
    // export=download and confirm=t.
    assertEquals(CLOUD + "/download?id=abcdefghij12345&export=download&confirm=t", film.getString("video"));
  }

  @Test public void resumesAfterAChunkIsCutOff() throws Exception {
    byte[] v = bytes(1 << 20);
    Uri u = serve("v.mp4", v);
    // Calling /_test/drop for this bucket tells the server to cut off an upload. The publish must
    // then log auto retry 1 and still store the whole video.
    new URL(CLOUD + "/_test/drop?bucket=b" + p).openConnection().getInputStream().close();
    publish(u, "t", "", "Done");
    assertTrue(js.toString().contains("auto retry 1"));
    assertArrayEquals(v, fetch(packs().get(0).getString("video")));
  }
}
