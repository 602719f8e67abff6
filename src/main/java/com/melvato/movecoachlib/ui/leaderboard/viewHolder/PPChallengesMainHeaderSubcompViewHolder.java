/*
 * Binds a leaderboard header row for a team, with a remotely loaded image in place of a fixed
 * label. The constructor finds the views once and sets fonts. setData fills the team name and goal
 * distance, loads the image with Glide, and wires the latest-results button to open the
 * achievements screen for teamId. When the show_thermometer resource is true,
 * handleProgressBarData sizes the filled part of the bar and its distance text from the screen
 * width, progress percent and text width; otherwise the bar is hidden.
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

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderSubcompViewHolder extends RecyclerView.ViewHolder {

    /**
     * Also used as the fragment tag when the achievements screen replaces root_frame.
     */
    private static final String TAG = "PPChallengesMainHeaderSubcompViewHolder";

    private TextView title;
    private TextView teamLabel;
    private ImageView execImage;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;

    private Button latestResultsButton;


    public PPChallengesMainHeaderSubcompViewHolder(View itemView) {
        super(itemView);
        execImage = itemView.findViewById(R.id.exec_image);
        teamLabel = itemView.findViewById(R.id.team_label);
        title = itemView.findViewById(R.id.title);
        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        // Found within the progress bar view, so these ids resolve inside that bar only.
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);

        latestResultsButton = itemView.findViewById(R.id.latest_results_button);

        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);

    }

    /**
     * The argument order differs from the office header: the FragmentManager comes before teamId
     * and imageUrl.
     */
    public void setData(Context context, String teamNameText, double thresholdDouble, double distanceDouble, double progressPercentDouble, FragmentManager fm, String teamId, String imageUrl) {

        title.setText(teamNameText);

        
        // handle separately below based on (custom) bool if we do or don't show the thermometer progress bar
        if(context.getResources().getBoolean(R.bool.show_thermometer)) {
            
            // One decimal plus a km or mi suffix chosen by the user's metric setting.
            thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thresholdDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));


            handleProgressBarData(context, thresholdDouble, distanceDouble, progressPercentDouble);
        }
        else {
            // The goal label keeps its space as INVISIBLE, while the whole bar collapses as GONE.
            thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        // imageUrl is appended to the event base URL, so it is treated as a path relative to that
        // base.
        Glide.with(context).load(RuncoachAPI.getEventBaseUrl() + imageUrl).into(execImage);

        // Replaced on every bind so a recycled row opens the achievements of the team it now
        // shows.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // On the back stack, so back returns here from the achievements screen.
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, LatestSubcompAchievementsFragment.newInstance(teamId), TAG);
                        transaction.commit();
                    }
        });
    }

    /*
    * Sizes the thermometer / progress bar and its text
    * */
    private void handleProgressBarData(Context context, double thresholdDouble, double distanceDouble, double progressPercentDouble) {

        // The screen width comes in dp; it is converted to pixels only after the progress fraction
        // is applied.
        int width = context.getResources().getConfiguration().screenWidthDp;
        float density = context.getResources().getDisplayMetrics().density;


        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(distanceDouble) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));


        Rect textBounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), textBounds);
        int textWidthPixel = Math.abs(textBounds.width());

        int maxWidth = width - 16;

        // Example: a 411dp screen gives maxWidth 395; at 25 percent that is (int) 98.75 = 98dp,
        // and at density 2.625 it is (int) (257.25 + 0.5) = 257px; percentages over 100 count as
        // 100.
        int progressWidth = (int) (maxWidth * ((progressPercentDouble > 100.0 ? 100.0 : progressPercentDouble) / 100.0));
        int progressWidthPixel = (int) (progressWidth * density + 0.5f);

        // ensure the text still fits: the bar is at least as wide as the text plus 32dp,
        // otherwise it keeps its progress width
        progressWidthPixel = (progressWidthPixel >= textWidthPixel + (int) (32.0f * density + 0.5f)) ? progressWidthPixel : textWidthPixel + (int) (32.0f * density + 0.5f);

        // Floor example: at density 3.0 the 32dp margin is 96px, so 100px of text needs at least
        // 196px; any narrower progress width is raised to that.
        progressBarForeground.getLayoutParams().width = progressWidthPixel;
        // requestLayout makes the edited layout params take effect.
        progressBarForeground.requestLayout();

        progressBarText.getLayoutParams().width = progressWidthPixel;
        progressBarText.requestLayout();
    }


}
