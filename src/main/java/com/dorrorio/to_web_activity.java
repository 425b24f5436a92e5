/*
 * Shows a search term, a direct web address or a local readme page in a WebView. The launch intent
 * supplies the text, either as plain text shared through a SEND action or as the "searchkey"
 * extra. "read_me" loads a bundled asset, an http or https address loads directly with the top
 * frame hidden, and any other text becomes a query. For a query, a spinner lists the enabled web
 * dictionaries from WebDictRepository; selecting one saves the choice and loads the page built
 * from that entry's source pattern. A popup menu offers clipboard filing, text zoom and, for
 * queries, editing of the dictionary list, whose result refreshes the spinner.
 */
package com.dorrorio;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.R;

import app.speech.ChineseConverter;
import app.speech.AppUtil;
import app.speech.ServerSetting;

import java.util.HashMap;
import java.util.List;

import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;
import app.popup.WordMenu;

public class to_web_activity extends Activity {
	private AdView adView=null;

	private String searchText =null;
	private WebView webView=null;
	private ArrayAdapter dictAdapter =null;
	/**
	 * Index into WebDictRepository's enabled entries, kept in step with the spinner and stored
	 * under m_nWebDictSelect.
	 */
	private int dictIndex =0;  // active web dictionary index
	private ProgressBar progressBar =null;   // progressBar to display loading progress
	/**
	 * Set only in query mode, where dictAdapter and the spinner exist; it gates the menu items
	 * that depend on them.
	 */
	private boolean dictEnabled =false;  // 是否启用了字典，如果启用，很多功能可以使用

	/**
	 * Returns null when offline, or when no entry or source is available. The source is a format
	 * pattern: with "q=%s" and "a%20b", the formatted text is "q=a%20b", which is then passed
	 * through ServerSetting.rebase.
	 */
	private String buildUrl(final String searchString) {

		if (!AppUtil.isNetworkConnected(this))
			return null;

		String currentUrl = null;
		WebDictEntry dict = WebDictRepository.getEntry(dictIndex);
		if (dict != null && dict.getSrc() != null) {
			final String text = ServerSetting.rebase(String.format(dict.getSrc(), searchString));
			currentUrl = text;
		}

		return currentUrl;
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onTitleClick(View v) {
		finish();
	}

	/**
	 * The id values match those added in showMenu: 2 files clipboard text, 3 and 4 change the text
	 * zoom, and 6 opens the list editor.
	 */
	private void onMenuItemClick(PopupMenu m, int id) {
		switch (id) {
			case 2: {  // 分拣入库
				String clipString = null;
				// Any failure here, such as an empty clipboard or an item with no text, leaves
				// clipString null, which becomes an empty string below.
				try {
					ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					/// 取得剪贴板的数据显示
					clipString = cm.getPrimaryClip().getItemAt(0).getText().toString();
					if (clipString.length() > 0) {
						clipString = ChineseConverter.convertForLocale(this, clipString);
						clipString = AppUtil.escapeHtml(clipString);
					}
				}
				catch (Exception e){
					// 剪贴板数据为空时返回字符为空值
				}
				// 防止剪贴板中不是纯文本为空指针
				if (clipString == null) clipString = "";

				HashMap<String, String> wordMap = null; // 新增用户编辑
				// 析取参数
				try {
					Bundle localBundle = getIntent().getExtras();
					if (localBundle != null) {
						wordMap = (HashMap<String, String>) localBundle.getSerializable("HashMap");
					}
				}
				catch (Exception e) {
					wordMap = null;
				}

				// When the intent supplies a word map, the clipboard text goes under "UsI".
				// Otherwise a new map holds the search text under "Hr" and the clipboard text
				// under "Ch".
				String addKey = "";
				if (wordMap != null) {
					addKey = "UsI";
				}
				else {
					wordMap = new HashMap<String, String>(2);
					wordMap.put("Hr", searchText);
					addKey = "Ch";
				}

				// 用户编辑部分解释
				wordMap.put(addKey, clipString);

				// 实际调用分类分拣对话框
				WordMenu wordMenu = new WordMenu(this);
				wordMenu.showPutDialog(wordMap);
				break;
			}
			case 6: { // 编辑
				Intent intent = new Intent(this, editWebDict_activity.class);
				// 4888 is the request code that onActivityResult matches to refresh the spinner.
				startActivityForResult(intent, 4888);
				break;
			}
			case 3:     // 字体变大
			case 4: {   // 字体变小
				final WebSettings settings = webView.getSettings();
				int textSize = settings.getTextZoom();
				// Each click moves the text zoom by 3 percent, so 100 becomes 103 or 97.
				final int step = 3;
				if (id == 3)
					textSize = textSize + step;
				else
					textSize = textSize - step;

				// Values of 5 or less are neither applied nor saved, so zooming out stops above 5.
				// The saved value is read back in onCreate.
				if (textSize > 5) {
					settings.setTextZoom(textSize);

					SharedPreferences.Editor thePrefEditor = AppUtil.getPrefsEditor(this);
					thePrefEditor.putInt("webView_font_size",textSize);
					thePrefEditor.apply();
				}
				break;
			}
			default:
				break;
		}
	}

	// 显示一个菜单
	private void showMenu(View anchor) {
		// 定义菜单
		final PopupMenu m =new PopupMenu(this, 1);

		// 初始化菜单
		if (dictEnabled) {
			// Items 2 and 6 appear only in query mode.
			m.addItem(2, R.string.put_on_classify, R.drawable.import_file);
		}

		m.addItem(3, R.string.word_plus, R.drawable.a_plus);
		m.addItem(4, R.string.word_minus, R.drawable.a_minus);
		if (dictEnabled) {
			m.addItem(6, R.string.edit_website_list, R.drawable.web_link);
		}

		// Item ids pass straight to onMenuItemClick.
		m.setOnItemClickListener((menu, id) -> {
			onMenuItemClick(menu, id);
		});

		m.setAnimStyle(4);

		// 显示菜单
		m.show(anchor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only reached after item 6, which showMenu offers only in query mode, so dictAdapter is
		// set here. getEnabledNames returns the cached list unless WebDictRepository.clearCache
		// has been called.
		if (resultCode == RESULT_OK && requestCode == 4888) {
			try {
				final List nameList = WebDictRepository.getEnabledNames(this);
				dictAdapter.clear();	// writing to the same string adapter directly fails if list becomes shorter, must clear
				if (nameList.size() > 0)
					dictAdapter.addAll(nameList);
				dictAdapter.notifyDataSetChanged();
			}
			catch (Exception e) {}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// re-apply locale-based configuration settings
		AppUtil.applyLocale(this, newConfig);
	}

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 设置语言语系
		AppUtil.applySavedLocale(this);

		setContentView(R.layout.awebview);
	    // 软键盘保持隐藏
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final Intent i = getIntent();	// the intent used to start this activity
		// A shared intent is accepted only as plain text; any other type ends the activity at
		// once.
		if ("android.intent.action.SEND".equals(i.getAction())) {
			final String receivedType = i.getType();
			if (receivedType == null || !"text/plain".equals(receivedType)) {
				finish();
				return;
			}
			searchText = i.getStringExtra(android.content.Intent.EXTRA_TEXT);
		}
		else {
			// 取得参数
			final Bundle bundle = i.getExtras();
			// Any other launch must carry extras with a "searchkey" string.
			searchText = bundle.getString("searchkey");
		}

		// Without text there is nothing to show, so the activity closes.
		if (searchText == null) {
			finish();
			return;
		}

		SharedPreferences prefs = AppUtil.getPrefs(this);

		// 标题栏返回主界面
		final ImageView ivBack2Main = findViewById(R.id.ivBack2Main);
		ivBack2Main.setOnClickListener(v -> onBackClick(v));

		// 单词条目, display the search word on top
		TextView wordTitle = findViewById(R.id.ItemName);
		wordTitle.setOnClickListener(v-> onTitleClick(v));

		// 标题栏菜单
		ImageView iv = findViewById(R.id.ivMenu);
		if (iv != null) {
			iv.setOnClickListener(v -> showMenu(v));
		}
		final Spinner spinner = findViewById(R.id.webdict_spinner);

		// read_me in local
		String localUrl = null;
		if (searchText.equals("read_me")) {
			final int uiLang = AppUtil.getUseLanguage(this);

			// Value 1 from getUseLanguage picks readme_cn.htm, values other than 2 and 4 pick
			// readme_en.htm, and 2 or 4 pick readme.htm.
			if (uiLang == 1)
				localUrl = "file:///android_asset/readme_cn.htm";
			else if (uiLang != 2 && uiLang != 4)
				localUrl = "file:///android_asset/readme_en.htm";
			else
				localUrl = "file:///android_asset/readme.htm";
			wordTitle.setText(R.string.readme);
			spinner.setVisibility(View.GONE);
		}
		else {
			// http URL
			String externalUrl = null;
			// A direct address skips the dictionary spinner, so dictEnabled stays false and
			// progressBar stays null.
			if (searchText.startsWith("https://") || searchText.startsWith("http://")) {  // url
				externalUrl = searchText;
				findViewById(R.id.TopFrame).setVisibility(View.GONE);   // avoid showing the top frame
			}
			else {   // just a simple query
				wordTitle.setText(searchText);

				// info and current web dictionary index
				if (prefs != null) {
					// A stored index outside the current enabled list, such as 4 when only three
					// dictionaries remain, falls back to 0. This call also fills the repository
					// cache that buildUrl reads.
					dictIndex = prefs.getInt("m_nWebDictSelect", 0);
					if (dictIndex < 0 || dictIndex >= WebDictRepository.getEnabledNames(this).size())
						dictIndex = 0;
				}

				// check network to avoid error, <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
				final boolean bConnected = AppUtil.isNetworkConnected(this);
				// Queries need the network, so the activity shows a message and closes when
				// offline.
				if ( !bConnected ) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					finish();
					return;
				}

				// setup spinner
				dictEnabled = true;
				dictAdapter = new ArrayAdapter(this, R.layout.spinner_item,
						WebDictRepository.getEnabledNames(this));
				dictAdapter.setDropDownViewResource(R.layout.spinner_item);
				spinner.setAdapter(dictAdapter);
				spinner.setVisibility(View.VISIBLE);
				spinner.setPromptId(R.string.webdictselect);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Selecting a dictionary saves the choice and loads the query page.
						dictIndex = position;

						final SharedPreferences.Editor editor = AppUtil.getPrefsEditor(to_web_activity.this);
						editor.putInt("m_nWebDictSelect", dictIndex);
						editor.apply();

						try {
							// Spaces and plus signs become %20 before formatting, so "a+b c" gives
							// "a%20b%20c"; other characters pass through unchanged.
							final String encodedText = searchText.replaceAll("[ +]", "%20");
							final String currentUrl = buildUrl(encodedText);

							Toast toast;
							// buildUrl also returns null when offline, so the offline message
							// covers that case.
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
								toast = Toast.makeText(getApplicationContext(), getString(R.string.load_data), Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							}

							toast.show();

						} catch (Exception e) {
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// The progress bar is set only in query mode. Its presence later decides whether
				// loading goes through the spinner or through a direct loadUrl.
				progressBar = findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(0);
			}

			((LinearLayout)findViewById(R.id.linearLayoutwebview)).setBackgroundColor(Color.WHITE);
			// For a query, externalUrl is still null here; the page is loaded through the spinner
			// instead.
			localUrl = externalUrl;
		}

		webView = findViewById(R.id.webView1);
		if (webView != null) {	// null if the layout has no WebView
			try {
				WebSettings webSettings = webView.getSettings();

				// pinch zoom without the on-screen zoom buttons
				webSettings.setDisplayZoomControls(false);
				webSettings.setBuiltInZoomControls(true);

				// disable hardware acceleration
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

				// supply Java script
				webSettings.setJavaScriptEnabled(true);

				// keep links inside this WebView
				if (!searchText.equals("read_me")) {
					// Outside the readme, links open inside this WebView and load errors show a
					// toast.
					webView.setWebViewClient(new WebViewClient() {

						@Override
						public void onReceivedError(WebView view, int errorCode,
													String description, String failingUrl) {
							Toast.makeText(to_web_activity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							// Returning true tells the WebView the load was handled, since it was
							// started on the same view just above.
							return true;
						}

					});
				}

				// Chrome that accompany the progressBar
				if (progressBar != null) {
					webView.setWebChromeClient(new WebChromeClient() {

						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							// Progress runs from 0 to 100, and the bar hides once it passes 98.
							progressBar.setProgress(newProgress);

							// hide the bar once loading is nearly done
							if (newProgress > 98)
								progressBar.setVisibility(View.GONE);
							super.onProgressChanged(view, newProgress);
						}
					});
					// In query mode, the first page load comes from this selection and the
					// listener set above.
					spinner.setSelection(dictIndex);
				}
				else {
					// Loads the readme asset or the direct address.
					webView.loadUrl(localUrl);
				}

				// read font size
				if (prefs != null) {
					// 0 means no zoom has been saved; only values above 5, as saved by the menu,
					// are applied.
					int textSize = prefs.getInt("webView_font_size", 0);
					if (textSize > 5) {
						webSettings.setTextZoom(textSize);
					}
				}
			}
			catch (Exception e) {
				// Any setup failure shows a no-data message and leaves the WebView as it is.
				Toast toast = Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		if( adView!=null ){
			adView.destroy();
			adView=null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Back walks the WebView history first and closes the activity only when there is none;
		// the key is consumed either way.
		if( event.getAction() == KeyEvent.ACTION_DOWN ){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				}
				else {
					finish();
				}
				return true;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
	    if( adView!=null ){
	    	adView.pause(); 
	    }
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    if( adView!=null ){
			adView.resume();
		}
	}
}
