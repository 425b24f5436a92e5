/*
 * Converts Chinese text between character sets using a mapping loaded from an asset properties
 * file, chosen by index into CONFIG_FILES. The constructor loads the map and precomputes every
 * prefix shared by more than one key. convertText then scans the input and keeps extending a
 * pending buffer while it is such a shared prefix, handing unresolved runs to flushBuffer for
 * longest-match replacement. Each static call builds a new converter, so the file is loaded again
 * on every call.
 */
package app.speech;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

//Assetのプロパティファイルを読み込んで変換する
public class ChineseConverter {

    private static final String[] CONFIG_FILES = new String[]{"zh2Hant.properties", "zh2Hans.properties"};

    private Properties properties = new Properties();
    /**
     * Strings that are a prefix of more than one key, counting a key as its own prefix. While the
     * buffer equals one of these, a longer match is still possible.
     */
    private Set multiPrefixes = new HashSet();
    private ChineseConverter(Context context, String propertyFile) {
        try {
            InputStream stream = context.getResources().getAssets().open(propertyFile);
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                properties.load(reader);
                reader.close();
            }
        } catch (Exception ignored) {
        }
        // A missing or unreadable asset leaves properties empty; conversion then only folds
        // full-width characters and drops spaces and newlines.
        buildPrefixes();
    }

    public static String convertForLocale(Context context, String text) {
        String convertedText = text;
        int useLanguage = AppUtil.getUseLanguage(context);
        // Language 1 uses CONFIG_FILES[1], languages 2 and 4 use CONFIG_FILES[0], and any other
        // value returns the text unchanged.
        if (useLanguage == 1) {
            convertedText = convertUsing(context, text, 1);
        } else if (useLanguage == 2 || useLanguage == 4) {
            convertedText = convertUsing(context, text, 0);
        }
        return convertedText;
    }

    public static String convertUsing(Context context, String text, int type) {
        return new ChineseConverter(context, CONFIG_FILES[type]).convertText(text);
    }

    /**
     * The longest start of the remainder that is a key is replaced and taken off. When no start is
     * a key, the first character is copied unchanged and the rest is retried.
     */
    private void flushBuffer(StringBuilder output, StringBuilder buffer) {
        while (buffer.length() > 0) {
            int end = buffer.length();
            // Shrinks end down to 1 to find the longest start that is a key. Example: with key
            // "AB", the buffer "XAB" copies X unchanged, then replaces AB.
            while (end > 1 && !properties.containsKey(buffer.substring(0, end))) {
                end--;
            }
            if (properties.containsKey(buffer.substring(0, end))) {
                output.append(properties.get(buffer.substring(0, end)));
                buffer.delete(0, end);
            } else {
                output.append("" + buffer.charAt(0));
                buffer.delete(0, 1);
            }
        }
    }

    /**
     * Example: keys "AB" and "ABC" give counts A=2, AB=2 and ABC=1, so A and AB are added.
     */
    private void buildPrefixes() {
        Map prefixCount = new HashMap();
        for (Object key : properties.keySet()) {
            String str = (String) key;
            if (str.length() >= 1) {
                for (int i = 0; i < str.length(); i++) {
                    String prefix = str.substring(0, i + 1);
                    if (prefixCount.containsKey(prefix)) {
                        Integer count = (Integer) prefixCount.get(prefix);
                        prefixCount.put(prefix, new Integer(count.intValue() + 1));
                    } else {
                        prefixCount.put(prefix, new Integer(1));
                    }
                }
            }
        }

        for (Object k : prefixCount.keySet()) {
            String prefix = (String) k;
            if (((Integer) prefixCount.get(prefix)).intValue() > 1) {
                multiPrefixes.add(prefix);
            }
        }
    }

    public static ChineseConverter forLocale(Context context, int type) {
        return new ChineseConverter(context, CONFIG_FILES[type]);
    }

    public String convertText(String input) {
        StringBuilder output = new StringBuilder();
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);

            // Full-width forms U+FF01–U+FF5E are shifted by 0xFEE0 to ASCII U+0021–U+007E before
            // lookup. Ideographic spaces, spaces and newlines never reach the output.
            if (ch >= 65281 && ch <= 65374) {
                ch = (char) (ch - '\uFEE0');
            } else if (ch == 12288 || ch == ' ' || ch == '\n') {
                continue;
            }

            buffer.append(ch);
            // Once the buffer stops being a shared prefix, it is either a full key, which is
            // replaced at once, or a dead end. In a dead end, everything before the last character
            // goes to flushBuffer and the last character starts the next buffer. Example: with
            // keys AB and ABC, the input ABD buffers A, then AB, then ABD, flushes AB as a key and
            // keeps D.
            if (!multiPrefixes.contains(buffer.toString())) {
                if (properties.containsKey(buffer.toString())) {
                    output.append(properties.get(buffer.toString()));
                    buffer.setLength(0);
                } else {
                    CharSequence chunk = buffer.subSequence(0, buffer.length() - 1);
                    buffer.delete(0, buffer.length() - 1);
                    flushBuffer(output, new StringBuilder(chunk));
                }
            }
        }

        // Anything still buffered at the end, such as an unfinished shared prefix, is resolved by
        // longest match.
        flushBuffer(output, buffer);

        return output.toString();
    }
}
