// Stand-in for the UPnP library's DIDL-Lite resource (no registry here serves that library).
package org.b.a.g.e;

import java.net.URI;

/** A resource of a DIDL object: its URL and protocol info. */
public class s {
  private String value;
  private o protocolInfo;
  private Long duration;

  public s() {
  }

  public s(URI uri, o protocolInfo, Long childCount, String creator, Long size, Long duration,
           Long bitrate, Long sampleFrequency, Long bitsPerSample, String protection, String type,
           String lang) {
    // Only URL, protocol info and duration are kept; a library resource also keeps size and
    // bitrate.
    this.value = uri.toString();
    this.protocolInfo = protocolInfo;
    this.duration = duration;
  }

  /** The resource's URL. */
  public String getValue() {
    return value;
  }

  public o getProtocolInfo() {
    return protocolInfo;
  }
}
