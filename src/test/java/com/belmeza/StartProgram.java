/*
 * Launches one activity for inspection rather than for assertions. The class name and string
 * extras come from system properties, and Robolectric builds the activity from a launcher-style
 * intent. The main looper is then pumped for about two seconds so that delayed work settles. The
 * window of a showing dialog, or otherwise the activity's decor view, is drawn into a bitmap and
 * saved as a PNG. It is then walked depth-first to print every visible non-empty text. The fixed
 * qualifiers give a 360×640 dp, extra-high-density screen, so shots from different runs can be
 * compared.
 */
package com.belmeza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the host's part only. Starts an activity the way Android's launcher
 * does (-Dactivity=class, MainActivity by default; -Dextras="key=value;key=value" as string
 * extras), lets it settle, writes a PNG of its window (-Dscreenshot, target/screen.png by default)
 * and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // An empty property falls back to MainActivity just like an absent one, because the
        // default passed to getProperty is also empty.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) name = "com.belmeza.MainActivity";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belmeza", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pairs split on ';' and then on the first '=', so a value may itself hold '='. For
        // example "a=1;b=x=y" gives a="1" and b="x=y". A pair with no '=' or with '=' first (eq 0)
        // is skipped, including the single empty string an unset property yields.
        for (String pair : System.getProperty("extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Class.forName needs the fully qualified name, the same string that set the intent's
        // component, so -Dactivity takes the full name.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent)
                .setup().get();
        // 100 rounds of idling plus a 20 ms sleep give roughly two seconds of wall time for
        // background threads and delayed messages to run.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog replaces the activity's window as the captured root, so both the shot
        // and the printed texts show what sits on top.
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        // Math.max(1, ...) keeps the size at least 1×1 when the root has not been laid out, since
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("screenshot", "");
        // A relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File out = new File(shot.isEmpty() ? "target/screen.png" : shot);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + name + " (" + activity.getTitle() + "), screenshot " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Prints in child order, depth-first. A view that is not VISIBLE stops the walk for its whole
     * subtree. Buttons and edit fields are TextViews too, so their labels and contents are printed
     * as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
