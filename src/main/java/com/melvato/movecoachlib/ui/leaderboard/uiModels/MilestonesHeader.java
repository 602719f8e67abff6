package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Marks the start of the milestones section.
 */
public class MilestonesHeader {
}
