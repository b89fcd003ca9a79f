/*
 * Calls UploadCheckWorker.doWork directly to check that each new pack is announced only once. The
 * first run only records the newest pack. A pack then published under the app's own project id
 * must produce one notification on channel rubel_tv_new, with the pack title as its text. A later
 * run after the notifications are cancelled must post nothing.
 */
package com.melvemex.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;
import java.util.UUID;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UploadCheckWorkerTest {
  static void check(Context c) {
    // Builds WorkerParameters by hand with a direct executor (Runnable::run), and every run must
    // return success.
    assertEquals(Result.success(), new UploadCheckWorker(c, new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY,
        List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork());
  }

  @Test public void notifiesOnceAboutANewPack() throws Exception {
    MainActivity a = TestSupport.start();
    List<String> js = TestSupport.record(a);
    ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
    check(a); // first run: only remembers the newest pack
    assertEquals(0, nm.size());
    String title = "Worker film " + System.nanoTime();
    a.new Bridge().publishDriveLink("t", "b", a.getString(R.string.project_id), title, "movie", "movie", "", "",
        "https://drive.google.com/file/d/workerfilm12345/view", "", "");
    TestSupport.await(js, "rubelTvPublishDone");
    check(a);
    Notification n = nm.getAllNotifications().get(0);
    assertEquals(1, nm.size());
    assertEquals("rubel_tv_new", n.getChannelId());
    assertEquals(title, n.extras.getString(Notification.EXTRA_TEXT));
    a.getSystemService(NotificationManager.class).cancelAll();
    check(a);
    // The pack that was already announced is not announced again.
    assertEquals(0, nm.size());
  }
}
