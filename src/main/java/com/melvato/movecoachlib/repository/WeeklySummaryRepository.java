/*
 * Caches weekly summary rows, each a description and a time in millis, in the weekly_summaries
 * table through the shared BriteDatabase. save writes a batch in one transaction. get turns the
 * SqlBrite RxJava 1 query into an RxJava 2 Flowable with RxJavaInterop, and that Flowable emits
 * again after each BriteDatabase write to the table.
 */
package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.squareup.sqlbrite.BriteDatabase;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;

import java.util.List;

import org.joda.time.DateTime;

public class WeeklySummaryRepository {

    private static final String TAG = "WeeklySummaryRepository";

    private static final String TABLE = "weekly_summaries";
    private static final String COLUMN_DESCRIPT = "descript";
    private static final String COLUMN_TIME = "time";

    private final BriteDatabase db;

    public WeeklySummaryRepository() {
        this.db = SqlBriteSingleton.getInstance().getDb();
    }

    /**
     * All inserts share one transaction, so listeners are told once, after end. Rows are written
     * with CONFLICT_REPLACE.
     */
    public void save(List<WeeklySummary> summaries) {
        BriteDatabase.Transaction transaction = db.newTransaction();
        for (WeeklySummary summary : summaries) {
            db.insert(TABLE, mapToContentValue(summary), SQLiteDatabase.CONFLICT_REPLACE);

        }
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * BETWEEN includes both the start and end millis.
     */
    public Flowable<List<WeeklySummary>> get(DateTime start, DateTime end) {
        return RxJavaInterop.toV2Flowable(db
                .createQuery(TABLE, "SELECT * FROM "
                        + TABLE + " WHERE "
                        + COLUMN_TIME + " BETWEEN " + start.getMillis() + " AND " + end.getMillis())
                .mapToList(this::mapToWeeklySummary))
                .doOnNext(summaries -> Log.d(TAG, "get: " + summaries.size()));
    }

    private ContentValues mapToContentValue(WeeklySummary summary) {
        final ContentValues values = new ContentValues();
        // The time is stored as millis from getDateTimeForAdapter; get compares against it and
        // mapToWeeklySummary turns it back into a DateTime.
        values.put(COLUMN_TIME, summary.getDateTimeForAdapter().getMillis());
        values.put(COLUMN_DESCRIPT, summary.weeklyStatsDescription);
        return values;
    }

    private WeeklySummary mapToWeeklySummary(Cursor cursor) {
        return new WeeklySummary(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPT)),
                new DateTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME))));
    }

}
