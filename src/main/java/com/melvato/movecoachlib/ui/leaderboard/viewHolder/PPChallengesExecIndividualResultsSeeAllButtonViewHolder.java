/*
 * Binds a "see all" button for one exec. Once setData has run, a click replaces the contents of
 * root_frame with a new full-results fragment built from the exec id. The transaction goes on the
 * back stack, so pressing back returns to the previous screen.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesExecIndividualResultsSeeAllButtonViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesExecIndividualResultsSeeAllButtonViewHolder.class.getSimpleName();

    private Button button;

    public PPChallengesExecIndividualResultsSeeAllButtonViewHolder(View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.see_all_button);

        FontManager.setTypeface(button, FontManager.OPENSANS_SEMIBOLD);
    }

    /**
     * The button does nothing until this is called. The listener captures execId and fm, and a
     * later bind replaces the earlier listener.
     */
    public void setData(Context context, final String execId, final FragmentManager fm) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The back-stack entry has no name; it lets back pop the results fragment and
                // restore what root_frame showed before.
                ft.addToBackStack(null);
                ft.replace(R.id.root_frame, PPChallengesExecSeeAllIndividualResultsFragment.newInstance(execId), TAG);
                ft.commit();
            }
        });
    }
}
