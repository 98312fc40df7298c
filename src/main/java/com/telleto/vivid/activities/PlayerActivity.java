/*
 * Full-screen local playback. The view is created and given the current orientation before play
 * starts, and later changes reported through onConfigurationChanged are forwarded to it.
 * Everything about the media comes from the launching intent: the data URL plus string and boolean
 * extras, where a missing boolean reads as false and a missing string as null.
 */
package com.telleto.vivid.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telleto.vivid.views.MediaPlayerView;

/**
 * The local player: plays the intent's URL, described by its extras, in a MediaPlayerView.
 */
public class PlayerActivity extends Activity {
  private MediaPlayerView playerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    playerView = new MediaPlayerView(this);
    setContentView(playerView);
    playerView.setOrientation(getResources().getConfiguration().orientation);
    Intent intent = getIntent();
    // MediaSitePage sets only the data and "title", so when it launches this activity every other
    // extra takes its default.
    playerView.play(intent.getDataString(), intent.getStringExtra("title"),
        intent.getStringExtra("playlist"), intent.getStringExtra("album"),
        intent.getStringExtra("artist"), intent.getStringExtra("sourceName"),
        intent.getBooleanExtra("loop", false), intent.getBooleanExtra("local", false),
        intent.getBooleanExtra("video", false), intent.getBooleanExtra("shuffled", false),
        intent.getStringExtra("headers"), intent.getStringExtra("subtitles"));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    playerView.setOrientation(newConfig.orientation);
  }
}
