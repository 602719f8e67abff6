package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's challenges (GET challenges/), by section.
 */
public class ChallengeData {

    public Challenges challenges;

    public class Challenge {
        public String id;
        public String name;
        /** "distance" (most distance wins) or "goal" (reach the goal together). */
        public String type;
        public String startDate;
        public String endDate;
        public double goal;
        /** The user's own distance and place so far. */
        public double distance;
        public int rank;
        public int participants;
    }

    public static class Challenges {
        public List<Challenge> active = new ArrayList<>();
        public List<Challenge> pending = new ArrayList<>();
        public List<Challenge> unstarted = new ArrayList<>();
        public List<Challenge> completed = new ArrayList<>();
    }
}
