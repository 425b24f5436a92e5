/*
 * Rewrites decimal numeric entities in HTML text with a regex find-and-append loop, copying
 * everything else unchanged.
 */
package html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(\\d+);");

    /**
     * Html.toHtml writes every non-ASCII character as a numeric entity. They are turned back into
     * the characters, so a saved note holds its text as UTF-8. Entities below 0x80 ("&#60;" and
     * the like) stay, so the markup keeps its meaning.
     */
    public static String normalize(String html) {
        Matcher m = NUMERIC_ENTITY.matcher(html);
        StringBuffer sb = new StringBuffer(html.length());
        while (m.find()) {
            final int code = Integer.parseInt(m.group(1));
            // Example: "&#233;" becomes é, a code point above 0xFFFF becomes its surrogate pair,
            // and numbers out of range keep the entity through "$0". quoteReplacement stops the
            // character being read as a group reference.
            m.appendReplacement(sb, code >= 0x80 && Character.isValidCodePoint(code) ?
                    Matcher.quoteReplacement(new String(Character.toChars(code))) : "$0");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
