/*
 * Wraps the notification list, which starts empty rather than null.
 */
package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

public class NotificationData {

    public List<Notification> notificationList = new ArrayList<>();
}
