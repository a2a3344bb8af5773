/*
 * Base for the tests that need the files host. Before each test it copies stubs/files into a
 * temporary folder and serves that copy. After each test it stops the server and clears the ad
 * failure flags, which are static and would otherwise carry into the next test. Tests steer the
 * app by editing the copy with write and advance time with runUntil or run.
 */
package com.norridor.back;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.ads.AdStandIn;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.ads.UnityAds;

import filehost.FilesHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Each test runs against its own copy of stubs/files, served by the files host stand-in. */
public abstract class HostedTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Path files;
    protected HttpServer host;

    @Before
    public void startHost() throws IOException {
        // The TemporaryFolder rule creates its folder before any @Before method runs, since rules
        // wrap the setup methods.
        files = temp.getRoot().toPath().resolve("files");
        Path samples = Paths.get("stubs/files");
        try (Stream<Path> paths = Files.walk(samples)) {
            // Files.walk lists a folder before its contents, so each directory exists before the
            // files in it are copied. The first path is stubs/files itself, which relativizes to
            // an empty string and creates the files folder.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, files.resolve(samples.relativize(path).toString()));
            }
        }
        host = FilesHost.start(files);
    }

    @After
    public void stopHost() {
        host.stop(0);
        AdStandIn.failLoads = false;
        UnityAds.failShows = false;
        UnityAds.failLoads = false;
    }

    /** Replaces a served file at once, so that no request reads it half written. */
    protected void write(String path, String text) throws IOException {
        // The text is first written to a new file in the same temporary folder, so the move stays
        // on one file system and can be atomic.
        Path next = Files.writeString(temp.newFile().toPath(), text);
        Files.createDirectories(files.resolve(path).getParent());
        Files.move(next, files.resolve(path), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Lets the app run, its main looper's clock moving with real time, until the condition holds. */
    protected static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before every step, so a condition that already holds returns at
        // once without advancing time. When time runs out, false is returned for the caller to
        // assert on.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The looper clock advances 10 ms and the thread sleeps 10 ms, which gives the app's
            // background threads real time to answer.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    protected static void run(long millis) throws InterruptedException {
        // A condition that never holds turns this into a plain wait of the given length.
        runUntil(() -> false, millis);
    }

    /** Lets the app run 1.5 s, then checks that it asked and asks no more in the next second. */
    protected static void assertAskedThenStopped(AtomicInteger asked) throws InterruptedException {
        run(1500);
        int count = asked.get();
        run(1000);
        assertTrue(count > 0);
        assertEquals(count, asked.get());
    }
}
