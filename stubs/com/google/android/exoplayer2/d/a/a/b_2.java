// Stand-in for ExoPlayer's HLS media playlist (no registry here serves that library).
package com.google.android.exoplayer2.d.a.a;

import java.util.List;

/** A media playlist: its segments and their timing. */
public class b_2 extends c_2 {
  /** #EXT-X-MEDIA-SEQUENCE. */
  public final long f;
  /** Target duration in microseconds. */
  public final long h;
  /** Sum of the segments' #EXTINF in microseconds. */
  public final long m;
  public final List<a_2> l;

  public b_2(String n, long f, long h, long m, List<a_2> l) {
    super(n);
    this.f = f;
    this.h = h;
    this.m = m;
    this.l = l;
  }

  /** Whether this playlist is newer than other. */
  public boolean a(b_2 other) {
    // Unlike ExoPlayer, an equal sequence and size never count as newer here, since no
    // #EXT-X-ENDLIST is kept.
    return other == null || f > other.f || (f == other.f && l.size() > other.l.size());
  }

  /** A segment. */
  public static class a_2 {
    /** The URI as written in the playlist. */
    public final String a;
    /** The AES-128 key URI, or null. */
    public final String h;
    /** The IV as "0x…" hex, or null. */
    public final String i;

    public a_2(String a, String h, String i) {
      this.a = a;
      this.h = h;
      this.i = i;
    }
  }
}
