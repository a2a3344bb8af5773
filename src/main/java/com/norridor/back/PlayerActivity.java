/*
 * Plays the video whose address arrives in the intent's "url" extra, using one ExoPlayer set up in
 * one of three ways: a short-buffer looping player for links containing ".ts", "=ts" or ".mdp", a
 * progressive local-file source for "/emulated/" paths, or a plain media item that seeks to a
 * saved position. Player listeners drive error retries, control visibility by playback state, a
 * 10-second position save into the "add" preferences, and ad triggers. Ads are gated through the
 * "Ads" preferences: "adload" allows triggers, and "playoff" holds the earliest epoch millisecond
 * at which _date_time_set may schedule loadAd on the shared Timer. At startup a remote version
 * string is compared with the installed versionName. Orientation changes, picture-in-picture and
 * back presses keep isFullScreen and the player's layout in step.
 */
package com.norridor.back;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Looked up in initialize but not read by the shown code; the visible loading spinner is the
     * local progress_bar found in onCreate.
     */
    private ProgressBar progressbar1;
    /**
     * Preferences file "Ads": holds "adload" ("yes"/"no"), "playoff" (epoch ms as a string) and
     * the one-time "netcafe" flag.
     */
    private SharedPreferences adsPrefs;
    /**
     * Sends the version check; its replies go to _ver_request_listener, keyed by the tag "A" or
     * "B".
     */
    private RequestNetwork ver;
    private RequestNetwork.RequestListener _ver_request_listener;
    private boolean isControllerVisible = false;
    private long controllerShownTime = 0;
    /**
     * Created in onCreate and released in onDestroy, on back press or when the picture-in-picture
     * window closes; every handler below assumes it exists.
     */
    ExoPlayer exoPlayer;
    private MediaItem mediaItem;
    /**
     * Main-looper handler. Retries build their own Handler on the same looper instead of using
     * this one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 1 after a single tap has shown the controller, 0 after one has hidden it; STATE_ENDED resets
     * it to 0.
     */
    private int controllerShown = 0;
    /**
     * Set to 1 at STATE_ENDED and back to 0 when the play/pause button restarts from the start.
     * While it is 1, taps and ad dismissals do not resume playback and the button shows the retry
     * icon.
     */
    private int endplay = 0;
    /**
     * Index 0 to 3 into the resize cycle; only the resize button changes it. The
     * picture-in-picture handler sets the view's resize mode directly without touching this index.
     */
    int resizeMode = 0;
    /**
     * True while the player fills a landscape or picture-in-picture window. It decides whether
     * back and fullscreen presses go to portrait or leave, and blocks swipe-down
     * picture-in-picture.
     */
    boolean isFullScreen = false;
    LinearLayout info_linear;
    TextView exo_title;
    ImageView forward_button;
    ImageView backward_button;
    PlayerView playerView;
    ImageView setting_button;
    ImageView resize_button;
    ImageView play_pause_button;
    ImageView back_button;
    ImageView fullscreen_button;
    ImageView speed_button;
    /**
     * Dialog labels; the chosen index maps in the same order to rates 0.5, 0.75, 1, 1.25 and 1.5.
     */
    String[] speed = { "0.5x", "0.75x", "Normal", "1.25x", "1.5x" };
    /**
     * Guards against opening a second track dialog; the dialog's dismiss listener sets it back to
     * false.
     */
    private boolean isShowingTrackSelectionDialog;
    /**
     * One Timer thread runs both the position-save task and the ad task. Both post their work to
     * the UI thread because the player and views are touched there. onDestroy cancels the timer,
     * which drops every pending task.
     */
    private Timer _timer = new Timer();
    /**
     * The repeating save task now scheduled; each isPlaying change cancels it and installs a new
     * one.
     */
    private TimerTask savePositionTask;
    private GestureDetector gestureDetector;
    private String playingUrl;
    /**
     * Reused for the ACTION_VIEW launch from the update sheet.
     */
    private Intent go = new Intent();
    /**
     * The last one-shot ad task scheduled by _date_time_set; stays null until a call passes its
     * time check.
     */
    private TimerTask adTask;
    private String package_name = "";
    /**
     * Installed versionName, filled in initializeLogic; it keeps its empty start value if that
     * lookup fails.
     */
    private String your_version = "";
    /**
     * Scratch calendar, reset to the current time before each use.
     */
    private Calendar adTime = Calendar.getInstance();
    /**
     * Last path segment of the incoming url, used as the key in the "add" preferences. For a url
     * ending in "/show/ep1.mkv" it is "ep1.mkv", so two files with the same name share one saved
     * position.
     */
    private String resumeKey;
    /**
     * Retries used in the current failure streak; reaching STATE_READY sets it back to 0, so
     * maxRetries limits consecutive attempts, not the total.
     */
    private int retryCount = 0;
    private final int maxRetries = 3;
    /**
     * Used as a 0/1 flag: 1 from STATE_BUFFERING until playback starts again.
     */
    private double buffering = 0;
    /**
     * Ad unit passed to InterstitialAd.load.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String TAG = "AdMobInterstitial";
    /**
     * The most recently loaded interstitial; loadAd shows it as soon as it arrives.
     */
    private InterstitialAd mInterstitialAd;


    /**
     * Builds the player for the incoming url, then wires listeners and controls. The wiring reads
     * mediaItem and playerView, so it must come after the branch that sets them.
     */
    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // initialize must run before initializeLogic, which reads adsPrefs and starts the request
        // on ver, both created in initialize.
        initialize(savedInstanceState);
        initializeLogic();
        // The spinner shown during buffering; the state listener below toggles it against the
        // play/pause button.
        final ProgressBar progress_bar = findViewById(R.id.spin_kit);
        Circle rotating_dots = new Circle();
        progress_bar.setIndeterminateDrawable(rotating_dots);


        // Detects swipe-down for picture-in-picture. dispatchTouchEvent also passes each event to
        // it before normal dispatch.
        gestureDetector = new GestureDetector(this, new GestureListener());
        findViewById(android.R.id.content).setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        // The launching intent must carry a "url" string extra: url.replace below dereferences it.
        String url = getIntent().getStringExtra("url");
        playingUrl = url;
        // The rewritten url is used for network playback. The untouched url is kept for local
        // "/emulated/" paths, which must not be rewritten.
        String rewrittenUrl = url.replace("media.vendor.example/", "media.vendor.example/InternetS/");
        Uri videoUri = Uri.parse(url);
        resumeKey = videoUri.getLastPathSegment();
        // Saved positions are kept here as decimal strings of milliseconds, keyed by resumeKey.
        SharedPreferences resume = getSharedPreferences("add", Activity.MODE_PRIVATE);
        // Set up the DefaultHttpDataSource.Factory with the User-Agent property
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 11; SHIELD Android TV Build/RQ1A.210105.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/114.0.5735.130 Mobile Safari/537.36")
                .setDefaultRequestProperties(new HashMap<String, String>() {{
                    put("User-Agent", "Mozilla/5.0 (Linux; Android 11; SHIELD Android TV Build/RQ1A.210105.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/114.0.5735.130 Mobile Safari/537.36");
                }});

        //Check if the link ha .ts and =ts for ExoPlayer Buffer Setup
        if (rewrittenUrl.contains(".ts") || rewrittenUrl.contains("=ts") || rewrittenUrl.contains(".mdp")) {

            // Builder arguments are min buffer 1000 ms, max buffer 2000 ms, 1000 ms before
            // playback starts and 1000 ms after a rebuffer. Playback starts quickly but keeps
            // little data ahead.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(1000, 2000, 1000, 1000).build();//Custom Buffer duration
            playerView = findViewById(R.id.PlayerView);
            exoPlayer = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(httpDataSourceFactory))
                    .setLoadControl(loadControl).build();

            exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA).build(), true);
            playerView.setPlayer(exoPlayer);

            mediaItem = MediaItem.fromUri(rewrittenUrl);
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            // REPEAT_MODE_ALL with a single item loops it, so this branch neither saves a finished
            // position nor seeks to a stored one.
            exoPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ALL);
            exoPlayer.play();

        } else {

            playerView = findViewById(R.id.PlayerView);
            exoPlayer = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(httpDataSourceFactory))
                    .build();

            playerView.setPlayer(exoPlayer);
            // Local paths are read through a progressive source on DefaultDataSource rather than
            // the HTTP factory, from the unrewritten url, and start from the beginning.
            if (url.contains("/emulated/")) {

                DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(this);
                mediaItem = MediaItem.fromUri(url);
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory)
                        .createMediaSource(mediaItem);
                exoPlayer.setMediaSource(mediaSource);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.play();

            } else {

                mediaItem = MediaItem.fromUri(rewrittenUrl);
                exoPlayer.setMediaItem(mediaItem);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
                // The stored value is parsed as a double and cast to int milliseconds, so "125000"
                // seeks to 2 min 5 s. STATE_ENDED stores "0", so a finished video reopens at the
                // start.
                if (resume.contains(resumeKey)) {
                    exoPlayer.seekTo((int) Double.parseDouble(resume.getString(resumeKey, "")));
                }
                exoPlayer.play();
            }
            // The second argument true lets the player manage audio focus, pausing when another
            // app takes it.
            exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA).build(), true);
        }
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Get current position and MediaItem safely
                long currentPositionTemp = exoPlayer.getCurrentPosition();
                // Captured at failure time so a retry replays the same item from where it stopped.
                MediaItem mediaItemTemp = exoPlayer.getCurrentMediaItem();

                // Only HTTP 500 or 503, or any other IOException cause, counts as recoverable, up to
                // maxRetries times in a row. Everything else leaves the controller up and stops.
                if (isRecoverable(error) && mediaItemTemp != null && retryCount < maxRetries) {
                    retryCount++;
                    scheduleRetry(mediaItemTemp, currentPositionTemp);
                    playerView.hideController();  // Hide controller during retry
                } else {
                    Log.e("PlayerErrorHandler", "Fatal error or no media item. Not retrying.");
                    playerView.showController(); // Show controller in case of fatal errors
                }
            }

            // Posts on the main looper 1000 ms later; re-sets the item, prepares it, seeks to the
            // captured position and plays.
            private void scheduleRetry(MediaItem mediaItem, long position) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                    exoPlayer.seekTo(position);
                    exoPlayer.play();
                }, 1000);
            }

            // InvalidResponseCodeException is itself an IOException, so it is tested first. A 404
            // returns false, a 503 returns true, and a socket timeout returns true through the
            // last line.
            private boolean isRecoverable(PlaybackException error) {
                Throwable cause = error.getCause();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    return status == 500 || status == 503;
                }
                return cause instanceof IOException;
            }
        });
        // Get the file name from the media item URI
        Uri uri = mediaItem.localConfiguration.uri;
        String fileName = "Unknown";
        if (uri != null) {
            fileName = uri.getLastPathSegment();
        }
        // Remove the extension from the file name
        if (fileName != null && fileName.contains(".")) {
            // Cuts at the last dot only: "ep1.mkv" becomes "ep1" and "archive.tar.gz" becomes
            // "archive.tar"; a name without a dot stays as it is.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }


        // These controls belong to the PlayerView's controller layout, hence the lookups on
        // playerView and not on the activity.
        back_button = playerView.findViewById(R.id.exo_back);
        setting_button = playerView.findViewById(R.id.exo_quality_setting);
        resize_button = playerView.findViewById(R.id.exo_resize);
        speed_button = playerView.findViewById(R.id.exo_speed);
        forward_button = playerView.findViewById(R.id.exo_forward);
        backward_button = playerView.findViewById(R.id.exo_backward);
        play_pause_button = playerView.findViewById(R.id.exo_play_pause_button);

        fullscreen_button = playerView.findViewById(R.id.exo_full);
        info_linear = playerView.findViewById(R.id.LinerPro);
        exo_title = playerView.findViewById(R.id.exo_title);
        exo_title.setText(fileName);

        // Handles taps on the video itself. Single taps toggle the controller and double taps
        // seek.
        GestureDetector gestureDet = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // controllerShown tracks whether the last tap showed the controller. A tap that
                // hides it also resumes a paused video, unless playback has ended.
                if (controllerShown == 1) {
                    controllerShown = 0;
                    playerView.hideController();
                    if (!exoPlayer.isPlaying() && endplay != 1) {

                        exoPlayer.play();
                        play_pause_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.pause));
                    }
                } else {
                    controllerShown = 1;
                    playerView.showController();

                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Splits the view at its horizontal middle: a double tap at x below width/2 seeks
                // back, anything else seeks forward. Both are clamped, so 4000 ms minus 10000
                // gives 0.
                if (event.getX() < playerView.getWidth() / 2) {
                    // Double tap on left side, seek backward by 10 seconds
                    exoPlayer.seekTo(Math.max(exoPlayer.getCurrentPosition() - 10000, 0));
                } else {
                    // Double tap on right side, seek forward by 10 seconds
                    exoPlayer.seekTo(Math.min(exoPlayer.getCurrentPosition() + 10000, exoPlayer.getDuration()));
                }
                // Hide the player controller after seeking
                playerView.hideController();
                return true;

            }


        });
        // Ensure playerView and setUseController(true) for showing controller
        playerView.setControllerAutoShow(false);
        // With auto-show off, the controller does not pop up by itself on state changes; it
        // appears only through taps and the explicit show and hide calls in this class.
        playerView.setUseController(true);
        // Set touch listener
        playerView.setOnTouchListener((v, event) -> {
            gestureDet.onTouchEvent(event);
            // Returning true keeps PlayerView's own tap toggle from running, so controller
            // visibility follows controllerShown alone.
            return true;
        });
        // Picks a rate from a list dialog. The index `which` follows the order of the speed array,
        // and pitch follows the rate because only speed is passed.
        speed_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
                dialog.setTitle("Set Speed");
                dialog.setItems(speed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(0.5f));
                        }
                        if (which == 1) {
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(0.75f));
                        }
                        if (which == 2) {
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(1f));
                        }
                        if (which == 3) {
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(1.25f));
                        }
                        if (which == 4) {
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(1.5f));
                        }
                    }
                });
                dialog.show();
            }
        });
        // action20, action60 and action80 live in this one listener and are never reset, so each
        // milestone can fire at most once while the activity lives.
        exoPlayer.addListener(new Player.Listener() {
            boolean action20 = false;
            boolean action60 = false;
            boolean action80 = false;

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // A successful prepare ends the failure streak, giving the next error a fresh
                    // budget of maxRetries.
                    retryCount = 0;
                    speed_button.setVisibility(View.VISIBLE);
                    back_button.setVisibility(View.VISIBLE);
                    setting_button.setVisibility(View.VISIBLE);
                    resize_button.setVisibility(View.VISIBLE);
                    forward_button.setVisibility(View.VISIBLE);
                    backward_button.setVisibility(View.VISIBLE);
                    info_linear.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);
                    play_pause_button.setVisibility(View.VISIBLE);
                    // Captured when the state becomes ready. If the duration is not yet known it
                    // is not positive and the milestone checks below never fire.
                    final long duration = exoPlayer.getDuration(); // Total duration of the media
                    exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                        @Override
                        public void onEvents(@NonNull Player player, @NonNull Events events) {
                            // For a 600000 ms video the milestones fall at 120000, 360000 and
                            // 480000 ms. Each fires only if "adload" is "yes" at that moment, and
                            // _date_time_set then applies its own time gate.
                            if (duration > 0) {
                                long currentPosition = player.getCurrentPosition();

                                // Check if we've reached 20% of the duration
                                if (!action20 && currentPosition >= duration * 0.2) {
                                    action20 = true;
                                    if ("yes".equals(adsPrefs.getString("adload", ""))) {
                                        _date_time_set();
                                    }
                                }

                                // Check if we've reached 60% of the duration
                                if (!action60 && currentPosition >= duration * 0.6) {
                                    action60 = true;
                                    if ("yes".equals(adsPrefs.getString("adload", ""))) {
                                        _date_time_set();
                                    }
                                }

                                // Check if we've reached 80% of the duration
                                if (!action80 && currentPosition >= duration * 0.8) {
                                    action80 = true;
                                    if ("yes".equals(adsPrefs.getString("adload", ""))) {
                                        _date_time_set();
                                    }
                                }
                            }
                        }
                    });
                } else if (playbackState == Player.STATE_ENDED) {
                    // At the end the activity goes back to portrait and leaves only the play/pause
                    // button, showing the retry icon, on the controller.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) playerView.getLayoutParams();
                    params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerView.setLayoutParams(params2);

                    fullscreen_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.fullscreenclose));
                    controllerShown = 0;
                    endplay = 1;
                    isFullScreen = false;
                    speed_button.setVisibility(View.GONE);
                    setting_button.setVisibility(View.GONE);
                    resize_button.setVisibility(View.GONE);
                    forward_button.setVisibility(View.GONE);
                    backward_button.setVisibility(View.GONE);
                    info_linear.setVisibility(View.GONE);
                    playerView.showController();
                    progress_bar.setVisibility(View.GONE);
                    play_pause_button.setVisibility(View.VISIBLE);
                    play_pause_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.retry));

                    // commit writes synchronously, so the reset to "0" is stored before anything
                    // else happens.
                    resume.edit().putString(resumeKey, "0").commit();

                } else if (playbackState == Player.STATE_BUFFERING) {
                    // Marks that the stop which follows comes from buffering, so the pause handler
                    // below does not count it as a user pause.
                    buffering = 1;
                    progress_bar.setVisibility(View.VISIBLE);
                    play_pause_button.setVisibility(View.INVISIBLE);
                    play_pause_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.pause));

                } else {
                    // Reached for STATE_IDLE, for example after exoPlayer.stop from the version
                    // check or before a retry prepares again.
                    progress_bar.setVisibility(View.GONE);
                    play_pause_button.setVisibility(View.VISIBLE);
                }
            }
        });
        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Each isPlaying change replaces the task repeating every 10 s. It saves the
                // position only if the isPlaying value it captured was true.
                if (savePositionTask != null) {
                    savePositionTask.cancel();
                }
                // The task keeps the isPlaying value from the moment of this change: a task made
                // on a stop fires every 10 s and saves nothing until the next change replaces it.
                savePositionTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer calls run on its own thread; ExoPlayer must be queried on the
                        // thread it was built on, so the read and save are posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (isPlaying) {
                                    resume.edit().putString(resumeKey, String.valueOf(exoPlayer.getCurrentPosition())).commit();

                                }
                            }
                        });
                    }
                };
                // First run 10 s after the change, then every 10 s at a fixed rate; a pause within
                // 10 s of starting saves nothing.
                _timer.scheduleAtFixedRate(savePositionTask, 10000, 10000);
                // Keep the screen on when playing
                if (isPlaying) {
                    try {
                        // adTask is null until _date_time_set has scheduled something, so the
                        // catch absorbs that case. Playing again drops a pending ad load.
                        adTask.cancel();
                    } catch (Exception e) {
                    }
                    buffering = 0;
                    // Keeps the display awake only while frames are advancing; the else branch
                    // releases it.
                    playerView.setKeepScreenOn(true);

                } else {
                    // Allow screen to turn off when not playing
                    playerView.setKeepScreenOn(false);
                    // buffering is 1 after a buffering state and back to 0 once playback runs. Only
                    // a stop seen while buffering is 0 counts as a pause that may trigger an ad.
                    if (0 == buffering) {
                        if ("yes".equals(adsPrefs.getString("adload", ""))) {
                            _date_time_set();
                        }
                    }
                }
            }
        });
        resize_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses cycle FILL, FIXED_HEIGHT, ZOOM, FIT. resizeMode holds the mode the next
                // press leaves, and 0 means FIT is showing.
                if (resizeMode == 0) {
                    playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    resizeMode = 1;
                } else if (resizeMode == 1) {
                    playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                    resizeMode = 2;
                } else if (resizeMode == 2) {
                    playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    resizeMode = 3;
                } else if (resizeMode == 3) {
                    playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    resizeMode = 0;
                }
            }
        });
        setting_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early while a dialog is already up, or when
                // TrackSelectionDialog.willHaveContent reports false for the player.
                if (isShowingTrackSelectionDialog
                        || !TrackSelectionDialog.willHaveContent(exoPlayer)) {
                    return;
                }
                isShowingTrackSelectionDialog = true;
                TrackSelectionDialog trackSelectionDialog =
                        TrackSelectionDialog.createForPlayer(
                                exoPlayer,
                                /* onDismissListener= */ dismissedDialog -> isShowingTrackSelectionDialog = false);
                trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
            }
        });
        play_pause_button.setOnClickListener(v -> {
            // After the end, the button replays from 0 and clears endplay. Otherwise it flips
            // playWhenReady and sets the icon from the new value: pause icon while playing, play
            // icon while paused.
            if (endplay == 1) {
                endplay = 0;
                exoPlayer.seekTo(0);
                exoPlayer.play();
                back_button.setVisibility(View.INVISIBLE);
            } else {
                exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
                play_pause_button.setImageResource(exoPlayer.getPlayWhenReady() ? R.drawable.pause : R.drawable.play);
            }
        });
        forward_button.setOnClickListener(v -> exoPlayer.seekTo(exoPlayer.getCurrentPosition() + 10000));
        backward_button.setOnClickListener(v -> {
            // Clamped at the start: at 7000 ms it seeks to 0, at 25000 ms to 15000.
            if (exoPlayer.getCurrentPosition() - 10000 < 0) {
                exoPlayer.seekTo(0);
            } else {
                exoPlayer.seekTo(exoPlayer.getCurrentPosition() - 10000);
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen this only asks for portrait; onConfigurationChanged then restores
                // the layout and clears isFullScreen. Otherwise it closes the activity.
                if (isFullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    PlayerActivity.this.finish();
                }
            }
        });
        fullscreen_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only requests an orientation; the icon, system UI and isFullScreen change in
                // onConfigurationChanged. Android calls that only when the activity declares it
                // handles orientation changes, and otherwise recreates the activity.
                if (isFullScreen) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                }
            }
        });


    }

    /**
     * Sets up the "Ads" preferences, the request helper and the version-check listener that
     * initializeLogic fires.
     */
    private void initialize(Bundle savedInstanceState) {

        progressbar1 = findViewById(R.id.progressbar1);
        adsPrefs = getSharedPreferences("Ads", Activity.MODE_PRIVATE);
        ver = new RequestNetwork(this);
        _ver_request_listener = new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> responseHeaders) {
                try {
                    // Versions are compared as decimal numbers, so "4.1" beats "4.0" but "1.10"
                    // reads as 1.1, below "1.9". A non-numeric response, or an empty your_version,
                    // throws and is ignored. A newer version shows the update sheet and stops
                    // playback, unless the activity is already finishing.
                    if (Double.parseDouble(response) > Double.parseDouble(your_version) && !isFinishing()) {
                        _update_available();
                        exoPlayer.stop();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onErrorResponse(String tag, String message) {
                // A failed request to the first address is retried once against the second address.
                if ("A".equals(tag)) {
                    // The second request is tagged "B", and a "B" failure is not retried, so at
                    // most two attempts are made.
                    ver.startRequestNetwork(RequestNetworkController.GET, "http://mirror.vendor.example/app/ver4.txt", "B", _ver_request_listener);
                }
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // Update the current intent
        String newLink = intent.getStringExtra("url");
        // A new intent restarts the activity only when its url differs from playingUrl. A null url
        // leaves the current playback running.
        if (newLink != null && !newLink.equals(playingUrl)) {
            // The new intent's url reaches the fresh instance through onCreate; this instance
            // finishes and its player is released in onDestroy.
            finish();
            startActivity(intent);
        }

    }

    private void initializeLogic() {
        package_name = "com.norridor.back";
        // Reads this package's own versionName for the comparison in _ver_request_listener; a
        // failed lookup is only shown as a toast.
        try {
            your_version = getPackageManager().getPackageInfo(package_name, PackageManager.GET_ACTIVITIES).versionName;
        } catch (Exception ex) {
            showMessage(ex.toString());
        }
        // On API 28 and later, video can draw into the display cutout area on the short edges in
        // landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Runs once per install: "netcafe" stays "yes" afterwards. Setting "playoff" five minutes
        // in the past lets the first _date_time_set pass its time check.
        if (!"yes".equals(adsPrefs.getString("netcafe", ""))) {
            adTime = Calendar.getInstance();
            adTime.add(Calendar.MINUTE, -5);
            adsPrefs.edit().putString("playoff", String.valueOf(adTime.getTimeInMillis())).commit();
            adsPrefs.edit().putString("netcafe", "yes").commit();
        }
        ver.startRequestNetwork(RequestNetworkController.GET, "http://primary.vendor.example/app/ver4.txt", "A", _ver_request_listener);
        // Starts each activity with ad triggers enabled; picture-in-picture turns them off and
        // back on.
        adsPrefs.edit().putString("adload", "yes").commit();
        // May schedule an ad 500 ms after startup if the "playoff" time has already passed.
        _date_time_set();
    }

    private void loadAd() {
        // Loading is asynchronous. On success the ad is shown at once and playback pauses; a load
        // failure leaves playback untouched.
        InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                // Show the interstitial ad
                mInterstitialAd.show(PlayerActivity.this);
                // Pausing makes playWhenReady false, so the next line sets the play icon.
                exoPlayer.pause();
                play_pause_button.setImageResource(exoPlayer.getPlayWhenReady() ? R.drawable.pause : R.drawable.play);

                // Set callbacks
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed
                        if (endplay == 1) {
                            // A finished video stays stopped with the retry icon; otherwise
                            // playback resumes after the ad. The failure callback below does the
                            // same.
                            play_pause_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.retry));
                        } else {
                            exoPlayer.play();
                            play_pause_button.setImageResource(exoPlayer.getPlayWhenReady() ? R.drawable.pause : R.drawable.play);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Called when ad fails to show.
                        if (endplay == 1) {
                            play_pause_button.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.retry));
                        } else {
                            exoPlayer.play();
                            play_pause_button.setImageResource(exoPlayer.getPlayWhenReady() ? R.drawable.pause : R.drawable.play);
                        }
                    }
                });
            }

            // Nothing happens on failure, and "playoff" has already been moved 15 minutes ahead by
            // the task that called loadAd.
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to the swipe detector before normal dispatch; its result is ignored, so
        // views still get every event.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void enterPipMode() {
        Log.d("Gesture", "Swipe down detected");
        // Swipe-down opens picture-in-picture only in portrait while playing and on API 26 or
        // later; otherwise nothing happens.
        if (!isFullScreen && exoPlayer.isPlaying()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Rational ratio = new Rational(16, 9);
                PictureInPictureParams pipParams = new PictureInPictureParams.Builder().setAspectRatio(ratio).build();
                enterPictureInPictureMode(pipParams);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both branches make the player fill its parent. A 200 dp height is set only by
        // onBackPressed and on leaving picture-in-picture.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreen_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreenopen));
            // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
            // for a moment.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(params);
            isFullScreen = true;
        } else {
            fullscreen_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreenclose));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // UNSPECIFIED releases the portrait request made by the buttons, so the device may
            // rotate freely again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(params);
            isFullScreen = false;

        }
    }

    @Override
    public void onUserLeaveHint() {

        // Pressing Home while playing moves to picture-in-picture on API 26 and later; older
        // versions pause instead. Nothing happens when playback is already stopped.
        if (exoPlayer.isPlaying()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Rational ratio = new Rational(16, 9);
                PictureInPictureParams pipParams = new PictureInPictureParams.Builder().setAspectRatio(ratio).build();
                enterPictureInPictureMode(pipParams);
            } else {
                exoPlayer.pause();
            }
        }

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration config) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config);
        // Entering picture-in-picture hides the controller and sets "adload" to "no", so
        // milestones and pauses schedule no ads in the small window.
        if (isInPictureInPictureMode) {
            playerView.hideController();//Hide Controller before PIP
            adsPrefs.edit().putString("adload", "no").commit();
            playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL);
            fullscreen_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreenopen));
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Enter Immersive Mode (Full-Screen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) playerView.getLayoutParams();
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(params2);
            isFullScreen = true;
        } else {
            // Leaving restores "adload" to "yes", the FIT mode and a 200 dp player height; at
            // density 2.75 that is 550 px.
            adsPrefs.edit().putString("adload", "yes").commit();
            playerView.showController();//Show Controller after PIP
            playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
            fullscreen_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreenclose));
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) playerView.getLayoutParams();
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
            playerView.setLayoutParams(params2);
            isFullScreen = false;

        }

        // When the window is closed rather than expanded, the activity is left stopped in CREATED
        // instead of returning to the foreground. The player is then released and the task
        // removed.
        if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {

            // When the user closes activity
            exoPlayer.release();//Release Exoplayer when user close PIP Window
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing after super.onDestroy still works because the player belongs to this object.
        // Cancelling the Timer ends both the save and the ad tasks.
        exoPlayer.release();//Release Exoplayer before onDestroy
        _timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back in fullscreen restores the portrait layout, with the player 200 dp tall.
        if (isFullScreen) {
            fullscreen_button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fullscreenclose));
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) playerView.getLayoutParams();
            params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params2.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
            playerView.setLayoutParams(params2);
            isFullScreen = false;
        } else {
            // Outside fullscreen, back moves playback into picture-in-picture while playing on API
            // 26 and later. Otherwise it leaves normally, releases the player and drops any
            // pending ad task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (exoPlayer.isPlaying()) {
                    Rational ratio = new Rational(16, 9);
                    PictureInPictureParams pipParams = new PictureInPictureParams.Builder().setAspectRatio(ratio).build();
                    enterPictureInPictureMode(pipParams);
                } else {
                    super.onBackPressed();
                    exoPlayer.release();
                    if (adTask != null) {
                        adTask.cancel();
                    }
                }
            } else {
                super.onBackPressed();
                exoPlayer.release();
                if (adTask != null) {
                    adTask.cancel();
                }
            }
        }
    }

    /**
     * Recognises a downward fling for picture-in-picture.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are raw pixels and pixels per second, not scaled by screen density.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true on down is needed for the detector to go on and report onFling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(@NonNull MotionEvent event1, @NonNull MotionEvent event2, float velocityX, float velocityY) {
            // Flings that start more than 800 px from the top are ignored.
            if (event1.getY() > 800) {
                return false;
            } else {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // Needs a mostly vertical, downward move longer than 100 px at more than 100 px/s.
                // For example diffY 300, diffX 40 and velocityY 1200 passes, while diffY -300
                // (upward) does not.
                if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD && diffY > 0) {
                    // Swipe down detected
                    enterPipMode();
                    return true;
                }

                return false;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // adTask may still be null here, and the catch covers that. Leaving the screen drops a
            // pending ad load.
            adTask.cancel();
        } catch (Exception e) {
        }
    }

    public void _update_available() {
        // Update prompt. Cancelable is set false right after show, so neither back nor an outside
        // tap dismisses it.
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View updateview = getLayoutInflater().inflate(R.layout.update, null);
        dialog.setContentView(updateview);
        // Clears the sheet container's default background so linear_bg's own drawable is what
        // shows.
        dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        dialog.show();
        dialog.setCancelable(false);
        final Button button1 = updateview.findViewById(R.id.button1);
        final Button button2 = updateview.findViewById(R.id.button2);
        final LinearLayout linear_bg = updateview.findViewById(R.id.linear_bg);
        final ImageView imageview1 = updateview.findViewById(R.id.imageview1);

        // button1 closes the player; button2 opens the update page and leaves the sheet in place.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go.setAction(Intent.ACTION_VIEW);
                go.setData(Uri.parse("https://updates.vendor.example"));
                startActivity(go);
            }
        });
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(Color.parseColor("#37474f"));
        d.setCornerRadius(0);
        linear_bg.setBackground(d);
        imageview1.setElevation(5);
        android.graphics.drawable.GradientDrawable button1Background = new android.graphics.drawable.GradientDrawable();
        button1Background.setColor(Color.parseColor("#b0bec5"));
        button1Background.setCornerRadius(6);
        button1.setBackground(button1Background);
        button1.setElevation(1);
        android.graphics.drawable.GradientDrawable button2Background = new android.graphics.drawable.GradientDrawable();
        button2Background.setColor(Color.parseColor("#b0bec5"));
        button2Background.setCornerRadius(6);
        button2.setBackground(button2Background);
        button2.setElevation(1);
    }

    /**
     * Schedules an ad only when the current time is at or past "playoff". initializeLogic writes
     * "playoff" on first run, before any call here.
     */
    public void _date_time_set() {
        adTime = Calendar.getInstance();
        // Compares epoch milliseconds as doubles. If "playoff" is 7 minutes in the past the check
        // passes, and if it is 3 minutes ahead nothing is scheduled.
        if (!(adTime.getTimeInMillis() < Double.parseDouble(adsPrefs.getString("playoff", "")))) {
            adTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // "playoff" moves 15 minutes ahead only when the task runs, so
                            // triggers in the next 15 minutes are skipped. A pause or onPause
                            // within the 500 ms delay cancels the task, and "playoff" then stays
                            // unchanged.
                            loadAd();
                            adTime = Calendar.getInstance();
                            adTime.add(Calendar.MINUTE, 15);
                            adsPrefs.edit().putString("playoff", String.valueOf(adTime.getTimeInMillis())).commit();
                        }
                    });
                }
            };
            // A one-shot task 500 ms later on the shared Timer.
            _timer.schedule(adTask, 500);
        }
    }

    @Deprecated
    public void showMessage(String _s) {
        Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    public int getLocationX(View _v) {
        int _location[] = new int[2];
        _v.getLocationInWindow(_location);
        return _location[0];
    }

    @Deprecated
    public int getLocationY(View _v) {
        int _location[] = new int[2];
        _v.getLocationInWindow(_location);
        return _location[1];
    }

    @Deprecated
    public int getRandom(int _min, int _max) {
        Random random = new Random();
        // Both bounds are inclusive: min 3 and max 5 gives nextInt(3) + 3, so 3, 4 or 5.
        return random.nextInt(_max - _min + 1) + _min;
    }

    @Deprecated
    public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
        ArrayList<Double> _result = new ArrayList<Double>();
        // The sparse array can also hold positions that were unchecked; only entries whose value
        // is true are added, as doubles.
        SparseBooleanArray _arr = _list.getCheckedItemPositions();
        for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
            if (_arr.valueAt(_iIdx))
                _result.add((double) _arr.keyAt(_iIdx));
        }
        return _result;
    }

    @Deprecated
    public float getDip(int _input) {
        // Converts dp to pixels for this display: 16 dp at density 2.0 gives 32.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
    }

    @Deprecated
    public int getDisplayWidthPixels() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Deprecated
    public int getDisplayHeightPixels() {
        return getResources().getDisplayMetrics().heightPixels;
    }

}
