/*
 * Static helpers for browsing and casting: URL checks and rewriting, a case-insensitive history
 * search, header parsing and copying, and device icon display. They keep no state. The header
 * methods always return a new mutable HashMap, so editing the result never changes the source text
 * or the item's own map.
 */
package com.telleto.vivid;

import android.content.Context;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.Toast;

import com.telleto.vivid.model.HistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.b.a.d.d.c_2;
import org.b.a.g.e.f;
import org.b.a.g.e.o;

public class MediaUtils {
  /**
   * Whether the text looks like a web address, such as "example.org/page".
   */
  public static boolean isUrl(String text) {
    return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
  }

  /**
   * Adds "http://" to a URL without a scheme.
   */
  public static String normalizeUrl(String url) {
    url = url.trim();
    return url.contains("://") ? url : "http://" + url;
  }

  /**
   * The URL without its scheme, a leading "www." and a trailing "/".
   */
  public static String cleanUrl(String url) {
    String clean = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^www\\.", "");
    return clean.endsWith("/") ? clean.substring(0, clean.length() - 1) : clean;
  }

  /**
   * The entries whose title or URL contains the query, ignoring case; none when the cache is
   * empty.
   */
  public static List<HistoryItem> searchHistory(List<HistoryItem> history, String query,
                                                boolean cacheNotEmpty) {
    List<HistoryItem> found = new ArrayList<>();
    if (!cacheNotEmpty) {
      return found;
    }
    // The query and every field are lowered with Locale.ROOT, so matching does not depend on the
    // device locale. A null title or URL never matches.
    String lowerQuery = query.toLowerCase(Locale.ROOT);
    for (HistoryItem entry : history) {
      if (contains(entry.getTitle(), lowerQuery) || contains(entry.getUrl(), lowerQuery)) {
        found.add(entry);
      }
    }
    return found;
  }

  private static boolean contains(String text, String lowerQuery) {
    return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
  }

  /**
   * Reads "Name: value" lines into a mutable map; null gives an empty one.
   */
  public static Map<String, String> parseHeaders(String text) {
    Map<String, String> headers = new HashMap<>();
    if (text == null) {
      return headers;
    }
    for (String line : text.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    }
    return headers;
  }

  /**
   * The request headers the item's media needs.
   */
  public static Map<String, String> buildHeaders(f item) {
    return item.getHeaders() == null ? new HashMap<>() : new HashMap<>(item.getHeaders());
  }

  /**
   * The protocol info of the item's resource.
   */
  public static o findObject(f item, String path) {
    return item.getFirstResource().getProtocolInfo();
  }

  public static String getContainerId(f item) {
    return item.getParentID();
  }

  public static void notifyNoDevice(Context context) {
    Toast.makeText(context, R.string.no_device, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows the drawable named by icon ("-" read as "_"), selected while a device is.
   */
  public static void setDeviceIcon(Context context, c_2 device, ImageView view, String icon) {
    // Example: "faw-tv" is looked up as the drawable faw_tv in this app's package.
    view.setImageResource(context.getResources()
        .getIdentifier(icon.replace('-', '_'), "drawable", context.getPackageName()));
    view.setSelected(device != null);
  }
}
