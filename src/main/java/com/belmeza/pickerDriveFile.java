/*
 * Lets the user pick a text word list from one of three sources and loads it into the shared
 * WordBook with a chosen charset. The sources are Android's document picker behind the Google
 * Drive logo, the OneDrive picker and the Dropbox chooser. onCreate builds the row of source
 * logos, a charset button whose choice is kept in preferences, and the banner ad. Each source
 * returns through onActivityResult under its own request code: the two cloud picks are first
 * downloaded to the cache directory, while a document Uri is opened directly. Each returned pick
 * ends in loadStream or a cancel, and RESULT_OK is set only when words were loaded.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.Picker;

import app.speech.FileDownloader;
import app.speech.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import mehdi.sakout.fancybuttons.FancyButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.data.WordBook;

public class pickerDriveFile extends Activity {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Hands the new configuration to AppUtil.applyLocale.
    AppUtil.applyLocale(this, newConfig);
  }


  private boolean openDriveFile() {
    try {
      // Request code 0x2d2 ties the Dropbox result to its case in onActivityResult. If the chooser
      // cannot launch, the error is shown as a toast and false keeps the source logos on screen.
      new DbxChooser("YOUR_DROPBOX_APP_KEY").forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(this, 0x2d2);
      return true;
    } catch (Exception e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
    return false;
  }

  private void loadStream(InputStream inputStream) {

    try {
      // Success needs a true return from loadStreamAs, given the chosen charset and fileName, and
      // at least one word afterwards. Any other outcome, including an exception, falls through to
      // the not_text_data toast and a cancel.
      if(WordBook.getInstance().loadStreamAs(inputStream, charset, fileName)) {
        if (WordBook.getInstance().getWordCount() > 0) {
          setResult(RESULT_OK, null);
          finish();
          return;
        }
      };
    } catch (Exception e) { }


    Toast toast = Toast.makeText(getApplicationContext(), R.string.not_text_data, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
    setResult(RESULT_CANCELED, null);
    finish();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    switch (request) {
      // Dropbox: the result's link is downloaded into the cache directory and handed to
      // onDriveFileLoaded; a cancel finishes with RESULT_CANCELED.
      case 0x2d2 /* dropbox */:
        if (result == RESULT_OK)  {
          DbxChooser.Result successResult = new DbxChooser.Result(data);
          showProgressBar();
          // Set before the download starts so that loadStream can pass the name to WordBook.
          fileName = successResult.getName();
          FileDownloader downloader = new FileDownloader(successResult.getLink().toString(),
              AppUtil.getCacheDirectory(this), null,
              (downloadResult, downloadedFile) -> {
                onDriveFileLoaded(downloadResult, downloadedFile);
              });
        }
        else {
          setResult(RESULT_CANCELED, null);
          finish();
        }
        break;
      // OneDrive: filePicker, made in launchDownloadLink, decodes the result; its download link is
      // fetched the same way and ends in onLocalFileLoaded.
      case 0x2d1 /* onedrive */:
        if (result == RESULT_OK)  {
          IPickerResult pickedFile = filePicker.getPickerResult(request, result, data);
          if (pickedFile == null) {
            Toast.makeText(this, "Did not get a file from the picker!", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, null);
            finish();
            return;
          }
          showProgressBar();
          fileName = pickedFile.getName();
          FileDownloader downloader = new FileDownloader(pickedFile.getLink().toString(),
              AppUtil.getCacheDirectory(this), null,
              (downloadResult, downloadedFile) -> {
                onLocalFileLoaded(downloadResult, downloadedFile);
              });
        }
        else {
          setResult(RESULT_CANCELED, null);
          finish();
        }
        break;
      case 0x534: /* document picker */
        // As in the other two cases, a cancel, a null Uri or a failure to open here sets
        // RESULT_CANCELED and finishes.
        if (result == RESULT_OK && data != null)  {
          Uri uri = data.getData();
          if (uri != null) {
            try {

              InputStream inputStream = getContentResolver().openInputStream(uri);
              // The stream is read directly, without a download; loadStream sets the result and
              // finishes, hence the early return. fileName is not set on this path, so it keeps
              // any earlier value, which is null on a fresh activity.
              loadStream(inputStream);
              return;
            } catch (Exception ex) { }
          }
        }
        setResult(RESULT_CANCELED, null);
        finish();
        break;
      default:
        super.onActivityResult(request, result, data);
        break;
    }
  }


  /**
   * filePicker is created only when the OneDrive logo is tapped; charset is the name passed to
   * WordBook and shown on charsetButton; fileName comes from the cloud pickers.
   */
  private IPicker  filePicker;
  private AdView adView = null;       //AdMob
  private String    charset = null;
  private FancyButton charsetButton = null;
  private String fileName;

  private void launchDownloadLink() {
    // Request code 0x2d1 matches the OneDrive case in onActivityResult; LinkType.DownloadLink asks
    // for a link that FileDownloader can fetch.
    filePicker = Picker.createPicker("YOUR_ONEDRIVE_APP_ID");
    filePicker.setRequestCode(0x2d1);
    filePicker.startPicking(this, LinkType.DownloadLink);
  }

  private void openDocumentPicker() {

    SharedPreferences preferences = AppUtil.getPrefs(this);
    // show_connect_message counts down from 3: each of the first three opens shows
    // alert_newword_item and stores one less (2, 1, then 0), after which no toast is shown.
    int showWarningMessage = preferences.getInt("show_connect_message", 3);
    if (showWarningMessage > 0) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("show_connect_message", --showWarningMessage);
      editor.apply();
      Toast toast = Toast.makeText(getApplicationContext(), R.string.alert_newword_item, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
      toast.show();
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Only openable plain-text documents are offered, and the pick comes back under 0x534.
    intent.setType("text/plain");
    startActivityForResult(intent, 0x534);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    AppUtil.applySavedLocale(this);

    setContentView(R.layout.hdltest_letter);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // remove the marker_progress_bar
    ProgressBar progressBar = find(R.id.marker_progress);
    // The progressBar local here shadows the field of the same name, which stays null until
    // showProgressBar builds the download bar; the download callbacks' null checks test that
    // field.
    progressBar.setVisibility(View.GONE);

    RelativeLayout layout = find(R.id.user_group_id);

    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    param.setMargins(20,20,20,20);

    LinearLayout lLayout = new LinearLayout(layout.getContext());
    // Configuration orientation 2 is ORIENTATION_LANDSCAPE, so the logos sit in a row in landscape
    // and in a column otherwise.
    lLayout.setOrientation(getResources().getConfiguration().orientation == 2
        ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    lLayout.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout
        .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lParam.setMargins(20,20,20,20);

    ImageView ivDrive = new ImageView(layout.getContext());
    ivDrive.setImageResource(R.drawable.com_google_drive_logo);
    // The Drive and OneDrive logos remove the logo row at once; Dropbox removes it only after
    // openDriveFile reports that the chooser launched.
    ivDrive.setOnClickListener((View _v) -> {
                layout.removeView(lLayout);
                openDocumentPicker();
              }
    );
    lLayout.addView(ivDrive, lParam);

    ImageView ivOneDrive = new ImageView(layout.getContext());
    ivOneDrive.setImageResource(R.drawable.com_onedrivelogo);
    ivOneDrive.setOnClickListener((View _v) -> {
                layout.removeView(lLayout);
                launchDownloadLink();
              }
    );
    lLayout.addView(ivOneDrive, lParam);

    ImageView ivDropbox = new ImageView(layout.getContext());
    ivDropbox.setImageResource(R.drawable.com_drop_box);
    ivDropbox.setOnClickListener((View _v) -> {
                if(openDriveFile()) {
                  layout.removeView(lLayout);
                }
              }
    );
    lLayout.addView(ivDropbox, lParam);


    layout.addView(lLayout, param);

    // The saved charset defaults to UTF-8 and is shown on the button built below.
    this.charset = AppUtil.getPrefs(this).getString("connect_pre_charset", "UTF-8");


    charsetButton = new FancyButton(layout.getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    params.setMargins(10, 10, 10, 10);

    charsetButton.setPadding(30, 10, 30, 10);
    charsetButton.setBorderWidth(2);
    charsetButton.setBorderColor(getResources().getColor(R.color.fb_borderColor));
    charsetButton.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
    charsetButton.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
    charsetButton.setRadius(60);
    if(charset != null) charsetButton.setText(charset);
    charsetButton.setOnClickListener((View v) -> { showCharsetDialog(v); });

    layout.addView(charsetButton, params);

    // admob ----------------
    try {
      // The banner is created once here and not rebuilt on rotation; a failure is printed and the
      // screen works without it.
      adView = new AdView(this);
      LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

      if(adView != null && layoutAdmob != null) {
        adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        layoutAdmob.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
      }
    }catch (Exception e){
      e.printStackTrace();
    }

    //---------------- admob
  }


  /**
   * Handles OneDrive downloads: the bar is set to full, the file is read through loadStream and
   * the cached copy deleted. A failed download or a file that cannot be opened cancels instead.
   */
  private void onLocalFileLoaded(boolean downloadResult, File downloadedFile) {
    if(progressBar != null) progressBar.setProgress(100);
    if (downloadResult) {
      try {
        InputStream inputStream = new FileInputStream(downloadedFile);
        loadStream(inputStream);
        // loadStream has already called finish, which does not stop this method, so the cached
        // file is still deleted.
        downloadedFile.delete();
        return;
      } catch (Exception ex) { }
    }

    setResult(RESULT_CANCELED, null);
    finish();
  }

  /**
   * Dropbox counterpart of onLocalFileLoaded, with the same steps.
   */
  private void onDriveFileLoaded(boolean downloadResult, File downloadedFile){
    if(progressBar != null) progressBar.setProgress(100);
    if (downloadResult) {
      try {
        InputStream inputStream = new FileInputStream(downloadedFile);
        loadStream(inputStream);
        downloadedFile.delete();
        return;
      } catch (Exception ex) { }
    }

    setResult(RESULT_CANCELED, null);
    finish();

  }

  private ProgressBar progressBar;

  /**
   * Adds a determinate horizontal bar running 0 to 100 at the centre of the layout and keeps it in
   * the field, so the download callbacks can set it to full.
   */
  public void showProgressBar() {
    RelativeLayout layout = find(R.id.user_group_id);

    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    param.setMargins(20,20,20,20);

    progressBar = new ProgressBar(layout.getContext(),null,android.R.attr.progressBarStyleHorizontal);
    layout.addView(progressBar, param);

    progressBar.setIndeterminate(false);
    progressBar.setProgress(0);
    progressBar.setMax(100);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onDestroy() {

    if (adView != null) {
      LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
      if (layoutAdmob != null)
        layoutAdmob.removeView(adView);
      adView.removeAllViews();
      adView.destroy();
      adView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    if (adView != null) adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) adView.resume();
  }

  /**
   * item is the index the dialog reports, and the same file_charset_array supplied the dialog
   * items, so it selects the tapped name. The choice becomes the charset for later loads and is
   * saved under connect_pre_charset, the key onCreate reads.
   */
  private void onCharsetSelected(DialogInterface dialog, int item) {
    String[] languages = pickerDriveFile.this.getResources().getStringArray(R.array
        .file_charset_array);
    String tItem = languages[item];

    // set charset
    charset = tItem;
    charsetButton.setText(charset);

    // Save the charset to prefs
    SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
    editor.putString("connect_pre_charset", charset);
    editor.apply();
  }

  private void showCharsetDialog(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.file_charset_select);

    builder.setItems(R.array.file_charset_array, (DialogInterface dialog, int item) -> {     onCharsetSelected(dialog,item);   });
    builder.show();
  }

  /**
   * Unchecked cast to the view type the caller assigns to: a mismatched type fails with
   * ClassCastException at that assignment, and an id not in the layout yields null.
   */
  @SuppressWarnings("unchecked")
  private <T extends View> T find(int id) {
    return (T) this.findViewById(id);
  }
}
