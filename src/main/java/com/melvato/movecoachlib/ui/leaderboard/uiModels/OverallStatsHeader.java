package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Marks the start of the overall stats section.
 */
public class OverallStatsHeader {
}
