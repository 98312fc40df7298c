// Stand-in for ExoPlayer's HLS master playlist (no registry here serves that library).
package com.google.android.exoplayer2.d.a.a;

import java.util.List;

/** A master playlist: the variants listed under #EXT-X-STREAM-INF. */
public class a_2 extends c_2 {
  public final List<a_3> b;

  public a_2(String n, List<a_3> b) {
    super(n);
    this.b = b;
  }

  /** A variant stream. */
  public static class a_3 {
    /** The URI as written in the playlist. */
    public final String a;
    public final Format b;

    public a_3(String a, Format b) {
      this.a = a;
      this.b = b;
    }
  }

  /** The variant's format; c is its BANDWIDTH. */
  public static class Format {
    public final int c;

    public Format(int c) {
      this.c = c;
    }
  }
}
