/*
 * Checks ZipHelper's asynchronous zip and unzip, each of which reports success through a Boolean
 * callback that await waits for. One test zips a folder holding a file and a nested file, unzips
 * it into a fresh folder and compares the text. Another builds an archive whose second entry is
 * named "../escaped.txt" and expects unzip to fail without writing outside the target, keeping the
 * entry before it. A third points zip at a folder that does not exist and expects failure.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZipHelperTest {
    /**
     * Each test gets a fresh temporary directory, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        // Creates missing parent folders so nested paths such as user_classify/book1 can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static ProgressDialog dialog() {
        // ProgressDialog needs a Context, and the Robolectric application supplies one.
        return new ProgressDialog(RuntimeEnvironment.getApplication());
    }

    /**
     * Up to 200 rounds of 20 ms, about 4 seconds; returns null if the callback never ran.
     */
    private static Boolean await(Boolean[] done) throws Exception {
        for (int i = 0; i < 200 && done[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done[0];
    }

    @Test
    public void zipsAFolderAndUnzipsItBack() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "marks15.rc"), "1,2,3");
        write(new File(src, "user_classify/book1"), "\n猫=ねこ=cat");
        File zip = new File(tmp.getRoot(), "b-backup-1.zip");
        Boolean[] done = {null};
        new ZipHelper().zip(src.getPath(), zip.getPath(), dialog(), ok -> done[0] = ok);
        assertEquals(Boolean.TRUE, await(done));
        assertTrue(zip.length() > 0);

        File dst = tmp.newFolder("dst");
        Boolean[] unzipped = {null};
        new ZipHelper().unzip(zip.getPath(), dst.getPath(), dialog(), 0, ok -> unzipped[0] = ok);
        assertEquals(Boolean.TRUE, await(unzipped));
        assertEquals("1,2,3", read(new File(dst, "marks15.rc")));
        // The nested file must land in its subfolder, so entry names keep the folder part.
        assertEquals("\n猫=ねこ=cat", read(new File(dst, "user_classify/book1")));
    }

    @Test
    public void refusesAnEntryThatClimbsOutOfTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write("fine".getBytes(StandardCharsets.UTF_8));
            // Resolved against the target, this name points at the temporary root, one level above
            // it.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("bad".getBytes(StandardCharsets.UTF_8));
        }
        File dst = tmp.newFolder("target");
        Boolean[] done = {null};
        new ZipHelper().unzip(zip.getPath(), dst.getPath(), dialog(), 0, ok -> done[0] = ok);
        assertEquals(Boolean.FALSE, await(done));
        // The entry before the refused one is still written and is not removed afterwards.
        assertTrue(new File(dst, "ok.txt").exists());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void aZipThatCannotBeWrittenIsReportedAsFailed() throws Exception {
        File src = tmp.newFolder("words");
        write(new File(src, "marks15.rc"), "1,2,3");
        // the folder meant for the archive is gone
        File zip = new File(tmp.getRoot(), "removed/b-backup-1.zip");
        Boolean[] done = {null};
        new ZipHelper().zip(src.getPath(), zip.getPath(), dialog(), ok -> done[0] = ok);
        assertEquals(Boolean.FALSE, await(done));
    }
}
