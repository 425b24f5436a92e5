/*
 * Shows a hiragana or katakana chart from the app's bundled HTML assets in a WebView, chosen by
 * the int extra "HtmlInfo" and the saved use-language, and sets the shared WordSelector's level
 * type to match before resetting, selecting and sorting its words. Links tapped in the page are
 * intercepted: remote .mp3 links stream through a MediaPlayer, and local ones are turned into a
 * sound name and spoken through SpeechTask. A play button opens speech_dictionary, and a test
 * button opens a dialog that asks the selector to shuffle and then starts one of two test
 * activities. A banner ad is added unless primary mode is on, and its pause, resume and destroy
 * calls follow the activity lifecycle.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class html_activity extends Activity
{
    /**
     * Stays null in primary mode or when ad setup throws, which is why every lifecycle method
     * checks it before use.
     */
    private AdView adView = null;
	
	private void onBackButtonClick(View view)
	    {
	    	finish();
	    }
	
	private void onTitleTextClick(View view)
	    {
	    	finish();
	    }
	
	private void openSpeechDictionary(View view)
	    {
	    	Intent intent = new Intent(this, speech_dictionary.class);
			startActivity(intent);
	    }
	
	/**
	 * Both indexes send an int "TestMethod". Any other index starts nothing and requests no
	 * shuffle.
	 */
	private void onTestMethodSelected(DialogInterface dialog, int which)
	    {
    		Intent intent = null;
	    	
	    	switch (which)
	    	{
	    	case 0:
	    		intent = new Intent(this, run_word_hdltest_activity.class);
	    		intent.putExtra("TestMethod", 1);
	    		break;
	    	case 1:
	    		intent = new Intent(this, memory_test_activity.class);
	    		intent.putExtra("TestMethod", 1);
	    		break;
	    	}
    		
    		if (intent != null)
    		{
    			// The shuffle is requested before startActivity, so it is already pending by the
    			// time the test activity is created.
    			WordSelector.getInstance().requestShuffle();
    			startActivity(intent);
    		}
	    }
	
	private void showTestMethodDialog(View view)
	    {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.test_method_title);
    		builder.setIcon(R.drawable.learnning_plan);
    		
    		// Items come from R.array.test_alphabet_array, and their positions are the which
    		// values handled in onTestMethodSelected, so reordering the array changes which test
    		// each entry starts.
    		builder.setItems(R.array.test_alphabet_array, (dialog, which) -> onTestMethodSelected(dialog, which));
    		
    		builder.show();
	    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        AppUtil.applyLocale(this, newConfig);
	    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.activity_titleweb);
        
        // Fullscreen is used only outside primary mode; the same check later decides whether an ad
        // is created.
        if(!AppUtil.isPrimaryModeOn(this))
        {
        	getWindow().setFlags(
        		  WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View backView = (ImageView) findViewById(R.id.ivBack2Main);
        backView.setOnClickListener(v -> onBackButtonClick(v));
        
        String url = null;
    	SharedPreferences prefs = AppUtil.getPrefs(this);
    	prefs.getInt("font_size", AppUtil.defaultFontSize);
    
    	// Without the ShowTitle extra, the title view keeps its layout text and gets no click
    	// listener, so only the back icon closes the screen.
    	String showText = getIntent().getStringExtra("ShowTitle");
		if (showText != null)
		{
			TextView textView = (TextView) findViewById(R.id.tvText);
			textView.setOnClickListener(v -> onTitleTextClick(v));
			textView.setText(showText);
		}
    
		int useLanguage = AppUtil.getUseLanguage(this);
		// A use-language of 4 follows the same branch as 2, which selects the _tw asset and the
		// uppercase level type.
		if (useLanguage == 4)
		{
			useLanguage = 2;
		}        
    
		// Example: HtmlInfo 1 with use-language 2 loads katakana_tw.html and sets level type 'K';
		// with use-language 1 it loads katakana.html and sets 'k'. Any value other than 0 or 1
		// leaves url null and the level type unchanged.
		int htmlInfo = getIntent().getIntExtra("HtmlInfo", 0);
		switch (htmlInfo)
		{
		case 0:
			url = String.format("file:///android_asset/hiragana%s.html",
				(useLanguage == 2) ? "_tw" : "");
			WordSelector.getInstance().setLevelType((char) ((useLanguage == 2) ? 'H' : 'h'));
			break;
		case 1:
			url = String.format("file:///android_asset/katakana%s.html",
				(useLanguage == 2) ? "_tw" : "");
			WordSelector.getInstance().setLevelType((char) ((useLanguage == 2) ? 'K' : 'k'));
			break;
		}

		WebView webview = (WebView) findViewById(R.id.webView1);
        if (webview != null)
        {
	        try
	        {
	        	webview.getSettings().setJavaScriptEnabled(true);
	        	// JavaScript is enabled and this client is installed before loadUrl, so the first
	        	// page already runs with the interception below.
	        	webview.setWebViewClient(new WebViewClient()
	        	    {
	        	       @Override
	        	       public boolean shouldOverrideUrlLoading(WebView view, String url)
	        	           {
	        	    		  // Every link is claimed by returning true, so the WebView never
	        	    		  // navigates away from the chart; only .mp3 links produce sound, and
	        	    		  // all others are dropped.
	        	    		  if (url.endsWith(".mp3"))
	        	    		  {
	        	    		  	if (url.startsWith("http:"))
	        	    			{
	        	    	        	// A new player is made for each tap and released by the
	        	    	        	// completion or error listener, or in the catch below if setup
	        	    	        	// throws.
	        	    	        	MediaPlayer player = null;
	        	    				try
	        	    				{ 
	        	    					player = new MediaPlayer();
	        	    					player.setOnPreparedListener(MediaPlayer::start);
	        	    					player.setOnErrorListener((p, what, extra) -> releasePlayerOnError(p, what, extra));
	        	    			 		player.setOnCompletionListener(p -> releasePlayerOnComplete(p));
		        	    		 		player.setDataSource(html_activity.this.getApplicationContext(), Uri.parse(url));
	        	    					// prepareAsync returns at once and playback starts from
	        	    					// the prepared listener, so the UI thread does not wait
	        	    					// while the stream buffers.
	        	    					player.prepareAsync();
	        	    			    } 
	        	    				catch (Exception e)
	        	    				{    
	        	    					if (player != null)
	        	    					{ 
	        	    						player.reset();
	        	    						player.release();
	        	    					}
	        	    			    } 
	        	    			}
	        	    			else
	        	    			{
						    		// Take the sound name out of the local file name
						    		String fn2pron = url.replaceAll(".*(s[0-9a-c]+).mp3","$1");
					    	    	// When the pattern does not match, replaceAll returns the
					    	    	// whole URL, which is longer than four characters, so no
					    	    	// speech starts; only a one-character result, or a
					    	    	// four-character one beginning with s, is spoken.
					    	    	if (fn2pron.length() == 1 || (fn2pron.length() == 4 && fn2pron.charAt(0) == 's'))
					    	    	{
					    	    		SpeechTask speech = new SpeechTask(html_activity.this, 4, fn2pron,
					    	    			false, null);
					    	    		speech.execute();
					    	    	}
	        	    			}
	        	    	   }
				    		return true;
	        	    	}
				    	
        	    	   private boolean releasePlayerOnError(MediaPlayer player, int what, int extra) 
        	    	   {
    		    		player.reset();
    		    		player.release();
    		    		return false;
						}
						
        	    	   private void releasePlayerOnComplete(MediaPlayer player) 
        	    	     {
    		    		    player.stop();
    	                    player.release();
						}
        	       } );

	        	// With an unrecognised HtmlInfo, url is still null here; any exception while
	        	// configuring or loading is caught and printed below, and the rest of onCreate
	        	// still runs.
	        	webview.loadUrl(url);
	        	webview.getSettings().setBuiltInZoomControls(true);
	        } 
	        catch (Exception e)
	        {  
	            e.printStackTrace();
	        } 
        }
        // The level type chosen in the switch above is already in place when the selector is reset
        // and re-selected here, and the sort comes last so it follows the new selection.
        WordSelector.getInstance().useUsiKey = true;
        WordSelector.getInstance().resetBitMask();
        WordSelector.getInstance().resetFilters();
        WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eLevel);
        WordSelector.getInstance().sortFiltered(true, 0);
        // UseWebSpeak defaults to true when it was never saved, so on a fresh install the play
        // button depends only on network connectivity.
        boolean useWebPron =  prefs.getBoolean("UseWebSpeak", true);
        boolean connected = AppUtil.isNetworkConnected(this);
        
        View btnPlay = (Button) findViewById(R.id.btnPlaySpeech);
        if (btnPlay != null)
        {
            // Example: with web speech off, the button shows only while the selector's active flag
            // is set; with it on, only while a network is connected.
            if ((!useWebPron && WordSelector.getInstance().active) || (useWebPron && connected))
            {
            	btnPlay.setVisibility(View.VISIBLE);
	            btnPlay.setOnClickListener(v -> openSpeechDictionary(v));
            }
            else
            {
                btnPlay.setVisibility(View.GONE);
            }
        }
        
        View btnTest = (Button) findViewById(R.id.btnTest);
        if (btnTest != null)
        {
        	btnTest.setVisibility(View.VISIBLE);
            btnTest.setOnClickListener(v -> showTestMethodDialog(v));
        }        
        
        
        try
        {
	        LinearLayout adlayout = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob);
	        // In primary mode the ad container is hidden and adView stays null; any exception in
	        // this block is swallowed, so an ad failure does not stop the screen from opening.
	        if (AppUtil.isPrimaryModeOn(this))
	        {
	        	adlayout.setVisibility(View.GONE);
	        }
	        else
	        {
		        // Create an ad.
				adView = new AdView(this);
	        }
	        if (adView != null && adlayout != null)
	        {
	        	adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        	adView.setAdSize(AdSize.BANNER);
        	    adlayout.addView(adView);
				AdRequest.Builder requestBuilder = new AdRequest.Builder();
				// Initiate a generic request to load it with an ad.
				adView.loadAd(requestBuilder.build());
	        }
        }
        catch (Exception e)
        {
        }
    }

	/** Called when leaving the activity */
	@Override
	public void onPause()
	{
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
			// Cleared so the field no longer refers to the destroyed view.
			adView = null;
		}
		super.onDestroy();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
	}

}
