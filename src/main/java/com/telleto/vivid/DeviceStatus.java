/*
 * Tracks playback on the renderer that DeviceManagerImpl has selected and reports it to
 * DeviceListener subscribers. playMedia and playContainer first register the media where the
 * built-in HTTP server can find it, then both go through play. play builds a URL from this phone's
 * Wi-Fi address and VividApp.PORT, hands it to the renderer and notifies listeners. Every action
 * reads the current device first, so nothing plays until one is picked. The container and index
 * fields are only stored here for callers.
 */
package com.telleto.vivid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.b.a.d.d.c_2;
import org.b.a.g.e.aa;
import org.b.a.g.e.c.e;
import org.b.a.g.e.o;

/**
 * The session with the selected renderer: what it plays, from which container, and who listens.
 */
public class DeviceStatus {
  /**
   * Copy-on-write, so a listener may remove itself while notifyState is iterating.
   */
  private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
  private QueueContainer currentContainer;
  private int currentIndex;

  public void addListener(DeviceListener listener) {
    listeners.add(listener);
  }

  public void removeListener(DeviceListener listener) {
    listeners.remove(listener);
  }

  public QueueContainer getCurrentContainer() {
    return currentContainer;
  }

  public void setCurrentContainer(QueueContainer container) {
    currentContainer = container;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void selectIndex(int index) {
    currentIndex = index;
  }

  public boolean isPlaying() {
    c_2 device = DeviceManagerImpl.getCurrentDevice();
    return device != null && device.getState() == aa.PLAYING;
  }

  /**
   * Whether the current container has items.
   */
  public boolean hasCache() {
    return currentContainer != null && !currentContainer.getItems().isEmpty();
  }

  public void stop() {
    c_2 device = DeviceManagerImpl.getCurrentDevice();
    if (device != null) {
      device.stop();
      // Listeners hear of a stop only when there was a device to stop, and the position is
      // reported as 0.
      notifyState(aa.STOPPED, 0);
    }
  }

  /**
   * Lists the renderers found; picking one selects it, then runs onPicked if given.
   */
  public void showDevicePicker(Activity activity, Runnable onPicked) {
    // Names are built in the same order as devices, so the tapped position maps straight back to
    // its device. The array is filled once, so a device found while the dialog is open is not
    // offered.
    List<c_2> devices = DeviceManagerImpl.getInstance().getDevices();
    String[] names = new String[devices.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = devices.get(i).getName();
    }
    new AlertDialog.Builder(activity)
        .setTitle(R.string.pick_device)
        .setItems(names, (dialog, which) -> {
          // selectDevice notifies the DeviceManagerImpl listeners before onPicked runs.
          DeviceManagerImpl.getInstance().selectDevice(devices.get(which));
          if (onPicked != null) {
            onPicked.run();
          }
        })
        .show();
  }

  /**
   * Queues the media and hands the renderer the server's URL for it; a URL that is not http(s)
   * goes to the media library instead. False without a device.
   */
  public boolean playMedia(Context context, String url, String title, int position, String album,
                           String artist, String sourceName, boolean loop,
                           Map<String, String> headers, int duration, String subtitleUrl) {
    if (DeviceManagerImpl.getCurrentDevice() == null) {
      return false;
    }
    String scheme = Uri.parse(url).getScheme();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      e item = QueueContainer.getInstance().addItem(url, title, artist, null, (long) duration,
          subtitleUrl);
      item.setHeaders(headers);
      return play(context, "/" + item.getId(), item, position);
    }
    MediaItem media = new MediaItem(URI.create(url), new o(QueueContainer.getMimeType(url), "*"),
        null, artist, null, (long) duration, null, null, null, null, null, null);
    media.setTitle(title);
    media.setArtist(artist);
    String path = VividApp.mediaLibrary.addItem(media);
    return play(context, path, new e(path, null, title, artist, media), position);
  }

  /**
   * Queues the playlist at containerId and plays url's item from it. False without a device.
   */
  public boolean playContainer(Context context, String url, String title, int position,
                               String containerId) {
    if (DeviceManagerImpl.getCurrentDevice() == null) {
      return false;
    }
    QueueContainer queue = QueueContainer.getInstance();
    // The playlist's items are appended first, so the newest item for url is found if the playlist
    // held it. Otherwise url is queued on its own with no parent.
    queue.addContainer(containerId);
    e item = queue.findDidlItem(url);
    if (item == null) {
      item = queue.addItem(url, title, null, null);
    }
    return play(context, "/" + item.getId(), item, position);
  }

  private boolean play(Context context, String path, e item, int position) {
    WifiManager wifi =
        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    String address = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
    DeviceManagerImpl.getCurrentDevice()
        .play("http://" + address + ":" + VividApp.PORT + path, item, position);
    // Listeners are told PLAYING with the start position right after the play request is issued.
    notifyState(aa.PLAYING, position);
    return true;
  }

  private void notifyState(aa state, int position) {
    // Each listener gets both callbacks in turn: the state, then its name with the position, e.g.
    // ("STOPPED", 0).
    for (DeviceListener listener : listeners) {
      listener.onStateChanged(state);
      listener.onValueChanged(state.name(), position);
    }
  }
}
