/*
 * The process-wide application object. On first creation it makes the shared MediaLibrary and
 * starts an Apache HttpCore server on PORT, which routes every request to DlnaRequestHandler. The
 * static field also acts as the once-only guard, so the port is not bound twice in one process. It
 * also keeps the in-memory browsing history and posts work to the main thread.
 */
package com.telleto.vivid;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telleto.Analytics;
import com.telleto.vivid.android.httpserver.DlnaRequestHandler;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.media.MediaLibrary;
import com.telleto.vivid.model.HistoryItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.ServerBootstrap;

public class VividApp extends Application {
  /** The port of the media server that renderers fetch from. */
  static final int PORT = 8192;
  /** Serves the media server and DeviceStatus alike; set once per process with the server. */
  static MediaLibrary mediaLibrary;

  private final List<HistoryItem> history = new ArrayList<>();

  @Override
  public void onCreate() {
    super.onCreate();
    if (mediaLibrary == null) {
      mediaLibrary = new MediaLibrary();
      try {
        // SO_REUSEADDR lets the port be rebound while old connections linger. If starting still
        // fails, the error is only logged and mediaLibrary stays set, so no retry happens.
        ServerBootstrap.bootstrap()
            .setListenerPort(PORT)
            .setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
            .registerHandler("*", new DlnaRequestHandler(this, mediaLibrary))
            .create()
            .start();
      } catch (IOException e) {
        Analytics.logException("Server", e);
      }
    }
  }

  /**
   * Runs the task on the main thread, since pages are views.
   */
  public void execute(Runnable task) {
    new Handler(Looper.getMainLooper()).post(task);
  }

  public List<HistoryItem> getHistory() {
    return history;
  }

  public boolean hasDevices() {
    return !DeviceManagerImpl.getInstance().getDevices().isEmpty();
  }

  /**
   * The site a URL belongs to: its host name.
   */
  public String getMediaSite(String url) {
    // Null when the URL has no host, as with a relative one.
    return Uri.parse(url).getHost();
  }
}
