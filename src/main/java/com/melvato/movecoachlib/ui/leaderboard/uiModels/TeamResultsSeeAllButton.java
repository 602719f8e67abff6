package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Opens the full list of results after the capped team section.
 */
public class TeamResultsSeeAllButton {
}
