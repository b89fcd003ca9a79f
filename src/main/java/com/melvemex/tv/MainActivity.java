/*
 * Hosts a single-page UI, loaded from bundled assets into a WebView, and gives that page native
 * features through the Bridge object. The page calls Bridge methods, which set volatile fields or
 * start pickers, worker threads, services and activities. Results go back to the page through
 * js(), which runs window.rubelTv* callbacks on the UI thread. Each picker launch carries a
 * request code that onActivityResult dispatches on; it stores the picked Uri in a field that later
 * publish and import calls, and the preview interceptor, read. The page also reports playback
 * state and the video's rectangle, which shape the picture-in-picture parameters and the automatic
 * PIP entry when the user leaves.
 */
package com.melvemex.tv;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Created once in onCreate; most later code checks it for null because it may run from callbacks
   * or threads.
   */
  private WebView web;
  /**
   * Fullscreen view handed over by WebChromeClient.onShowCustomView; non-null exactly while
   * fullscreen is shown, which onBackPressed and onWindowFocusChanged test.
   */
  private android.view.View customView;
  /**
   * Must be called back (onCustomViewHidden) when fullscreen ends, then cleared so it is not
   * called twice.
   */
  private WebChromeClient.CustomViewCallback customCallback;
  /**
   * Written from the Bridge and the PIP broadcast receiver off the UI thread and read on it, hence
   * volatile; it is trusted only together with playingAt.
   */
  private volatile boolean playing = false;
  /**
   * Wall-clock time of the last play-state report; playingFresh compares against it.
   */
  private volatile long playingAt = 0;
  /**
   * Video bounds in window coordinates, set by Bridge.setVideoRect and read by pipParams to build
   * the source rect hint; null until the page reports one.
   */
  private volatile Rect videoRect = null;
  /**
   * True while a document picker launched from here is open, so onUserLeaveHint does not treat
   * opening the picker as leaving the app; each result branch and each failed launch resets it.
   */
  private volatile boolean pickingFile = false;
  /**
   * Category passed to the next import; set by importFile before the picker opens and read by the
   * import thread after the pick.
   */
  private volatile String pendingImportCategory = "";
  /**
   * Set on entering PIP and cleared by onResume, so onStop can tell that the PIP window was closed
   * rather than expanded back.
   */
  private boolean wasInPip = false;
  /**
   * Video picked for a single publish; also the source served by the preview interceptor.
   */
  private volatile Uri publishUri = null;
  private volatile Uri publishPosterUri = null;
  /**
   * One picked video per batch slot 0..2, filled by onActivityResult and cleared by
   * publishClearBatch.
   */
  private final Uri[] publishBatchUris = new Uri[3];
  private final Uri[] publishBatchPosterUris = new Uri[3];

  // "Playing" is only trusted if a player pinged recently.
  private boolean playingFresh() { return playing && (System.currentTimeMillis() - playingAt) < 3000; }
  /**
   * Request codes that route picker results in onActivityResult; they are distinct from each other
   * and from the two batch ranges below.
   */
  private static final int REQ_IMPORT = 4711, REQ_PUBLISH = 4712, REQ_PUB_POSTER = 4713, REQ_IMP_POSTER = 4714;
  /**
   * Batch codes occupy 4720..4722 and 4730..4732, so the ranges tested in onActivityResult cannot
   * overlap each other or the single codes.
   */
  private static final int REQ_BATCH_VIDEO = 4720, REQ_BATCH_POSTER = 4730; // +slot 0..2
  private volatile Uri importPosterUri = null;

  /**
   * Play/pause overlay shown only while in PIP.
   */
  private TextView pipOverlay;
  /**
   * Receives the PIP play/pause action broadcasts; registered in onCreate and unregistered in
   * onDestroy.
   */
  private BroadcastReceiver pipReceiver;

  /**
   * Builds the PIP parameters from the current play state, using the same "main" target that the
   * receiver filters on, so its actions reach this activity.
   */
  private PictureInPictureParams pipParams() {
    PictureInPictureParams.Builder b = PipControls.builder(this, playing, "main");
    // Source rect hint: only when the video rect lies inside the window,
    // cropped around its centre to 16:9.
    Rect r = videoRect;
    // Decor view size bounds the check below; before the first layout these are 0 and no hint is
    // set.
    int ww = getWindow().getDecorView().getWidth();
    int wh = getWindow().getDecorView().getHeight();
    if (r != null && r.width() > 10 && r.height() > 10 && ww > 0 && wh > 0
        && r.left >= 0 && r.top >= 0 && r.right <= ww + 2 && r.bottom <= wh + 2) {
      Rect hint = new Rect(r);
      // Compares the aspect against 16:9 by cross-multiplying, without floats. Example: 1920x800
      // gives 17280 > 12800, so width is cut to 800*16/9 = 1422 around centre x 960, giving left
      // 249 and right 1671.
      if (hint.width() * 9 > hint.height() * 16) { // wider → crop width
        int w = hint.height() * 16 / 9; int cx = hint.centerX();
        hint.left = cx - w / 2; hint.right = hint.left + w;
      } else if (hint.width() * 9 < hint.height() * 16) { // taller → crop height
        // Example: 1080x1080 gives 9720 < 17280, so height becomes 1080*9/16 = 607 around centre y
        // 540, giving top 237 and bottom 844. An exact 16:9 rect is left unchanged.
        int h = hint.width() * 9 / 16; int cy = hint.centerY();
        hint.top = cy - h / 2; hint.bottom = hint.top + h;
      }
      b.setSourceRectHint(hint);
    }
    return b.build();
  }

  /**
   * Called before launching the local video player, so the audio service and any page video or
   * audio stop first.
   */
  private void stopOtherMedia() {
    try { Intent a = new Intent(this, AudioService.class); a.setAction("STOP"); startService(a); } catch (Exception ignored) {}
    if (web != null) web.evaluateJavascript("(function(){var vs=document.querySelectorAll('video,audio');for(var i=0;i<vs.length;i++){try{vs[i].pause();}catch(e){}}})();", null);
  }

  /**
   * Pushes freshly built PIP parameters to the system so the action icon and hint follow the
   * current state. It is called after each play-state or rect change and when PIP ends.
   */
  private void refreshPipParams() {
    if (Build.VERSION.SDK_INT < 26) return;
    try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
  }

  // Enter PIP NOW. Returns whether the request was accepted (false below API 26).
  private boolean enterPipNow() {
    if (Build.VERSION.SDK_INT < 26) return false;
    // Already in PIP counts as success, so callers do not request it again.
    if (isInPictureInPictureMode()) return true;
    try { return enterPictureInPictureMode(pipParams()); } catch (Exception e) { return false; }
  }

  /**
   * Bridge methods and worker threads call this from non-UI threads, and evaluateJavascript must
   * run on the UI thread, so the call is posted. A null WebView drops the script.
   */
  private void js(final String code) {
    runOnUiThread(() -> { if (web != null) web.evaluateJavascript(code, null); });
  }

  /**
   * Dispatches picker results by request code, in this order: batch video, batch poster, single
   * poster, publish video, import. Each branch clears pickingFile and returns, and unknown codes
   * are ignored. Heavy work (frame preview, probing, import) runs on a new thread, and results
   * reach the page through js().
   */
  @Override protected void onActivityResult(final int req, final int res, final Intent data) {
    super.onActivityResult(req, res, data);
    // ── publish-batch: exactly 3 videos at once (slots 0..2) ─────────────
    if (req >= REQ_BATCH_VIDEO && req < REQ_BATCH_VIDEO + 3) {
      // Example: code 4721 gives slot 1.
      final int slot = req - REQ_BATCH_VIDEO;
      pickingFile = false;
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
        final Uri u = data.getData();
        // The Uri is stored at once so publishBatchStart can use it even before the preview thread
        // finishes.
        publishBatchUris[slot] = u;
        final String[] info = Publish.describe(MainActivity.this, u);
        // info[1] holds the size as text; when it cannot be parsed, the page receives -1.
        long sz = -1; try { sz = Long.parseLong(info[1]); } catch (Exception ignored) {}
        final long fsz = sz;
        new Thread(() -> {
          String frame = Imports.videoFramePreview(MainActivity.this, u);
          long[] vmeta = Publish.probe(MainActivity.this, u);
          // The callback guard (window.x&&window.x(...)) makes this a no-op when the page does not
          // define the handler; string arguments go through JSONObject.quote so they are valid JS
          // literals.
          js("window.rubelTvBatchPicked&&window.rubelTvBatchPicked(" + slot + ","
              + JSONObject.quote(info[0]) + "," + fsz + "," + JSONObject.quote(frame) + ","
              + vmeta[0] + "," + vmeta[1] + "," + vmeta[2] + ")");
        }).start();
      } else {
        // Cancelling the picker or getting no Uri reports a fixed message for that slot only.
        js("window.rubelTvBatchError&&window.rubelTvBatchError(" + slot + "," + JSONObject.quote("কিছু বাছাই করা হয়নি।") + ")");
      }
      return;
    }
    if (req >= REQ_BATCH_POSTER && req < REQ_BATCH_POSTER + 3) {
      final int slot = req - REQ_BATCH_POSTER;
      pickingFile = false;
      // A cancelled poster pick reports nothing, and the slot keeps any earlier poster.
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
        final Uri u = data.getData();
        publishBatchPosterUris[slot] = u;
        new Thread(() -> {
          String preview = Imports.posterPreview(MainActivity.this, u);
          js("window.rubelTvBatchPosterPicked&&window.rubelTvBatchPosterPicked(" + slot + ","
              + JSONObject.quote(preview) + ")");
        }).start();
      }
      return;
    }
    // ── poster pick (publish OR import tab share this code) ──────────────
    if (req == REQ_PUB_POSTER || req == REQ_IMP_POSTER) {
      pickingFile = false;
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
        final Uri u = data.getData();
        // The request code decides both the field that receives the poster and the page callback
        // that gets the preview.
        if (req == REQ_PUB_POSTER) publishPosterUri = u; else importPosterUri = u;
        final String cb = (req == REQ_PUB_POSTER) ? "rubelTvPublishPosterPicked" : "rubelTvImportPosterPicked";
        new Thread(() -> {
          String preview = Imports.posterPreview(MainActivity.this, u);
          js("window." + cb + "&&window." + cb + "(" + JSONObject.quote(preview) + ")");
        }).start();
      }
      return;
    }
    // ── publish pick ─────────────────────────────────────────────────────
    if (req == REQ_PUBLISH) {
      pickingFile = false;
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
        // Replacing publishUri here also changes what the preview host serves from then on.
        publishUri = data.getData();
        final String[] info = Publish.describe(MainActivity.this, publishUri);
        long sz = -1; try { sz = Long.parseLong(info[1]); } catch (Exception ignored) {}
        final long fsz = sz;
        // A local copy is taken because the thread should use this pick even if another pick
        // replaces publishUri meanwhile.
        final Uri pickedUri = publishUri;
        new Thread(() -> {
          String preview = Imports.videoFramePreview(MainActivity.this, pickedUri);
          long[] meta = Publish.probe(MainActivity.this, pickedUri);
          js("window.rubelTvPublishPicked&&window.rubelTvPublishPicked(" + JSONObject.quote(info[0])
              + "," + fsz + "," + JSONObject.quote(preview) + ","
              + meta[0] + "," + meta[1] + "," + meta[2] + ")");
        }).start();
      } else {
        js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote("কিছু বাছাই করা হয়নি।") + ")");
      }
      return;
    }
    if (req != REQ_IMPORT) return;
    pickingFile = false;
    if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
      final Uri uri = data.getData();
      // The poster is captured and cleared before the thread starts, so a later import does not
      // reuse it.
      final Uri poster = importPosterUri;
      importPosterUri = null;   // a picked poster goes with this import only
      new Thread(() -> {
        try {
          // Imports.importUri runs on this worker thread and reports progress through the
          // listener, which forwards each (pct, msg) pair to the page.
          JSONObject entry = Imports.importUri(MainActivity.this, uri, pendingImportCategory, poster, (pct, msg) ->
              js("window.rubelTvImportProgress&&window.rubelTvImportProgress(" + pct + "," + JSONObject.quote(msg) + ")"));
          js("window.rubelTvImportDone&&window.rubelTvImportDone(" + JSONObject.quote(entry.optString("id"))
              + "," + JSONObject.quote(entry.optString("title")) + ")");
        } catch (Exception e) {
          String m = e.getMessage();
          // An exception without a message falls back to a fixed text.
          if (m == null || m.isEmpty()) m = "যোগ হয়নি, আবার চেষ্টা করুন।";
          else if (!m.matches(".*[\u0980-\u09ff].*")) // messages without Bengali text get wrapped
            m = "যোগ হয়নি (" + m + ") — ফোনে জায়গা আছে কিনা দেখে আবার চেষ্টা করুন।";
          js("window.rubelTvImportError&&window.rubelTvImportError(" + JSONObject.quote(m) + ")");
        }
      }).start();
    } else {
      js("window.rubelTvImportError&&window.rubelTvImportError(" + JSONObject.quote("কিছু বাছাই করা হয়নি।") + ")");
    }
  }

  /**
   * The page gets the new PIP state; if it defines no rubelTvPipChanged handler, the body's 'pip'
   * class is toggled instead.
   */
  @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
    super.onPictureInPictureModeChanged(inPip, cfg);
    if (inPip) wasInPip = true;
    if (web != null) web.evaluateJavascript(
      "window.rubelTvPipChanged?window.rubelTvPipChanged(" + inPip + "):document.body.classList.toggle('pip'," + inPip + ")", null);
    if (inPip) PipControls.showOverlay(pipOverlay, playing);
    else { PipControls.hideOverlay(pipOverlay); refreshPipParams(); }
  }

  /**
   * Sets up, in order: a one-time notification permission request, the periodic upload check, the
   * WebView with its bridge and clients, the layout with the PIP overlay, the PIP action receiver,
   * the page load, and the Drive listener and redirect handling.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // ask for notifications once (API 33+)
    try {
      android.content.SharedPreferences sp = getSharedPreferences("rubel_tv", MODE_PRIVATE);
      // The flag is saved before the request, so the dialog is asked for at most once per install
      // even if it is denied.
      if (Build.VERSION.SDK_INT >= 33 && !sp.getBoolean("notifAsked", false)) {
        sp.edit().putBoolean("notifAsked", true).apply();
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4715);
      }
    } catch (Exception ignored) {}
    // periodic background upload check (every 15 min, network required)
    try {
      // The periodic check needs a connected network, with a 15-minute interval.
      androidx.work.PeriodicWorkRequest req =
          new androidx.work.PeriodicWorkRequest.Builder(UploadCheckWorker.class, 15, java.util.concurrent.TimeUnit.MINUTES)
              .setConstraints(new androidx.work.Constraints.Builder()
                  .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build())
              .build();
      // A unique name with KEEP leaves an already scheduled job in place on every later launch
      // instead of rescheduling it.
      androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
          "rtvUploadCheck", androidx.work.ExistingPeriodicWorkPolicy.KEEP, req);
    } catch (Exception ignored) {}

    web = new WebView(this);
    NoCopy.apply(web);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    s.setDatabaseEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

    // The page reaches the Bridge methods as window.RubelTV; they run on the WebView's own JS
    // thread, not the UI thread.
    web.addJavascriptInterface(new Bridge(), "RubelTV");

    web.setWebViewClient(new WebViewClient() {
      // Serves the picked publish video to the page's preview host.
      @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
          Uri u = request.getUrl();
          if (u != null && "rubel-tv-preview.local".equals(u.getHost()) && publishUri != null) {
            String mime = getContentResolver().getType(publishUri);
            // An unknown or non-video MIME type is reported as video/mp4 so the page's player will
            // try it.
            if (mime == null || !mime.startsWith("video/")) mime = "video/mp4";
            InputStream in = getContentResolver().openInputStream(publishUri);
            if (in != null) return new android.webkit.WebResourceResponse(mime, null, in);
          }
        } catch (Exception ignored) {}
        return super.shouldInterceptRequest(view, request);
      }
      // Runs NoCopy.inject again after every page load, since each new page starts without it.
      @Override public void onPageFinished(WebView view, String url) { NoCopy.inject(view); }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.startsWith("file:///android_asset/")) return false; // the app's own pages load here
        // any http(s) link opens in the in-app web window
        if (url.startsWith("http://") || url.startsWith("https://")) {
          Intent i = new Intent(MainActivity.this, WebActivity.class);
          i.putExtra("title", "Rubel TV"); i.putExtra("url", url); startActivity(i);
        }
        // Returning true cancels navigation inside this WebView. http(s) links go to WebActivity
        // instead, and any other scheme is dropped.
        return true; // nothing else is loaded in this WebView
      }
    });
  web.setWebChromeClient(new WebChromeClient() {
  // Fullscreen video is shown by laying the page's view over the whole decor view and forcing
  // landscape.
  @Override public void onShowCustomView(android.view.View view, CustomViewCallback cb) {
    customView = view; customCallback = cb;
    // Assumes the decor view is a FrameLayout so the view can be added with match-parent layout
    // params.
    android.widget.FrameLayout decor = (android.widget.FrameLayout) getWindow().getDecorView();
    decor.addView(view, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    Immersive.hide(MainActivity.this); // hide system bars in fullscreen
  }
  @Override public void onHideCustomView() {
    // Removes the view from whatever parent it has, then tells the WebView fullscreen ended; both
    // are nulled so a repeated hide does nothing.
    if (customView != null) { ((android.view.ViewGroup) customView.getParent()).removeView(customView); customView = null; }
    if (customCallback != null) { customCallback.onCustomViewHidden(); customCallback = null; }
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    Immersive.show(MainActivity.this); // bring system bars back after fullscreen
  }
});
    // The FrameLayout stacks the PIP overlay above the WebView.
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.addView(web, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    pipOverlay = PipControls.overlay(this);
    root.addView(pipOverlay, PipControls.overlayParams());
    setContentView(root);

    pipReceiver = new BroadcastReceiver() {
      // Only broadcasts aimed at "main" are handled. The flag is flipped locally and the 'tv'
      // element is toggled in the page. The timestamp is refreshed so playingFresh stays true
      // right after a tap.
      @Override public void onReceive(Context c, Intent i) {
        if (!"main".equals(i.getStringExtra("target"))) return;
        playing = !playing; playingAt = System.currentTimeMillis();
        if (web != null) web.evaluateJavascript(
          "(function(){var v=document.getElementById('tv');if(v){if(v.paused){var p=v.play();if(p&&p.catch)p.catch(function(){});}else v.pause();}})();", null);
        refreshPipParams(); // play/pause-icon update instantly
        PipControls.showOverlay(pipOverlay, playing);
      }
    };
    PipControls.register(this, pipReceiver);
    web.loadUrl("file:///android_asset/index.html");

    // Drive connect results are forwarded to the page callbacks.
    Drive.setListener(new Drive.Listener() {
      @Override public void onConnected() { js("window.rubelTvDriveConnected&&window.rubelTvDriveConnected()"); }
      @Override public void onError(String msg) { js("window.rubelTvDriveError&&window.rubelTvDriveError(" + JSONObject.quote(msg) + ")"); }
    });
    // The launch intent may itself carry the sign-in redirect, handled the same way as in
    // onNewIntent.
    handleDriveRedirect(getIntent());
    // Called here and again in onResume.
    Drive.resumePending(this);
    refreshPipParams();
  }

  /**
   * Back is handled in three ways: fullscreen asks the page to exit it; otherwise the page's
   * rubelTvBack decides; the activity finishes only when the page does not answer true.
   */
  @Override public void onBackPressed() {
    // in fullscreen (custom view) ask the page to exit fullscreen instead
    if (customView != null) { web.evaluateJavascript("window.rubelTvExitFullscreen&&window.rubelTvExitFullscreen()", null); return; }
    // let the page go back first; if it didn't handle it, close the app
    web.evaluateJavascript("window.rubelTvBack?window.rubelTvBack():false", v -> {
      // evaluateJavascript hands back the result as JSON text, so only the string "true" counts as
      // handled; false, null or a missing handler all finish the activity.
      if (!"true".equals(v)) finish();
    });
  }

  // Leaving the app (Home/swipe) while a video plays → enter PIP.
  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (!pickingFile && playingFresh() && Build.VERSION.SDK_INT >= 26 && !isInPictureInPictureMode()) {
      if (web != null) web.evaluateJavascript(
        "window.rubelTvHome?window.rubelTvHome():document.body.classList.add('pip')", null);
      // If the system refuses, both PIP classes are removed again.
      if (!enterPipNow() && web != null) // PIP refused → undo pip styling
        web.evaluateJavascript("document.body.classList.remove('pip','pip-ott')", null);
    } else if (web != null) web.evaluateJavascript("window.rubelTvResetPip&&window.rubelTvResetPip()", null);
  }

  // After PIP was closed, pause all media
  @Override protected void onStop() {
    super.onStop();
    if (wasInPip) {
      // Clearing playing stops a stale state from causing PIP on the next leave.
      wasInPip = false; playing = false;
      if (web != null) web.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(v){try{v.pause()}catch(e){}});document.body.classList.remove('pip','pip-ott');window.rubelTvResetPip&&window.rubelTvResetPip()", null);
    }
  }

  @Override protected void onDestroy() {
    // Unregisters before super.onDestroy so the receiver does not outlive the activity.
    if (pipReceiver != null) PipControls.unregister(this, pipReceiver);
    super.onDestroy();
  }

  // re-hide system bars when focus returns while in fullscreen
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only while fullscreen (customView set); the system bars return when focus comes back
    // otherwise.
    if (hasFocus && customView != null) Immersive.hide(MainActivity.this);
  }

  @Override protected void onResume() {
    super.onResume();
    // Returning to the foreground (including expanding PIP) means onStop must not pause media
    // afterwards.
    wasInPip = false;
    Drive.resumePending(this);
    js("window.rubelTvDriveStatus&&window.rubelTvDriveStatus()");
    // When resumed outside PIP, playing is cleared so the page must report playback again before
    // leaving can trigger PIP.
    if (web != null && Build.VERSION.SDK_INT >= 26 && !isInPictureInPictureMode()) {
      playing = false;
      web.evaluateJavascript("document.body.classList.remove('pip','pip-ott');window.rubelTvResetPip&&window.rubelTvResetPip()", null);
    }
  }

  /**
   * Only intents whose data scheme equals "com.melvemex.tv" are taken as Drive redirects.
   * Drive.handleRedirect runs on a worker thread, and only a true result signals the page.
   */
  private void handleDriveRedirect(Intent intent) {
    if (intent == null || intent.getData() == null) return;
    Uri data = intent.getData();
    if (!"com.melvemex.tv".equals(data.getScheme())) return;
    new Thread(() -> {
      try {
        if (Drive.handleRedirect(MainActivity.this, data)) {
          js("window.rubelTvDriveConnected&&window.rubelTvDriveConnected()");
        }
      } catch (Exception e) {
        // Any exception message goes to the page's Drive error callback.
        js("window.rubelTvDriveError&&window.rubelTvDriveError(" + JSONObject.quote(e.getMessage()) + ")");
      }
    }).start();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this intent instead of the original launch.
    setIntent(intent);
    handleDriveRedirect(intent);
    // When in PIP with no fresh play report, the activity relaunches itself with SINGLE_TOP and
    // REORDER_TO_FRONT.
    if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode() && !playingFresh()) {
      Intent i = new Intent(this, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(i);
    }
    // Outside PIP, or below API 26 where PIP is never used, the page's PIP classes are cleared.
    if (web != null && (Build.VERSION.SDK_INT < 26 || !isInPictureInPictureMode())) web.evaluateJavascript("document.body.classList.remove('pip','pip-ott')", null);
  }

  /**
   * Methods called by the page as window.RubelTV.*. They run on the WebView's bridge thread, so
   * shared fields are volatile and UI work is posted with runOnUiThread.
   */
  public class Bridge {
    @JavascriptInterface public void setPlaying(final boolean p) {
      // A repeated report with the same state only refreshes the timestamp; the PIP parameters are
      // rebuilt only on a change.
      boolean changed = playing != p;
      playing = p; playingAt = System.currentTimeMillis();
      if (changed) runOnUiThread(() -> refreshPipParams());
    }
    @JavascriptInterface public void setVideoRect(int l, int t, int r, int b) {
      // Rects 10 px or less in either size are ignored, matching the >10 check in pipParams.
      if (r - l <= 10 || b - t <= 10) return;
      // The page gives coordinates relative to the WebView; adding its window offset yields the
      // window coordinates pipParams checks. Example: WebView at (0,80) and rect 0,0,1080,608 give
      // 0,80,1080,688.
      int[] loc = new int[2]; if (web != null) web.getLocationInWindow(loc);
      videoRect = new Rect(loc[0] + l, loc[1] + t, loc[0] + r, loc[1] + b);
      runOnUiThread(() -> refreshPipParams());
    }
    @JavascriptInterface public void playAudio(String url, String title) {
      Intent i = new Intent(MainActivity.this, AudioService.class);
      i.putExtra("url", url); i.putExtra("title", title);
      // From API 26 the service is started as a foreground service.
      if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    }
    @JavascriptInterface public void stopAudio() {
      Intent i = new Intent(MainActivity.this, AudioService.class);
      i.setAction("STOP"); startService(i);
    }
    /**
     * Creates the channel on every call (repeat creation of the same id is allowed) and posts a
     * notification whose tap opens this activity.
     */
    @JavascriptInterface public void showNotification(final String title, final String body) {
      runOnUiThread(() -> {
        try {
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          String ch = "rubel_tv_new";
          if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel(ch, "নতুন মুভি", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(c);
          }
          Intent i = new Intent(MainActivity.this, MainActivity.class);
          PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, i,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          Notification.Builder b = Build.VERSION.SDK_INT >= 26
              ? new Notification.Builder(MainActivity.this, ch)
              : new Notification.Builder(MainActivity.this);
          b.setSmallIcon(android.R.drawable.ic_dialog_info)
           .setContentTitle(title)
           .setContentText(body)
           .setStyle(new Notification.BigTextStyle().bigText(body))
           .setContentIntent(pi)
           .setAutoCancel(true);
          // The id is the current time modulo 100000, so it lies in 0..99999, and a later post
          // with the same id replaces the earlier notification.
          nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
        } catch (Exception ignored) {}
      });
    }
    /**
     * Copies the text to the clipboard and shows a toast; no share sheet is opened.
     */
    @JavascriptInterface public void share(final String text) {
      runOnUiThread(() -> {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Rubel TV", text));
        Toast.makeText(MainActivity.this, "লিংক কপি হয়েছে — যেখানে খুশি পাঠাও", Toast.LENGTH_LONG).show();
      });
    }
    @JavascriptInterface public boolean downloadFile(final String url, final String title, final String kind) {
      // Enqueues on the bridge thread; a negative id means failure, which sets the toast text and
      // the returned value.
      long id = Downloads.enqueue(MainActivity.this, url, title, kind);
      runOnUiThread(() -> Toast.makeText(MainActivity.this,
          id >= 0 ? "⬇️ Download শুরু — Downloads অপশনে থাকবে" : "Download হয়নি, আবার চেষ্টা করো",
          Toast.LENGTH_LONG).show());
      return id >= 0;
    }
    @JavascriptInterface public String listDownloads() { return Downloads.list(MainActivity.this); }
    @JavascriptInterface public boolean deleteDownload(long id) { return Downloads.delete(MainActivity.this, id); }
    /**
     * Looks up the download record; an unknown id does nothing. On the UI thread, a missing file
     * shows a toast, .mp3 and .m4a paths (any case) go to the audio service, and anything else
     * opens the local video player after other media are stopped.
     */
    @JavascriptInterface public void playDownload(long id) {
      JSONObject d = Downloads.find(MainActivity.this, id);
      if (d == null) return;
      String path = d.optString("path"), title = d.optString("title");
      runOnUiThread(() -> {
        java.io.File f = new java.io.File(path);
        if (!f.exists()) { Toast.makeText(MainActivity.this, "ফাইল এখনো download শেষ হয়নি", Toast.LENGTH_LONG).show(); return; }
        if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".m4a")) {
          Intent i = new Intent(MainActivity.this, AudioService.class);
          i.putExtra("url", Uri.fromFile(f).toString()); i.putExtra("title", title);
          if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } else {
          Intent i = new Intent(MainActivity.this, LocalVideoActivity.class);
          i.putExtra("path", path); i.putExtra("title", title); stopOtherMedia(); startActivity(i);
        }
      });
    }
    @JavascriptInterface public void importFile(final String category) {
      // Null becomes an empty category; the value is stored before the picker opens so the import
      // thread can read it after the pick.
      pendingImportCategory = (category == null) ? "" : category;
      runOnUiThread(() -> {
        pickingFile = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The picker accepts any type, with MIME hints for video, zip archives and generic binary
        // data.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try { startActivityForResult(i, REQ_IMPORT); }
        catch (Exception e) { pickingFile = false; js("window.rubelTvImportError&&window.rubelTvImportError(" + JSONObject.quote("ফাইল বাছাই খোলা যায়নি, আবার চেষ্টা করুন।") + ")"); }
      });
    }
    @JavascriptInterface public String listImports() { return Imports.list(MainActivity.this); }
    @JavascriptInterface public boolean deleteImport(String id) { return Imports.delete(MainActivity.this, id); }
    @JavascriptInterface public boolean renameImport(String id, String title) { return Imports.rename(MainActivity.this, id, title); }
    @JavascriptInterface public void playImport(String id, int season, int episode) {
      // Returns a path in v[0] and a title in v[1], or null; existence is checked on the UI thread
      // before the player starts.
      String[] v = Imports.videoPath(MainActivity.this, id, season, episode);
      runOnUiThread(() -> {
        if (v == null || !new java.io.File(v[0]).exists()) {
          Toast.makeText(MainActivity.this, "ভিডিও ফাইল পাওয়া যায়নি", Toast.LENGTH_LONG).show();
          return;
        }
        Intent i = new Intent(MainActivity.this, LocalVideoActivity.class);
        i.putExtra("path", v[0]); i.putExtra("title", v[1]);
        stopOtherMedia(); startActivity(i);
      });
    }
    /**
     * Builds ordered candidate stream URLs from the Drive id (three forms, the second with the API
     * key, empty if null), then appends the page's url unless it is a duplicate. With no id and no
     * url nothing happens.
     */
    @JavascriptInterface public void playDriveVideo(String driveId, String url, String title, String apiKey) {
      // candidate stream URLs handed to the player
      java.util.ArrayList<String> urls = new java.util.ArrayList<>();
      if (driveId != null && !driveId.isEmpty()) {
        urls.add(Publish.host("https://drive.usercontent.google.com") + "/download?id=" + driveId + "&export=download&confirm=t");
        urls.add(Publish.host("https://www.googleapis.com") + "/drive/v3/files/" + driveId + "?alt=media&key=" + (apiKey == null ? "" : apiKey));
        urls.add(Publish.host("https://drive.google.com") + "/uc?export=download&confirm=t&id=" + driveId);
      }
      if (url != null && !url.isEmpty() && !urls.contains(url)) urls.add(url);
      if (urls.isEmpty()) return;
      runOnUiThread(() -> {
        Intent i = new Intent(MainActivity.this, LocalVideoActivity.class);
        // The list is passed as an array; the title defaults to "".
        i.putExtra("urls", urls.toArray(new String[0])); i.putExtra("title", title == null ? "" : title);
        stopOtherMedia(); startActivity(i);
      });
    }

    // Same as playDriveVideo, plus the extras for the YouTube-style player.
    @JavascriptInterface public void playDriveVideoYt(String id, String url, String title, String key,
        String poster, String meta, String listJson) {
      // Builds the same candidates in the same order as playDriveVideo.
      java.util.ArrayList<String> urls = new java.util.ArrayList<>();
      if (id != null && !id.isEmpty()) {
        urls.add(Publish.host("https://drive.usercontent.google.com") + "/download?id=" + id + "&export=download&confirm=t");
        urls.add(Publish.host("https://www.googleapis.com") + "/drive/v3/files/" + id + "?alt=media&key=" + (key == null ? "" : key));
        urls.add(Publish.host("https://drive.google.com") + "/uc?export=download&confirm=t&id=" + id);
      }
      if (url != null && !url.isEmpty() && !urls.contains(url)) urls.add(url);
      if (urls.isEmpty()) return;
      runOnUiThread(() -> {
        Intent i = new Intent(MainActivity.this, LocalVideoActivity.class);
        i.putExtra("urls", urls.toArray(new String[0])); i.putExtra("title", title == null ? "" : title);
        // Every extra for the player is made non-null: strings default to "" and listJson to "[]".
        i.putExtra("yt", true);
        i.putExtra("poster", poster == null ? "" : poster);
        i.putExtra("meta", meta == null ? "" : meta);
        i.putExtra("listJson", listJson == null ? "[]" : listJson);
        i.putExtra("apiKey", key == null ? "" : key);
        i.putExtra("url", url == null ? "" : url);
        i.putExtra("driveId", id == null ? "" : id);
        stopOtherMedia(); startActivity(i);
      });
    }

    /**
     * Opens the same picker as importFile, but its result goes to the publish branch through
     * REQ_PUBLISH.
     */
    @JavascriptInterface public void publishPick() {
      runOnUiThread(() -> {
        pickingFile = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try { startActivityForResult(i, REQ_PUBLISH); }
        catch (Exception e) { pickingFile = false; js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote("ফাইল বাছাই খোলা যায়নি।") + ")"); }
      });
    }
    // ── publish the picked video or pack on a background thread ──────────
    @JavascriptInterface public void publishStart(String token, String bucket, String projectId,
        String title, String category, String mediaType, String episodeTitle,
        String description, String resolution, String format) {
      // Takes a snapshot of the picked video; without a prior pick, the page gets an error and
      // nothing starts.
      final Uri u = publishUri;
      if (u == null) { js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote("আগে ভিডিও/pack বেছে নিন।") + ")"); return; }
      // The upload service is started before the worker and stopped once in both the success and
      // the failure path, so its notification always ends.
      UploadService.start(MainActivity.this, title);
      new Thread(() -> {
        try {
          // The poster field is read when the thread calls publish, so a poster picked or cleared
          // before then applies.
          JSONObject pack = Publish.publish(MainActivity.this, u, token, bucket, projectId,
              title, category, mediaType, episodeTitle, description, publishPosterUri,
              resolution, format, (pct, msg) -> {
                UploadService.update(MainActivity.this, title, pct, msg);
                js("window.rubelTvPublishProgress&&window.rubelTvPublishProgress(" + pct + "," + JSONObject.quote(msg) + ")");
              });
          UploadService.stop(MainActivity.this, title, true, "Upload হয়ে গেছে ✓");
          js("window.rubelTvPublishDone&&window.rubelTvPublishDone(" + JSONObject.quote(pack.optString("title")) + ")");
        } catch (Exception e) {
          String m = e.getMessage();
          if (m == null || m.isEmpty()) m = "Publish হয়নি, আবার চেষ্টা করুন।";
          UploadService.stop(MainActivity.this, title, false, m);
          js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote(m) + ")");
        }
      }).start();
    }

    // ── publish-batch: pick 3 videos, upload all 3 in parallel ───────────
    @JavascriptInterface public void publishPickBatch(final int slot) {
      if (slot < 0 || slot > 2) return;
      runOnUiThread(() -> {
        pickingFile = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("video/*");
        try { startActivityForResult(i, REQ_BATCH_VIDEO + slot); }
        catch (Exception e) { pickingFile = false; js("window.rubelTvBatchError&&window.rubelTvBatchError(" + slot + "," + JSONObject.quote("ভিডিও বাছাই খোলা যায়নি।") + ")"); }
      });
    }
    @JavascriptInterface public void publishPickBatchPoster(final int slot) {
      if (slot < 0 || slot > 2) return;
      pickImage(REQ_BATCH_POSTER + slot);
    }
    @JavascriptInterface public void publishClearBatch(final int slot) {
      if (slot < 0 || slot > 2) return;
      // Clears both the video and the poster of the slot so that slot must be picked again before
      // a batch start.
      publishBatchUris[slot] = null; publishBatchPosterUris[slot] = null;
    }
    /**
     * Parses per-slot metadata and requires all three videos. It then uploads them on three
     * parallel threads that share a progress array and counters, and sends one final summary once
     * every thread has ended.
     */
    @JavascriptInterface public void publishBatchStart(final String token, final String bucket,
        final String projectId, final String metaJson) {
      final JSONArray items;
      try { items = new JSONArray(metaJson); }
      catch (Exception e) {
        // Slot -1 marks an error that concerns the whole batch rather than one video.
        js("window.rubelTvBatchError&&window.rubelTvBatchError(-1," + JSONObject.quote("৩টা video-র তথ্য ঠিক হয়নি।") + ")");
        return;
      }
      // Reports the first empty slot and starts nothing.
      for (int k = 0; k < 3; k++) if (publishBatchUris[k] == null) {
        js("window.rubelTvBatchError&&window.rubelTvBatchError(" + k + "," + JSONObject.quote("আগে ৩টা video-ই বেছে নিন।") + ")");
        return;
      }
      // Counts threads still running; the finally block decrements it, so exactly one thread sees
      // 0 and sends the summary, whatever the outcomes.
      final java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(3);
      final java.util.concurrent.atomic.AtomicInteger okCount = new java.util.concurrent.atomic.AtomicInteger(0);
      final int[] pcts = new int[3]; // per-video progress
      UploadService.start(MainActivity.this, "৩টা video upload");
      for (int k = 0; k < 3; k++) {
        final int slot = k;
        final Uri vu = publishBatchUris[k];
        final Uri pu = publishBatchPosterUris[k];
        final JSONObject mi = items.optJSONObject(k);
        // Missing metadata gives "Video 1".."Video 3"; present metadata without a title gives "".
        final String t = (mi == null) ? ("Video " + (k + 1)) : mi.optString("title");
        new Thread(() -> {
          try {
            JSONObject pack = Publish.publish(MainActivity.this, vu, token, bucket, projectId, t,
                mi == null ? "entertainment" : mi.optString("category", "entertainment"),
                mi == null ? "movie" : mi.optString("type", "movie"),
                "", (mi == null ? "" : mi.optString("description")), pu,
                mi == null ? "" : mi.optString("resolution"),
                mi == null ? "" : mi.optString("format"),
                (pct, msg) -> {
                  // Progress of all slots is combined under one lock so the average uses a
                  // consistent array. Example: 100, 50 and 0 give 150/3 = 50; integer division
                  // turns 99, 99, 100 into 99.
                  synchronized (pcts) {
                    pcts[slot] = pct;
                    int avg = (pcts[0] + pcts[1] + pcts[2]) / 3;
                    UploadService.update(MainActivity.this, "৩টা video upload", avg, "Video " + (slot + 1) + ": " + msg);
                  }
                  js("window.rubelTvBatchProgress&&window.rubelTvBatchProgress(" + slot + "," + pct + "," + JSONObject.quote(msg) + ")");
                });
            okCount.incrementAndGet();
            // A finished slot counts as 100 for the average of later reports from the other slots.
            synchronized (pcts) { pcts[slot] = 100; }
            js("window.rubelTvBatchDone&&window.rubelTvBatchDone(" + slot + "," + JSONObject.quote(pack.optString("title")) + ")");
          } catch (Exception e) {
            String m = e.getMessage();
            if (m == null || m.isEmpty()) m = "Upload হয়নি, আবার চেষ্টা করুন।";
            js("window.rubelTvBatchError&&window.rubelTvBatchError(" + slot + "," + JSONObject.quote(m) + ")");
          } finally {
            if (left.decrementAndGet() == 0) {
              int ok = okCount.get();
              // The service ends as a success only when all three uploaded. Example: two successes
              // end it as a failure with a "2/3"-style count message and no check mark.
              UploadService.stop(MainActivity.this, "৩টা video upload", ok == 3,
                  ok + "/৩টা video upload হয়ে গেছে" + (ok == 3 ? " ✓" : ""));
              js("window.rubelTvBatchAllDone&&window.rubelTvBatchAllDone(" + ok + ")");
            }
          }
        }).start();
      }
    }

    // ── publish: Coming Soon (poster only, no video) ─────────────────────
    @JavascriptInterface public void publishComingSoon(String token, String bucket, String projectId,
        String title, String category, String expectedDate, String description) {
      // Publishes with only the current poster pick and no video; the progress and completion
      // callbacks are the same as for publishStart.
      UploadService.start(MainActivity.this, title);
      new Thread(() -> {
        try {
          JSONObject pack = Publish.publishComingSoon(MainActivity.this, publishPosterUri,
              token, bucket, projectId, title, category, expectedDate, description,
              (pct, msg) -> {
                UploadService.update(MainActivity.this, title, pct, msg);
                js("window.rubelTvPublishProgress&&window.rubelTvPublishProgress(" + pct + "," + JSONObject.quote(msg) + ")");
              });
          UploadService.stop(MainActivity.this, title, true, "Coming Soon publish হয়ে গেছে ✓");
          js("window.rubelTvPublishDone&&window.rubelTvPublishDone(" + JSONObject.quote(pack.optString("title")) + ")");
        } catch (Exception e) {
          String m = e.getMessage();
          if (m == null || m.isEmpty()) m = "Coming Soon publish হয়নি।";
          UploadService.stop(MainActivity.this, title, false, m);
          js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote(m) + ")");
        }
      }).start();
    }

    // ── publish: Drive shared link (video already on Drive) ──────────────
    @JavascriptInterface public void publishDriveLink(String token, String bucket, String projectId,
        String title, String category, String mediaType, String description,
        String date, String driveUrl, String resolution, String format) {
      // Same flow as publishStart, but the video is given as a Drive link, so no publishUri is
      // needed; only the poster pick is used.
      UploadService.start(MainActivity.this, title);
      new Thread(() -> {
        try {
          JSONObject pack = Publish.publishDriveLink(MainActivity.this, publishPosterUri,
              token, bucket, projectId, title, category, mediaType, description, date,
              driveUrl, resolution, format,
              (pct, msg) -> {
                UploadService.update(MainActivity.this, title, pct, msg);
                js("window.rubelTvPublishProgress&&window.rubelTvPublishProgress(" + pct + "," + JSONObject.quote(msg) + ")");
              });
          UploadService.stop(MainActivity.this, title, true, "Publish হয়ে গেছে ✓");
          js("window.rubelTvPublishDone&&window.rubelTvPublishDone(" + JSONObject.quote(pack.optString("title")) + ")");
        } catch (Exception e) {
          String m = e.getMessage();
          if (m == null || m.isEmpty()) m = "Drive publish হয়নি।";
          UploadService.stop(MainActivity.this, title, false, m);
          js("window.rubelTvPublishError&&window.rubelTvPublishError(" + JSONObject.quote(m) + ")");
        }
      }).start();
    }

    // ── Drive account + cleanup ──────────────────────────────────────────
    @JavascriptInterface public String driveStatus() { return Drive.status(MainActivity.this); }
    /**
     * Connects on the UI thread; an exception from Drive.connect goes to the page's Drive error
     * callback.
     */
    @JavascriptInterface public void driveConnect(final String clientId) {
      runOnUiThread(() -> {
        try { Drive.connect(MainActivity.this, clientId); }
        catch (Exception e) { js("window.rubelTvDriveError&&window.rubelTvDriveError(" + JSONObject.quote(e.getMessage()) + ")"); }
      });
    }
    // connect with an account hint (e-mail)
    @JavascriptInterface public void driveConnectHint(final String clientId, final String email) {
      runOnUiThread(() -> {
        try { Drive.connect(MainActivity.this, clientId, email); }
        catch (Exception e) { js("window.rubelTvDriveError&&window.rubelTvDriveError(" + JSONObject.quote(e.getMessage()) + ")"); }
      });
    }
    @JavascriptInterface public void driveDisconnect() {
      // Disconnects, then asks the page to refresh its Drive status.
      Drive.disconnect(MainActivity.this);
      js("window.rubelTvDriveStatus&&window.rubelTvDriveStatus()");
    }
    @JavascriptInterface public void driveQuota() {
      // Quota is fetched on a worker thread and returned through a callback, since a bridge method
      // must return at once.
      new Thread(() -> {
        try {
          String q = Drive.quota(MainActivity.this);
          js("window.rubelTvDriveQuota&&window.rubelTvDriveQuota(" + JSONObject.quote(q) + ")");
        } catch (Exception e) {
          js("window.rubelTvDriveError&&window.rubelTvDriveError(" + JSONObject.quote(e.getMessage()) + ")");
        }
      }).start();
    }
    /**
     * Deletes each comma-separated id after trimming and skips empty parts. Example: " a, ,b"
     * deletes a and b. The result is true only if every delete succeeded, and it is also true for
     * a null or empty list.
     */
    @JavascriptInterface public void deleteDriveFiles(final String csvIds) {
      new Thread(() -> {
        boolean all = true;
        if (csvIds != null) for (String id : csvIds.split(",")) {
          id = id.trim(); if (id.isEmpty()) continue;
          if (!Drive.delete(MainActivity.this, id)) all = false;
        }
        js("window.rubelTvDriveDeleteDone&&window.rubelTvDriveDeleteDone(" + all + ")");
      }).start();
    }
    @JavascriptInterface public void publishPickPoster() { pickImage(REQ_PUB_POSTER); }
    @JavascriptInterface public void publishClearPoster() { publishPosterUri = null; }
    @JavascriptInterface public void importPickPoster() { pickImage(REQ_IMP_POSTER); }
    /**
     * Shared image picker for the three poster calls; the request code alone decides which branch
     * of onActivityResult handles the result.
     */
    private void pickImage(final int req) {
      runOnUiThread(() -> {
        pickingFile = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try { startActivityForResult(i, req); }
        catch (Exception e) { pickingFile = false; } // picker failure is silent
      });
    }
    @JavascriptInterface public void downloadUpdate(final String dlUrl) {
      // Only http and https URLs start an update download; anything else is ignored.
      if (dlUrl == null || !(dlUrl.startsWith("http://") || dlUrl.startsWith("https://"))) return;
      runOnUiThread(() ->
        Updater.downloadAndInstall(MainActivity.this, dlUrl, (pct, state) ->
          js("window.rubelTvUpdateProgress&&window.rubelTvUpdateProgress(" + pct + "," + JSONObject.quote(state) + ")")));
    }
    @JavascriptInterface public void openWeb(final String title, final String url) {
      runOnUiThread(() -> {
        Intent i = new Intent(MainActivity.this, WebActivity.class);
        i.putExtra("title", title); i.putExtra("url", url);
        startActivity(i);
      });
    }
    /**
     * Other schemes are refused with a toast instead of being handed to another app.
     */
    @JavascriptInterface public void openExternal(final String url) {
      // http(s) links open in the in-app web window; anything else is refused
      if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
        openWeb("Rubel TV", url);
      } else {
        runOnUiThread(() ->
          Toast.makeText(MainActivity.this,
            "বাইরের app-এ যাওয়া বন্ধ — সব Rubel TV-এর ভিতরেই চলবে",
            Toast.LENGTH_LONG).show());
      }
    }
    /**
     * Runs on the bridge thread and blocks it up to 800 ms for the UI-thread attempt. If the UI
     * thread has not run by then, false is returned even if PIP starts later. A stale play report
     * also gives false.
     */
    @JavascriptInterface public boolean enterPip() {
      // Enter PIP on the UI thread and wait up to 800 ms for the result.
      final java.util.concurrent.atomic.AtomicBoolean ok = new java.util.concurrent.atomic.AtomicBoolean(false);
      final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
      runOnUiThread(() -> {
        ok.set(playingFresh() && enterPipNow());
        done.countDown();
      });
      try { done.await(800, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
      return ok.get();
    }
  }
}
