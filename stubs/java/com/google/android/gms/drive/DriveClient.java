// Stand-in for Google Play services' DriveClient (Drive can't be had here): the file picker
// can't be opened, so its task fails.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(new IllegalStateException("Google Drive is not available"));
    }
}
