// Stand-in for the UPnP library's protocol info (no registry here serves that library).
package org.b.a.g.e;

/** A resource's protocol info, "http-get:*:<mime type>:<additional info>". */
public class o {
  private final String contentFormat;
  private final String additionalInfo;

  public o(String contentFormat, String additionalInfo) {
    this.contentFormat = contentFormat;
    this.additionalInfo = additionalInfo;
  }

  /**
   * Returns the raw string; the UPnP library parses it into a MimeType.
   */
  public String getContentFormatMimeType() {
    return contentFormat;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }
}
