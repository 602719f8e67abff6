package com.melvato.movecoachlib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Who high-fived an item: count, whether the user did (iLike 1), and the high-fivers.
 */
public class HighFiveData implements Serializable {

    public int iLike;
    public int count;
    public List<HighFive> highFives = new ArrayList<>();

    public static class HighFive implements Serializable {
        public String firstName;
        public String lastName;
        public String athleteId;
        /** "following", "notfollowing" or "notAllowed". */
        public String follow;
    }
}
