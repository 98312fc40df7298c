/*
 * Holds a media item's uri, title and artist alongside the values handed to its superclass, and
 * opens the uri as a stream on request. The full constructor passes every argument up and also
 * keeps its own copy of the uri, which setUri can later replace. resolve reads only this class's
 * uri field.
 */
package com.telleto.vivid;

import android.net.Uri;

import com.telleto.vivid.media.MediaStreamInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;

public class MediaItem extends org.b.a.g.e.s {
    protected URI uri;
    protected String title;
    protected String artist;

    public MediaItem() {
        super();
    }

    public MediaItem(URI uri, org.b.a.g.e.o protocolInfo, Long childCount, String creator, Long size,
                     Long duration, Long bitrate, Long sampleFrequency, Long bitsPerSample,
                     String protection, String type, String lang) {
        super(uri, protocolInfo, childCount, creator, size, duration, bitrate, sampleFrequency, bitsPerSample, protection, type, lang);
        // Kept so resolve can open it; the no-argument constructor leaves it null, which makes
        // resolve return null.
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Opens this item's uri; null when it is not set or can't be opened.
     */
    public MediaStreamInfo resolve(Uri request) {
        if (uri == null) {
            return null;
        }
        try {
            // A failed open or read ends in null, since it throws an IOException.
            URLConnection connection = uri.toURL().openConnection();
            // Title and artist are taken as they are at call time; the length is -1 when the
            // server does not report it.
            return new MediaStreamInfo(connection.getInputStream(), null,
                    new org.b.a.g.e.c.e(null, null, title, artist, this),
                    getProtocolInfo().getContentFormatMimeType(), connection.getContentLengthLong());
        } catch (IOException e) {
            return null;
        }
    }
}
