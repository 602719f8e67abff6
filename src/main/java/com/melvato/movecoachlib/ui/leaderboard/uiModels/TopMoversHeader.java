package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Marks the start of the top movers section, the athletes with the most distance this week.
 */
public class TopMoversHeader {
}
