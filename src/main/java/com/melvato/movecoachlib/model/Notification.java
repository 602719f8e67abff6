package com.melvato.movecoachlib.model;

import java.util.Arrays;
import java.util.List;

/**
 * An in-app notification: a milestone, a high five, a challenge or a new follower.
 */
public class Notification {

    private static final List<String> ALLOWED_TYPES = Arrays.asList("milestone", "hi5", "challenge", "follow");

    public String id;
    public String type;
    public String message;
    public String challengeId;
    public boolean viewed;
    public boolean isDeleted;
    public HighFiveData highFiveData = new HighFiveData();

    /** Whether this app shows notifications of its type. */
    public static boolean isAllowedType(Notification notification) {
        return ALLOWED_TYPES.contains(notification.type);
    }
}
