// Stand-in for ExoPlayer's HLS playlist base class (no registry here serves that library).
package com.google.android.exoplayer2.d.a.a;

/** An HLS playlist: master (a_2) or media (b_2). */
public abstract class c_2 {
  /** The playlist's own URI. */
  public final String n;

  protected c_2(String n) {
    this.n = n;
  }
}
