/*
 * Robolectric tests that launch PlayerActivity with a url extra and check what it does with it:
 * the address it plays and its title, resuming and periodic saving of the position, the on-screen
 * buttons, touch gestures, the speed, resize and quality dialogs, orientation and
 * picture-in-picture, retrying after playback errors, gating of interstitial ads, and the version
 * check. Every launch goes through open, which first closes the previous activity, so only one
 * controller and one player are alive at a time. play first sets an ad state that is not yet due,
 * then waits for the player to be ready. Tests both seed and read two preference files, Ads and
 * add, which the activity also uses, and they rely on host, files, temp, run and runUntil from
 * HostedTest.
 */
package com.norridor.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends HostedTest {
    /**
     * Address most tests play. Its file name, clip.mkv, is the key for the saved position in the
     * add preferences, and clip becomes the title.
     */
    private static final String CLIP = "http://media.vendor.example/clip.mkv";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ad timing state: netcafe, playoff (a time in epoch milliseconds, kept as text) and adload.
     */
    private final SharedPreferences ads = app.getSharedPreferences("Ads", 0);
    /**
     * Saved playback positions in milliseconds, kept as text and keyed by file name; the activity
     * writes 0 once the clip ends.
     */
    private final SharedPreferences resume = app.getSharedPreferences("add", 0);
    private ActivityController<PlayerActivity> controller;

    /** A returning user whose next interstitial is not due yet. */
    private void noAdDue() {
        // commit writes before it returns, so both values are in place when the activity is built.
        // A playoff one hour (3600000 ms) past now keeps the interstitial from being due; the
        // gating test sets it to 0 to make one due.
        ads.edit().putString("netcafe", "yes").putString("playoff", String.valueOf(System.currentTimeMillis() + 3600000)).commit();
    }

    private PlayerActivity open(String url) {
        // Closing first keeps a single activity and player alive, so a test may call play twice.
        close();
        // setup() runs create, start, postCreate, resume and visible before it returns.
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", url)).setup();
        return controller.get();
    }

    private PlayerActivity play(String url) throws InterruptedException {
        noAdDue();
        PlayerActivity activity = open(url);
        // Fails the test unless the player reaches STATE_READY within the 5000 ms given to
        // runUntil.
        assertTrue(runUntil(() -> activity.exoPlayer.getPlaybackState() == Player.STATE_READY, 5000));
        return activity;
    }

    @After
    public void close() {
        // The isDestroyed check makes a second call do nothing, such as the one from @After after
        // a test has already closed the activity itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static int icon(ImageView view) {
        // Robolectric records which resource a drawable was inflated from, so icons are compared
        // by their R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends DOWN and UP events in turn at x, half-way down the view, each at start plus the given
     * offset in ms. Offsets 0, 50 make one 50 ms tap; offsets 0, 50, 150, 200 make two taps whose
     * downs are 150 ms apart.
     */
    private static void touch(View view, float x, long... times) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < times.length; i++) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + times[i], action, x, view.getHeight() / 2f, 0));
        }
    }

    @Test
    public void networkUrlPlaysFromRewrittenAddressWithTitle() throws Exception {
        PlayerActivity activity = play(CLIP);
        // The activity inserts an InternetS segment before the file name and shows the name
        // without its extension as the title.
        assertEquals("http://media.vendor.example/InternetS/clip.mkv", activity.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("clip", ((TextView) activity.findViewById(R.id.exo_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.speed_button.getVisibility());
        assertEquals(Player.REPEAT_MODE_OFF, activity.exoPlayer.getRepeatMode());
        View spinner = activity.findViewById(R.id.spin_kit);
        // Stores the spinner's visibility while buffering and its negation in any other state.
        // View.VISIBLE is 0 and View.GONE is 8, so a spinner that shows while buffering and hides
        // once ready gives 0, then -8.
        List<Integer> spinnerByState = new ArrayList<>();
        activity.exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                spinnerByState.add(state == Player.STATE_BUFFERING ? spinner.getVisibility() : -spinner.getVisibility());
            }
        });
        // A seek makes the player buffer again, which gives one BUFFERING and one READY change to
        // record.
        activity.exoPlayer.seekTo(1000);
        assertTrue(runUntil(() -> activity.exoPlayer.getPlaybackState() == Player.STATE_READY, 3000));
        assertEquals(Arrays.asList(View.VISIBLE, -View.GONE), spinnerByState);
    }

    @Test
    public void streamUrlsRepeat() throws Exception {
        // A ?format=ts address repeats all, while the plain clip does not repeat.
        assertEquals(Player.REPEAT_MODE_ALL, play(CLIP + "?format=ts").exoPlayer.getRepeatMode());
    }

    @Test
    public void localFilePlaysFromStorage() throws Exception {
        // A path under storage/emulated/0 is played as a local file; the served clip is copied
        // there so it plays from disk.
        Path clip = temp.newFolder("storage", "emulated", "0").toPath().resolve("clip.mkv");
        Files.copy(files.resolve("media.vendor.example/InternetS/clip.mkv"), clip);
        PlayerActivity activity = play(clip.toString());
        assertEquals("clip", activity.exo_title.getText().toString());
    }

    @Test
    public void resumesAtSavedPositionAndStoresZeroAtEnd() throws Exception {
        // The value is milliseconds as text under the file name; the activity seeks there on
        // start.
        resume.edit().putString("clip.mkv", "58000").commit();
        PlayerActivity activity = play(CLIP);
        assertTrue(activity.exoPlayer.getCurrentPosition() >= 58000);
        assertTrue(runUntil(() -> activity.exoPlayer.getPlaybackState() == Player.STATE_ENDED, 5000));
        assertEquals("0", resume.getString("clip.mkv", ""));
        // No save may change the 0 during the 10 s after the end, so the saving task must stop
        // once the clip ends.
        assertFalse("the task from before the end saves no more", runUntil(() -> !"0".equals(resume.getString("clip.mkv", "")), 10000));
    }

    @Test
    public void savesPositionEveryTenSeconds() throws Exception {
        // The ts address repeats, so playback never ends and the periodic save keeps running.
        play(CLIP + "?format=ts");
        // 11000 ms leaves room for one ten-second save period.
        assertTrue(runUntil(() -> !resume.getString("clip.mkv", "0").equals("0"), 11000));
        // A marker that any later save would overwrite; 10500 ms runs past one more period after
        // the close.
        resume.edit().putString("clip.mkv", "left").commit();
        close();
        run(10500);
        assertEquals("nothing saved after the player closed", "left", resume.getString("clip.mkv", ""));
    }

    @Test
    public void buttonsPauseSeekAndReplay() throws Exception {
        PlayerActivity activity = play(CLIP);
        activity.play_pause_button.performClick();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
        assertEquals(R.drawable.play, icon(activity.play_pause_button));
        activity.play_pause_button.performClick();
        assertTrue(activity.exoPlayer.getPlayWhenReady());
        assertEquals(R.drawable.pause, icon(activity.play_pause_button));
        activity.backward_button.performClick();
        // Playback has only just started, so a step back clamps at 0 instead of going negative.
        assertEquals(0, activity.exoPlayer.getCurrentPosition());
        activity.forward_button.performClick();
        assertTrue(activity.exoPlayer.getCurrentPosition() >= 10000);
        // Seeks near the end so the clip ends within the wait; the button then shows retry, and a
        // click starts again from the beginning.
        activity.exoPlayer.seekTo(59500);
        assertTrue(runUntil(() -> activity.exoPlayer.getPlaybackState() == Player.STATE_ENDED, 3000));
        assertEquals(R.drawable.retry, icon(activity.play_pause_button));
        activity.play_pause_button.performClick();
        assertTrue(runUntil(() -> activity.exoPlayer.isPlaying(), 3000));
        assertTrue(activity.exoPlayer.getCurrentPosition() < 2000);
    }

    @Test
    public void tapsToggleControllerDoubleTapsSeekAndSwipeDownEntersPip() throws Exception {
        // Starting at 2 s lets a double tap on the left land under 1 s and one on the right land
        // at 12 s, past the 10 s the test checks.
        resume.edit().putString("clip.mkv", "2000").commit();
        PlayerActivity activity = play(CLIP);
        View view = activity.playerView;
        touch(view, 10, 0, 50);
        // 400 ms is longer than Android's 300 ms double-tap timeout, so the tap counts as a single
        // tap before the check.
        run(400);
        assertTrue(view.isShown() && activity.playerView.isControllerFullyVisible());
        // While paused, a single tap hides the controller and resumes playback.
        activity.exoPlayer.pause();
        touch(view, 10, 0, 50);
        run(400);
        assertFalse(activity.playerView.isControllerFullyVisible());
        assertTrue(activity.exoPlayer.getPlayWhenReady());
        // A double tap near the left edge seeks back.
        touch(view, 10, 0, 50, 150, 200);
        assertTrue(activity.exoPlayer.getCurrentPosition() < 1000);
        // A double tap 10 px from the right edge seeks forward.
        touch(view, view.getWidth() - 10, 0, 50, 150, 200);
        assertTrue(activity.exoPlayer.getCurrentPosition() >= 10000);

        // play closes the first activity and launches a fresh one for the swipe.
        PlayerActivity swiped = play(CLIP);
        long now = SystemClock.uptimeMillis();
        // A 400 px drag down, from y 100 to 500 in 100 ms and sent to the activity, switches it to
        // picture-in-picture.
        swiped.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        swiped.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        swiped.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(swiped.isInPictureInPictureMode());
    }

    @Test
    public void speedDialogSetsChosenSpeed() throws Exception {
        PlayerActivity activity = play(CLIP);
        activity.speed_button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("0.5x", "0.75x", "Normal", "1.25x", "1.5x"), Arrays.asList(shadowOf(dialog).getItems()));
        // Item 3 is 1.25x, so the speed must become exactly 1.25.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(1.25f, activity.exoPlayer.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void resizeCyclesFillFixedHeightZoomFit() throws Exception {
        PlayerActivity activity = play(CLIP);
        List<Integer> modes = new ArrayList<>();
        // Five clicks show the whole cycle of four modes and that the fifth click wraps back to
        // FILL.
        for (int i = 0; i < 5; i++) {
            activity.resize_button.performClick();
            modes.add(activity.playerView.getResizeMode());
        }
        assertEquals(Arrays.asList(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL), modes);
    }

    @Test
    public void qualityDialogAppliesChosenVideoTrackOneAtATime() throws Exception {
        PlayerActivity activity = play(CLIP);
        activity.setting_button.performClick();
        // A second click right after the first must not open a second dialog, as the fragment
        // count of 1 checks.
        activity.setting_button.performClick();
        run(100);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        TrackSelectionDialog quality = (TrackSelectionDialog) activity.getSupportFragmentManager().getFragments().get(0);
        // Picking item 0 sets an override for a video track and dismisses the dialog; after that
        // the button opens the dialog again.
        shadowOf((AlertDialog) quality.getDialog()).clickOnItem(0);
        run(100);
        assertEquals(C.TRACK_TYPE_VIDEO, activity.exoPlayer.getTrackSelectionParameters().overrides.keySet().iterator().next().type);
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
        activity.setting_button.performClick();
        run(100);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void fullscreenFollowsOrientationAndBackReturnsToPortraitThenLeaves() throws Exception {
        PlayerActivity activity = play(CLIP);
        activity.fullscreen_button.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The requested orientation alone does not change the configuration here, so a landscape
        // configuration is pushed in, and the icon follows it.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(R.drawable.fullscreenopen, icon(activity.fullscreen_button));
        // Back in landscape only returns to portrait; the back button then finishes the activity.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        activity.back_button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhilePlayingEntersPipWithAdsOffAndClosedPipReleasesPlayer() throws Exception {
        PlayerActivity activity = play(CLIP);
        // Back while playing goes to picture-in-picture instead of leaving.
        activity.onBackPressed();
        assertTrue(activity.isInPictureInPictureMode());
        // The mode change is delivered by hand: adload is no while in picture-in-picture and yes
        // again on return.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertEquals("no", ads.getString("adload", ""));
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertEquals("yes", ads.getString("adload", ""));
        assertFalse(activity.isFinishing());
        // Leaving picture-in-picture while stopped means the window was closed, and the activity
        // then finishes.
        controller.pause().stop();
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertTrue(activity.isFinishing());
    }

    private List<PlaybackException> errors(String url) {
        // Replies with the status made of the path's digits, so 503.mkv gives 503; a length of -1
        // sends no body.
        host.createContext("/fail/", exchange -> {
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", "")), -1);
            exchange.close();
        });
        noAdDue();
        List<PlaybackException> errors = new ArrayList<>();
        // The listener is added right after launch and collects every error reported from then on.
        open(url).exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors.add(error);
            }
        });
        return errors;
    }

    @Test
    public void serverErrorIsRetried() throws Exception {
        List<PlaybackException> errors = errors("http://err.vendor.example/fail/503.mkv");
        // A 503 must give a second error within 15 s, which shows the activity retried.
        assertTrue(runUntil(() -> errors.size() >= 2, 15000));
    }

    @Test
    public void missingFileIsNotRetriedAndShowsController() throws Exception {
        List<PlaybackException> errors = errors("http://err.vendor.example/fail/404.mkv");
        assertTrue(runUntil(() -> errors.size() == 1, 10000));
        // No further error 1.5 s after the first shows that a 404 is not retried.
        run(1500);
        assertEquals(1, errors.size());
        assertTrue(controller.get().playerView.isControllerFullyVisible());
    }

    @Test
    public void interstitialIsGatedPausesPlayerAndIsDroppedByPlay() throws Exception {
        PlayerActivity activity = play(CLIP);
        activity.play_pause_button.performClick();
        // With playoff an hour ahead, nothing resumes the paused player, so no ad was shown.
        run(1000);
        assertFalse("playoff ahead: no ad", activity.exoPlayer.getPlayWhenReady());

        // A playoff of 0 makes the next ad due at once.
        ads.edit().putString("playoff", "0").commit();
        // These clicks play, pause and play in quick succession. The pause is followed by a play
        // within 500 ms, so no ad may show and playoff stays 0.
        activity.play_pause_button.performClick();
        activity.play_pause_button.performClick();
        activity.play_pause_button.performClick();
        run(1000);
        assertEquals("played within 500 ms: no ad", "0", ads.getString("playoff", ""));
        // A pause that is left alone now shows the ad, which pauses the player and resumes it when
        // done.
        activity.play_pause_button.performClick();
        assertFalse(activity.exoPlayer.getPlayWhenReady());
        assertTrue("the ad pauses the player, which resumes after it", runUntil(() -> activity.exoPlayer.getPlayWhenReady(), 2000));
        // After the ad, playoff is moved more than 14 minutes (840000 ms) ahead of now.
        assertTrue(Double.parseDouble(ads.getString("playoff", "")) > System.currentTimeMillis() + 14 * 60000);
    }

    @Test
    public void newerVersionShowsUpdateSheetAndStops() throws Exception {
        // A served version of 9.9 opens the update sheet, and playback stays IDLE.
        write("primary.vendor.example/app/ver4.txt", "9.9");
        noAdDue();
        PlayerActivity activity = open(CLIP);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog, 3000));
        assertEquals(Player.STATE_IDLE, activity.exoPlayer.getPlaybackState());
    }

    @Test
    public void unreachableVersionAddressesAreAskedOnceEach() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Counts each request and closes without a reply, so every version address fails.
        host.createContext("/app/", exchange -> {
            asked.incrementAndGet();
            exchange.close();
        });
        noAdDue();
        open(CLIP);
        assertAskedThenStopped(asked);
    }

    @Test
    public void newIntentRestartsOnlyForAnotherUrl() throws Exception {
        PlayerActivity activity = play(CLIP);
        // The same url keeps the activity; another url finishes it and starts another activity.
        controller.newIntent(new Intent().putExtra("url", CLIP));
        assertFalse(activity.isFinishing());
        controller.newIntent(new Intent().putExtra("url", "http://media.vendor.example/other.mkv"));
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
