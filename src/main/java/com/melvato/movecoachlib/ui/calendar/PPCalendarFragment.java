/*
 * Offers a schedule-adjustment menu as a dialog; the outer class only groups the nested dialog
 * fragment. Each menu row, in the order of the calendar_adjust_schedule_options array, opens
 * PPWebViewActivity with a URL built by formatting a RuncoachAPI template with the stored user's
 * id and a matching title.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.PPWebViewActivity;

public class PPCalendarFragment {

    /**
     * Dialog fragment whose dialog is a plain list; choosing a row starts the matching web page
     * and lets the dialog close.
     */
    public static class AdjustScheduleMenu extends DialogFragment {

        public static final String TAG = "AdjustScheduleMenu";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The value of which is the row's position in the array resource. Reordering that
            // array changes which page each row opens, and any position above 5 does nothing.
            builder.setItems(R.array.calendar_adjust_schedule_options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            // The recalculate template takes two format arguments: the user id and
                            // an empty string.
                            String url = String.format(RuncoachAPI.getRecalculateScheduleUrlNew(),
                                    SharedPrefs.getUser().userId, "");
                            // Only this option uses the shorter overload, which takes just the
                            // activity, URL and title.
                            PPWebViewActivity.startActivity(getActivity(), url,
                                    getString(R.string.recalculate_schedule));
                        }
                        break;
                        case 1: {
                            String url = String.format(RuncoachAPI.getRestartScheduleUrl(), SharedPrefs.getUser().userId);
                            // Options 1 to 5 all use the five-argument overload with true and
                            // false as the extra flags.
                            PPWebViewActivity.startActivity(getActivity(), url,
                                    getString(R.string.restart_schedule), true, false);
                        }
                        break;
                        case 2: {
                            String url = String.format(RuncoachAPI.getAddInactivityUrl(), SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), url,
                                    getString(R.string.inactivity_period), true, false);
                        }
                        break;
                        case 3: {
                            String url = String.format(RuncoachAPI.getAddGoalUrl(), SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), url,
                                    getString(R.string.add_edit_goal), true, false);
                        }
                        break;
                        case 4: {
                            String url = String.format(RuncoachAPI.getAddRaceUrl(), SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), url,
                                    getString(R.string.add_edit_race), true, false);
                        }
                        break;
                        case 5: {
                            // Position 5 opens the schedule-history URL under the
                            // change-preferences title.
                            String url = String.format(RuncoachAPI.getScheduleHistoryUrl(), SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(
                                    getActivity(), url, getString(R.string.change_preferences), true, false);
                        }
                        break;
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            // Tapping outside the list dismisses the dialog without taking any action.
            alertDialog.setCanceledOnTouchOutside(true);
            return alertDialog;
        }
    }
}
