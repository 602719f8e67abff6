/*
 * Uploads a completed workout through the old-API Retrofit service and emits the id the server
 * returns. One of three requests is chosen: a race update when the workout is a race and
 * raceUpload is set, a full upload for workouts created locally, and otherwise an update of notes
 * and rating only. Every successful HTTP response goes through handleResponse. It checks the
 * server status, tidies the local database row for locally created workouts and updates the
 * workout's id and flag. HTTP failures and network errors reach the subscriber as onError.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class UploadWorkout {
    private static final String TAG = "UploadWorkout";

    /**
     * Used only by handleResponse, to delete or reset the local row of a workout created locally.
     */
    private CompletedWorkoutRepository completedWorkoutRepository;

    public UploadWorkout() {
        completedWorkoutRepository = new CompletedWorkoutRepository();
    }

    /**
     * Deferred, so each subscription sends exactly one request. The result is a single value (the
     * server id, or null when the server reports failure) followed by completion, or an error.
     */
    public Observable<String> execute(final CompletedWorkout completedWorkout, final boolean raceUpload) {
        return Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                final AsyncSubject<String> async = AsyncSubject.create();

                RuncoachApiV2 service = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                // The race check comes first, so a locally created race with raceUpload set goes
                // to updateRace with its current id rather than to the full upload. With
                // raceUpload false, a race falls through to the other branches.
                if (completedWorkout.isRace() && raceUpload) {
                    Map<String, String> workoutMap = new HashMap<>();
                    workoutMap.put("goal_type", "0");
                    // totalDistance is divided by MeasureUtils.METERS_PER_MILE and sent as a
                    // decimal string.
                    workoutMap.put("totalDistance", String.valueOf(completedWorkout.totalDistance() / MeasureUtils.METERS_PER_MILE));
                    workoutMap.put("RaceSecs", String.valueOf(completedWorkout.totalSeconds()));
                    workoutMap.put("notes", completedWorkout.notes());
                    workoutMap.put("rating", String.valueOf(completedWorkout.rating()));
                    // The GPS and interval JSON are only added when their lists are non-empty;
                    // otherwise the keys are absent from the request.
                    if (completedWorkout.workoutPath().size() > 0) {
                        workoutMap.put("logGps", completedWorkout.workoutPathToJson().toString());
                    }
                    if (completedWorkout.resultHistory().size() > 0) {
                        workoutMap.put("logInt", completedWorkout.resultHistoryToJson().toString());
                    }

                    service.updateRace(workoutMap, completedWorkout.id()).subscribe(new Action1<Response<JsonObject>>() {
                        @Override
                        public void call(Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                handleResponse(async, response, completedWorkout);
                            } else {
                                async.onError(new Throwable("Error"));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            async.onError(throwable);
                        }
                    });
                } else if (completedWorkout.createdLocally()) {
                    // The full upload sends the date, type, distance, time, notes and rating but
                    // no id, since handleResponse takes the id from the server's reply.
                    Map<String, String> workoutMap = new HashMap<>();
                    workoutMap.put("logDate", completedWorkout.dateCompleted());
                    workoutMap.put("woid", completedWorkout.workoutType());
                    workoutMap.put("miles", String.valueOf(completedWorkout.totalDistance() / MeasureUtils.METERS_PER_MILE));
                    workoutMap.put("time", String.valueOf(completedWorkout.totalSeconds()));
                    workoutMap.put("notes", completedWorkout.notes());
                    workoutMap.put("rating", String.valueOf(completedWorkout.rating()));
                    if (completedWorkout.workoutPath().size() > 0) {
                        workoutMap.put("logGps", completedWorkout.workoutPathToJson().toString());
                    }
                    if (completedWorkout.resultHistory().size() > 0) {
                        workoutMap.put("logInt", completedWorkout.resultHistoryToJson().toString());
                    }

                    service.uploadWorkout(workoutMap).subscribe(new Action1<Response<JsonObject>>() {
                        @Override
                        public void call(Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                handleResponse(async, response, completedWorkout);
                            } else {
                                async.onError(new Throwable("Error"));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            async.onError(throwable);
                        }
                    });
                } else {
                    // For a workout the server already knows, only notes and rating are sent,
                    // keyed by its id.
                    Map<String, String> workoutMap = new HashMap<>();
                    workoutMap.put("notes", completedWorkout.notes());
                    workoutMap.put("rating", String.valueOf(completedWorkout.rating()));
                    service.updateWorkout(completedWorkout.id(), workoutMap)
                            .subscribe(new Action1<Response<JsonObject>>() {
                                          @Override
                                          public void call(Response<JsonObject> response) {
                                              if (response.isSuccessful()) {
                                                  handleResponse(async, response, completedWorkout);
                                              } else {
                                                  async.onError(new Throwable("Error"));
                                              }
                                          }
                                      },
                                    new Action1<Throwable>() {
                                          @Override
                                          public void call(Throwable throwable) {
                                              async.onError(throwable);
                                          }
                                      });
                }
                return async;
            }
        });
    }

    /**
     * Success needs both status "success" and a non-null "response" object. The local row is
     * deleted using the old local id parsed as a long before the id is replaced with the server's
     * logID, so this order must be kept. On any other reply, a locally created workout's upload
     * state goes back to NONE and null is emitted as a normal value, so subscribers must check for
     * null.
     */
    private void handleResponse(AsyncSubject<String> async, Response<JsonObject> response, CompletedWorkout completedWorkout) {
        SafeJsonObject uploadWorkoutResponse = new SafeJsonObject(response.body());
        String status = uploadWorkoutResponse.getString("status");
        SafeJsonObject sjsonResponse = uploadWorkoutResponse.getSafeJsonObject("response");
        if (status.equals("success") && sjsonResponse != null) {
            Log.d(TAG, "Workout successfully saved: " + sjsonResponse);
            if (completedWorkout.createdLocally()) {
                completedWorkoutRepository.deleteCompletedWorkout(Long.valueOf(completedWorkout.id()));
            }
            String id = sjsonResponse.getString("logID");
            // Clearing the flag and storing the server id sends later uploads of this object down
            // the update branch.
            completedWorkout.createdLocally(false);
            completedWorkout.id(id);
            async.onNext(id);
            async.onCompleted();
        } else {
            if (completedWorkout.createdLocally()) {
                completedWorkoutRepository.setCompletedWorkoutUploadState(Long.valueOf(completedWorkout.id()), CompletedWorkoutRepository.UploadState.NONE);
            }
            async.onNext(null);
            async.onCompleted();
        }
    }
}
