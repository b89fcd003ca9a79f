package com.melvemex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: a content provider that serves files as picked Uris (with name and size, as a
 * document picker does), a WebView that records every script the app evaluates, and a wait for a
 * page callback.
 */
public class TestSupport extends ContentProvider {
  static final String AUTHORITY = "com.melvemex.tv.test";

  /** Serves a file of the given name and bytes as content://com.melvemex.tv.test/<path>. */
  static Uri serve(File dir, String name, byte[] bytes) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    java.nio.file.Files.write(f.toPath(), bytes);
    return Uri.parse("content://" + AUTHORITY + f.getAbsolutePath());
  }

  static void register() { Robolectric.setupContentProvider(TestSupport.class, AUTHORITY); }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    File f = new File(uri.getPath());
    MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    c.addRow(new Object[]{f.getName(), f.length()});
    return c;
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

  /** Starts MainActivity and swaps its WebView for one that records every evaluated script. */
  static List<String> record(MainActivity a) throws Exception {
    List<String> scripts = new CopyOnWriteArrayList<>();
    WebView w = new WebView(a) {
      @Override public void evaluateJavascript(String s, ValueCallback<String> cb) { scripts.add(s); }
    };
    java.lang.reflect.Field f = MainActivity.class.getDeclaredField("web");
    f.setAccessible(true);
    f.set(a, w);
    return scripts;
  }

  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /** Runs the main looper until a recorded script contains `text`; returns that script. */
  static String await(List<String> scripts, String text) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String s : scripts) if (s.contains(text)) return s;
      Thread.sleep(20);
    }
    throw new AssertionError("no " + text + " in " + scripts);
  }
}
