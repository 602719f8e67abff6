package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the today page shows (GET mobile/today). Numbers that are shown are sent as text.
 */
public class TodayPageData {

    public PageFlags pageFlags = new PageFlags();
    public String noGoalMessage;
    public Assignment assignment = new Assignment();
    /** The id of today's completed workout, 0 for none. */
    public long completed;
    public Activity activity = new Activity();
    public ActivityGraphData activityGraphData = new ActivityGraphData();
    public Challenge challenge = new Challenge();
    public List<MilestoneData> milestones = new ArrayList<>();

    /** 1 is true. */
    public static class PageFlags {
        public int showNewGoal;
        public int completed;
        public int showLeaderboard;
    }

    public static class Assignment {
        public String name;
        public String workoutDisplay;
        public AssignmentWorkout workout = new AssignmentWorkout();
    }

    public static class AssignmentWorkout {
        public String video;
        public String assignment;
        public String warmUp;
        public String coolDown;
    }

    /** This week's totals. */
    public static class Activity {
        public String activeTime;
        public String totalDistance;
        public String totalPoints;
    }

    public static class ActivityGraphData {
        public String title;
        public List<GraphPoint> data = new ArrayList<>();
    }

    /** One bar of the graph: a day and its distance. */
    public static class GraphPoint {
        public String label;
        public double value;
    }

    /** The user's standing in the current challenge. */
    public static class Challenge {
        public String name;
        public String selfPosition;
        public String teamName;
        public String teamPosition;
        public String distanceAdded;
    }

    public static class MilestoneData {
        public String nextMilestone;
        public String currentMilestoneImageUrl;
        public String distanceToNext;
        public String currentMilestoneVerb;
    }
}
