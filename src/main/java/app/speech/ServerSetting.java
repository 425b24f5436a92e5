/*
 * Holds only the static rebase, which every outgoing service URL here passes through before its
 * connection opens.
 */
package app.speech;

/**
 * The one setting for the outside servers' addresses: with the system property
 * {@code belmeza.server} set (e.g. {@code http://127.0.0.1:8080}, the local server of stubs/server),
 * every service URL is sent there instead; unset, the code's own URLs stand.
 */
public final class ServerSetting {
    private ServerSetting() {}

    /** Replaces scheme://host:port of {@code url} with the setting, when it is set. */
    public static String rebase(String url) {
        String server = System.getProperty("belmeza.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // Drops one trailing slash so the URL's own path starts with exactly one.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // Replaces only the scheme and authority, up to the first /, ? or #. quoteReplacement
        // makes $ and \ in the setting literal. A url with no scheme is returned unchanged.
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(server));
    }
}
