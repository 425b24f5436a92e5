/*
 * Runs the speech task and the translator against the local stub server and against a dead port.
 * It checks that a word's audio is fetched into the cache and played, and that both callers are
 * called back even when nothing answers. Each test starts the server in setUp. offline swaps the
 * belmeza.server property for one body only and then puts it back. Callbacks are awaited by
 * pumping the main looper in waitFor.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Speech and translation through the local server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private Context context;

    /** Starts stubs/server/LocalServer (default package) once and points belmeza.server at it. */
    static void startLocalServer() throws Exception {
        // Reflection is needed because a class in the default package cannot be imported from a
        // named package.
        Class.forName("LocalServer").getMethod("startForTests").invoke(null);
    }

    /**
     * Polls up to 1000 times, each time running 20 ms of main-looper tasks and sleeping 20 ms, so
     * it sleeps at most about 20 seconds before failing with timed out.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the body with the services pointed at a port where nothing answers. */
    private static void offline(ThrowingRunnable body) throws Exception {
        String server = System.getProperty("belmeza.server");
        System.setProperty("belmeza.server", "http://127.0.0.1:1");
        try {
            body.run();
        } finally {
            // Restored in finally so that a failing body does not leave later tests pointed at the
            // dead port.
            System.setProperty("belmeza.server", server);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        startLocalServer();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void speakingAWordFetchesItsAudioAndCallsBackAfterPlaying() throws Exception {
        // One-element arrays let the lambdas store results, since captured locals must be
        // effectively final.
        byte[][] played = new byte[1][];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The provider runs when the player prepares its source, so the cached speech file
                // already exists; the 500 ms duration lets playback complete and fire the
                // callback.
                File[] audio = context.getCacheDir().listFiles((d, n) -> n.startsWith("speech"));
                played[0] = Files.readAllBytes(audio[0].toPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        boolean[] finished = {false};
        new SpeechTask(context, 4, "りんご", true, () -> finished[0] = true).execute();
        waitFor(() -> finished[0]);
        assertNotNull(played[0]);
        // A WAV download starts with the ASCII tag RIFF, and the length check asks for more than a
        // bare header.
        assertEquals("RIFF", new String(played[0], 0, 4, "US-ASCII"));
        assertTrue(played[0].length > 1000);
    }

    @Test
    public void speechThatCannotBeFetchedStillCallsBack() throws Exception {
        offline(() -> {
            boolean[] finished = {false};
            new SpeechTask(context, 0, "apple", true, () -> finished[0] = true).execute();
            waitFor(() -> finished[0]);
        });
    }

    @Test
    public void translationWithoutAnAnswerGivesNull() throws Exception {
        offline(() -> {
            boolean[] called = {false};
            String[] result = {"unset"};
            new Translator().translateWithBaidu("from=en&to=jp", "apple", (source, r) -> {
                called[0] = true;
                result[0] = r;
            });
            waitFor(() -> called[0]);
            assertNull(result[0]);
        });
    }
}
