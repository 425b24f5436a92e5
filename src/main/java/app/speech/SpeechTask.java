/*
 * Runs as an AsyncTask. doInBackground downloads the audio to a temp file in the cache folder off
 * the UI thread, and onPostExecute plays it with a MediaPlayer on the UI thread. The static player
 * field is shared by all tasks and holds the newest started player, which stopPlayback stops and
 * releases. Every path that ends, fails or skips playback goes through finished, which releases
 * the player and calls the callback once.
 */
package app.speech;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Speaks a text through a web speech service: fetches the spoken audio of the text in the
 * background, plays it, then calls the callback (also when fetching or playing fails, so a chain
 * of utterances goes on).
 */
public class SpeechTask extends AsyncTask<Void, Void, File> {

    public interface PlaybackCallback {
        void onPlaybackFinished();
    }

    private static final String SPEECH_URL = "https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob";
    /** The playback under way, which stopPlayback ends. */
    private static MediaPlayer player = null;

    private final Context context;
    private final int language;
    private final String text;
    private final boolean flushPrevious;
    private final PlaybackCallback callback;

    /**
     * @param language 4 Japanese, 3 Chinese (mainland), 2 Chinese (Hong Kong), 5 Chinese (Taiwan),
     *                 any other English
     * @param flushPrevious stop what is playing before this text plays
     */
    public SpeechTask(Context context, int language, String text, boolean flushPrevious, PlaybackCallback callback) {
        this.context = context;
        this.language = language;
        this.text = text;
        this.flushPrevious = flushPrevious;
        this.callback = callback;
    }

    /** Ends the playback under way, without its callback. */
    public static void stopPlayback() {
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try {
                // stop throws in states that don't allow it; the player is released either way.
                mp.stop();
            } catch (Exception ignored) {
            }
            mp.release();
        }
    }

    static String languageTag(int language) {
        switch (language) {
            case 4: return "ja";
            case 3: return "zh-CN";
            case 2: return "zh-HK";
            case 5: return "zh-TW";
            default: return "en";
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        // Blank text yields null, which onPostExecute turns into an immediate callback with
        // nothing played.
        if (context == null || text == null || text.trim().isEmpty()) {
            return null;
        }
        File audio = null;
        try {
            // The text is trimmed and URL-encoded as UTF-8, and the base URL goes through
            // ServerSetting.rebase.
            URL url = new URL(ServerSetting.rebase(SPEECH_URL) + "&tl=" + languageTag(language)
                    + "&q=" + URLEncoder.encode(text.trim(), "UTF-8"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            // A non-200 answer gives null before any temp file is made.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return null;
            }
            audio = File.createTempFile("speech", ".audio", context.getCacheDir());
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(audio)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return audio;
        } catch (Exception e) {
            // A partial file is removed on failure so the cache folder doesn't keep it.
            if (audio != null) {
                audio.delete();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(File audio) {
        if (audio == null) {
            finished(null);
            return;
        }
        if (flushPrevious) {
            stopPlayback();
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(audio.getPath());
            mp.setOnCompletionListener(this::finished);
            // Returning true marks the error as handled, so the completion listener does not also
            // run and the callback fires once.
            mp.setOnErrorListener((p, what, extra) -> {
                finished(p);
                return true;
            });
            mp.prepare();
            // Set only after prepare succeeds, so stopPlayback never sees an unprepared player.
            player = mp;
            mp.start();
        } catch (Exception e) {
            finished(mp);
        } finally {
            // the prepared player holds the file open
            audio.delete();
        }
    }

    private void finished(MediaPlayer mp) {
        if (mp != null) {
            // Clears the shared field only while it still points at this player, so an older task
            // finishing doesn't wipe a newer task's player.
            if (player == mp) {
                player = null;
            }
            mp.release();
        }
        if (callback != null) {
            callback.onPlaybackFinished();
        }
    }
}
