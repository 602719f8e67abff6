package com.melvato.movecoachlib.ui.leaderboard.uiModels;

import com.melvato.movecoachlib.model.HighFiveData;

/**
 * A milestone an athlete reached, with its high fives.
 */
public class MilestonesItem {
    public String milestoneId;
    public String userId;
    public String name;
    public String teamName;
    public String date;
    public String imageUrl;
    public String milestoneImageUrl;
    public String objectId;
    public String objectTypeId;
    public HighFiveData highFiveData;
}
