/*
 * Builds the header above the individual results list, with a title, column labels and buttons
 * that switch the list between points and distance. Everything but the title is configured once in
 * the constructor, which receives the adapter, the starting mode and whether the buttons show.
 * setData only updates the title. The two toggle buttons keep exactly one of them selected and
 * report the choice, with the position just below this header, to the adapter's
 * toggleIndividualResults.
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

public class PPChallengesOfficeIndividualResultsHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "PPChallengesOfficeIndividualResultsHeaderViewHolder";



    private TextView title;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView totalLabel;

    private ImageButton infoButton;
    private Button pointsButton;
    private Button distanceButton;



    /**
     * showingPoints picks which toggle starts selected; showingButtons shows or hides both toggles
     * and the info button together.
     */
    public PPChallengesOfficeIndividualResultsHeaderViewHolder(View itemView, Context context, ChallengesRecyclerAdapter adapter, boolean showingPoints, boolean showingButtons) {
        super(itemView);
        title = itemView.findViewById(R.id.individual_results_title);
        placeLabel = itemView.findViewById(R.id.place_label);
        teamLabel = itemView.findViewById(R.id.team_label);
        totalLabel = itemView.findViewById(R.id.total_label);

        infoButton = itemView.findViewById(R.id.more_info_button);
        pointsButton = itemView.findViewById(R.id.points_button);
        distanceButton = itemView.findViewById(R.id.distance_button);

        // ensure distance button text is the correct unit
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalLabel, FontManager.OPENSANS_SEMIBOLD);


        // Opens the points explanation dialog with the context given to the constructor.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PointsInfoDialog(context).show();
            }
        });

        if(showingButtons) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        }
        else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }


        pointsButton.setSelected(showingPoints);
        distanceButton.setSelected(!showingPoints);

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // getAdapterPosition is read at click time, so the position passed is the row
                // right after this header as it stands when tapped; true asks for points.
                adapter.toggleIndividualResults(true, getAdapterPosition() + 1);
            }
        });

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                // false asks the adapter for the distance view of the same rows.
                adapter.toggleIndividualResults(false, getAdapterPosition() + 1);
            }
        });


    }

    /**
     * Only the title is set per bind; the buttons and their listeners stay as the constructor left
     * them.
     */
    public void setData(String teamNameText, String sub) {
        title.setText(teamNameText);
    }

}
