/*
 * Drives the today screen: it inflates the page layout, keeps references to its row views, and
 * refetches coach data, page data and today's workouts on each resume or when the page becomes
 * visible. Coach and page data are fetched together on an IO thread. Each is pushed into its row
 * on the main thread as it arrives, and the loading overlay is hidden only after both have
 * produced a value. Today's workouts come from a separate stream that sets up the assignment row's
 * action button. All streams go into one CompositeSubscription, which is cleared when the fragment
 * pauses.
 */
package com.melvato.movecoachlib.ui.today;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.coach.CoachRepository;
import com.melvato.movecoachlib.repository.todayPage.TodayPageRepository;
import com.melvato.movecoachlib.repository.todayPage.TodayWorkoutRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPTodayFragment extends PPBaseFragment {
   private static final String TAG = "PPTodayFragment";

   private TodayPageRepository todayPageRepository = new TodayPageRepository();
   private CoachRepository coachRepository = new CoachRepository();
   private TodayWorkoutRepository todayWorkoutRepository = new TodayWorkoutRepository();

   private View loadingView;
   private View offlineView;
   private View leaderboardDivider;

   private TodayPageActivityView todayPageActivityView;
   private TodayPageActivityGraphView todayPageActivityGraphView;
   private TodayPageChallengeView todayPageChallengeView;
   private TodayPageMilestoneCarousel todayPageMilestoneCarousel;
   private TodayPageAssignmentView todayPageAssignmentView;
   private TodayPageCoachView todayPageCoachView;


   /**
    * Holds every live data stream. onPause clears it so no callback updates the views after the
    * fragment pauses, and clear (unlike unsubscribe) leaves it able to accept the streams added on
    * the next resume.
    */
   private CompositeSubscription dataSubscription = new CompositeSubscription();

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_today, container, false);

      loadingView = view.findViewById(R.id.today_loading_view);
      // The loading overlay appears as soon as the layout exists and stays up until refreshData
      // sees both coach and page data arrive.
      showLoading();

      offlineView = view.findViewById(R.id.today_offline_view);

      leaderboardDivider = view.findViewById(R.id.today_activity_challenge_divider);

      todayPageAssignmentView = (TodayPageAssignmentView) view.findViewById(R.id.today_assignment_row);
      todayPageActivityView = (TodayPageActivityView) view.findViewById(R.id.today_activity_row);
      todayPageActivityGraphView = (TodayPageActivityGraphView) view.findViewById(R.id.today_activity_graph_row);
      todayPageChallengeView = (TodayPageChallengeView) view.findViewById(R.id.today_challenge_row);
      todayPageMilestoneCarousel = (TodayPageMilestoneCarousel) view.findViewById(R.id.today_milestone_row);
      todayPageCoachView = (TodayPageCoachView) view.findViewById(R.id.today_coach_row);
      return view;
   }

   @Override
   public void onPause() {
      dataSubscription.clear();

      super.onPause();
   }

   private void updateView(TodayPageData data){
      todayPageActivityView.updateView(data);
      todayPageAssignmentView.updateView(data);

      // The graph row is refreshed only when there are points to plot; with null or empty data it
      // keeps whatever it last showed.
      if (data.activityGraphData.data != null && !data.activityGraphData.data.isEmpty()) {
         todayPageActivityGraphView.updateView(data);
      }

      // Only a flag value of exactly 1 shows the challenge row. The divider always follows the
      // row's visibility, so no stray separator is left when the row is hidden.
      if (data.pageFlags.showLeaderboard == 1) {
         leaderboardDivider.setVisibility(View.VISIBLE);
         todayPageChallengeView.setVisibility(View.VISIBLE);
         todayPageChallengeView.updateView(data);
      } else {
         todayPageChallengeView.setVisibility(View.GONE);
         leaderboardDivider.setVisibility(View.GONE);
      }

      todayPageMilestoneCarousel.updateView(data);

   }

   private void updateCoachView(Coach data){
      todayPageCoachView.updateView(data);
   }

   /**
    * Also hides the offline notice, so a later successful refresh clears an earlier failure.
    */
   private void hideLoading() {
      loadingView.setVisibility(View.GONE);
      offlineView.setVisibility(View.GONE);
   }

   private void showLoading() {
      loadingView.setVisibility(View.VISIBLE);
   }

   private void showOfflineView() {
      offlineView.setVisibility(View.VISIBLE);
   }

   @Override
   public void onResume() {
      super.onResume();

      refreshData();
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);

      // Refreshes only when the page becomes visible; becoming hidden starts nothing.
      if(isVisibleToUser) {
         refreshData();
      }
   }

   private void refreshData() {
      // Zip waits for one value from each source before emitting, so hideLoading runs only once
      // coach and page data have both arrived. An error in either source shows the offline view
      // instead. subscribeOn moves the repository work onto an IO thread.
      dataSubscription.add(
         Observable.zip(
               getCoachData(),
               getTodayPageData(),
               (coach, todayPageData) -> true
         )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                  result -> hideLoading(),
                  throwable -> { showOfflineView(); throwable.printStackTrace(); }
            )
      );

      getWorkoutForToday();
   }

   /**
    * The observeOn must come before doOnNext because the combined stream is subscribed on an IO
    * thread, and the row update has to run on the main thread.
    */
   private Observable<Coach> getCoachData() {
      return coachRepository.getCoach()
         .observeOn(AndroidSchedulers.mainThread())
         .doOnNext(this::updateCoachView)
      ;
   }

   private Observable<TodayPageData> getTodayPageData() {
      // As with the coach data, the switch to the main thread precedes doOnNext so updateView
      // touches the views on the main thread.
      return todayPageRepository.getTodayPageData()
         .observeOn(AndroidSchedulers.mainThread())
         .doOnNext(this::updateView)
      ;
   }

   private void getWorkoutForToday(){
      dataSubscription.add(
            todayWorkoutRepository.getTodayWorkoutData()
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(
                        this::handleTodayWorkout,
                        throwable -> showOfflineView()
                  )
      );
   }
   private void handleTodayWorkout(ArrayList<Workout> workouts){
      // If several workouts of one kind are present, the last one in the list wins: scheduled A,
      // completed B, scheduled C yields C and B. An empty list leaves both null, which hides the
      // button.
      ScheduledWorkout coachWorkout = null;
      CompletedWorkout completedWorkout = null;
      for(Workout workout : workouts){
         if(workout instanceof ScheduledWorkout)
            coachWorkout = (ScheduledWorkout) workout;
         if(workout instanceof CompletedWorkout)
            completedWorkout = (CompletedWorkout) workout;
      }

      todayPageAssignmentView.setupAssignmentButton(coachWorkout, completedWorkout);
   }
}
