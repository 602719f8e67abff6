/*
 * Binds the top header of an exec challenge: the title, the exec's image, a thermometer-style
 * progress bar toward the total goal, and a button that opens the latest achievements for this
 * exec. If the show_thermometer resource flag is off, the goal label and bar are hidden. Otherwise
 * handleProgressBarData sizes the bar's fill and text in pixels from the screen width and the
 * completion percentage, never narrower than the text. The exec id passed to setData is captured
 * by the button's listener.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.graphics.Paint;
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
import com.melvato.movecoachlib.ui.latestAchievements.LatestExecAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderExecViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesMainHeaderExecViewHolder.class.getSimpleName();

    private TextView teamLabel;
    private TextView title;
    private ImageView execImage;
    private TextView thermometerMaxValue;
    private TextView progressBarText;
    private View progressBarView;
    private ImageView progressBarForeground;
    private Button latestResultsButton;

    public PPChallengesMainHeaderExecViewHolder(View itemView) {
        super(itemView);

        execImage = itemView.findViewById(R.id.exec_image);
        teamLabel = itemView.findViewById(R.id.team_label);
        title = itemView.findViewById(R.id.title);
        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = itemView.findViewById(R.id.latest_results_button);

        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    public void setData(final Context context, String titleString, double totalGoal, double progress, double progressPercent,
                        String imageUrl, final String execId, final FragmentManager fragmentManager) {
        title.setText(titleString);
        // A boolean resource decides whether the thermometer appears. The goal and progress values
        // are ignored when it is false.
        if (context.getResources().getBoolean(R.bool.show_thermometer)) {
            thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(totalGoal) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, totalGoal, progress, progressPercent);
        } else {
            // INVISIBLE keeps the goal label's space, while GONE drops the whole bar from the
            // layout.
            thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        // imageUrl is appended to the event base URL, so it must be a relative path. Glide loads
        // it asynchronously.
        Glide.with(context).load(RuncoachAPI.getEventBaseUrl() + imageUrl).into(execImage);

        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click replaces root_frame with the achievements fragment for the execId
                // captured at bind time. The back-stack entry lets back return to this screen.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.replace(R.id.root_frame, LatestExecAchievementsFragment.newInstance(execId), TAG);
                ft.commit();
            }
        });
    }

    /**
     * Derives a pixel width shared by the bar fill and its text. The percent is capped at 100 and
     * applied to the screen width minus 16dp, then raised to the text width plus 32dp if that is
     * larger.
     */
    private void handleProgressBarData(Context context, double totalGoal, double progress, double progressPercentage) {
        int width;
        // Values above 100 are clamped. A negative percent yields a negative width that the text
        // minimum replaces below.
        progressPercentage = progressPercentage > 100 ? 100 : progressPercentage;
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp; //The absolute width of the available display size in DP units.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 25% on a 400dp screen at density 3 gives (int)(384*0.25) = 96dp. The next line
        // makes that (int)(96*3+0.5) = 288px.
        int progressWidthDp = (int) ((screenWidthDp - 16) * (progressPercentage / 100.0));
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        width = (int) (progressWidthDp * scale + 0.5f);

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        Paint textPaint = progressBarText.getPaint();
        // Measures the text just set, so the minimum follows the formatted distance and its unit
        // suffix.
        textPaint.getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textWidth = Math.abs(bounds.width());
        int minWidth = (int) (32 * scale + 0.5f); // 32dp of room besides the text
        textWidth += minWidth;

        // Taking the larger value guarantees the label fits, even when progress is zero.
        width = width >= textWidth ? width : textWidth;

        // Editing the existing layout params has no visible effect until requestLayout is called.
        progressBarForeground.getLayoutParams().width = width;
        progressBarForeground.requestLayout();

        // The text view gets the same width as the fill, so both stay aligned.
        progressBarText.getLayoutParams().width = width;
        progressBarText.requestLayout();
    }
}
