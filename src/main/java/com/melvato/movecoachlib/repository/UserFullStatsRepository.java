package com.melvato.movecoachlib.repository;

import android.content.Context;

import com.melvato.movecoachlib.App;

/**
 * The user's full stats as last fetched, kept as the server's JSON.
 */
public class UserFullStatsRepository {

    private static final String KEY = "userFullStats";

    public void put(String json) {
        App.getContext().getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putString(KEY, json).apply();
    }
}
