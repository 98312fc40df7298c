/*
 * Shows a full-screen player for one media URL inside an activity, and lets the user send the
 * current item to a remote playback device or add it to a queue. The constructor inflates the
 * layout and wires the buttons, gestures and MediaController. play() loads a URL, with optional
 * headers and WebVTT subtitles, into the VideoView, and onPrepared, onError and retryPlayback
 * react to how that load turns out. All of these share the DeviceManagerImpl singleton and its
 * DeviceStatus session, re-read through ensureDevice, which finishes the activity when either is
 * missing. Session and device listeners are added on attach and removed on detach, and a repeating
 * timer hides the status text once local playback is running.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.telleto.Analytics;
import com.telleto.vivid.DeviceStatus;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.DeviceListener;
import com.telleto.vivid.PlaylistStream;
import com.telleto.vivid.R;
import com.telleto.vivid.android.httpserver.DlnaRequestHandler;
import com.telleto.vivid.containers.QueueContainer;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.b.a.g.e.aa;

public class MediaPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener {
    private static final Logger LOGGER = Logger.getLogger(MediaPlayerView.class.getName());

    Activity activity;
    Context context;
    MediaController controls;
    DeviceStatus playbackSession;
    DeviceManagerImpl deviceManager;
    Timer hideTimer;
    ImageButton sendButton;
    ImageButton queueButton;
    ImageButton downloadButton;
    TextSwitcher statusSwitcher;

    ImageButton stopButton;
    ImageView playToIcon;
    TextView contactView;
    String url;
    String subtitleUrl;
    String album;
    String artist;
    String sourceName;

    boolean video;
    boolean shuffled;
    boolean loop;
    boolean local = false;

    /**
     * Request headers for the current URL, rebuilt by play() from its header string. retryPlayback
     * adds an Accept-Encoding entry to this same map, and sendToDevice forwards the map as well.
     */
    Map<String, String> headers = new HashMap<>();

    /**
     * Set by showControls and cleared by play() and by the hide timer. While it is true,
     * onPrepared leaves the loading views alone and controlListener shows incoming status keys.
     */
    boolean started;

    private VideoView videoView;

    /**
     * Position in the session's current container; previous and next step from it, and playIndex
     * only changes it after a bounds check.
     */
    int currentIndex;
    View loadingView;
    private static Handler HANDLER = new Handler();
    LinearLayout toolbar;

    /**
     * Guards onAttachedToWindow so that listeners are added once per attach; onDetachedFromWindow
     * clears it.
     */
    boolean registered = false;
    private GestureDetector gestureDetector;
    OkHttpClient httpClient = new OkHttpClient();
    /**
     * Captured in onPrepared; selectSubtitleTrack does nothing until this is set.
     */
    MediaPlayer mediaPlayer;

    String title;
    String containerId;

    /**
     * Returns the first track of the given type, or -1 when none matches or the array is empty.
     */
    private int findTrackIndex(int type, MediaPlayer.TrackInfo[] info) {
        for (int i=0;i<info.length;i++) {
            if (info[i].getTrackType() == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The clicked view is not used; the picker is opened from the singleton's session, and a
     * failure is only logged.
     */
    private static void startCast(Activity activity, View view) {
        try {
            DeviceManagerImpl.getInstance().getDeviceStatus().showDevicePicker(activity, null);
        } catch (Exception ex) {
            Analytics.logException("MediaPlayer", ex);
        }
    }

    /**
     * When the selected device changes, re-evaluates whether the send and play-to buttons show and
     * redraws the play-to icon for that device.
     */
    DeviceManagerImpl.DeviceListener deviceListener = new DeviceManagerImpl.DeviceListener() {

        @Override
        public void onDeviceChanged(org.b.a.d.d.c_2 device) {
            updateButtons();
            MediaUtils.setDeviceIcon(context, device, playToIcon, "gmd-cast");
        }
    };

    DeviceListener controlListener = new DeviceListener() {

        @Override
        public void onValueChanged(String key, int position) {
            // The position argument is ignored; status keys are shown only after showControls has
            // set started, so they do not replace the loading text.
            if (started) {
                showStatusAsync(key);
            }
        }

        @Override
        public void onStateChanged(aa info) {
            // State changes can arrive off the UI thread, so the view updates are posted to it.
            activity.runOnUiThread(() -> {
                updateState(info);
            });

        }

        private void updateState(aa info) {
            LOGGER.info("New State: " + info.toString());
            // For PLAYING or CUSTOM the stop button is shown and the activity is closed; any other
            // state hides the stop button.
            if (info == aa.PLAYING || info == aa.CUSTOM) {
                stopButton.setVisibility(VISIBLE);
                activity.finish();
            } else {
                stopButton.setVisibility(GONE);
            }

        }

        @Override
        public boolean isSupported(org.b.a.g.e.c.e item) {
            return true;
        }


    };



    public MediaPlayerView(Activity activity) {
        super(activity);

        // Only SEVERE records pass this logger, so the info messages in this class are filtered
        // out.
        LOGGER.setLevel(Level.SEVERE);

        this.activity = activity;
        this.context = activity;

        try {


            // Runs first because playbackSession must be set before currentIndex and the stop
            // button visibility are read. If it fails, the view stays empty, and setLoading and
            // setOrientation later see null views.
            if (!ensureDevice()) {
                return;
            }

            currentIndex = playbackSession.getCurrentIndex();

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(inflater.inflate(R.layout.media_player, this, false));


            videoView = findViewById(R.id.videoView);

            // Back presses that reach the controller close the activity, since the controller
            // would otherwise take them while it is showing.
            controls = new MediaController(getContext()) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        activity.finish();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // MediaController takes the next listener first and the previous listener second.
            controls.setPrevNextListeners(this::onNextClick, this::onPreviousClick);



            contactView = findViewById(R.id.contactView);
            contactView.setMovementMethod(LinkMovementMethod.getInstance());
            contactView.setVisibility(GONE);


            Animation in = AnimationUtils.loadAnimation(context,android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(context,android.R.anim.fade_out);

            // Loaded from fade_out but changed below to repeat forever in reverse, so the send
            // button fades in and out until it is clicked.
            Animation pulse = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            statusSwitcher = findViewById(R.id.statusView);
            statusSwitcher.setInAnimation(in);
            statusSwitcher.setOutAnimation(out);
            statusSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(context.getResources().getDimension(R.dimen.media_player_status_size));
                    return textView;
                }
            });
            statusSwitcher.setText(context.getString(R.string.status_loading));


            toolbar = findViewById(R.id.toolbar);
            playToIcon = findViewById(R.id.playTo);
            sendButton = findViewById(R.id.send);
            queueButton = findViewById(R.id.queue);
            stopButton = findViewById(R.id.stopButton);
            downloadButton = findViewById(R.id.downloadHls);

            loadingView = findViewById(R.id.loadingView);


            playToIcon.setOnClickListener(view -> MediaPlayerView.startCast(activity, view));

            pulse.setDuration(1500);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);

            sendButton.startAnimation(pulse);

            sendButton.setOnClickListener(this::onSendClick);
            queueButton.setOnClickListener(this::onQueueClick);
            stopButton.setOnClickListener(this::stopPlayback);
            stopButton.setVisibility(playbackSession.isPlaying() ? VISIBLE : GONE);

            downloadButton.setVisibility(GONE);
            downloadButton.setOnClickListener(this::downloadStream);

            // Keeps the toolbar drawn above the video surface that the inflated layout contains.
            toolbar.bringToFront();

            gestureDetector = new GestureDetector(new PlayerGestureListener());
            setOnTouchListener(this::onTouch);

            videoView.setMediaController(controls);
            videoView.setOnPreparedListener(this);


            videoView.setOnErrorListener(this::onError);

            updateButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finish();
        }
    }

    /**
     * A tap shows the controller.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            controls.show();
            return true;
        }
    }

    /**
     * Saves the current URL as a single file in the public Downloads folder. The response body is
     * handed to DlnaRequestHandler.resolveSource, and the resulting stream is read as a
     * PlaylistStream.
     */
    private class HlsWorker extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                // A random int keeps file names apart and may be negative, for example
                // Downloads/outputHLS-1534.ts.
                String outputFile = root + "/outputHLS"  + new Random().nextInt() + ".ts";
                LOGGER.info("-------Started Writing to " + outputFile);
                OutputStream output = new FileOutputStream(outputFile);
                Request req = new Request.Builder()
                        .url(url)
                        .header("Connection", "Keep-Alive").build();
                Response resp = httpClient.newCall(req).execute();
                DlnaRequestHandler.MediaSource source = new DlnaRequestHandler.MediaSource();
                source.url = url;
                source.stream = resp.body().byteStream();
                source.mimeType = resp.body().contentType().toString();
                source = DlnaRequestHandler.resolveSource(source, httpClient);
                // If the resolved stream is not a PlaylistStream, this cast throws, and the catch
                // below only prints the error, leaving an empty file behind.
                PlaylistStream pstream = (PlaylistStream) source.stream;
                long total = 0;
                // Copies the stream in 2048-byte chunks until read returns -1; total counts the
                // bytes written, so it can be compared with the stream's own counts in the log
                // below.
                while (true) {
                    byte[] buffer = new byte[2048];
                    int bytesRead  = pstream.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) {
                        break;
                    }
                    output.write(buffer, 0, bytesRead);
                    total += bytesRead;
                }
                output.flush();
                output.close();
                LOGGER.info("-------Finished writing to " + outputFile);
                LOGGER.info("Estimated: " + pstream.estimatedLength() + " Actual: " + pstream.getTotalBytes() + " Written: " + total);
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    private void downloadStream(View view) {
        HlsWorker worker = new HlsWorker();
        worker.execute();
    }

    private boolean onError(MediaPlayer player, int what, int extra) {
        LOGGER.severe("Error: what = " + what + " extra = " + extra);

        // The return value tells VideoView whether the error was handled: false after the first,
        // header-changing retry, and true after that.
        return retryPlayback();
    }

    private boolean onTouch(View v, MotionEvent event) {

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Asks the session to stop remote playback; any failure is ignored.
     */
    private void stopPlayback(View ignored) {
        try {
            playbackSession.stop();
        } catch (Exception ex) {
            //Silently eat error
        }
    }

    private void showStatus(String status) {
        if (status == null) {
            statusSwitcher.setText("");
            statusSwitcher.setVisibility(GONE);
        } else {
            // Underscores become spaces, so a key such as LOADING_MEDIA shows as LOADING MEDIA.
            statusSwitcher.setText(status.replace('_', ' '));
            statusSwitcher.setVisibility(VISIBLE);
        }

    }

    private void onQueueClick(View view) {
        addToQueue();
    }

    private void onSendClick(View view) {
        sendButton.clearAnimation();
        sendToDevice();
    }

    private void onPreviousClick(View view) {
        // playIndex ignores indexes outside the container, so previous at index 0 (giving -1) does
        // nothing.
        playIndex(currentIndex - 1);
    }

    private void onNextClick(View view) {
        playIndex(currentIndex + 1);
    }

    void selectSubtitleTrack() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            int track = findTrackIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, tracks);
            // A negative index means no subtitle track is present yet. This is called both from
            // onPrepared and after a subtitle source is added, so whichever happens last selects
            // the track.
            if (track >= 0) {
                mediaPlayer.selectTrack(track);
            } else {
                LOGGER.info("Cannot find text track!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the session fresh from the singleton rather than from cached fields. In a five-item
     * container, next from index 4 gives 5, which fails the size check and returns without any
     * change.
     */
    public void playIndex(int index) {
        try {

            if (DeviceManagerImpl.getInstance() == null) {
                return;
            }
            DeviceStatus session = DeviceManagerImpl.getInstance().getDeviceStatus();
            if (session == null ||
                    (index < 0 ) ||
                    (index >= session.getCurrentContainer().getItems().size())
                    ) {
                return;
            }
            currentIndex = index;
            org.b.a.g.e.c.e item = session.getCurrentContainer().getItems().get(currentIndex);
            String uri = item.getFirstResource().getValue();
            String playlist = null;
            try {
                playlist = MediaUtils.getContainerId(item);
            } catch (Exception ex) {
                Analytics.logException("MediaPlayer", ex);
            }
            // Items whose class is assignable to m are played as video, and all others as audio.
            String type = org.b.a.g.e.c.m.class.isAssignableFrom(item.getClass()) ? "video" : "audio";

            // Album, artist, source name, headers and subtitles are not taken from the item and
            // are passed as null; loop, local and shuffled carry over from the previous item.
            play(uri, item.getTitle(), playlist, null, null, null, loop, local, type.equals("video"), shuffled, null, null);
        } catch (Exception ex) {
            Analytics.logException("MediaPlayer", ex);
        }
    }

    void showStatusAsync(String status) {
        activity.runOnUiThread(() -> {
            showStatus(status);
        });
    }

    public void play(String uri, String uiName, String playlist, String album, String artist, String sourceName, boolean loop, boolean local, boolean video, boolean shuffled, String headers, String subtitles) {
        try {
            if (sourceName != null && sourceName.length() > 0) {
                // Concatenates album and artist even when they are null, giving for example
                // null:null.
                Analytics.logEvent("played", sourceName, album + ":" + artist);
            }


            setLoading(VISIBLE);
            // Cleared so that onPrepared will hide the loading views for this new item.
            started = false;

            this.title = uiName;
            this.containerId = playlist;
            this.album = album;
            this.artist = artist;
            this.sourceName = sourceName;
            this.loop = loop;
            this.local = local;
            this.video = video;
            this.shuffled = shuffled;
            this.subtitleUrl = subtitles;

            this.url = uri;

            DownloadManager downloader = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloader != null && !this.url.contains("googlevideo.com") && url.contains("youtube.com")) {
            }

            // The raw header string is parsed into a fresh map, which replaces the one
            // retryPlayback may have added to for the previous item.
            this.headers = MediaUtils.parseHeaders(headers);
            videoView.setVideoURI(Uri.parse(this.url), this.headers );
            if (subtitleUrl != null) {
                new AsyncTask<Void, Void, InputStream>() {

                    @Override
                    protected InputStream doInBackground(Void... voids) {
                        try {
                            // Fetches the subtitle URL with format=vtt appended as its query, off
                            // the UI thread.
                            URL textUrl = new URL(subtitles + "?format=vtt");
                            return textUrl.openStream();
                        } catch (Exception ex) {
                            Analytics.logException("MediaPlayer", ex);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(InputStream inputStream) {
                        // Runs on the UI thread; a failed fetch returns null and adds no
                        // subtitles.
                        if (inputStream != null) {
                            videoView.addSubtitleSource(inputStream, MediaFormat.createSubtitleFormat("text/vtt", Locale.ENGLISH.getLanguage()));
                            selectSubtitleTrack();
                        }
                    }
                }.execute();
            }
            videoView.requestFocus();
        } catch(Exception ex) {
            Analytics.logException("MediaPlayer", ex);
        }
    }

    /**
     * With deviceRequired false, only a live session is needed. With it true, a local item or a
     * connected device is also needed, and otherwise the user is told there is no device. An
     * exception while checking counts as ready.
     */
    boolean checkReady(boolean deviceRequired) {
        try {
            if (!ensureDevice()) {
                return false;
            }
            if (!deviceRequired) {
                return true;
            }

            if (local || deviceManager.isConnected()) {
                return true;
            } else {
                MediaUtils.notifyNoDevice(context);
                return false;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Caches the manager once, but re-reads the session on every call. Whenever either is null the
     * activity is finished, so a false result also means the screen is closing.
     */
    boolean ensureDevice() {
        if (deviceManager == null) {
            this.deviceManager = DeviceManagerImpl.getInstance();
        }
        if (deviceManager != null) {
            playbackSession = deviceManager.getDeviceStatus();
            if (playbackSession != null) {
                return true;
            }
        }
        //Something wrong here, return
        activity.finish();
        return false;
    }

    void updateButtons() {
        try {
            if (!ensureDevice()) {
                return;
            }

            // The send and play-to buttons show only while a device is selected.
            boolean visible = deviceManager.getSelectedDevice() != null;
            sendButton.setVisibility(visible ? VISIBLE : GONE);
            playToIcon.setVisibility(visible ? VISIBLE : GONE);
        } catch (Exception ex) {
            Analytics.logException("MediaPlayer", ex);
        }
    }

    boolean retryPlayback() {
        try {
            // Shows the controls first, which pauses playback, sets started and starts the hide
            // timer.
            showControls();

            setLoading(GONE);
            //Retry once with identity encoding
            if (!headers.containsKey("Accept-Encoding")) {
                headers.put("Accept-Encoding", "identity;q=1, *;q=0;");
                videoView.setVideoURI(Uri.parse(this.url), this.headers);
                return false;
            }

            if (!ensureDevice()) {
                return false;
            }

            showStatusAsync(context.getString(R.string.error_playing));

            if (deviceManager.getSelectedDevice() != null) {
                sendToDevice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public void addToQueue() {
        if (!checkReady(true)) {
            return;
        }
        // The toast is shown before the queue is updated.
        Toast toast = Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT);
        toast.show();


        QueueContainer queue = QueueContainer.getInstance();
        // A single URL is added as one item with its title, album and artist; an item with a
        // container id adds the whole container.
        if (containerId == null || containerId.length() == 0) {
            queue.addItem(url, org.c.b.c_2.a(title), album, artist);
        } else {
            queue.addContainer(containerId);
        }

        // Switches the session to the queue only when another container was current. The index is
        // size minus 2, so with a queue of three items and one added, size is 4 and index 2 is
        // selected.
        if (playbackSession.getCurrentContainer() != queue) {
            playbackSession.setCurrentContainer(queue);
            playbackSession.selectIndex(queue.getItems().size() - 2);

        }
    }

    public void sendToDevice() {
        if (!checkReady(false)) {
            return;
        }
        DeviceManagerImpl manager = deviceManager;
        if (manager != null) {

            LOGGER.info("Sending and seeking to " + videoView.getCurrentPosition());

            DeviceStatus status = manager.getDeviceStatus();
            // Adds the control listener here only if onAttachedToWindow has not already done so.
            if (!registered) {
                status.addListener(controlListener);
            }

            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);

            boolean success = false;
            if (containerId != null && containerId.length() != 0) {
                // The VideoView position is in milliseconds and is truncated to whole seconds, for
                // example 90500 ms becomes 90.
                success = status.playContainer(getContext(), url, org.c.b.c_2.a(title), videoView.getCurrentPosition() / 1000, containerId);
            } else {
                success = status.playMedia(getContext(), url, org.c.b.c_2.a(title), videoView.getCurrentPosition() / 1000, album, artist, sourceName, loop, headers, videoView.getDuration(), subtitleUrl);
            }
            if (success) {
                showControls();
            } else {
                activity.finish();
            }
        }
    }

    public void showControls() {
        loadingView.setVisibility(GONE);
        statusSwitcher.setVisibility(VISIBLE);
        videoView.pause();
        // A timeout of 0 keeps the controller visible until it is hidden.
        controls.show(0);
        started = true;
        // The null check keeps repeated calls from stacking timers. The field is cleared by the
        // timer itself, after it fires, or when the view is detached.
        if (hideTimer != null) {
            return;
        }
        hideTimer = new Timer();
        // Starts at once and repeats every 3000 ms. Ticks do nothing while local video is not
        // playing; the first tick that finds it playing hides the status and contact views on the
        // UI thread and cancels the timer.
        hideTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                if (!videoView.isPlaying()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        started = false;
                        statusSwitcher.setVisibility(GONE);
                        contactView.setVisibility(GONE);
                    }
                });
                hideTimer.cancel();
                hideTimer = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 0, 3000);

    }

    public VideoView getVideoView() {
        return videoView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        //Register listeners when attached to window.


        if (!registered && playbackSession != null) {
            registered = true;
            playbackSession.addListener(controlListener);
            DeviceManagerImpl.getInstance().addDeviceListener(deviceListener);
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //Unregister listeners and stop the status timer when detached from window
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (playbackSession != null) {
            registered = false;
            playbackSession.removeListener(controlListener);
            if (DeviceManagerImpl.getInstance() != null) {
                DeviceManagerImpl.getInstance().removeDeviceListener(deviceListener);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // When showControls has already run, it has hidden the loading view and shown the status,
        // so that state is left as it is.
        if (!started) {
            setLoading(GONE);
        }

        selectSubtitleTrack();

    }


    void setLoading(int visibility) {
        try {
            // A null loading view means the constructor never inflated the layout, so the activity
            // is closed instead.
            if (loadingView == null && activity != null) {
                activity.finish();
                return;
            }
            loadingView.setVisibility(visibility);
            // The status text is shown and hidden together with the loading spinner.
            statusSwitcher.setVisibility(visibility);
        } catch (Exception ex) {
            Analytics.logException("MediaPlayer", ex);
        }
    }

    public void setOrientation(int orientation) {
        if (toolbar == null) {
            return;
        }
        LayoutParams toolbarParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // In landscape the toolbar sits vertically centred on the right edge and stacks its
        // buttons vertically; in every other orientation it is a horizontal row at the top centre.
        toolbarParams.gravity = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? (Gravity.CENTER_VERTICAL | Gravity.RIGHT) : (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        toolbar.setLayoutParams(toolbarParams);
        toolbar.setOrientation((orientation == Configuration.ORIENTATION_LANDSCAPE) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }
}
