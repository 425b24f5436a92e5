/*
 * Gives the one SharedPreferences that other code reads the reminder keys from, so every caller
 * shares the default file.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The preferences of the study reminder (the app's default preferences). */
public final class PreferenceHelper {
    private PreferenceHelper() {}

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
