/*
 * Backs up the app's base directory to a document the user picks, and restores it from one, with
 * one progress dialog running 0–100 across two stages. A backup zips the directory into a
 * temporary cache file, then a CopyTask streams that file to the Uri for points 50–100. A restore
 * runs the other way: a CopyTask copies the Uri into the same cache file for points 0–50, then
 * ZipHelper unzips it into the base directory from offset 50. The callback, dialog and temp file
 * are fields overwritten by each start call, so one instance tracks one operation at a time.
 */
package app.speech;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.belmeza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class BackupManager {

    private File backupFile = null;
    private ProgressDialog progressDialog = null;
    /**
     * Holds the activity weakly; every use reads it back with get() and casts it to Context or
     * Activity.
     */
    private WeakReference activityRef;
    private ResultCallback callback;

    public BackupManager(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    public void startBackup(Uri uri, ProgressDialog dialog, final ResultCallback callbackParam) {
        callback = callbackParam;
        progressDialog = dialog;

        final Uri copyUri = uri;

        // Backup and restore use the same cache file name, so a later operation on this instance
        // overwrites the file.
        backupFile = new File(AppUtil.getCacheDirectory((Context) activityRef.get()), "temp-backup.zip");
        backupFile.deleteOnExit();

        // Zipping fills 0-50. exportToUri runs only as the zip task's done callback, once the zip
        // is written.
        new ZipHelper().zip(AppUtil.initBaseDir((Context) activityRef.get(), false), backupFile.getAbsolutePath(), progressDialog, zipped -> {
            if (zipped) {
                exportToUri(copyUri);
            } else {
                handleResult(false, false);
            }
        });
    }

    private void exportToUri(Uri uri) {
        try {
            ParcelFileDescriptor descriptor = ((Activity) activityRef.get()).getContentResolver().openFileDescriptor(uri, "w");
            if (descriptor != null) {
                FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                // Bytes per progress point, so the whole copy adds 50 points. Example: a
                // 1,000,000-byte zip gives 20,000, so after the first 16,384-byte chunk the dialog
                // shows 50 + 0, and at the end it shows 50 + 50 = 100.
                float unitSize = ((float) backupFile.length()) / 50.0f;
                FileInputStream inputStream = new FileInputStream(backupFile);
                // The copy runs on a background thread, and onExportCopied gets its result once it
                // finishes.
                new CopyTask(progressDialog, 50, unitSize, success -> onExportCopied(success)).execute(new StreamPair[]{new StreamPair(inputStream, outputStream, descriptor)});
            }
        } catch (Exception e) {
            // Failures opening the Uri or the zip report false directly to the callback, without
            // the toast that handleResult shows.
            callback.onResult(false);
        }
    }

    private void onExportCopied(boolean success) {
        handleResult(success, false);
    }

    public void startRestore(Uri uri, ProgressDialog dialog, final ResultCallback callbackParam) {
        callback = callbackParam;
        progressDialog = dialog;

        try {
            ParcelFileDescriptor descriptor = ((Activity) activityRef.get()).getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                backupFile = new File(AppUtil.getCacheDirectory((Context) activityRef.get()), "temp-backup.zip");
                backupFile.deleteOnExit();

                // Uses the document's reported size as the 50-point scale, because this copy fills
                // the first half of the bar and unzipping fills the second.
                float unitSize = ((float) descriptor.getStatSize()) / 50.0f;
                FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
                FileOutputStream outputStream = new FileOutputStream(backupFile);

                // Offset 0: this copy fills 0–50, and the unzip started in handleResult continues
                // from 50.
                new CopyTask(progressDialog, 0, unitSize, success -> onImportCopied(success)).execute(new StreamPair[]{new StreamPair(inputStream, outputStream, descriptor)});
            }
        } catch (Exception e) {
            callback.onResult(false);
        }
    }

    private void onImportCopied(boolean success) {
        handleResult(success, true);
    }

    /**
     * On export, the temp zip is deleted and success reported. On import, the temp zip is unzipped
     * into the base directory and deleted in onUnzipFinished. A failed copy, zip or unzip shows an
     * error toast and reports false.
     */
    private void handleResult(boolean success, boolean isImport) {
        if (success) {
            if (isImport) {
                // Offset 50 continues the bar from where the import copy stopped.
                new ZipHelper().unzip(backupFile.getAbsolutePath(), AppUtil.initBaseDir((Context) activityRef.get(), false), progressDialog, 50, unzipped -> onUnzipFinished(unzipped));
            } else {
                if (backupFile != null && backupFile.exists()) {
                    backupFile.delete();
                }
                callback.onResult(true);
            }
        } else {
            AppUtil.showToastFromResource((Context) activityRef.get(), R.string.err);
            callback.onResult(false);
        }
    }

    /**
     * Deletes the temp zip before reporting, so a failed unzip does not leave it in the cache; a
     * failure goes through handleResult to get the toast.
     */
    private void onUnzipFinished(boolean unzipped) {
        if (backupFile != null && backupFile.exists()) {
            backupFile.delete();
        }
        if (unzipped) {
            callback.onResult(true);
        } else {
            handleResult(false, true);
        }
    }

    /**
     * Copies one stream pair off the UI thread and maps the bytes copied to dialog progress as
     * progressOffset + bytes / unitSize. The dialog is held through a weak reference.
     */
    private static class CopyTask extends AsyncTask {
        private WeakReference dialogRef;
        private int progressOffset;
        private float unitSize;
        private ResultCallback callback;

        CopyTask(ProgressDialog dialog, int progressOffset, float unitSize, ResultCallback callback) {
            this.dialogRef = new WeakReference(dialog);
            this.progressOffset = progressOffset;
            this.unitSize = unitSize;
            this.callback = callback;
        }

        /**
         * Only pairs[0] is used. Reading stops on the first read that returns 0 or -1, and each
         * chunk publishes the running byte total divided by unitSize. The descriptor is closed in
         * finally on success and on failure, and any exception makes the result false.
         */
        protected Boolean copyStreams(StreamPair... pairs) {
            try {
                StreamPair pair = pairs[0];
                FileInputStream in = pair.input;
                FileOutputStream out = pair.output;
                byte[] buffer = new byte[16384];
                int read;
                int cnt = 0;
                while (true) {
                    read = in.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    cnt += read;
                    publishProgress(new Integer[]{(int) (((float) cnt) / unitSize)});
                }
                in.close();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                try {
                    if (pairs[0].descriptor != null) {
                        pairs[0].descriptor.close();
                    }
                } catch (Exception ex2) {
                }
            }
            return true;
        }

        protected void onCopyDone(Boolean copyResult) {
            if (this.callback != null) {
                this.callback.onResult(copyResult);
            }
        }

        /**
         * Runs on the UI thread with the value published from copyStreams.
         */
        protected void onCopyProgress(Integer[] progress) {
            ((ProgressDialog) this.dialogRef.get()).setProgress(this.progressOffset + progress[0]);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return copyStreams((StreamPair[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onCopyDone((Boolean) obj);
        }

        @Override
        protected void onProgressUpdate(Object[] objArr) {
            onCopyProgress((Integer[]) objArr);
        }
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Bundles the streams with their descriptor so that CopyTask can close the descriptor after
     * copying.
     */
    private class StreamPair {
        FileInputStream input;
        FileOutputStream output;
        ParcelFileDescriptor descriptor;

        StreamPair(FileInputStream in, FileOutputStream out, ParcelFileDescriptor descriptor) {
            this.input = in;
            this.output = out;
            this.descriptor = descriptor;
        }
    }
}
