/*
 * Robolectric tests that drive PlayerActivity through Intents and check what its MediaPlayerView
 * does: what it hands the VideoView, what it sends to the renderer, what it adds to the shared
 * queue and what it writes when downloading HLS. start builds a fresh activity from a URL and
 * name-value extras, then captures the player and its VideoView shadow, so each test calls it
 * before touching any view. Background AsyncTasks wait in a paused executor until a test runs
 * them, which lets a test check the loading state first. The device manager, session and queue are
 * singletons, so their state persists between tests.
 */
package com.telleto.vivid.views;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telleto.vivid.DeviceStatus;
import com.telleto.vivid.R;
import com.telleto.vivid.TestServer;
import com.telleto.vivid.activities.PlayerActivity;
import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.b.a.d.d.c_2;
import org.b.a.g.e.aa;
import org.b.a.g.e.f;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /** Records what the player hands its VideoView. */
  @Implements(VideoView.class)
  public static class Video extends ShadowVideoView {
    /**
     * Null until the player calls setVideoURI; each later call overwrites it, which is how the
     * queue test sees next and prev switch media.
     */
    Uri uri;
    Map<String, String> headers;
    MediaFormat subtitle;

    @Implementation
    protected void setVideoURI(Uri u, Map<String, String> h) {
      uri = u;
      // Copied so the test sees the headers as they were at the call; h must not be null, since
      // the HashMap copy constructor throws on null.
      headers = new HashMap<>(h);
    }

    @Implementation
    protected void addSubtitleSource(InputStream in, MediaFormat format) {
      // Only the format is kept and the stream is never read; the subtitle test checks its MIME
      // type.
      subtitle = format;
    }
  }

  /**
   * Nothing is served at this address; the tests only compare it with what the VideoView and the
   * renderer were given.
   */
  static final String URL = "http://127.0.0.1/v.mp4";
  TestServer server;
  /**
   * AsyncTasks wait here until tasks.runAll(), so a test can assert what shows before background
   * work finishes.
   */
  PausedExecutorService tasks = new PausedExecutorService();
  /**
   * These are singletons, so a device, selection or queued item left by one test is still there in
   * the next; tests reset the selection or container they rely on and measure the queue instead of
   * assuming it is empty.
   */
  DeviceManagerImpl devices = DeviceManagerImpl.getInstance();
  DeviceStatus session = devices.getDeviceStatus();
  QueueContainer queue = QueueContainer.getInstance();
  c_2 tv = new c_2("TV");
  ActivityController<PlayerActivity> controller;
  PlayerActivity activity;
  MediaPlayerView player;
  Video video;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // Routes AsyncTask.execute into tasks instead of running the work at once.
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    devices.addDevice(tv);
    // A renderer is selected by default; tests that need none call selectDevice(null).
    devices.selectDevice(tv);
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** Opens the player on url with extras given as name, value pairs. */
  void start(String url, String... extras) {
    // Null action and the URL as the Intent's data.
    Intent intent = new Intent(null, Uri.parse(url));
    // Extras come in pairs, so ("title", "V") adds one string extra; an odd count throws
    // ArrayIndexOutOfBoundsException at extras[i + 1].
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // setup() takes the activity through create, start and resume; calling start again in one test
    // builds a new activity and replaces every field below.
    controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    activity = controller.get();
    // Expects the MediaPlayerView to be the content view's first child; anything else fails with
    // ClassCastException.
    player = (MediaPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    video = Shadow.extract(player.getVideoView());
  }

  View find(int id) {
    return activity.findViewById(id);
  }

  /** Both texts of the status switcher: Robolectric's ViewAnimator shadow always fills child 1. */
  String status() {
    ViewGroup status = (ViewGroup) find(R.id.statusView);
    // The two texts are joined with "|" so contains() matches whichever child holds the message.
    return ((TextView) status.getChildAt(0)).getText() + "|" + ((TextView) status.getChildAt(1)).getText();
  }

  String playlist() {
    // An M3U list with a.mp4 then b.mp4; the returned URL goes in the "playlist" extra.
    server.serve("/list", "audio/x-mpegurl", "#EXTM3U\n" + server.url("/a.mp4") + "\n" + server.url("/b.mp4"));
    return server.url("/list");
  }

  @Test
  public void playsUrlWithHeadersAndSubtitles() {
    server.serve("/sub", "text/vtt", "WEBVTT\n");
    // The headers extra holds one "Name: value" pair per line.
    start(URL, "headers", "Referer: http://a/\nX-Id: 7", "subtitles", server.url("/sub"));
    assertEquals(URL, video.uri.toString());
    assertEquals("http://a/", video.headers.get("Referer"));
    assertEquals("7", video.headers.get("X-Id"));
    assertEquals(VISIBLE, find(R.id.loadingView).getVisibility());
    assertEquals(VISIBLE, find(R.id.statusView).getVisibility());
    assertTrue(status().contains("Loading"));
    // Runs the subtitle fetch; idling the main looper then delivers its result to the VideoView.
    tasks.runAll();
    shadowOf(getMainLooper()).idle();
    // Only the subtitle was requested; the video URL itself is left to the VideoView.
    assertEquals(List.of("/sub"), server.paths);
    assertEquals("text/vtt", video.subtitle.getString(MediaFormat.KEY_MIME));
  }

  @Test
  public void errorRetriesWithIdentityThenShowsErrorAndSendsToRenderer() {
    devices.selectDevice(null);
    start(URL);
    MediaPlayer.OnErrorListener errors = video.getOnErrorListener();
    // 1 is MEDIA_ERROR_UNKNOWN; the first error returns false and reopens the URL with this
    // identity Accept-Encoding header.
    assertFalse(errors.onError(null, 1, 0));
    assertEquals("identity;q=1, *;q=0;", video.headers.get("Accept-Encoding"));
    // A second error is handled, returning true and showing the error text.
    assertTrue(errors.onError(null, 1, 0));
    assertTrue(status().contains("Cannot play this media"));
    devices.selectDevice(tv);
    // With a renderer selected, the error hands the media to it.
    errors.onError(null, 1, 0);
    assertEquals(URL, tv.getItem().getFirstResource().getValue());
    // The renderer gets a URL ending in port 8192 and the item's id, while the item itself keeps
    // the original URL.
    assertTrue(tv.getUrl().endsWith(":8192/" + tv.getItem().getId()));
  }

  @Test
  public void sendPlaysOnRendererOnlyWithDevice() {
    start(URL, "title", "A & B", "headers", "X-Id: 7");
    assertEquals(VISIBLE, find(R.id.send).getVisibility());
    find(R.id.playTo).performClick();
    assertTrue(List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("TV"));
    // 83500 ms reaches the renderer as 83 seconds, the fraction dropped.
    player.getVideoView().seekTo(83500);
    find(R.id.send).performClick();
    f item = tv.getItem();
    assertEquals(URL, item.getFirstResource().getValue());
    // The title reaches the renderer XML-escaped.
    assertEquals("A &amp; B", item.getTitle());
    assertEquals(83, tv.getPosition());
    assertEquals("7", item.getHeaders().get("X-Id"));
    assertEquals(GONE, find(R.id.loadingView).getVisibility());
    assertTrue(activity.isFinishing());

    // With a playlist extra, the item sent is the one being played, and its parent id is the
    // playlist URL.
    start(server.url("/b.mp4"), "playlist", playlist());
    find(R.id.send).performClick();
    assertEquals(server.url("/b.mp4"), tv.getItem().getFirstResource().getValue());
    assertEquals(server.url("/list"), tv.getItem().getParentID());

    start(URL);
    // Deselecting after start must hide both buttons, so the view follows device changes while
    // open; send still finishes the activity.
    devices.selectDevice(null);
    assertEquals(GONE, find(R.id.send).getVisibility());
    assertEquals(GONE, find(R.id.playTo).getVisibility());
    find(R.id.send).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void queueAddsUrlOrPlaylist() {
    // Cleared so the test can see the queue click make the queue current.
    session.setCurrentContainer(null);
    start(URL, "title", "V");
    find(R.id.queue).performClick();
    // The queue keeps items from earlier tests, so positions are measured from its size after this
    // click.
    int n = queue.getItems().size();
    assertEquals(URL, queue.getItems().get(n - 1).getFirstResource().getValue());
    assertSame(queue, session.getCurrentContainer());

    start(server.url("/b.mp4"), "playlist", playlist());
    find(R.id.queue).performClick();
    // A playlist adds every entry, a.mp4 at n and b.mp4 at n + 1, each with the playlist URL as
    // parent id.
    assertEquals(n + 2, queue.getItems().size());
    assertEquals(server.url("/a.mp4"), queue.getItems().get(n).getFirstResource().getValue());
    assertEquals(server.url("/list"), queue.getItems().get(n + 1).getParentID());
  }

  @Test
  public void stopAndSessionStatus() {
    // A playing renderer is what makes the stop button show.
    tv.play(URL, null, 0);
    start(URL);
    assertEquals(VISIBLE, find(R.id.stopButton).getVisibility());
    find(R.id.stopButton).performClick();
    assertEquals(aa.STOPPED, tv.getState());
    assertEquals(GONE, find(R.id.stopButton).getVisibility());
    assertTrue(status().contains("Loading"));
    player.showControls();
    // The state's underscores become spaces in the status text.
    player.controlListener.onValueChanged("NO_MEDIA_PRESENT", 0);
    assertTrue(status().contains("NO MEDIA PRESENT"));
    controller.destroy();
    // Destroying the activity cancels and clears the controls' hide timer.
    assertNull(player.hideTimer);
  }

  @Test
  public void tapShowsControllerWhoseButtonsStepThroughQueue() {
    queue.addItem("http://127.0.0.1/a.mp4", "A", null, null);
    queue.addItem(URL, "B", null, null);
    session.setCurrentContainer(queue);
    // Selects URL, the last item; any items from earlier tests come before it.
    session.selectIndex(queue.getItems().size() - 1);
    start(URL);
    // What VideoView does once its MediaPlayer exists.
    player.controls.setMediaPlayer(player.getVideoView());
    // The controller needs an anchor before it can be shown.
    player.controls.setAnchorView(player);
    // A tap is a DOWN and an UP at the same point, 9 ms apart.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 300, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 20, 300, 0));
    assertTrue(player.controls.isShowing());
    Resources system = Resources.getSystem();
    // The next and prev buttons carry framework ids from the system resources, not app ids.
    View next = player.controls.findViewById(system.getIdentifier("next", "id", "android"));
    View prev = player.controls.findViewById(system.getIdentifier("prev", "id", "android"));
    // At the last item, next leaves URL in the VideoView; prev then steps back to a.mp4 and next
    // returns to URL.
    next.performClick();
    assertEquals(URL, video.uri.toString());
    prev.performClick();
    assertEquals("http://127.0.0.1/a.mp4", video.uri.toString());
    next.performClick();
    assertEquals(URL, video.uri.toString());
  }

  @Test
  public void downloadWritesHlsSegmentsToOneTsFile() throws Exception {
    server.serve("/s.m3u8", "application/vnd.apple.mpegurl",
        "#EXTM3U\n#EXTINF:2,\n1.ts\n#EXTINF:2,\n2.ts\n#EXT-X-ENDLIST\n")
        .serve("/1.ts", "video/mp2t", "AB").serve("/2.ts", "video/mp2t", "CD");
    // Created first because listFiles on a missing directory returns null.
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    downloads.mkdirs();
    start(server.url("/s.m3u8"));
    find(R.id.downloadHls).performClick();
    // Runs the download, which fetches the segments in playlist order.
    tasks.runAll();
    File[] files = downloads.listFiles();
    assertEquals(1, files.length);
    // A single file named outputHLS followed by digits, optionally after a minus sign, ending in
    // .ts.
    assertTrue(files[0].getName().matches("outputHLS-?\\d+\\.ts"));
    // The two bodies, "AB" and "CD", joined in segment order.
    assertEquals("ABCD", new String(Files.readAllBytes(files[0].toPath())));
  }

  @Test
  @Config(qualifiers = "land")
  public void toolbarFollowsOrientation() {
    start(URL);
    LinearLayout toolbar = (LinearLayout) find(R.id.toolbar);
    // In landscape the toolbar is a column centred on the right edge.
    assertEquals(LinearLayout.VERTICAL, toolbar.getOrientation());
    assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT,
        ((FrameLayout.LayoutParams) toolbar.getLayoutParams()).gravity);
    RuntimeEnvironment.setQualifiers("+port");
    // The same toolbar object is checked after the change, so the player must update the existing
    // view rather than rely on a rebuilt one.
    controller.configurationChange();
    assertEquals(LinearLayout.HORIZONTAL, toolbar.getOrientation());
    assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
        ((FrameLayout.LayoutParams) toolbar.getLayoutParams()).gravity);
  }
}
