package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of challenge the user can create (GET challenge/types).
 */
public class ChallengeSpec {

    public List<Type> types = new ArrayList<>();

    public static class Type {
        public String id;
        public String name;
        public String description;
        /** Whether a distance goal is asked for. */
        public boolean hasGoal;
    }
}
