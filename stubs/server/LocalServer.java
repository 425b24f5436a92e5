// Local stand-in for the outside servers the app talks to (word-book store, web speech, web
// dictionary pages, and the Google, Baidu, Babylon and Youdao translation services); the app reaches it when the system
// property belmeza.server points there (app.speech.ServerSetting).
// Start: java stubs/server/LocalServer.java [port] [data dir]   (defaults 8080, stubs/server/data)
// Speech is synthesized with espeak-ng; translations go word by word through data/glossary.txt.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {
    /** Glossary columns: en|ja|zh-CN|zh-TW. */
    private static final int EN = 0, JA = 1, CN = 2, TW = 3, NONE = -1;
    private final File dataDir;
    private final List<Map<String, String>> glossary = new ArrayList<>();
    private final int[] longest = new int[4];

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = start(port, dir);
        System.out.println("Local server on http://127.0.0.1:" + server.getAddress().getPort()
                + " (run the app with -Dbelmeza.server=http://127.0.0.1:" + server.getAddress().getPort() + ")");
    }

    /** For tests: starts once per JVM on a free port and points belmeza.server at it. */
    public static synchronized void startForTests() throws IOException {
        String set = System.getProperty("belmeza.server");
        if (set == null || set.isEmpty()) {
            HttpServer server = start(0, new File("stubs/server/data"));
            System.setProperty("belmeza.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        LocalServer app = new LocalServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    LocalServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (int i = 0; i < 4; i++) glossary.add(new HashMap<>());
        for (String line : Files.readAllLines(new File(dataDir, "glossary.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\\|");
            if (line.startsWith("#") || cols.length < 4) continue;
            for (int i = 0; i < 4; i++) {
                String key = key(i, cols[i]);
                // the first row with a word wins, so the target column holds its first meaning
                for (int j = 0; j < 4; j++) glossary.get(i).putIfAbsent(key + "\t" + j, cols[j].trim());
                longest[i] = Math.max(longest[i], units(i, key).size());
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String text = q.getOrDefault("q", "");
            if (path.startsWith("/wordbooks/")) {
                File file = new File(new File(dataDir, "wordbooks"), path.substring("/wordbooks/".length()));
                if (!file.getCanonicalPath().startsWith(new File(dataDir, "wordbooks").getCanonicalPath() + File.separator)
                        || !file.isFile()) {
                    reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/translate_tts")) {
                // Answers WAV audio from espeak-ng, where Google's translate_tts gives MP3.
                reply(ex, 200, "audio/wav", speak(q.getOrDefault("tl", "en"), text));
            } else if (path.equals("/translate_a/single")) {
                int from = lang(q.get("sl"), text), to = lang(q.get("tl"), text);
                // The whole text goes into one segment, where Google gives one segment per
                // sentence; a source code that lang() can't map is reported as en through code(),
                // where Google names the source language.
                String out = "[[[" + json(translate(text, from, to)) + "," + json(text) + ",null,null,1]],null,"
                        + json(code(from)) + "]";
                reply(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/trans/vip/translate")) {
                int from = lang(q.get("from"), text), to = lang(q.get("to"), text);
                // No appid, salt or sign is checked, though Baidu's service requires them, and
                // from is echoed as sent, so auto stays auto where Baidu reports the detected
                // language.
                String out = "{\"from\":" + json(q.get("from")) + ",\"to\":" + json(q.get("to"))
                        + ",\"trans_result\":[{\"src\":" + json(text) + ",\"dst\":" + json(translate(text, from, to)) + "}]}";
                reply(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/translate/babylon.php")) {
                String[] pair = q.getOrDefault("langpair", "0|8").split("\\|");
                String out = q.getOrDefault("callback", "callback") + "({\"translatedText\":"
                        + json(translate(text, lang(pair[0], text), lang(pair[1], text))) + "}, 200, null, null);";
                reply(ex, 200, "text/javascript; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/openapi.do")) {
                // Youdao translates between Chinese and the other languages
                int from = lang("auto", text), to = from == CN || from == TW ? EN : CN;
                // errorCode is always 0 and no key is checked, where Youdao's service reports an
                // error code for a missing or bad key.
                String out = "{\"translation\":[" + json(translate(text, from, to)) + "],\"query\":" + json(text)
                        + ",\"errorCode\":0}";
                reply(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/webdict")) {
                reply(ex, 200, "text/html; charset=utf-8", webDictionary(q.get("lang"), q.get("d"), text)
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** WAV audio of the text from espeak-ng, in the voice of the language tag. */
    private static byte[] speak(String tag, String text) throws IOException, InterruptedException {
        // Tags other than Japanese, Chinese and Korean get the US English voice, where Google
        // speaks in the requested language.
        String voice = tag.startsWith("ja") ? "ja" : tag.equals("zh-HK") ? "yue" : tag.startsWith("zh") ? "cmn"
                : tag.startsWith("ko") ? "ko" : "en-us";
        Process p = new ProcessBuilder("espeak-ng", "--stdout", "-v", voice, "--stdin").start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("espeak-ng failed");
        return wav;
    }

    /**
     * A web dictionary page in the user's language (lang en, cn or tw): d=word translates the word
     * (a Japanese one into that language, any other into Japanese); d=kanji lists the glossary's
     * Japanese words with each kanji of the query.
     */
    private String webDictionary(String lang, String kind, String text) {
        int own = "cn".equals(lang) ? CN : "tw".equals(lang) ? TW : EN;
        StringBuilder body = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>")
                .append(html(text)).append("</h2>");
        if ("kanji".equals(kind)) {
            for (char c : text.toCharArray()) {
                if (c < 0x4e00 || c > 0x9fff) continue;
                body.append("<h3>").append(c).append("</h3><ul>");
                for (Map.Entry<String, String> row : glossary.get(JA).entrySet()) {
                    if (row.getKey().endsWith("\t" + JA) && row.getValue().indexOf(c) >= 0) {
                        String word = row.getValue();
                        body.append("<li>").append(html(word)).append(" : ")
                                .append(html(translate(word, JA, own))).append("</li>");
                    }
                }
                body.append("</ul>");
            }
        } else {
            int from = lang("auto", text);
            body.append("<p>").append(html(translate(text, from, from == JA ? own : JA))).append("</p>");
        }
        return body.append("</body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A glossary column from Google, Baidu or Babylon language codes; "auto" looks at the text. */
    private int lang(String code, String text) {
        if (code == null) return NONE;
        switch (code) {
            case "en": case "0": return EN;
            case "ja": case "jp": case "8": return JA;
            case "zh-CN": case "zh": case "10": return CN;
            case "zh-TW": case "zh-HK": case "cht": case "9": return TW;
            case "auto":
                if (text.matches("(?s).*[\\u3040-\\u30ff].*")) return JA;
                if (!text.matches("(?s).*[\\u4e00-\\u9fff].*")) return EN;
                int best = JA, most = -1;
                for (int l : new int[]{JA, CN, TW}) {
                    int known = 0;
                    for (String[] seg : segments(text, l)) if (seg[1] != null) known += seg[0].length();
                    if (known > most) { most = known; best = l; }
                }
                return best;
            // Any other code, such as a Korean or French one, gives NONE, and translate() then
            // hands the text back unchanged, where the real services translate it.
            default: return NONE;
        }
    }

    private static String code(int lang) {
        return lang == JA ? "ja" : lang == CN ? "zh-CN" : lang == TW ? "zh-TW" : "en";
    }

    private static String key(int lang, String word) {
        return lang == EN ? String.join(" ", units(EN, word.toLowerCase())) : word.trim();
    }

    /** English goes by words and single marks, the other languages by characters. */
    private static List<String> units(int lang, String text) {
        List<String> units = new ArrayList<>();
        Matcher m = Pattern.compile(lang == EN || lang == NONE ? "[\\p{L}\\p{N}]+(?:'\\p{L}+)?|\\S" : "\\S").matcher(text);
        while (m.find()) units.add(m.group());
        return units;
    }

    /** The text cut into {original, translation or null} pieces, longest glossary match first. */
    private List<String[]> segments(String text, int from) {
        List<String[]> out = new ArrayList<>();
        List<String> units = units(from, text);
        String sep = from == EN ? " " : "";
        for (int i = 0; i < units.size(); ) {
            int n = from == NONE ? 0 : Math.min(longest[from], units.size() - i);
            for (; n > 0; n--) {
                String piece = String.join(sep, units.subList(i, i + n));
                if (glossary.get(from).containsKey(key(from, piece) + "\t" + from)) {
                    out.add(new String[]{piece, key(from, piece)});
                    break;
                }
            }
            if (n == 0) {
                n = 1;
                // unknown characters of a language without spaces stay together as one word
                String[] last = out.isEmpty() ? null : out.get(out.size() - 1);
                if (from != EN && last != null && last[1] == null) last[0] += units.get(i);
                else out.add(new String[]{units.get(i), null});
            }
            i += n;
        }
        return out;
    }

    /** Word-by-word translation; words the glossary lacks stay as they are. */
    String translate(String text, int from, int to) {
        if (from == NONE || to == NONE || from == to) return text;
        StringBuilder sb = new StringBuilder();
        for (String[] seg : segments(text, from)) {
            String word = seg[1] == null ? seg[0] : glossary.get(from).get(seg[1] + "\t" + to);
            boolean spaced = to == EN ? !word.matches("\\p{Punct}|[、。！？]")
                    : sb.length() > 0 && word.matches("[A-Za-z0-9].*") && sb.toString().matches("(?s).*[A-Za-z0-9]");
            if (spaced && sb.length() > 0) sb.append(' ');
            sb.append(to != EN ? word : word.replace('、', ',').replace('。', '.'));
        }
        return sb.toString();
    }

    /** A JSON string, with every non-ASCII character escaped as \\uXXXX. */
    private static String json(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
