// Stand-in for the Dropbox Chooser SDK (not served on Maven Central; Dropbox can't be had here):
// launch() opens the chooser screen by its action, and whatever screen answers it (a test playing
// the chooser) hands back the picked file's link and name as extras.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    public static final String ACTION_CHOOSER = "com.dropbox.chooser.android.CHOOSE";
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_RESULT_TYPE = "resultType";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_NAME = "name";

    /**
     * Only FILE_CONTENT exists here, while the Dropbox SDK also offers preview and direct link
     * types.
     */
    public enum ResultType { FILE_CONTENT }

    private final String appKey;
    private ResultType resultType = ResultType.FILE_CONTENT;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType type) {
        resultType = type;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_CHOOSER);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_RESULT_TYPE, resultType.name());
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Result {
        private final Intent data;

        public Result(Intent data) {
            this.data = data;
        }

        public Uri getLink() {
            return data.getParcelableExtra(EXTRA_LINK);
        }

        public String getName() {
            return data.getStringExtra(EXTRA_NAME);
        }
    }
}
