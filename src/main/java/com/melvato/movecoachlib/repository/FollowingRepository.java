/*
 * Keeps the users the account follows in the following table of the shared SqlBrite database. It
 * supports replace-on-_id writes for a list or a single user, a one-off lookup by id, a live list
 * sorted by dateMillis newest first, and deletes by id or of the whole table. List writes and list
 * deletes each run in one transaction, so their rows commit together and a live query sees them
 * after end. Its columns match those of FollowersRepository, but every call here reads or writes
 * only the following table.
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
 * Helper methods to interact with followee data store in database.
 */

public class FollowingRepository {
    private static final String TAG = FollowingRepository.class.getSimpleName();
    /**
     * Shared database from SqlBriteSingleton; createQuery observers on it re-run when this table
     * is written through the same instance.
     */
    private BriteDatabase db;
    public static final String TABLE_FOLLOWING = "following";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_DATE_MILLIS = "date_millis";
    public static final String COLUMN_FOLLOW = "follow";

    public FollowingRepository() {
        db = SqlBriteSingleton.getInstance().getDb();
    }

    /**
     * ContentValues is cleared before each user so values never leak between rows.
     * CONFLICT_REPLACE overwrites the full row when the _id already exists, so a newer follow
     * value simply replaces the old one.
     */
    public void storeFollowingList(List<FollowUser> following) {
        final ContentValues values = new ContentValues();
        final BriteDatabase.Transaction transaction = db.newTransaction();

        //noinspection Convert2streamapi
        for (FollowUser f : following) {
            values.clear();
            values.put(COLUMN_ID, f.id);
            values.put(COLUMN_FIRST_NAME, f.firstName);
            values.put(COLUMN_LAST_NAME, f.lastName);
            values.put(COLUMN_IMAGE_URL, f.imageUrl);
            values.put(COLUMN_LOCATION, f.location);
            values.put(COLUMN_STATE, f.state);
            values.put(COLUMN_CITY, f.city);
            values.put(COLUMN_DATE_MILLIS, f.dateMillis);
            values.put(COLUMN_FOLLOW, f.follow);

            db.insert(TABLE_FOLLOWING, values, CONFLICT_REPLACE);
        }

        // Without markSuccessful, end would roll back the inserts instead of committing them.
        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * Single-user variant using the same mapping and the same replace-on-_id rule, in its own
     * transaction.
     */
    public void storeFollowing(FollowUser f) {
        final ContentValues values = new ContentValues();
        final BriteDatabase.Transaction transaction = db.newTransaction();

        values.clear();
        values.put(COLUMN_ID, f.id);
        values.put(COLUMN_FIRST_NAME, f.firstName);
        values.put(COLUMN_LAST_NAME, f.lastName);
        values.put(COLUMN_IMAGE_URL, f.imageUrl);
        values.put(COLUMN_LOCATION, f.location);
        values.put(COLUMN_STATE, f.state);
        values.put(COLUMN_CITY, f.city);
        values.put(COLUMN_DATE_MILLIS, f.dateMillis);
        values.put(COLUMN_FOLLOW, f.follow);

        db.insert(TABLE_FOLLOWING, values, CONFLICT_REPLACE);

        transaction.markSuccessful();
        transaction.end();
    }

    /**
     * A synchronous lookup that returns the first row whose _id equals userId, or null when none
     * matches. The finally block closes the cursor on both paths, and also when cursorToFollowUser
     * throws.
     */
    public FollowUser getFollowingUser(String userId) {
        Cursor c = db.query("SELECT * FROM " + TABLE_FOLLOWING
                + " WHERE " + COLUMN_ID + " = ?", userId);
        try {
            if (c.moveToFirst()) {
                return cursorToFollowUser(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Re-emits the whole sorted list whenever the following table changes through this
     * BriteDatabase. Each row is converted by cursorToFollowUser.
     */
    public Observable<List<FollowUser>> rXgetAllFollowing() {
        return db.createQuery(TABLE_FOLLOWING,
                    "SELECT * FROM " + TABLE_FOLLOWING
                    +" ORDER BY " + COLUMN_DATE_MILLIS + " DESC")
                .mapToList(new Func1<Cursor, FollowUser>() {
                            @Override
                            public FollowUser call(Cursor cursor) {
                                return cursorToFollowUser(cursor);
                            }
                        });
    }

    /**
     * Deletes by _id in one transaction. Ids that are absent remove nothing.
     */
    public void deleteFollowing(List<FollowUser> following) {

        final BriteDatabase.Transaction transaction = db.newTransaction();

        //noinspection Convert2streamapi
        for (FollowUser f : following) {
            db.delete(TABLE_FOLLOWING, COLUMN_ID + " = ?", f.id);
        }

        transaction.markSuccessful();
        transaction.end();
    }

    public void deleteEverything() {
        // A null where clause removes all rows, without a transaction.
        db.delete(TABLE_FOLLOWING, null);
    }

    /**
     * Uses getColumnIndexOrThrow, so a renamed or missing column fails loudly instead of filling
     * the wrong field.
     */
    private FollowUser cursorToFollowUser(Cursor cursor) {
        FollowUser f = new FollowUser();
        f.id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID));
        f.firstName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_NAME));
        f.lastName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LAST_NAME));
        f.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL));
        f.location = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOCATION));
        f.city = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CITY));
        f.state = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATE));
        f.dateMillis = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE_MILLIS));
        f.follow = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FOLLOW));
        return f;
    }
}
