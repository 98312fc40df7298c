package com.telleto.vivid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

/**
 * A PlaylistSource that loads streams from a url.
 */
public class UrlPlaylistSource implements PlaylistSource {
  private BufferedReader reader;

  /**
   * Keeps text from the first "http" onward, so a leading number or tag is dropped. Lines without
   * "http" become empty, and readUrls skips them.
   */
  private String extractUrl(String line) {
    if (line == null) {
      return null;
    }
    line = line.trim();
    if (line.indexOf("http") >= 0) {
      line = line.substring(line.indexOf("http"));
    } else {
      line = "";
    }
    return line;
  }

  @Override
  public List<String> readUrls() {
    List<String> urls = new LinkedList<String>();
    // A null reader yields an empty list. Reading stops at the end or at an IOException, keeping
    // the urls read so far, and the reader is then closed.
    while (reader != null) {
      try {
        String line = reader.readLine();
        if (line != null) {
          String url = extractUrl(line);
          if (url != null && !url.equals("")) {
            urls.add(url);
          }
        } else {
          break;
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
        break;
      }
    }
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return urls;
  }

  /*
   * (non-Javadoc)
   * @see com.telleto.vivid.PlaylistSource#open(java.lang.String)
   */
  @Override
  public void open(String uri) {
    // Cleared first, so a failed open makes readUrls return nothing instead of reading a previous
    // source.
    reader = null;
    try {
      URL url = new URL(uri);
      URLConnection connection = url.openConnection();
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    } catch (MalformedURLException mue) {
      mue.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
}
