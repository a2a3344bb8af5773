/*
 * Drives the app the way a device would, inside one Robolectric test. It serves the files folder
 * over HTTP, launches FirstActivity, and then alternates between run and taps on named views. run
 * advances the main looper in real time and opens any activity the app starts. At the end it
 * prints the final screen. The activities deque is the back stack: the top is the resumed
 * activity, launch pushes, and run pops finished activities and resumes the next.
 */
package com.norridor.back;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import filehost.FilesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start (see README): runs the app under Robolectric, its host here, and does the host's part
 * and no more. It starts the stubs/ files host, launches FirstActivity as the launcher does (or
 * with -Durl= as a VIEW link does), lets the app run, taps the views a -Dtap= list names (and
 * answers a permission dialog Allow with -Dallow=true), and prints what a user would see. Surefire's default includes skip it: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The top of the deque is the activity on screen; the ones below it are paused and stopped.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * The number of toasts already printed, so that each new toast is printed once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // The served folder defaults to stubs/files, relative to the working directory; -Dfiles=
        // points it elsewhere.
        HttpServer host = FilesHost.start(Paths.get(System.getProperty("files", "stubs/files")).toAbsolutePath());
        String url = System.getProperty("url", "");
        // An empty url property gives the launcher's MAIN intent. Any other value becomes a VIEW
        // intent with that data, as a link would give.
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        launch(intent.setClass(app, FirstActivity.class));
        // The same wait, 8 s by default, is used after the launch and after each tap.
        long seconds = Long.getLong("seconds", 8);
        run(seconds);
        // -Dtap=a,b taps the view named a and then the one named b. Splitting an empty property
        // gives one empty name, which the isEmpty check skips; every tap is also skipped once the
        // app has closed.
        for (String name : System.getProperty("tap", "").split(",")) {
            if (!name.isEmpty() && !activities.isEmpty()) {
                View view = find(name.trim());
                // A missing or hidden view is reported and not tapped, and the wait still runs.
                boolean shown = view != null && view.isShown();
                System.out.println("tap " + name + (shown ? "" : ": not on screen"));
                if (shown) {
                    tap(view);
                }
                run(seconds);
            }
        }
        show();
        // stop(0) closes the server without waiting for exchanges still in progress.
        host.stop(0);
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        if (!activities.isEmpty()) {
            // The current top is paused and stopped before the new activity is pushed, as the
            // system does when a new activity covers it.
            activities.peek().pause().stop();
        }
        // The class is loaded from the intent's component name, so launch needs an explicit
        // intent. setup then takes the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the app run: the main looper's clock moves with real time, started activities open. */
    private void run(long seconds) throws Exception {
        // The wall clock bounds the wait. Each step advances the looper clock by 10 ms and sleeps
        // 10 ms, so posted delays keep roughly in step with the app's network threads. The loop
        // ends early once every activity has closed.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && !activities.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            // shownToastCount only grows, so comparing it with the last count prints each toast
            // once. If two toasts arrive in one step, only the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Started intents are drained in order. Those whose component is in this app's package
            // are launched; the others are only printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + next.getAction() + " " + next.getComponent()
                        + " " + next.getPackage() + " url=" + (next.getData() != null ? next.getData() : next.getStringExtra("url")));
                // getComponent is null for an implicit intent such as a browser VIEW, so such an
                // intent is never launched here.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    launch(next);
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && Boolean.getBoolean("allow")) {
                    // the system's permission dialog, answered Allow as -Dallow=true says
                    ShadowActivity.PermissionsRequest request = shadowOf(activities.peek().get()).getLastRequestedPermission();
                    // The grant goes to the shadow app first, so later permission checks agree
                    // with the result passed below.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    System.out.println("permission allowed: " + String.join(", ", request.requestedPermissions));
                    // A zero-filled int array means every permission is granted, since
                    // PERMISSION_GRANTED is 0.
                    activities.peek().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                }
            }
            // Only the top activity is checked in each step. A finished one is taken through
            // pause, stop and destroy, and the one below is restarted and resumed, as after Back.
            if (activities.peek().get().isFinishing()) {
                System.out.println("activity closed: " + activities.peek().get().getClass().getSimpleName());
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
            }
        }
    }

    /** The view with that id name: in the newest open dialog first, then in the activity on top. */
    private View find(String name) {
        // getIdentifier returns 0 for an unknown name, and no view carries id 0, so such a name
        // finds nothing.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = null;
        // A later match replaces an earlier one, so the last showing dialog in the list that holds
        // the id wins over the activity.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView().findViewById(id) != null) {
                view = dialog.getWindow().getDecorView().findViewById(id);
            }
        }
        return view != null ? view : activities.peek().get().findViewById(id);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the view's centre in its own coordinates, for example (60, 24) for a
        // 120×48 view. The up event comes 50 ms after the down, so it reads as a tap.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Prints the visible views with their ids and texts, the open dialogs, and saves target/screen.png. */
    private void show() throws Exception {
        if (activities.isEmpty()) {
            System.out.println("the app is closed");
            return;
        }
        View screen = activities.peek().get().getWindow().getDecorView();
        System.out.println("screen: " + activities.peek().get().getClass().getSimpleName());
        print(screen, "  ");
        // The bitmap takes the size of the activity window, and the dialogs are drawn over it
        // below.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("dialog: " + dialog.getClass().getSimpleName());
                print(window, "  ");
                canvas.save();
                // Each dialog is drawn centred on the screen. For example, a 600×400 window on a
                // 1080×1920 screen is shifted by (240, 760). save and restore keep one dialog's
                // shift from carrying over to the next.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private void print(View view, String indent) {
        // Returning here skips the whole subtree, whose views would not be shown anyway.
        if (!view.isShown()) {
            return;
        }
        // Views with a positive id are printed by resource entry name, and getResourceEntryName
        // throws for an id with no entry. Views without an id are printed only when they are a
        // WebView or a TextView with text.
        if (view.getId() != View.NO_ID && view.getId() > 0 && view.getResources() != null) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            try {
                System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")" + text);
            } catch (RuntimeException noName) {
                // a view with a generated id
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        }
        // Children are printed at the same indent, so the output is a flat list in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
