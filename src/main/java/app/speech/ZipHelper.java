/*
 * Zips a directory's contents into one archive and extracts an archive into a directory, each on
 * an AsyncTask that reports to a ProgressDialog and a DoneCallback. zip() and unzip() only start
 * the tasks; results arrive later on the UI thread through onPostExecute. Zipping reports 0–50 by
 * top-level item count with no offset. Unzipping reports 0–50 by entry count plus an offset from
 * the caller, which lets BackupManager split one bar between two stages. Extraction checks each
 * entry's canonical path against the target directory and stops at the first entry that lands
 * outside it.
 */
package app.speech;

import android.app.ProgressDialog;
import android.os.AsyncTask;


import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class ZipHelper {

    static class ZipTask extends AsyncTask {

        private ProgressDialog dialog;
        private DoneCallback callback;

        ZipTask(ProgressDialog progressDialog, DoneCallback callback) {
            this.dialog = progressDialog;
            this.callback = callback;
        }

        /**
         * strings[0] is the source directory and strings[1] the zip path. Only the directory's
         * contents are stored, so entry names are relative to it. An exception makes the result
         * false, which onZipDone hands to the callback.
         */
        protected Boolean doZip(String... strings) {
            try {
                String oriPath = strings[0];
                String dstPath = strings[1];

                File data = new File(!oriPath.endsWith(File.separator) ? oriPath + File.separator : oriPath);
                if (data.isDirectory()) {
                    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstPath)));
                    File[] files = data.listFiles();
                    if (files != null) {
                        // Progress counts top-level items only, each worth 50/n points. Example:
                        // 10 items give a unitSize of 0.2, so the published values are 0, 5, …,
                        // 45, and a large subdirectory counts as a single step.
                        float unitSize = ((float) files.length) / 50.0f;
                        long fileIndex = 0;
                        for (File file : files) {
                            addToZip(file, "", zipOut);
                            publishProgress(new Integer[]{(int) (fileIndex / unitSize)});
                            fileIndex++;
                        }
                    }
                    // finish writes the archive's central directory before the stream is closed.
                    zipOut.finish();
                    zipOut.close();
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected void onZipDone(Boolean done) {
            if (callback != null) {
                callback.onDone(done);
            }
        }

        protected void onZipProgress(Integer[] values) {
            dialog.setProgress(values[0]);
        }

        /**
         * Entry names are built from dirOffset plus the file name, with "/" appended for
         * directories. A directory with children only recurses into them, sorted so the order is
         * stable. An empty directory, or one that listFiles cannot read, gets its own entry ending
         * in "/" with no data. putNextEntry closes the previous entry, so no closeEntry call is
         * needed here.
         */
        void addToZip(File file, String dirOffset, ZipOutputStream zipOut) throws IOException {
            String prefixPath = dirOffset + file.getName();

            if (file.isDirectory()) {
                prefixPath += "/";
                File[] contents = file.listFiles();
                if (contents != null && contents.length > 0) {
                    Arrays.sort(contents);
                    for (File fileItem : contents) {
                        addToZip(fileItem, prefixPath, zipOut);
                    }
                    return;
                }
            }

            ZipEntry entry = new ZipEntry(prefixPath);
            entry.setTime(file.lastModified());
            zipOut.putNextEntry(entry);
            if (file.isFile()) {
                java.nio.file.Files.copy(file.toPath(), zipOut);
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return doZip((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onZipDone((Boolean) obj);
        }

        @Override
        protected void onProgressUpdate(Object[] objArr) {
            onZipProgress((Integer[]) objArr);
        }
    }

    void zip(String originPath, String zipFile, ProgressDialog progressDialog, DoneCallback doneCallback) {
        new ZipTask(progressDialog, doneCallback).execute(new String[]{originPath, zipFile});
    }

    static class UnzipTask extends AsyncTask {

        private ProgressDialog dialog;
        private int progressOffset;
        private DoneCallback callback;

        UnzipTask(ProgressDialog progressDialog, int progressOffset, DoneCallback callback) {
            this.dialog = progressDialog;
            this.progressOffset = progressOffset;
            this.callback = callback;
        }

        /**
         * Returns 0 when the archive cannot be opened as a ZipFile.
         */
        private int countEntries(String zipFile) {
            int count = 0;

            try {
                ZipFile zip = new ZipFile(zipFile);
                count = zip.size();
                zip.close();
            } catch (Exception e) {
            }

            return count;
        }

        protected Boolean doUnzip(String... strings) {
            try {
                String zipFile = strings[0];
                String basePath = strings[1];
                File fileInfo = new File(basePath);
                if (!fileInfo.isDirectory()) {
                    fileInfo.mkdirs();
                }
                // The canonical form resolves ".." and symbolic links, so the containment checks
                // below compare real locations.
                String canonicalBase = fileInfo.getCanonicalPath();

                // Each entry, file or directory, is worth 50/count points. Without a dialog no
                // progress is published, so the value 1 is never used.
                float unitSize = dialog != null ? ((float) countEntries(zipFile)) / 50.0f : 1;
                ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry zipEntry;
                int fileIndex = 0;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        File file = new File(basePath, zipEntry.getName());
                        String safePath = file.getCanonicalPath();

                        // Reject entries that resolve outside the target directory
                        if (isInsideBase(canonicalBase, safePath)) {
                            // Parent directories are created here only when the name contains the
                            // platform separator. This gives folders to files whose directory has
                            // no entry of its own.
                            if (zipEntry.getName().contains(File.separator) && !file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = zis.read(buffer)) != -1) {
                                bos.write(buffer, 0, length);
                            }
                            zis.closeEntry();
                            bos.close();
                        } else {
                            // The outer catch ends extraction here. Entries already written stay
                            // on disk, and onDone is called with false.
                            throw new SecurityException("File path not allowed, " + safePath);
                        }
                    } else {
                        File file = new File(basePath, zipEntry.getName());
                        String dirPath = file.getCanonicalPath();
                        if (!isInsideBase(canonicalBase, dirPath)) {
                            throw new SecurityException("File path not allowed, " + dirPath);
                        }
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    }
                    if (dialog != null) {
                        publishProgress(new Integer[]{(int) (((float) fileIndex) / unitSize)});
                        ++fileIndex;
                    }
                }
                zis.close();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * Appending the separator stops a sibling that shares the base's leading name from
         * passing. Example: the base /data/app accepts /data/app and /data/app/x but not
         * /data/app2/x.
         */
        private static boolean isInsideBase(String canonicalBase, String canonicalPath) {
            String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            return canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(prefix);
        }

        protected void onUnzipDone(Boolean done) {
            if (callback != null) {
                callback.onDone(done);
            }
        }

        /**
         * The offset shifts the 0–50 stage value, so BackupManager's offset of 50 makes the bar
         * run from 50 to 100.
         */
        protected void onUnzipProgress(Integer[] values) {
            if (dialog != null) {
                dialog.setProgress(progressOffset + values[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return doUnzip((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            onUnzipDone((Boolean) obj);
        }

        @Override
        protected void onProgressUpdate(Object[] objArr) {
            onUnzipProgress((Integer[]) objArr);
        }
    }

    /**
     * Extracts originFile into dstPath, creating dstPath if it is not a directory, and adds
     * progressOffset to every progress value.
     */
    void unzip(String originFile, String dstPath, ProgressDialog progressDialog, int progressOffset, DoneCallback doneCallback) {
        new UnzipTask(progressDialog, progressOffset, doneCallback).execute(new String[]{originFile, dstPath});
    }

    public interface DoneCallback {
        void onDone(boolean success);
    }
}
