package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorio.to_web_activity;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.SpeechTask;
import app.speech.ServerSetting;
import app.speech.Translator;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class translate_activity extends Activity implements TextToSpeech.OnInitListener
{
    /**
     * Banner view; stays null in primary mode, so each lifecycle method checks it before use.
     */
    private AdView adView = null;

	/**
	 * Text box whose contents every translator and website option reads; assigned in onCreate, so
	 * no handler may run before that.
	 */
	private EditText inputEditText = null;

    /**
     * Loaded from the "UseWebSpeak" preference in onCreate; when false, the speak handlers always
     * use the local engine.
     */
    private boolean useWebSpeech = true;
    /**
     * Local speech engine; onInit reports whether it is ready, and onDestroy shuts it down and
     * nulls it.
     */
    private TextToSpeech tts = null;
    /**
     * Speech mode handed to SpeechTask; starts at 4, translateToJapanese sets it to 4, and
     * translateToChinese sets it to 3, 2, 5 or 0 according to the use-language.
     */
    private int translateMode = 4;
    /**
     * Five-second timer that re-enables the translate buttons; kept here so onDestroy can cancel
     * it, and cleared by its own onFinish.
     */
    private CountDownTimer buttonLockTimer = null;

    /**
     * Counts non-blank translate presses; translateWithWebsiteOption takes it modulo 5 to decide
     * when to offer the websites.
     */
    private int translateCount = 0;

    /**
     * Languages for the Babylon request; code is the number written into its langpair parameter.
     */
    private enum Language
    {
        ENGLISH(0), JAPANESE(8), CHINESE_TRADITIONAL(9), CHINESE_SIMPLIFIED(10), KOREAN(12);

        int code;
        Language(int value) {
            code = value;
        }
    }

    /**
     * Reads edoutput1 at tap time, so it speaks whatever the box holds now. Web speech needs both
     * a connection and the preference. Otherwise the local engine speaks only when onInit marked
     * WordSelector active, and a toast appears when it did not; tts is checked because onDestroy
     * nulls it.
     */
    private void speakOutput1(View view)
    {
        String text = ((EditText)findViewById(R.id.edoutput1)).getText().toString();

        if (AppUtil.isNetworkConnected(this) && useWebSpeech)
        {
            // Web上の音声合成を利用
            new SpeechTask(translate_activity.this, translateMode, text, true, null).execute();
        } else
        {
        if (!WordSelector.getInstance().active) {    // 読み上げが出来ないとき
            Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else {
            if (tts != null) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
      }
     }
    /**
     * Same routing as speakOutput1, applied to the Youdao box edoutput2 and still using
     * translateMode from the last translation.
     */
    private void speakOutput2(View view)
    {
        String text = ((EditText)findViewById(R.id.edoutput2)).getText().toString();

        if (AppUtil.isNetworkConnected(this) && useWebSpeech)
        {
            // Web上の音声合成を利用
            new SpeechTask(translate_activity.this, translateMode, text, true, null).execute();
        } else
        {
        if (!WordSelector.getInstance().active) {    // 読み上げが出来ないとき
            Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else {
            if (tts != null) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }}
    }
    /**
     * Same routing as speakOutput1, applied to the Babylon box edoutput3.
     */
    private void speakOutput3(View view)
    {
        String text = ((EditText)findViewById(R.id.edoutput3)).getText().toString();

        if (AppUtil.isNetworkConnected(this) && useWebSpeech)
        {
            // Web上の音声合成を利用
            new SpeechTask(translate_activity.this, translateMode, text, true, null).execute();
        } else
        {
        if (!WordSelector.getInstance().active) {    // 読み上げが出来ないとき
            Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else {
            if (tts != null) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }
    }

    private void goBack(View view)
    {
        finish();
    }

    /**
     * Empties the input and raises the soft keyboard on it, overriding the always-hidden state set
     * in onCreate.
     */
    private void clearInput(View view)
    {
        inputEditText.setText("");
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEditText, 0);
    }

    /**
     * Mode 1 means a Chinese target in translateWithWebsiteOption and the website helpers; any
     * other value means Japanese.
     */
    private void onTranslateChineseClick(View view)
    {
        translateWithWebsiteOption(1);
    }

    private void onTranslateJapaneseClick(View view)
    {
        translateWithWebsiteOption(2);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Reapplies the app locale through AppUtil whenever the configuration changes while this
        // activity is alive.
        AppUtil.applyLocale(this, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title bar is dropped before setContentView, as Android requires for window features;
        // the saved locale is also applied before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.translate);
        // Full screen only when primary mode is off; the same check hides the ad banner further
        // down.
        if (!AppUtil.isPrimaryModeOn(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The keyboard starts hidden; clearInput is what shows it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WordBook.getInstance().init(this, null);

        final translate_activity activity = this;
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.llayout);
        // In landscape, the main layout places its children side by side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        ImageView ivBack2Main = (ImageView)findViewById(R.id.ivBack2Main);
        ivBack2Main.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                activity.goBack(arg0);
            }
        });

        SharedPreferences pref = AppUtil.getPrefs(this);
        // AppUtil.getPrefs may return null, and then useWebSpeech keeps its default of true.
        if (null != pref)
        {
            useWebSpeech = pref.getBoolean("UseWebSpeak", true);
        }

        inputEditText = (EditText)findViewById(R.id.edinput);

        // edoutput1 receives Baidu or Google, edoutput2 Youdao and edoutput3 Babylon. Boxes 1 and
        // 3 start disabled and are enabled when a result arrives, while box 2 starts enabled and
        // stays so.
        EditText edoutput1 = (EditText)findViewById(R.id.edoutput1);
        edoutput1.setTextIsSelectable(true);
        edoutput1.setEnabled(false);

        EditText edoutput2 = (EditText)findViewById(R.id.edoutput2);
        edoutput2.setTextIsSelectable(true);
        edoutput2.setEnabled(true);

        EditText edoutput3 = (EditText)findViewById(R.id.edoutput3);
        edoutput3.setTextIsSelectable(true);
        edoutput3.setEnabled(false);

        Button btnEraser = (Button)findViewById(R.id.btnEraser);
        btnEraser.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.clearInput(v);
            }
        });
        Button btnTrans2C = (Button)findViewById(R.id.btnTrans2C);
        btnTrans2C.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.onTranslateChineseClick(v);
            }
        });
        Button btnTrans2J = (Button)findViewById(R.id.btnTrans2J);
        btnTrans2J.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.onTranslateJapaneseClick(v);
            }
        });
        //Text to speech
        tts = new TextToSpeech(getApplicationContext(), this);

        // speech
        TextView tv1 = (TextView) findViewById(R.id.speech_edoutput1);
        tv1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.speakOutput1(v);
            }
        });
        // Each speaker icon stays hidden until a translator fills the matching box.
        tv1.setVisibility(View.INVISIBLE);
        TextView tv2 = (TextView) findViewById(R.id.speech_edoutput2);
        tv2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.speakOutput2(v);
            }
        });
        tv2.setVisibility(View.INVISIBLE);
        TextView tv3 = (TextView) findViewById(R.id.speech_edoutput3);
        tv3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.speakOutput3(v);
            }
        });
        tv3.setVisibility(View.INVISIBLE);
        // admob
        try
        {
            // Ad setup errors are swallowed, so a banner failure leaves the rest of the screen
            // working; a null layout skips the banner.
            LinearLayout layoutAdmob = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob);

            if (AppUtil.isPrimaryModeOn(this))
            {
                layoutAdmob.setVisibility(View.GONE);
            } else
            {
                // The banner is created only outside primary mode; otherwise adView stays null and
                // the block below is skipped.
                adView = new AdView(this);
            }
            if (null != adView && null != layoutAdmob)
            {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);
                layoutAdmob.addView(adView);
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest adRequest = builder.build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e)
        {
        }
    }

    // Destroy an AdView before finish activity.
    @Override
    public void onDestroy()
    {
        // The banner is detached from its layout, destroyed and nulled, so later lifecycle calls
        // skip it.
        if (adView != null)
        {
            LinearLayout layoutAdmob = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob);
            if (null != layoutAdmob)
            {
                layoutAdmob.removeView(adView);
            }
            adView.removeAllViews();
            // Destroy the AdView.
            adView.destroy();
            adView = null;
        }
        // Cancelling keeps onFinish from touching the buttons after the activity is gone.
        if (null != buttonLockTimer)
        {
            buttonLockTimer.cancel();
        }
        // Nulled after shutdown so the speak handlers and onInit see that the engine is gone.
        if (tts != null)
        {
            //Text to speech
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * implements TextToSpeech.OnInitListener
     */
    @Override
    public void onInit(int status) {
        // The engine is set to Japanese. setLanguage returns a negative code when the language is
        // missing or unsupported, and then active becomes false. Failure, an exception or a null
        // tts all fall through to false. The flag lives in the WordSelector singleton that the
        // speak handlers read.
        if (status == TextToSpeech.SUCCESS && tts != null){
            // まずは Locale.JAPAN に設定
            try {
            	int result = tts.setLanguage(Locale.JAPAN);
                // 読み上げが出来ないとき
                WordSelector.getInstance().active = result >= 0;
                return;
            } catch (Exception e) {
            }
        }
        // 読み上げが出来ないとき
        WordSelector.getInstance().active = false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    	
    @Override
    public void onPause()
    {
        // Pause any AdMob activity.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
        // Fonts are reapplied on every resume to the input, both translate buttons and all three
        // output boxes.
        Button btnTrans2C=(Button)findViewById(R.id.btnTrans2C);
        Button btnTrans2J=(Button)findViewById(R.id.btnTrans2J);
        EditText edoutput1 = (EditText)findViewById(R.id.edoutput1);
        EditText edoutput2 = (EditText)findViewById(R.id.edoutput2);
        EditText edoutput3 = (EditText)findViewById(R.id.edoutput3);
        AppUtil.applyTypefaceToViews(this, false, inputEditText, btnTrans2C, btnTrans2J, edoutput1, edoutput2, edoutput3);
    }

    /**
     * Opens the Google Translate mobile page in to_web_activity, with the raw input appended to
     * the address and passed as the "searchkey" extra. The source is auto. The target is "ja"
     * unless mode is 1, in which case the use-language picks it: 1 gives zh-CN, 2 or 4 give zh-TW,
     * and any other value stays en. Example: mode 1, use-language 4 and input "hello" end in
     * "#auto/zh-TW/hello".
     */
    private void openGoogleTranslate(int mode, DialogInterface dlg, int which)
    {
        // The offer dialog is dismissed before the web page opens.
        dlg.dismiss();

        Intent intent = new Intent(this, to_web_activity.class);

        Bundle exbundle = new Bundle();

        int ul = AppUtil.getUseLanguage(this);

        String use_trans = "en";

        switch (ul)
        {
        case 1:
            use_trans = "zh-CN";
            break;
        case 2:
            use_trans = "zh-TW";
            break;
        case 4:
            use_trans = "zh-TW";
            break;
        }

        exbundle.putString("searchkey", "https://translate.google.com/m/translate?#auto/" +
                ((mode == 1) ? use_trans : "ja") + "/" + inputEditText.getText().toString());
        intent.putExtras(exbundle);

        startActivity(intent);
    }

    /**
     * Works like openGoogleTranslate but builds a Baidu Fanyi address with Baidu's codes: zh for
     * use-language 1, cht for 2 or 4, en otherwise, and jp for the Japanese target.
     */
    private void openBaiduTranslate(int mode, DialogInterface dlg, int which)
    {
        dlg.dismiss();

        Intent intent = new Intent(this, to_web_activity.class);

        Bundle exbundle = new Bundle();

        int ul = AppUtil.getUseLanguage(this);

        String use_trans = "en";

        switch (ul)
        {
        case 1:
            use_trans = "zh";
            break;
        case 2:
            use_trans = "cht";
            break;
        case 4:
            use_trans = "cht";
            break;
        }

        exbundle.putString("searchkey", "https://fanyi.baidu.com/#auto/" +
                ((mode == 1) ? use_trans : "jp") + "/" + inputEditText.getText().toString());
        intent.putExtras(exbundle);

        startActivity(intent);
    }

    /**
     * Handler for the dialog's NO button; it runs the in-app translation the press would have done
     * without the offer.
     */
    private void fallBackToInApp(int mode, DialogInterface dialog, int which)
    {
        dialog.cancel();

        if(mode == 1)
            translateToChinese();
        else
            translateToJapanese();
    }

    /**
     * Blank or whitespace-only input returns early without counting. The counter is read before it
     * is incremented, so the dialog appears when it held 2, 7, 12 and so on: on the third, eighth
     * and thirteenth accepted press. Every other press translates directly. mode is captured by
     * the three button lambdas.
     */
    public void translateWithWebsiteOption(int mode)
    {
        if (inputEditText.getText().toString().trim().length() == 0)
            return;

        if((translateCount ++ % 5) != 2)
        {
            if(mode == 1)
                translateToChinese();
            else
                translateToJapanese();
        }
        else
        {
            // Nothing is translated until a button is chosen: Google, Baidu, or NO for the in-app
            // path.
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.translate_website)
                    .setPositiveButton("Google", (dialog, which) -> openGoogleTranslate(mode,dialog,which))
                    .setNeutralButton("Baidu", (dialog, which) -> openBaiduTranslate(mode, dialog, which))
                    .setNegativeButton("NO", (dialog, which) -> fallBackToInApp(mode,dialog,which))
                    .show();
        }
    }

    /**
     * Translates from the use-language into Japanese. Both translate buttons are disabled for five
     * seconds and the keyboard is hidden. Babylon and Baidu, with Google as fallback, are then
     * requested side by side. Youdao is not used in this direction, so its frame is hidden.
     */
    public void translateToJapanese()
    {
        Button btnTrans2C = (Button)findViewById(R.id.btnTrans2C);
        if (null != btnTrans2C)
        {
            btnTrans2C.setEnabled(false);
        }
        Button btnTrans2J = (Button)findViewById(R.id.btnTrans2J);
        if (null != btnTrans2J)
        {
            btnTrans2J.setEnabled(false);
        }
        // The interval equals the total time, so onTick has no work; onFinish looks the buttons up
        // again, re-enables them and clears the field.
        buttonLockTimer = new CountDownTimer(5000,5000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }
            @Override
            public void onFinish()
            {
                Button btnTrans2C = (Button)findViewById(R.id.btnTrans2C);
                if (null != btnTrans2C)
                {
                    btnTrans2C.setEnabled(true);
                }
                Button btnTrans2J = (Button)findViewById(R.id.btnTrans2J);
                if (null != btnTrans2J)
                {
                    btnTrans2J.setEnabled(true);
                }
                buttonLockTimer = null;
            }
        }.start();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

        // The target is fixed as Japanese, while the source, the Baidu code and the Google
        // parameters follow the use-language. Example: use-language 1 gives Babylon "10%7C8",
        // Baidu "from=zh&to=jp" and Google "&tl=ja&sl=zh-CN"; an unlisted value gives English,
        // "en" and "&sl=en".
        Language fromLang, toLang = Language.JAPANESE;
        String lang = "en";
        String googleLang = "&tl=ja";

        int ul = AppUtil.getUseLanguage(this);
        switch (ul)
        {
            case 1: // 中国
                googleLang += "&sl=zh-CN";
                fromLang = Language.CHINESE_SIMPLIFIED;
                lang = "zh";
                break;
            case 2: // HK
                googleLang += "&sl=zh-TW";
                fromLang = Language.CHINESE_TRADITIONAL;
                lang = "cht";
                break;
            case 4: // 台湾
                googleLang += "&sl=zh-TW";
                fromLang = Language.CHINESE_TRADITIONAL;
                lang = "cht";
                break;
            default:
                googleLang += "&sl=en";
                fromLang = Language.ENGLISH;
                break;
        }

        // Speech mode for Japanese output is always 4.
        translateMode = 4;
        BabylonTranslateTask babylonTask = new BabylonTranslateTask(fromLang, toLang);
        babylonTask.execute(inputEditText.getText().toString());

        // Baidu, falling back to Google
        requestTranslation(lang, "jp", inputEditText.getText().toString(), googleLang);

        findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
    }

    /**
     * Callback for the Baidu request. A non-null result goes straight into edoutput1 and reveals
     * its speaker icon. A null result starts a Google request with the prepared googleLang
     * parameters, and that answer reaches the screen through postOutput1. Exceptions are
     * swallowed.
     */
    private void handleTranslation(String googleLang, String src, String res)
    {
        try{
            if(res != null) {
                EditText editText = (EditText) findViewById(R.id.edoutput1);
                editText.setText(res);
                editText.setEnabled(true);
                findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
            }
            else{
                new Translator().translateWithGoogle(googleLang, src, (source, result) ->{
                    postOutput1(source, result);
                });
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Moves the Google result onto the UI thread before showOutput1 touches any view.
     */
    private void postOutput1(String source, String result){
        this.runOnUiThread(() -> showOutput1(result));
    }
    /**
     * Performs the same display steps as the Baidu branch of handleTranslation.
     */
    private void showOutput1(String result){
        try{
            EditText editText = (EditText) findViewById(R.id.edoutput1);
            editText.setText(result);
            editText.setEnabled(true);
            findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
        }
        catch (Exception e){}
    }

    /**
     * Builds Baidu's "from=X&to=Y" pair, for example "from=jp&to=zh", and sends the reply to
     * handleTranslation, keeping googleLang for the fallback.
     */
    private void requestTranslation(String fromLang, String toLang, String str, String googleLang){
        Translator tl = new Translator();
        tl.translateWithBaidu("from=" + fromLang + "&to=" + toLang, str, (src,res) ->{
            handleTranslation(googleLang, src, res);
        });
    }

    /**
     * Translates from Japanese into the use-language's target, locking the buttons and hiding the
     * keyboard as translateToJapanese does. It also sets translateMode, so the speak handlers
     * voice the new target language. Babylon and Baidu always run; Youdao runs only for Chinese
     * targets in primary or secondary mode.
     */
    public void translateToChinese()
    {
        Button btnTrans2C = (Button)findViewById(R.id.btnTrans2C);
        if (null != btnTrans2C)
        {
            btnTrans2C.setEnabled(false);
        }
        Button btnTrans2J = (Button)findViewById(R.id.btnTrans2J);
        if (null != btnTrans2J)
        {
            btnTrans2J.setEnabled(false);
        }
        buttonLockTimer = new CountDownTimer(5000,5000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }
            @Override
            public void onFinish()
            {
                Button btnTrans2C = (Button)findViewById(R.id.btnTrans2C);
                if (null != btnTrans2C)
                {
                    btnTrans2C.setEnabled(true);
                }
                Button btnTrans2J = (Button)findViewById(R.id.btnTrans2J);
                if (null != btnTrans2J)
                {
                    btnTrans2J.setEnabled(true);
                }
                buttonLockTimer = null;
            }
        }.start();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

        // The source is fixed as Japanese. Example: use-language 1 gives googleLang
        // "&sl=ja&tl=zh-CN", Babylon "8%7C10", Baidu code zh and speech mode 3; an unlisted value
        // gives English and mode 0.
        Language fromLang = Language.JAPANESE, toLang;
        String lang = "en";
        // Use-language 2 gives "&sl=ja&tl=zh-TW" and speech mode 2.
        String googleLang = "&sl=ja";

        int ul = AppUtil.getUseLanguage(this);
        switch (ul)
        {
            case 1: // 中国
                googleLang += "&tl=zh-CN";
                toLang = Language.CHINESE_SIMPLIFIED;
                translateMode = 3;
                lang = "zh";
                break;
            case 2: // HK
                googleLang += "&tl=zh-TW";
                toLang = Language.CHINESE_TRADITIONAL;
                translateMode = 2;
                lang = "cht";
                break;
            case 4: // 台湾
                googleLang += "&tl=zh-TW";
                toLang = Language.CHINESE_TRADITIONAL;
                translateMode = 5;
                lang = "cht";
                break;
            default:
                googleLang += "&tl=en";
                toLang = Language.ENGLISH;
                translateMode = 0;
                break;
        }

        BabylonTranslateTask babylonTask = new BabylonTranslateTask(fromLang, toLang);
        babylonTask.execute(inputEditText.getText().toString());

        // Baidu, falling back to Google
        requestTranslation("jp",lang,inputEditText.getText().toString(),googleLang);

        // Youdao only for Chinese target languages
        if (((ul == 1) || (ul == 2) || (ul == 4))
                && (AppUtil.isPrimaryModeOn(this) || AppUtil.isSecondaryModeOn(this)))
        {
            // The Youdao result goes to edoutput2; for other targets or modes its frame is hidden
            // instead.
            YoudaoTranslateTask youdaoTask = new YoudaoTranslateTask();
            youdaoTask.execute(inputEditText.getText().toString());
        } else
        {
            findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches a Babylon translation over HTTP on a background thread and shows it in edoutput3. A
     * progress dialog covers the screen from onPreExecute until onPostExecute. resultText is
     * written in doInBackground and read only afterwards, in showResult.
     */
    class BabylonTranslateTask extends AsyncTask<String,Void,Void>
    {
        private ProgressDialog progressDialog = null;
        String langPair;
        String resultText = null;

        BabylonTranslateTask(Language from, Language to)
        {
            // Joins the two numeric enum codes with "%7C", the URL-encoded vertical bar; for
            // example, ENGLISH to JAPANESE gives "0%7C8".
            langPair = from.code + "%7C" + to.code;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Clears and disables the previous Babylon result and hides its speaker icon before
            // the new request.
            EditText edoutput3 = (EditText)findViewById(R.id.edoutput3);
            edoutput3.setText("");
            edoutput3.setEnabled(false);
            findViewById(R.id.speech_edoutput3).setVisibility(View.INVISIBLE);
            progressDialog = ProgressDialog.show(translate_activity.this, "", "Translating. Please Wait..", true);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            URL url;
            String content;

            try
            {
                // The input is URL-encoded as UTF-8 and sent as q, together with the callback name
                // and the language pair.
                final String langParam = "q=" + URLEncoder.encode(params[0], "UTF-8");
                final String paramString = "callback=formtrans.trans_ba_callback&langpair=" + langPair + "&" + langParam;
                // The address goes through ServerSetting.rebase before the connection opens.
                url = new URL(ServerSetting.rebase("https://translation.babylon-software.com/translate/babylon.php?" + paramString));
                URLConnection con = url.openConnection();
                con.setRequestProperty("User-Agent","Something Else");
                InputStream is = con.getInputStream();

                try
                {
                    // The "\\A" delimiter makes the whole stream a single token; an empty body
                    // gives null.
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    content = s.hasNext() ? s.next() : null;
                } catch (Exception e)
                {
                    content = null;
                }

                is.close();

                // The reply is searched as plain text rather than parsed as JSON.
                if (null != content)
                {
                    // Skips the 19 characters of the {"translatedText":" marker, so nStart points
                    // at the first character of the translation, which runs up to the next "}
                    // pair. If either search fails, resultText stays null.
                    int nStart = content.indexOf("{\"translatedText\":\"");
                    if (nStart != -1)
                    {
                        nStart += 19;
                        int nEnd = content.indexOf("\"}", nStart);
                        if (nEnd != -1)
                        {
                            resultText = content.substring(nStart, nEnd);

                            // Only the text before the first literal backslash-n escape is kept.
                            nStart = resultText.indexOf("\\n");
                            if (nStart != -1)
                            {
                                resultText = resultText.substring(0, nStart);
                            }
                            // decode \\uXXXX escapes
                            Pattern p = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
                            // Each backslash-u escape with four hex digits becomes that character;
                            // for example, hex 0041 becomes 'A'.
                            Matcher m = p.matcher(resultText);
                            StringBuffer sb = new StringBuffer(resultText.length());
                            while (m.find())
                            {
                                int ch = Integer.parseInt(m.group(1), 16);
                                m.appendReplacement(sb, Character.toString((char) ch));
                            }
                            m.appendTail(sb);
                            resultText = sb.toString();
                        }
                    }
                }
            } catch (Exception e)
            {
            }

            // Any network or parsing failure is swallowed and leaves resultText null, which
            // showResult treats as no result.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissal is guarded so that a failure there does not stop the result from being
            // shown.
            if (null != progressDialog)
            {
                try
                {
                    progressDialog.dismiss();
                } catch (Exception e)
                {
                }
                progressDialog = null;
            }
            // Because onPostExecute already runs on the UI thread, runOnUiThread calls showResult
            // immediately.
            translate_activity.this.runOnUiThread(BabylonTranslateTask.this::showResult);
        }
        
        /**
         * A non-empty result is rendered as HTML in edoutput3, which is then enabled and its
         * speaker icon shown; a null or empty result hides the whole Babylon frame.
         */
        private void showResult()
        {
            EditText edoutput3 = (EditText)findViewById(R.id.edoutput3);
            if (resultText != null && resultText.length() != 0)
            {
                findViewById(R.id.frame_edoutput3).setVisibility(View.VISIBLE);
                edoutput3.setText(AppUtil.fromHtmlCompat(resultText));
                edoutput3.setEnabled(true);
                findViewById(R.id.speech_edoutput3).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches a Youdao translation into edoutput2. doInBackground stores the raw reply body in
     * resultText, and onPostExecute replaces it with the parsed lines before showResult runs.
     */
    class YoudaoTranslateTask extends AsyncTask<String,Void,Void>
    {
        private ProgressDialog progressDialog = null;

        String resultText;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(translate_activity.this, "", "Translating. Please Wait..", true);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            URL url;
            try
            {
                String key[] = {
                        "keyfrom=YOUR_KEYFROM_01&key=YOUR_API_KEY_01",
                        "keyfrom=YOUR_KEYFROM_02&key=YOUR_API_KEY_02",
                        "keyfrom=YOUR_KEYFROM_03&key=YOUR_API_KEY_03",
                        "keyfrom=YOUR_KEYFROM_04&key=YOUR_API_KEY_04",
                        "keyfrom=YOUR_KEYFROM_05&key=YOUR_API_KEY_05",
                        "keyfrom=YOUR_KEYFROM_06&key=YOUR_API_KEY_06",
                        "keyfrom=YOUR_KEYFROM_07&key=YOUR_API_KEY_07",
                        "keyfrom=YOUR_KEYFROM_08&key=YOUR_API_KEY_08",
                        "keyfrom=YOUR_KEYFROM_09&key=YOUR_API_KEY_09",
                        "keyfrom=YOUR_KEYFROM_10&key=YOUR_API_KEY_10",
                        "keyfrom=YOUR_KEYFROM_11&key=YOUR_API_KEY_11",
                        "keyfrom=YOUR_KEYFROM_12&key=YOUR_API_KEY_12",
                        "keyfrom=YOUR_KEYFROM_13&key=YOUR_API_KEY_13",
                        "keyfrom=YOUR_KEYFROM_14&key=YOUR_API_KEY_14",
                        "keyfrom=YOUR_KEYFROM_15&key=YOUR_API_KEY_15",
                        "keyfrom=YOUR_KEYFROM_16&key=YOUR_API_KEY_16",
                        "keyfrom=YOUR_KEYFROM_17&key=YOUR_API_KEY_17",
                        "keyfrom=YOUR_KEYFROM_18&key=YOUR_API_KEY_18",
                        "keyfrom=YOUR_KEYFROM_19&key=YOUR_API_KEY_19",
                        "keyfrom=YOUR_KEYFROM_20&key=YOUR_API_KEY_20",
                        "keyfrom=YOUR_KEYFROM_21&key=YOUR_API_KEY_21",
                        "keyfrom=YOUR_KEYFROM_22&key=YOUR_API_KEY_22",
                        "keyfrom=YOUR_KEYFROM_23&key=YOUR_API_KEY_23",
                        "keyfrom=YOUR_KEYFROM_24&key=YOUR_API_KEY_24"
                };
                // Math.random() times 64 truncates to 0 through 63, and taking that modulo the 24
                // entries gives an index from 0 to 23; for example, 40 gives 16.
                int n = ((int) (Math.random() * 64)) % key.length;
                // Requests JSON output limited to translation data; the query is URL-encoded as
                // UTF-8.
                url = new URL(ServerSetting.rebase("https://fanyi.youdao.com/openapi.do?doctype=json&version=1.1&type=data&only=translate&" + key[n] + "&q=" + URLEncoder.encode(params[0],"UTF-8")));
                URLConnection con = url.openConnection();
                con.setRequestProperty("User-Agent","Something Else");
                InputStream is = con.getInputStream();

                try
                {
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    // An empty body becomes an empty string; a read failure leaves resultText
                    // unchanged.
                    resultText = s.hasNext() ? s.next() : "";
                } catch (Exception e)
                {
                }
                is.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (null != progressDialog)
            {
                try
                {
                    progressDialog.dismiss();
                } catch (Exception e)
                {
                }
                progressDialog = null;
            }
            try
            {
                // The reply must parse as JSON with errorCode 0, and each entry of its translation
                // array then becomes one line. Any other errorCode or a missing array leaves an
                // empty string, and a parse failure sets null; either way showResult hides the
                // frame.
                JSONObject json = new JSONObject(resultText);
                resultText = "";
                if (json.has("errorCode"))
                {
                    if (json.getInt("errorCode") == 0)
                    {
                        if (json.has("translation"))
                        {
                            JSONArray translation = json.getJSONArray("translation");
                            for (int i = 0; i < translation.length(); i++)
                            {
                                // A newline is added only once text exists, so an empty first
                                // entry means the second entry gets no leading newline.
                                if (resultText.length() >= 1)
                                {
                                    resultText += "\n";
                                }
                                resultText += translation.getString(i);
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                resultText = null;
            }
            translate_activity.this.runOnUiThread(YoudaoTranslateTask.this::showResult);
        }
        
        /**
         * Only the frame and the speaker icon are toggled, because edoutput2 was enabled in
         * onCreate.
         */
        private void showResult()
        {
            if(resultText != null && resultText.length() != 0)
            {
                findViewById(R.id.frame_edoutput2).setVisibility(View.VISIBLE);
                EditText editText = (EditText)findViewById(R.id.edoutput2);
                editText.setText(resultText);
                findViewById(R.id.speech_edoutput2).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
            }
        }
    }
}
