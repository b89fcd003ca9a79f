package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.*;
import java.util.List;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportsTest {
  MainActivity a;
  List<String> js;
  MainActivity.Bridge b;

  String pick(Runnable open, String name, byte[] bytes, String cb) throws Exception {
    if (a == null) { TestSupport.register(); a = TestSupport.start(); js = TestSupport.record(a); b = a.new Bridge(); }
    js.clear();
    Uri u = TestSupport.serve(new File(a.getCacheDir(), "picked"), name, bytes);
    open.run();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
    return TestSupport.await(js, cb);
  }

  Intent play(String id, int season, int episode) {
    b.playImport(id, season, episode);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(LocalVideoActivity.class.getName(), i.getComponent().getClassName());
    return i;
  }

  @Test public void importsAVideoThenRenamesPlaysAndDeletes() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    assertTrue(pick(() -> b.importPickPoster(), "p.png", png.toByteArray(), "PosterPicked(\"data:image\\/jpeg;base64,").length() > 200);
    assertTrue(pick(() -> b.importFile("movie"), "My_Film.mp4", new byte[300000], "rubelTvImportDone").contains("\"My Film\""));
    TestSupport.await(js, "rubelTvImportProgress(100,");
    JSONObject e = new JSONArray(b.listImports()).getJSONObject(0);
    String id = e.getString("id");
    assertEquals("movie movie", e.getString("category") + " " + e.getString("type"));
    assertTrue(new File(e.getString("poster")).length() > 0);
    File v = new File(e.getString("path"));
    assertEquals(300000, v.length());
    assertTrue(b.renameImport(id, "নতুন নাম"));
    assertEquals("নতুন নাম", new JSONArray(b.listImports()).getJSONObject(0).getString("title"));
    Intent i = play(id, 0, 0);
    assertEquals(v.getPath(), i.getStringExtra("path"));
    assertEquals("নতুন নাম", i.getStringExtra("title"));
    assertTrue(b.deleteImport(id));
    assertEquals(0, new JSONArray(b.listImports()).length());
    assertFalse(v.getParentFile().exists());
    assertFalse(b.renameImport(id, "x"));
    pick(() -> b.importFile("movie"), "Second.mp4", new byte[1000], "rubelTvImportDone"); // no poster picked this time
    assertFalse(new JSONArray(b.listImports()).getJSONObject(0).has("poster"));
  }

  static byte[] zip(String... nameData) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(o)) {
      for (int k = 0; k < nameData.length; k += 2) {
        z.putNextEntry(new ZipEntry(nameData[k]));
        z.write(nameData[k + 1].getBytes("UTF-8"));
      }
    }
    return o.toByteArray();
  }

  @Test public void zipPackBecomesASeriesAndBadPicksAreRefused() throws Exception {
    Runnable imp = () -> b.importFile("");
    pick(imp, "pack.zip", zip("cover.png", "c", "show/02_Second.mp4", "two", "../evil.mp4", "evil",
        "show/01_First.mp4", "one", "show/poster.jpg", "p", "notes.txt", "n",
        "manifest.json", "{\"title\":\"আমার সিরিজ\",\"category\":\"drama\",\"year\":2024}"), "rubelTvImportDone");
    JSONObject e = new JSONArray(b.listImports()).getJSONObject(0);
    assertEquals("আমার সিরিজ", e.getString("title"));
    assertEquals("drama", e.getString("category"));
    assertEquals("series", e.getString("type"));
    assertEquals(2024, e.getInt("year"));
    assertTrue(e.getString("poster").endsWith("show/poster.jpg"));
    JSONArray eps = e.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
    assertEquals(2, eps.length());
    assertEquals("01 First", eps.getJSONObject(0).getString("title"));
    Intent i = play(e.getString("id"), 0, 1);
    assertTrue(i.getStringExtra("path").endsWith("show/02_Second.mp4"));
    assertTrue(i.getStringExtra("title").contains("02 Second"));
    File imports = new File(a.getFilesDir(), "imports");
    assertFalse(new File(imports, "evil.mp4").exists());
    assertFalse(new File(new File(imports, e.getString("id")), "notes.txt").exists());

    assertTrue(pick(imp, "notes.txt", "hi".getBytes(), "rubelTvImportError").contains("অথবা .zip pack বেছে নিন"));
    assertTrue(pick(imp, "empty.zip", zip("manifest.json", "{}"), "rubelTvImportError").contains("কোনো ভিডিও পাওয়া যায়নি"));
    assertEquals(2, imports.list().length); // index.json and the series: refused picks leave nothing
  }
}
