package com.melvemex.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import org.json.JSONArray;
import org.json.JSONObject;

// Native video player: plays a local file ("path") or the first working candidate of "urls";
// with "yt" it also shows poster, meta and the page's list below the player (YouTube style).
public class LocalVideoActivity extends Activity {
  VideoView video;
  TextView titleV, metaV;
  ImageView posterV;
  LinearLayout listBox;
  String[] urls;
  int idx;
  String apiKey;
  JSONArray list = new JSONArray();

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    android.content.Intent in = getIntent();
    boolean yt = in.getBooleanExtra("yt", false);
    apiKey = in.getStringExtra("apiKey");
    FrameLayout player = new FrameLayout(this);
    player.setBackgroundColor(Color.BLACK);
    video = new VideoView(this);
    MediaController mc = new MediaController(this);
    mc.setAnchorView(video);
    video.setMediaController(mc);
    video.setOnPreparedListener(mp -> video.start());
    video.setOnErrorListener((mp, what, extra) -> {
      if (urls != null && idx + 1 < urls.length) { idx++; video.setVideoURI(Uri.parse(urls[idx])); video.start(); }
      else Toast.makeText(this, "ভিডিও চালানো যায়নি", Toast.LENGTH_LONG).show();
      return true;
    });
    player.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    titleV = new TextView(this);
    titleV.setTextColor(Color.WHITE);
    titleV.setPadding(24, 16, 24, 16);
    titleV.setText(in.getStringExtra("title"));
    player.addView(titleV, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    if (!yt) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(player);
    } else {
      LinearLayout col = new LinearLayout(this);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setBackgroundColor(Color.BLACK);
      int w = getResources().getDisplayMetrics().widthPixels;
      col.addView(player, new LinearLayout.LayoutParams(-1, w * 9 / 16));
      posterV = new ImageView(this);
      posterV.setAdjustViewBounds(true);
      col.addView(posterV, new LinearLayout.LayoutParams(-1, -2));
      metaV = new TextView(this);
      metaV.setTextColor(Color.LTGRAY);
      metaV.setPadding(24, 16, 24, 16);
      col.addView(metaV);
      listBox = new LinearLayout(this);
      listBox.setOrientation(LinearLayout.VERTICAL);
      col.addView(listBox);
      ScrollView sv = new ScrollView(this);
      sv.addView(col, new ViewGroup.LayoutParams(-1, -2));
      setContentView(sv);
      try { list = new JSONArray(in.getStringExtra("listJson")); } catch (Exception ignored) {}
      show(in.getStringExtra("meta"), in.getStringExtra("poster"), in.getStringExtra("driveId"), in.getStringExtra("url"));
    }
    String path = in.getStringExtra("path");
    if (path != null) video.setVideoPath(path);
    else { urls = in.getStringArrayExtra("urls"); if (urls != null && urls.length > 0) video.setVideoURI(Uri.parse(urls[0])); }
  }

  // Meta, poster and the list without the item now playing.
  void show(String meta, String poster, String curId, String curUrl) {
    metaV.setText(meta == null ? "" : meta);
    posterV.setImageBitmap(null);
    posterV.setVisibility(View.GONE);
    if (poster != null && !poster.isEmpty()) new Thread(() -> {
      try {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(poster).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        Bitmap bm;
        try (java.io.InputStream s = c.getInputStream()) { bm = BitmapFactory.decodeStream(s); } finally { c.disconnect(); }
        if (bm != null) runOnUiThread(() -> { posterV.setImageBitmap(bm); posterV.setVisibility(View.VISIBLE); });
      } catch (Exception ignored) {}
    }).start();
    listBox.removeAllViews();
    for (int i = 0; i < list.length(); i++) {
      JSONObject it = list.optJSONObject(i);
      if (it == null) continue;
      String id = it.optString("id"), url = it.optString("url");
      if ((!id.isEmpty() && id.equals(curId)) || (!url.isEmpty() && url.equals(curUrl))) continue;
      TextView t = new TextView(this);
      t.setTextColor(Color.WHITE);
      t.setPadding(24, 24, 24, 24);
      t.setText(it.optString("title"));
      t.setOnClickListener(v -> play(it));
      listBox.addView(t);
    }
  }

  // Same candidates as MainActivity.playDriveVideoYt builds.
  void play(JSONObject it) {
    String id = it.optString("id"), url = it.optString("url");
    java.util.ArrayList<String> u = new java.util.ArrayList<>();
    if (!id.isEmpty()) {
      u.add(Publish.host("https://drive.usercontent.google.com") + "/download?id=" + id + "&export=download&confirm=t");
      u.add(Publish.host("https://www.googleapis.com") + "/drive/v3/files/" + id + "?alt=media&key=" + (apiKey == null ? "" : apiKey));
      u.add(Publish.host("https://drive.google.com") + "/uc?export=download&confirm=t&id=" + id);
    }
    if (!url.isEmpty() && !u.contains(url)) u.add(url);
    if (u.isEmpty()) return;
    urls = u.toArray(new String[0]); idx = 0;
    titleV.setText(it.optString("title"));
    show(it.optString("meta"), it.optString("poster"), id, url);
    video.setVideoURI(Uri.parse(urls[0]));
    video.start();
  }
}
