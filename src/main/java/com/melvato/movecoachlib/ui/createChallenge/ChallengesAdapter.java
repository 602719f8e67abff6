/*
 * Flattens three sources into one RecyclerView position space: an optional title row, then the
 * leaderboards, then the challenges. getItemViewType and onBindViewHolder use the same titleRows
 * offset and leaderboard count, so any change to the row order has to be made in both. A
 * leaderboard's type string picks one of five view types, each with its own holder class. A
 * challenge whose id is "SPECIAL" becomes a section header instead of a tappable row.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.PPLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.PPChallengesRootFragment;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanyFragment;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderCompanyViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderExecViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderOfficeViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderSubcompViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderSubcompanyViewHolder;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The challenge page's list: the challenge's name, the user's leaderboards (a company row opens
 * the company's results), then the challenges, whose "SPECIAL" rows head their sections. A
 * challenge opens its dashboard.
 */
public class ChallengesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values 1 to 5 must keep the order of the type strings in getItemViewType, because the
     * view type is computed as 1 plus the string's index.
     */
    private static final int TITLE = 0;
    private static final int COMPANY = 1;
    private static final int SUBCOMPANY = 2;
    private static final int SUBCOMP = 3;
    private static final int OFFICE = 4;
    private static final int EXEC = 5;
    private static final int SECTION = 6;
    private static final int CHALLENGE = 7;

    private final String challengeName;
    private final ArrayList<PPLeaderboardData.Leaderboard> leaderboards;
    private final ArrayList<ChallengeData.Challenge> challenges;
    private final Context context;
    private final FragmentManager fragmentManager;

    public ChallengesAdapter(String challengeName, ArrayList<PPLeaderboardData.Leaderboard> leaderboards,
                             ArrayList<ChallengeData.Challenge> challenges, Context context, FragmentManager fragmentManager) {
        // A null name becomes "", so titleRows can call isEmpty. Either a null or an empty name
        // gives no title row.
        this.challengeName = challengeName == null ? "" : challengeName;
        this.leaderboards = leaderboards;
        this.challenges = challenges;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns 0 or 1; this offset is subtracted from every position.
     */
    private int titleRows() {
        return challengeName.isEmpty() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Example: a title, 3 leaderboards and 4 challenges make 8 rows.
        return titleRows() + leaderboards.size() + challenges.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The index is negative only at position 0, and only when a title row exists.
        int index = position - titleRows();
        if (index < 0) {
            return TITLE;
        } else if (index < leaderboards.size()) {
            // The match is exact and case-sensitive: "company" gives 1 (COMPANY) and "exec" gives
            // 5 (EXEC).
            return 1 + Arrays.asList("company", "subcompany", "subcomp", "office", "exec").indexOf(leaderboards.get(index).type);
        }
        // Example: with a title and 2 leaderboards, position 3 gives index 2, which is challenge
        // 0.
        return "SPECIAL".equals(challenges.get(index - leaderboards.size()).id) ? SECTION : CHALLENGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Title and section rows share the header layout with header_text. Subcomp and exec rows
        // share the exec header layout, and company and subcompany rows use the main header
        // layout.
        int layout = viewType == TITLE || viewType == SECTION ? R.layout.row_challenge_header
                : viewType == CHALLENGE ? R.layout.challenges_row
                : viewType == OFFICE ? R.layout.challenges_row_main_header_office
                : viewType == SUBCOMP || viewType == EXEC ? R.layout.challenges_row_main_header_exec : R.layout.challenges_row_main_header;
        // Inflated against the parent for layout params but not attached; RecyclerView attaches
        // the view itself.
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        switch (viewType) {
            case COMPANY: return new PPChallengesMainHeaderCompanyViewHolder(view);
            case SUBCOMPANY: return new PPChallengesMainHeaderSubcompanyViewHolder(view);
            case SUBCOMP: return new PPChallengesMainHeaderSubcompViewHolder(view);
            case OFFICE: return new PPChallengesMainHeaderOfficeViewHolder(view);
            case EXEC: return new PPChallengesMainHeaderExecViewHolder(view);
            // Title, section and challenge rows get a plain holder, and binding looks their views
            // up by id.
            default: return new RecyclerView.ViewHolder(view) {};
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The same offset arithmetic as getItemViewType, so each row binds the item it was typed
        // for.
        int index = position - titleRows();
        View view = holder.itemView;
        if (index < 0) {
            ((TextView) view.findViewById(R.id.header_text)).setText(challengeName);
        } else if (index < leaderboards.size()) {
            PPLeaderboardData.Leaderboard board = leaderboards.get(index);
            // The holder's class mirrors the view type chosen earlier. Only the company branch
            // sets a click listener.
            if (holder instanceof PPChallengesMainHeaderCompanyViewHolder) {
                ((PPChallengesMainHeaderCompanyViewHolder) holder).setData(context, board.title, board.goal, board.progress, board.percentComplete, fragmentManager);
                // A company row opens the company results on top of the challenges root.
                view.setOnClickListener(v -> PPChallengesRootFragment.open(fragmentManager, new PPChallengesCompanyFragment()));
            } else if (holder instanceof PPChallengesMainHeaderSubcompanyViewHolder) {
                ((PPChallengesMainHeaderSubcompanyViewHolder) holder).setData(context, board.title, board.goal, board.progress, board.percentComplete, fragmentManager);
            } else if (holder instanceof PPChallengesMainHeaderSubcompViewHolder) {
                ((PPChallengesMainHeaderSubcompViewHolder) holder).setData(context, board.title, board.goal, board.progress, board.percentComplete, fragmentManager, board.id, board.imageUrl);
            } else if (holder instanceof PPChallengesMainHeaderOfficeViewHolder) {
                ((PPChallengesMainHeaderOfficeViewHolder) holder).setData(context, board.title, board.goal, board.progress, board.percentComplete, board.imageUrl, board.id, fragmentManager);
            } else {
                ((PPChallengesMainHeaderExecViewHolder) holder).setData(context, board.title, board.goal, board.progress, board.percentComplete, board.imageUrl, board.id, fragmentManager);
            }
        } else {
            // Removing the leaderboard count turns the index into a challenge position.
            ChallengeData.Challenge challenge = challenges.get(index - leaderboards.size());
            if ("SPECIAL".equals(challenge.id)) {
                // The section header shows the name with its first letter upper-cased, so "active"
                // becomes "Active".
                String section = challenge.name;
                ((TextView) view.findViewById(R.id.header_text)).setText(section.substring(0, 1).toUpperCase() + section.substring(1));
                // Returning here skips the click listener, so section rows are not tappable.
                return;
            }
            // The subtitle shows the dates and the user's distance. A "goal" type adds "of" and
            // the goal, and the rank part appears only when the rank is above 0.
            String unit = SharedPrefs.getUser().useMetric() ? " km" : " mi";
            ((TextView) view.findViewById(R.id.title)).setText(challenge.name);
            ((TextView) view.findViewById(R.id.subtitle)).setText(challenge.startDate + " - " + challenge.endDate + ": "
                    + MeasureUtils.formatDistanceOneDecimal(challenge.distance) + unit
                    + ("goal".equals(challenge.type) ? " of " + MeasureUtils.formatDistanceOneDecimal(challenge.goal) + unit : "")
                    + (challenge.rank > 0 ? ", #" + challenge.rank + " of " + challenge.participants : ""));
            // Opens the dashboard for the id of this bound challenge.
            view.setOnClickListener(v -> PPChallengesRootFragment.open(fragmentManager, ChallengeDashboardFragment.newInstance(challenge.id)));
        }
    }
}
