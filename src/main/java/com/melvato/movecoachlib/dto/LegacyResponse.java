package com.melvato.movecoachlib.dto;

/**
 * The old ("event") API's envelope: {"status": "success", "code": 0, "response": ...}; code 91
 * is an expired or invalid token.
 */
public class LegacyResponse<T> {

    public String status;

    public int code;

    public T response;
}
