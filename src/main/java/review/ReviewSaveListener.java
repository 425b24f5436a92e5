/*
 * Holds the review dialog's views from construction until OK is pressed, then forwards them
 * unchanged. It reads no values itself, so the views' state is taken at the moment of the click,
 * not when the dialog was built.
 */
package review;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.belmeza.studyplan_activity;

/**
 * OK button of the study plan's review-word dialog: hands the dialog's views to
 * studyplan_activity.onReviewSaveClicked, which saves the settings.
 */
public class ReviewSaveListener implements DialogInterface.OnClickListener {
    /**
     * The activity is kept and passed explicitly because onReviewSaveClicked is static.
     */
    private final studyplan_activity activity;
    private final RadioButton withinRadio, rangeRadio;
    private final Button withinDaysButton, startDateButton, endDateButton, daysButton, minButton, maxButton;
    private final CheckBox minMaxCheck;

    public ReviewSaveListener(studyplan_activity activity, RadioButton withinRadio, Button withinDaysButton,
                              RadioButton rangeRadio, Button startDateButton, Button endDateButton, Button daysButton,
                              Button minButton, Button maxButton, CheckBox minMaxCheck) {
        this.activity = activity;
        this.withinRadio = withinRadio;
        this.withinDaysButton = withinDaysButton;
        this.rangeRadio = rangeRadio;
        this.startDateButton = startDateButton;
        this.endDateButton = endDateButton;
        this.daysButton = daysButton;
        this.minButton = minButton;
        this.maxButton = maxButton;
        this.minMaxCheck = minMaxCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The arguments follow the constructor's order, with the dialog and the pressed button's
        // code appended; a change to either signature must be matched here.
        studyplan_activity.onReviewSaveClicked(activity, withinRadio, withinDaysButton, rangeRadio, startDateButton, endDateButton, daysButton,
                minButton, maxButton, minMaxCheck, dialog, which);
    }
}
