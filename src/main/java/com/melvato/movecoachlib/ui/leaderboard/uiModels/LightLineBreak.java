package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * A thin separator between two rows.
 */
public class LightLineBreak {
}
