/*
 * A settings screen for a learning plan: it shows the current options in widgets, lets the user
 * change them, and writes them to SharedPreferences. onCreate builds the widgets and wires their
 * listeners, then loadSettings reads the "japanmemo" store into fields and widgets, and
 * saveSettings writes fields and widget states back. Values set through range pickers or the date
 * dialog live in fields and raise settingsChanged, while checkboxes and radio groups are read
 * straight from the views when saving or when hasUnsavedChanges compares them with stored values.
 * A popup menu saves or loads named copies of the same keys in stores called "jm_plan" plus a slot
 * index.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.data.WordSelector;
import app.popup.PopupMenu;
import app.speech.AppUtil;

import com.ralrodor.ClassifyManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class learningPlan extends Activity {
	/**
	 * Created only when AppUtil.isPrimaryModeOn is false, so it stays null otherwise; onPause,
	 * onResume and onDestroy each check for null before forwarding to it.
	 */
	private AdView adView = null;

	/**
	 * Filled from WordSelector's preset list for a built-in object; the spinner listener uses it
	 * only for the word count in the header text.
	 */
	private List selectedWords = null;
	/**
	 * -1 means a user classification is chosen; any other value is an index into the built-in
	 * learningobject_array, i.e. the spinner position minus the number of user classifications.
	 */
	private int selectedObject = 0;
	// Tracks the currently chosen custom classification; used to restore selection
	// in the spinner's combined entry list.
	private String userClassifyObjective = null;
	/**
	 * Changed only through the picker in onLearningQualityClick, which bounds it to 5..500.
	 */
	private int learningQuality = 25; // default
	private TextView learningQualityText = null;
	/**
	 * Position in the plan_sorting_array spinner; position 0 is kept only while a user
	 * classification is selected, otherwise the spinner listener and saveSettings turn it into 1.
	 */
	private int sortingMode = 0;
	private int learningAtLeast = 2; // default
	private TextView learningAtLeastText = null;
	private CheckBox testCountCheck = null;
	/**
	 * Bounded to 5..100 by onTestCountClick.
	 */
	private int testCount = 10;
	private CheckBox timeLimitCheck = null;
	private RadioGroup timeLimitGroup = null;
	private RadioButton timeLimitTotalButton = null;
	private RadioButton timeLimitEachButton = null;
	/**
	 * 0 uses timeLimitTotal (10..1000 seconds), 1 uses timeLimitEach (3..30 seconds);
	 * setTimeLimitValue and onTimeLimitClick pick the field from this value.
	 */
	private int timeLimitStyle = 0;
	private int timeLimitTotal = 60;
	private int timeLimitEach = 8;
	// 設定項目が変更されたかを追跡するフラグ。初期値は false(未変更)。
	private boolean settingsChanged = false;
	/**
	 * Epoch milliseconds of a local midnight; 0 means unset, and loadSettings replaces 0 with
	 * today.
	 */
	private long beginningDate = 0;
	
	
	// ユーザー分類リスト（Spinner で表示される選択肢と対応づけるためにインスタンス変数でも保持）
    private ArrayList userClassifyList = null;
	
    private PopupMenu popupMenu = null;
    /**
     * Returns true in every path; if the popup is already showing, no second one is built. Item 0
     * loads and item 1 saves, as handled by onPlanMenuSelected.
     */
    private boolean showMenu(View v) {
        if (popupMenu != null && popupMenu.isShowing()) return true;
        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu, item) -> onFileMenuItem(menu, item));
        popupMenu.addItem(1, 0, 0, getString(R.string.load_file));
        popupMenu.addItem(1, 1, 0, getString(R.string.save_file));
        popupMenu.show(v);
        popupMenu.setAnimStyle(4);
        return true;
    }

    /**
     * The store name is built from the slot index, e.g. which = 2 reads "jm_plan2".
     * settingsChanged is raised because the loaded values differ from the "japanmemo" store until
     * OK or the back dialog saves them.
     */
    private void loadPlan(String[] entries, DialogInterface dialog, int which) {
        loadSettings("jm_plan" + which);
        settingsChanged = true;
        Toast.makeText(this, getString(R.string.load_file) + " \"" + entries[which] + "\"", Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty or blank name shows an error and keeps the old display name; the dialog is
     * dismissed either way. The name goes to "jm_disp_plan" plus the slot, where
     * onPlanMenuSelected reads it back.
     */
    private void renamePlan(EditText input, int which, DialogInterface dialog, int id) {
        String name = input.getText().toString().trim();
        if (name == null || name.length() == 0) {
            Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
            editor.putString("jm_disp_plan" + which, name);
            editor.commit();
        }
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * The settings are written to the slot first, so they are kept even when the rename dialog
     * that follows is cancelled. The dialog starts with the slot's current display name.
     */
    private void savePlan(final ArrayList entries, DialogInterface dialog, int which) {
        saveSettings("jm_plan" + which);
        dialog.dismiss();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.save_file);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.rename_user_classify);
        layout.addView(text);
        final EditText input = new EditText(this);
        input.setText((CharSequence) entries.get(which));
        layout.addView(input);
        alert.setView(layout);
        alert.setPositiveButton(R.string.ok, (dialog2, id) -> renamePlan(input, which, dialog2, id));
        alert.setNegativeButton(R.string.cancel, (dialog2, id) -> cancelDialog(dialog2, id));
        alert.show();
    }

	
	/**
	 * The menu argument is ignored; the position goes straight to onPlanMenuSelected, whose
	 * boolean result is dropped.
	 */
	private void onFileMenuItem(PopupMenu menu, int position) {
		onPlanMenuSelected(position);
		
	}
	
    /**
     * Callback for the range picker; it refreshes the label and marks the screen dirty so the back
     * key offers to save.
     */
    private void setLearningQuality(int value) {
        learningQuality = value;
        learningQualityText.setText (getString (R.string.learningquality1) + value + getString (R.string.learningquality2));
        settingsChanged = true;
    }

    private void onLearningQualityClick(View v) {
        AppUtil.showRangePicker(this, 5, 500, learningQuality, "words", this::setLearningQuality);
    }

    /**
     * Only the selected mode's button shows its seconds value; the other button shows just its
     * label. onEachModeClick does the mirror image.
     */
    private void onTotalModeClick(View v) {
        timeLimitStyle = 0;
        timeLimitTotalButton.setText(getString(R.string.testingByTotal) + timeLimitTotal + getString(R.string.testingTimeLimitUnit));
        timeLimitEachButton.setText(getString(R.string.testingByEach));
        settingsChanged = true;
    }

    private void onEachModeClick(View v) {
        timeLimitStyle = 1;
        timeLimitTotalButton.setText(getString(R.string.testingByTotal));
        timeLimitEachButton.setText(getString(R.string.testingByEach) + timeLimitEach + getString(R.string.testingTimeLimitUnit));
        settingsChanged = true;
    }

    /**
     * Only shows or hides the time-limit block; it does not raise settingsChanged, because
     * hasUnsavedChanges compares this checkbox with the stored value directly.
     */
    private void onTimeLimitToggle(View v) {
        findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes to the main "japanmemo" store, not to a plan slot, then closes the screen.
     */
    private void onOkClick(View v) {
        saveSettings("japanmemo");
        finish();
    }

    /**
     * Closes without saving and without the unsaved-changes check that the back key performs.
     */
    private void onCancelClick(View v) {
        finish();
    }

    private void setLearningAtLeast(int value) {
        learningAtLeast = value;
        learningAtLeastText.setText(getString(R.string.learningatleast) + value + getString(R.string.unit_times));
        settingsChanged = true;
    }

    private void onAtLeastClick(View v) {
        AppUtil.showRangePicker(this, 2, 80, learningAtLeast, "times", this::setLearningAtLeast);
    }

    /**
     * month is zero-based as in Calendar.MONTH, and the time of day is cleared so beginningDate is
     * the local midnight of the chosen day; the button shows it as yyyy/MM/dd.
     */
    private void onDatePicked(DatePicker picker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        beginningDate = date.getTime();
        Button b = (Button) findViewById(R.id.btnDatePicker);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        b.setText(format.format(date));
        settingsChanged = true;
    }

    /**
     * Opens the date dialog on the stored day; the lambda hands the choice to onDatePicked.
     */
    private void onDateClick(View v) {
        Date date = new Date(beginningDate);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, (picker, y, mo, d) -> onDatePicked(picker, y, mo, d), year, month, day);
        dialog.show();
    }

    private void setTestCount(int value) {
        testCount = value;
        testCountCheck.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
        settingsChanged = true;
    }

    private void onTestCountClick(View v) {
        AppUtil.showRangePicker(this, 5, 100, testCount, null, this::setTestCount);
    }

    /**
     * Writes to the field of the active mode only; with style 0 a value of 120 becomes
     * timeLimitTotal and the total button reads the label, 120 and the unit.
     */
    private void setTimeLimitValue(int value) {
        if (timeLimitStyle == 0) {
            timeLimitTotal = value;
            timeLimitTotalButton.setText(getString(R.string.testingByTotal) + timeLimitTotal + getString(R.string.testingTimeLimitUnit));
        } else if (timeLimitStyle == 1) {
            timeLimitEach = value;
            timeLimitEachButton.setText(getString(R.string.testingByEach) + timeLimitEach + getString(R.string.testingTimeLimitUnit));
        }
        settingsChanged = true;
    }

    /**
     * Bounds and start value follow the active mode: style 0 gives 10..1000 starting at
     * timeLimitTotal, style 1 gives 3..30 starting at timeLimitEach.
     */
    private void onTimeLimitClick(View v) {
        int min = timeLimitStyle == 0 ? 10 : 3;
        int max = timeLimitStyle == 0 ? 1000 : 30;
        int current = timeLimitStyle == 0 ? timeLimitTotal : timeLimitEach;
        AppUtil.showRangePicker(this, min, max, current, "sec", this::setTimeLimitValue);
    }

    /**
     * Positive button of the back-key dialog: it saves to "japanmemo" and closes.
     */
    private void saveAndExit(DialogInterface dialog, int which) {
        saveSettings("japanmemo");
        finish();
    }

    private void discardAndExit(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

	/**
	 * Slot names start from R.array.multi_plans and are replaced one by one with any stored
	 * "jm_disp_plan" name, so the list always has as many slots as that array. Returns false for
	 * any value other than 0 or 1.
	 */
	private boolean onPlanMenuSelected(int value) {
		SharedPreferences prefs = AppUtil.getPrefs(this);
		String[] defaults = getResources().getStringArray(R.array.multi_plans);
		ArrayList entries = new ArrayList<String>(Arrays.asList(defaults));
		for (int i = 0; i < entries.size(); i++) {
			String name = prefs.getString("jm_disp_plan" + i, null);
			if (name != null) {
				entries.set(i, name);
			}
		}
		// The array feeds setItems and the load toast; the list itself goes to savePlan so the
		// rename dialog can start from the slot's name.
		String[] allEntries = (String[]) entries.toArray(new String[entries.size()]);
		
		AlertDialog.Builder builder = null;
		DialogInterface.OnClickListener listener = null;
		
		switch (value) {
			case 0:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.load_file);
				Bitmap b0 = BitmapFactory.decodeResource(getResources(), R.drawable.file);
				// The icon is scaled to 36 by 36 pixels and the decoded original is recycled; only
				// the scaled copy is wrapped in the drawable.
				Bitmap resized0 = Bitmap.createScaledBitmap(b0, 36, 36, true);
				BitmapDrawable d0 = new BitmapDrawable(getResources(), resized0);
				b0.recycle();
				builder.setIcon(d0);
				listener = (dialog, which) -> loadPlan(allEntries, dialog, which);
				break;
			case 1:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.save_file);
				Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.filesave);
				Bitmap resized1 = Bitmap.createScaledBitmap(b1, 36, 36, true);
				BitmapDrawable d1 = new BitmapDrawable(getResources(), resized1);
				b1.recycle();
				builder.setIcon(d1);
				// Both branches share the dialog built below; only the title, icon and the action
				// on the picked slot differ.
				listener = (dialog, which) -> savePlan(entries, dialog, which);
				break;
			default:
				return false;
		}
		builder.setItems(allEntries, listener);
		builder.show();
		return true;
	}

   
    // 設定項目が変更されたかを確認する。
    // showRangePicker 経由の変更（settingsChanged フラグ）と、各 CheckBox の状態と保存値との差を両方チェックする。
    protected boolean hasUnsavedChanges() {
        // Picker and date changes are caught here; widget states are compared further down.
        if (settingsChanged) return true;

        SharedPreferences pref = AppUtil.getPrefs(this);
        // CheckBox vs preference
        boolean switchTime = ((CheckBox)findViewById(R.id.chkBtnTimeLimit)).isChecked();
        boolean switchTimeValue = pref.getBoolean("m_bTimeLimit", true);
        if (switchTime != switchTimeValue) return true;
        boolean switchW = ((CheckBox)findViewById(R.id.chkBtnWrongReset)).isChecked();
        boolean switchWValue = pref.getBoolean("m_bWrongReset", true);
        if (switchW != switchWValue) return true;
        // CheckBox vs preference
        boolean check = ((CheckBox)findViewById(R.id.chkBtnTestCount)).isChecked();
        boolean checkValue = pref.getBoolean("m_bBtnTestCount", false);
        if (check != checkValue) return true;
        // Learning object, radio groups and sorting vs preference
        if (selectedObject != pref.getInt("m_nLearningObjectSelect", 0)) return true;
        if (selectedObject == -1 && userClassifyObjective != null && !userClassifyObjective.equals(pref.getString("m_sUserClassifyObjective", null))) return true;
        RadioGroup unitGroup = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
        // Maps the checked button to the stored code the same way saveSettings does (week 1, month
        // 2, anything else 0), so an unchanged screen compares equal.
        if (unitGroup != null && ((unitGroup.getCheckedRadioButtonId() == R.id.RBbyWeek) ? 1 : (unitGroup.getCheckedRadioButtonId() == R.id.RBbyMonth) ? 2 : 0) != pref.getInt("m_nLearningUnit", 0)) return true;
        RadioGroup typeGroup = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
        if (typeGroup != null && ((typeGroup.getCheckedRadioButtonId() == R.id.RBbyInterval) ? 1 : 0) != pref.getInt("m_nLearningCType", 0)) return true;
        RadioGroup sortGroup = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
        if (sortGroup != null && ((sortGroup.getCheckedRadioButtonId() == R.id.RBbyDescend_Sort) ? 1 : 0) != pref.getInt("m_nLearningAscendDescend", 0)) return true;
        // The default and the normalisation match loadSettings and saveSettings: sorting 0 with a
        // built-in object counts as 1, so a forced value does not look like a change.
        int savedSorting = pref.getInt("m_nLearningSorting", (selectedObject == -1) ? 0 : 1);
        if ((((sortingMode != 0) || (selectedObject == -1)) ? sortingMode : 1) != savedSorting) return true;

        return false;
    }
    
    /**
     * Reads from the SharedPreferences file named by shareName. It uses timeLimitTotalButton,
     * timeLimitEachButton and timeLimitCheck, so onCreate must assign them before the first call.
     */
    protected void loadSettings(String shareName) {
    	SharedPreferences pref = getSharedPreferences(shareName, Activity.MODE_PRIVATE);
    	Spinner lo_spinner = (Spinner) findViewById (R.id.learningobject_spinner);
    	selectedObject = pref.getInt("m_nLearningObjectSelect", 0);
    	// ユーザー分類選択状態の復元
    	if (userClassifyList != null) {
    		if (selectedObject == -1) {
    			// 保存された userClassifyObjective をもとに index を求める
    			userClassifyObjective = pref.getString("m_sUserClassifyObjective", null);
    			// If the stored name is missing or no longer in the list, the index stays 0, the
    			// first spinner entry.
    			int foundIdx = 0;
    			if (userClassifyObjective != null) {
    				for (String name : (ArrayList<String>) userClassifyList) {
    					if (name.equals(userClassifyObjective)) {
    						foundIdx = userClassifyList.indexOf(name);
    						break;
    					}
    				}
    			}
    			// Setting the spinner position lets its listener recompute selectedObject and
    			// userClassifyObjective from the entry.
    			lo_spinner.setSelection(foundIdx);
    		} else {
    			// 組み込みの対象は userClassifyList の後にくる
    			int newIndex = selectedObject + userClassifyList.size();
    			if (lo_spinner.getCount() > newIndex) {
    				lo_spinner.setSelection(newIndex);
    			} else {
    				// フォールバック：範囲外なら先頭へ
    				lo_spinner.setSelection(0);
    			}
    		}
    	} else {
    		// Without a user list the spinner holds only built-in entries, so a -1 or too large
    		// value resets both the spinner and the field to 0.
    		if ((selectedObject != -1) && (lo_spinner.getCount() > selectedObject)) {
    			lo_spinner.setSelection (selectedObject);
    		} else {
    			lo_spinner.setSelection(0);
    			selectedObject = 0;
    		}
    	}
    	int learningUnit = pref.getInt("m_nLearningUnit", 0);
    	RadioGroup radioUnit = (RadioGroup) findViewById (R.id.radioLearnUnitGroup);
    	if (radioUnit != null) {
    		if (learningUnit == 0)
    			radioUnit.check (R.id.RBbyDay);
    		else if (learningUnit == 1)
    			radioUnit.check (R.id.RBbyWeek);
    		else if (learningUnit == 2)
    			radioUnit.check (R.id.RBbyMonth);
    	}
    	learningQuality = pref.getInt ("m_nLearningQuality", 25); // default
    	learningQualityText = (TextView) findViewById (R.id.learningquality);
    	learningQualityText.setText (getString (R.string.learningquality1) + learningQuality + getString (R.string.learningquality2));
    	int learningCType = pref.getInt("m_nLearningCType", 0);
    	RadioGroup radioType = (RadioGroup) findViewById (R.id.radioLearnTypeGroup);
    	if (radioType != null) {
    		if (learningCType == 0)
    			radioType.check (R.id.RBbyOrder);
    		else if (learningCType == 1)
    			radioType.check (R.id.RBbyInterval);
    	}
    	try {
    		// The default depends on the object type: 0 for a user classification, 1 for a
    		// built-in one. A stored position beyond the adapter, or any exception, falls back to
    		// the same default without moving the spinner.
    		sortingMode = pref.getInt ("m_nLearningSorting", (selectedObject == -1) ? 0 : 1);
    		Spinner spinnerSorting = (Spinner) findViewById(R.id.spnBookSorting);
    		if (spinnerSorting.getAdapter().getCount() > sortingMode) {
    			spinnerSorting.setSelection(sortingMode);
    		} else {
    			sortingMode = (selectedObject == -1) ? 0 : 1;
    		}
    	} catch (Exception e) {
			sortingMode = (selectedObject == -1) ? 0 : 1;
    	}
    	int bookAscendDescendValue = pref.getInt("m_nLearningAscendDescend", 0);
    	RadioGroup ascendDescend = (RadioGroup) findViewById (R.id.rdg_ascend_descend_sorting);
   		if (ascendDescend != null) {
			if (bookAscendDescendValue == 0)
				ascendDescend.check (R.id.RBbyAscend_Sort);
			else if (bookAscendDescendValue == 1)
				ascendDescend.check (R.id.RBbyDescend_Sort);
   		}
    	learningAtLeast = pref.getInt ("m_nLearningAtleast", 2); // default
    	learningAtLeastText = (TextView) findViewById (R.id.learningAtleast);
    	learningAtLeastText.setText (getString (R.string.learningatleast) + learningAtLeast + getString (R.string.unit_times));
    	CheckBox chkBtnWrongReset = (CheckBox) findViewById(R.id.chkBtnWrongReset);
    	boolean bWrongReset = pref.getBoolean("m_bWrongReset", true);
    	chkBtnWrongReset.setChecked (bWrongReset);
    	// A stored 0 means no start date was saved; today's local midnight is used instead.
    	beginningDate = pref.getLong("m_beginningDate", 0);
    	if (beginningDate == 0) {
    		try {
    			Calendar cal = new GregorianCalendar();
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			cal.set(Calendar.MILLISECOND, 0);
    			beginningDate = cal.getTime().getTime();
    		} catch (Exception ex) {
    			// Rounds down to a multiple of 86,400,000 ms, i.e. midnight in UTC, not local
    			// time.
    			beginningDate = (System.currentTimeMillis() / (86400 * 1000)) * (86400 * 1000);
    		}
    	}
    	Date date = new Date(beginningDate);
    	Button b = (Button)findViewById(R.id.btnDatePicker);
    	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    	b.setText(format.format(date));
    	testCountCheck = (CheckBox) findViewById(R.id.chkBtnTestCount);
    	testCountCheck.setChecked(pref.getBoolean("m_bBtnTestCount", false));
    	testCount = pref.getInt("test_count", 10);
    	testCountCheck.setText (getString (R.string.testingCount) + testCount + getString (R.string.testingCountUni));
    	// The stored default is 1 (per question), unlike the field's initial 0; a value other than
    	// 0 or 1 leaves the radio group and button labels untouched.
    	timeLimitStyle = pref.getInt ("timelimit_style", 1);
    	timeLimitTotal = pref.getInt ("test_timelimit", 60);
    	timeLimitEach = pref.getInt ("test_eachtimelimit", 8);
    	timeLimitGroup = (RadioGroup) findViewById (R.id.radioTimeLimit);
    	if (timeLimitGroup != null) {
    		if (timeLimitStyle == 0) {
    			timeLimitGroup.check (R.id.RBByTotal);
    			timeLimitTotalButton.setText(getString(R.string.testingByTotal) + timeLimitTotal + getString(R.string.testingTimeLimitUnit));
    			timeLimitEachButton.setText(getString(R.string.testingByEach));
    		} else if (timeLimitStyle == 1) {
    			timeLimitGroup.check (R.id.RBByEach);
    			timeLimitTotalButton.setText(getString(R.string.testingByTotal));
    			timeLimitEachButton.setText(getString(R.string.testingByEach) + timeLimitEach + getString(R.string.testingTimeLimitUnit));
    		}
    	}
    	// The checkbox and the visibility of the time-limit block are set together so the layout
    	// matches the stored state.
    	boolean useTimeLimit = pref.getBoolean("m_bTimeLimit", true);
    	timeLimitCheck.setChecked (useTimeLimit);
    	findViewById (R.id.llTimeLimit).setVisibility (useTimeLimit ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }
    
    /**
     * Writes to the SharedPreferences file named by shareName and is used for the main store and
     * the plan slots alike.
     */
    protected void saveSettings(String shareName) {
    	SharedPreferences.Editor prefEditor = getSharedPreferences(shareName, Activity.MODE_PRIVATE).edit();
    	prefEditor.putInt("m_nLearningObjectSelect", selectedObject);
        // ユーザー分類を選択している場合は名前も保存
        if (userClassifyObjective != null) {
            prefEditor.putString("m_sUserClassifyObjective", userClassifyObjective);
        }
    	RadioGroup	radioLearnUnit = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
    	int learningUnit = 0;
    	if (radioLearnUnit != null) {
    		int checkedId = radioLearnUnit.getCheckedRadioButtonId();
    		if (checkedId == R.id.RBbyWeek) {
				learningUnit = 1;
    		} else if (checkedId == R.id.RBbyMonth) {
				learningUnit = 2;
    		} else {
				learningUnit = 0;
			}
    	}
    	prefEditor.putInt("m_nLearningUnit", learningUnit);
    	RadioGroup	radioLearnType = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
    	int learningCType = 0;
    	if (radioLearnType != null) {
    		if (radioLearnType.getCheckedRadioButtonId() == R.id.RBbyInterval)
    			learningCType = 1;
    	}
    	prefEditor.putInt("m_nLearningCType", learningCType);
    	// Sorting 0 is written only with a user classification; with a built-in object it is
    	// stored as 1, matching the spinner listener.
    	prefEditor.putInt("m_nLearningSorting", ((sortingMode != 0) || (selectedObject == -1)) ? sortingMode : 1);
       	RadioGroup	rdg_ascend_descend = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
    	int nLearningAscendDescend = 0;
    	if (rdg_ascend_descend != null) {
    		if (rdg_ascend_descend.getCheckedRadioButtonId() == R.id.RBbyDescend_Sort)
    			nLearningAscendDescend = 1;
    	}
    	prefEditor.putInt("m_nLearningAscendDescend", nLearningAscendDescend);
    	prefEditor.putInt ("m_nLearningQuality", learningQuality);
    	prefEditor.putInt ("m_nLearningAtleast", learningAtLeast);
    	prefEditor.putLong ("m_beginningDate", beginningDate);
    	CheckBox chkBtnTestCount = ((CheckBox) findViewById(R.id.chkBtnTestCount));
    	prefEditor.putBoolean ("m_bBtnTestCount", chkBtnTestCount.isChecked());
    	prefEditor.putInt ("test_count", testCount);
    	prefEditor.putInt ("test_timelimit", timeLimitTotal);
    	prefEditor.putInt ("test_eachtimelimit", timeLimitEach);
    	prefEditor.putInt ("timelimit_style", timeLimitStyle);
    	prefEditor.putBoolean ("m_bTimeLimit", ((CheckBox) findViewById (R.id.chkBtnTimeLimit)).isChecked ());
    	CheckBox chkBtnWrongReset = (CheckBox) findViewById(R.id.chkBtnWrongReset);
    	prefEditor.putBoolean ("m_bWrongReset", chkBtnWrongReset.isChecked ());
    	// apply writes in the background, unlike the commit in renamePlan, so the callers can
    	// finish() right after.
    	prefEditor.apply();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.applyLocale(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
        setContentView(R.layout.learning_plan);
        // Full screen is only used when AppUtil.isPrimaryModeOn returns false.
        if (!AppUtil.isPrimaryModeOn(this))
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences prefs = AppUtil.getPrefs(this);
        if (prefs != null) {
        	try {
   	    		// The settings container gets a top-to-bottom gradient between two fixed colors;
   	    		// any failure keeps the layout's own background.
   	    		final int colorFrom = (int)0xffffdb9d;
   	    		final int colorTo = (int)0xff38c3fe;
		  		GradientDrawable gradient = new GradientDrawable(
		  				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorFrom, colorTo});
		  		gradient.setCornerRadius (0f);
		  		View vw = findViewById (R.id.setcontainer);
		  		vw.setBackground (gradient);
        	} catch (Exception ex) {
        	}
        }
        // ImageView タップでポップアップメニューを表示
        ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
        if (ivMenu != null) {
            ivMenu.setOnClickListener(v -> showMenu(v));
        }
      	Spinner spinner = (Spinner) findViewById(R.id.learningobject_spinner);
        // ユーザー分類リストを取得
       	userClassifyList = new ClassifyManager().loadBookNames();
       	ArrayList combined = new ArrayList<>(userClassifyList);
       	combined.addAll(Arrays.asList(getResources().getStringArray(R.array.learningobject_array)));
       	ArrayAdapter<String> spn_learning_object = new ArrayAdapter<>(this, R.layout.spinner_item, combined);
       	spn_learning_object.setDropDownViewResource(R.layout.spinner_item);
       	spinner.setAdapter(spn_learning_object);
        spinner.setPromptId(R.string.selectlearningobject);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        	
			// Example: with 3 user classifications, position 1 selects the second name and sets
			// the object to -1, while position 4 becomes built-in object 1 and clears the name.
			public void onItemSelected(AdapterView spinner, View view2, int position, long id) {
				// ユーザー分類も選択肢として取り扱う
				if (userClassifyList != null) {
					if (userClassifyList.size() > position) {
						// ユーザー分類の場合
						userClassifyObjective = (String) userClassifyList.get(position);
						position = -1;
					} else {
						position -= userClassifyList.size();
						userClassifyObjective = null;
					}
				}
				if (selectedObject != position) {
					selectedObject = position;
				}
                String str = getString(R.string.selectlearningobject);
                if (selectedObject != -1) {
    				// Only built-in objects load a preset list and show its word count; a user
    				// classification shows just the prompt text.
    				selectedWords = WordSelector.getInstance().getPresetList(selectedObject);
                	str = str + "," + getString(R.string.match_head) + selectedWords.size() + getString(R.string.unit_words);
                }
                TextView text = (TextView) findViewById(R.id.textView1);
                text.setText(str);
			}
			
			public void onNothingSelected(AdapterView adapterview) {
			}
        });
   		Button btn = (Button) findViewById (R.id.btnLearningquality);
    	btn.setOnClickListener(v -> onLearningQualityClick(v));
        Spinner bookSortingSpinner = (Spinner) findViewById (R.id.spnBookSorting);
        ArrayAdapter<CharSequence> bookSorting = ArrayAdapter.createFromResource(this, R.array.plan_sorting_array, R.layout.spinner_item);
        bookSorting.setDropDownViewResource (R.layout.spinner_item);
        bookSortingSpinner.setAdapter (bookSorting);
        bookSortingSpinner.setPromptId (R.string.sorting_word);
        bookSortingSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        	
			// Position 0 is refused for built-in objects: the spinner is moved to 1 and a no_data
			// toast is shown.
			public void onItemSelected(AdapterView spinner, View view2, int position, long id) {
				sortingMode = position;
				if ((position == 0) && (selectedObject != -1)) {
					sortingMode = 1;
					bookSortingSpinner.setSelection (sortingMode);
					Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
				}
					
			}
			
			public void onNothingSelected(AdapterView adapterview) {
			}
        });
   		Button atleast = (Button) findViewById (R.id.btnLearningAtleast);
    	atleast.setOnClickListener(v -> onAtLeastClick(v));
    	Button date = (Button) findViewById (R.id.btnDatePicker);
    	date.setOnClickListener(v -> onDateClick(v));
   		Button testCount = (Button) findViewById (R.id.btnTestCount);
    	testCount.setOnClickListener(v -> onTestCountClick(v));
   		Button timeLimit = (Button) findViewById (R.id.btnTimeLimit);
    	timeLimit.setOnClickListener(v -> onTimeLimitClick(v));
   		timeLimitTotalButton = (RadioButton) findViewById (R.id.RBByTotal);
   		timeLimitTotalButton.setOnClickListener(v -> onTotalModeClick (v));
   		timeLimitEachButton = (RadioButton) findViewById (R.id.RBByEach);
   		timeLimitEachButton.setOnClickListener(v -> onEachModeClick (v));
   		timeLimitCheck = (CheckBox) findViewById (R.id.chkBtnTimeLimit);
   		timeLimitCheck.setOnClickListener(v -> onTimeLimitToggle (v));
		View ok = findViewById (R.id.btnOK);
		ok.setOnClickListener(v -> onOkClick (v));
		View cancel = findViewById (R.id.btnCancel);
		cancel.setOnClickListener(v -> onCancelClick (v));
		// Called after every listener and widget field is set; spinner listeners may fire when the
		// selections set here are applied.
		loadSettings("japanmemo");
		// 初期化完了時に未変更状態にリセット
		settingsChanged = false;
        // The banner is only added when AppUtil.isPrimaryModeOn is false; otherwise the ad area is
        // hidden. Any exception skips the ad and leaves the rest of the screen working.
        try {
        	LinearLayout lo = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
        	final boolean isPremium = AppUtil.isPrimaryModeOn(this);
        	if (isPremium) {
        		lo.setVisibility(LinearLayout.GONE);
        	} else {
        		adView = new AdView(this);
        	}
	        if ((adView != null) && (lo != null)) {
		        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		        adView.setAdSize (AdSize.BANNER);
		        lo.addView(adView);
		        AdRequest adRequest = new AdRequest.Builder().build();
		        adView.loadAd(adRequest);
	        }
        } catch (Exception e) {
        }
	}
	
	@Override
	public void onDestroy () {
       	// The banner is destroyed and the field cleared before the activity itself is destroyed.
       	if (adView != null) {
       		adView.destroy();
       	}
       	adView = null;
    	super.onDestroy ();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: with unsaved changes a dialog offers to save to "japanmemo" or
        // to discard, otherwise the screen closes at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage (R.string.settingDataChanged);
                alert.setPositiveButton(R.string.ok, (dialog, which) -> saveAndExit(dialog, which));
                alert.setNegativeButton(R.string.cancel, (dialog, which) -> discardAndExit(dialog, which));
                alert.show();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key triggers the same handler as tapping the menu icon, so it opens
		// the plan popup.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View ivMenu = findViewById(R.id.ivMenu);
			if (ivMenu != null) {
				ivMenu.callOnClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public void onPause () {
       	// The ad banner is paused before the activity pauses; onResume resumes it after the
       	// activity resumes.
       	if (adView != null)
       		adView.pause();
		super.onPause ();
	}
    
    @Override
    public void onResume () {
		super.onResume ();
       	if (adView != null)
       		adView.resume();
	}

}
