package com.melvemex.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The in-app web window: shows "title" and loads "url"; http(s) links stay inside, Back goes back in its history first. */
public class WebActivity extends Activity {
  private WebView web;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    String title = getIntent().getStringExtra("title");
    setTitle(title == null || title.isEmpty() ? "Rubel TV" : title);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String s = request.getUrl().getScheme();
        return !"http".equals(s) && !"https".equals(s); // other schemes (other apps) are not opened
      }
    });
    setContentView(web);
    web.loadUrl(getIntent().getStringExtra("url"));
  }

  @Override public void onBackPressed() {
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
