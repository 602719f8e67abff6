/*
 * A single milestone panel. When a next milestone exists, it shows the current and next badges
 * side by side with the distance to go and a verb; otherwise it shows one centered badge for the
 * current milestone. updateView picks the layout from the data. Each layout method sets the
 * visibility of every badge and of the info block, so switching layouts leaves nothing from the
 * other one showing.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.FontManager;

public class TodayPageMilestoneView extends LinearLayout {
    private static final String TAG = "TodayPageMilestoneView";

    private ImageView leftMilestone;
    private ImageView rightMilestone;
    private ImageView centerMilestone;
    private View milestoneInfoContainer;
    private TextView milestoneStatsTextView;
    private TextView milestoneVerbTextView;

    public TodayPageMilestoneView(Context context) {
        this(context, null);
    }

    public TodayPageMilestoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TodayPageMilestoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(getContext(), R.layout.today_milestone_row_view, this);

        centerMilestone = (ImageView) findViewById(R.id.milestone_center_badge);
        leftMilestone = (ImageView) findViewById(R.id.milestone_left_badge);
        rightMilestone = (ImageView) findViewById(R.id.milestone_right_badge);
        milestoneInfoContainer = findViewById(R.id.milestone_progress_container);
        milestoneStatsTextView = (TextView) findViewById(R.id.milestone_progress_distance);
        milestoneVerbTextView = (TextView) findViewById(R.id.milestone_progress_unit);
        FontManager.setTypeface(milestoneStatsTextView, R.font.today_page_milestone_stat);
        FontManager.setTypeface(milestoneVerbTextView, R.font.today_page_milestone_verb);
    }

    public void updateView(final TodayPageData.MilestoneData data) {
        // A null or empty nextMilestone counts as none, so data carrying only a current image URL
        // ends in the centered layout.
        if(TextUtils.isEmpty(data.nextMilestone)) { //change view based off of if we have a next milestone
            showOneCenteredMilestone(data.currentMilestoneImageUrl);
        } else {
            showFullMilestoneView(data);
        }
    }

    /**
     * The left badge loads the current milestone image and the right badge loads nextMilestone as
     * its image source. Both loads may reuse the memory cache.
     */
    private void showFullMilestoneView(final TodayPageData.MilestoneData data) {
        centerMilestone.setVisibility(GONE);
        milestoneInfoContainer.setVisibility(VISIBLE);
        leftMilestone.setVisibility(VISIBLE);
        rightMilestone.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(data.currentMilestoneImageUrl)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(leftMilestone);
        Glide.with(getContext())
                .load(data.nextMilestone)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(rightMilestone);
        // Both texts are set exactly as given, with no formatting here.
        milestoneStatsTextView.setText(data.distanceToNext);
        milestoneVerbTextView.setText(data.currentMilestoneVerb);
    }

    /**
     * The single badge bypasses both the memory and disk caches, so it is fetched anew on every
     * update.
     */
    private void showOneCenteredMilestone(String currentMilestoneImage) {
        centerMilestone.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(currentMilestoneImage)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(centerMilestone);
        // The info block and side badges are hidden here because an earlier full layout may have
        // shown them.
        milestoneInfoContainer.setVisibility(GONE);
        leftMilestone.setVisibility(GONE);
        rightMilestone.setVisibility(GONE);
    }
}
