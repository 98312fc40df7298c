/*
 * Maps server paths to local media so the HTTP server can look items up. addItem stores an item
 * under "/local/<count>", and findItem strips a trailing "/DLNA" before the lookup.
 */
package com.telleto.vivid.media;

import com.telleto.vivid.MediaItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local media the server serves, by path.
 */
public class MediaLibrary {
  private final Map<String, MediaItem> items = new ConcurrentHashMap<>();

  /**
   * Drops the "/DLNA" suffix the server adds for DLNA content-feature requests.
   */
  public String normalizePath(String path) {
    return path.endsWith("/DLNA") ? path.substring(0, path.length() - "/DLNA".length()) : path;
  }

  public MediaItem findItem(String path) {
    return items.get(normalizePath(path));
  }

  /**
   * Adds the item and returns the path it is served at.
   */
  public String addItem(MediaItem item) {
    // Paths follow insertion order: the first item is "/local/0", the next "/local/1".
    String path = "/local/" + items.size();
    items.put(path, item);
    return path;
  }
}
