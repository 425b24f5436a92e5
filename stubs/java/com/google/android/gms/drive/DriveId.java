// Stand-in for Google Play services' DriveId (Drive can't be had here): the id of a picked file,
// handed back in the picker's answer.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no CREATOR field, so unlike the SDK's DriveId it can't be read back from a Parcel.
 */
public class DriveId implements Parcelable {
    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }
}
