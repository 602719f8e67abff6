/*
 * Binds a leaderboard header row for an office or team. The constructor looks up the child views
 * once and applies fonts. setData fills the label, name, goal distance and icon, and wires the
 * latest-results button. When the show_thermometer resource is true, setData also calls
 * handleProgressBarData to size the filled part of the bar and its distance text. The label text
 * and icon both switch on App.isSalesforce(), so a row shows either "OFFICE:" with the building
 * icon or "TEAM:" with the users icon.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestOfficeAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderOfficeViewHolder extends RecyclerView.ViewHolder {

    /**
     * Also serves as the fragment tag when the latest-results screen replaces the content of
     * root_frame.
     */
    private static final String TAG = "PPChallengesMainHeaderOfficeViewHolder";

    private TextView title;
    private TextView titleLabel;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;

    private Button latestResultsButton;
    private ImageView officeImage;


    public PPChallengesMainHeaderOfficeViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        titleLabel = itemView.findViewById(R.id.office_label);

        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        // Looked up inside the progress bar view rather than the whole row, so these ids resolve
        // within that bar.
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);

        latestResultsButton = itemView.findViewById(R.id.latest_results_button);
        officeImage = itemView.findViewById(R.id.office_image);
        FontManager.setTypeface(titleLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    public void setData(Context context, String teamNameText, double thresholdDouble, double distanceDouble, double progressPercentDouble, String imageUrl, String teamId, FragmentManager fm) {
        if (App.isSalesforce()) {
            titleLabel.setText("OFFICE:");
        }
        else {
            titleLabel.setText("TEAM:");
        }

        title.setText(teamNameText);


        // handle separately below based on (custom) bool if we do or don't show the thermometer progress bar
        if(context.getResources().getBoolean(R.bool.show_thermometer)) {
            // The goal distance is shown with one decimal and a km or mi suffix taken from the
            // signed-in user's unit setting.
            thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thresholdDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thresholdDouble, distanceDouble, progressPercentDouble);
        }
        else {
            // INVISIBLE keeps the goal label's space in the layout, while GONE removes the bar
            // entirely.
            thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }


        if (App.isSalesforce()) {
            officeImage.setImageResource(R.drawable.fa_building);
        }
        else {
            officeImage.setImageResource(R.drawable.fa_users);
        }

        // Set on every bind so the click uses the teamId and FragmentManager of the data currently
        // in this recycled row.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Adding the transaction to the back stack lets the back button return
                        // from the achievements screen to this leaderboard.
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, LatestOfficeAchievementsFragment.newInstance(teamId), TAG);
                        transaction.commit();
                    }
        });
    }

    /*
    * Sizes the thermometer / progress bar and its text
    * */
    private void handleProgressBarData(Context context, double thresholdDouble, double distanceDouble, double progressPercentDouble) {

        // screenWidthDp is in dp, so the width math below stays in dp until it is scaled by
        // density.
        int width = context.getResources().getConfiguration().screenWidthDp;
        float density = context.getResources().getDisplayMetrics().density;


        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(distanceDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));


        Rect textBounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), textBounds);
        int textWidthPixel = Math.abs(textBounds.width());

        // Leaves 16dp of the screen width outside the bar.
        int maxWidth = width - 16;

        // Progress above 100 percent is clamped to 100, so the bar never exceeds maxWidth.
        // Example: a 360dp screen gives maxWidth 344; at 50 percent progressWidth is 172dp, and at
        // density 2.0 that is (int) 344.5 = 344px.
        int progressWidth = (int) (maxWidth * ((progressPercentDouble > 100.0 ? 100.0 : progressPercentDouble) / 100.0));
        int progressWidthPixel = (int) (progressWidth * density + 0.5f);

        // ensure the text still fits: the bar is at least as wide as the text plus 32dp,
        // otherwise it keeps its progress width
        progressWidthPixel = (progressWidthPixel >= textWidthPixel + (int) (32.0f * density + 0.5f)) ? progressWidthPixel : textWidthPixel + (int) (32.0f * density + 0.5f);

        // Example of the floor just applied: text 80px wide at density 2.0 needs 80 + 64 = 144px,
        // so a 10 percent bar of 68px is widened to 144px, while the 344px bar above keeps its
        // width.
        progressBarForeground.getLayoutParams().width = progressWidthPixel;
        // Changing the layout params in place does not relayout the view by itself, so
        // requestLayout is needed for the new width to take effect.
        progressBarForeground.requestLayout();

        // The text view gets the same width as the foreground, so the distance text spans exactly
        // the filled part of the bar.
        progressBarText.getLayoutParams().width = progressWidthPixel;
        progressBarText.requestLayout();
    }


}
