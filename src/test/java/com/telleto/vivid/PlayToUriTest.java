/*
 * Checks PlayToUri on playTo URIs: the device id comes from the host and the media id from the
 * path. Without a path the media id is null, and any other scheme gives null for both.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;

import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayToUriTest {
  @Test
  public void parsesOnlyPlayToPrefix() {
    PlayToUri p = new PlayToUri(Uri.parse("playTo://dev42/media7"));
    assertEquals("dev42", p.getDeviceId());
    assertEquals("media7", p.getMediaId());
    assertNull(new PlayToUri(Uri.parse("playTo://dev42")).getMediaId());
    p = new PlayToUri(Uri.parse("http://dev42/media7"));
    assertNull(p.getDeviceId());
    assertNull(p.getMediaId());
  }
}
