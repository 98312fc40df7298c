/*
 * Serves GET and HEAD requests for a local DLNA media proxy, answering each request from a stream
 * the media library supplies or from an upstream URL fetched with OkHttp. handle reads the request
 * headers (Range, Host, client info, the DLNA feature flag) and adds DLNA and CORS headers. It
 * then finds the item in the media library or the play queue. Finally it either answers HEAD with
 * only a length, relays an ordinary upstream response with its status and headers, or, for
 * segment-type mime types, passes the upstream body through resolveSource. resolveSource can
 * recurse over fetched URLs, and its results are cached per Host and path in resolvedCache, which
 * is shared across all requests to one handler.
 */
package com.telleto.vivid.android.httpserver;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.net.Uri;

import com.telleto.Analytics;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlaylistStream;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.MediaItem;
import com.telleto.vivid.media.MediaLibrary;
import com.telleto.vivid.media.MediaStreamInfo;
import com.telleto.vivid.containers.QueueContainer;
import com.google.android.exoplayer2.d.a.a.a_2;
import com.google.android.exoplayer2.d.a.a.b_2;
import com.google.android.exoplayer2.d.a.a.c_2;
import com.google.android.exoplayer2.d.a.a.d;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.b.a.g.e.o;

public class DlnaRequestHandler implements HttpRequestHandler {
    /**
     * Describes one body to serve: where it came from (url), the bytes (stream), how long they are
     * (contentLength, -1 meaning unknown, which InputStreamEntity treats as an unknown length) and
     * the extra headers to send on upstream requests.
     */
    public static class MediaSource {
        public String url;
        public InputStream stream;
        public String mimeType;
        public long contentLength = -1;
        public Map<String,String> headers;
        public long duration;
    }
    private static final Logger LOG = Logger.getLogger(DlnaRequestHandler.class.getName());
    protected final Context context;
    protected final MediaLibrary mediaLibrary;

    OkHttpClient httpClient;
    /**
     * Shared across requests and keyed by the Host header plus the request path; entries are only
     * added in this class, so a repeated request for the same host and path reuses the MediaSource
     * built the first time.
     */
    HashMap<String, MediaSource> resolvedCache = new HashMap<>();

    public DlnaRequestHandler(Context ctx, MediaLibrary mediaLibrary) {
        context = ctx;
        this.mediaLibrary = mediaLibrary;
        // One client for every upstream call this handler makes; the 60-second connect and read
        // timeouts bound how long a stalled upstream can hold a request thread.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // Sets a process-wide system property, so it affects every connection in the app that
        // reads it, not just this handler.
        System.setProperty("http.keepAlive", "true");
        // Raising the level to SEVERE means the info and fine messages logged by handle are not
        // emitted.
        LOG.setLevel(Level.SEVERE);

    }

    /**
     * Feeds the source URL and stream to d.a and branches on the returned type. An a_2 result
     * leads to fetching one chosen URL and recursing on that response. A b_2 result is wrapped in
     * a PlaylistStream that carries the original headers. Any exception, or any other result type,
     * makes the method return src unchanged, so callers detect "nothing resolved" by checking ms
     * != source.
     */
    public static MediaSource resolveSource(MediaSource src, OkHttpClient httpClient) {
        d hlsparser = new d();
        try {
            c_2 playlist = hlsparser.a(Uri.parse(src.url), src.stream);

            if (playlist instanceof a_2) {
                a_2 hls_playlist = (a_2) playlist;
                a_2.a_3 bestVariant = null;
                // Keeps the element of b with the largest b.c, the first one winning ties; if b is
                // empty, bestVariant stays null and the dereference below throws into the catch,
                // so src is returned.
                for (a_2.a_3 variant : hls_playlist.b) {
                    if (bestVariant == null || variant.b.c > bestVariant.b.c)
                        bestVariant = variant;
                }

                String url = bestVariant.a;
                if (!url.startsWith("http"))
                    url = new URL(new URL(src.url), bestVariant.a).toString();

                Request.Builder b = new Request.Builder().url(url).header("Connection", "Keep-Alive");

                if (src.headers != null)
                    for (Map.Entry<String, String> entry : src.headers.entrySet()) b.header(entry.getKey(), entry.getValue());

                Request exreq = b.build();
                Response exres = httpClient.newCall(exreq).execute();

                MediaSource newSource = new MediaSource();
                newSource.headers = src.headers;
                newSource.url = url;
                newSource.stream = exres.body().byteStream();
                newSource.contentLength = exres.body().contentLength();
                newSource.mimeType = exres.body().contentType().toString();

                // Recursion continues until d.a yields a b_2 (wrapped and returned) or fails
                // (newSource itself is returned), so the response is closed only after the
                // recursive call has read its stream.
                MediaSource resolvedSource = resolveSource(newSource, httpClient);

                exres.close();

                return resolvedSource;

            } else if (playlist instanceof b_2) {
                b_2 hls_media = (b_2) playlist;
                PlaylistStream ps = new PlaylistStream(hls_media, src.headers);
                MediaSource dest = new MediaSource();
                dest.stream = ps;
                // The PlaylistStream's total length is not known up front, so the entity is sent
                // with an unknown length.
                dest.contentLength = -1;
                dest.mimeType = "video/mp4";
                dest.duration = hls_media.m;
                return dest;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return src;
    }

    public MediaLibrary getMediaLibrary() {
        return mediaLibrary;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response,
                       HttpContext c) throws HttpException, IOException {
        String uri = request.getRequestLine().getUri();
        Uri u = Uri.parse(uri);
        String path = u.getPath();
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        LOG.info(method + " request for " + u);

        // Both analytics blocks swallow every exception so that tracking problems can never fail
        // the request itself.
        String ua = "Unknown";
        try {
            Header UAheader = request.getFirstHeader("User-Agent");
            if (UAheader != null) {
                ua = UAheader.getValue();
                try {
                    Analytics.track("Proxy", method, ua);
                } catch (Exception ex) { }
            }

        } catch (Exception ex) {
            //  Just eat useragent issues
        }

        String deviceInfo = ua;
        try {
            if (DeviceManagerImpl.getCurrentDevice() != null && DeviceManagerImpl.getCurrentDevice().getDeviceInfo() != null) {
                deviceInfo = DeviceManagerImpl.getCurrentDevice().getDeviceInfo().getDisplayString();
            }
        } catch (Exception ex) {
        }

        // This is a reference comparison, so it is true whenever the device lookup assigned a new
        // string, even one equal in text to the user agent.
        if(deviceInfo != ua) {
            try {
                Analytics.track("UA", deviceInfo, ua);
            } catch (Exception ex) { }
        }

        // Require a valid method.
        if (!method.equals("GET")
                && !method.equals("HEAD")) {
            // Runs after the analytics calls, so rejected methods are still tracked before the
            // exception propagates to the HttpCore service.
            throw new MethodNotSupportedException(method + " method not supported");
        }

        // mpath is taken from the original path, so the "/DLNA" suffix appended to path below
        // never reaches it; the thumbnail check and one queue lookup use mpath, the others use
        // path.
        String mpath = getMediaLibrary().normalizePath(u
                .getPath());

        MediaSource source = new MediaSource();
        String clientInfo = null;
        long range_low = 0;
        String range_str = null;
        String acceptEncodingHeader = null;
        String hostHeader = null;
        for (Header header : request.getAllHeaders()) {
            String hname = header.getName();
            if (hname == null) continue;

            if (hname.equalsIgnoreCase("getcontentFeatures.dlna.org")) {
                // A client asking for DLNA content features gets "/DLNA" appended to path, which
                // changes the keys used by findItem, findItemUrl, findObject and the resolve
                // cache.
                if (header.getValue().equals("1") && !path.endsWith("/DLNA")) {
                    path = path + "/DLNA";
                }
            } else if (hname.equalsIgnoreCase("Host")) {
                hostHeader = header.getValue();
            } else if (hname.equalsIgnoreCase("Range")) {
                range_str = header.getValue();
                if (range_str != null) {
                    // Only the "bytes=low-high" form is parsed: "bytes=100-199" sets range_low to
                    // 100; "bytes=100-" sets 100 and then the empty high part throws and is
                    // ignored; "bytes=-500" has dash at 0 and parses nothing. The raw range_str is
                    // what gets forwarded upstream.
                    if (range_str.startsWith("bytes=")) {
                        String number = range_str.substring("bytes=".length());
                        int dash = number.indexOf('-');
                        if (dash > 0) {
                            try {
                                range_low = Long.parseLong(number.substring(0, dash));
                                dash++;
                                long range_high = Long.parseLong(number.substring(dash));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    LOG.info("range: " + range_str);
                }
            } else if (hname.equalsIgnoreCase("Accept-Encoding"))
                acceptEncodingHeader = header.getValue();
            else if (hname.equalsIgnoreCase("X-AV-Client-Info")) {
                try {
                    HeaderElement[] hes = header.getElements();
                    // Expects a first element named "av" carrying cn and mn parameters, joined
                    // with a space, as in av=1; cn="A"; mn="B" giving "A B"; a missing parameter
                    // throws and leaves clientInfo null.
                    if (hes.length > 0 && hes[0].getName().equals("av")) {
                        clientInfo = hes[0].getParameterByName("cn").getValue() + " " + hes[0].getParameterByName("mn").getValue();
                    }
                } catch (Exception ex) { }
            }
        }

        // Added before any lookup so that every response, including the 404 and 502 ones, carries
        // the DLNA and CORS headers.
        response.addHeader("transferMode.DLNA.ORG", "Streaming");
        response.addHeader("realTimeInfo.dlna.org", "DLNA.ORG_TLAG=*");
        response.addHeader("Access-Control-Allow-Headers", "X-Requested-With");
        response.addHeader("Access-Control-Allow-Origin", "*");

        String streamUrl = null;

        // Thumbnail requests skip the item and object lookups entirely; a null streamUrl then ends
        // in a 404 at the upstream step, and HEAD returns the unknown length -1.
        if (mpath.contains("thumbnail")) {
            response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000");
            source.mimeType = "image/jpeg";
            streamUrl = QueueContainer.getInstance().findItemUrl(path, clientInfo);
        } else {
            org.b.a.g.e.c.e item;

            // The library is searched by path first and then by the full request URI; a hit may
            // supply its own stream, and only when it does not is the queue asked for a URL via
            // mpath.
            MediaItem mi = getMediaLibrary().findItem(path);
            if (mi == null)
                mi = getMediaLibrary().findItem(u.toString());

            if (mi != null) {
                MediaStreamInfo streaminfo = mi.resolve(u);
                // A library item that cannot resolve this URI is a hard 404, with no fallback to
                // the play queue.
                if (null == streaminfo) {
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                    return;
                }
                source.stream = streaminfo.getStream();
                source.headers = streaminfo.getHeaders();
                item = streaminfo.getItem();
                source.mimeType = streaminfo.getMimeType();
                source.contentLength = streaminfo.getContentLength();

                if (null == source.stream) {
                    streamUrl = QueueContainer.getInstance().findItemUrl(mpath, clientInfo);
                }
            } else {
                streamUrl = QueueContainer.getInstance().findItemUrl(path, clientInfo);
                item = QueueContainer.getInstance().findDidlItem(streamUrl);
            }

            if (item == null) {
                //If not found, try the raw url, when it is one that the play queue holds
                String httpImpl = uri;
                int hindex = httpImpl.indexOf("http");
                if (hindex != -1 && QueueContainer.getInstance().findDidlItem(httpImpl.substring(hindex)) != null) {
                    URL castUrl = new URL(httpImpl.substring(hindex));
                    Request.Builder b = new Request.Builder().url(castUrl).method(method, null).header("Connection", "Keep-Alive");
                    try {
                        for (Header header : request.getAllHeaders()) {
                            // Host is left out because it names this proxy, not the upstream
                            // server; every other client header, Range included, is copied.
                            if (!header.getName().equalsIgnoreCase("Host"))
                                b.header(header.getName(), header.getValue());
                        }

                        Request exreq = b.build();
                        Response exres = httpClient.newCall(exreq).execute();
                        InputStreamEntity entity = new InputStreamEntity(exres.body().byteStream(), exres.body().contentLength());
                        if (exres.body().contentType() != null)
                            entity.setContentType(exres.body().contentType().toString());
                        for (String respHeaderName : exres.headers().names()) {
                            for (String respHeaderValue : exres.headers().values(respHeaderName)) {
                                // Content-Length and Content-Type come from the entity, and
                                // Access-Control-Allow-Origin is already set above, so copying
                                // them would duplicate headers; Server and Transfer-Encoding are
                                // also dropped.
                                if (respHeaderName != null &&
                                        !(respHeaderName.equalsIgnoreCase("Content-Length")
                                                || respHeaderName.equalsIgnoreCase("Content-Type")
                                                || respHeaderName.equalsIgnoreCase("Server")
                                                || respHeaderName.equalsIgnoreCase("Transfer-Encoding")
                                                || respHeaderName.equalsIgnoreCase("Access-Control-Allow-Origin")))

                                    response.addHeader(respHeaderName, respHeaderValue);
                            }
                        }
                        response.setEntity(entity);
                        int responseCode = exres.code();
                        String responseMessage = exres.message();
                        response.setStatusLine(HttpVersion.HTTP_1_1, responseCode, responseMessage);
                        return;
                    } catch (Exception ex) {
                    }
                }

                // Reached when the library supplied a stream but no item; the stream is served as
                // is with 200 and no contentFeatures header, while a failed relay above also falls
                // through to here.
                if (source.stream != null) {
                    InputStreamEntity body = new InputStreamEntity(source.stream, source.contentLength);
                    body.setContentType(source.mimeType);
                    response.setEntity(body);
                    response.setStatusCode(HttpStatus.SC_OK);
                    return;
                }
                //If still not found, we are hosed
                LOG.fine("Object not found, returning 404");
                Analytics.trackStatus("Proxy Failed", "obj not found", deviceInfo, HttpStatus.SC_NOT_FOUND);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            // Headers given by the stream info take precedence; headers built from the item are
            // used only when none were given.
            if (source.headers == null)
                source.headers = MediaUtils.buildHeaders(item);

            o pi = MediaUtils.findObject(item, path);

            if (pi == null) {
                LOG.fine("Object not found, returning 404");
                Analytics.trackStatus("Proxy Failed", "pi not found", deviceInfo, HttpStatus.SC_NOT_FOUND);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            source.mimeType = pi.getContentFormatMimeType().toString();
            // A "*" from getAdditionalInfo is replaced by "DLNA.ORG_OP=00"; any other value is
            // passed through as the contentFeatures header.
            response.addHeader("contentFeatures.DLNA.ORG", "*".equals(pi.getAdditionalInfo()) ? "DLNA.ORG_OP=00" : pi.getAdditionalInfo());
        }

        if (source.stream instanceof ByteArrayInputStream) {
            // For an in-memory stream, available() is the exact remaining byte count, so it
            // replaces whatever length was reported.
            source.contentLength = ((ByteArrayInputStream) source.stream).available();
        }

        // Decided from the mime type known before any upstream fetch; a different Content-Type
        // from upstream later changes source.mimeType but not this flag. Segment-type bodies skip
        // the Range and header relay and go through resolveSource.
        boolean hlsSegment = source.mimeType.startsWith("video/MP2T") || source.mimeType.startsWith("application/");

        // HEAD never contacts the upstream server; it reports only the length known so far, which
        // is -1 when no local stream exists.
        if (method.equals("HEAD")) {
            HeadResponseEntity body = new HeadResponseEntity(source.contentLength);
            body.setContentType(hlsSegment ? "video/mpeg" : source.mimeType);
            response.setEntity(body);
            response.setStatusCode(HttpStatus.SC_OK);
            return;
        }

        if (source.stream == null) {
            source.url = streamUrl;
            URL realStreamUrl = streamUrl == null ? null : new URL(streamUrl);

            if (realStreamUrl == null || realStreamUrl.getProtocol() == null || realStreamUrl.getProtocol().length() == 0) {
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            Response exres = null;
            boolean retried = false;
            // Up to five attempts, stopping at the first one whose body stream is obtained. After
            // the first failure, every later attempt asks for an identity encoding, which replaces
            // any Accept-Encoding the client sent. Failures after the first are each reported to
            // analytics.
            for (int i = 0; i < 5; i++) {
                Request.Builder b = new Request.Builder().url(realStreamUrl).method(method, null).header("Connection", "Keep-Alive");

                if (acceptEncodingHeader != null)
                    b.header("Accept-Encoding", acceptEncodingHeader);

                // after a failed attempt, ask for an unencoded body
                if (retried) {
                    b.header("Accept-Encoding", "identity;q=1, *;q=0;");
                }

                // Range is not forwarded for segment-type bodies, so those are always fetched
                // whole.
                if (range_str != null && !hlsSegment)
                    b.header("Range", range_str);

                if (source.headers != null)
                    for (Map.Entry<String, String> entry : source.headers.entrySet()) {
                        b.header(entry.getKey(), entry.getValue());
                    }

                try {
                    exres = httpClient.newCall(b.build()).execute();
                    source.stream = exres.body().byteStream();
                    source.contentLength = exres.body().contentLength();
                    break;
                } catch (Exception e) {
                    if (retried) {
                        Analytics.trackStatus("Proxy Failed", e.getMessage(), deviceInfo, exres == null ? HttpStatus.SC_BAD_GATEWAY : exres.code());
                        e.printStackTrace();
                    } else
                        retried = true;
                }
            }

            // All five attempts failed, so the client gets 502 instead of an empty body.
            if (exres == null || source.stream == null) {
                response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
                return;
            }

            if (exres.body().contentType() != null)
                source.mimeType = exres.body().contentType().toString();

            // Ordinary media is relayed directly: the upstream headers (minus the five that would
            // clash), the body and the upstream status line, so a forwarded Range request yields
            // the upstream 206 and its Content-Range unchanged.
            if (!hlsSegment) {
                Headers respheaders = exres.headers();

                for (String headerName : respheaders.names()) {
                    for (String headerValue : respheaders.values(headerName)) {
                        if (headerName != null)
                            try {
                                if (!(headerName.equalsIgnoreCase("Content-Length")
                                        || headerName.equalsIgnoreCase("Content-Type")
                                        || headerName.equalsIgnoreCase("Server")
                                        || headerName.equalsIgnoreCase("Transfer-Encoding")
                                        || headerName.equalsIgnoreCase("Access-Control-Allow-Origin")))

                                    response.addHeader(headerName, headerValue);
                            } catch (Exception e) {
                                LOG.info("Exception:" + e.getMessage());
                                response.setStatusCode(HttpStatus.SC_OK);
                                Analytics.trackStatus("Proxy Succeeded", deviceInfo, realStreamUrl.toString(), HttpStatus.SC_OK);
                            }
                    }
                }

                InputStreamEntity body = new InputStreamEntity(source.stream, source.contentLength);
                body.setContentType(source.mimeType);
                response.setEntity(body);
                try {
                    int servcode = exres.code();
                    String servmsg = exres.message();
                    response.setStatusLine(HttpVersion.HTTP_1_1, servcode, servmsg);
                    Analytics.trackStatus("Proxy Succeeded", deviceInfo, realStreamUrl.toString(), servcode);
                } catch (Exception ex) {
                    LOG.info(response.getStatusLine().toString());
                    response.setStatusCode(HttpStatus.SC_OK);
                    Analytics.trackStatus("Proxy Succeeded", deviceInfo, realStreamUrl.toString(), HttpStatus.SC_OK);
                }
                return;
            }

            MediaSource ms = null;

            // Without a Host header there is no cache key, and ms is set to source, which skips
            // resolution entirely and serves the upstream body as fetched.
            if (hostHeader != null) {
                String hash = hostHeader + path;
                ms = resolvedCache.get(hash);
            } else {
                ms = source;
            }

            if (ms == null) {
                ms = resolveSource(source, httpClient);

                // Only a successful resolution is cached; when resolveSource returns source
                // unchanged, nothing is stored and the next request tries again.
                if (ms != source)
                    resolvedCache.put(hostHeader + path, ms);
            }

            // the playlist's own response was read by the parser and is done with
            if (ms != source)
                exres.close();
            source = ms;
            //Ignore the range request for playlists
        }

        // Reached for local streams and for segment-type bodies after resolution; the status is
        // always 200 and the client's Range is not applied.
        response.setStatusCode(HttpStatus.SC_OK);

        InputStreamEntity body = new InputStreamEntity(source.stream, source.contentLength);
        body.setContentType(source.mimeType);
        response.setEntity(body);
    }
}
