package com.melvato.movecoachlib.model;

/**
 * The user's challenges (GET challenges/).
 */
public class ChallengeData {
}
