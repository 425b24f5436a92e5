/*
 * Every request goes through run: a new thread per call executes the request lambda. Any exception
 * (network, HTTP error, bad JSON) becomes a null result, and the result is posted with the
 * original text to the main looper. get reads the whole response body as one string. Each engine's
 * method builds its URL, calls get and pulls the translated text out of the JSON.
 */
package app.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Scanner;

/**
 * Translates a text through a web translation service (Google or Baidu) on a background thread
 * and hands the result to the callback on the UI thread; the result is null when the service gives
 * none.
 */
public class Translator {

    public enum TranslateEngine { eGoogle, eBaidu }

    public interface Callback {
        void onResult(String source, String result);
    }

    private static final String GOOGLE_URL = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t";
    private static final String BAIDU_URL = "https://fanyi-api.baidu.com/api/trans/vip/translate?";
    private static final String BAIDU_APPID = "YOUR_BAIDU_APPID";
    private static final String BAIDU_KEY = "YOUR_BAIDU_KEY";

    /**
     * Looks a query up in the user's language (getUseLanguage: 1 simplified Chinese, 2 and 4
     * traditional Chinese, else English): a query with kana goes into that language, any other
     * into Japanese.
     */
    public static void translate(Context context, TranslateEngine engine, int useLanguage, String query, Callback callback) {
        // Kana means any character from U+3040 to U+30FF. Kanji alone don't count, so a query of
        // only Chinese characters is translated into Japanese.
        boolean japanese = query.matches("(?s).*[\\u3040-\\u30ff].*");
        Translator translator = new Translator();
        if (engine == TranslateEngine.eBaidu) {
            String own = useLanguage == 1 ? "zh" : (useLanguage == 2 || useLanguage == 4) ? "cht" : "en";
            // Example: useLanguage 2 with a query containing kana gives "from=auto&to=cht";
            // without kana it gives "from=auto&to=jp".
            translator.translateWithBaidu("from=auto&to=" + (japanese ? own : "jp"), query, callback);
        } else {
            String own = useLanguage == 1 ? "zh-CN" : (useLanguage == 2 || useLanguage == 4) ? "zh-TW" : "en";
            translator.translateWithGoogle("&sl=auto&tl=" + (japanese ? own : "ja"), query, callback);
        }
    }

    /** @param langQuery the language part of the query, e.g. "&tl=ja&sl=en" */
    public void translateWithGoogle(String langQuery, String text, Callback callback) {
        run(text, callback, () -> {
            String reply = get(ServerSetting.rebase(GOOGLE_URL) + langQuery + "&q=" + URLEncoder.encode(text, "UTF-8"));
            // [[["translated","source",...],...],...]
            JSONArray parts = new JSONArray(reply).getJSONArray(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                // The reply splits the translation into segments, and their first entries are
                // joined with nothing between them.
                sb.append(parts.getJSONArray(i).optString(0, ""));
            }
            return sb.toString();
        });
    }

    /** @param langPair the language pair, e.g. "from=zh&to=jp" */
    public void translateWithBaidu(String langPair, String text, Callback callback) {
        run(text, callback, () -> {
            String salt = String.valueOf(System.currentTimeMillis());
            // The sign is the MD5 of app id, raw text, salt and key, in that order; the text is
            // signed before URL encoding.
            byte[] md5 = MessageDigest.getInstance("MD5").digest((BAIDU_APPID + text + salt + BAIDU_KEY).getBytes("UTF-8"));
            // BigInteger(1, ...) keeps the digest positive, and %032x pads leading zeros so the
            // sign always has 32 hex digits.
            String sign = String.format("%032x", new BigInteger(1, md5));
            String reply = get(ServerSetting.rebase(BAIDU_URL) + langPair + "&appid=" + BAIDU_APPID + "&salt=" + salt
                    + "&sign=" + sign + "&q=" + URLEncoder.encode(text, "UTF-8"));
            // {"from":..,"to":..,"trans_result":[{"src":..,"dst":..}]}, or {"error_code":..}
            JSONArray results = new JSONObject(reply).getJSONArray("trans_result");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.length(); i++) {
                // Several results are joined with newlines.
                if (i > 0) sb.append('\n');
                sb.append(results.getJSONObject(i).getString("dst"));
            }
            return sb.toString();
        });
    }

    private interface Request {
        String call() throws Exception;
    }

    private static void run(String text, Callback callback, Request request) {
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result;
            try {
                result = request.call();
            } catch (Exception e) {
                // The callback still runs, with null as the result.
                result = null;
            }
            final String r = result;
            ui.post(() -> callback.onResult(text, r));
        }).start();
    }

    private static String get(String address) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        try (InputStream in = con.getInputStream()) {
            // The \A delimiter makes next return the whole stream. An empty body gives "", which
            // then fails JSON parsing.
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }
}
