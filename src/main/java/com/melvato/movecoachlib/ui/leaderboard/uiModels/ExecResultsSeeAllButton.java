package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Opens an exec's full ranking of athletes.
 */
public class ExecResultsSeeAllButton {

    public String execId;
}
