package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The people who can be invited to a challenge.
 */
public class InviteList {

    public List<Person> users = new ArrayList<>();

    public static class Person {
        public String athleteId;
        public String firstName;
        public String lastName;
    }
}
