/*
 * Checks BackupManager's backup and restore through a file Uri standing in for a picked document.
 * Both startBackup and startRestore report through a Boolean callback, so each test waits for it
 * with await. The first test backs up a marks file and a user classify file, then deletes one and
 * overwrites the other, restores, and expects both back with their backed-up text. The second test
 * writes a zip of random bytes, cuts it to half its length, and expects the restore to report
 * failure rather than never call back.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    /**
     * Polls up to 300 times, idling the main looper and sleeping 20 ms each round, so it gives up
     * after about 6 seconds. It returns null if the callback never ran, which fails the assertion
     * instead of hanging. The one-slot array lets the lambda store the result, because a lambda
     * can only capture effectively final locals.
     */
    private static Boolean await(Boolean[] result) throws Exception {
        for (int i = 0; i < 300 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result[0];
    }

    @Test
    public void backupToADocumentAndRestoreBringBackTheFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File base = new File(AppUtil.initBaseDir(activity, true));
        File marks = new File(base, "marks15.rc");
        Files.write(marks.toPath(), "1,2,3".getBytes(StandardCharsets.UTF_8));
        File book = new File(AppUtil.getUserClassifyDir(activity, true), "book1");
        Files.write(book.toPath(), "\n猫=ねこ=cat".getBytes(StandardCharsets.UTF_8));
        // the document the user picked (ACTION_CREATE_DOCUMENT / ACTION_OPEN_DOCUMENT)
        File document = new File(activity.getFilesDir(), "words-backup-2024.zip");
        // The empty file makes the Uri point at a document that already exists.
        document.createNewFile();
        Uri uri = Uri.fromFile(document);

        ProgressDialog progress = new ProgressDialog(activity);
        Boolean[] saved = {null};
        new BackupManager(activity).startBackup(uri, progress, ok -> saved[0] = ok);
        assertEquals(Boolean.TRUE, await(saved));
        // Compared as doubles with a delta of 2, so any final progress from 98 to 102 passes.
        assertEquals(100, progress.getProgress(), 2);
        // The temporary zip in the cache directory must be gone once the backup has finished.
        assertFalse(new File(AppUtil.getCacheDirectory(activity), "temp-backup.zip").exists());

        // Deleting one file and changing the other means the restore must both recreate and
        // overwrite.
        marks.delete();
        Files.write(book.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Boolean[] restored = {null};
        new BackupManager(activity).startRestore(uri, new ProgressDialog(activity), ok -> restored[0] = ok);
        assertEquals(Boolean.TRUE, await(restored));
        assertEquals("1,2,3", new String(Files.readAllBytes(marks.toPath()), StandardCharsets.UTF_8));
        assertEquals("\n猫=ねこ=cat", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void restoringABackupThatWasCutShortReportsFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File document = new File(activity.getFilesDir(), "words-backup-2024.zip");
        // 65536 random bytes from the fixed seed 7 give the same archive each run. Random data
        // barely compresses, so halving the file cuts into the entry's data and drops the zip's
        // central directory, which sits at the end of the file.
        byte[] history = new byte[65536];
        new Random(7).nextBytes(history);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(document))) {
            out.putNextEntry(new ZipEntry("history.rc"));
            out.write(history);
        }
        // the download of the backup broke off half way
        try (RandomAccessFile cut = new RandomAccessFile(document, "rw")) {
            cut.setLength(document.length() / 2);
        }

        Boolean[] restored = {null};
        new BackupManager(activity).startRestore(Uri.fromFile(document), new ProgressDialog(activity), ok -> restored[0] = ok);
        // FALSE rather than null: the callback must run and report the failure.
        assertEquals(Boolean.FALSE, await(restored));
    }
}
