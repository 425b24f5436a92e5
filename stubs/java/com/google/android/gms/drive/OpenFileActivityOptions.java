// Stand-in for Google Play services' OpenFileActivityOptions (Drive can't be had here).
package com.google.android.gms.drive;

public final class OpenFileActivityOptions {
    final String activityTitle;

    private OpenFileActivityOptions(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public static final class Builder {
        private String activityTitle;

        public Builder setActivityTitle(String title) {
            activityTitle = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(activityTitle);
        }
    }
}
