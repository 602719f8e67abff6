package com.melvato.movecoachlib.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonParser;

/**
 * The user's full profile as last fetched, kept as the server's JSON.
 */
public class UserFullProfileRepository {

    private static final String KEY = "userFullProfile";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    public void put(String json) {
        prefs().edit().putString(KEY, json).apply();
    }

    /** The stored profile; an empty one before the first fetch. */
    public PPUserFullProfile getAsObject() {
        String json = prefs().getString(KEY, "{}");
        return PPUserFullProfile.newInstance(new SafeJsonObject(JsonParser.parseString(json).getAsJsonObject()));
    }
}
