/*
 * Shows one note that belongs either to a dictionary word or to a given file, lets the user edit
 * it in a rich-text or plain-text editor, and writes it back to disk whenever the activity stops.
 * onCreate reads the intent extras to choose word mode ("a_name") or file mode ("a_file"), loads
 * the file through loadNote and wires up the buttons, toolbar, color and image pickers and search.
 * onActivityResult handles three request codes: 544 reloads the file after an external editor, 1
 * reapplies the theme and font preferences, and 745 inserts a picked image. imageGetter resolves
 * HTML images through loadImage, which either decodes a local file or downloads the image with
 * ImageLoadTask. The word is spoken through SpeechTask when the device is online, otherwise
 * through the TextToSpeech engine that onInit sets up.
 */
package com.belmeza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.custom_view.richedit.ColorRequest;
import com.custom_view.richedit.RichEditText;

import app.data.WordSelector;
import app.popup.PopupMenu;
import app.popup.SearchDialog;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import html.HtmlUtils;

public class word_notebook extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Set in the constructor, so htmlToSpanned can already resolve img sources through loadImage
	 * when onCreate runs.
	 */
	Html.ImageGetter imageGetter;
	private AdView adView = null;
	/**
	 * Base text size: the word and title views use fontSize + 3 and the info view uses fontSize.
	 * onCreate overwrites it from the "font_size" setting.
	 */
	private float fontSize = 3;
	/**
	 * Stays null in file mode, which hides the speak button and makes speakWord return at once.
	 */
	private String word = null;
	/**
	 * When null, loadNote returns null and saveNote does nothing.
	 */
	private String filePath = null;
	/**
	 * Network state is read only once, in onCreate, and is not refreshed afterwards.
	 */
	private boolean online = false;
	private boolean useWebSpeak = true;
	private TextToSpeech tts = null;
    /**
     * True when the intent's mimeType is "plain". The file is then read and written as raw text
     * rather than HTML, and the external editor is offered text/plain.
     */
    private boolean plainText=false;

	/**
	 * Downloads an image off the UI thread and adds it to the placeholder LevelListDrawable that
	 * loadImage returned. params[0] is the source string and params[1] is that drawable.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {

		private LevelListDrawable mDrawable;

		@Override
		protected Bitmap doInBackground(Object... params) {
			String source = (String) params[0];
			mDrawable = (LevelListDrawable) params[1];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream is = connection.getInputStream();
				return BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
				// The bitmap becomes level 1, and setLevel(1) below switches the drawable from the
				// placeholder icon to it.
				mDrawable.addLevel(1, 1, d);

				int w = bitmap.getWidth();
				// Each side is clamped to half of AppUtil.defaultWidth on its own. For example,
				// with defaultWidth 1080, an 800x300 bitmap becomes 540x300, because 1600 > 1080
				// while 600 is not.
				if (w * 2 > AppUtil.defaultWidth)
					w = AppUtil.defaultWidth / 2;
				int h = bitmap.getHeight();
				if (h * 2 > AppUtil.defaultWidth)
					h = AppUtil.defaultWidth / 2;

				mDrawable.setBounds(0, 0, w, h);
				mDrawable.setLevel(1);
			}
		}
	}

	/**
	 * On API 24 and later, FROM_HTML_MODE_LEGACY keeps the same parsing as the older one-argument
	 * overload. No tag handler is given.
	 */
	private Spanned htmlToSpanned(String source){
		Spanned ret=null;
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
			ret = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
		else
			ret = Html.fromHtml(source, imageGetter, null);

    	return ret;
	}
	
	/**
	 * The source is first tried as a local file path. decodeFile gives null for anything it cannot
	 * read, including http URLs, and that case gets a placeholder plus a background download.
	 */
	private Drawable loadImage(String url) {
		Drawable d;
		Bitmap bm = BitmapFactory.decodeFile(url);

		if (bm != null) {
			d = new BitmapDrawable(getResources(), bm);
			int w = d.getIntrinsicWidth();
			if (w * 2 > AppUtil.defaultWidth)
				w = AppUtil.defaultWidth / 2;
			int h = d.getIntrinsicHeight();
			if (h * 2 > AppUtil.defaultWidth)
				h = AppUtil.defaultWidth / 2;

			d.setBounds(0, 0, w, h);
		} else {

			// The placeholder is the toolbar image icon at its natural size, shown at level 0. It
			// is returned at once so the text can render before ImageLoadTask adds level 1.
			LevelListDrawable mDefaultDrawable = new LevelListDrawable();

			Drawable empty = getResources().getDrawable(
					R.drawable.ret_toolbar_insert_image);
			mDefaultDrawable.addLevel(0, 0, empty);
			mDefaultDrawable.setBounds(0, 0, empty.getIntrinsicWidth(),
					empty.getIntrinsicHeight());

			new ImageLoadTask().execute(url, mDefaultDrawable);

			d = mDefaultDrawable;
		}
		return d;
	}

	public word_notebook() {
		imageGetter = source -> loadImage(source);
	}

	private void closeScreen(View v) {
		finish();
	}

	private void openSettings(View v) {
		Intent i = new Intent(getBaseContext(), word_nbPreferences.class);
		startActivityForResult(i, 1);
	}

	/**
	 * The result values match the ids passed to addItem in showMenu.
	 */
	private void handleMenuItem(PopupMenu item, int result) {
		if (result == 4) // ext. editor
		{
			try {
				// An empty file is created if it is missing, so there is always a file for the
				// external app to open and for FileProvider to wrap.
				File file = new File(filePath);
				if (!file.exists())
					file.createNewFile();

				Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri uri;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					uri = FileProvider.getUriForFile(getBaseContext(), "com.belmeza.provider", file);

				} else {
					uri = Uri.fromFile(file);
				}

				intent.setDataAndType(uri, plainText?"text/plain":"text/html");
				// onStop saves the current text before the other app opens. Request 544 then
				// reloads the file when control comes back, whatever the result code.
				startActivityForResult(intent, 544);
			} catch (ActivityNotFoundException e) {
				Toast t = Toast.makeText(getBaseContext(), "No application found which can open the file", Toast.LENGTH_SHORT);
				t.show();
			} catch (Exception e) {
			}
		} else if (result == 5) // settings
		{
			Intent i = new Intent(getBaseContext(), word_nbPreferences.class);
			startActivityForResult(i, 1);
		}
	}

	private void showMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(getBaseContext(), 1);
		popupMenu.addItem(4, R.string.select_ext_editor, R.drawable.file);
		popupMenu.addItem(5, R.string.setting, R.drawable.preference);
		popupMenu.setOnItemClickListener((item, result) -> {
				handleMenuItem(item, result);
			}
		);
		popupMenu.show(v);
		popupMenu.setAnimStyle(4);
	}

	/**
	 * Web speech is preferred when online. Stopping playback first keeps earlier audio from
	 * overlapping. The device engine is used only when onInit marked WordSelector active, and
	 * QUEUE_FLUSH drops any pending utterances.
	 */
	private void speakWord(View v) {
		if (word == null)
			return;

		if (online && useWebSpeak) {
			SpeechTask.stopPlayback();
			new SpeechTask(this, 4, word, true, null).execute();
		} else if (WordSelector.getInstance().active && tts != null) {
			tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
		} else {
			Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void hideFrames(View v) {
		findViewById(R.id.SecondFrame).setVisibility(View.GONE);
		findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
	}

	/**
	 * Returns true to tell the editor the request was handled. The chosen color reaches the editor
	 * later, through select.setColor in the callback.
	 */
	private boolean showColorPicker(ColorRequest select) {
		int selected_color = select.getColor();

		AppUtil.showColorPicker(this, selected_color,
				color -> {
					select.setColor(color);
				});

		return true;
	}

	private boolean pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picked image comes back in onActivityResult under request 745.
		startActivityForResult(intent, 745);

		return true;
	}

	/**
	 * Works on a copy of the editor text. Every BackgroundColorSpan is removed from it, including
	 * spans that did not come from a search. The query is then compiled as a regular expression,
	 * so "a.b" also highlights "axb". A null or empty query only clears the highlights.
	 */
	private void highlightMatches(String query) {
		RichEditText richTextEditor = (RichEditText) findViewById(R.id.editor);
		SpannableString text = new SpannableString(richTextEditor.getText());

		// Remove old highlights
		BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		for (BackgroundColorSpan span : spans) {
			text.removeSpan(span);
		}

		if (query != null && query.length() != 0) {
			try {
				// Create a Pattern object
				Pattern pattern = Pattern.compile(query);

				// Now create matcher object.
				Matcher m = pattern.matcher(text);

				while (m.find()) {
					int start = m.start();
					int end = m.end();

					// 0xFFFFFF00 is opaque yellow in ARGB.
					text.setSpan(new BackgroundColorSpan(0xFFFFFF00), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (PatternSyntaxException e) {
				// Invalid search expression: the text is shown without highlights
			}
		}

		// Writing the copy back is what makes the removed and added highlights visible in the
		// editor.
		richTextEditor.setText(text);
	}

	private void showSearch(View v) {
		SearchDialog searchDialog = new SearchDialog(this);
		searchDialog.setListener(query -> {
			highlightMatches(query);
		});
		
		searchDialog.show(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case 1:
				loadPreferences();
				break;
			case 544:
				// If the file is gone, loadNote gives null and the editor keeps its current text.
				String sText=loadNote();

				if(sText!=null){
					RichEditText richTextEditor = (RichEditText) findViewById(R.id.editor);
					if (richTextEditor!=null)
						richTextEditor.setText(plainText?sText:htmlToSpanned(sText));
				}
				break;
			case 745: // Insert basic image
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Uri photo = data.getData();
						if (photo != null) {
							// Check to see if the image is not on device
							String[] filePath = { MediaStore.Images.Media.DATA };
							Cursor cursor = getContentResolver().query(photo,filePath, null, null, null);
							if (cursor != null) {
								int columnIndex = cursor.getColumnIndex(filePath[0]);
								// getColumnIndex gives -1 when the column is absent, and
								// moveToFirst is false for an empty cursor; both lead to null.
								String imgDecodableString = (columnIndex >= 0 && cursor.moveToFirst()) ? cursor.getString(columnIndex) : null;
								cursor.close();

								if (imgDecodableString == null || imgDecodableString.length()==0) {
									// Create a file in the notes folder with a WebP compressed
									// copy of the bitmap
									try {
										Bitmap bitmap;
										bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photo);
										// The copy's name is the encoded URI path with '/'
										// replaced by '_', followed by "webp" with no dot. For
										// example, "/external/images/media/42" becomes
										// "_external_images_media_42webp".
										File file = new File(AppUtil.getNotesDir(this, true),photo.getEncodedPath().replace('/', '_') + "webp");
										FileOutputStream out = new FileOutputStream(file);
										bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
										out.flush();
										out.close();
										imgDecodableString = file.getAbsolutePath();
									} catch (Exception e) {
									}
								}

								// Only a local file path reaches the editor, which is the form
								// loadImage can decode directly. If the copy failed, nothing is
								// inserted.
								if (imgDecodableString != null && imgDecodableString.length()>0){
									RichEditText richTextEditor = (RichEditText) findViewById(R.id.editor);
									if (richTextEditor!=null)
										richTextEditor.insertImage(imgDecodableString);
								}
							}
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.applyLocale(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView. The saved locale is also applied
		// before inflating so the layout uses its resources.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AppUtil.applySavedLocale(this);

		setContentView(R.layout.word_notebook);

		Window wnd = getWindow();
		wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// These settings are separate from the "word_nbPreferences" store that loadPreferences
		// reads.
		SharedPreferences settings = getSharedPreferences("japanmemo",
				MODE_PRIVATE);

		if (settings != null) {
			fontSize = settings.getInt("font_size", AppUtil.defaultFontSize);
			useWebSpeak = settings.getBoolean("UseWebSpeak", true);

			// onInit is called back later, asynchronously. If settings were null, tts stays null
			// and only web speech can work.
			tts = new TextToSpeech(this, this);

			online = AppUtil.isNetworkConnected(this);
		}

		ImageView btnClose = findViewById(R.id.ivBack2Main);
		btnClose.setOnClickListener(v -> {
			closeScreen(v);
		});

		Intent intent = getIntent();
		TextView title = null;
		TextView info = null;

		if (intent.hasExtra("a_name")) {
			String jap_word = intent.getStringExtra("a_name");

			if (jap_word != null) {

				word = AppUtil.stripTags(jap_word);

				// Replace dots and comma's by spaces
				if (word != null)
					word = word.replaceAll("[,.~-…]", " ");

				TextView tv = findViewById(R.id.ItemWord);
				if (tv != null) {
					// The header shows the original word as HTML, while word holds the stripped,
					// cleaned text used for speech and the file name.
					tv.setText(htmlToSpanned(jap_word));
					tv.setTextSize(fontSize + 3);
				}

				String path = AppUtil.getNotesDir(this, true);

				// The note file is the cleaned word plus ".txt" in the notes directory, for
				// example "猫" becomes "猫.txt". The extension is ".txt" even when the content is
				// HTML.
				if (path != null)
					filePath = new File(path, word + ".txt").getAbsolutePath();
			}
		} else if (intent.hasExtra("a_file")) {
			filePath = intent.getStringExtra("a_file");
			// In file mode there is no word or info, so both frames are hidden.
			findViewById(R.id.SecondFrame).setVisibility(View.GONE);
			findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
		}

		// With no word and no file there is nothing to show or save. Returning stops the rest of
		// the setup from running on a finishing activity.
		if (word == null && filePath == null) {
			finish();
			return;
		}

		if(intent.hasExtra("mimeType")){
			String mimeType = intent.getStringExtra("mimeType");
			plainText=mimeType.equalsIgnoreCase("plain");
			// INVISIBLE hides the formatting toolbar but keeps its space in the layout.
			if(plainText)
				findViewById(R.id.editor_tool_bar).setVisibility(View.INVISIBLE);
		}

		title = (TextView) findViewById(R.id.ItemTitle);
		if (title != null)
			title.setTextSize(fontSize + 3);

		if (intent.hasExtra("title")) {
			String ItemTitle = intent.getStringExtra("title");

			if (title != null) {
				title.setText(htmlToSpanned(ItemTitle));
			}
		}

		info = (TextView) findViewById(R.id.ItemInfo);
		if (info != null) {
			if (getIntent().hasExtra("a_info")) {
				String ItemInfo = getIntent().getStringExtra("a_info");

				if (ItemInfo != null) {
					info.setText(htmlToSpanned(ItemInfo));
					info.setTextSize(fontSize);
				} else {
					// The info frame is hidden when the extra is missing or null.
					findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
				}
			} else
				findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
		}

		ImageView settingsButton = (ImageView) findViewById(R.id.ivMenu);
		if (settingsButton != null) {
			settingsButton.setOnClickListener(v -> {
				openSettings(v);
			});
			settingsButton.setOnClickListener(v -> {
				showMenu(v);
			});
		}

		Button speakButton = (Button) findViewById(R.id.BtnSpeeh);

		if (speakButton != null) {
			if (word == null)
				speakButton.setVisibility(View.GONE);
			speakButton.setOnClickListener(v -> {
				speakWord(v);
			});
		}

		ImageView ivClose = (ImageView) findViewById(R.id.ivClose3);
		if (ivClose != null) {
			ivClose.setOnClickListener(v -> {
				hideFrames(v);
			});
		}

		RichEditText richTextEditor = (RichEditText) findViewById(R.id.editor);
		if (richTextEditor != null) {

			{
				// A missing file leaves the editor empty. Plain notes are set as raw text so
				// markup is not parsed.
				String sText = loadNote();
				if(sText!=null)
					richTextEditor.setText(plainText?sText:htmlToSpanned(sText));
			}

			richTextEditor.setColorPicker(select -> {
				return showColorPicker(select);
			});

			richTextEditor.setImagePicker(() -> {
				return pickImage();
			});
			
			richTextEditor.attachToolbar((TableRow) findViewById(R.id.ToolBar_TableRow));

			View search = findViewById(R.id.richedittext_search);
			search.setOnClickListener(v -> {
				showSearch(v);
			});
		}

		AppUtil.applyTypefaceToViews(this, false, title, info);
		AppUtil.applyTypefaceToIds(this, true, new int[]{R.id.buttonMain,
				R.id.ItemWord, R.id.BtnItemInfo, R.id.editor});

		// This runs after the typeface calls above, so the font preference decides the editor's
		// final typeface and size.
		loadPreferences();

		// Ad setup failures are only logged. The activity keeps working without a banner.
		try {
			adView = new AdView(this);
			LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null && linearLayoutAdmob != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				linearLayoutAdmob.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		// tts is set to null so that an onInit arriving late marks WordSelector inactive instead
		// of using a shut-down engine.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try {
				// setLanguage returns a negative code when Japanese data is missing or not
				// supported. WordSelector.active is shared state that speakWord checks before
				// using the engine.
				int result = tts.setLanguage(Locale.JAPAN);
				WordSelector.getInstance().active = result >= 0;
				return;
			} catch (Exception e) {
			}
		}
		WordSelector.getInstance().active = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Finishing still goes through onStop, so the note is saved.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStop() {
		// This saves every time the screen leaves view, including just before an external editor
		// or the image picker opens.
		saveNote();
		super.onStop();
	}

	/**
	 * Reads all lines with the platform default charset and ends each with "\n", so "a\r\nb"
	 * becomes "a\nb\n". An empty file gives "". A null path, a missing file or an IOException
	 * gives null.
	 */
	private String loadNote() {
		try {
			if (filePath != null) {
				String nb = "";
				File file = new File(filePath);
				if (file.exists()) {
					InputStream iStream = new FileInputStream(file);
					InputStreamReader isr = new InputStreamReader(iStream);
					BufferedReader reader = new BufferedReader(isr);
					String line;

					while ((line = reader.readLine()) != null) {
						nb += line + "\n";
					}

					iStream.close();
					return nb;
				}
			}
		} catch (java.io.IOException e) {
		}

		return null;
	}

	private void saveNote() {
		RichEditText richTextEditor = (RichEditText) findViewById(R.id.editor);
		if (richTextEditor != null && filePath!=null) {
			// HTML mode serializes the editor's spans with Html.toHtml and then passes the result
			// through HtmlUtils.normalize. On API 24 and later, each line becomes its own
			// paragraph.
			String noteHTML = plainText?richTextEditor.getText().toString():HtmlUtils.normalize(Build.VERSION
					.SDK_INT >= Build.VERSION_CODES.N?Html.toHtml(richTextEditor.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE):Html.toHtml(richTextEditor.getText()));

			// delete stays true only when every character is at or below ' ', for example "  \n".
			// In HTML mode any tag counts as content.
			boolean delete = true;
			if (noteHTML.length() > 0) {
				for (int i = 0; i < noteHTML.length(); i++) {
					if (noteHTML.charAt(i) > ' ') {
						delete = false;
						break;
					}
				}
			}
			
			AppUtil.getNotesDir(this, true);

			File file = new File(filePath);
			// A blank note with no existing file means there is nothing to create or delete.
			if (!file.exists()) {
				if (delete)
					return;

				try {
					boolean result = file.createNewFile();
					if (!result)
						return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// A blank note removes the existing file, so empty notes leave no file behind.
				if (delete)
					file.delete();
				else {
					BufferedOutputStream bs = new BufferedOutputStream(
							new FileOutputStream(file));
					// Written as UTF-8, while loadNote reads with the platform default charset.
					OutputStreamWriter writer = new OutputStreamWriter(bs,
							"UTF-8");
					writer.write(noteHTML);
					writer.flush();
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * index comes from "prefsTheme". Any other value still sets the padding and scroll settings
	 * but keeps the previous background and colors.
	 */
	public void applyTheme(int index) {
		EditText editor = (EditText) findViewById(R.id.editor);
		if (editor == null)
			return;

		editor.setPadding(15, 15, 15, 15);

		editor.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		editor.setHorizontalFadingEdgeEnabled(false);
		editor.setVerticalFadingEdgeEnabled(true);

		switch (index) {
			case 0: // Dark
				editor.setBackgroundResource(R.drawable.nbkbgdark);
				// The shadow layer arguments are radius, x offset and y offset, followed by the
				// color.
				editor.setShadowLayer(4, 2, 2, Color.BLACK);
				editor.setTextColor(Color.WHITE);
				break;
			case 1: // Wood
				editor.setBackgroundResource(R.drawable.nbkbgwood);
				editor.setShadowLayer(2, 1, 1, Color.BLACK);
				editor.setTextColor(Color.WHITE);
				break;
			case 2: // Paper
				editor.setBackgroundResource(R.drawable.nbkbgwhpaper);
				editor.setShadowLayer(1, 1, 1, Color.WHITE);
				editor.setTextColor(Color.BLACK);
				break;
		}
	}

	/**
	 * size is in scaled pixels, the unit setTextSize(float) uses. Index 0 applies the app's own
	 * typeface, 1 to 5 pick platform typefaces, and any other index changes only the size.
	 */
	public void applyFont(int index, int size) {
		EditText editor = (EditText) findViewById(R.id.editor);
		if (editor == null)
			return;

		editor.setTextSize(size);

		switch (index) {
			case 0: // system
				AppUtil.applyTypefaceToViews(this, false, editor);
				break;

			case 1: // default
			case 2: // Bold
			case 3: // mono
			case 4: // sans serif
			case 5: // serif
				Typeface tf = null;

				switch (index) {
					case 5:
						tf = Typeface.SERIF;
						break;
					case 4:
						tf = Typeface.SANS_SERIF;
						break;
					case 3:
						tf = Typeface.MONOSPACE;
						break;
					case 2:
						tf = Typeface.DEFAULT_BOLD;
						break;
					case 1:
						tf = Typeface.DEFAULT;
						break;
				}

				editor.setTypeface(tf);
				break;
		}
	}

	/**
	 * The settings are stored as strings and parsed here. The defaults are theme 2 (paper), font 0
	 * and size 17. This runs from onCreate and again when the settings screen returns under
	 * request 1.
	 */
	public void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("word_nbPreferences", MODE_PRIVATE);

		applyTheme(Integer.parseInt(prefs.getString(
				"prefsTheme", "2")));

		applyFont(Integer.parseInt(prefs.getString(
				"prefsFont", "0")), Integer.parseInt(prefs.getString(
				"prefsFontSize", "17")));
	}
}
