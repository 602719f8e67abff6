/*
 * Lets the user pick run, walk or cycle and start an unplanned workout. One selection code,
 * mSelected, drives each button's and label's selected state, the workout title and the free
 * ScheduledWorkout that Go hands to RunActivity; setSelected keeps these in step. The default
 * choice comes from the stored user's athlete type, and a saved choice replaces it after
 * recreation. Taps also recolor the three icon tints. It is launched as an activity through the
 * static startActivity.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.util.CustomTypefaceSpan;
import com.melvato.movecoachlib.util.FontManager;

public class PPFreeMoveFragment extends AppCompatActivity {

    /**
     * Bound by ButterKnife.bind in onCreate; every bound field is null before that call.
     */
    @BindView(436)
    public ImageButton mCycleButton;

    @BindView(437)
    public TextView mCycleLabel;

    @BindView(535)
    public TextView text;

    @BindView(534)
    public Button goButton;

    @BindView(536)
    public TextView title;

    @BindView(998)
    public ImageButton mWalkButton;

    @BindView(999)
    public TextView mWalkLabel;

    @BindView(798)
    public ImageButton mRunButton;

    @BindView(799)
    public TextView mRunLabel;


    /**
     * Selection codes; mSelected starts at 0, which matches none, until setSelected runs.
     */
    private static final int SELECTED_RUN = 1;
    private static final int SELECTED_WALK = 2;
    private static final int SELECTED_CYCLE = 3;

    private static final String STATE_SELECTED = "STATE_SELECTED";

    /**
     * Written to STATE_SELECTED so a recreated screen keeps the user's choice.
     */
    private int mSelected = 0;

    /**
     * Rebuilt by each setSelected, so it matches mSelected whenever Go is pressed.
     */
    private ScheduledWorkout scheduledWorkoutToStart;

    private String titleToUseForWorkout = "Free Move";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackActionTaken.execute("freeWorkout");

        setContentView(R.layout.fragment_ppfree_move);
        // Must come before any bound field is used below.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);


        // The built-in title is hidden, so this view shows fixed text.
        TextView tView = (TextView) toolbar.findViewById(R.id.title);
        tView.setText("Start Workout");



        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        FontManager.setTypeface(title, R.font.free_workout);

        FontManager.setTypeface(mRunLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mWalkLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mCycleLabel, FontManager.OPENSANS_BOLD);

        FontManager.setTypeface(goButton, FontManager.OPENSANS_BOLD);

        // Styles whatever text the layout gives, once per creation, before any selection is made.
        highlightGoText();

        // Runs before any tap, so scheduledWorkoutToStart is set before Go can be pressed. It sets
        // the selected state only, which the layout's tint shows until a tap sets the tints.
        selectDefaultWorkoutType();
        // After recreation, such as a rotation, the user's choice replaces the default.
        if (savedInstanceState != null) {
            setSelected(savedInstanceState.getInt(STATE_SELECTED, mSelected));
        }

        // Each tap tints its own icon with the pressed color and the other two with the unpressed
        // color, then records the choice through setSelected.
        mRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRunButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_pressed)));

                mWalkButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                mCycleButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                setSelected(SELECTED_RUN);
            }
        });

        mWalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWalkButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_pressed)));
                mRunButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                mCycleButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                setSelected(SELECTED_WALK);
            }
        });

        mCycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCycleButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_pressed)));
                mWalkButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                mRunButton.setImageTintList( ColorStateList.valueOf(
                        getResources().getColor(R.color.free_workout_button_unpressed)));
                setSelected(SELECTED_CYCLE);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the user's choice instead of the profile default.
        outState.putInt(STATE_SELECTED, mSelected);
    }

    @OnClick(534)
    public void onGoButtonClick(Button button) {
        // Starts the workout built for the current selection, then finishes so back does not
        // return here.
        RunActivity.startActivity(this, scheduledWorkoutToStart

        );
        finish();
    }

    private void selectDefaultWorkoutType() {
        // The stored user's athleteType picks the default: Walker selects walk, Cyclist selects
        // cycle, and any other value, such as Runner, selects run.
        UserProfile user = SharedPrefs.getUser();
        int type;
        if(user.athleteType.equals("Walker")){
            type = SELECTED_WALK;
        } else if(user.athleteType.equals("Cyclist")){
            type = SELECTED_CYCLE;
        } else {
            type = SELECTED_RUN;
        }
        setSelected(type);
    }

    private void highlightGoText() {
        // The whole text gets the regular face, then the first GO gets the bold face and the
        // free_workout_go color; for a text such as Tap GO now, index is 4 and both spans cover 4
        // to 6.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text.getText().toString());


        Typeface typeface = FontManager.getTypeface(FontManager.OPENSANS_REGULAR);
        ssb.setSpan(new CustomTypefaceSpan("", typeface), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Look for GO
        int index = text.getText().toString().indexOf("GO");

        // GO should be bold and orange
        Typeface boldTypeface = FontManager.getTypeface(FontManager.OPENSANS_BOLD);
        ssb.setSpan(new CustomTypefaceSpan("", boldTypeface), index, index + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.free_workout_go)), index, index + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        text.setText(ssb);
    }

    /**
     * The only writer of mSelected; exactly the matching button and label are marked selected, and
     * the rest are cleared.
     */
    private void setSelected(int selected) {
        mSelected = selected;

        mRunButton.setSelected(selected == SELECTED_RUN);
        mRunLabel.setSelected(selected == SELECTED_RUN);

        mWalkButton.setSelected(selected == SELECTED_WALK);
        mWalkLabel.setSelected(selected == SELECTED_WALK);

        mCycleButton.setSelected(selected == SELECTED_CYCLE);
        mCycleLabel.setSelected(selected == SELECTED_CYCLE);

        // A code outside the three leaves athleteType empty and the title unchanged, yet still
        // builds a free workout from the empty type.
        String athleteType = "";

        if(mSelected == SELECTED_RUN){
            titleToUseForWorkout = "FREE RUN";
            athleteType = "Runner";
        } else if(mSelected == SELECTED_WALK) {
            titleToUseForWorkout = "FREE WALK";
            athleteType = "Walker";
        } else if(mSelected == SELECTED_CYCLE){
            titleToUseForWorkout = "FREE BIKE";
            athleteType = "Cyclist";
        }

        // The last choice made is the workout Go starts.
        scheduledWorkoutToStart = ScheduledWorkout.createFreeWorkout(athleteType);
    }

    /**
     * Opens this screen from any context without extras.
     */
    public static void startActivity(Context context){
        context.startActivity(new Intent(context, PPFreeMoveFragment.class));
    }
}
