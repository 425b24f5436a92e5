/*
 * Starts a new thread from the constructor, so making the object starts the download, and nothing
 * here cancels it. The thread copies the response body into the file and posts the outcome to the
 * main looper.
 */
package app.speech;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a folder on a background thread, as soon as it is made, and calls back on
 * the UI thread with the result and the file (named after the URL's last path segment).
 */
public class FileDownloader {

    public interface Callback {
        void onDone(boolean ok, File file);
    }

    /**
     * unused is never read.
     */
    public FileDownloader(String url, File dir, Object unused, Callback callback) {
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = null;
            boolean ok = false;
            try {
                String name = Uri.parse(url).getLastPathSegment();
                // getName drops any path separators in the segment; a URL with no last segment is
                // saved as "download".
                file = new File(dir, name == null || name.isEmpty() ? "download" : new File(name).getName());
                dir.mkdirs();
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(30000);
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    // Reading stops at end of stream, where read returns -1.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                ok = true;
            } catch (Exception e) {
                // On failure a partly written file is removed. The callback still gets ok false,
                // with that File, or with null when the failure came before the file was named.
                if (file != null) {
                    file.delete();
                }
            }
            final boolean result = ok;
            final File done = file;
            ui.post(() -> callback.onDone(result, done));
        }).start();
    }
}
