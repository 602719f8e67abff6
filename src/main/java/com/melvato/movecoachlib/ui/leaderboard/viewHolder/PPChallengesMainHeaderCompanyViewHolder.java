/*
 * Binds the top header of a company challenge: the title, a thermometer-style progress bar toward
 * the total goal, and a button that opens the latest company achievements. If the show_thermometer
 * resource flag is off, the goal label and bar are hidden. Otherwise handleProgressBarData sizes
 * the bar's foreground and text in pixels from the screen width and the completion percentage. The
 * foreground and text views are looked up inside the bar view, not the whole row.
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

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestCompanyAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderCompanyViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesMainHeaderCompanyViewHolder.class.getSimpleName();

    private TextView title;
    private TextView thermometerMaxValue;
    private TextView progressBarText;
    private View progressBarView;
    private ImageView progressBarForeground;
    private Button latestResultsButton;

    public PPChallengesMainHeaderCompanyViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = itemView.findViewById(R.id.latest_results_button);

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    public void setData(final Context context, String titleString, double totalGoal, double progress, double progressPercent,
                        final FragmentManager fragmentManager) {
        title.setText(titleString);
        // A boolean resource decides whether the thermometer appears. totalGoal, progress and
        // progressPercent matter only when it is true.
        if (context.getResources().getBoolean(R.bool.show_thermometer)) {
            thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(totalGoal) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, totalGoal, progress, progressPercent);
        } else {
            // INVISIBLE keeps the goal label's space in the layout, while GONE removes the whole
            // bar.
            thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new transaction that replaces root_frame with a fresh
                // achievements fragment and is added to the back stack, so back returns here.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);
                ft.replace(R.id.root_frame, new LatestCompanyAchievementsFragment(), TAG);
                ft.commit();
            }
        });
    }

    /**
     * Computes one pixel width for both the bar fill and its text. The percent is capped at 100
     * and applied to the screen width minus 16dp, and the result is widened if the text plus 32dp
     * would not fit.
     */
    private void handleProgressBarData(Context context, double totalGoal, double progress, double progressPercentage) {
        int width;
        // The cap keeps an overshoot from exceeding the available width. A negative percent gives
        // a negative width that the text minimum then replaces.
        progressPercentage = progressPercentage > 100 ? 100 : progressPercentage;
        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp; //The absolute width of the available display size in DP units.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 50% on a 360dp screen at density 2 gives (360-16)*0.5 = 172dp. The next line
        // makes that (int)(172*2+0.5) = 344px.
        int progressWidthDp = (int) ((screenWidthDp - 16) * (progressPercentage / 100.0));
        width = (int) (progressWidthDp * scale + 0.5f);

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        Paint textPaint = progressBarText.getPaint();
        // Measures the text that was just set, so the minimum width tracks the formatted distance
        // and unit.
        textPaint.getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textWidth = Math.abs(bounds.width());
        int minWidth = (int) (32 * scale + 0.5f); // 32dp of room besides the text
        textWidth += minWidth;

        // The larger width wins, so the label always fits, even at 0% progress.
        width = width >= textWidth ? width : textWidth;

        // The width is changed in the existing layout params, and requestLayout is needed for the
        // new value to take effect.
        progressBarForeground.getLayoutParams().width = width;
        progressBarForeground.requestLayout();

        // Gives the text the same width as the fill, so the two stay aligned.
        progressBarText.getLayoutParams().width = width;
        progressBarText.requestLayout();
    }
}
