/*
 * Binds the header row above an exec challenge's individual results. It styles the labels, opens a
 * points-info dialog from the info button and offers a points or distance toggle. The two toggle
 * buttons keep opposite selected states, and each click asks the adapter to switch the results
 * below. All three buttons are removed when there are no exec results. The distance button's label
 * follows the user's metric setting.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.PointsInfoDialog;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesExecIndividualResultsHeaderViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesExecIndividualResultsHeaderViewHolder.class.getSimpleName();

    private TextView title;
    private Button pointsButton;
    private Button distanceButton;
    private ImageButton infoButton;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView totalLabel;

    private Context context;

    public PPChallengesExecIndividualResultsHeaderViewHolder(View itemView,
                                                             final Context context,
                                                             final ChallengesRecyclerAdapter adapter,
                                                             boolean showPoints,
                                                             boolean hasExecResults) {
        super(itemView);
        this.context = context;

        title = itemView.findViewById(R.id.individual_results_title);
        placeLabel = itemView.findViewById(R.id.place_label);
        teamLabel = itemView.findViewById(R.id.team_label);
        totalLabel = itemView.findViewById(R.id.total_label);
        infoButton = itemView.findViewById(R.id.more_info_button);
        pointsButton = itemView.findViewById(R.id.points_button);
        distanceButton = itemView.findViewById(R.id.distance_button);
        // The metric preference is read once, at construction, so a later change shows only when a
        // new holder is created.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalLabel, FontManager.OPENSANS_SEMIBOLD);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointsInfoDialog dialog = new PointsInfoDialog(context);
                dialog.show();
            }
        });

        // Without exec results the info, points and distance buttons are GONE and take no layout
        // space; with results all three are visible.
        if (hasExecResults) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        // The initial selection mirrors showPoints, so exactly one of the two buttons starts
        // selected.
        pointsButton.setSelected(showPoints);
        distanceButton.setSelected(!showPoints);

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting the other button first keeps the pair mutually exclusive without any
                // shared state beyond the two views.
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // The position passed is one past this header's current adapter position, so a
                // header at position 3 sends 4. true means points.
                adapter.toggleIndividualResults(true, getAdapterPosition() + 1);
            }
        });
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                // Same as the points click but with false, which asks the adapter for distance.
                adapter.toggleIndividualResults(false, getAdapterPosition() + 1);
            }
        });
    }

    public void setData(String titleString, String goalString) {
        title.setText(titleString);
    }
}
