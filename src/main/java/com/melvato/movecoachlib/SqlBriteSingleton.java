package com.melvato.movecoachlib;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

/**
 * SqlBrite over RuncoachDatabase's helper, so that queries made through it see the writes made
 * directly through the helper, and the other way round.
 */
public class SqlBriteSingleton {

    private static SqlBriteSingleton instance;

    private final BriteDatabase db;

    private SqlBriteSingleton() {
        db = SqlBrite.create().wrapDatabaseHelper(RuncoachDatabase.getHelper(), Schedulers.io());
    }

    public static synchronized SqlBriteSingleton getInstance() {
        if (instance == null) {
            instance = new SqlBriteSingleton();
        }
        return instance;
    }

    public BriteDatabase getDb() {
        return db;
    }
}
