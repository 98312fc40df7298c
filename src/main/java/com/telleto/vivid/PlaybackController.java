/*
 * Controls playback: start it, query connection and playing state, attach to an Activity.
 */
package com.telleto.vivid;

import android.app.Activity;

public interface PlaybackController {
  boolean isConnected();

  void play();

  void attach(Activity context);

  boolean isPlaying();
}
