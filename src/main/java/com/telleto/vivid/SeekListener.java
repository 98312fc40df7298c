package com.telleto.vivid;

/**
 * An interface for receiving seek requests.
 */
public interface SeekListener {
  /*
   * Updates the seek on the given view to the given position.
   */
  void onSeek(com.telleto.vivid.views.MediaPlayerView view, long milliseconds);
}
