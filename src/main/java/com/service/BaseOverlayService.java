/*
 * Holds the window layout shared by the overlay views, which pass a fresh object from
 * overlayParams() to WindowManager.addView.
 */
package com.service;

import android.app.Service;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/** Base of the services that show a window over other apps. */
public abstract class BaseOverlayService extends Service {

    /** Layout of a small window over other apps, at the top of the screen, that takes no keys. */
    public static WindowManager.LayoutParams overlayParams() {
        // The window is full width and only as tall as its content. From Android O, app overlays
        // must use TYPE_APPLICATION_OVERLAY, so TYPE_PHONE serves older versions only.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return params;
    }
}
