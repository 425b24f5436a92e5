/*
 * Checks that text conversion follows the UseLanguage preference: each case stores a language
 * value and then converts, so the expected script comes from the value written just before the
 * call.
 */
package app.speech;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChineseConverterTest {

    private static String convert(Context context, int useLanguage, String text) {
        // The value is stored before converting because convertForLocale takes its target script
        // from UseLanguage; 2, 1 and 3 are the values used below.
        AppUtil.getPrefsEditor(context).putInt("UseLanguage", useLanguage).commit();
        return ChineseConverter.convertForLocale(context, text);
    }

    @Test
    public void convertsToTheScriptOfTheChosenLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // Taiwan: traditional, "头发" as one entry; full-width letters folded, spaces dropped
        assertEquals("頭髮和書頭好AA", convert(context, 2, "头发和书头好Ａ A"));
        // China: simplified
        assertEquals("汉语词典", convert(context, 1, "漢語詞典"));
        // English: unchanged
        assertEquals("漢語 书", convert(context, 3, "漢語 书"));
    }
}
