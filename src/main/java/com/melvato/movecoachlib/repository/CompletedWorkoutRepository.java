/*
 * Keeps completed workouts in a local SQLite table and reads them back by id, date range, recency
 * or upload state. Each row holds the workout's dehydrated JSON plus columns used for filtering
 * and ordering: upload state, scheduled flag, refresh time and completion date in epoch millis.
 * Inserts, updates and the live queries go through the shared BriteDatabase db, so createQuery
 * streams on this table re-emit after those writes. The synchronous reads and the deletes use the
 * plain SQLiteDatabase from the helper. Every read rebuilds a workout with hydrate() on the stored
 * JSON, and most then copy the refresh time back from its column.
 */
package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melvato.movecoachlib.RuncoachDatabase;
import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.util.Log;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class CompletedWorkoutRepository {
	private static final String TAG = CompletedWorkoutRepository.class.getSimpleName();

	/**
	 * Stored with toString(), which is the constant's name, and matched as text in queries, so
	 * renaming a constant stops existing rows from matching.
	 */
	public enum UploadState { NONE, ACTIVE, SUCCESS, FETCHED }

	public static final String COMPLETED_WORKOUT_TABLE = "completed_workouts";
	public static final String COLUMN_CW_ID = "cw_id";
	public static final String COLUMN_CW_JSON = "cw_json";
	public static final String COLUMN_CW_UPLOAD_STATE = "cw_upload_state";
	public static final String COLUMN_WAS_SCHEDULED = "was_scheduled";
	public static final String COLUMN_REFRESHED_DATE_MILLIS = "refreshed_date_millis";
	public static final String COLUMN_CW_DATE = "cw_date";

	private RuncoachDatabase dbHelper;
	/**
	 * Writable handle used by the synchronous reads and the deletes; SqlBrite notifies only for
	 * writes made through a BriteDatabase, so changes made here do not re-run createQuery streams.
	 */
	private SQLiteDatabase database;
	private String[] allColumns = { COLUMN_CW_ID, COLUMN_CW_JSON, COLUMN_CW_UPLOAD_STATE, COLUMN_WAS_SCHEDULED, COLUMN_REFRESHED_DATE_MILLIS, COLUMN_CW_DATE };
	
	private SqlBrite sqlBrite = SqlBrite.create();
	/**
	 * Shared BriteDatabase; inserts, updates and the batch transaction go through it, so the live
	 * queries on completed_workouts re-run after those writes.
	 */
	private BriteDatabase db = SqlBriteSingleton.getInstance().getDb();
	
	public CompletedWorkoutRepository() {
		dbHelper = RuncoachDatabase.getHelper();
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Inserts each workout as FETCHED in one transaction and returns the row ids in list order.
	 * storeCompletedWorkout catches SQLiteException, so a failed insert leaves -1 in that slot and
	 * the batch still commits. An empty list returns an empty array.
	 */
	public long[] storeCompletedWorkouts(List<CompletedWorkout> completedWorkoutList) {
		long[] ids = new long[completedWorkoutList.size()];
		int i = 0;

		// The inserts in storeCompletedWorkout join this transaction because they use the same db
		// on the same thread, and SqlBrite sends one notification when the transaction ends.
		BriteDatabase.Transaction transaction = db.newTransaction();
		try {
			for (CompletedWorkout cw : completedWorkoutList) {
				cw.mDehydratedWorkoutPath = "";
				ids[i] = storeCompletedWorkout(cw, UploadState.FETCHED);
				i++;
			}
			// The transaction commits only if markSuccessful() runs before end(); end() alone rolls
			// it back, as when a workout's date does not parse.
			transaction.markSuccessful();
		} finally {
			transaction.end();
		}

		return ids;
	}

	/**
	 * Writes one row with CONFLICT_REPLACE, so a workout whose cw_id already exists replaces the
	 * old row instead of failing. Returns the row id from insert, or -1 when SQLiteException is
	 * caught and logged. A dateCompleted that DateTime.parse cannot read throws out of this method
	 * uncaught.
	 */
	public long storeCompletedWorkout(CompletedWorkout completedWorkout, UploadState uploadState) {
		completedWorkout.mDehydratedWorkoutPath = "";

		ContentValues values = new ContentValues();
		values.put(COLUMN_CW_JSON, completedWorkout.dehydrate().toString());
		values.put(COLUMN_CW_UPLOAD_STATE, uploadState.toString());
		values.put(COLUMN_REFRESHED_DATE_MILLIS, completedWorkout.getmRefreshedDate());
		// Completion date is kept as epoch millis so that BETWEEN and ORDER BY compare plain
		// numbers.
		values.put(COLUMN_CW_DATE, DateTime.parse(completedWorkout.dateCompleted()).getMillis());
		values.put(COLUMN_WAS_SCHEDULED, completedWorkout.assignmentCompleted());
		
		// With a null or empty id, cw_id is left out of the values, and its value is left to the
		// table definition.
		if (completedWorkout.id() != null && !completedWorkout.id().equals("")) {
			values.put(COLUMN_CW_ID, completedWorkout.id());
		}
		
		long insertId = -1;
		try {
			insertId = db.insert(COMPLETED_WORKOUT_TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(TAG, "Error inserting CompletedWorkout in db: " + e.getMessage());
		}
		
		return insertId;
	}
	
	/**
	 * Rewrites every stored column of the row whose cw_id equals workoutId. If the workout's own
	 * id is non-empty it is written to cw_id too, so workoutId 5 with id "9" moves that row to
	 * cw_id 9. When no row matches, nothing changes and nothing is reported.
	 */
	public void updateCompletedWorkout(long workoutId, CompletedWorkout completedWorkout, UploadState uploadState) {
		android.util.Log.i(TAG, "UPDATE completed workout");
		ContentValues values = new ContentValues();
		values.put(COLUMN_CW_JSON, completedWorkout.dehydrate().toString());
		values.put(COLUMN_CW_UPLOAD_STATE, uploadState.toString());
		values.put(COLUMN_REFRESHED_DATE_MILLIS, completedWorkout.getmRefreshedDate());
		values.put(COLUMN_CW_DATE, DateTime.parse(completedWorkout.dateCompleted()).getMillis());
		values.put(COLUMN_WAS_SCHEDULED, completedWorkout.assignmentCompleted());

		if (completedWorkout.id() != null && !completedWorkout.id().equals("")) {
			values.put(COLUMN_CW_ID, completedWorkout.id());
		}

		try {
			db.update(COMPLETED_WORKOUT_TABLE, values, COLUMN_CW_ID + " = ?", String.valueOf(workoutId));
		} catch (SQLiteException e) {
			Log.e(TAG, "Error updating CompletedWorkout in db: " + e.getMessage());
		}
	}
	
	/**
	 * Returns null when no row has that cw_id, when its JSON does not parse, or when the query
	 * throws SQLiteException. Unlike the list reads, it also sets the workout's id from the cw_id
	 * column, converted to a string.
	 */
	public CompletedWorkout getCompletedWorkout(long workoutId) {
		CompletedWorkout completedWorkout = null;
		try {
			Cursor cursor = database.query(COMPLETED_WORKOUT_TABLE, null, COLUMN_CW_ID + " = ?", new String[] { String.valueOf(workoutId) }, null, null, null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				try {
					String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
					JSONObject jsonObject = new JSONObject(json);
					completedWorkout = CompletedWorkout.hydrate(jsonObject);
					completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
					completedWorkout.id(String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_CW_ID))));
				} catch (JSONException e) {
					Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
				}
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "Error fetching CompletedWorkout from db: " + e.getMessage());
		}
		return completedWorkout;
	}

    /**
     * Returns workouts of any upload state whose cw_date lies in the range, with both ends
     * included by BETWEEN, in ascending cw_id order. The JSONException catch sits outside the
     * loop, so one unparsable row ends the read: with rows 1, 2 and a bad row 3, the list holds
     * rows 1 and 2.
     */
    public ArrayList<CompletedWorkout> getAllCompletedWorkoutsBetweenDates(DateTime fromDate, DateTime toDate) {
        ArrayList<CompletedWorkout> fetchedCompletedWorkouts = new ArrayList<CompletedWorkout>();

        try {
            // The bounds come from getMillis() as longs, so concatenating them gives plain numeric
            // literals.
            String sql = "SELECT * FROM " + COMPLETED_WORKOUT_TABLE + " WHERE " + COLUMN_CW_DATE + " BETWEEN " + fromDate.getMillis() + " AND " + toDate.getMillis() + " ORDER BY " + COLUMN_CW_ID + " ASC";
            Cursor cursor = database.rawQuery(sql, new String[]{});
            try {
                // On an empty cursor moveToFirst leaves it past the end, so the loop never runs
                // and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                    JSONObject jsonObject = new JSONObject(json);
                    CompletedWorkout completedWorkout = CompletedWorkout.hydrate(jsonObject);
                    completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                    fetchedCompletedWorkouts.add(completedWorkout);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
        }

        return fetchedCompletedWorkouts;
    }

    /**
     * Returns up to n workouts, newest cw_date first, with the higher cw_id first among equal
     * dates; n = 3 over five rows gives the three latest. In SQLite a negative LIMIT means no
     * limit and LIMIT 0 returns no rows. As in the range read, a row with bad JSON stops the loop
     * and keeps the rows already read.
     */
    public ArrayList<CompletedWorkout> getLastNCompletedWorkouts(int n) {
		ArrayList<CompletedWorkout> fetchedCompletedWorkouts = new ArrayList<CompletedWorkout>();
		
		try {
			String sql = "SELECT * FROM " + COMPLETED_WORKOUT_TABLE + " ORDER BY " + COLUMN_CW_DATE + " DESC" + ", " + COLUMN_CW_ID + " DESC" + " LIMIT " + n;
			Cursor cursor = database.rawQuery(sql, new String[]{});
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
					JSONObject jsonObject = new JSONObject(json);
					CompletedWorkout completedWorkout = CompletedWorkout.hydrate(jsonObject);
					completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
					fetchedCompletedWorkouts.add(completedWorkout);
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
		}
		
		return fetchedCompletedWorkouts;
	}

	/**
	 * Same query as getLastNCompletedWorkouts, but live: createQuery re-runs it and emits a new
	 * list after each write to the table through db. A row whose JSON fails to parse becomes a
	 * null entry in the list. RxJavaInterop converts the RxJava 1 Observable into an RxJava 2
	 * Flowable.
	 */
	public Flowable<List<CompletedWorkout>> rXgetLastNCompletedWorkouts(int n) {
		String sql = "SELECT * FROM " + COMPLETED_WORKOUT_TABLE + " ORDER BY " + COLUMN_CW_DATE + " DESC" + ", " + COLUMN_CW_ID + " DESC" + " LIMIT " + n;
		Observable<List<CompletedWorkout>> ret = db.createQuery(COMPLETED_WORKOUT_TABLE, sql)
				.mapToList(cursor -> {
					String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(json);
					} catch (JSONException e) {
						return null;
					}
					return CompletedWorkout.hydrate(jsonObject);
				});

		return RxJavaInterop.toV2Flowable(ret);
	}

    /**
     * Live range query limited to FETCHED rows, with both date ends included and rows in cw_id
     * order, returned as an RxJava 1 Observable. The upload state is bound to the single ?
     * placeholder while the dates are inlined as numbers. Changing a row's state through
     * setCompletedWorkoutUploadState makes it drop out of the next emission.
     */
    public Observable<List<CompletedWorkout>> rXGetAllCompletedWorkoutsBetweenDates(DateTime fromDate, DateTime toDate) {

        String sql = "SELECT * FROM " + COMPLETED_WORKOUT_TABLE + " WHERE " + COLUMN_CW_UPLOAD_STATE + " = ? AND " + COLUMN_CW_DATE + " BETWEEN " + fromDate.getMillis() + " AND " + toDate.getMillis() + " ORDER BY " + COLUMN_CW_ID + " ASC";

        return db.createQuery(COMPLETED_WORKOUT_TABLE,
                sql,
                UploadState.FETCHED.toString())
            .mapToList(new Func1<Cursor, CompletedWorkout>() {
                @Override
                public CompletedWorkout call(Cursor cursor) {
                    String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        // An unparsable row becomes a null element, and the rest of the list is
                        // still emitted.
                        return null;
                    }
                    CompletedWorkout completedWorkout = CompletedWorkout.hydrate(jsonObject);
                    completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                    return completedWorkout;
                }
            })
            .doOnNext(completedWorkouts -> Log.d(TAG, "Emitting set of workouts"));
    }

    /**
     * Runs the synchronous range query once for each subscription, on the subscribing thread; it
     * does not re-run after later writes, and it includes rows of every upload state.
     */
    public Single<List<CompletedWorkout>> rX2GetAllCompletedWorkoutsBetweenDates(DateTime fromDate, DateTime toDate) {
        return Single.fromCallable(() -> getAllCompletedWorkoutsBetweenDates(fromDate, toDate));
    }
	
	/**
	 * Maps cw_id to workout for each row in the given state. The catch is inside the loop, so a
	 * row with bad JSON is logged and skipped while later rows are still read. Returns an empty
	 * map when nothing matches or when the query throws SQLiteException.
	 */
	public HashMap<Long, CompletedWorkout> getCompletedWorkoutsByUploadState(UploadState state) {
		HashMap<Long, CompletedWorkout> results = new HashMap<Long, CompletedWorkout>();
		try {
			Cursor cursor = database.query(COMPLETED_WORKOUT_TABLE, null, COLUMN_CW_UPLOAD_STATE + " = ?", new String[] { state.toString() }, null, null, null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					try {
						String json = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
						JSONObject jsonObject = new JSONObject(json);
						CompletedWorkout completedWorkout = CompletedWorkout.hydrate(jsonObject);
						completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
						results.put(cursor.getLong(cursor.getColumnIndex(COLUMN_CW_ID)), completedWorkout);
					} catch (JSONException e) {
						Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "Error fetching CompletedWorkouts from db: " + e.getMessage());
		}
		return results;
	}
	
	/**
	 * Changes only the upload state column and leaves the JSON and dates as they are; it goes
	 * through db, so live queries re-emit.
	 */
	public void setCompletedWorkoutUploadState(long workoutId, UploadState state) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CW_UPLOAD_STATE, state.toString());
		try {
			db.update(COMPLETED_WORKOUT_TABLE, values, "cw_id = ?", String.valueOf(workoutId));
		} catch (SQLiteException e) {
			Log.e(TAG, "Error updating CompletedWorkout in db: " + e.getMessage());
		}
	}
	
	public void deleteCompletedWorkout(long workoutId) {
		database.delete(COMPLETED_WORKOUT_TABLE, COLUMN_CW_ID + " = ?", new String[] { String.valueOf(workoutId) });
	}
	
	public void deleteEverything() {
		// A null where clause deletes every row in the table.
		database.delete(COMPLETED_WORKOUT_TABLE, null, null);
	}
}
