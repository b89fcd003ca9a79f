package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
  static final String CLOUD = System.getProperty("rubeltv.cloud");
  final String email = "u" + System.nanoTime() + "@example.com";
  ActivityController<MainActivity> ctl;
  MainActivity a;
  MainActivity.Bridge b;
  List<String> js;

  @Before public void start() throws Exception {
    TestSupport.register();
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    a = ctl.get(); js = TestSupport.record(a); b = a.new Bridge();
  }

  // driveConnectHint opens the sign-in page in the browser; the stand-in answers with the redirect.
  Uri signIn() throws Exception {
    b.driveConnectHint("client-1", email);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertTrue(i.getDataString().startsWith(CLOUD + "/o/oauth2/v2/auth?"));
    assertEquals(email, i.getData().getQueryParameter("login_hint"));
    HttpURLConnection c = (HttpURLConnection) new URL(i.getDataString()).openConnection();
    c.setInstanceFollowRedirects(false);
    assertEquals(302, c.getResponseCode());
    return Uri.parse(c.getHeaderField("Location"));
  }
  void deliver(Uri u) { ctl.newIntent(new Intent(Intent.ACTION_VIEW, u)); }
  boolean connected() throws Exception { return new JSONObject(b.driveStatus()).getBoolean("connected"); }

  @Test public void connectsShowsTheAccountAndDisconnects() throws Exception {
    deliver(signIn());
    TestSupport.await(js, "rubelTvDriveConnected");
    assertEquals(email, new JSONObject(b.driveStatus()).getString("email"));
    assertTrue(connected());
    b.driveDisconnect();
    assertFalse(connected());
  }

  @Test public void publishesToDriveShowsQuotaAndDeletes() throws Exception {
    deliver(signIn());
    TestSupport.await(js, "rubelTvDriveConnected");
    byte[] v = new byte[(8 << 20) + 300000];   // two chunks
    new java.util.Random(1).nextBytes(v);
    Uri u = TestSupport.serve(a.getFilesDir(), "film.mp4", v);
    String p = "p" + System.nanoTime();
    b.publishPick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
    b.publishStart("t", "b" + p, p, "Drive film", "", "", "", "", "", "");
    TestSupport.await(js, "rubelTvPublishDone");
    String docs = new String(new URL(CLOUD + "/v1/projects/" + p + "/databases/(default)/documents/packs").openStream().readAllBytes(), "UTF-8");
    JSONObject pack = new JSONObject(new JSONObject(docs).getJSONArray("documents").getJSONObject(0)
        .getJSONObject("fields").getJSONObject("json").getString("stringValue"));
    String id = pack.getString("driveId");
    assertEquals(CLOUD + "/download?id=" + id + "&export=download&confirm=t", pack.getString("video"));
    assertArrayEquals(v, new URL(pack.getString("video")).openStream().readAllBytes());
    b.driveQuota();
    assertTrue(TestSupport.await(js, "rubelTvDriveQuota").contains("(\"8.3 MB \\/ 15.0 GB\")"));
    b.deleteDriveFiles(id);
    TestSupport.await(js, "rubelTvDriveDeleteDone(true)");
    b.deleteDriveFiles(id);
    TestSupport.await(js, "rubelTvDriveDeleteDone(false)");
  }

  @Test public void aRefusedSignInEndsInAnError() throws Exception {
    b.driveConnect("client-1");
    String state = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("state");
    deliver(Uri.parse("com.melvemex.tv:/oauth2redirect?error=access_denied&state=" + state));
    assertTrue(TestSupport.await(js, "rubelTvDriveError").contains("Drive-এর অনুমতি দেওয়া হয়নি"));
    assertFalse(connected());
  }

  // The redirect arrives while the token server can't be reached: the code is kept and the sign-in
  // finishes when the app comes back to the front.
  @Test public void finishesOnResumeASignInCutOffByTheNetwork() throws Exception {
    Uri r = signIn();
    System.setProperty("rubeltv.cloud", "http://127.0.0.1:9");
    try {
      deliver(r);
      assertTrue(TestSupport.await(js, "rubelTvDriveError").contains("নেট সমস্যা"));
    } finally { System.setProperty("rubeltv.cloud", CLOUD); }
    assertFalse(connected());
    ctl.pause().resume();
    TestSupport.await(js, "rubelTvDriveConnected");
    assertTrue(connected());
  }
}
