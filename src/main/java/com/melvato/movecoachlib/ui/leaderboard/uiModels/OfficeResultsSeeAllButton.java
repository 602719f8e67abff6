package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Opens the full list of office (or team) results.
 */
public class OfficeResultsSeeAllButton {
}
