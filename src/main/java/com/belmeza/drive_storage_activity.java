/*
 * Lets the user pick word books from a remote list, download them into the user classify
 * directory, and spend credit on each one unless everything is unlocked. On creation,
 * LoadItemsTask fetches the list file for the current language and parses it into maps keyed
 * ItemFile, ItemName, ItemInfo, Val and Pk. The parsed maps go into a static list that later
 * creations reuse. ItemListAdapter shows each map as a row, marks books already on disk, and
 * allows a selection only while its cost letters fit the remaining credit. OK runs importSelected,
 * which starts one DownloadItemsTask per selected row; when the last one finishes, the activity
 * returns the surviving names and infos as RESULT_OK. Billing callbacks can turn on the ad-free or
 * unlock modes and redraw the list.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.WordBook;
import app.popup.ActionMenu;
import app.popup.PopupBase;
import app.popup.PopupMenu;
import app.speech.ChineseConverter;
import app.speech.AppUtil;
import app.speech.ServerSetting;

import com.ralrodor.ClassifyManager;
import com.valrivel.InAppBilling;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class drive_storage_activity extends Activity  {
	/**
	 * Prefix for both the list file URL built in onCreate and each book file URL built in
	 * DownloadItemsTask.
	 */
	private final String baseUrl = ServerSetting.rebase("https://downloads.example/wordbooks/");
	/**
	 * List file names by language: onCreate takes the cn file for language index 1, the tw file
	 * for 2 or 4, and the en file for any other index.
	 */
	private final String twFileName = "jpfiletblv2tw";
	private final String cnFileName = "jpfiletblv2cn";
	private final String enFileName = "jpfiletblv2en";

    /**
     * Size for the info text; the name is drawn two units larger. Read from the font_size
     * preference in onCreate and again in onResume.
     */
    private float fontSize = 3;
	/**
	 * One dialog shared by both task kinds. LoadItemsTask replaces it on every start,
	 * DownloadItemsTask creates it only when none is open, and both set it back to null after
	 * dismissing it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * True while secondary mode is on; then every row has level 0, downloads charge nothing and no
	 * credit check runs.
	 */
	private boolean unlocked;
	private Typeface typeface = null;
    /**
     * Created only while primary mode is off; otherwise it stays null and the lifecycle methods
     * skip it.
     */
    private AdView adView = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's chosen locale to each new configuration.
		AppUtil.applyLocale(this, newConfig);
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The default result is canceled with the launching intent. Only a completed import or a
		// purchase changes it, so back, cancel and the back arrow all report cancel.
		setResult(Activity.RESULT_CANCELED, getIntent());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
        setContentView(R.layout.drive_storage);
		// Fullscreen is used only while primary mode is off.
		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The shared word book is set up before its score and credit are read below.
		WordBook.getInstance().init(this, null);
		new LoadItemsTask();
		new DownloadItemsTask();
		// With null prefs, fontSize keeps its default of 3 and no custom typeface is used.
		SharedPreferences share = AppUtil.getPrefs(this);
		if (share != null){
			fontSize = share.getInt("font_size", AppUtil.defaultFontSize);
			typeface = AppUtil.getCustomTypeface(getApplicationContext());
		}
		ImageView backBtn = (ImageView) findViewById(R.id.ivBack2Main);
		backBtn.setOnClickListener(v -> onBackClicked(v));
        ((TextView) findViewById(R.id.ItemTitle)).setText(R.string.ugp_import_drive);
		TextView cash = (TextView) findViewById(R.id.tvCash);
		cash.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
		Button token = (Button) findViewById(R.id.btnToken);
		token.setText(String.valueOf(WordBook.getInstance().getRemainingCredit()));
		token.setOnClickListener(v -> showCashInfo(v));
		ImageView buy = (ImageView) findViewById(R.id.ivBuyToken);
		buy.setOnClickListener(v -> onBuyTokenClicked(v));
		ListView listView = (ListView) findViewById(R.id.list6);
		listView.setFastScrollEnabled(true);
		View btnOk = findViewById(R.id.btnOK);
		btnOk.setOnClickListener(v -> onOkClicked(v));
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(v -> onCancelClicked(v));
		// Read before the list is shown, because the adapter consults it for levels, locks and
		// credit checks.
		unlocked = AppUtil.isSecondaryModeOn(getApplicationContext());
		// A list cached by an earlier creation is reused instead of fetched. Every row's Pk is
		// reset against the books on disk: "2" marks a book already present and "0" clears any
		// earlier selection.
		if (loadedItems != null) {
			ClassifyManager classifier = new ClassifyManager();
			ArrayList<String> existingBooks = classifier.loadBookNames();
			for (Map listItem : (List<Map>) loadedItems) {
				String name = (String)listItem.get("ItemName");
				String checkstatus = "0";
				for (String existingBook : existingBooks) {
					if (name.equals(existingBook)) {
						checkstatus = "2";
						break;
					}
				}
				listItem.put("Pk", checkstatus);
			}
			itemAdapter = new ItemListAdapter(this, loadedItems);
			listView.setAdapter(itemAdapter);
		}
		else {
			int langIndex = AppUtil.getUseLanguage(this);
			String fileUrl;
			if (langIndex == 1) {
				fileUrl = baseUrl + cnFileName;
			} else if (langIndex == 2 || langIndex == 4) {
				fileUrl = baseUrl + twFileName;
			} else {
				fileUrl = baseUrl + enFileName;
			}
			// The fetch runs in the background and its onPostExecute builds the adapter. The list
			// stays empty until then, and stays empty if the fetch fails or yields no rows.
			LoadItemsTask t = new LoadItemsTask();
			t.execute(fileUrl);
		}
		// Any failure in ad setup is ignored, so the screen still opens without a banner.
		try{
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob8);
			if (AppUtil.isPrimaryModeOn(getApplicationContext())) {
				adLayout.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
			if (adView != null && adLayout != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				adLayout.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		}
		catch(Exception e){}
		// Sets up the billing client with the two product ids. Each callback is posted through
		// runOnUiThread so its toasts and view updates run on the UI thread.
		synchronized(InAppBilling.class) {
			if (billing == null) {
				String[] items = new String[2];
				items[0] = "com.belmeza.hide_advertis";
				items[1] = "com.belmeza.free_download";
				billing = InAppBilling.getInstance(this, items, null, new InAppBilling.PurchaseListener(){
					// Codes 1 to 4 get fixed texts and any other code a generic one; a non-empty
					// message is appended on a new line.
					private void showBillingError(int errorCode, String message) {
						StringBuilder str = new StringBuilder();
						switch (errorCode) {
							case 1:
								str.append("Billing is canceled!");
								break;
							case 2:
								str.append("Public key signature doesn't match!");
								break;
							case 3:
								str.append("Billing is not supported.");
								break;
							case 4:
								str.append("The item is not available.");
								break;
							default:
								str.append("Billing Error.");
								break;
						}
						if (str.length() > 0) {
							if (message != null && !message.isEmpty()) {
								str.append('\n');
								str.append(message);
							}
							Toast.makeText(drive_storage_activity.this, str, Toast.LENGTH_LONG).show();
						}
					}
					// The hide-ads id turns on primary mode and asks for a restart; the
					// free-download id turns on secondary mode. Either way the list is redrawn
					// with the new unlock state and the result becomes RESULT_OK. Exceptions are
					// ignored.
					private void handleSkuPurchase(String sku) {
						try {
							if ("com.belmeza.hide_advertis".equals(sku)) {
								AppUtil.setPrimaryMode(getApplicationContext(), true);
								showToast(getString(R.string.restartapp));
							} else if ("com.belmeza.free_download".equals(sku)) {
								AppUtil.setSecondaryMode(getApplicationContext(), true);
								showToast("All books unlocked! Thanks");
							}
							refreshUnlockState();
							setResult(RESULT_OK, null);
						}
						catch(Exception e){}
					}
					@Override
					public void onError(int errorCode, String message) {
						runOnUiThread(() -> showBillingError(errorCode, message));
					}
					@Override
					public void onSkuPurchased(String sku) {
						runOnUiThread(() -> handleSkuPurchase(sku));
					}
				});
			}
		}
    }

	@Override
	public void onDestroy() {
        // Releases the banner before the activity goes away and drops the reference.
        if (adView != null) {
			adView.destroy();
			adView = null;
		}
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes at once, leaving whatever result was last set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the options popup with no anchor view.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showOptionsMenu(null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private PopupMenu optionsMenu = null;

	/**
	 * Returns at once while a menu is already showing, so repeated key presses do not stack
	 * popups. Otherwise it builds a fresh one-item menu whose item id 0 opens settings.
	 */
	private boolean showOptionsMenu(View targetView) {
		PopupBase menu = optionsMenu;
		if (menu != null && menu.isShowing()) return true;
		optionsMenu = new PopupMenu(this, 1);
		optionsMenu.setOnItemClickListener(this::onOptionsItemSelected);
		optionsMenu.addItem(0, 0, 0, getString(R.string.setting));
		optionsMenu.show(targetView);
		optionsMenu.setAnimStyle(4);
		return true;
	}

	private void onOptionsItemSelected(PopupMenu menu, int id) {
		openSettings(id);
	}

	/**
	 * Only id 0 is handled; any other id returns false and does nothing.
	 */
	private boolean openSettings(int id) {
		switch (id) {
			case 0:
				Intent settingIntent = new Intent(this, SettingActivity.class);
				startActivity(settingIntent);
				return true;
		}
		return false;
	}

	@Override
	public void onPause(){
		BaseAdView adView = this.adView;
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		BaseAdView adView = this.adView;
		if (adView != null) {
			adView.resume();
		}
		WordBook.getInstance().setContext(this);
		SharedPreferences share = AppUtil.getPrefs(this);
		// Re-reading the size lets a change made in settings show on return; the list is then
		// redrawn with it.
		fontSize = share.getInt("font_size", AppUtil.defaultFontSize);
        if (itemAdapter!=null) itemAdapter.notifyDataSetChanged();
		try{
			// Paints a two-colour top-to-bottom gradient; any failure leaves the layout's own
			// background.
			View background = findViewById(R.id.drivecontainer);
			GradientDrawable backgroundGradient = new GradientDrawable(
    			GradientDrawable.Orientation.TOP_BOTTOM,
    			new int[] {0xFFFFDB9D,0xFF38C3FE}
			);
			backgroundGradient.setCornerRadius(0f);
			background.setBackground(backgroundGradient);
		}
		catch(Exception e){}
	}

	private void onBackClicked(View view) {
    	finish();
    }

	/**
	 * Used as the neutral button handler of the cash dialog.
	 */
	private static void dismissDialog(DialogInterface dialogInterface, int id) {
		dialogInterface.dismiss();
	}

	private void showCashInfo(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.icash_title);
		builder.setIcon(R.drawable.iconcash);
		// Credit conversion uses integer division by 250, so a score of 1000 shows 4 and 999 shows
		// 3.
		builder.setMessage(getString(R.string.leaderboard_curscore)+WordBook.getInstance().getTotalScore()+"\n"+
			getString(R.string.icash_convert)+(WordBook.getInstance().getTotalScore()/250)+"\n"+
			getString(R.string.icash_spend)+WordBook.getInstance().getSpendLevel() +"\n"+
			getString(R.string.icash_leave)+WordBook.getInstance().getRemainingCredit());
		builder.setNeutralButton(R.string.ok, drive_storage_activity::dismissDialog);
        builder.show();
    }

	private void buyItemAt(final ArrayList<String> skus, ActionMenu menu, int position) {
		try {
			// The menu position indexes skus directly; a failure to start the flow is only
			// printed.
			billing.launchPurchaseFlow(this, skus.get(position));
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private void onBuyTokenClicked(View view){
		// Only a toast is shown while the billing is not initialized.
		InAppBilling billing = this.billing;
		if (billing == null || !billing.isConnected()) {
			showToast("Billing not initialized.");
			return;
		}
		// The menu offers ad removal only while primary mode is off and unlocking only while not
		// unlocked. With neither available, no menu appears.
		final ArrayList<String> skus=new ArrayList<String>(2);
		skus.add("com.belmeza.hide_advertis");
		skus.add("com.belmeza.free_download");
		ActionMenu menu = new ActionMenu(this, 0);
		if (!AppUtil.isPrimaryModeOn(getApplicationContext()))
			menu.addItem(0, R.string.buyAdvertis, R.drawable.adfree);
		if (!unlocked) menu.addItem(1, R.string.buyFreeDL, R.drawable.unlock);
		if (menu.getCount() > 0) {
			menu.setOnItemClickListener((actionMenu, position) -> buyItemAt(skus, actionMenu, position));
			menu.show(view);
        	menu.setAnimStyle(4);
		}
	}

	private void onOkClicked(View view){
    	// Selection is read from the rows' Pk values at this moment.
    	importSelected();
   	}

	private void onCancelClicked(View view){
		finish();
    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

	private void refreshUnlockState() {
		// Hides the score and credit views once unlocked and redraws the rows, so locks and costs
		// disappear.
		unlocked = AppUtil.isSecondaryModeOn(getApplicationContext());
		findViewById(R.id.tvCash).setVisibility(unlocked ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnToken).setVisibility(unlocked ? View.GONE : View.VISIBLE);
		if (itemAdapter != null) itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Null until onCreate creates it; onBuyTokenClicked checks for null and connection before use.
	 */
	private InAppBilling billing = null;

	/**
	 * Rows are the shared maps themselves, so selection changes write straight into the cached
	 * list. The credit limit getMaxPoints equals the remaining credit: updateMaxPoints stores
	 * credit times 11 and getMaxPoints divides by 11 again, so credit 3 gives 33 and then 3.
	 */
	public class ItemListAdapter extends BaseAdapter {
        /**
         * Row backgrounds alternate by position parity.
         */
        private int[] rowColors = {0xFFFFFFFF, 0xE0E3F7F7};
        /**
         * Only its length is used, as the level for rows that have no Val.
         */
        private String[] levelNames = null;

        private LayoutInflater inflater;
        private List items;
        private ViewHolder holder;
		private int pointsTotal = 0;

		/**
		 * Handles a tap on a row's text. A row whose Pk is not '0' is set to '0'. Otherwise the
		 * row becomes '1', but while locked only if its cost plus the costs already selected fits
		 * the limit.
		 */
		class ItemClickListener implements View.OnClickListener {
        	private int position;

			ItemClickListener(int pos) {
            	position = pos;
            }

            @Override
            public void onClick(View v) {
            	HashMap<String,String> listItem = getItemMap(position);
				if (listItem == null) return;
				String ischeck = "1";
                if (listItem.containsKey("Pk")){
		            if (listItem.get("Pk").charAt(0)!='0') ischeck = "0";
				}
				// Example with a limit of 3 and 2 already used: 'B' costs 1 and totals 3, so it is
				// accepted; 'C' costs 2 and totals 4, so a toast is shown and the row is
				// unchanged.
				if (ischeck == "1" && !unlocked) {
					if (!listItem.containsKey("Val")
						|| listItem.get("Val").charAt(0) - 'A' + getUsedPoints() <= getMaxPoints()) {
						listItem.put("Pk", ischeck);
					}
					else {
						Toast.makeText(drive_storage_activity.this,
							R.string.icash_noenough, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					listItem.put("Pk", ischeck);
				}
				// Redraws so the checkbox follows the new Pk.
				notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            LinearLayout itemTexts;
            TextView itemName;
            TextView itemInfo;
            TextView itemHiragana;
            CheckBox itemCheckBox;
        }

		/**
		 * Checkbox path. Unchecking always writes "0". Checking while locked reverts the box and
		 * shows a toast when the row's cost would push the used points over the limit. No redraw
		 * is needed because the box already shows the state.
		 */
		private void onItemChecked(int pos, CompoundButton buttonView, boolean isChecked) {
			HashMap<String,String> listItem = getItemMap(pos);
			if (listItem == null)
				return;
			String ischeck = "0";
			if (isChecked) {
				if (!unlocked && listItem.containsKey("Val")) {
					if (listItem.get("Val").charAt(0) - 'A' + getUsedPoints() > getMaxPoints()) {
						buttonView.setChecked(false);
						Toast.makeText(drive_storage_activity.this, R.string.icash_noenough, Toast.LENGTH_LONG).show();
						return;
					}
				}
				ischeck = "1";
			}
			listItem.put("Pk", ischeck);
		}

		protected HashMap<String,String> getItemMap(int position) {
			return (HashMap<String,String>)getItem(position);
		}

		/**
		 * Sums the costs of rows whose Pk is '1'. A cost is the Val letter minus 'A', so selected
		 * 'C' and 'B' give 2 + 1 = 3. Rows without Val add nothing.
		 */
		public int getUsedPoints() {
			int used = 0;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				Map listItem = (Map)iterator.next();
				if (listItem.containsKey("Pk") && ((String)listItem.get("Pk")).charAt(0) == '1' && listItem.containsKey("Val")) {
					used += (Integer.valueOf(((String)listItem.get("Val")).charAt(0)) - Integer.valueOf('A'));
				}
			}
			return used;
		}

		public int getMaxPoints() {
			return pointsTotal/11;
		}

		public void updateMaxPoints() {
			pointsTotal = WordBook.getInstance().getRemainingCredit() * 11;
		}

        public ItemListAdapter(Context context, List itemList) {
            inflater = LayoutInflater.from(context);
            items = itemList;
            levelNames = getResources().getStringArray(R.array.level_name_array);
			// The limit is captured once here; nothing else in the adapter re-reads the credit.
			updateMaxPoints();
        }

        @Override
        public int getCount() {
        	// A null list shows as empty.
        	return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
        	List itemcontent = items;
        	// Out-of-range positions return null, which callers treat as a row to skip.
        	if (itemcontent != null && position >= 0 && position < itemcontent.size())
        		return itemcontent.get(position);
        	else
        		return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view gets its holder stored in the tag; recycled views reuse it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                holder = new ViewHolder();
                holder.itemTexts = (LinearLayout)convertView.findViewById(R.id.ItemTexts);
                holder.itemName = (TextView)convertView.findViewById(R.id.ItemName);
                holder.itemInfo = (TextView)convertView.findViewById(R.id.ItemInfo);
                holder.itemHiragana = (TextView)convertView.findViewById(R.id.ItemHiragana);
                holder.itemCheckBox = (CheckBox)convertView.findViewById(R.id.ItemCheckBox);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            List content = items;
            if(content == null) {
                return convertView;
            }
            // A null row gets only its background.
            HashMap<String,String> listItem = (HashMap<String,String>)content.get(position);
            if(listItem == null) {
                convertView.setBackgroundColor(rowColors[position % rowColors.length]);
                return convertView;
            }

            holder.itemHiragana.setVisibility(View.GONE);
			String itemName = listItem.get("ItemName");
            holder.itemName.setText(itemName);

			holder.itemName.setTextSize(fontSize + 2);
			if (typeface != null) {
				holder.itemName.setTypeface(typeface);
				holder.itemInfo.setTypeface(typeface);
			}
			String itemInfo = "";
			char ischeck = '0';
			boolean isLocked = false;
			// Level is the row's cost: 0 when unlocked, otherwise the Val letter minus 'A', or the
			// last levelNames index when Val is missing.
			int level = levelNames.length - 1;
			if (!unlocked) {
				if (listItem.containsKey("Val")) {
					level = (Integer.valueOf(listItem.get("Val").charAt(0)) - Integer.valueOf('A'));
				}
			}else level = 0;
			if (listItem.containsKey("Pk"))
				ischeck = listItem.get("Pk").charAt(0);
			// A row is locked only if it is not already on disk, costs more than zero and costs
			// more than the whole limit. With a limit of 2, 'D' (level 3) gets the lock icon and
			// level text, while 'C' (level 2) shows the drive_dsp_info_2 text instead.
			if (ischeck != '2' && level > 0 && level > getMaxPoints()) {
				isLocked = true;
			}
			if (isLocked) {
				// 设置锁标记
				itemInfo = getString(R.string.drive_dsp_info_head) + level +
					getString(R.string.drive_dsp_info_last);
				holder.itemName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock, 0, 0, 0);
			}
			else {
				if (ischeck != '2' && level > 0) {
					itemInfo = String.format(getString(R.string.drive_dsp_info_2), level);
                }
				holder.itemName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// The list's own info text is appended after any level text.
			if (listItem.containsKey("ItemInfo")) {
				itemInfo += listItem.get("ItemInfo");
            }
            holder.itemInfo.setText(itemInfo);
			holder.itemInfo.setTextSize(fontSize);
			holder.itemInfo.setTextColor(Color.BLUE);

			CompoundButton itemCheckBox = holder.itemCheckBox;
			if (itemCheckBox != null) {
				// The listener is cleared before setChecked, so a recycled view does not fire the
				// previous row's listener.
				itemCheckBox.setOnCheckedChangeListener(null);
				itemCheckBox.setChecked(ischeck == '0' ? false : true);
			}

			// Books on disk are magenta, affordable rows black and selectable, and over-limit rows
			// grey.
			if (ischeck == '2') {
                holder.itemName.setTextColor(0xFFFF00FF);
            }
            else if (level <= getMaxPoints()) {
            	holder.itemName.setTextColor(0xFF000000);
				holder.itemTexts.setOnClickListener(new ItemClickListener(position));
				holder.itemCheckBox.setVisibility(View.VISIBLE);
				holder.itemCheckBox.setOnCheckedChangeListener(
					(button, isChecked)->onItemChecked(position, button, isChecked));
				convertView.setBackgroundColor(rowColors[position % rowColors.length]);
				return convertView;
            }
            else {
            	holder.itemName.setTextColor(0xFF888888);
            }
			// Shared tail for on-disk and over-limit rows: no tap handler and a hidden, detached
			// checkbox.
			holder.itemTexts.setOnClickListener(null);
			holder.itemCheckBox.setOnCheckedChangeListener(null);
			holder.itemCheckBox.setVisibility(View.INVISIBLE);
            convertView.setBackgroundColor(rowColors[position % rowColors.length]);
            return convertView;
        }
    }

	/**
	 * Static, so the parsed list outlives a recreated activity. activeDownloads counts running
	 * downloads across instances and is changed only in onPreExecute and onPostExecute, which run
	 * on the UI thread.
	 */
	private static ArrayList loadedItems = null;
	private static int activeDownloads = 0;
	private ItemListAdapter itemAdapter = null;
	/**
	 * These two lists run in parallel, with a name and its info at the same index. importSelected
	 * fills them and DownloadItemsTask removes failed entries.
	 */
	private ArrayList selectedNames=null;
	private ArrayList selectedInfos=null;
	/**
	 * Set by importSelected for language indexes 1, 2 and 4, and used by the downloads to convert
	 * values.
	 */
	private ChineseConverter cipher = null;

	/**
	 * Does nothing unless external storage is mounted. Each row whose Pk is '1' adds its name and
	 * info (empty if absent) and starts one download with the parameters directory, file, name,
	 * cost letter and translate flag. With nothing selected no task starts and the activity stays
	 * open. An exception ends the loop silently, while downloads already started continue.
	 */
	private void importSelected(){
		selectedNames=new ArrayList();
        selectedInfos=new ArrayList();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				int langIndex = AppUtil.getUseLanguage(this);
				if (langIndex == 1) {
					cipher = ChineseConverter.forLocale(this, 1);
				}
				else if (langIndex == 2 || langIndex==4) {
					cipher = ChineseConverter.forLocale(this, 0);
				}
				final int count = itemAdapter.getCount();
				for (int i = 0; i < count; ++i){
		    		HashMap<String,String> listItem = itemAdapter.getItemMap(i);
		    		if (listItem == null) continue;
		    		if (!listItem.containsKey("Pk") || listItem.get("Pk").charAt(0)!='1') continue;
		        		String itemName = listItem.get("ItemName");
		        		String itemFileName = listItem.get("ItemFile");
						selectedNames.add(itemName);
						if (listItem.containsKey("ItemInfo"))
						   selectedInfos.add(listItem.get("ItemInfo"));
						else selectedInfos.add("");
						// Cost "A" means zero, so nothing is charged while unlocked.
						String itemCost = "A";
						if (!unlocked && listItem.containsKey("Val")) {
							itemCost = listItem.get("Val");
						}
						// Language 1 with a file ending "_tw.txt" gives "1", and language 2 with
						// "_cn.txt" gives "2". Every other case, including language 4, gives "0"
						// and the text is written unconverted.
						String translate = "0";
						if (langIndex == 1) {
							if (itemFileName.endsWith("_tw.txt")) translate = "1";
						}
						else if (langIndex == 2) {
							if (itemFileName.endsWith("_cn.txt")) translate = "2";
						}
		        		DownloadItemsTask itemTask = new DownloadItemsTask();
		        		itemTask.execute(AppUtil.getUserClassifyDir(this, true),
							itemFileName, itemName, itemCost, translate);
		        	}
            } catch(Exception e) {}
		}
	}

	/**
	 * Downloads one book file, converts its values if asked, writes it under the item name and
	 * charges the cost. The last task to finish returns the result.
	 */
	class DownloadItemsTask extends AsyncTask<String, Void, Void> {
		private File partialFile = null;
		private String failedName = null;

		@Override
		protected void onPreExecute(){
    		super.onPreExecute();
    		try {
				// One dialog covers all downloads; the counter is incremented even if showing it
				// fails.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(drive_storage_activity.this, "",
					"Loading. Please Wait..", true);
				}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		activeDownloads++;
    	}

		@Override
		protected Void doInBackground(String... params) {
			try {
                File classifyDir = new File(params[0]);
                if (!classifyDir.exists()) {
                	classifyDir.mkdirs();
                }
                URL itemUrl = new URL(baseUrl + params[1]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(itemUrl.openStream(),
					"UTF-8"));
                // The file is named after the item name. A name whose canonical path falls outside
                // the directory returns without writing or charging anything.
                File targetFile = new File(classifyDir, params[2]);
                if (!isInsideDir(classifyDir, targetFile)) {
                	reader.close();
                	return null;
                }
                targetFile.createNewFile();
                // Remembered so the catch can delete a half-written file.
                partialFile = targetFile;
                OutputStream fOut = new FileOutputStream(targetFile);
				// Conversion runs only when the flag is not '0' and a cipher exists. The line is
				// split at its last '=', so "a=b=c" keeps key "a=b" and converts only "c".
				char translate = params[4].charAt(0);
                String nextLine;
                while ((nextLine = reader.readLine()) != null) {
                	nextLine = nextLine.trim();
					if ((translate != '0') && (cipher != null)) {
						int vIndex = nextLine.lastIndexOf('=');
						if (vIndex != -1) {
							String key = nextLine.substring(0, vIndex);
							String value = nextLine.substring(vIndex+1);
							value = cipher.convertText(value);
							nextLine = key + "=" + value;
						}
					}
					// Each trimmed line is written in the platform default charset followed by
					// "\n".
					fOut.write(nextLine.getBytes());
                    fOut.write("\n".getBytes());
                }
                reader.close();
                fOut.flush();
                fOut.close();
				// The spend is added only after the whole file is written. Any exception earlier
				// skips the charge, and the row is left out of the result.
				int cost = Integer.valueOf(params[3].charAt(0)) - Integer.valueOf('A');
				if (cost > 0) WordBook.getInstance().addSpend(cost);
			}catch(Exception e) {
				if (partialFile != null) partialFile.delete();
				failedName = params[2];
			}
			return null;
		}

		/**
		 * A separator is appended to the base, so a directory "books2" cannot pass as being inside
		 * "books".
		 */
		private boolean isInsideDir(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}

		@Override
		protected void onPostExecute(Void result){
    		   super.onPostExecute(result);
			  // Decremented on the UI thread once this download has ended, whether it succeeded or
			  // not.
			  activeDownloads--;
			  try {
				  // The result intent is built from the selected names whose downloads did not
				  // fail in the background.
				  if (failedName != null) {
					  int idx = selectedNames.indexOf(failedName);
					  if (idx >= 0) {
						  selectedNames.remove(idx);
						  selectedInfos.remove(idx);
					  }
				  }
				  // Only the last download to finish, while the dialog is still open, completes
				  // the import. It saves progress, which includes the recorded spend, puts both
				  // lists on the launching intent, sets RESULT_OK and finishes.
				  if (progressDialog!=null && activeDownloads ==0) {
					   progressDialog.dismiss();
					   progressDialog=null;
					   WordBook.getInstance().saveProgress();
					   getIntent().putStringArrayListExtra("RESULT_SELECT", selectedNames);
					   getIntent().putStringArrayListExtra("RESULT_DESCRIPTION", selectedInfos);
					   setResult(Activity.RESULT_OK, getIntent());
					   finish();
				   }
			  }
			  catch(Exception e) {
				 e.printStackTrace();
			}
		}
	}

    /**
     * Fetches the list file given as the single parameter and parses it into the static list;
     * onPostExecute attaches the adapter.
     */
    class LoadItemsTask extends AsyncTask<String, Void, Void> {
    	@Override
		protected void onPreExecute(){
    		super.onPreExecute();
    		// Every start shows a new dialog and replaces the shared reference.
    		progressDialog = ProgressDialog.show(drive_storage_activity.this, "",
					"Loading. Please Wait..", true);
    	}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// A fresh list is made on each load. After a failed read, the list is dropped so
				// that it is fetched again.
				loadedItems=new ArrayList();
				URL itemUrl = new URL(params[0]);
        		BufferedReader reader = new BufferedReader(new InputStreamReader(itemUrl.openStream(),
					"UTF-8"));
        		String nextLine;
				// A line is used only if it is longer than 6 characters and starts with "%%%". The
				// character after the marker is the cost letter, the next character is skipped,
				// and the rest reads file=name or file=name=info. For example,
				// "%%%C:bk_tw.txt=Verbs=N5" gives Val 'C', ItemFile "bk_tw.txt", ItemName "Verbs"
				// and ItemInfo "N5".
				String startChar = "%%%";
				ClassifyManager classifier = new ClassifyManager();
				ArrayList<String> existingBooks = classifier.loadBookNames();
				while ((nextLine = reader.readLine()) != null) {
					nextLine = nextLine.trim();
					if (nextLine.length() > startChar.length() + 3) {
						if (nextLine.startsWith(startChar)) {
							char seiji = nextLine.charAt(startChar.length());
							nextLine = nextLine.substring(startChar.length()+2);
							int index = nextLine.indexOf('=');
							if (index != -1) {
								String itemFile = nextLine.substring(0, index);
					            nextLine = nextLine.substring(index+1);
					            Map<String,String> item = new HashMap<String,String>();
					            item.put("ItemFile", itemFile);
								index = nextLine.indexOf('=');
								String itemName = nextLine;
								if (index != -1) {
									itemName = nextLine.substring(0, index);
									item.put("ItemInfo", nextLine.substring(index+1));
								}
								item.put("ItemName", itemName);
								item.put("Val", String.valueOf(seiji));
								// A name already on disk gets Pk "2". Other rows get no Pk, which
								// the adapter treats as unselected.
								for (String existingBook : existingBooks) {
									if (itemName.equals(existingBook)) {
										item.put("Pk", "2");
										break;
									}
								}
								loadedItems.add(item);
							}
						}
					}
				}
				reader.close();
			}
			catch(Exception e) {
				loadedItems = null;
			}
			return null;
		}

        @Override
		protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		try {
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    				progressDialog = null;
    			}
    		} catch(Exception e) {}
    		// After a failed read the list stays empty. An empty result is cleared so that a later
    		// creation fetches again.
    		if(loadedItems == null) {
    		    return;
    		}
    		if (loadedItems.size() == 0) {
    			loadedItems=null;
    			return;
            }
    		// The adapter is built here on the UI thread once the rows are ready.
    		itemAdapter = new ItemListAdapter(drive_storage_activity.this,loadedItems);
    		ListView listView = (ListView) findViewById(R.id.list6);
    		listView.setFastScrollEnabled(true);
    		listView.setAdapter(itemAdapter);
    	}
    }
}
