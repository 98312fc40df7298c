// Stand-in for the UPnP library's AVTransport state enum (no registry here serves that library).
package org.b.a.g.e;

/** A renderer's transport state. */
public enum aa {
  /**
   * Only three states; UPnP AVTransport also defines TRANSITIONING, PAUSED_PLAYBACK and
   * NO_MEDIA_PRESENT.
   */
  STOPPED,
  PLAYING,
  CUSTOM
}
