/*
 * Subcompany header data that inherits the office fields but declares its own title and progress
 * fields, which hide the inherited ones.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesSubcompHeader extends ChallengesOfficeHeader {
    private static final String TAG = ChallengesSubcompHeader.class.getSimpleName();

    public String title;

    // Challenge target progress
    public int challengeDistanceAchieved;
    public int challengeDistance;

    public double percentComplete;
}
