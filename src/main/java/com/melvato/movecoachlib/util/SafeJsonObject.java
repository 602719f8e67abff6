/*
 * Every instance getter reads from one wrapped object, and the getters for strings and objects
 * hand off to static helpers that also accept a null object. getSafeJsonObject wraps a nested
 * object the same way, so a chain of reads stays free of exceptions until it reaches a key that is
 * absent. getInt truncates the result of getDouble, so both share one rule for parsing and for
 * defaults.
 */
package com.melvato.movecoachlib.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads a Gson JsonObject without throwing: a missing key, a JSON null or a value of another type
 * gives the default ("" for strings, 0 for numbers, null for objects and arrays).
 */
public class SafeJsonObject {

    private final JsonObject json;

    public SafeJsonObject(JsonObject json) {
        // A null input becomes an empty object, so no later getter needs its own null check and
        // each one returns its default.
        this.json = json != null ? json : new JsonObject();
    }

    public String getString(String key) {
        return getString(json, key);
    }

    public String getString(String key, String defaultValue) {
        JsonElement element = json.get(key);
        // Number and boolean primitives come back in string form, so 5 gives "5". A JSON null is
        // not a primitive, so it gives the default.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
    }

    public int getInt(String key) {
        // The cast truncates toward zero, so 3.9 gives 3 and -2.7 gives -2. Values past the int
        // range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        return (int) getDouble(key);
    }

    public double getDouble(String key) {
        try {
            JsonElement element = json.get(key);
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public SafeJsonObject getSafeJsonObject(String key) {
        JsonObject object = getJsonObject(json, key);
        // Gives null, not an empty wrapper, so the caller must check for null before it reads
        // further.
        return object != null ? new SafeJsonObject(object) : null;
    }

    public JsonObject getJsonObject(String key) {
        return getJsonObject(json, key);
    }

    public JsonArray getJsonArray(String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static String getString(JsonObject json, String key) {
        JsonElement element = json != null ? json.get(key) : null;
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        JsonElement element = json != null ? json.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
