/*
 * Caches follow users in the followers table of the shared SqlBrite database. Writes replace any
 * row with the same _id, deletes remove rows by _id or clear the table, and rXgetAllFollowers
 * gives a live query ordered by dateMillis, newest first. Multi-row writes and deletes run inside
 * one transaction, so the rows commit together. A query observer also sees the change once, after
 * end. The column constants must match the table's schema, since both the writes and
 * cursorToFollowUser address columns by these names.
 */
package com.melvato.movecoachlib.repository;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.FollowersSummary.FollowUser;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * A number of methods dealing with followers stored in the database.
 */

public class FollowersRepository {

    private static final String TAG = FollowersRepository.class.getSimpleName();
    /**
     * The single database instance shared through SqlBriteSingleton, so queries on it are notified
     * of writes made by other repositories using it.
     */
    private BriteDatabase db;
    public static final String TABLE_FOLLOWER = "followers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_DATE_MILLIS = "date_millis";
    public static final String COLUMN_FOLLOW = "follow";

    public FollowersRepository() {
        db = SqlBriteSingleton.getInstance().getDb();
    }

    /**
     * One ContentValues is reused and cleared for each follower, so no field carries over from the
     * previous row. With CONFLICT_REPLACE, storing an _id that already exists overwrites the whole
     * row. An empty list commits an empty transaction.
     */
    public void storeFollowerList(List<FollowUser> followers) {
        final ContentValues values = new ContentValues();
        final BriteDatabase.Transaction transaction = db.newTransaction();

        //noinspection Convert2streamapi
        for (FollowUser follower : followers) {
            values.clear();
            values.put(COLUMN_ID, follower.id);
            values.put(COLUMN_FIRST_NAME, follower.firstName);
            values.put(COLUMN_LAST_NAME, follower.lastName);
            values.put(COLUMN_IMAGE_URL, follower.imageUrl);
            values.put(COLUMN_LOCATION, follower.location);
            values.put(COLUMN_STATE, follower.state);
            values.put(COLUMN_CITY, follower.city);
            values.put(COLUMN_DATE_MILLIS, follower.dateMillis);
            values.put(COLUMN_FOLLOW, follower.follow);

            db.insert(TABLE_FOLLOWER, values, CONFLICT_REPLACE);
        }

        // markSuccessful must come before end, or end rolls back every insert made in the
        // transaction.
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Writes one follower with the same column mapping and replace rule as storeFollowerList,
     * wrapped in its own transaction.
     */
    public void storeFollower(FollowUser follower) {
        final ContentValues values = new ContentValues();
        final BriteDatabase.Transaction transaction = db.newTransaction();

        values.clear();
        values.put(COLUMN_ID, follower.id);
        values.put(COLUMN_FIRST_NAME, follower.firstName);
        values.put(COLUMN_LAST_NAME, follower.lastName);
        values.put(COLUMN_IMAGE_URL, follower.imageUrl);
        values.put(COLUMN_LOCATION, follower.location);
        values.put(COLUMN_STATE, follower.state);
        values.put(COLUMN_CITY, follower.city);
        values.put(COLUMN_DATE_MILLIS, follower.dateMillis);
        values.put(COLUMN_FOLLOW, follower.follow);

        db.insert(TABLE_FOLLOWER, values, CONFLICT_REPLACE);

        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Emits the full list on subscribe and again each time the followers table changes through
     * this BriteDatabase. mapToList converts every row with cursorToFollowUser.
     */
    public Observable<List<FollowUser>> rXgetAllFollowers() {
        return db.createQuery(TABLE_FOLLOWER,
                    "SELECT * FROM " + TABLE_FOLLOWER
                        +" ORDER BY " + COLUMN_DATE_MILLIS + " DESC")
                .mapToList(new Func1<Cursor, FollowUser>() {
                    @Override
                    public FollowUser call(Cursor cursor) {
                        return cursorToFollowUser(cursor);
                    }
                });
    }

    /**
     * Deletes by _id inside one transaction. An id that is not in the table deletes nothing and
     * causes no error.
     */
    public void deleteFollowers(List<FollowUser> followers) {

        final BriteDatabase.Transaction transaction = db.newTransaction();

        //noinspection Convert2streamapi
        for (FollowUser follower : followers) {
            db.delete(TABLE_FOLLOWER, COLUMN_ID + " = ?", follower.id);
        }

        transaction.markSuccessful();
        transaction.end();
    }

    public void deleteEverything() {
        // A null where clause deletes every row. This runs outside any transaction.
        db.delete(TABLE_FOLLOWER, null);
    }

    /**
     * Columns are looked up by name with getColumnIndexOrThrow, so a missing column throws instead
     * of reading the wrong index. dateMillis is read as a long to match the sort column.
     */
    private FollowUser cursorToFollowUser(Cursor cursor) {
        FollowUser follower = new FollowUser();
        follower.id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID));
        follower.firstName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_NAME));
        follower.lastName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_NAME));
        follower.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL));
        follower.location = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCATION));
        follower.city = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CITY));
        follower.state = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATE));
        follower.dateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE_MILLIS));
        follower.follow = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FOLLOW));
        return follower;
    }
}
