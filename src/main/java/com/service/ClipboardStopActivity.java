/*
 * Has no UI of its own: opening it stops the clipboard service through the static helper, shows a
 * centred toast saying so, and finishes at once.
 */
package com.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.belmeza.R;

/*
    フローティングビューの表示を停止するためのダミーのActivityです。
 */

public class ClipboardStopActivity extends Activity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The foreground state ends here and the service stops.
        ClipboardService.stopForegroundService();
        Toast toast = Toast.makeText(getApplicationContext(), R.string.stop_dict_service, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // Finishing in onCreate keeps the activity from staying on screen.
        finish();
    }
}
