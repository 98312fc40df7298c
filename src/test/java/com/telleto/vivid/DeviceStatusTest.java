/*
 * Runs DeviceStatus and DeviceManagerImpl end to end under Robolectric. Each test adds and selects
 * a c_2, asks DeviceStatus to play something from a TestServer origin, then fetches the c_2's
 * getUrl over real HTTP from the app's server. The test instance is itself the DeviceListener, and
 * heard keeps every callback in arrival order, so assertions compare exact sequences. The manager,
 * status and queue are singletons shared by all tests.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import okhttp3.*;
import org.b.a.d.d.c_2;
import org.b.a.g.e.aa;
import org.b.a.g.e.c.e;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app with a stand-in renderer: the test requests what the renderer was given. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest implements DeviceListener {
  final DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
  final DeviceStatus status = manager.getDeviceStatus();
  /**
   * A state callback adds the state's text; a value callback adds name and value joined. After
   * play passes 7, heard reads PLAYING, then PLAYING7.
   */
  final List<String> heard = new ArrayList<>();
  final OkHttpClient http = new OkHttpClient();

  public boolean isSupported(e item) { return true; }
  public void onStateChanged(aa state) { heard.add("" + state); }
  public void onValueChanged(String name, int value) { heard.add(name + value); }

  @Before public void listen() { status.addListener(this); }
  /**
   * Removing the listener keeps the shared DeviceStatus from feeding an old test instance's list.
   */
  @After public void stopListening() { status.removeListener(this); }

  /**
   * Selects the new c_2 explicitly, because an earlier test's c_2 may still be current on the
   * shared manager.
   */
  c_2 renderer() {
    c_2 tv = new c_2("TV");
    manager.addDevice(tv);
    manager.selectDevice(tv);
    return tv;
  }

  boolean play(String url, Map<String, String> headers) {
    return status.playMedia(RuntimeEnvironment.getApplication(), url, "Clip", 7, null, null, null,
        false, headers, 0, null);
  }

  Response fetch(String url, Request.Builder request) throws Exception {
    return http.newCall(request.url(url.replaceFirst("//[^:/]+", "//127.0.0.1")).build()).execute();
  }

  Response get(c_2 tv) throws Exception {
    return fetch(tv.getUrl(), new Request.Builder());
  }

  /**
   * With the selection cleared, the first c_2 added becomes current and is reported once; the
   * second add leaves it unchanged. The picker dialog then lists the names, and a click selects
   * that c_2 and runs the callback.
   */
  @Test public void foundRendererIsSelectedAndPicked() {
    List<c_2> changed = new ArrayList<>();
    DeviceManagerImpl.DeviceListener listener = changed::add;
    manager.selectDevice(null);
    manager.addDeviceListener(listener);
    c_2 tv = new c_2("Hall TV"), den = new c_2("Den TV");
    manager.addDevice(tv);
    manager.addDevice(den);
    assertSame(tv, DeviceManagerImpl.getCurrentDevice());
    assertEquals(List.of(tv), changed);
    boolean[] picked = {false};
    status.showDevicePicker(Robolectric.buildActivity(Activity.class).setup().get(),
        () -> picked[0] = true);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    List<CharSequence> names = Arrays.asList(shadowOf(dialog).getItems());
    assertTrue(names.contains("Hall TV"));
    shadowOf(dialog).clickOnItem(names.indexOf("Den TV"));
    assertSame(den, manager.getSelectedDevice());
    assertTrue(picked[0]);
    manager.removeDeviceListener(listener);
  }

  /**
   * The Referer passed to play and the client's Range both reach the origin. Range bytes=2- over
   * 0123456789 returns 206 with 23456789. A HEAD gets 200 with no body and no second origin fetch,
   * so the origin sees one path.
   */
  @Test public void mediaIsProxiedFromOriginWithHeaders() throws Exception {
    try (TestServer origin = new TestServer().serve("/clip.mp4", "video/mp4", "0123456789")) {
      c_2 tv = renderer();
      assertTrue(play(origin.url("/clip.mp4"), MediaUtils.parseHeaders("Referer: http://a.example/")));
      assertEquals(Arrays.asList("PLAYING", "PLAYING7"), heard);
      Response got = fetch(tv.getUrl(), new Request.Builder().header("Range", "bytes=2-"));
      assertEquals(206, got.code());
      assertEquals("23456789", got.body().string());
      assertEquals("http://a.example/", origin.requests.get(0).getFirst("Referer"));
      assertEquals("bytes=2-", origin.requests.get(0).getFirst("Range"));
      Response head = fetch(tv.getUrl(), new Request.Builder().head());
      assertEquals(200, head.code());
      assertEquals(0, head.body().bytes().length);
      assertEquals(1, origin.paths.size());
    }
  }

  @Test public void localFileIsServedFromLibrary() throws Exception {
    File file = File.createTempFile("clip", ".mp4");
    Files.write(file.toPath(), "local bytes".getBytes());
    c_2 tv = renderer();
    assertTrue(play("file://" + file, null));
    assertTrue(tv.getUrl().contains("/local/"));
    Response got = get(tv);
    assertEquals("11", got.header("Content-Length"));
    assertEquals("video/mp4", got.header("Content-Type"));
    assertEquals("local bytes", got.body().string());
  }

  /**
   * The master offers variants at 100000 and 900000 bandwidth. Both are fully served, so choosing
   * the low one would yield low-one low-two; the body must be the high variant's two segments
   * joined in order.
   */
  @Test public void hlsIsServedAsSegmentsOfBestVariant() throws Exception {
    try (TestServer origin = new TestServer()) {
      origin.serve("/master.m3u8", "application/x-mpegURL", "#EXTM3U\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow.m3u8\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh.m3u8\n");
      for (String v : new String[] {"high", "low"}) {
        origin.serve("/" + v + ".m3u8", "application/x-mpegURL", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXTINF:4,\n" + v + "1.ts\n#EXTINF:4,\n" + v + "2.ts\n#EXT-X-ENDLIST\n");
        origin.serve("/" + v + "1.ts", "video/MP2T", v + "-one ");
        origin.serve("/" + v + "2.ts", "video/MP2T", v + "-two");
      }
      c_2 tv = renderer();
      play(origin.url("/master.m3u8"), null);
      assertEquals("high-one high-two", get(tv).body().string());
    }
  }

  /**
   * A raw origin URL appended to the server address gets 404 until that URL is queued, and is
   * proxied after. The origin then sees only the path plus its own host and port as Host. Unknown
   * paths give 404, and a POST gives 501.
   */
  @Test public void queuedRawUrlIsProxiedAndOthersRefused() throws Exception {
    try (TestServer origin = new TestServer().serve("/clip.mp4", "video/mp4", "raw")) {
      String server = "http://127.0.0.1:" + VividApp.PORT;
      assertEquals(404, fetch(server + "/" + origin.url("/clip.mp4"), new Request.Builder()).code());
      QueueContainer.getInstance().addItem(origin.url("/clip.mp4"), "Clip", null, null);
      assertEquals("raw", fetch(server + "/" + origin.url("/clip.mp4"), new Request.Builder())
          .body().string());
      assertEquals(List.of("/clip.mp4"), origin.paths);
      assertEquals(origin.url("").substring(7), origin.requests.get(0).getFirst("Host"));
      assertEquals(404, fetch(server + "/nothing", new Request.Builder()).code());
      assertEquals(501, fetch(server + "/nothing", new Request.Builder()
          .post(RequestBody.create(null, "x"))).code());
    }
  }

  /**
   * Closing a freshly started server yields a URL whose port refuses connections, so the proxied
   * fetch fails and the c_2's URL answers 502.
   */
  @Test public void unreachableOriginGivesBadGateway() throws Exception {
    TestServer origin = new TestServer();
    origin.close();
    c_2 tv = renderer();
    play(origin.url("/gone.mp4"), null);
    assertEquals(502, get(tv).code());
  }

  /**
   * The text list is read into the queue in file order, with each item's parent set to the list
   * URL, and b, the URL passed, is the one played. Only b.mp4 is served. stop sets the c_2 to
   * STOPPED, and the values heard are 0 here, where play gave 7.
   */
  @Test public void playlistFillsQueueAndStopStops() throws Exception {
    try (TestServer origin = new TestServer()) {
      String a = origin.url("/a.mp4"), b = origin.url("/b.mp4"), list = origin.url("/list");
      origin.serve("/list", "text/plain", a + "\n" + b + "\n").serve("/b.mp4", "video/mp4", "bee");
      c_2 tv = renderer();
      assertTrue(status.playContainer(RuntimeEnvironment.getApplication(), b, "B", 0, list));
      List<String> queued = new ArrayList<>();
      // Other tests also add to the singleton queue, so only items whose parent is the list URL
      // are compared.
      for (e item : QueueContainer.getInstance().getItems()) {
        if (list.equals(item.getParentID())) queued.add(item.getFirstResource().getValue());
      }
      assertEquals(Arrays.asList(a, b), queued);
      assertEquals("bee", get(tv).body().string());
      status.stop();
      assertEquals(aa.STOPPED, tv.getState());
      assertEquals(Arrays.asList("PLAYING", "PLAYING0", "STOPPED", "STOPPED0"), heard);
    }
  }
}
