/*
 * Stores scheduled workouts in the scheduled_workouts SQLite table, one row per workout holding
 * its id, its dehydrated JSON, its scheduled date as epoch millis and a refreshed-date value.
 * Every write except deleteEverything goes through the shared SqlBrite BriteDatabase, so reactive
 * queries on the table are told about the change. Reads rebuild each workout with
 * ScheduledWorkout.hydrate from the JSON column and then apply the refreshed date from its own
 * column. Date-range reads come in three forms: a plain list, an RxJava 1 Observable that re-runs
 * on table changes, and an RxJava 2 Single that wraps the plain list call.
 */
package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melvato.movecoachlib.RuncoachDatabase;
import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.util.Log;
import com.squareup.sqlbrite.BriteDatabase;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class ScheduledWorkoutRepository {
    private static final String TAG = "ScheduledWorkoutRepository";

    private RuncoachDatabase dbHelper;
    private SQLiteDatabase database;
    private BriteDatabase db;
    private String[] allColumns = {
            COLUMN_SW_ID,
            COLUMN_SW_JSON,
            COLUMN_SW_DATE,
            COLUMN_REFRESHED_DATE_MILLIS};

    public static final String SCHEDULED_WORKOUT_TABLE = "scheduled_workouts";
    public static final String COLUMN_SW_ID = "sw_id";
    public static final String COLUMN_SW_JSON = "sw_json";
    public static final String COLUMN_SW_DATE = "sw_date";
    public static final String COLUMN_REFRESHED_DATE_MILLIS = "refreshed_date_millis";

    /**
     * Holds two handles. The helper's writable SQLiteDatabase serves getScheduledWorkout, the
     * plain range query and deleteEverything. The shared BriteDatabase serves the other calls.
     */
    public ScheduledWorkoutRepository() {
        dbHelper = RuncoachDatabase.getHelper();
        database = dbHelper.getWritableDatabase();
        db = SqlBriteSingleton.getInstance().getDb();

    }

    /**
     * Replaces every workout in the list inside one BriteDatabase transaction. Entry i of the
     * returned array is the row id that deleteThenStoreScheduledWorkout gave for list element i,
     * or -1 if that insert failed. An empty list gives an empty array.
     */
    public long[] storeScheduledWorkouts(List<ScheduledWorkout> scheduledWorkouts) {
        long[] storedWorkoutIds = new long[scheduledWorkouts.size()];
        BriteDatabase.Transaction transaction = db.newTransaction();
        int i = 0;
        try {
            for (ScheduledWorkout sw : scheduledWorkouts) {
                storedWorkoutIds[i] = deleteThenStoreScheduledWorkout(sw);
                i++;
            }
            // deleteThenStoreScheduledWorkout catches SQLite errors itself, so a failed row still
            // lets the batch commit here. An exception that does leave the loop, such as one from
            // DateTime.parse, skips markSuccessful, and end in the finally block then rolls the
            // whole batch back.
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return storedWorkoutIds;
    }

    /**
     * Upserts one row with CONFLICT_REPLACE, so a row that clashes on a unique constraint is
     * replaced. Only SQLiteException is caught and logged; nothing is returned to the caller.
     */
    public void storeScheduledWorkout(ScheduledWorkout sw) {
        ContentValues values = new ContentValues();
        values.put(ScheduledWorkoutRepository.COLUMN_SW_ID, sw.id());
        values.put(ScheduledWorkoutRepository.COLUMN_SW_JSON, sw.dehydrate().toString());
        // The scheduled date string is parsed and stored as epoch millis so that the BETWEEN range
        // queries compare plain numbers.
        values.put(ScheduledWorkoutRepository.COLUMN_SW_DATE, DateTime.parse(sw.dateScheduled()).getMillis());
        values.put(ScheduledWorkoutRepository.COLUMN_REFRESHED_DATE_MILLIS, sw.getmRefreshedDate());
        try {
            db.insert(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Error inserting ScheduledWorkout in db: " + sqle.getMessage());
        }
    }

    /**
     * First removes any row that has the same id or the same scheduled date, then inserts. For
     * example, if row "a" is stored for date D and workout "b" arrives for D, row "a" is deleted
     * and "b" takes its place. Returns the insert's row id, or -1 when the insert throws.
     */
    public long deleteThenStoreScheduledWorkout(ScheduledWorkout sw) {
        ContentValues values = new ContentValues();
        values.put(ScheduledWorkoutRepository.COLUMN_SW_ID, sw.id());
        values.put(ScheduledWorkoutRepository.COLUMN_SW_JSON, sw.dehydrate().toString());
        values.put(ScheduledWorkoutRepository.COLUMN_SW_DATE, DateTime.parse(sw.dateScheduled()).getMillis());
        values.put(ScheduledWorkoutRepository.COLUMN_REFRESHED_DATE_MILLIS, sw.getmRefreshedDate());
        try {
            db.delete(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, ScheduledWorkoutRepository.COLUMN_SW_ID + " = ? OR " + ScheduledWorkoutRepository.COLUMN_SW_DATE + " = ?", sw.id(), String.valueOf(DateTime.parse(sw.dateScheduled()).getMillis()));
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Error deleting ScheduledWorkout in db BEFORE inserting new ones: " + sqle.getMessage());
        }
        // The insert still runs when the delete above failed and was only logged.
        try {
            return db.insert(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Error inserting ScheduledWorkout in db AFTER deleting old ones: " + sqle.getMessage());
            return -1;
        }
    }

    /**
     * Rewrites all four columns of the row whose sw_id equals id as a string. The new sw_id comes
     * from sw, so the row's key changes when sw.id() differs from id. When no row matches, nothing
     * changes and no error is raised.
     */
    public void updateScheduledWorkout(long id, ScheduledWorkout sw) {
        ContentValues values = new ContentValues();
        values.put(ScheduledWorkoutRepository.COLUMN_SW_ID, sw.id());
        values.put(ScheduledWorkoutRepository.COLUMN_SW_JSON, sw.dehydrate().toString());
        values.put(ScheduledWorkoutRepository.COLUMN_SW_DATE, DateTime.parse(sw.dateScheduled()).getMillis());
        values.put(ScheduledWorkoutRepository.COLUMN_REFRESHED_DATE_MILLIS, sw.getmRefreshedDate());
        try {
            db.update(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, values, ScheduledWorkoutRepository.COLUMN_SW_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Error updating ScheduledWorkout in db: " + sqle.getMessage());
        }
    }

    /**
     * Returns null when no row matches, when the JSON fails to parse or when the query throws.
     * When several rows match, only the first is read.
     */
    public ScheduledWorkout getScheduledWorkout(long id) {
        ScheduledWorkout scheduledWorkout = null;
        try {
            Cursor cursor = database.query(SCHEDULED_WORKOUT_TABLE,
                    null, COLUMN_SW_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                try {
                    String json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SW_JSON));
                    scheduledWorkout = ScheduledWorkout.hydrate(new JSONObject(json));
                    // The refreshed date is read from its own column and set on the hydrated
                    // workout.
                    long refreshedDateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REFRESHED_DATE_MILLIS));
                    scheduledWorkout.setmRefreshedDate(refreshedDateMillis);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating ScheduledWorkout from json :" + e.getMessage());
                }
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Error fetching ScheduledWorkout from db: " + sqle.getMessage());
        }
        return scheduledWorkout;
    }

    /**
     * Deletes by the workout's id and logs how many rows went; a count of zero means no row
     * matched.
     */
    public void deleteScheduledWorkout(ScheduledWorkout sw) {
        int rowsDeleted = db.delete(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, ScheduledWorkoutRepository.COLUMN_SW_ID + " = ?", sw.id());
        android.util.Log.i(TAG, "Deleted " + rowsDeleted + " rows after calling deleteScheduledWorkout");
    }

    public void deleteScheduledWorkout(String scheduledId) {
        int rowsDeleted = db.delete(ScheduledWorkoutRepository.SCHEDULED_WORKOUT_TABLE, ScheduledWorkoutRepository.COLUMN_SW_ID + " = ?", scheduledId);
        android.util.Log.i(TAG, "Deleted " + rowsDeleted + " rows after calling deleteScheduledWorkout");
    }

    /**
     * BETWEEN includes both ends. For example, with from = 1000 and to = 2000, rows with sw_date
     * 1000, 1500 and 2000 all match. When from is after to, nothing matches. A JSONException stops
     * the loop, and the workouts read before it are still returned.
     */
    public ArrayList<ScheduledWorkout> getAllScheduledWorkoutsBetweenDates(DateTime from, DateTime to) {
        ArrayList<ScheduledWorkout> scheduledWorkouts = new ArrayList<>();
        try {
            String selectQuery = "SELECT * FROM " + SCHEDULED_WORKOUT_TABLE + " WHERE " + COLUMN_SW_DATE + " BETWEEN " + from.getMillis() + " AND " + to.getMillis();
            Cursor cursor = database.rawQuery(selectQuery, null);
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and
            // an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SW_JSON));

                ScheduledWorkout scheduledWorkout = ScheduledWorkout.hydrate(new JSONObject(json));
                long refreshedDateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REFRESHED_DATE_MILLIS));
                scheduledWorkout.setmRefreshedDate(refreshedDateMillis);
                scheduledWorkouts.add(scheduledWorkout);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (JSONException je) {
            Log.e(TAG, "Error creating ScheduledWorkout from json :" + je.getMessage());
        }
        return scheduledWorkouts;
    }

    /**
     * createQuery ties the query to scheduled_workouts. The Observable emits the mapped list when
     * subscribed and again after each BriteDatabase write to that table. mapToList applies the
     * mapper to every row.
     */
    public Observable<List<ScheduledWorkout>> rXGetAllScheduledWorkoutsBetweenDates(
            DateTime from,
            DateTime to) {
        String selectQuery = "SELECT * FROM " + SCHEDULED_WORKOUT_TABLE + " WHERE " + COLUMN_SW_DATE + " BETWEEN " + from.getMillis() + " AND " + to.getMillis();

        return db.createQuery(SCHEDULED_WORKOUT_TABLE, selectQuery)
                .mapToList(new Func1<Cursor, ScheduledWorkout>() {
                    @Override
                    public ScheduledWorkout call(Cursor cursor) {
                        String json = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SW_JSON));

                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ScheduledWorkout scheduledWorkout = ScheduledWorkout.hydrate(jsonObj);
                        long refreshedDateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REFRESHED_DATE_MILLIS));
                        scheduledWorkout.setmRefreshedDate(refreshedDateMillis);
                        return scheduledWorkout;
                    }
                });
    }

    /**
     * Runs the plain range query once, on the subscribing thread, when the Single is subscribed.
     * Unlike the Observable form, it does not re-run when the table changes.
     */
    public Single<List<ScheduledWorkout>> rX2GetAllScheduledWorkoutsBetweenDates(
            DateTime from,
            DateTime to) {
        return Single.fromCallable(() ->
                getAllScheduledWorkoutsBetweenDates(from, to));

    }

    /**
     * Removes every row through the plain SQLiteDatabase, so BriteDatabase queries on this table
     * are not told about it.
     */
    public void deleteEverything() {
        database.delete(SCHEDULED_WORKOUT_TABLE, null, null);
    }
}
