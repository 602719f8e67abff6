package com.melvato.movecoachlib.model;

/**
 * The user's leaderboards (GET movecoachapi/v3/leaderboard/): one per level the user belongs to,
 * each null when the user is in none, and whether the user may create challenges.
 */
public class PPLeaderboardData {

    public String challengeName;
    public Leaderboard company;
    public Leaderboard subcompany;
    public Leaderboard subcomp;
    public Leaderboard office;
    public Leaderboard exec;
    public boolean showCreateChallenges;

    /** One level's standing toward the challenge's distance goal. */
    public static class Leaderboard {
        /** "company", "subcompany", "subcomp", "office" or "exec". */
        public String type;
        public String id;
        public String title;
        public String imageUrl;
        public double goal;
        public double progress;
        public double percentComplete;
    }
}
