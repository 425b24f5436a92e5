// Stand-in for the store-rating prompt library (asks the user to rate the app in the store); shows nothing.
package rating;

import android.app.Activity;

public class RateReminder {

    public RateReminder(Activity activity) {
    }

    public RateReminder setMinCount(int count) {
        return this;
    }

    public void start() {
    }
}
