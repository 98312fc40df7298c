package com.telleto.vivid;

import android.net.Uri;

public class PlayToUri {
  String deviceId;
  String mediaId;

  public PlayToUri(Uri uri) {
    String uriString = uri.toString();
    if (!uriString.startsWith("playTo://")) {
      // The prefix check is case-sensitive, and any other start leaves both ids null.
      return;
    }
    int offset = "playTo://".length();
    String[] parts = uriString.substring(offset).split("/");
    deviceId = parts[0];
    mediaId = parts.length > 1 ? parts[1] : null;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getMediaId() {
    return mediaId;
  }
}
