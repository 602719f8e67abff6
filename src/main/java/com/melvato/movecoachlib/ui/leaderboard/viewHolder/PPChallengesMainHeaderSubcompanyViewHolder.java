/*
 * Binds a leaderboard header row showing a name, a goal distance, an optional progress bar and a
 * latest-results button. The constructor finds the views and sets fonts once. setData fills the
 * texts and, when the show_thermometer resource is true, calls handleProgressBarData to size the
 * bar from the screen width and progress percent; otherwise it hides the bar. The button opens a
 * LatestSubcompanyAchievementsFragment created with no arguments, so every row of this kind opens
 * the same screen.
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

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompanyAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderSubcompanyViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used as the tag of the fragment placed in root_frame.
     */
    private static final String TAG = "PPChallengesMainHeaderSubcompanyViewHolder";

    private TextView title;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;

    private Button latestResultsButton;


    public PPChallengesMainHeaderSubcompanyViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        // Found within the included progress bar rather than the whole row.
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);

        latestResultsButton = itemView.findViewById(R.id.latest_results_button);

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);

    }

    /**
     * Takes no team id or image, because the fragment opened on click is created without
     * arguments.
     */
    public void setData(Context context, String teamNameText, double thresholdDouble, double distanceDouble, double progressPercentDouble, FragmentManager fm) {

        title.setText(teamNameText);

        
        // handle separately below based on (custom) bool if we do or don't show the thermometer progress bar
        if(context.getResources().getBoolean(R.bool.show_thermometer)) {
            
            // Goal distance with one decimal and the user's km or mi unit.
            thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thresholdDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));


            handleProgressBarData(context, thresholdDouble, distanceDouble, progressPercentDouble);
        }
        else {
            // INVISIBLE leaves the goal label's space; GONE drops the bar from the layout.
            thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        // Set on each bind because the FragmentManager may differ between binds of a recycled row.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        // A new fragment instance is created on every click and replaces whatever
                        // root_frame holds.
                        transaction.replace(R.id.root_frame, new LatestSubcompanyAchievementsFragment(), TAG);
                        transaction.commit();
                    }
        });
    }

    /*
    * Sizes the thermometer / progress bar and its text
    * */
    private void handleProgressBarData(Context context, double thresholdDouble, double distanceDouble, double progressPercentDouble) {

        // screenWidthDp is in dp; the result is scaled to pixels below with density.
        int width = context.getResources().getConfiguration().screenWidthDp;
        float density = context.getResources().getDisplayMetrics().density;


        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(distanceDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));


        Rect textBounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), textBounds);
        int textWidthPixel = Math.abs(textBounds.width());

        int maxWidth = width - 16;

        // Example: a 411dp screen gives maxWidth 395; at 25 percent progressWidth is (int) 98.75 =
        // 98dp, and at density 2.625 that is (int) (257.25 + 0.5) = 257px.
        int progressWidth = (int) (maxWidth * ((progressPercentDouble > 100.0 ? 100.0 : progressPercentDouble) / 100.0));
        int progressWidthPixel = (int) (progressWidth * density + 0.5f);

        // ensure the text still fits: the bar is at least as wide as the text plus 32dp,
        // otherwise it keeps its progress width
        progressWidthPixel = (progressWidthPixel >= textWidthPixel + (int) (32.0f * density + 0.5f)) ? progressWidthPixel : textWidthPixel + (int) (32.0f * density + 0.5f);

        // At density 2.625 the 32dp margin is (int) 84.5 = 84px, so 90px of text needs at least
        // 174px; the 257px bar from the example stays as it is.
        progressBarForeground.getLayoutParams().width = progressWidthPixel;
        // Needed because editing the layout params directly does not schedule a new layout.
        progressBarForeground.requestLayout();

        progressBarText.getLayoutParams().width = progressWidthPixel;
        progressBarText.requestLayout();
    }


}
