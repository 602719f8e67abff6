/*
 * Binds one row of a challenge's individual results: rank, image, team name, goal, athlete type
 * and a total shown as points or as distance. Tapping the team name or the image opens the profile
 * of the row's athlete id.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesIndividualResultsItemViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesIndividualResultsItemViewHolder.class.getSimpleName();

    private TextView teamName;
    private TextView goalLabel;
    private TextView goal;
    private TextView athleteTypeLabel;
    private TextView athleteType;
    private TextView totalDistance;
    private TextView ranking;
    private ImageView userImage;

    public PPChallengesIndividualResultsItemViewHolder(View itemView) {
        super(itemView);

        ranking = itemView.findViewById(R.id.ranking);
        userImage = itemView.findViewById(R.id.user_image);
        teamName = itemView.findViewById(R.id.team_name);
        goalLabel = itemView.findViewById(R.id.goal_label);
        goal = itemView.findViewById(R.id.goal);
        athleteTypeLabel = itemView.findViewById(R.id.athlete_type_label);
        athleteType = itemView.findViewById(R.id.athlete_type);
        totalDistance = itemView.findViewById(R.id.total_distance);

        FontManager.setTypeface(teamName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalDistance, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(goalLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(goal, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(athleteTypeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(athleteType, FontManager.OPENSANS_REGULAR);
    }

    /**
     * Ranking arrives already formatted as a string. Only one of distance and points is displayed,
     * depending on showPoints.
     */
    public void setData(final Context context,
                        String ranking, String imageUrl, String teamNameString,
                        String goalString, String typeString, Double distance,
                        final String athleteId, double points, boolean showPoints) {
        this.ranking.setText(ranking);
        this.teamName.setText(teamNameString);
        this.goal.setText(goalString);
        this.athleteType.setText(typeString);
        // showPoints chooses the figure. Points get a pts suffix, and distance gets km or mi from
        // the user's metric setting. Both go through the one-decimal formatter.
        if (showPoints) {
            this.totalDistance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
        } else {
            // distance is a boxed Double and is unboxed here. A null distance therefore throws
            // only when showPoints is false.
            this.totalDistance.setText(MeasureUtils.formatDistanceOneDecimal(distance.doubleValue()) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
        }

        // imageUrl is appended to the event base URL, so it must be a relative path. Glide loads
        // it asynchronously into the view.
        Glide.with(context)
                .load(RuncoachAPI.getEventBaseUrl() + imageUrl)
                .into(userImage);

        // Listeners are set again on every bind, so a recycled holder opens the profile of the
        // athlete it currently shows.
        this.teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PPOtherUsersProfileActivity.startActivity(context, athleteId);
            }
        });
        this.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PPOtherUsersProfileActivity.startActivity(context, athleteId);
            }
        });
    }
}
