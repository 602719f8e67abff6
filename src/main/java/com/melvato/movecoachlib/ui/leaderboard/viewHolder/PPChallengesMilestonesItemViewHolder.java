/*
 * Binds one milestone entry in the challenges list and handles the current user's high five on it.
 * setData fills the texts and two Glide images and makes the name and photo open the poster's
 * profile. It shows or hides the high-five control depending on whether the entry is the user's
 * own, and colors it from highFiveData.iLike. A click on the high five calls HighFiveUser or
 * UnHighFiveUser; only on success does it change the shared HighFiveData (flag, count and list of
 * high-fivers). It then asks the adapter to rebind the row, which reruns setData and
 * setHighFiveText so the summary reflects the new state.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.HighFiveUser;
import com.melvato.movecoachlib.repository.UnHighFiveUser;
import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesMilestonesItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "PPChallengesMilestonesItemViewHolder";

    private TextView date;
    private TextView teamName;
    private TextView userName;
    private ImageView userImage;

    private ImageView milestoneImage;

    private ImageView highFiveImage;

    private ImageView highFiveCountImage;
    private ImageView highFiveCountImageBackground;
    private TextView highFiveLabel;
    private TextView highFiveCountText;



    public PPChallengesMilestonesItemViewHolder(View itemView) {
        super(itemView);

        date = itemView.findViewById(R.id.date);
        teamName = itemView.findViewById(R.id.team_name);
        userName = itemView.findViewById(R.id.username);
        userImage = itemView.findViewById(R.id.user_image);
        milestoneImage = itemView.findViewById(R.id.milestone_image);
        highFiveImage = itemView.findViewById(R.id.high_five_image);
        highFiveCountImage = itemView.findViewById(R.id.high_five_count_image);
        highFiveCountImageBackground = itemView.findViewById(R.id.high_five_count_image_background);
        highFiveLabel = itemView.findViewById(R.id.high_five_label);
        highFiveCountText = itemView.findViewById(R.id.high_five_followers_text);
        
        FontManager.setTypeface(userName, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(date, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(highFiveLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(highFiveCountText, FontManager.OPENSANS_REGULAR);

    }

    /**
     * highFiveData is held by the click listeners and changed in place, so the adapter must bind
     * this same object for the row on the next pass. userId must be non-null, since it is compared
     * with equalsIgnoreCase.
     */
    public void setData(final ChallengesRecyclerAdapter adapter, final Context context, String nameText, String dateText, String subTitleText, String imageUrl, String milestoneImageUrl, final String userId, String objectId, String objectTypeId, final HighFiveData highFiveData, final String milestoneId) {

        teamName.setText(subTitleText);
        date.setText(dateText);
        userName.setText(nameText);
        // Both image paths are appended to the event base URL, so they are treated as paths
        // relative to it.
        Glide.with(context).load(RuncoachAPI.getEventBaseUrl() + imageUrl).into(userImage);
        Glide.with(context).load(RuncoachAPI.getEventBaseUrl() + milestoneImageUrl).into(milestoneImage);


        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(context, userId);
            }
        });
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(context, userId);
            }
        });

        // Hides the high-five control on the user's own milestone, matching ids regardless of
        // case. INVISIBLE keeps the row layout the same either way.
        if(userId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
            highFiveImage.setVisibility(View.INVISIBLE);
            highFiveLabel.setVisibility(View.INVISIBLE);
        }
        else {
            highFiveImage.setVisibility(View.VISIBLE);
            highFiveLabel.setVisibility(View.VISIBLE);
        }

        // An iLike of 1 means the current user has high-fived this milestone; any other value is
        // drawn as not active.
        if(highFiveData.iLike == 1) {
            highFiveImage.setImageResource(R.drawable.high_five_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_light_blue));
        } else {
            highFiveImage.setImageResource(R.drawable.high_five_not_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
        }

        // Position read once at bind time; the callbacks below refresh the row at that index when
        // the request finishes.
        final int adapterPosition = getAdapterPosition();

        highFiveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag decides the request: a high-fived milestone is undone, otherwise
                // a high five is sent. Both pass the poster's id, the "milestone" kind and
                // milestoneId.
                if (highFiveData.iLike == 1) {
                    new UnHighFiveUser().execute(userId, "milestone", milestoneId, new UnHighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            // Local state changes only after the call succeeds; on failure nothing
                            // is changed and the icon stays as it was.
                            highFiveData.iLike = 0;
                            highFiveData.count--;
                            // Removes every entry carrying the current user's id from the list of
                            // high-fivers.
                            highFiveData.highFives.removeIf(h -> SharedPrefs.getUser().userId.equals(h.athleteId));
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                } else {
                    new HighFiveUser().execute(userId, "milestone", milestoneId, new HighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {

                            highFiveData.iLike = 1;
                            highFiveData.count++;
                            // Inserted at the front so the list opened from the count text starts
                            // with the user.
                            highFiveData.highFives.add(0, self());
                            adapter.notifyItemChanged(adapterPosition);

                        }

                        @Override
                        public void onFail() {

                        }
                    });


                }
            }
        });

        highFiveCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list only when there is something to show: the user has high-fived or
                // the count is non-zero.
                if(highFiveData.iLike != 0 || highFiveData.count != 0) {
                    HighFivesActivity.startActivity(context, highFiveData, "Hi-5s");
                }
            }
        });


        setHighFiveText(highFiveData);




    }

    /** The user as a high-fiver, so that the list of high-fivers follows the user's own high five. */
    private static HighFiveData.HighFive self() {
        UserProfile user = SharedPrefs.getUser();
        HighFiveData.HighFive self = new HighFiveData.HighFive();
        self.firstName = user.firstName;
        self.lastName = user.lastName;
        self.athleteId = user.userId;
        self.follow = "notAllowed";
        return self;
    }

    /**
     * Builds the summary from the count and flag. At most one name is shown: "You" when the user
     * has high-fived, otherwise the first entry's first name and last initial, followed by the
     * number of others. Examples: count 3 with iLike 1 gives "You and 2 others"; count 2 without
     * it gives the name, the initial and " and 1 other"; count 0 hides the summary views.
     */
    private void setHighFiveText(HighFiveData highFiveData) {

        final int allHighFivesCount = highFiveData.count;
        final int amountToShow = Math.min(allHighFivesCount, 1);
        final boolean userHighFived = highFiveData.iLike == 1;
        final boolean moreHighFivers = allHighFivesCount > amountToShow;

        // Made visible first because a recycled row may have hidden them on an earlier bind.
        highFiveCountImage.setVisibility(View.VISIBLE);
        highFiveCountImageBackground.setVisibility(View.VISIBLE);
        highFiveCountText.setVisibility(View.VISIBLE);

        if(amountToShow > 0) {


            String firstHighFiverText = "";
            if(userHighFived) {
                firstHighFiverText = "You";
            }
            else {
                try {
                    // An empty lastName makes charAt throw StringIndexOutOfBoundsException, a
                    // subclass of the caught exception, so that case also leaves the text empty.
                    firstHighFiverText = highFiveData.highFives.get(0).firstName + " " + highFiveData.highFives.get(0).lastName.charAt(0);
                }
                catch (IndexOutOfBoundsException e) {
                    // the count can be non-zero while the list of high-fivers is empty; keep the text empty
                }
            }

            String displayText = firstHighFiverText;
            if(moreHighFivers) {
                // amountToShow is 1 whenever this branch runs, so count - 1 and count -
                // amountToShow are equal; the plural s appears from two others up.
                String another = " and " + (allHighFivesCount - 1) + " other" + ((allHighFivesCount - amountToShow) > 1 ? "s" : "");
                displayText = firstHighFiverText.concat(another);
            }

            highFiveCountText.setText(displayText);
        }

        else {
            // A count of zero or below leaves amountToShow at zero or below and hides the whole
            // summary.
            highFiveCountImage.setVisibility(View.GONE);
            highFiveCountImageBackground.setVisibility(View.GONE);
            highFiveCountText.setVisibility(View.GONE);
        }

    }


}
