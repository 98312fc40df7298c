/*
 * Checks that readUrls returns every http or https URL found anywhere in a line, in order, and
 * skips lines without one. It also checks that an open which fails clears what the previous open
 * left.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.*;
import java.util.Arrays;
import org.junit.Test;

public class UrlPlaylistSourceTest {
  @Test
  public void readsUrlsAndFailedOpenGivesNone() throws Exception {
    try (TestServer s = new TestServer()) {
      s.serve("/p.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\nhttp://h/a.mp3\n"
          + "2 http://h/b.mp3\nno url here\n#TAG:https://h/c\n");
      UrlPlaylistSource src = new UrlPlaylistSource();
      src.open(s.url("/p.m3u"));
      assertEquals(Arrays.asList("http://h/a.mp3", "http://h/b.mp3", "https://h/c"), src.readUrls());
      src.open(s.url("/p.m3u"));
      src.open(s.url("/missing")); // 404 must not leave the previous reader
      assertTrue(src.readUrls().isEmpty());
      src.open(s.url("/p.m3u"));
      // A string that is not a URL must also replace the earlier reader with nothing.
      src.open("not a url");
      assertTrue(src.readUrls().isEmpty());
    }
  }

  /**
   * A raw socket answers with a chunk size zz, which is not hex, so reading the body fails. The
   * failure must end reading with an empty list, and the timeout catches a hang.
   */
  @Test(timeout = 5000)
  public void brokenBodyEndsReading() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket c = server.accept()) {
          c.getInputStream().read(new byte[999]);
          c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n".getBytes());
        } catch (IOException e) {
        }
      }).start();
      UrlPlaylistSource src = new UrlPlaylistSource();
      src.open("http://127.0.0.1:" + server.getLocalPort() + "/");
      assertTrue(src.readUrls().isEmpty());
    }
  }
}
