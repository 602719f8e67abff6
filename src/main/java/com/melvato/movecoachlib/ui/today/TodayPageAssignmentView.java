/*
 * Assignment row of the today screen. Its header's title, subtitle, caret and click action depend
 * on the page flags. Below it sit an expandable panel with the workout's assignment, warm-up and
 * cool-down text, a video icon and an action button. updateView fills the header and panel from
 * page data. setupAssignmentButton, fed from a separate workout stream, sets up the button and
 * stores the completed workout that the completed-state header click reads later. Because that
 * field is read only when the header is clicked, the two calls may arrive in either order.
 */
package com.melvato.movecoachlib.ui.today;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.R2;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.YoutubeActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.FontManager;

import javax.annotation.Nullable;

public class TodayPageAssignmentView extends LinearLayout{
   private static final String TAG = "TodayPageAssignmentView";

   /**
    * Bound by ButterKnife in the constructor rather than looked up by id like the other views.
    */
   @BindView(R2.id.today_assignment_button) public Button assignmentButton;

   private TextView caret;
   private TextView title;
   private TextView subtitle;
   private TextView headerTitle;
   private TextView headerIcon;
   private ImageView youtubeIcon;

   private TextView warmUpText;
   private TextView warmUpTitle;
   private TextView coolDownTitle;
   private TextView coolDownText;
   private TextView assignmentTitle;
   private TextView assignmentText;

   private View headerContainer;
   private View assignmentContainer;

   /**
    * Set by setupAssignmentButton and read at click time by the completed-state header listener;
    * while it is null, that click opens the workout summary.
    */
   @Nullable
   private CompletedWorkout completedWorkout;

   public TodayPageAssignmentView(Context context) {
      this(context, null);
   }

   public TodayPageAssignmentView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public TodayPageAssignmentView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      View view = View.inflate(getContext(), R.layout.today_assignment_row_view, this);
      // Inflating with this as root returns this view, so binding it fills assignmentButton. The
      // binding must happen before the typeface is applied to that button below.
      ButterKnife.bind(view);

      caret = (TextView) view.findViewById(R.id.today_assignment_caret);
      title = (TextView) view.findViewById(R.id.today_assignment_title);
      subtitle = (TextView) view.findViewById(R.id.today_assignment_subtitle);
      headerTitle = (TextView) view.findViewById(R.id.today_assignment_header_title);
      headerIcon = (TextView) view.findViewById(R.id.today_assignment_icon);
      youtubeIcon = (ImageView) view.findViewById(R.id.youtube_icon);

      warmUpText = (TextView) view.findViewById(R.id.today_assignment_assignment_warmup_text);
      warmUpTitle = (TextView) view.findViewById(R.id.today_assignment_assignment_warmup_title);
      coolDownTitle = (TextView) view.findViewById(R.id.today_assignment_assignment_cooldown_title);
      coolDownText = (TextView) view.findViewById(R.id.today_assignment_assignment_cooldown_text);
      assignmentTitle = (TextView) view.findViewById(R.id.today_assignment_assignment_title);
      assignmentText = (TextView) view.findViewById(R.id.today_assignment_assignment_text);

      headerContainer = view.findViewById(R.id.today_assignment_header_container);
      assignmentContainer = view.findViewById(R.id.today_assignment_assignment_layout);


      FontManager.setTypeface(caret, FontManager.FONTAWESOME);
      FontManager.setTypeface(title, R.font.today_page_assignment);
      FontManager.setTypeface(subtitle, R.font.today_page_assignment_subtitle);
      FontManager.setTypeface(headerTitle, R.font.today_page_subheader);
      FontManager.setTypeface(headerIcon, FontManager.FONTAWESOME);

      FontManager.setTypeface(warmUpTitle, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(warmUpText, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(coolDownTitle, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(coolDownText, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(assignmentTitle, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(assignmentText, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(assignmentButton, FontManager.OPENSANS_BOLD);

   }


   public void updateView(final TodayPageData todayPageData){
      setCaretRight();
      // Collapse on every update so the container and caret start out matching. The assignment
      // branch then switches the caret to the down arrow, and sets the subtitle and video icon.
      assignmentContainer.setVisibility(View.GONE);
      subtitle.setVisibility(VISIBLE);
      youtubeIcon.setVisibility(GONE);

      // The flags are tested in order: a new-goal prompt wins over a completed day, and anything
      // else shows the scheduled assignment. Each branch replaces the header click listener, so
      // only the latest state's action is active.
      if (todayPageData.pageFlags.showNewGoal == 1) {
         title.setText(getResources().getString(R.string.today_no_goal_title));
         title.setTextColor(getResources().getColor(R.color.today_page_assignment_new_goal));
         title.invalidate();

         subtitle.setText(todayPageData.noGoalMessage);

         setCaretRight();

         headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String rawUrl = RuncoachAPI.getAddGoalUrl();
               // The add-goal URL is a format template filled with the stored user's id.
               String url = String.format(rawUrl, SharedPrefs.getUser().userId);
               String title = getContext().getString(R.string.set_goal_button);
               PPWebViewActivity.startActivity(getContext(), url, title, true, false);
            }
         });
      } else if (todayPageData.pageFlags.completed == 1) {
         title.setText("COMPLETED");
         title.setTextColor(getResources().getColor(R.color.today_page_assignment_completed));

         subtitle.setText(todayPageData.assignment.name);

         setCaretRight();

         headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Races open the web edit form, built from the user id and the completed workout's
               // id. Anything else, including a completed workout not yet delivered, opens the
               // summary for the page's completed value.
               if (completedWorkout != null && completedWorkout.isRace()) {
                  String rawUrl = RuncoachAPI.getEditRaceUrl();
                  String url = String.format(rawUrl, SharedPrefs.getUser().userId, completedWorkout.id());
                  String title = getContext().getString(R.string.edit_race);
                  PPWebViewActivity.startActivity(getContext(), url, title, true, false);
               } else {
                  WorkoutSummaryActivity.startWorkoutSummary(getContext(), String.valueOf(todayPageData.completed), true, false);
               }
            }
         });

      } else {
         title.setText(todayPageData.assignment.name);
         title.setTextColor(getResources().getColor(R.color.today_page_assignment_workout));

         // Empty or null display text hides the subtitle rather than leaving a blank line.
         if (!TextUtils.isEmpty(todayPageData.assignment.workoutDisplay)) {
            subtitle.setVisibility(VISIBLE);
            subtitle.setText(todayPageData.assignment.workoutDisplay);
         } else {
            subtitle.setVisibility(GONE);
         }

         setCaretDown();

         headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The panel's visibility is the toggle state. Collapsed expands with an up caret
               // and records the action; expanded collapses with a down caret. INVISIBLE matches
               // neither case and does nothing.
               switch (assignmentContainer.getVisibility()) {
                  case View.GONE:
                     setCaretUp();
                     assignmentContainer.setVisibility(VISIBLE);

                     TrackActionTaken.execute("expandTodayAssignment");

                     break;
                  case View.VISIBLE:
                     setCaretDown();
                     assignmentContainer.setVisibility(View.GONE);

                     break;
                  default:
                     break;
               }

            }
         });

         //configure youtube icon click
         if (!TextUtils.isEmpty(todayPageData.assignment.workout.video)) {
            youtubeIcon.setVisibility(VISIBLE);
            youtubeIcon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  YoutubeActivity.startActivity(getContext(), todayPageData.assignment.workout.video);
               }
            });
         } else {
            youtubeIcon.setVisibility(GONE);
         }

         //build out the assignment text bubble
         if (!TextUtils.isEmpty(todayPageData.assignment.workout.assignment)) {
            // Each text block and its title are shown or hidden as a pair, so a missing part
            // leaves no orphan heading.
            assignmentText.setText(todayPageData.assignment.workout.assignment);
            assignmentText.setVisibility(VISIBLE);
            assignmentTitle.setVisibility(VISIBLE);
         } else {
            assignmentTitle.setVisibility(GONE);
            assignmentText.setVisibility(GONE);
         }

         if (!TextUtils.isEmpty(todayPageData.assignment.workout.warmUp)) {
            warmUpText.setText(todayPageData.assignment.workout.warmUp);
            warmUpText.setVisibility(VISIBLE);
            warmUpTitle.setVisibility(VISIBLE);
         } else {
            warmUpText.setVisibility(GONE);
            warmUpTitle.setVisibility(GONE);
         }

         if (!TextUtils.isEmpty(todayPageData.assignment.workout.coolDown)) {
            coolDownText.setText(todayPageData.assignment.workout.coolDown);
            coolDownText.setVisibility(VISIBLE);
            coolDownTitle.setVisibility(VISIBLE);
         } else {
            coolDownText.setVisibility(GONE);
            coolDownTitle.setVisibility(GONE);
         }
      }
   }

   /**
    * The caret shows the row state: right for rows that navigate, down for a collapsed panel, up
    * for an expanded one. Each setter reapplies the icon font together with the new glyph.
    */
   public void setCaretUp() {
      caret.setText(R.string.fa_top_caret);
      FontManager.setTypeface(caret, FontManager.FONTAWESOME);
   }

   public void setCaretDown() {
      caret.setText(R.string.fa_bottom_caret);
      FontManager.setTypeface(caret, FontManager.FONTAWESOME);
   }

   public void setCaretRight() {
      caret.setText(R.string.fa_right_caret);
      FontManager.setTypeface(caret, FontManager.FONTAWESOME);
   }

   public void setTitle(String title) {
      this.title.setText(title);
   }

   /**
    * The completed workout is stored before any early return, so the header's race check sees the
    * latest value even when no workout is scheduled. Actions are checked in the order hide, go,
    * log; a null workout, or one matching none of them, hides the button.
    */
   public void setupAssignmentButton(@Nullable ScheduledWorkout coachWorkout, @Nullable CompletedWorkout completedWorkout) {
      this.completedWorkout = completedWorkout;
      if (coachWorkout == null) {
         assignmentButton.setVisibility(GONE);
         return;
      }

      if (coachWorkout.workoutActionHide()) {
         assignmentButton.setVisibility(GONE);
      } else if (coachWorkout.workoutActionGo()) {
         assignmentButton.setVisibility(VISIBLE);
         assignmentButton.setText("Start");
         // The lambda captures the workout passed in this call, so the button starts a run for
         // that workout until the next call replaces the listener.
         assignmentButton.setOnClickListener(view -> RunActivity.startActivity(getContext(), coachWorkout));
      } else if (coachWorkout.workoutActionLog()) {
         assignmentButton.setVisibility(VISIBLE);
         assignmentButton.setText("Log Workout");
         // Opens the add form prefilled with the workout's scheduled date.
         assignmentButton.setOnClickListener(view -> PPAddEditWorkoutActivity.startActivityForAdd(
               getContext(),
               coachWorkout.dateScheduled(),
               "default"
         ));
      } else {
         assignmentButton.setVisibility(GONE);
      }
   }
}
