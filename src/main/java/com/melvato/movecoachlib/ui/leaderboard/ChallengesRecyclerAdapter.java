/*
 * Displays a mixed list of row models, choosing each row's layout and holder from its class and
 * binding the holder from the row's fields. The caller owns and fills the list. For each ranking
 * section the adapter also keeps a distance list and a points list, and a header's toggle calls
 * replaceRows to write the other list's rows over the shown ones, starting just after the header.
 * The flags recording which ordering each section shows are read when rows are bound, and the
 * distance unit is read from SharedPrefs on every bind.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanySeeAllOfficeResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesCompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamSeeAllResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoversHeader;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesExecIndividualResultsHeaderViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesExecIndividualResultsSeeAllButtonViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesIndividualResultsItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMainHeaderCompanyViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesMilestonesItemViewHolder;
import com.melvato.movecoachlib.ui.leaderboard.viewHolder.PPChallengesOfficeIndividualResultsHeaderViewHolder;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a results list (company results, achievements, an exec's ranking): headers,
 * rankings of offices, teams and athletes, milestones and stats. A ranking shows distance or
 * points; a toggle puts the other ordering's rows in place of the shown ones.
 */
public class ChallengesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A row's view type is its class's index in this list, so TYPES and LAYOUTS must keep the same
     * length and order; a new row class needs its layout at the same index.
     */
    private static final List<Class<?>> TYPES = Arrays.asList(ChallengesCompanyHeader.class, TeamResultsHeader.class,
            OfficeResultsHeader.class, TopMoversHeader.class, MilestonesHeader.class, OverallStatsHeader.class,
            OfficeOrTeamSeeAllResultsHeader.class, LightLineBreak.class, OfficeOrTeamResultsItem.class,
            IndividualResultsItem.class, MilestonesItem.class, OverallStatsItem.class, ExecResultsSeeAllButton.class,
            IndividualResultsHeader.class);
    /**
     * Entry i is the layout for TYPES entry i. The section headers share challenges_row_header, so
     * bindSectionHeader tells them apart by class.
     */
    private static final int[] LAYOUTS = {R.layout.challenges_row_main_header, R.layout.challenges_row_header,
            R.layout.challenges_row_header, R.layout.challenges_row_header, R.layout.challenges_row_header,
            R.layout.challenges_row_header, R.layout.challenges_row_header, R.layout.challenges_row_separator,
            R.layout.challenges_row_office_or_team_results, R.layout.challenges_row_individual_results,
            R.layout.challenges_row_milestone, R.layout.challenges_row_stat, R.layout.challenges_row_see_all_button,
            R.layout.challenges_row_individual_results_header};
    /**
     * These are two extra view types past the end of TYPES. SEE_ALL is for a row of any unlisted
     * class. EXEC_RESULTS_HEADER is for an exec's athlete ranking header, which shares
     * IndividualResultsHeader's class but needs its own holder.
     */
    private static final int SEE_ALL = TYPES.size();
    private static final int EXEC_RESULTS_HEADER = TYPES.size() + 1;

    private final List<Object> list;
    private final Activity activity;
    private final FragmentManager fragmentManager;

    /**
     * These flags record which ordering each section shows, with true meaning points; each is
     * updated by its matching toggle method.
     */
    public boolean topMoversPointsEnabled;
    public boolean teamResultsPointsEnabled;
    public boolean officeResultsPointsEnabled;
    private boolean individualResultsPointsEnabled;
    /**
     * When the company does not count points, the section headers hide their toggle buttons.
     */
    private boolean showPoints;
    /**
     * When normalized is set, office and team distances get a per member suffix, or per active
     * member when normalizedMilesActive is also set.
     */
    private boolean normalized;
    private boolean normalizedMilesActive;

    /**
     * The distance and points orderings of each section are kept outside the list so a toggle can
     * swap them in. They start empty so the contains checks in onBindViewHolder have a list before
     * any setter runs.
     */
    private List<?> officeResults = new ArrayList<>();
    private List<?> teamResults = new ArrayList<>();
    private List<?> topMovers = new ArrayList<>();
    private List<?> officePointsResults = new ArrayList<>();
    private List<?> teamPointsResults = new ArrayList<>();
    private List<?> topMoversPoints = new ArrayList<>();
    private List<?> individualResults = new ArrayList<>();
    private List<?> individualPointsResults = new ArrayList<>();

    public ChallengesRecyclerAdapter(List<Object> list, Activity activity, FragmentManager fragmentManager) {
        this.list = list;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    public void setShowPoints(boolean showPoints) {
        this.showPoints = showPoints;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public void setNormalizedMilesActive(boolean normalizedMilesActive) {
        this.normalizedMilesActive = normalizedMilesActive;
    }

    public void setOfficeResults(List<?> officeResults) {
        this.officeResults = officeResults;
    }

    public void setTeamResults(List<?> teamResults) {
        // A null argument becomes an empty list, so the contains checks in onBindViewHolder still
        // have a list to search.
        this.teamResults = teamResults == null ? new ArrayList<>() : teamResults;
    }

    public void setTopMovers(List<?> topMovers) {
        this.topMovers = topMovers;
    }

    public void setOfficePointsResults(List<?> officePointsResults) {
        this.officePointsResults = officePointsResults;
    }

    public void setTeamPointsResults(List<?> teamPointsResults) {
        this.teamPointsResults = teamPointsResults == null ? new ArrayList<>() : teamPointsResults;
    }

    public void setTopMoversPoints(List<?> topMoversPoints) {
        this.topMoversPoints = topMoversPoints;
    }

    /** An athletes' ranking by distance and by points. */
    public void setIndividualResults(List<?> individualResults, List<?> individualPointsResults) {
        this.individualResults = individualResults;
        this.individualPointsResults = individualPointsResults;
    }

    /**
     * position is the list index of the section's first row, just after its header. The flag is
     * set before the rows change so that the rebinds pick up the new ordering.
     */
    public void toggleTeamResults(boolean points, int position) {
        teamResultsPointsEnabled = points;
        replaceRows(points ? teamPointsResults : teamResults, position);
    }

    public void toggleOfficeResults(boolean points, int position) {
        officeResultsPointsEnabled = points;
        replaceRows(points ? officePointsResults : officeResults, position);
    }

    public void toggleTopMovers(boolean points, int position) {
        topMoversPointsEnabled = points;
        replaceRows(points ? topMoversPoints : topMovers, position);
    }

    public void toggleIndividualResults(boolean points, int position) {
        individualResultsPointsEnabled = points;
        replaceRows(points ? individualPointsResults : individualResults, position);
    }

    /**
     * The section's rows start at position, a separator between each two; they are replaced in
     * order by the given ranking's rows, as many as the section shows.
     */
    private void replaceRows(List<?> rows, int position) {
        int index = position;
        for (Object row : rows == null ? new ArrayList<>() : rows) {
            // The loop stops at the end of the list or at the first entry whose class differs from
            // the new row's, which is where the section ends; a longer replacement list never
            // writes past the shown rows.
            if (index < 0 || index >= list.size() || list.get(index).getClass() != row.getClass()) {
                break;
            }
            list.set(index, row);
            // This steps over the separator that follows each row, so the rows sit at position,
            // position+2, position+4 and so on.
            index += 2;
        }
        // Only the written range is rebound. With 5 rows starting at 3, index ends at 13 and
        // entries 3 to 12 change; if nothing was written the count is 0.
        notifyItemRangeChanged(position, Math.max(0, index - position));
    }

    @Override
    public int getItemViewType(int position) {
        Object row = list.get(position);
        // An exec header is checked before the class lookup because its class alone would map it
        // to the ordinary ranking header type.
        if (row instanceof IndividualResultsHeader && ((IndividualResultsHeader) row).isExec) {
            return EXEC_RESULTS_HEADER;
        }
        int type = TYPES.indexOf(row.getClass());
        // Unlisted classes fall back to SEE_ALL, which gets the see-all button layout.
        return type >= 0 ? type : SEE_ALL;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The two extra types are resolved first because LAYOUTS has no entry at their indexes.
        int layout = viewType == SEE_ALL ? R.layout.challenges_row_see_all_button
                : viewType == EXEC_RESULTS_HEADER ? R.layout.challenges_row_individual_results_header : LAYOUTS[viewType];
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // type stays null for the two extra types, so EXEC_RESULTS_HEADER is caught by the check
        // below and SEE_ALL falls through to the plain holder.
        Class<?> type = viewType < TYPES.size() ? TYPES.get(viewType) : null;
        if (type == ChallengesCompanyHeader.class) {
            return new PPChallengesMainHeaderCompanyViewHolder(view);
        } else if (type == IndividualResultsItem.class) {
            return new PPChallengesIndividualResultsItemViewHolder(view);
        } else if (type == MilestonesItem.class) {
            return new PPChallengesMilestonesItemViewHolder(view);
        } else if (type == ExecResultsSeeAllButton.class) {
            return new PPChallengesExecIndividualResultsSeeAllButtonViewHolder(view);
        } else if (type == IndividualResultsHeader.class) {
            // The ranking header holders receive this adapter and the flag values as they stand
            // when the holder is created, not when it is bound.
            return new PPChallengesOfficeIndividualResultsHeaderViewHolder(view, activity, this, individualResultsPointsEnabled, showPoints);
        } else if (viewType == EXEC_RESULTS_HEADER) {
            return new PPChallengesExecIndividualResultsHeaderViewHolder(view, activity, this, individualResultsPointsEnabled, showPoints);
        }
        // Separators, section headers, office or team rows, stats and see-all rows use a plain
        // holder and are bound by looking their views up on itemView.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = list.get(position);
        View view = holder.itemView;
        // The unit is read on every bind, so a change to the user's unit setting shows on the next
        // rebind.
        String unit = SharedPrefs.getUser().useMetric() ? " km" : " mi";
        if (row instanceof ChallengesCompanyHeader) {
            ChallengesCompanyHeader header = (ChallengesCompanyHeader) row;
            ((PPChallengesMainHeaderCompanyViewHolder) holder).setData(activity, header.title, header.challengeDistance,
                    header.challengeDistanceAchieved, header.percentComplete, fragmentManager);
        } else if (row instanceof IndividualResultsItem) {
            IndividualResultsItem item = (IndividualResultsItem) row;
            // IndividualResultsItem rows appear both among top movers and in the athlete ranking.
            // A row found in either top-movers list follows that section's flag; any other row
            // follows the ranking's flag.
            boolean points = topMovers.contains(row) || topMoversPoints.contains(row) ? topMoversPointsEnabled : individualResultsPointsEnabled;
            ((PPChallengesIndividualResultsItemViewHolder) holder).setData(activity, String.valueOf(item.rank), item.imageUrl,
                    item.name, item.goal, item.athleteType, item.distance, item.athleteId, item.points, points);
        } else if (row instanceof MilestonesItem) {
            MilestonesItem item = (MilestonesItem) row;
            ((PPChallengesMilestonesItemViewHolder) holder).setData(this, activity, item.name, item.date, item.teamName, item.imageUrl,
                    item.milestoneImageUrl, item.userId, item.objectId, item.objectTypeId, item.highFiveData, item.milestoneId);
        } else if (row instanceof ExecResultsSeeAllButton) {
            ((PPChallengesExecIndividualResultsSeeAllButtonViewHolder) holder).setData(activity, ((ExecResultsSeeAllButton) row).execId, fragmentManager);
        } else if (holder instanceof PPChallengesOfficeIndividualResultsHeaderViewHolder) {
            ((PPChallengesOfficeIndividualResultsHeaderViewHolder) holder).setData(((IndividualResultsHeader) row).title, null);
        } else if (holder instanceof PPChallengesExecIndividualResultsHeaderViewHolder) {
            ((PPChallengesExecIndividualResultsHeaderViewHolder) holder).setData(((IndividualResultsHeader) row).title, null);
        } else if (row instanceof OfficeOrTeamResultsItem) {
            OfficeOrTeamResultsItem item = (OfficeOrTeamResultsItem) row;
            // A row found in either team list follows the team toggle, and any other office or
            // team row follows the office toggle.
            boolean points = teamResults.contains(row) || teamPointsResults.contains(row) ? teamResultsPointsEnabled : officeResultsPointsEnabled;
            ((TextView) view.findViewById(R.id.ranking)).setText(String.valueOf(item.rank));
            ((TextView) view.findViewById(R.id.team_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.total_distance)).setText(points ? MeasureUtils.formatDistanceOneDecimal(item.points) + " pts"
                    : MeasureUtils.formatDistanceOneDecimal(item.distance) + unit
                    + (normalized ? (normalizedMilesActive ? " per active member" : " per member") : ""));
        } else if (row instanceof OverallStatsItem) {
            ((TextView) view.findViewById(R.id.stat1_label)).setText(((OverallStatsItem) row).title);
            ((TextView) view.findViewById(R.id.stat1)).setText(((OverallStatsItem) row).value);
        } else if (view.findViewById(R.id.see_all_button) != null) {
            // This check comes after every model class, so it matches rows bound to the see-all
            // layout. Their button opens the full office results in root_frame, and Back returns
            // here.
            view.findViewById(R.id.see_all_button).setOnClickListener(v ->
                    PPChallengesRootFragment.open(fragmentManager, new PPChallengesCompanySeeAllOfficeResultsFragment()));
        } else if (view.findViewById(R.id.header_text) != null) {
            // Section headers reach this branch because their shared layout has header_text.
            bindSectionHeader(view, row);
        }
    }

    /**
     * A section's title; the team, office and top-mover rankings get a points/distance toggle
     * when the company counts points.
     */
    private void bindSectionHeader(View view, Object row) {
        // Team titles gain a per member suffix when the header is normalized. Top movers and
        // milestones take their titles from string resources, and any other header class gets the
        // stats title.
        String title = row instanceof TeamResultsHeader ? ((TeamResultsHeader) row).title + (((TeamResultsHeader) row).isNormalized ? " (per member)" : "")
                : row instanceof OfficeResultsHeader ? ((OfficeResultsHeader) row).title
                : row instanceof OfficeOrTeamSeeAllResultsHeader ? ((OfficeOrTeamSeeAllResultsHeader) row).title
                : activity.getString(row instanceof TopMoversHeader ? R.string.leaderboard_top_movers_title
                : row instanceof MilestonesHeader ? R.string.leaderboard_milestones_title : R.string.leaderboard_stats_title);
        ((TextView) view.findViewById(R.id.header_text)).setText(title);
        // Milestones and stats have no second ordering, so they never get toggle buttons.
        boolean toggles = showPoints && !(row instanceof MilestonesHeader || row instanceof OverallStatsHeader);
        // Headers other than office and top movers, the see-all header included, use the team flag
        // and the team toggle.
        boolean points = row instanceof OfficeResultsHeader ? officeResultsPointsEnabled
                : row instanceof TopMoversHeader ? topMoversPointsEnabled : teamResultsPointsEnabled;
        Button pointsButton = view.findViewById(R.id.points_button);
        Button distanceButton = view.findViewById(R.id.distance_button);
        pointsButton.setVisibility(toggles ? View.VISIBLE : View.GONE);
        distanceButton.setVisibility(toggles ? View.VISIBLE : View.GONE);
        pointsButton.setSelected(points);
        distanceButton.setSelected(!points);
        View.OnClickListener toggle = v -> {
            // The header's position is looked up at click time because rows above it may have
            // moved since binding; the section's first row follows it directly.
            int first = list.indexOf(row) + 1;
            if (row instanceof OfficeResultsHeader) {
                toggleOfficeResults(v == pointsButton, first);
            } else if (row instanceof TopMoversHeader) {
                toggleTopMovers(v == pointsButton, first);
            } else {
                toggleTeamResults(v == pointsButton, first);
            }
            // The buttons are updated here as well because replaceRows rebinds only the rows, not
            // this header.
            pointsButton.setSelected(v == pointsButton);
            distanceButton.setSelected(v != pointsButton);
        };
        pointsButton.setOnClickListener(toggle);
        distanceButton.setOnClickListener(toggle);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
