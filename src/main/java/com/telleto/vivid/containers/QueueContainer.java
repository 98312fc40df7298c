/*
 * A process-wide singleton holding everything queued for renderers. addItem guesses a MIME type
 * from the URL's extension, gives the item the next number as its id and appends it. findItemUrl
 * maps a "/<id>" path back to the source URL. Items are never removed, so ids keep growing and
 * findDidlItem returns the newest match.
 */
package com.telleto.vivid.containers;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.telleto.vivid.UrlPlaylistSource;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.b.a.g.e.c.e;
import org.b.a.g.e.c.m;
import org.b.a.g.e.o;
import org.b.a.g.e.s;

/**
 * The play queue: the items the server hands to the renderer, each under its id as the first
 * path segment.
 */
public class QueueContainer {
  private static final QueueContainer INSTANCE = new QueueContainer();

  private final List<e> items = new CopyOnWriteArrayList<>();
  /**
   * Guarded by the synchronized addItem. Ids start at 1 and are unique within the process.
   */
  private int nextId = 1;

  public static QueueContainer getInstance() {
    return INSTANCE;
  }

  public List<e> getItems() {
    return items;
  }

  /**
   * The MIME type for a URL's extension, or null when it has none; ".m3u8" is HLS.
   */
  public static String findMimeType(String url) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT);
    // The extension is lower-cased first, so "clip.M3U8" also counts as HLS.
    return extension.equals("m3u8") ? "application/x-mpegURL"
        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  /**
   * The MIME type for a URL's extension; video/mp4 when it has none.
   */
  public static String getMimeType(String url) {
    String mimeType = findMimeType(url);
    // Example: ".../watch?v=1" has no extension and falls back to video/mp4.
    return mimeType == null ? "video/mp4" : mimeType;
  }

  public e addItem(String url, String title, String album, String artist) {
    return addItem(url, title, artist, null, null, null);
  }

  /**
   * Adds an item for url, a video item for video MIME types; a subtitle URL becomes its second
   * resource.
   */
  public synchronized e addItem(String url, String title, String artist, String parentId,
                                Long duration, String subtitleUrl) {
    String mimeType = getMimeType(url);
    s media = new s(URI.create(url), new o(mimeType, "*"), null, artist, null, duration, null,
        null, null, null, null, null);
    // The media always stays the first resource, which findItemUrl and findDidlItem rely on.
    s[] resources = subtitleUrl == null ? new s[] {media} : new s[] {media,
        new s(URI.create(subtitleUrl), new o("text/srt", "*"), null, null, null, null, null, null,
            null, null, null, null)};
    // nextId++ hands out "1", "2" and so on as strings, matching the path segment that findItemUrl
    // compares.
    String id = String.valueOf(nextId++);
    e item = mimeType.startsWith("video/") ? new m(id, parentId, title, artist, resources)
        : new e(id, parentId, title, artist, resources);
    items.add(item);
    return item;
  }

  /**
   * Adds each URL of the playlist at containerId, with containerId as their parent id.
   */
  public void addContainer(String containerId) {
    UrlPlaylistSource source = new UrlPlaylistSource();
    source.open(containerId);
    for (String url : source.readUrls()) {
      // Each URL is queued with containerId as its parent and no title or artist.
      addItem(url, null, null, containerId, null, null);
    }
  }

  /**
   * The URL of the item that the path's first segment names, or null.
   */
  public String findItemUrl(String path, String clientInfo) {
    // Only the first segment counts, so "/3/DLNA" and "/3" both resolve to item 3.
    List<String> segments = Uri.parse(path).getPathSegments();
    for (e item : items) {
      if (!segments.isEmpty() && item.getId().equals(segments.get(0))) {
        return item.getFirstResource().getValue();
      }
    }
    return null;
  }

  /**
   * The latest item for the URL, or null.
   */
  public e findDidlItem(String url) {
    // Scans newest first, comparing each item's first resource URL exactly.
    for (int i = items.size() - 1; i >= 0; i--) {
      if (items.get(i).getFirstResource().getValue().equals(url)) {
        return items.get(i);
      }
    }
    return null;
  }
}
