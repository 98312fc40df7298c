/*
 * Unit checks for MediaUtils header parsing, URL checks and cleanup, history search, and lookups
 * of items added to QueueContainer.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;

import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.model.HistoryItem;

import java.util.*;

import org.b.a.g.e.c.e;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
  /**
   * Lines split on CRLF or LF, a line without a colon is dropped, and the space after the colon is
   * not kept. Both results must accept put. A fresh null parse must be empty after an earlier one
   * was filled, so null never yields a shared map.
   */
  @Test public void parseHeaders() {
    Map<String, String> headers = MediaUtils.parseHeaders("Referer: http://a/\r\nX-Id:1\nnoise");
    assertEquals(Map.of("Referer", "http://a/", "X-Id", "1"), headers);
    headers.put("Cookie", "c");
    MediaUtils.parseHeaders(null).put("Cookie", "c");
    assertTrue(MediaUtils.parseHeaders(null).isEmpty());
  }

  @Test public void urls() {
    assertTrue(MediaUtils.isUrl("example.org/page"));
    assertFalse(MediaUtils.isUrl("two words"));
    assertFalse(MediaUtils.isUrl(null));
    assertEquals("http://example.org", MediaUtils.normalizeUrl(" example.org "));
    assertEquals("ftp://example.org", MediaUtils.normalizeUrl("ftp://example.org"));
    assertEquals("example.org/a", MediaUtils.cleanUrl("https://www.example.org/a/"));
  }

  @Test public void searchHistory() {
    HistoryItem cats = new HistoryItem(), dogs = new HistoryItem();
    cats.setLabel("Cat videos");
    dogs.setUrl("http://dogs.example/");
    List<HistoryItem> history = Arrays.asList(cats, dogs);
    // Matching ignores case and checks both label and URL; with the flag false, the same query
    // finds nothing.
    assertEquals(List.of(cats), MediaUtils.searchHistory(history, "CAT", true));
    assertEquals(List.of(dogs), MediaUtils.searchHistory(history, "dogs", true));
    assertTrue(MediaUtils.searchHistory(history, "cat", false).isEmpty());
  }

  @Test public void queueItems() {
    QueueContainer queue = QueueContainer.getInstance();
    e item = queue.addItem("http://h/song.mp3", "Song", null, null);
    assertEquals("audio/mpeg",
        MediaUtils.findObject(item, "/" + item.getId()).getContentFormatMimeType());
    // findItemUrl accepts an extra path segment after the item id and returns null for an unknown
    // one.
    assertEquals("http://h/song.mp3", queue.findItemUrl("/" + item.getId() + "/DLNA", null));
    assertNull(queue.findItemUrl("/none", null));
  }
}
