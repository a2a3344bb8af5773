/*
 * Checks FirstActivity's startup against the served files: the address and version lookups, the
 * mirror fallback, the update sheet, the probe dialog, the ad paths with their fallback page, and
 * the local video flow through MainActivity. Each test starts from a fresh copy of the files and
 * uses HostedTest's real-time looper stepping. It edits a served file or an ad failure flag to
 * steer a case, then waits with runUntil for the visible result rather than a fixed delay. The
 * "ads" preferences hold the addresses the app stored and are read back to check which host
 * answered.
 */
package com.norridor.back;

import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdStandIn;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest extends HostedTest {
    /**
     * Paths here are relative to the served folder. The space in the folder name is
     * percent-encoded in PLAY_BACK, the fallback page address the app is expected to store.
     */
    private static final String APP_HOST = "main.files.example/App Host/";
    private static final String PLAY_BACK = "http://main.files.example/App%20Host/play.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app stores the addresses it loaded under this preferences name, so the tests read them
     * back here.
     */
    private final SharedPreferences ads = app.getSharedPreferences("ads", 0);

    private static FirstActivity start() {
        // setup takes the activity through create, start and resume with a MAIN intent, as the
        // launcher starts it.
        return Robolectric.buildActivity(FirstActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Started, with both cards shown once the probe answered and the ads ran. */
    private static FirstActivity loaded() throws InterruptedException {
        FirstActivity activity = start();
        // The second card shows only after the probe has answered and the ads have run, so waiting
        // for it covers both.
        assertTrue(runUntil(() -> shown(activity, R.id.cardview2), 6000));
        return activity;
    }

    private static boolean shown(FirstActivity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(FirstActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void installBrowser(String packageName) {
        ComponentName browser = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Registering the activity with an http VIEW filter lets the package manager resolve this
        // browser. This matters once checkActivities(true) makes unresolvable starts fail.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void startLoadsAddressesThenShowsCardsWithNativeAd() throws Exception {
        FirstActivity activity = start();
        // Before any answer arrives, the progress bar is up and the cards are hidden.
        assertTrue(shown(activity, R.id.progressbar1));
        assertFalse(shown(activity, R.id.cardview1));
        assertTrue(runUntil(() -> shown(activity, R.id.cardview1) && shown(activity, R.id.cardview2), 6000));
        assertFalse(shown(activity, R.id.progressbar1));
        // Both addresses were fetched from the main host and stored in preferences.
        assertEquals(PLAY_BACK, ads.getString("play_back", ""));
        assertEquals("http://ads.files.example/ping.txt", ads.getString("internet", ""));
        FrameLayout container = activity.findViewById(R.id.ad_container);
        // The native ad is added to its container after the cards appear, hence the second wait.
        assertTrue(runUntil(() -> container.getChildCount() == 1, 1000));
        assertEquals("Test ad", ((TextView) container.findViewById(R.id.ad_headline)).getText().toString());
        assertNull("the sample version is the app's own: no update sheet", ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableMainHostFallsBackToMirror() throws Exception {
        // Renaming the main host's folder makes its addresses fail, so the app must turn to the
        // mirror. The newer version written there shows that the version was also read from the
        // mirror.
        Files.move(files.resolve("main.files.example"), files.resolve("mirror.files.example"));
        write("mirror.files.example/App Host/Oplayback/ver4.txt", "9.9");
        FirstActivity activity = loaded();
        assertEquals(PLAY_BACK, ads.getString("play_back", ""));
        assertEquals("http://ads.files.example/ping.txt", ads.getString("internet", ""));
        // The failed main lookup is reported with this toast text.
        assertTrue(ShadowToast.showedToast("Internet connection issue.."));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
    }

    @Test
    public void unreachableVersionAndPageAddressesAreAskedOnceEach() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // This catch-all handler replaces the file serving and closes every request with no
        // response, so each lookup fails. Requests ending in adblock.txt are left out of the
        // count.
        host.removeContext("/");
        host.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("adblock.txt")) {
                asked.incrementAndGet();
            }
            exchange.close();
        });
        start();
        // Passes only if the app made some requests in the first 1.5 s and none in the next
        // second, so it gave up rather than retrying.
        assertAskedThenStopped(asked);
    }

    @Test
    public void pageAnswerHoldingHeadIsAskedAgain() throws Exception {
        // An answer that is an HTML page rather than an address must not be stored. The test then
        // serves a plain address and expects the app to ask again and store it.
        write(APP_HOST + "ads.txt", "<html><head></head></html>");
        start();
        run(1000);
        // After a second of HTML answers nothing is stored, and the app must still be asking.
        assertEquals("", ads.getString("play_back", ""));
        write(APP_HOST + "ads.txt", "http://main.files.example/page");
        assertTrue(runUntil(() -> "http://main.files.example/page".equals(ads.getString("play_back", "")), 3000));
    }

    @Test
    public void newerVersionOpensUpdateSheet() throws Exception {
        // A version higher than the app's own is expected to open the update sheet.
        write(APP_HOST + "Oplayback/ver4.txt", "9.9");
        FirstActivity activity = start();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog, 4000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // button2 is expected to start a VIEW of the update address.
        sheet.findViewById(R.id.button2).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://app-updates.example", update.getDataString());
        // button1 is expected to finish the activity.
        sheet.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockedProbeKeepsAccountDialogUntilItAnswers() throws Exception {
        Path probe = files.resolve("ads.files.example");
        // Moving the probe host's folder aside makes its requests fail until the folder is moved
        // back, without restarting the host.
        Files.move(probe, files.resolve("blocked"));
        FirstActivity activity = start();
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 4000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must stay up through 1.5 s of failed probes while the cards stay hidden.
        run(1500);
        assertTrue(dialog.isShowing());
        assertFalse(shown(activity, R.id.cardview1));
        Files.move(files.resolve("blocked"), probe);
        // Once the probe answers again, the dialog must close and the cards appear without any
        // user action.
        assertTrue(runUntil(() -> !dialog.isShowing() && shown(activity, R.id.cardview1), 4000));
    }

    @Test
    public void failedAppOpenAdStillShowsCards() throws Exception {
        // With ad loads set to fail, the cards must still show, and the ad container stays empty
        // after a further 200 ms.
        AdStandIn.failLoads = true;
        FirstActivity activity = loaded();
        assertTrue(shown(activity, R.id.cardview1));
        run(200);
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void localVideosAskForPermissionThenOpenList() {
        FirstActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // textview1 is the local videos entry; clicking it asks for READ_MEDIA_VIDEO.
        activity.findViewById(R.id.textview1).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The permission dialog is recorded as a started activity, so it is drained here to leave
        // the queue empty for the checks below.
        shadow.getNextStartedActivity(); // the system's permission dialog
        assertArrayEquals(new String[] {READ_MEDIA_VIDEO}, request.requestedPermissions);
        // A denial must start nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        // The grant goes to the shadow app first, so the activity's permission check agrees with
        // the result passed in. The second click must then open the list at once, with no new
        // request.
        shadowOf(app).grantPermissions(READ_MEDIA_VIDEO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.textview1).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoListOpensPlayerWithPath() throws Exception {
        // The folder is shaped like the device's primary storage path; the app receives only its
        // location.
        Path storage = temp.newFolder("storage", "emulated", "0").toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Files.createDirectories(storage.resolve("Movies"));
        Files.write(storage.resolve("Movies/trip.mp4"), new byte[1]);
        // notes.txt checks that other extensions are left out, and the Movies folder checks that
        // the scan descends into subfolders.
        Files.write(storage.resolve("notes.txt"), new byte[1]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's content view is the ListView itself, the only child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("trip.mp4", list.getAdapter().getItem(0));
        // Clicking row 0 must send trip.mp4's absolute path as the url extra.
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(storage.resolve("Movies/trip.mp4").toString(), play.getStringExtra("url"));
    }

    @Test
    public void noAdsTodayStoresEndOfDay() throws Exception {
        FirstActivity activity = loaded();
        // linear10 is the "no ads today" entry. Its card hides while the ad runs and comes back
        // once textview10 shows the success text.
        activity.findViewById(R.id.linear10).performClick();
        assertFalse(shown(activity, R.id.cardview2));
        assertTrue(runUntil(() -> "Sucessfull".equals(text(activity, R.id.textview10)), 2000));
        assertTrue(shown(activity, R.id.cardview2));
        // The expected value is today at 23:59:59.000 in the default time zone, as epoch
        // milliseconds written as a string under adshow in MyPrefs.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        endOfDay.set(Calendar.MILLISECOND, 0);
        assertEquals(String.valueOf(endOfDay.getTimeInMillis()), app.getSharedPreferences("MyPrefs", 0).getString("adshow", ""));
    }

    @Test
    public void trendingOpensTrendPageInDialog() throws Exception {
        FirstActivity activity = loaded();
        // linear11 is the trending entry. After its ad, the page must open in a WebView, the first
        // child of linear1 in the newest alert dialog.
        activity.findViewById(R.id.linear11).performClick();
        assertTrue(runUntil(() -> "Sucessfull".equals(text(activity, R.id.textview11)), 2000));
        LinearLayout page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linear1);
        assertEquals("https://tv.streams.example/tv/treand.php?sample", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void failedUnityAdOpensFallbackPageInChromeThenAdgurd() throws Exception {
        // With ad shows set to fail, the first entry must open the fallback page in a custom tab
        // pinned to the first browser package, and then start AdgurdActivity over it.
        UnityAds.failShows = true;
        FirstActivity activity = loaded();
        activity.findViewById(R.id.linear10).performClick();
        assertTrue(runUntil(() -> "Sucessfull".equals(text(activity, R.id.textview10)), 2000));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(PLAY_BACK, tab.getDataString());
        // AdgurdActivity may be started a few steps after the tab, so the test waits for it.
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 1000));
        assertEquals(AdgurdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With loads also failing, the second entry takes the same fallback and opens the page
        // again.
        UnityAds.failLoads = true;
        activity.findViewById(R.id.linear11).performClick();
        assertTrue(runUntil(() -> "Sucessfull".equals(text(activity, R.id.textview11)), 2000));
        assertEquals(PLAY_BACK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fallbackPageGoesToEdgeWithoutChromeAndToAppOpenAdWithoutEither() throws Exception {
        UnityAds.failShows = true;
        FirstActivity activity = loaded();
        // From here an unresolvable start fails, so the app has to pick an installed browser, and
        // only the second browser package is installed.
        shadowOf(app).checkActivities(true);
        installBrowser("com.microsoft.emmx");
        activity.findViewById(R.id.linear11).performClick();
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 2000));
        assertEquals("com.microsoft.emmx", shadowOf(activity).getNextStartedActivity().getPackage());
        // The start after the browser tab is AdgurdActivity, as in the previous test.
        assertTrue(runUntil(() -> shadowOf(activity).getNextStartedActivity() != null, 1000)); // AdgurdActivity

        FirstActivity bare = loaded();
        View nativeAd = ((FrameLayout) bare.findViewById(R.id.ad_container)).getChildAt(0);
        // With no browser left, the second activity is expected to put a new ad in its container
        // in place of the native one and to start no activity.
        shadowOf(app.getPackageManager()).removePackage("com.microsoft.emmx");
        bare.findViewById(R.id.linear11).performClick();
        assertTrue(runUntil(() -> nativeAd != ((FrameLayout) bare.findViewById(R.id.ad_container)).getChildAt(0), 2000));
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void viewLinkOpensPlayerAndCloses() {
        // A VIEW intent for a video link must go straight to the player with the link as the url
        // extra, and FirstActivity must finish.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.vendor.example/clip.mkv"));
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, link).setup().get();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://media.vendor.example/clip.mkv", play.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }
}
