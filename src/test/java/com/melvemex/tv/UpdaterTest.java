/*
 * Checks the bridge's update download. A local HttpServer serves a random APK of 300,000 bytes,
 * and the progress callbacks must rise strictly to 100. An ACTION_VIEW installer intent must then
 * open a content Uri under com.melvemex.tv.files with read permission granted. The second test
 * checks that a non-http URL sends no callback and a refused connection reports -1 with failed.
 */
package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  @Test public void downloadsThenStartsInstaller() throws Exception {
    byte[] apk = new byte[300_000];
    new Random(9).nextBytes(apk);
    // Port 0 lets the OS pick a free port, which is read back from getAddress when the URL is
    // built.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/app.apk", h -> {
      h.sendResponseHeaders(200, apk.length);
      h.getResponseBody().write(apk);
      h.close();
    });
    s.start();
    try {
      MainActivity a = TestSupport.start();
      List<String> js = TestSupport.record(a);
      a.new Bridge().downloadUpdate("http://127.0.0.1:" + s.getAddress().getPort() + "/app.apk");
      TestSupport.await(js, "\"installing\"");
      // Matches every rubelTvUpdateProgress(pct,"state") call across all scripts, where -? admits
      // the -1 failure value.
      Matcher m = Pattern.compile("rubelTvUpdateProgress\\((-?\\d+),\"(\\w+)\"\\)").matcher(String.join("\n", js));
      int last = -1, n = 0;
      while (m.find()) {
        int pct = Integer.parseInt(m.group(1));
        // Downloading percentages must increase strictly, and any other state must be installing.
        if (m.group(2).equals("downloading")) { assertTrue(pct > last); last = pct; n++; }
        else assertEquals("installing", m.group(2));
      }
      // More than two downloading steps are needed, and the last one must be exactly 100.
      assertTrue(n > 2);
      assertEquals(100, last);
      Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals("application/vnd.android.package-archive", i.getType());
      assertEquals("com.melvemex.tv.files", i.getData().getAuthority());
      assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      assertArrayEquals(apk, Files.readAllBytes(new File(a.getFilesDir(), "updates/update.apk").toPath()));
    } finally { s.stop(0); }
  }

  @Test public void closedPortFailsAndNonHttpIsIgnored() throws Exception {
    int port;
    // The socket binds a free port and is closed at once, which leaves a port with no listener, so
    // the later connection is refused.
    try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
    MainActivity a = TestSupport.start();
    List<String> js = TestSupport.record(a);
    MainActivity.Bridge b = a.new Bridge();
    b.downloadUpdate("ftp://127.0.0.1:" + port + "/app.apk");
    // The ftp call has no callback to await, so the test waits a fixed time and drains the looper,
    // giving any stray callback a chance to arrive before it asserts that none did.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(js.toString(), js.isEmpty());
    b.downloadUpdate("http://127.0.0.1:" + port + "/app.apk");
    assertTrue(TestSupport.await(js, "rubelTvUpdateProgress").contains("(-1,\"failed\")"));
  }
}
