/*
 * Drives the clipboard flow end to end under Robolectric. A started service goes into the
 * foreground. A picker activity reads the clipboard once it gains window focus and hands the text
 * to that service through a binding the shadow application is set up to return. The test then
 * takes the floating view from the shadow window manager and taps it to launch a lookup activity.
 * Last, it checks that the stop activity ends both the foreground state and the service.
 */
package com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating dictionary: the service shows the copied word, the stop activity stops it. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {

    @Test
    public void copiedWordShowsInTheFloatingViewAndStopEndsTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; the next line
        // expects this to have posted a foreground notification.
        ClipboardService service = Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Robolectric binds no real services, so without this a bind to ClipboardService would get
        // no binder and the picker's text could not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ClipboardService.class), service.onBind(new Intent()));

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", "  りんご "));
        // setup() runs create, start and resume; the picker is expected to finish only after its
        // posted work has run and window focus has arrived.
        ActivityController<GetClipboardActivity> picker = Robolectric.buildActivity(GetClipboardActivity.class).setup();
        ShadowLooper.idleMainLooper();
        picker.windowFocusChanged(true);
        assertTrue(picker.get().isFinishing());

        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The floating view is taken as the first view added to the window manager, so this relies
        // on the service adding no other view before it.
        FloatingClipView view = (FloatingClipView) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The clip held spaces around the word; the shown text is expected trimmed.
        assertEquals("りんご", ((TextView) view.getChildAt(0)).getText().toString());

        // tapping the word looks it up in the dictionary
        view.performClick();
        Intent lookUp = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belmeza.dictionary_activity", lookUp.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, lookUp.getAction());
        assertEquals("りんご", lookUp.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, view.getVisibility());

        assertFalse(shadowOf(service).isForegroundStopped());
        // Only create() is run, so stopping the foreground and the service is expected to happen
        // in onCreate.
        ActivityController<ClipboardStopActivity> stop = Robolectric.buildActivity(ClipboardStopActivity.class).create();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(stop.get().isFinishing());
    }
}
