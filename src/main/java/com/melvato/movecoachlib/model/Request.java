package com.melvato.movecoachlib.model;

import java.util.Arrays;
import java.util.List;

/**
 * Something waiting for the user's answer: a follow request or a challenge invitation.
 */
public class Request {

    private static final List<String> ALLOWED_TYPES = Arrays.asList("follow", "challenge");

    public String id;
    public String type;
    public String athleteId;
    public String firstName;
    public String lastName;
    public String challengeId;
    public String challengeName;

    /** Whether this app shows requests of its type. */
    public static boolean isAllowedType(Request request) {
        return ALLOWED_TYPES.contains(request.type);
    }
}
