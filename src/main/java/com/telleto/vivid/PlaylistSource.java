package com.telleto.vivid;

import java.util.List;

/**
 * Interface for a source of playlist uris - used for loading them from a file or
 * URL.
 */
public interface PlaylistSource {
	/**
	 * Reads the urls from the playlist source.
	 * @return a list of urls (one per line) in the source...
	 */
	public List<String> readUrls();
	
	/**
	 * Opens a playlist for reading...
	 * @param uri the playlist URI to open.
	 */
	public void open(String uri);

}
