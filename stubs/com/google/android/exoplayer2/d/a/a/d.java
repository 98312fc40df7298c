// Stand-in for ExoPlayer's HLS playlist parser (no registry here serves that library).
package com.google.android.exoplayer2.d.a.a;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses an HLS playlist into a master (a_2) or a media (b_2) playlist. */
public class d {
  private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
  private static final Pattern METHOD = Pattern.compile("METHOD=([^,]+)");
  private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]*)\"");
  private static final Pattern IV = Pattern.compile("IV=(0[xX][0-9a-fA-F]+)");

  public c_2 a(Uri uri, InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    List<String> lines = new ArrayList<>();
    boolean master = false;
    String line;
    // Unlike ExoPlayer, no #EXTM3U header is required; text without #EXT-X-STREAM-INF becomes a
    // media playlist.
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (!line.isEmpty()) {
        lines.add(line);
        master |= line.startsWith("#EXT-X-STREAM-INF");
      }
    }
    return master ? parseMaster(uri.toString(), lines) : parseMedia(uri.toString(), lines);
  }

  private static a_2 parseMaster(String uri, List<String> lines) {
    List<a_2.a_3> variants = new ArrayList<>();
    int bandwidth = -1;
    for (String line : lines) {
      if (line.startsWith("#EXT-X-STREAM-INF")) {
        Matcher m = BANDWIDTH.matcher(line);
        // A missing BANDWIDTH gives 0 here, where ExoPlayer throws a ParserException.
        bandwidth = m.find() ? Integer.parseInt(m.group(1)) : 0;
      } else if (!line.startsWith("#") && bandwidth >= 0) {
        variants.add(new a_2.a_3(line, new a_2.Format(bandwidth)));
        bandwidth = -1;
      }
    }
    return new a_2(uri, variants);
  }

  private static b_2 parseMedia(String uri, List<String> lines) {
    List<b_2.a_2> segments = new ArrayList<>();
    long sequence = 0;
    long targetDuration = 0;
    long total = 0;
    String keyUri = null;
    String iv = null;
    for (String line : lines) {
      if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
        sequence = Long.parseLong(line.substring(line.indexOf(':') + 1));
      } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
        targetDuration = Long.parseLong(line.substring(line.indexOf(':') + 1)) * 1000000L;
      } else if (line.startsWith("#EXTINF:")) {
        String value = line.substring(line.indexOf(':') + 1).split(",")[0];
        total += (long) (Double.parseDouble(value) * 1000000);
      } else if (line.startsWith("#EXT-X-KEY:")) {
        Matcher method = METHOD.matcher(line);
        if (method.find() && method.group(1).equals("AES-128")) {
          Matcher key = KEY_URI.matcher(line);
          Matcher ivMatcher = IV.matcher(line);
          keyUri = key.find() ? key.group(1) : null;
          iv = ivMatcher.find() ? ivMatcher.group(1) : null;
        } else {
          keyUri = null;
          iv = null;
        }
      } else if (!line.startsWith("#")) {
        String segmentIv = keyUri == null ? null
            : iv != null ? iv : "0x" + Long.toHexString(sequence + segments.size());
        segments.add(new b_2.a_2(line, keyUri, segmentIv));
      }
    }
    return new b_2(uri, sequence, targetDuration, total, segments);
  }
}
