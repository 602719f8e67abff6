package com.melvato.movecoachlib.model;

/**
 * A new fitness level the server computed for the user.
 */
public class FitnessLevel {

    public int oldLevel;

    public int newLevel;
}
