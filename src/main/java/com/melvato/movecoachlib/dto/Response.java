package com.melvato.movecoachlib.dto;

/**
 * The new API's envelope: {"success": true|false, "response": ...}.
 */
public class Response<T> {

    private boolean success;

    public T response;

    public boolean isSuccessful() {
        return success;
    }
}
