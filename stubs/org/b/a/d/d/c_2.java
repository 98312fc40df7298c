// Stand-in for a DLNA renderer (a TV) found on the network. A device is not rebuilt: this one
// fetches nothing; whoever runs the app plays the renderer's part by requesting getUrl() from the
// app's server.
package org.b.a.d.d;

import org.b.a.g.e.aa;
import org.b.a.g.e.f;

/** A renderer: its name, and what it was told to play. */
public class c_2 {
  private final String name;
  private aa state = aa.STOPPED;
  private String url;
  private f item;
  private int position;

  public c_2(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public DeviceInfo getDeviceInfo() {
    return new DeviceInfo();
  }

  /** Plays url, described by item, from position seconds. */
  public void play(String url, f item, int position) {
    this.url = url;
    this.item = item;
    this.position = position;
    state = aa.PLAYING;
  }

  public void stop() {
    state = aa.STOPPED;
  }

  public aa getState() {
    return state;
  }

  public String getUrl() {
    return url;
  }

  public f getItem() {
    return item;
  }

  public int getPosition() {
    return position;
  }

  /** The renderer's description. */
  public class DeviceInfo {
    public String getDisplayString() {
      return name;
    }
  }
}
