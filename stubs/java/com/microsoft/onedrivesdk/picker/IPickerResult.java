// Stand-in for the OneDrive file picker SDK (not served on Maven Central; OneDrive can't be had
// here).
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public interface IPickerResult {
    String getName();

    Uri getLink();
}
