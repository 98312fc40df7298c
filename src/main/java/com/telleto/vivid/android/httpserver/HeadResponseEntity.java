/*
 * Lets the server answer HEAD requests with the real Content-Length while sending no bytes: the
 * length is reported, getContent is an empty stream, and writeTo writes nothing.
 */
package com.telleto.vivid.android.httpserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The entity of a HEAD response: a length and no body.
 */
public class HeadResponseEntity extends AbstractHttpEntity {
  private final long length;

  public HeadResponseEntity(long length) {
    this.length = length;
  }

  @Override
  public boolean isRepeatable() {
    // Repeatable and not streaming, since there is no body to consume.
    return true;
  }

  @Override
  public long getContentLength() {
    return length;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(new byte[0]);
  }

  @Override
  public void writeTo(OutputStream out) {
  }

  @Override
  public boolean isStreaming() {
    return false;
  }
}
