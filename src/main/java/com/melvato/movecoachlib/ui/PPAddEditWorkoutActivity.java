/*
 * Hosts the web add or edit workout form. Static starters put date, status, activity and workout
 * id into the intent, and onCreate reads them back, places a PPAddEditWorkoutFragment under
 * FRAG_TAG and picks the toolbar title from status and activity. The save item asks that fragment
 * to run the page's save script. The page's callback then ends in onWebViewSave, which syncs
 * deleted workouts, returns RESULT_OK and closes.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.repository.SyncDeletedWorkouts;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.util.FontManager;

public class PPAddEditWorkoutActivity extends AppCompatActivity {

    /**
     * Activity values sent as EXTRA_ACTIVITY and passed into the page URL; for the title only
     * crosstrain and default are special, and others show as given.
     */
    public static final String ACTIVITY_CLASS =     "class";
    public static final String ACTIVITY_RUN =       "run";
    public static final String ACTIVITY_CYCLE =     "cycle";
    public static final String ACTIVITY_WALK =      "walk";
    public static final String ACTIVITY_SWIM =      "swim";
    public static final String ACTIVITY_CROSSTRAIN ="crosstrain";
    public static final String ACTIVITY_DEFAULT =   "default";

    public static final String STATUS_ADD   = "add";    // add workout
    public static final String STATUS_EDIT  = "edit";   // edit existing workout

    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_WORKOUT_ID = "id";

    /**
     * Used only by startActivityForEditWithResult; onWebViewSave sets RESULT_OK before finishing,
     * so that caller gets a result after a save.
     */
    public static final int REQUEST_CODE = 111;

    /**
     * Lets the save menu action find the form fragment added in onCreate.
     */
    private static final String FRAG_TAG = "FRAG_TAG";

    private static final String TAG = PPAddEditWorkoutActivity.class.getSimpleName();

    private SyncDeletedWorkouts syncDeletedWorkouts;

    public PPAddEditWorkoutActivity() {
        this.syncDeletedWorkouts = new SyncDeletedWorkouts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including recreation after a configuration change.
        TrackActionTaken.execute("logWorkout");

        setContentView(R.layout.activity_pplayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // Status has no default; every starter here sets it, and any value other than add gets the
        // edit title.
        String status = bundle.getString(EXTRA_STATUS);
        // Missing extras become empty strings for the fragment and URL; add launches carry no
        // workout id, and edit launches carry no activity.
        String activity = bundle.getString(EXTRA_ACTIVITY, "");
        String date = bundle.getString(EXTRA_DATE, "");
        String workoutPlanId = bundle.getString(EXTRA_WORKOUT_ID, "");

        // replace keeps a single form fragment under FRAG_TAG; commitAllowingStateLoss commits
        // even after state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PPAddEditWorkoutFragment.newInstance(date, status, activity, workoutPlanId), FRAG_TAG)
                .commitAllowingStateLoss();

        ab.setDisplayShowTitleEnabled(false);
        String title;
        if (STATUS_ADD.equals(status)) {
            // The raw activity value is the title text, except crosstrain, which uses a string
            // resource; e.g. run gives add_workout_title formatted with run, while an empty value
            // or default gives the generic add title.
            String activityName = activity;
            if (activity.equals(ACTIVITY_CROSSTRAIN)) {
                activityName = getString(R.string.log_crosstrain);
            }
            if(activity.length() > 0 && !activity.equals(ACTIVITY_DEFAULT)){
                title = getString(R.string.add_workout_title, activityName);
            } else {
                title = getString(R.string.add_workout_title_default);
            }

        } else {
            title = getString(R.string.edit_workout_title);
        }
        // The built-in title is hidden, so this view shows it.
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ppsave_btn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // The page does the saving; finishing waits for the page to call back into
            // onWebViewSave, so this branch only triggers it.
            PPAddEditWorkoutFragment fragment = (PPAddEditWorkoutFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
            if(fragment != null){
                fragment.saveWebView();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called via the fragment's closeWebView; overridePendingTransition follows finish so the
     * slide applies to this exit.
     */
    public void onWebViewSave(){
        syncDeletedWorkouts.execute();
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
  }



    /**
     * An empty activity leads to the generic add title.
     */
    public static void startActivityForAdd(Context context, String date){
        startActivityForAdd(context, date, "");
    }

    public static void startActivityForAdd(Context context, String date, String activity){
        Intent intent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        intent.putExtra(EXTRA_DATE, date);
        intent.putExtra(EXTRA_STATUS, STATUS_ADD);
        intent.putExtra(EXTRA_ACTIVITY, activity);
        context.startActivity(intent);
    }

    public static void startActivityForEdit(Context context, String date, String workoutPlanId){
        Intent intent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        intent.putExtra(EXTRA_DATE, date);
        intent.putExtra(EXTRA_STATUS, STATUS_EDIT);
        intent.putExtra(EXTRA_WORKOUT_ID, workoutPlanId);
        context.startActivity(intent);
    }

    public static void startActivityForEditWithResult(Activity context, String date, String workoutPlanId){
        Intent intent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        intent.putExtra(EXTRA_DATE, date);
        intent.putExtra(EXTRA_STATUS, STATUS_EDIT);
        intent.putExtra(EXTRA_WORKOUT_ID, workoutPlanId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

}
