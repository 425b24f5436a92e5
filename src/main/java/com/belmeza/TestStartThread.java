/*
 * Prepares the word selection for a chosen test on a worker thread, then returns to the UI thread
 * to let the user pick a test method. run clears the shared WordSelector's bit mask and filters,
 * sets a selection mode from the list index and selects words; whatever happens, it dismisses
 * MainActivity's progress dialog and posts checkAndShowTestMethod. That method shows
 * TestPickerPopup anchored on the tapped view when the selection is not empty, and the chosen
 * method starts the test activity after a shuffle request; an empty selection shows a toast
 * instead.
 */
package com.belmeza;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.popup.TestPickerPopup;

import app.data.WordSelector;

class TestStartThread extends Thread {
    final MainActivity host;
    final int testIndex;
    final View view;

    /**
     * Sends the chosen method and kind plus the book title, the testing_array entry at the same
     * index; the shuffle is requested before the test activity starts.
     */
    private void startTestActivity(int index, Class activityClass, int testMode, String testKind) {
        Intent intent = new Intent(host, activityClass);
        intent.putExtra("TestMethod", testMode);
        intent.putExtra("TestKind", testKind);
        intent.putExtra("Book", host.getResources().getStringArray(R.array.testing_array)[index]);
        WordSelector.getInstance().requestShuffle();
        host.startActivity(intent);
    }

    private void checkAndShowTestMethod(int index, View view) {
        if (!WordSelector.getInstance().isFilteredEmpty()) {
            TestPickerPopup picker = new TestPickerPopup(host, host.getString(R.string.test_method_title));
            picker.setListener((activityClass, testMode, testKind) -> startTestActivity(index, activityClass, testMode, testKind));
            picker.show(view);
            return;
        }

        // The message depends on the index: 0 asks to mark words first, 1 and 2 report no
        // incorrect-answer data, and any other index gives no_data.
        String string = host.getString(R.string.no_data);
        if (index == 0)
            string = host.getString(R.string.pre_select_mark);
        else if ((index == 1) || (index == 2))
            string = host.getString(R.string.unfound_incorrect_data);

        Toast toast = Toast.makeText(host.getApplicationContext(), string, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    TestStartThread(MainActivity activity, int index, View view) {
        super();
        this.host = activity;
        this.testIndex = index;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Both resets come first so settings left over from an earlier test cannot narrow this
            // selection.
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().resetFilters();
            WordSelector.SelectionMode selection;
            switch (testIndex) {
                case 0:
                    selection = WordSelector.SelectionMode.eMarkOnly;
                    break;
                case 1:
                    selection = WordSelector.SelectionMode.eWrongRec;
                    break;
                case 2:
                    selection = WordSelector.SelectionMode.eMinusScoreWord;
                    break;
                case 3:
                    // Indices 3 to 5 pick by number with day 1, 2 or 3 set beforehand.
                    WordSelector.getInstance().setDay(1);
                    selection = WordSelector.SelectionMode.eNumber;
                    break;
                case 4:
                    WordSelector.getInstance().setDay(2);
                    selection = WordSelector.SelectionMode.eNumber;
                    break;
                case 5:
                    WordSelector.getInstance().setDay(3);
                    selection = WordSelector.SelectionMode.eNumber;
                    break;
                case 6:
                    selection = WordSelector.SelectionMode.eAny;
                    break;
                default:
                    // Indices above 6 pick by level character 60 minus the index: 7 gives (char)
                    // 53, the digit '5', and 8 gives '4'.
                    selection = WordSelector.SelectionMode.eLevel;
                    WordSelector.getInstance().setLevelType((char)(60 - testIndex));
                    break;
            }
            WordSelector.getInstance().selectByMode(selection);
        } catch (Exception ignored) {
        } finally {
            // The finally block runs even when selection throws, so the dialog always closes and
            // the UI-thread check decides what the user sees next.
            host.progressDialog.dismiss();
            host.runOnUiThread(() -> checkAndShowTestMethod(testIndex, view));
        }
    }
}
