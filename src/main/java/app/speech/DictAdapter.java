/*
 * Shows word-book entries as list rows and lets the user act on them: each entry is a HashMap
 * keyed by short codes ("JN", "Hr", "Ts", "Ch", "UsI", "So", "Da", "Mk", "dsp", "Ne"), and getView
 * binds it into the dict_row layout. getView also attaches per-row listeners for word lookup, mark
 * editing, score and date editing, and speech. Speech goes through chained SpeechTask calls when
 * the network and web speech are both on; otherwise it uses the platform TextToSpeech, whose
 * onInit sets the shared WordSelector active flag. Entries are changed in place in the list the
 * caller passed, and mark edits flag WordBook marks as dirty. Most setters store a flag and call
 * notifyDataSetChanged only when refresh is true, so callers can batch several changes and refresh
 * once.
 */
package app.speech;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belmeza.R;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.WordMenu;

/**
 * データを一覧表示するためのアダプタ(単語帳)
 *　getView()に各ビューの記述を行う
 */
public class DictAdapter extends BaseAdapter implements
        TextToSpeech.OnInitListener, Html.ImageGetter {


    /**
     * Its context is used throughout for dialogs, drawables, toasts, SpeechTask and starting
     * activities.
     */
    private LayoutInflater   inflater;
    /**
     * Raw list of HashMap entries, held by reference, so removals and mark, score or date edits
     * are seen by whoever owns it; it may be null, in which case getCount returns 0.
     */
    private List             items;
    /**
     * Indices as used below: 0 name text, 1 kana text, 2 tag text inside the HTML, 3 Chinese text,
     * 4 and 5 alternating row backgrounds; setColor overwrites single slots.
     */
    private final int[]      colors = {Color.BLACK, 0xFF3C1C1C, Color.GRAY, 0xFF1C3C1C, Color.WHITE, 0xE0E3F7F7};

    private boolean          webEnabled = false;             // ネットワークに接続されているか
    private boolean          useWebSpeak = true;             // Webによる音声合成を使う
    /**
     * Set by speakEntry and cleared two seconds later by a posted Handler callback, so repeated
     * taps in that window start no new web speech.
     */
    private boolean          speaking = false;               // 現在音声合成中か
    private boolean          kanjiSound = false;             // 漢字に音声合成を行うか
    private boolean          kanaSound = false;              // 仮名に音声合成を行うか
    private boolean          chineseSound = false;           // 中国語注記に音声合成を行うか

    private TextToSpeech     tts = null;                    //　音声合成
    private float            textSize = 2.0f;               // テキストサイズ
    /**
     * In getView, only mode 2 hides the expand button; in the other modes an entry's "dsp" key
     * reveals the hidden half of the row.
     */
    private int              mode = 2;                      // 表示モード(0-日本語,1-中国語,2-日本語/中国語)
    private boolean          scoreEditable = false;         // true=編集可能
    private boolean          showScore = true;              // Score表示
    private boolean          showDate = true;               // Date表示
    private boolean          showMark = true;               // Mark表示
    private boolean          preferUsage = false;           // 使用したい中国語を表示する
    /**
     * Written by pickMark and toggleHidden; setMark, run later from the star popup, changes
     * whichever entry was picked last.
     */
    private HashMap          selectedItem = null;           // 選択項目

    private WordMenu         wordHelper = null;             // 言葉ヘルパ

    private Typeface typeface = null;                       // カスタムフォント

    /**
     * Notified after a score and date are saved from the edit dialog.
     */
    private ChangeListener   listener = null;               // テスト結果チェンジリスナ


    /**
     * Preference values override the field defaults only when AppUtil returns preferences. The
     * TextToSpeech engine reports back through onInit later, so local speech is unavailable until
     * that callback succeeds.
     */
    public DictAdapter(Context con, List datas, float size) {
        super();

        //　単語帳候補情報の収容
        this.inflater = LayoutInflater.from(con);
        // The list is stored, not copied.
        this.items = datas;

        textSize = size;

        // インターネットに接続されているかチェック
        webEnabled = AppUtil.isNetworkConnected(con);

        // web速読利用の有無を取得
        SharedPreferences prefs = AppUtil.getPrefs(con);
        if (prefs != null) {
            useWebSpeak =  prefs.getBoolean("UseWebSpeak", true );
            kanjiSound  =  prefs.getBoolean("web_Kanji_snd", false);
            kanaSound =    prefs.getBoolean("web_Kana_snd", true);
            chineseSound = prefs.getBoolean("web_chinese_snd", true);
        }

        // カスタムフォント
        typeface = AppUtil.getCustomTypeface(con);

        // 音声合成の初期化
        tts = new TextToSpeech(con, this);

        // 言葉ヘルパ
        wordHelper = new WordMenu(this.inflater.getContext());
    }

    // 指定位置のデータマップを取得する
    private HashMap getMapAt(int position) {
        // Goes through getItem, so a position outside the list yields null rather than an
        // exception.
        return (HashMap)getItem(position);
    }

    // 展開状態反転(展開⇔縮小)
    private void toggleExpanded(int position, View v) {
        // Only the presence of "dsp" matters; its value is never read.
        HashMap temp = getMapAt(position);
        if (temp != null) {
            if (temp.containsKey("dsp"))    temp.remove("dsp");
            else                            temp.put("dsp", "1");
            notifyDataSetChanged();
        }
    }

    // マークを変更する
    private void setMark(int key) {
        if (selectedItem != null) {
            // The mark is stored as a one-digit string; for example key 2 gives '0'+2, which is
            // "2".
            selectedItem.put("Mk", String.valueOf((char) (key+'0')));
            WordBook.getInstance().setMarksDirty(true);
            notifyDataSetChanged();
        }
    }

    // マーク変更メニュー表示
    private void pickMark(final int position, View v) {
        // The current mark is the first character of "Mk" minus '0', or 0 when the key is absent;
        // the popup highlights it and sends the chosen value to setMark.
        selectedItem = getMapAt(position);
        if (selectedItem != null) {

            // 選択されているキー
            int key = 0;
            if (selectedItem.containsKey("Mk")) {
                String temp = (String) selectedItem.get("Mk");
                key = temp.charAt(0)-'0';
            }

            // メニューポップアップ表示
            AppUtil.showStarPopup(this.inflater.getContext(), null, v, true, key, true,
                    (mk) -> setMark(mk));
        }
    }

    // 休止状態反転(休止⇔非休止)
    private boolean toggleHidden(int position, View v) {

        // Long-press handler: any nonzero mark becomes "0", and a missing or "0" mark becomes "3";
        // for example "5" gives "0". Returning true consumes the long click.
        selectedItem = getMapAt(position);
        if (selectedItem != null) {

            // マークを変更する(0以外-0;0-3)
            if ( selectedItem.containsKey("Mk") &&
                    ('0' != ((String)selectedItem.get("Mk")).charAt(0)) )
                 selectedItem.put("Mk", "0");
            else selectedItem.put("Mk", "3");
            WordBook.getInstance().setMarksDirty(true);
            notifyDataSetChanged();
        }
        return true;
    }

    // 音声合成状態クリア
    private void clearSpeaking() {
        speaking = false;
    }

    // 中国語音声合成
    private void speakChinese(String chTrans, int language) {
        // Runs only when Chinese speech is enabled and the text is non-empty; the language code is
        // passed to SpeechTask unchanged.
        if (chineseSound && chTrans != null && chTrans.length() != 0) {
            SpeechTask task = new SpeechTask(this.inflater.getContext(), language, chTrans, true, null);
            task.execute();
        }
    }

    // 仮名の音声合成後に中国語を音声合成する
    private void speakWithFallback(String spoken, String chTrans, int language) {
        // Second stage of the web speech chain: the kana is spoken with language 4, and its
        // completion callback then speaks the Chinese. Without kana, the Chinese is spoken at
        // once, under the same checks as speakChinese.
        if (spoken != null && spoken.length() != 0) {
            SpeechTask task = new SpeechTask(this.inflater.getContext(), 4, spoken, true,
                    () -> speakChinese(chTrans, language));
            task.execute();
        } else if (chineseSound && chTrans != null && chTrans.length() != 0) {
            SpeechTask task = new SpeechTask(this.inflater.getContext(), language, chTrans, true, null);
            task.execute();
        }
    }

    // 単語項目の音声合成
    private void speakEntry(int position, View v) {

        // Gathers kanji and kana text according to the sound flags, then speaks them in one of two
        // ways. With web speech, the order is kanji, then kana, then Chinese, each step started by
        // the previous task's callback. Without it, the local TextToSpeech reads a single Japanese
        // string.
        HashMap tempMap = getMapAt(position);
        if (tempMap == null) return;

        // 日本語(漢字),日本語(仮名)
        String  japan = null;
        String  kana = null;

        // 日本語(漢字)の取得
        if (kanjiSound)
        {
            japan = (String) tempMap.get("JN");
            if (japan != null && japan.length() > 0)
            {
                // 詳細タグを解析し、テキストもしくは記号を取得する
                japan = toSpanned(japan).toString().replaceAll("[,.~-…]", " ");
            }
        }

        // 日本語(仮名)の取得
        if (kanaSound)
        {
            kana = (String) tempMap.get("Hr");
            if (kana != null && kana.length() > 0)
            {
                // 詳細タグを解析し、テキストもしくは記号を取得する
                kana = toSpanned(kana).toString().replaceAll("[,.~-…]", " ");
            }
        }

        // 日本語(漢字)がない場合は、日本語(仮名)を読む
        if ( (japan == null || japan.length()== 0) && kana != null && kana.length() > 0)
        {
            japan = kana;
            kana = null;
        }

        // web速読が可能な場合は
        if (webEnabled && useWebSpeak)
        {
            // 音声合成中は何もしない
            if (speaking) return;

            // 2秒間は音声合成を禁止する
            new Handler().postDelayed(() -> clearSpeaking(), 2000);
            speaking = true;

            // 音声合成中の場合は直前の機能を停止する
            SpeechTask.stopPlayback();

            //　中国語の音声合成をする
            int language = 2;       // 中国語の音声言語
            String chTrans = null;  // 中国語の音声情報
            if (chineseSound) {

                // 読み込み文章のキー
                String key = (preferUsage && tempMap.containsKey("UsI")) ? "UsI" : "Ch";

                // 中国語の音声言語を選ぶ
                String trans = (String) tempMap.get(key);
                boolean defaults = true;
                int num = AppUtil.getUseLanguage(inflater.getContext());
                switch(num) {
                    case 1:
                    case 2:
                    case 4:
                        // For settings 1, 2 and 4, at most 4 terms are kept and ASCII letters,
                        // braces and parentheses are stripped; every other setting keeps up to 10
                        // terms unfiltered.
                        trans = AppUtil.truncateTerms(trans, 4);
                        if (trans != null)  trans = trans.replaceAll("[a-zA-Z{}()]", "");
                        defaults = false;
                        switch(num) {
                            case 1: language = 3;  break;
                            case 4: language = 5;  break;
                        }
                        break;
                }
                if (defaults) {
                    chTrans = AppUtil.truncateTerms(trans, 10);
                    language = 0;
                }
                else {
                    chTrans = trans;
                }
            }

            // 日本語の音声合成をする
            if (japan != null) {
                // This replacement applies only on the Japanese-first path; when Chinese is spoken
                // alone, chTrans goes out unchanged.
                if (chTrans != null)
                    chTrans = chTrans.replaceAll("[,.~-…]", " ");

                // kana, chTrans and language are all reassigned above, so the lambda needs these
                // final copies to capture them.
                final String s = kana;
                final String t=  chTrans;
                final int    l =  language;
                SpeechTask task = new SpeechTask(this.inflater.getContext(), 4, japan, true,
                        () -> speakWithFallback(s, t, l));
                task.execute();
            } else {

                speakChinese(chTrans, language);
            }
        }
        // web速読が不可能な場合は
        else {

            // TextToSpeechの初期化が完了していれば日本語を読み上げる
            if (WordSelector.getInstance().active && tts != null)
            {
                if (kana != null) {
                    tts.speak(kana, TextToSpeech.QUEUE_FLUSH, null);
                }
                else if (japan != null ) {
                    tts.speak(japan, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
            else {
                Toast.makeText(inflater.getContext(), R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // リスナー設定
    public void setListener(ChangeListener l) {
        listener = l;
    }


    // 表示オプション設定--------------------------------------------------------------------------

    // 日付欄表示変更
    public void setShowDate(boolean status, boolean refresh) {
        // This setter and the ones that follow write a single display flag; the row changes only
        // at the next notifyDataSetChanged, which happens here only when refresh is true.
        showDate = status;
        if (refresh) notifyDataSetChanged();
    }

    // スコア-欄表示変更
    public void setShowScore(boolean status, boolean refresh) {
        showScore = status;
        if (refresh) notifyDataSetChanged();
    }

    // マーク欄表示変更
    public void setShowMark(boolean status, boolean refresh) {
        showMark = status;
        if (refresh) notifyDataSetChanged();
    }

    // スコア編集可能変更
    public void setScoreEditable(boolean editable, boolean refresh) {
        scoreEditable = editable;
        if (refresh) notifyDataSetChanged();
    }

    // ステータス拡張のクリア
    public void clearExpanded(boolean refresh) {
        // Collapses every row by dropping the "dsp" flag from all entries; null entries are
        // skipped.
        for (Object item : items) {
            HashMap temp = (HashMap) item;
            if (temp != null && temp.containsKey("dsp")) {
                temp.remove("dsp");
            }
        }

        if (refresh) notifyDataSetChanged();
    }

    // Neマーク以外のアイテムを削除する
    public void removeNonNe(boolean refresh) {

        // Matches are collected first and removed afterwards, because removing while iterating
        // would throw ConcurrentModificationException. Entries without "Ne" are removed from the
        // caller's list; null entries stay.
        List removeList = new ArrayList();
        for (Object item : items) {
            HashMap temp = (HashMap)item;
            if (temp != null && !temp.containsKey("Ne")) removeList.add(temp);
        }
        items.removeAll(removeList);
        if (refresh) notifyDataSetChanged();
    }

    // アイテム情報の変更
    public void setItems(List datas)
    {
        // Replaces the list reference and always refreshes.
        items = datas;
        notifyDataSetChanged();
    }

    // 色設定
    public void setColor(int index, int col, boolean refresh) {
        // index follows the colour slots described on the colors field.
        colors[index] = col;
        if (refresh) notifyDataSetChanged();
    }

    // アイテム数
    @Override
    public int getCount() {
        return (items != null ) ? items.size() : 0;
    }

    // 図画の取得
    @Override
    public Drawable getDrawable(String source) {
        int source_id = R.drawable.no_wifi;
        switch (source.charAt(0))
        {
            case '1': source_id = R.drawable.note_book;  break;
            case '2': source_id = R.drawable.arrow_right;  break;
        }

        Drawable drawable = ContextCompat.getDrawable(inflater.getContext(), source_id);
        if (source.length() > 1 && source.charAt(1)=='C') {
            Drawable starDrawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.user_upright);
            Drawable[] arr = {drawable, starDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(arr);
            layerDrawable.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return layerDrawable;
        }
        else {
            drawable.setBounds(0, 0, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return drawable;
        }
    }

    @Override
    public Object getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    // 各行のビューを保持するViewHolder
    private class ViewHolder {
        /**
         * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
         */
        TextView nameView;           // 名前
        TextView hiraganaView;       // 仮名
        TextView infoView;           // 中国語情報
        TextView numberView;         // 点数・日付
        ImageView starView;          // 星印(Mark)
        Button speechButton;         // 読み上げボタン
        Button switchTagButton;      // 展開切替ボタン
    }

    // 仮名欄をクリックしたときに呼ばれる
    private class ClickListener implements View.OnClickListener {
        /**
         * Opens the word helper's web view for one field of the entry; getView uses it with "Hr"
         * on the kana line.
         */
        private String key;         // 名前のキー
        private int    position;    // 選択したアイテムの位置

        /**
         *  コンストラクタ
         *  クリックした相手のキーをパラメータ渡し
         */
        ClickListener(String key, int position) {
            this.key= key;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            HashMap temp = getMapAt(position);
            if (temp != null && wordHelper != null) wordHelper.openWebView(temp, this.key);
        }
    }

    // 名前欄をタッチしたときに呼ばれる
    private class NameTouchListener implements View.OnTouchListener {

        /**
         * Tells a short tap from a long press by hand, using where and when the finger went down.
         */
        private String key;         // 名前のキー
        private int    position;    // 選択したアイテムの位置
        /**
         * Despite its name, this holds getView's clickable flag, which is true when a saved file
         * exists or the network is up.
         */
        private boolean webEnabled; // インターネット有効か

        private int     downX = 0;
        private int     downY = 0;
        private long    downTime = 0;

        /**
         *  コンストラクタ
         */
        NameTouchListener(String key, int position, boolean webEnabled) {
            this.key= key;
            this.position = position;
            this.webEnabled = webEnabled;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {


            TextView textView = (TextView)v;
            int     x = (int)event.getX();
            int     y = (int)event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    downTime = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:

                    // A move of more than 5 pixels on either axis counts as a drag and is ignored.
                    int diffX = Math.abs(x - downX);
                    int diffY = Math.abs(y- downY);

                    // 移動すれば無視
                    if (diffX > 5 || diffY > 5) break;

                    // 1秒ボタンプレスされていれば文字選択
                    long diff = System.currentTimeMillis() - downTime;
                    // A press held longer than 1000 ms opens the word itself through
                    // wordHelper.openWord.
                    if (diff > 1000) {
                        HashMap temp = getMapAt(position);
                        if (temp != null && wordHelper != null) wordHelper.openWord(temp);
                    } else {

                        // 縦方向で文字データを求める(1文字の場合)
                        Layout layout = textView.getLayout();
                        if (layout == null) break;
                        // Finds the character offset under the finger; the icon image added at the
                        // end of the text is the last character.
                        int   off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                        HashMap temp = getMapAt(position);
                        if (temp == null || wordHelper == null) break;

                        // A tap before the last character opens the web view if the row is
                        // clickable. A tap on or past the last character, where the icon sits,
                        // shows the popup. For example, with text length 6, offsets 0 to 4 go to
                        // the web view and 5 or 6 open the popup.
                        if (textView.getText().toString().length() - 1 > off) {
                            if (this.webEnabled) wordHelper.openWebView(temp, this.key);
                            break;
                        }

                        // ポップアップメニュー表示
                        wordHelper.show(v, temp);
                    }
            }
            // Every event is consumed, so the view's own click handling never runs.
            return true;
        }

    }

    // 訳語欄をクリックしたときに調べる単語を取得する
    private class SpeakTouchListener implements View.OnTouchListener {

        /**
         * On finger-up, picks the space-delimited word under the finger in the Chinese text and
         * looks it up in a web activity.
         */
        private int     position;    // 選択したアイテムの位置

        SpeakTouchListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_UP:
                    // 縦方向で文字データを求める(1文字の場合)
                    TextView textView = (TextView)v;
                    Layout layout = textView.getLayout();
                    int   x = (int)event.getX();
                    int   y = (int)event.getY();
                    if (layout != null) {

                        int   off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                        HashMap temp = getMapAt(position);
                        if (temp == null) return true;

                        // Uses the same key choice and the same HTML rendering as the info line,
                        // so offsets from the displayed layout line up with this text.
                        String key = (preferUsage && temp.containsKey("UsI")) ? "UsI" : "Ch";
                        String trans = (String) temp.get(key);
                        if (trans != null && trans.length() != 0)
                        {
                            // 詳細タグを解析し、テキストもしくは記号を取得する
                            String text = toSpanned(trans).toString();
                            // Replacing one character with one character keeps the offsets valid,
                            // and words are then split only on spaces.
                            text = text.replaceAll("[,;]", " ");

                            int ix = 0;
                            int start = 0;
                            int end   = text.length();

                            // Walks the spaces. start ends up just after the last space before the
                            // offset, and end at the first space at or after it. Trace for "ab cd
                            // ef" with offset 4: ix 2 sets start to 3, then ix 5 sets end to 5 and
                            // the loop stops, giving "cd".
                            while(-1 != ix && (ix < off || ix == 0))
                            {
                                ix = text.indexOf(" ", ix + 1);
                                if (-1 != ix )
                                {
                                    if (ix < off) start = ix + 1;
                                    else end = ix;
                                }
                            }

                            // Skips an empty selection, for example a tap between two adjacent
                            // spaces.
                            if (start < end) {

                                String sample = text.substring(start, end);

                                // 末端のカンマおよび終止符を取り除く
                                char  last = sample.charAt(sample.length()-1);
                                // Only one trailing punctuation mark is removed.
                                if (last == '.' || last == ',' || last == ';' || last == '?') {
                                    sample = sample.substring(0, sample.length()-1);
                                }

                                // 単語下調べの呼び出し
                                if (webEnabled)
                                {
                                    // The search word and the whole entry map, which is
                                    // Serializable as a HashMap, travel to the activity in the
                                    // bundle.
                                    Intent intent = new Intent(inflater.getContext(), to_web_activity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("searchkey", sample);
                                    bundle.putSerializable("HashMap", temp);
                                    intent.putExtras(bundle);
                                    inflater.getContext().startActivity(intent);
                                }
                            }
                        }
                    }
            }
            return true;
        }
    }

    // 点数欄をクリックしたときに呼ばれる
    private class ScoreClickListener implements View.OnClickListener {

        /**
         * Opens a small dialog that edits one entry's score and date. The two buttons only change
         * their own text until OK writes both values back.
         */
        private int     position;    // 選択したアイテムの位置

        // コンストラクタ
        ScoreClickListener(int position) {
            this.position = position;
        }

        // 指定したテキストにスコアを設定する
        private static void setScoreText(Button btnScore, int score)
        {
            try { btnScore.setText(String.valueOf(score)); } catch (Exception ignore) {}
        }

        // スコア選択ダイアログボックス表示
        private void pickScore(Button btnScore, View v)
        {
            // 現在設定されているスコア
            int currentScore = 0;
            // Non-numeric or empty text leaves the picker starting at 0.
            try { currentScore = Integer.valueOf(btnScore.getText().toString().trim());} catch (Exception ignore) {}

            // ダイアログボックス表示
            AppUtil.showRangePicker(inflater.getContext(), -20, 60, currentScore, "score",
                    (        score) -> setScoreText(btnScore, score));
        }

        // 日付表示設定
        private static void formatDate(Button btnDate, int limit, DatePicker picker, int year, int month, int day)
        {
            // limit is a month count, year*12 + month - 9, so a date more than nine months before
            // the current month shows "∞". Otherwise it shows MM/DD, with month+1 because Calendar
            // months count from zero. Example: if the current month index is 11, limit admits
            // month index 2 of the same year onward.
            String      disp = "∞";
            if (year * 12 + month >= limit) {
                disp = String.format(Locale.getDefault(), "%02d/%02d", month + 1, day);
            }
            btnDate.setText(disp);
        }

        // 日付選択ダイアログボックス表示
        private void pickDate(Button btnDate, View v)
        {
            // 日付選択ダイアログ表示
            try {

                // 今日の日付
                final Calendar calendar = Calendar.getInstance();
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                final int limit = year * 12 + month - 9;

                // ダイアログポップアップ
                DatePickerDialog.OnDateSetListener listener =
                        (picker, year1, month1, day1) -> formatDate( btnDate, limit, picker, year1, month1, day1);
                // The picker opens on today's date.
                new DatePickerDialog(inflater.getContext(), listener, year, month, day).show();
            } catch (Exception ignore) {}
        }

        // テスト結果を保存
        private void saveScore(Button btnScore, Button btnDate, DialogInterface dialog, int which)
        {
            // 現在設定されているスコア
            int currentScore = 0;
            // Both values are read back from the button text; the date string is stored as shown,
            // including "∞" or empty. Exceptions are swallowed, so a failed save does nothing.
            try { currentScore = Integer.valueOf(btnScore.getText().toString().trim()); } catch (Exception ignore) {}

            // 現在設定されている日付
            try {
                String currentDate = btnDate.getText().toString().trim();

                // 選択されている項目にテスト日付、結果を設定
                HashMap temp = (HashMap) getMapAt(position);
                if (temp != null) WordBook.getInstance().setResult(temp, currentScore, currentDate);
                notifyDataSetChanged();
                if (listener != null) listener.onChanged();
            } catch (Exception ignore) { }
        }

        // テスト結果のキャンセル
        private static void cancelDialog(DialogInterface dialog, int which)
        {
            dialog.cancel();
        }

        // ボタンクリックで呼ばれる処理
        @Override
        public void onClick(View v) {

            // 選択されている項目
            HashMap temp = getMapAt(position);
            // The dialog layout is built in code: two horizontal rows, each a label plus a button,
            // stacked in a vertical layout.
            if (temp == null) return;

            // 垂直レイアウト配置
            LinearLayout topLayout = new LinearLayout(inflater.getContext());
            topLayout.setOrientation(LinearLayout.VERTICAL);

            //　点数
            LinearLayout hLayout = new LinearLayout(inflater.getContext());
            hLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView scoreDesc = new TextView(inflater.getContext());
            scoreDesc.setText(R.string.test_score);
            hLayout.addView(scoreDesc);

            Button btnScore = new Button(inflater.getContext());
            // Each button starts with the entry's stored value, or stays blank when the key is
            // missing.
            if (temp.containsKey("So")) btnScore.setText((String)temp.get("So"));
            btnScore.setOnClickListener((ActivityButton) -> pickScore(btnScore, ActivityButton));
            hLayout.addView(btnScore);
            topLayout.addView(hLayout);

            // 日付
            hLayout = new LinearLayout(inflater.getContext());
            hLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView dateDesc = new TextView(inflater.getContext());
            dateDesc.setText(R.string.test_date);
            hLayout.addView(dateDesc);

            Button btnDate = new Button(inflater.getContext());
            if (temp.containsKey("Da")) btnDate.setText((String)temp.get("Da"));
            btnDate.setOnClickListener((ActivityButton) -> pickDate(btnDate, ActivityButton));
            hLayout.addView(btnDate);
            topLayout.addView(hLayout);

            // OK/Cancelボタン
            new AlertDialog.Builder(inflater.getContext())
                    .setView(topLayout)
                    .setPositiveButton(R.string.ok, (dialog, which) -> saveScore(btnScore, btnDate, dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog, which))
                    .show();
        }
    }

    // 各項目のレイアウトを設定
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, so every visibility, text and listener must be
        // set again for each position; otherwise a row keeps what an earlier position left on it.
        View v = convertView;
        ViewHolder holder = null;
        if (convertView == null) {
            v = inflater.inflate(R.layout.dict_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.ItemName);
            holder.infoView = (TextView) v.findViewById(R.id.ItemInfo);
            holder.hiraganaView = (TextView) v.findViewById(R.id.ItemHiragana);
            holder.numberView = (TextView) v.findViewById(R.id.ItemNumber);
            holder.starView = (ImageView) v.findViewById(R.id.ivStar);
            holder.speechButton = (Button) v.findViewById(R.id.ItemSpeechBtn);
            holder.switchTagButton = (Button) v.findViewById(R.id.ItemSwitchTag);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no list, the row is returned without being bound.
        if (items == null) return v;
        HashMap temp = (HashMap) items.get(position);

        if (temp != null) {

            // 単語の情報
            String japan = (String) temp.get("JN");
            String yomi= (String) temp.get("Hr");
            String tags= (String) temp.get("Ts");
            String explanation = (preferUsage && temp.containsKey("UsI")) ?
                    (String) temp.get("UsI") : (String) temp.get("Ch");

            // 単語の情報設定
            String wordJapan  = "";         // 日本語（開く前）
            // Chooses the name icon: txt_word when kanji text exists or there are no tags,
            // txt_tense when tags exist without kanji.
            boolean verb = true;

            // 日本語、仮名、中国語注記 の表示/非表示を調べる
            boolean showJapan = true;
            boolean showKana = false;
            boolean showChinese = true;

            // 日本語(漢字)の表示
            if (japan != null && japan.length() > 0)
            {
                wordJapan = "<b>" + japan + "</b>";
            }

            // 品詞情報 tags
            if (tags != null && tags.length() > 0  )
            {
                verb = japan != null && japan.length() > 0;
                // The alpha byte is masked off for the HTML colour attribute; for example
                // Color.GRAY, 0xFF888888, becomes "#888888".
                String colMemo = String.format("#%06X", (colors[2] & 0xFFFFFF));
                wordJapan += "&ensp;<tt><small><font color=" + colMemo + ">" + "[" + tags + "]" + "</font></small></tt>";
            }

            // 名前、平仮名、中国語のスタイル指定
            if (wordJapan.length() > 0) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds( (verb ? R.drawable.txt_word : R.drawable.txt_tense), 0, 0, 0);
                holder.nameView.setTextColor(colors[0]);
            }

            holder.hiraganaView.setTextColor(colors[1]);
            if (explanation != null && explanation.length() > 0) {
                holder.infoView.setTextColor(colors[3]);
                holder.infoView.setText(toSpanned(explanation));
            }

            // カスタムフォント設定
            if (typeface != null) {
                holder.nameView.setTypeface(typeface);
                holder.hiraganaView.setTypeface(typeface);
                holder.infoView.setTypeface(typeface);
            }

            // 展開文字の表示制御
            boolean expanded = true;
            // Mode 2 always shows both halves without a toggle. The other modes show the toggle,
            // and the "dsp" flag sets expanded.
            if (mode != 2) {

                // 伸縮ボタン表示
                expanded = temp.containsKey("dsp");
                holder.switchTagButton.setVisibility(View.VISIBLE);
                holder.switchTagButton.setOnClickListener((ActivityButton) -> toggleExpanded(position, ActivityButton));
            } else {
                holder.switchTagButton.setVisibility(View.GONE);
                expanded = false;
            }


            // 名前の表示
            if (mode == 0 || mode == 2 || expanded) {

                holder.nameView.setVisibility(View.VISIBLE);
                holder.hiraganaView.setVisibility(View.VISIBLE);
                showJapan = true;

                // The request string becomes the img src that getDrawable decodes: "1" when the
                // helper has a saved file, "2" when the network is up, otherwise "3". Example: no
                // saved file, network up, and UsI in use with the key present gives "2C".
                String request = "3";  // クリックできない
                boolean clickable = false;

                // ヘルパ(マークあり)
                if (wordHelper.hasSavedFile(yomi, japan)) {
                    request = "1";
                    clickable = true;
                }
                // ネットワークが有効
                else if (webEnabled) {
                    request = "2";
                    clickable = true;
                }

                // 使用したい中国語が有効なら、使用したいキーをつける
                if (WordSelector.getInstance().isUsingUsiKey() && temp.containsKey("UsI")) {
                    request += "C";
                }

                // 名前のリンク設定
                if (wordJapan.length() > 0)
                {
                    wordJapan +=  "&ensp;<img src=" + request + "/>";
                    holder.nameView.setText(toSpanned(wordJapan));

                    // 日本語（漢字）の命令も変更する（どこをクリックしているか不明なため）
                    holder.nameView.setOnTouchListener(new NameTouchListener("JN", position, clickable));

                    // 平仮名欄があり、web速読可能ならば、平仮名欄にリンク設定をする
                    if (yomi != null && yomi.length() > 0)
                    {
                        //　アイコンを含めるための処理
                        holder.hiraganaView.setText( toSpanned( yomi));
                        // Drops a touch listener that the kana-only branch may have left on a
                        // recycled row.
                        holder.hiraganaView.setOnTouchListener(null);

                        // ヘルパ
                        if (clickable)
                        {
                            holder.hiraganaView.setOnClickListener(new ClickListener("Hr", position));
                        }
                        else
                        {
                            holder.hiraganaView.setOnClickListener(null);
                        }
                    }
                    else
                    {
                        holder.hiraganaView.setVisibility(View.GONE);
                    }
                    showKana = true;
                }
                else
                {
                    // Web 検索が可能な場合は平仮名名を呼び出しのキーにする
                    holder.nameView.setVisibility(View.GONE);
                    showJapan = false;
                    if (yomi != null && yomi.length() > 0)
                    {
                        yomi +=  "&ensp;<img src=" + request + "/>";
                        holder.hiraganaView.setText(toSpanned(yomi));

                        // 日本語（漢字）の命令も変更する（どこをクリックしているか不明なため）
                        holder.hiraganaView.setOnTouchListener(new NameTouchListener("Hr", position, clickable));
                        showKana = true;
                    }
                    else
                    {
                        holder.hiraganaView.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                showJapan = false;
                holder.nameView.setVisibility(View.GONE);
                holder.hiraganaView.setVisibility(View.GONE);
            }

            // 中国語情報の表示
            if ( mode != 1 && mode != 2 && !expanded) {
                holder.infoView.setVisibility(View.GONE);
                showChinese = false;
            }
            else
            {
                holder.infoView.setVisibility(View.VISIBLE);
                if (webEnabled) {
                    holder.infoView.setClickable(true);
                    holder.infoView.setOnTouchListener(new SpeakTouchListener(position));
                }
            }

            // 各項目の文字のサイズを設定する
            holder.nameView.setTextSize(textSize+1);
            holder.hiraganaView.setTextSize(textSize);
            holder.infoView.setTextSize(textSize);

            // 中国語訳が空ならば表示しない
            if (explanation == null || explanation.length() == 0 )
            {
                holder.infoView.setVisibility(View.GONE);
                showChinese = false;
            }

            // Score/Date項目の設定
            if (showScore)
            {
                int intVal = 0;
                String value = "";
                if (temp.containsKey("So"))
                {
                    try {

                        value = (String) temp.get("So");
                        intVal = Integer.valueOf(value);
                    } catch (Exception ignore) {
                    }
                }

                // 日付も表示する場合は
                if (showDate && temp.containsKey("Da")) {
                    value += '\n';
                    value += (String) temp.get("Da");
                }
                holder.numberView.setText(value);

                // 得点が-5以下ならば赤色、負ならばマゼンタ、それ以外は青色
                if (intVal <= -5) {
                    holder.numberView.setTextColor(Color.RED);
                } else if (intVal < 0) {
                    holder.numberView.setTextColor(Color.MAGENTA);
                } else {
                    holder.numberView.setTextColor(Color.BLUE);
                }
            }
            else if (showDate && temp.containsKey("Da")) {
                holder.numberView.setText((String) temp.get("Da"));
                holder.numberView.setTextColor(Color.BLUE);
            }
            else {
                holder.numberView.setText("");
            }

            // スコアがクリック可能なら点数を設定
            if (scoreEditable && (showScore || showDate) ) {
                holder.numberView.setOnClickListener(new ScoreClickListener(position));
            } else {
                holder.numberView.setOnClickListener(null);
            }
            holder.numberView.setVisibility(View.VISIBLE);


            // 星マーク開始
            if (showMark)
            {
                holder.starView.setVisibility(View.VISIBLE);

                // A missing "Mk" counts as mark 0.
                int starKey = 0;
                if (temp.containsKey("Mk")) {
                    String mark = (String) temp.get("Mk");
                    starKey = mark.charAt(0) - '0';
                }
                AppUtil.setStarSwatch(holder.starView, starKey, true);
                // A tap opens the mark popup, and a long press toggles between no mark and mark 3
                // through toggleHidden.
                holder.starView.setOnClickListener((ActivityBtn) -> pickMark(position, ActivityBtn));
                holder.starView.setOnLongClickListener( (ActivityBtn) ->toggleHidden(position, ActivityBtn) );
            }
            else
            {
                holder.starView.setVisibility(View.GONE);
            }

            // 日本語の読み上げが可能なら
            boolean makeVoice = ((kanjiSound && showJapan) || (kanaSound && showKana) || (chineseSound && showChinese));
            if (makeVoice && (WordSelector.getInstance().active || (useWebSpeak && webEnabled)))
            {
                // 音声ボタン表示
                holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener((ActivityBtn) -> speakEntry(position, ActivityBtn));
            }
            else
            {
                holder.speechButton.setVisibility(View.GONE);
            }
        }

        // 単語情報部分の背景設定(段落分けでわかりやすくするため)
        v.setBackgroundColor(colors[position % 2 + 4]);

        return v;
    }

    // テキスト情報のスパンを取り出す
    private Spanned toSpanned(String text)
    {
        // Both branches pass this adapter as the ImageGetter, so img tags resolve through
        // getDrawable; the flags overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY , this, null );
        } else {
            return Html.fromHtml(text, this, null);
        }
    }

    // 点数を設定する
    public void setScore(String score, boolean refresh)
    {
        // A score of "0" clears "So" from every entry; any other string is stored as given. Null
        // entries are skipped.
        boolean removeItem = score.equals("0");
        for (Object item : items) {

            HashMap temp = (HashMap) item;
            if (temp != null) {
                if (removeItem) {
                    if (temp.containsKey("So")) temp.remove("So");
                } else {
                    temp.put("So", score);
                }
            }
        }

        if (refresh) notifyDataSetChanged();
    }

    // 日付情報を設定する
    public void setDate(String date, boolean refresh)
    {
        // An empty date clears "Da" from every entry; any other string is stored as given in each.
        boolean removeItem = date.equals("");
        for (Object item : items) {

            HashMap temp = (HashMap) item;
            if (removeItem) {
                if (temp.containsKey("Da")) temp.remove("Da");
            } else {
                temp.put("Da", date);
            }
        }

        if (refresh) notifyDataSetChanged();
    }

    // ビューのモードを変更する
    public void setMode(int mode, boolean refresh)
    {
        this.mode = mode;
        if (refresh) notifyDataSetChanged();
    }

    // テキストサイズ変更
    public void setTextSize(float size, boolean refresh)
    {
        this.textSize = size;
        // The custom typeface is fetched again along with the size change.
        typeface = AppUtil.getCustomTypeface(inflater.getContext());
        if (refresh) notifyDataSetChanged();
    }

    // 見出しのマークを変更する
    public int replaceMarks(int srcMark, int destMark)
    {
        // srcMark is a bit mask in which bit k-1 selects mark k, while unmarked entries change
        // whenever destMark is above 0. Example: srcMark 5 with destMark 2 changes marks 1 and 3,
        // and unmarked entries, to "2", and leaves marks 2 and 4 alone. It returns the count and
        // does not refresh the view.
        int count = 0;
        for (Object item : items) {
            HashMap temp = (HashMap) item;
            if (temp == null) continue;

            int starKey = 0;
            if (temp.containsKey("Mk")) {
                String mark = (String) temp.get("Mk");
                starKey = mark.charAt(0) - '0';
            }

            if (starKey != destMark) {
                if (starKey == 0 && destMark > 0 || starKey > 0 && (srcMark & (1<<(starKey-1))) != 0) {

                    if (destMark > 0) temp.put("Mk", String.valueOf((char) (destMark + '0')));
                    else temp.remove("Mk");
                    count++;
                }
            }
        }
        if (count > 0) WordBook.getInstance().setMarksDirty(true);
        return count;
    }

    // Chinese訳を変更する
    public void setPreferUsage(boolean prefer, boolean refresh) {
        this.preferUsage = prefer;
        if (refresh) notifyDataSetChanged();
    }

    // 各種音声使用情報設定
    public void setSpeechOptions(boolean webSpeak, boolean kanjiSnd, boolean kanaSnd,
                                 boolean chineseSnd, boolean webEnable) {
        // Overrides the preference values and the network check made at construction; rows reflect
        // them only at the next refresh.
        this.useWebSpeak = webSpeak;
        this.kanjiSound =kanjiSnd;
        this.kanaSound = kanaSnd;
        this.chineseSound = chineseSnd;
        this.webEnabled = webEnable;
    }

    // TextToSpeechを終了する。オブジェクトをクリアし、元にはもとに戻せない
    public void shutdownSpeech() {
        // After this, tts is null, so the local speech path shows the error toast instead of
        // speaking.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // 単語検索メニューの項目をセットする
    public void setHelperOption(boolean hasDelete, WordMenu.RemoveListener removeListener) {

        // Passes the delete option and its callback to the word menu.
        if (wordHelper != null) {
            wordHelper.setDeleteListener(hasDelete, removeListener);
        }
    }

    // 単語検索メニューの項目をセットする
    public void setHelperListener(boolean hasCopyMenu, boolean allowUsi, WordMenu.EditListener editListener) {

        // Passes the copy-menu and UsI options and the edit callback to the word menu.
        if (wordHelper != null) {
            wordHelper.configure(hasCopyMenu, allowUsi, editListener);
        }
    }


    // データ変更チェーンジリスナ
    public interface ChangeListener {
        /**
         * Called after a score and date are saved from the edit dialog.
         */
        void onChanged();
    }

    // TextToSpeech初期化完了時
    @Override
    public void onInit(int status) {
        // Local speech is marked active only when the engine starts and Japanese is accepted,
        // meaning a non-negative setLanguage result. In every other case, including an exception,
        // the shared flag is cleared, and the toast is shown only when web speech is off.
        if (status == TextToSpeech.SUCCESS){
            try {
                if (this.tts != null) {
                    int result = this.tts.setLanguage(Locale.JAPAN);
                    WordSelector.getInstance().active = (result >= TextToSpeech.SUCCESS);
                }
                return;
            }catch (Exception ignore) {
            }
        }
        if (!useWebSpeak) {
            Toast.makeText(this.inflater.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
        }
        WordSelector.getInstance().active = false;
    }
}
