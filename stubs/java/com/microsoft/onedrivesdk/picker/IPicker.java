// Stand-in for the OneDrive file picker SDK (not served on Maven Central; OneDrive can't be had
// here).
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public interface IPicker {
    void setRequestCode(int requestCode);

    void startPicking(Activity activity, LinkType linkType);

    IPickerResult getPickerResult(int requestCode, int resultCode, Intent data);
}
