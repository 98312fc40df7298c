/*
 * Tests PlaylistStream against a local HLS origin. open serves a media playlist built from the
 * given tags plus one entry per segment, reads it through new d().a, and wraps the b_2 with header
 * X-A: 1. read pulls five bytes at a time up to a limit, so tests can stop mid-stream.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;

import android.net.Uri;
import com.google.android.exoplayer2.d.a.a.*;
import java.io.*;
import java.net.URL;
import java.util.Collections;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStreamTest {
  static final String P = "/v/p.m3u8", H = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n";
  TestServer s;

  @Before public void up() throws IOException { s = new TestServer(); }
  @After public void down() { s.close(); }

  /**
   * Segment entries go after the caller's tags, so an EXT-X-KEY applies to every segment. The
   * playlist is served only after the loop, so it names all the segments.
   */
  PlaylistStream open(String m3u, byte[]... segs) throws Exception {
    for (int i = 0; i < segs.length; i++) {
      s.serve("/v/s" + i + ".ts", "video/mp2t", segs[i]);
      m3u += "#EXTINF:1,\ns" + i + ".ts\n";
    }
    s.serve(P, "application/x-mpegurl", H + m3u);
    try (InputStream in = new URL(s.url(P)).openStream()) {
      b_2 list = (b_2) new d().a(Uri.parse(s.url(P)), in);
      return new PlaylistStream(list, Collections.singletonMap("X-A", "1"));
    }
  }

  static String read(PlaylistStream p, int max) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] b = new byte[5];
    // A chunk that crosses the limit is kept whole, so up to four bytes beyond max can be
    // collected.
    for (int n; o.size() < max && (n = p.read(b, 0, 5)) != -1; ) o.write(b, 0, n);
    return o.toString();
  }

  static byte[] b(String t) { return t.getBytes(); }

  @Test public void readsSegmentsInOrderWithHeaders() throws Exception {
    assertEquals("first|second|third", read(open("", b("first|"), b("second|"), b("third")), 99));
    // Starts at 1 because request 0 is the test's own playlist fetch through URL.openStream, which
    // sends no X-A.
    for (int i = 1; i < s.requests.size(); i++) assertEquals("1", s.requests.get(i).getFirst("X-A"));
  }

  @Test public void decryptsAes128() throws Exception {
    byte[] key = b("0123456789abcdef"), iv = new byte[16];
    String hex = "0X";
    // Each byte 0x80+i prints as two hex digits, so the attribute is 0X plus 32 digits. The same
    // expression fills the 16-byte iv used to encrypt.
    for (int i = 0; i < 16; i++) hex += Integer.toHexString((iv[i] = (byte) (0x80 + i)) & 0xff);
    s.serve("/v/key", "application/octet-stream", key);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    // Each segment encrypted on its own with the one explicit IV, as HLS does.
    PlaylistStream p = open("#EXT-X-KEY:METHOD=AES-128,URI=\"key\",IV=" + hex + "\n",
        c.doFinal(b("segment one, over a block")), c.doFinal(b("and two")));
    assertEquals("segment one, over a blockand two", read(p, 99));
    p.close(); // as the server's response does; a repeated request reads it again
    assertEquals("segment one, over a blockand two", read(p, 99));
  }

  /**
   * Without an IV attribute, the expected IV is the segment's sequence number in 16 big-endian
   * bytes: 0 for the first segment and 1 for the second, hence iv[15] = 1. A key URI answering 404
   * yields no bytes at all.
   */
  @Test public void keyWithoutIvUsesSequenceNumberAndMissingKeyGivesNothing() throws Exception {
    byte[] key = b("0123456789abcdef"), iv = new byte[16];
    s.serve("/v/key", "application/octet-stream", key);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] one = c.doFinal(b("one, "));
    iv[15] = 1;
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    String k = "#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n";
    assertEquals("one, two", read(open(k, one, c.doFinal(b("two"))), 99));
    assertEquals("", read(open(k.replace("key", "gone"), one), 99));
  }

  /**
   * After four bytes are read, skip(5) passes efgh and i, leaving jkl. From the start, skip(99)
   * returns only the 12 bytes that exist.
   */
  @Test public void skipCountsFromPositionUpToEnd() throws Exception {
    PlaylistStream p = open("", b("abcd"), b("efgh"), b("ijkl"));
    assertEquals("abcd", read(p, 4));
    assertEquals(5, p.skip(5));
    assertEquals("jkl", read(p, 99));
    assertEquals(12, open("", b("abcd"), b("efgh"), b("ijkl")).skip(99));
  }

  /**
   * Stopping the origin makes the second segment's fetch fail. That must end the stream rather
   * than wait, and the timeout fails the test if it waits.
   */
  @Test(timeout = 20000) public void segmentThatFailsEndsStream() throws Exception {
    PlaylistStream p = open("", b("first|"), b("second"));
    assertEquals("first|", read(p, 6));
    s.close();
    assertEquals("", read(p, 99));
  }

  /**
   * The playlist has no EXT-X-ENDLIST and the origin's copy is replaced after open, so seven can
   * only come from a reload. The new copy starts at sequence 6, making s2 the only new segment.
   * The limit 14 is five, (5) + six, (4) + seven (5).
   */
  @Test(timeout = 5000) public void liveReloads() throws Exception {
    PlaylistStream p = open("#EXT-X-MEDIA-SEQUENCE:5\n", b("five,"), b("six,"));
    s.serve("/v/s2.ts", "video/mp2t", "seven");
    s.serve(P, "application/x-mpegurl",
        H + "#EXT-X-MEDIA-SEQUENCE:6\n#EXTINF:1,\ns1.ts\n#EXTINF:1,\ns2.ts\n");
    assertEquals("five,six,seven", read(p, 14));
  }
}
