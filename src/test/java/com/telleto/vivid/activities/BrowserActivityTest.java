/*
 * Drives BrowserActivity under Robolectric. The suggestion URL preference points at a local
 * TestServer, and each test starts the activity with an optional VIEW intent and idles the main
 * looper. Helpers reach the search box through the options menu, the current page's WebView
 * through the ViewManager, and the last URL loaded into it.
 */
package com.telleto.vivid.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telleto.vivid.R;
import com.telleto.vivid.TestServer;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.model.HistoryItem;
import com.telleto.vivid.views.MediaSitePage;
import com.telleto.vivid.views.SuggestionView;
import com.telleto.vivid.views.ViewManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.b.a.d.d.c_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
  TestServer server;
  BrowserActivity a;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // Written before the activity starts so suggestion queries reach this server; the query
    // replaces %s, so typing ca asks /s?q=ca.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("suggest_url", server.url("/s?q=%s")).commit();
  }

  @After
  public void tearDown() {
    server.close();
  }

  void start(String url) {
    Intent intent = url == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // setup() runs create, start and resume, and idle then runs what they posted.
    a = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls up to 300 times with 10 ms sleeps, about three seconds, idling each time so results
   * posted from other threads are delivered. It never fails itself, leaving the next assertion to
   * report a timeout.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /**
   * Expanding the search item brings up its action view, the SuggestionView, and each call expands
   * it again.
   */
  SuggestionView search() {
    MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.search);
    item.expandActionView();
    return (SuggestionView) item.getActionView();
  }

  /**
   * The cast fails if the page on top is not a MediaSitePage.
   */
  WebView web() {
    return ((MediaSitePage) a.viewManager.getCurrentPage()).getWebView();
  }

  String shown() {
    return shadowOf(web()).getLastLoadedUrl();
  }

  /**
   * Selected explicitly, because an earlier test's c_2 may still be current on the shared manager.
   */
  static c_2 selectTv() {
    c_2 tv = new c_2("TV");
    DeviceManagerImpl.getInstance().addDevice(tv);
    DeviceManagerImpl.getInstance().selectDevice(tv);
    return tv;
  }

  @Test
  public void enterOpensUrlOrSearches() {
    start(null);
    SuggestionView box = search();
    box.setText("example.org/page");
    box.onEditorAction(EditorInfo.IME_ACTION_GO);
    idle();
    assertEquals("http://example.org/page", shown());
    box.setText("two words");
    box.onEditorAction(EditorInfo.IME_ACTION_GO);
    idle();
    assertEquals("https://duckduckgo.com/?q=two%20words", shown());
  }

  @Test
  public void pagesStack() {
    start("http://a.test/");
    assertEquals(View.VISIBLE, a.findViewById(R.id.pages).getVisibility());
    ViewManager vm = a.viewManager;
    ViewFlipper flipper = (ViewFlipper) vm.getViewFlipper();
    WebView first = web();
    vm.openUrl("http://b.test/");
    vm.openUrl("http://b.test/");
    idle();
    assertEquals(2, flipper.getChildCount());
    // a page in the background tells the host nothing
    shadowOf(first).getWebChromeClient().onReceivedTitle(first, "A");
    assertEquals("", ((TextView) a.findViewById(R.id.title)).getText().toString());
    shadowOf(web()).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    shadowOf(web()).setCanGoBack(false);
    a.onBackPressed();
    assertSame(first, web());
    assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.forward, 0));
    assertEquals("http://b.test/", shown());
    // Nine more pages push the stack past 10, so the oldest page, first, is dropped and the last
    // child is the newest, p8.
    for (int i = 0; i < 9; i++) {
      vm.openUrl("http://p" + i + ".test/");
    }
    idle();
    assertEquals(10, flipper.getChildCount());
    assertEquals(-1, flipper.indexOfChild(first));
    // the shown child is not checked: Robolectric's ViewAnimator shadow loses it on a removal
    assertEquals("http://p8.test/", shadowOf((WebView) flipper.getChildAt(9)).getLastLoadedUrl());
  }

  @Test
  public void suggestionsWithHistoryFirst() throws Exception {
    server.serve("/s", "application/json", "[\"ca\",[\"cats\",\"cars\"]]");
    selectTv();
    DeviceManagerImpl.getInstance().getDeviceStatus().setCurrentContainer(QueueContainer.getInstance());
    QueueContainer.getInstance().addItem("http://q.test/a.mp4", "a", null, null);
    start(null);
    HistoryItem visit = new HistoryItem();
    visit.setLabel("Cat page");
    visit.setUrl("https://www.example.com/cat/");
    ((VividApp) a.getApplication()).getHistory().add(visit);
    SuggestionView box = search();
    box.setText("ca");
    waitFor(() -> box.getAdapter().getCount() == 3);
    // Row 0 is the history entry, with its label and the history icon as the left compound
    // drawable; row 2 is the server's second suggestion, cars.
    TextView row = (TextView) box.getAdapter().getView(0, null, null);
    assertEquals("Cat page", row.getText().toString());
    assertEquals(R.drawable.faw_history,
        shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
    assertEquals("cars", ((TextView) box.getAdapter().getView(2, null, null)).getText().toString());
    for (int i = 0; i < 2; i++) {
      search().showDropDown();
      idle();
      box.setListSelection(i);
      box.performCompletion();
      idle();
    }
    // the second pick searches; the first opened the stored URL
    assertEquals("https://duckduckgo.com/?q=cats", shown());
    // Back leaves the search page for the page the first pick opened, so each pick opened a page
    // of its own.
    a.onBackPressed();
    assertEquals("https://www.example.com/cat/", shown());
    CursorAdapter adapter = (CursorAdapter) box.getAdapter();
    // A cursor taken directly here is not managed by the adapter, so it is still checked after the
    // server closes.
    Cursor ca = adapter.runQueryOnBackgroundThread("ca");
    server.close(); // offline: the history still follows the query, and a shown cursor keeps its rows
    assertEquals(0, adapter.runQueryOnBackgroundThread("zz").getCount());
    assertEquals(3, ca.getCount());
  }

  @Test
  public void pageOpenedBeforeFlipperIsAttachedShowsOnAttach() {
    start(null);
    ViewGroup flipper = a.viewManager.getViewFlipper(), pages = a.findViewById(R.id.pages);
    pages.removeView(flipper);
    a.viewManager.openUrl("http://a.test/");
    idle();
    pages.addView(flipper);
    idle();
    assertEquals("http://a.test/", shown());
  }

  @Test
  public void loadingProgressTitleHistory() {
    start("http://a.test/");
    WebView w = web();
    WebViewClient client = shadowOf(w).getWebViewClient();
    WebChromeClient chrome = shadowOf(w).getWebChromeClient();
    View loading = a.findViewById(R.id.loading);
    ProgressBar progress = a.findViewById(R.id.progress);
    client.onPageStarted(w, "http://a.test/", null);
    chrome.onProgressChanged(w, 40);
    chrome.onReceivedTitle(w, "Page A");
    assertEquals(View.VISIBLE, loading.getVisibility());
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(40, progress.getProgress());
    assertEquals("Page A", ((TextView) a.findViewById(R.id.title)).getText().toString());
    chrome.onProgressChanged(w, 100);
    client.onPageFinished(w, "http://a.test/");
    assertEquals(View.GONE, loading.getVisibility());
    assertEquals(View.GONE, progress.getVisibility());
    List<HistoryItem> history = ((VividApp) a.getApplication()).getHistory();
    assertEquals("http://a.test/", history.get(history.size() - 1).getUrl());
  }

  @Test
  public void mediaLinksPlay() {
    start("http://a.test/");
    WebView w = web();
    WebViewClient client = shadowOf(w).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(w, "http://a.test/next.html"));
    for (String url : new String[] {"http://a.test/v.mp4", "http://a.test/s.mp3", "http://a.test/l.m3u8"}) {
      assertTrue(client.shouldOverrideUrlLoading(w, url));
      Intent started = shadowOf(a).getNextStartedActivity();
      assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(url, started.getDataString());
    }
    c_2 tv = selectTv();
    ((MediaSitePage) a.viewManager.getCurrentPage()).setAutoSend(true);
    assertTrue(client.shouldOverrideUrlLoading(w, "http://a.test/v2.mp4"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals("http://a.test/v2.mp4",
        QueueContainer.getInstance().findItemUrl(Uri.parse(tv.getUrl()).getPath(), null));
  }

  @Test
  public void imageAfterPlaceholder() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new java.awt.image.BufferedImage(3, 2, 1), "png", png);
    server.serve("/i.png", "image/png", png.toByteArray());
    start(null);
    ImageView view = new ImageView(a);
    ColorDrawable placeholder = new ColorDrawable();
    ViewManager.getViewFactory().load(server.url("/i.png"), view, placeholder);
    assertSame(placeholder, view.getDrawable());
    waitFor(() -> view.getDrawable() != placeholder);
    assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
  }
}
