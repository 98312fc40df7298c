// Stand-in for the UPnP library's AVTransport state enum (no registry serves these obfuscated names).
package org.b.a.g.e;

/** A renderer's transport state. */
public enum aa {
  STOPPED,
  PLAYING,
  CUSTOM
}
