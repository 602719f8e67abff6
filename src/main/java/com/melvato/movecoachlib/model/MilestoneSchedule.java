package com.melvato.movecoachlib.model;

import org.json.JSONObject;

/**
 * The milestones of the user's stats, as the server sends them.
 */
public class MilestoneSchedule {

    public final JSONObject json;

    public MilestoneSchedule(JSONObject json) {
        this.json = json;
    }
}
