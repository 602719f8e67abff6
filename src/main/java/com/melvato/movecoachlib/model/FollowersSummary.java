package com.melvato.movecoachlib.model;

/**
 * The people who follow the user and whom the user follows.
 */
public class FollowersSummary {

    public static class FollowUser {
        public String id;
        public String firstName;
        public String lastName;
        public String imageUrl;
        public String location;
        public String state;
        public String city;
        /** "following", "notfollowing", "pending" or "notAllowed". */
        public String follow;
        /** When the follow began. */
        public long dateMillis;
    }
}
