/*
 * Carries an opened media source from the code that opens it to the code that sends it: the
 * stream, headers, item, MIME type and length. All fields are final and set once in the
 * constructor.
 */
package com.telleto.vivid.media;

import java.io.InputStream;
import java.util.Map;

import org.b.a.g.e.c.e;

/**
 * An opened media stream with what the server needs to send it.
 */
public class MediaStreamInfo {
  /**
   * Held open; this class never reads or closes it.
   */
  private final InputStream stream;
  private final Map<String, String> headers;
  private final e item;
  private final String mimeType;
  private final long contentLength;

  public MediaStreamInfo(InputStream stream, Map<String, String> headers, e item, String mimeType,
                         long contentLength) {
    this.stream = stream;
    this.headers = headers;
    this.item = item;
    this.mimeType = mimeType;
    this.contentLength = contentLength;
  }

  public InputStream getStream() {
    return stream;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public e getItem() {
    return item;
  }

  public String getMimeType() {
    return mimeType;
  }

  public long getContentLength() {
    return contentLength;
  }
}
