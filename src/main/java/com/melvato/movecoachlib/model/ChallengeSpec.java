package com.melvato.movecoachlib.model;

/**
 * The kinds of challenge the user can create (GET challenge/types).
 */
public class ChallengeSpec {
}
