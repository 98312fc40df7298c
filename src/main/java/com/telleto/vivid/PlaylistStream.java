package com.telleto.vivid;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;

import com.google.android.exoplayer2.d.a.a.b_2;
import com.google.android.exoplayer2.d.a.a.d;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An InputStream that reads the segments of an HLS playlist one after another,
 * decrypting them when the playlist provides a key.
 */
public class PlaylistStream extends InputStream {
  private static final Logger logger = Logger.getLogger(PlaylistStream.class.getName());
  static OkHttpClient client;

  static d playlistParser = new d();
  b_2 playlist;
  Map<String, String> headers;
  b_2.a_2 currentSegment;
  InputStream stream;
  /**
   * length of current segment.
   */
  long segmentLength;
  /**
   * total length of all segments opened so far.
   */
  long totalBytes;
  /**
   * bytes read or skipped in the current segment.
   */
  long segmentPosition;
  int currentIndex = 0;
  String contentType = null;
  Cipher cipher;
  /**
   * the AES key last fetched, and the URI it came from.
   */
  SecretKeySpec keySpec;
  String keyUri;

  /**
   * Creates a new instance of PlaylistStream and opens the first stream.
   *
   * @param playlist the playlist to read from.
   * @param headers  headers to use for HTTP requests, can be null.
   */
  public PlaylistStream(b_2 playlist, Map<String, String> headers) {
    // client is static: the first constructor call builds it, and every later instance reuses it
    // unchanged.
    if (client == null) {
      client =
          new OkHttpClient.Builder()
              .readTimeout(3 * 20, TimeUnit.SECONDS)
              .connectTimeout(30, TimeUnit.SECONDS)
              .writeTimeout(60, TimeUnit.SECONDS)
              .cache(null)
              .build();
    }
    this.playlist = playlist;
    this.headers = headers;

    openSegment();

    // SEVERE suppresses every info call on this shared logger from here on, including the count on
    // the next line.
    logger.setLevel(Level.SEVERE);
    logger.info("num streams: " + playlist.l.size());
  }

  /**
   * Writes the low 16 bytes of the value big-endian and zero-pads shorter input on the left, e.g.
   * "1A2B" gives fourteen zero bytes, then 0x1A, 0x2B. Digits beyond 16 bytes are dropped.
   */
  private byte[] hexToBytes(String hex) {
    byte[] result = new byte[16];
    BigInteger value = new BigInteger(hex, 16);
    BigInteger mask = new BigInteger("ff", 16);
    for (int i = 0, j = result.length - 1; i < result.length; i++, j--) {
      BigInteger next = value.shiftRight(i * 8).and(mask);
      result[j] = next.byteValue();
    }
    return result;
  }

  private String resolveUrl(String url) {
    try {
      // Anything not starting with "http" (so https also passes) is resolved against playlist.n.
      // If resolving throws, the string is returned as given.
      if (!url.startsWith("http")) {
        url = new URL(new URL(playlist.n), url).toString();
      }
    } catch (MalformedURLException mue) {
      mue.printStackTrace();
    }
    return url;
  }

  /**
   * Opens an HTTP response for a URI and applies any HTTP headers.
   *
   * @param uri the URI to open.
   * @return the response, or null if the request failed.
   */
  private Response openResponse(String uri) {
    try {
      Request.Builder requestBuilder = new Request.Builder().url(resolveUrl(uri));

      requestBuilder.header("Connection", "Keep-Alive");

      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          requestBuilder.header(header.getKey(), header.getValue());
        }
      }
      Request request = requestBuilder.build();
      return client.newCall(request).execute();
    } catch (Exception ioe) {
      return null;
    }
  }

  /**
   * Opens the current segment of the current playlist for reading.
   */
  private void openSegment() {
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // A segment that fails to open leaves no stream, so reading ends instead of reopening it.
    stream = null;
    logger.info("currentIndex: " + currentIndex);

    currentSegment = playlist.l.get(currentIndex);

    try {
      // Each segment's own key fields build its cipher. A key that can't be set up leaves the
      // segment unopened, so encrypted data is never passed on as it is.
      cipher = null;
      if (currentSegment.i != null) {
        // The key is fetched again only when its URI changes.
        if (!currentSegment.h.equals(keyUri)) {
          Response encryptKeyResponse = openResponse(currentSegment.h);
          byte[] key = encryptKeyResponse.body().bytes();
          keySpec = new SecretKeySpec(key, "AES");
          keyUri = currentSegment.h;
          encryptKeyResponse.close();
        }

        // Takes the text after "0x" or "0X", e.g. "0x1A2B" gives "1A2B".
        byte[] iv = hexToBytes(currentSegment.i.substring(2));
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
      }
      logger.info(currentSegment.a);
      Response response = openResponse(currentSegment.a);
      // segmentLength takes this response's body().contentLength() value. skip divides by it and estimatedLength
      // multiplies by it.
      segmentLength = response.body().contentLength();

      contentType = response.body().contentType().toString();

      totalBytes += segmentLength;
      segmentPosition = 0;
      stream = response.body().byteStream();
      // Decryption sits under a 2048-byte buffer, and only when this segment has a cipher.
      if (cipher != null) {
        stream = new BufferedInputStream(new CipherInputStream(stream, cipher), 2048);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Determines whether the playlist is treated as live, so that it is reloaded when its
   * segments run out.
   *
   * @return true if the playlist is treated as live, otherwise false.
   */
  public boolean isLive() {
    return playlist.f > 0;
  }

  @Override
  public int available() throws IOException {
    return stream == null ? 0 : stream.available();
  }

  /**
   * Gets the estimated size of the stream.  This is based off the estimated length of
   * segments and the number of segments, and may not be accurate.
   *
   * @return the length of the current segment times the number of segments.
   */
  public long estimatedLength() {
    return segmentLength * playlist.l.size();
  }


  /**
   * Returns the total length of all segments opened so far.
   *
   * @return total length of the opened segments.
   */
  public long getTotalBytes() {
    return totalBytes;
  }

  @Override
  public void close() throws IOException {
    if (stream != null) {
      stream.close();
    }
  }

  @Override
  public int read() {
    // Always -1. Data is delivered only by the array form of read.
    return -1;
  }

  @Override
  public synchronized int read(byte[] buffer, int bufferOffset, int requestedBytes) {
    try {
      int result = stream.read(buffer, bufferOffset, requestedBytes);
      if (result < 0) {
        // Advances while a later index exists. From the last index, control goes to the live or
        // end-of-stream handling.
        if (currentIndex >= 0 && currentIndex < playlist.l.size() - 1) {
          currentIndex++;
          openSegment();
          // Retry on the newly opened segment, so a segment boundary is never returned to the
          // caller as -1.
          return read(buffer, bufferOffset, requestedBytes);
        } else {
          if (isLive()) {
            // Reload the playlist up to 20 times, waiting between attempts, until it has moved on.
            for (int i = 0; i < 20; i++) {
              Response response = null;
              try {
                response = openResponse(playlist.n);
                b_2 newPlaylist = (b_2) playlistParser.a(Uri.parse(playlist.n), response.body().byteStream());
                if (newPlaylist != null && newPlaylist.a(playlist)) {
                  logger.info("Updating to new playlist");
                  // Moves back by how far playlist.f advanced, then one forward past the finished
                  // segment. At index 4 with f going from 10 to 12, reading resumes at index 3.
                  // Out-of-range results restart at 0.
                  currentIndex = currentIndex - (int) (newPlaylist.f - playlist.f) + 1;
                  if (currentIndex < 0 || currentIndex > newPlaylist.l.size() - 1) {
                    currentIndex = 0;
                  }
                  playlist = newPlaylist;
                  openSegment();

                  return read(buffer, bufferOffset, requestedBytes);
                }
                // Thread.sleep takes milliseconds, hence playlist.h / 1000. At 0 the next attempt
                // follows at once.
                if (playlist.h > 0) {
                  Thread.sleep(playlist.h / 1000);
                }
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                if (response != null) {
                  response.close();
                }
              }
            }
          } else {
            currentIndex = 0;
            logger.info("End of stream reached");
            return -1;
          }
        }
      }
      // Also reached after 20 reloads bring no new playlist, which passes on the negative result.
      if (result > 0) {
        segmentPosition += result;
      }
      return result;
    } catch (IOException ioe) {
      // A stream closed during the read, the plain one or the decrypting buffer, is reopened at the
      // same segment and read again. Any other IOException ends the read with -1.
      if ("closed".equals(ioe.getLocalizedMessage())
          || "Stream closed".equals(ioe.getLocalizedMessage())) {
        openSegment();
        return read(buffer, bufferOffset, requestedBytes);
      } else {
        return -1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }

  @Override
  public long skip(long amountSkipped) throws IOException {
    logger.info("skip: " + amountSkipped);
    // amountSkipped counts from the current position, assuming every segment is segmentLength
    // bytes. With 1000-byte segments, 2500 from the start opens index 2 and skips 500 into it. A
    // skip past the last segment stops at its end, and with an unknown length (0 or -1) only the
    // current segment is skipped in. Returns the bytes actually skipped.
    long start = currentIndex * segmentLength + segmentPosition;
    long target = start + amountSkipped;
    int newIndex = segmentLength > 0
        ? (int) Math.min(target / segmentLength, playlist.l.size() - 1) : currentIndex;
    if (newIndex != currentIndex) {
      currentIndex = newIndex;
      openSegment();
    }
    segmentPosition += stream.skip(target - currentIndex * segmentLength - segmentPosition);
    return currentIndex * segmentLength + segmentPosition - start;
  }
}
