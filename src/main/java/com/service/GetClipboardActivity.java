/*
 * Reads the clipboard while in the foreground and hands the text to the floating view of
 * ClipboardService. It binds to the service in onStart and reads the clipboard when its window
 * gains focus. Whichever of these two events comes last calls showClip and finishes, and
 * pendingText carries the text between them.
 */
package com.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
    Notificationからクリップボードの内容を取得するためのダミーのActivityです。
 */

public class GetClipboardActivity extends Activity {
    ClipboardService service = null;
    boolean bound = false;
    /**
     * null until the clipboard has been read; an empty string means it was read but held no text.
     */
    String pendingText = null;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service_) {
            ClipboardService.ClipboardBinder binder = (ClipboardService.ClipboardBinder) service_;
            service = binder.getService();
            bound = true;
            // When the connection arrives after focus, the text has already been read, so it is
            // shown now and the activity finishes. When focus has not come yet,
            // onWindowFocusChanged does this instead.
            if(pendingText != null && service != null) {
                if (pendingText.length() > 0) {
                    service.showClip(pendingText);
                }
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        Intent getIntent = new Intent(this, ClipboardService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(getIntent, connection, BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a connection was made, to match the bind in onStart.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The clipboard is read once the window has focus. If the service is not connected yet,
        // the text is kept and shown when the connection arrives.
        if(hasFocus) {
            pendingText = "";
            final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                ClipData clip = clipboardManager.getPrimaryClip();
                if(clip != null && clip.getItemCount() > 0){
                    pendingText = clip.getItemAt(0).coerceToText(this.getApplicationContext()).toString().trim();
                }
            }
            if (service != null) {
                // Empty text is not shown, but the activity still finishes.
                if (pendingText.length() > 0) {
                    service.showClip(pendingText);
                }
                finish();
            }
        }
    }
}
