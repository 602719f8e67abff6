package com.melvato.movecoachlib.repository;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import java.util.HashMap;

import retrofit2.Response;
import rx.Observable;

/**
 * Takes back a high five given to the user: the same request as HighFiveUser, marked as a
 * removal. The callback reports whether the server accepted it.
 */
public class UnHighFiveUser extends HighFiveUser {

    @Override
    protected Observable<Response<JsonObject>> send(RuncoachApiV2 api, HashMap<String, String> map) {
        map.put("remove", "1");
        return api.unHighFiveUser(map);
    }
}
