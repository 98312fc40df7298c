package com.telleto.vivid;

import java.net.URI;

public class MediaItem extends org.b.a.g.e.s {
    protected URI uri;
    protected String title;
    protected String artist;

    public MediaItem() {
        super();
    }

    public MediaItem(URI uri, org.b.a.g.e.o itemClass, Long childCount, String creator, Long size,
                     Long duration, Long bitrate, Long sampleFrequency, Long bitsPerSample,
                     String protection, String type, String lang) {
        // The uri goes only to the superclass. This class's uri field stays null until setUri is
        // called.
        super(uri, itemClass, childCount, creator, size, duration, bitrate, sampleFrequency, bitsPerSample, protection, type, lang);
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
}
