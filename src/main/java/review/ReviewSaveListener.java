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
    private final studyplan_activity activity;
    private final RadioButton right2, right3;
    private final Button bnt20, bnt21, bnt22, bnt3, bnt41, bnt42;
    private final CheckBox check5;

    public ReviewSaveListener(studyplan_activity activity, RadioButton right2, Button bnt20,
                              RadioButton right3, Button bnt21, Button bnt22, Button bnt3,
                              Button bnt41, Button bnt42, CheckBox check5) {
        this.activity = activity;
        this.right2 = right2;
        this.bnt20 = bnt20;
        this.right3 = right3;
        this.bnt21 = bnt21;
        this.bnt22 = bnt22;
        this.bnt3 = bnt3;
        this.bnt41 = bnt41;
        this.bnt42 = bnt42;
        this.check5 = check5;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        studyplan_activity.onReviewSaveClicked(activity, right2, bnt20, right3, bnt21, bnt22, bnt3,
                bnt41, bnt42, check5, dialog, which);
    }
}
