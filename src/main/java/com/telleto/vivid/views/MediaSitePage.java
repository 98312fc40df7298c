/*
 * Wraps one WebView as a page of the ViewManager stack. The WebView callbacks reach the host only
 * after setViewManager has set it; events before that are dropped. Each finished load appends a
 * HistoryItem to VividApp's shared list.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.PlayerActivity;
import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.model.HistoryItem;

/**
 * A web page of the stack. Its loading, progress and title go to the host while it is shown, a
 * finished page joins the history, and a link to video, audio or HLS opens the player, or the
 * selected renderer when auto send is on.
 */
public class MediaSitePage implements ViewPage {
  private final WebView webView;
  private ViewHost host;
  private String site;
  private boolean autoSend;

  public MediaSitePage(final Activity activity) {
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (host != null) {
          host.showLoading();
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (host != null) {
          host.hideLoading();
        }
        // Every finished load, reloads and revisits included, adds a new entry; duplicates are not
        // merged.
        HistoryItem entry = new HistoryItem();
        entry.setLabel(view.getTitle());
        entry.setUrl(url);
        ((VividApp) activity.getApplicationContext()).getHistory().add(entry);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load ordinary pages itself.
        if (!isMedia(url)) {
          return false;
        }
        // without a renderer the media plays here
        if (!autoSend || !DeviceManagerImpl.getInstance().getDeviceStatus().playMedia(activity, url,
            org.c.b.c_2.a(view.getTitle()), 0, null, null, site, false, null, 0, null)) {
          activity.startActivity(new Intent(activity, PlayerActivity.class)
              .setData(Uri.parse(url)).putExtra("title", view.getTitle()));
        }
        // True in both branches, so the WebView never navigates to the media URL itself.
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        if (host != null) {
          host.setProgress(progress);
        }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        if (host != null) {
          host.setTitle(title);
        }
      }
    });
  }

  /**
   * Video, audio or HLS by the MIME type of the URL's extension.
   */
  static boolean isMedia(String url) {
    // Example: "a.mp4", "b.mp3" and "list.m3u8" count as media, while "page.html" does not.
    String type = QueueContainer.findMimeType(url);
    return type != null && (type.startsWith("video/") || type.startsWith("audio/")
        || type.equals("application/x-mpegURL"));
  }

  /**
   * Loads url; site names where it comes from.
   */
  public void setMediaSite(String site, String url) {
    // site is kept as the source name for later sends to the renderer.
    this.site = site;
    webView.loadUrl(url);
  }

  public void setAutoSend(boolean autoSend) {
    this.autoSend = autoSend;
  }

  public WebView getWebView() {
    return webView;
  }

  @Override
  public View getContentView() {
    return webView;
  }

  @Override
  public void setViewManager(ViewHost host) {
    this.host = host;
  }

  @Override
  public void onPause() {
    webView.onPause();
  }

  @Override
  public void onResume() {
    webView.onResume();
  }

  @Override
  public boolean canGoBack() {
    return webView.canGoBack();
  }

  @Override
  public boolean goBack() {
    // False tells the caller this page has no earlier history entry.
    if (!webView.canGoBack()) {
      return false;
    }
    webView.goBack();
    return true;
  }

  @Override
  public boolean canGoForward() {
    return webView.canGoForward();
  }

  @Override
  public boolean goForward() {
    webView.goForward();
    return true;
  }

  @Override
  public SuggestionProvider getSearchProvider() {
    // This page offers no search provider or action view of its own.
    return null;
  }

  @Override
  public View getActionView() {
    return null;
  }
}
