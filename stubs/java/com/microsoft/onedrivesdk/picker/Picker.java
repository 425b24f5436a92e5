// Stand-in for the OneDrive file picker SDK (not served on Maven Central; OneDrive can't be had
// here): startPicking() opens the picker screen by its action, and whatever screen answers it (a
// test playing the picker) hands back the picked file's link and name as extras.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Picker implements IPicker {
    public static final String ACTION_PICK = "com.microsoft.onedrivesdk.picker.PICK";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_LINK_TYPE = "linkType";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_NAME = "name";

    private final String appId;
    private int requestCode = 0xFACE;

    private Picker(String appId) {
        this.appId = appId;
    }

    public static IPicker createPicker(String appId) {
        return new Picker(appId);
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void startPicking(Activity activity, LinkType linkType) {
        Intent intent = new Intent(ACTION_PICK);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_LINK_TYPE, linkType.name());
        activity.startActivityForResult(intent, requestCode);
    }

    /** Null unless the answer is this picker's, successful and carries a link. */
    @Override
    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null)
            return null;
        final Uri link = data.getParcelableExtra(EXTRA_LINK);
        final String name = data.getStringExtra(EXTRA_NAME);
        if (link == null)
            return null;
        return new IPickerResult() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Uri getLink() {
                return link;
            }
        };
    }
}
