/*
 * Lazily creates one SQLiteOpenHelper for runcoach.db on App's context and defines its five tables
 * when the database file is first created. getHelper is synchronized, so concurrent first calls
 * still share a single instance.
 */
package com.melvato.movecoachlib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: workouts, followers, following and weekly summaries. One helper for
 * the whole app; SqlBriteSingleton wraps this same helper.
 */
public class RuncoachDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "runcoach.db";
    private static final int DATABASE_VERSION = 1;

    private static RuncoachDatabase helper;

    private RuncoachDatabase() {
        // Uses App.getContext, so the helper must be created after App.onCreate has run.
        super(App.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RuncoachDatabase getHelper() {
        if (helper == null) {
            helper = new RuncoachDatabase();
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Completed workouts are keyed by integer id, scheduled workouts by text id; each row
        // keeps its workout as JSON text next to its date.
        db.execSQL("CREATE TABLE completed_workouts (cw_id INTEGER PRIMARY KEY, cw_json TEXT, "
                + "cw_upload_state TEXT, was_scheduled INTEGER, refreshed_date_millis INTEGER, cw_date INTEGER)");
        db.execSQL("CREATE TABLE scheduled_workouts (sw_id TEXT PRIMARY KEY, sw_json TEXT, "
                + "sw_date INTEGER, refreshed_date_millis INTEGER)");
        // followers and following get the same columns, created in a loop so their layouts stay
        // identical.
        for (String table : new String[] {"followers", "following"}) {
            db.execSQL("CREATE TABLE " + table + " (_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, "
                    + "image_url TEXT, location TEXT, state TEXT, city TEXT, follow TEXT, date_millis INTEGER)");
        }
        db.execSQL("CREATE TABLE weekly_summaries (time INTEGER PRIMARY KEY, descript TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
