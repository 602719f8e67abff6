/*
 * Part of the stand-in for the app's backend (see StubServer and README): the web pages that the
 * app opens in its WebViews, as plain HTML forms. A page knows its user by the athleteID in its
 * URL. The app's Save runs the page's saveWebView(), which posts the form; the answer stores what
 * changed and closes the page through the app's bridge (App.closeWebView()).
 */
package com.melvato.stubserver;

import java.time.LocalDate;
import java.util.Map;

/**
 * Picks the page by the call's path, taking athleteID from the posted form on POST and from the
 * query otherwise; apart from the points, fartlek and blog pages, a missing or unknown user gives
 * null. A GET draws a form prefilled from the Store.User, and a POST to the same path parses its
 * fields, writes them straight into that user or the Store, and answers with the closing script
 * (syncDevice answers with its own script). Bad numbers or dates are not caught here, except in
 * addEditWorkout, which catches them and draws its form again with a message.
 */
class Pages {

    private final StubServer server;
    private final Store store;

    Pages(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    private static final String SAVE = "<script>function saveWebView() { document.forms[0].submit(); }</script>";
    private static final String CLOSE = "<p>Saved.</p><script>App.closeWebView();</script>";

    static String field(String label, String name, String type, Object value) {
        return "<p><label>" + label + "<br><input name=\"" + name + "\" type=\"" + type + "\" value=\""
                + StubServer.escape(value == null ? "" : String.valueOf(value)) + "\"></label></p>";
    }

    static String form(Store.User u, String fields) {
        return SAVE + "<form method=\"post\"><input type=\"hidden\" name=\"athleteID\" value=\"" + u.id + "\">" + fields
                + "<p><button type=\"submit\">Save</button></p></form>";
    }

    /** The page for this call, or null when the path names none. */
    StubServer.Reply page(StubServer.Call c) {
        String id = c.method.equals("POST") ? c.form.get("athleteID") : c.query.get("athleteID");
        Store.User u = id == null ? null : store.users.get(id);
        boolean post = c.method.equals("POST");
        switch (c.path) {
            case "/plusplus/pointsInfo.php":
                return StubServer.page("Points", "<h1>Points</h1><p>Each workout you log earns 25 points, and each mile of it 10 more.</p>");
            case "/videos/fartlek.html":
                return StubServer.page("Fartlek", "<h1>Fartlek</h1><p>Run easily, then, four times, 1 minute fast and 2 minutes easy.</p>");
            case "/plusplus/fullSchedule.php":
                return u == null ? null : fullSchedule(u);
            case "/plusplus/recalculatePopup.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.fitnessLevel = Math.max(1, Math.min(5, Integer.parseInt(c.form.get("level"))));
                    return StubServer.page("Recalculated", CLOSE);
                }
                return StubServer.page("Recalculate schedule", "<h1>Recalculate schedule</h1><p>Your fitness level sets the length and pace of your runs.</p>"
                        + form(u, field("Fitness level (1 to 5)", "level", "number", u.fitnessLevel)));
            case "/plusplus/restartSchedule.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.registered = store.today();
                    return StubServer.page("Restarted", CLOSE);
                }
                return StubServer.page("Restart schedule", "<h1>Restart schedule</h1><p>Your schedule starts again from today.</p>" + form(u, ""));
            case "/plusplus/inactivityPopup.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.breaks.add(new LocalDate[] {LocalDate.parse(c.form.get("start")), LocalDate.parse(c.form.get("end"))});
                    return StubServer.page("Break added", CLOSE);
                }
                return StubServer.page("Add a break", "<h1>Add a break</h1>" + form(u,
                        field("First day", "start", "date", store.today()) + field("Last day", "end", "date", store.today().plusDays(6))));
            case "/plusplus/goalPopup.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.goalName = c.form.get("name");
                    u.goalMiles = Double.parseDouble(c.form.get("miles"));
                    u.goalDate = LocalDate.parse(c.form.get("date"));
                    return StubServer.page("Goal saved", CLOSE);
                }
                return StubServer.page("Goal", "<h1>Your goal race</h1>" + form(u, field("Race", "name", "text", u.goalName)
                        + field("Distance (miles)", "miles", "number", u.goalMiles == 0 ? "" : u.goalMiles)
                        + field("Date", "date", "date", u.goalDate == null ? store.today().plusWeeks(12) : u.goalDate)));
            case "/plusplus/racePopup.php":
                return u == null ? null : race(c, u, post);
            case "/plusplus/trainingPlusPlusAddEditWorkout.php":
                return u == null ? null : addEditWorkout(c, u, post);
            case "/plusplus/accountSettings.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.first = c.form.getOrDefault("first", u.first);
                    u.last = c.form.getOrDefault("last", u.last);
                    u.city = c.form.getOrDefault("city", u.city);
                    u.country = c.form.getOrDefault("country", u.country);
                    return StubServer.page("Saved", CLOSE);
                }
                return StubServer.page("Account", "<h1>Account</h1>" + form(u, field("First name", "first", "text", u.first)
                        + field("Last name", "last", "text", u.last) + field("City", "city", "text", u.city)
                        + field("Country", "country", "text", u.country)));
            case "/plusplus/syncDevice.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.stepCounterRegistered = c.form.containsKey("stepCounter");
                    u.googleFitEnabled = c.form.containsKey("googleFit");
                    return StubServer.page("Saved", "<script>" + (u.stepCounterRegistered ? "App.onSyncStepCounter();" : "")
                            + (u.googleFitEnabled ? "App.onGoogleFitSyncEnabled();" : "App.closeWebView();") + "</script>");
                }
                return StubServer.page("Sync a device", "<h1>Sync a device</h1>" + form(u,
                        "<p><label><input type=\"checkbox\" name=\"stepCounter\"" + (u.stepCounterRegistered ? " checked" : "")
                        + "> Count my steps with this phone</label></p><p><label><input type=\"checkbox\" name=\"googleFit\""
                        + (u.googleFitEnabled ? " checked" : "") + "> Sync my steps from Google Fit</label></p>"));
            case "/plusplus/schedule.ics":
                if (u == null) {
                    return null;
                }
                StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stub//schedule//EN\r\n");
                for (LocalDate date = store.today(); date.isBefore(store.today().plusWeeks(4)); date = date.plusDays(1)) {
                    Store.Scheduled s = store.scheduled(u, date);
                    if (s != null) {
                        ics.append("BEGIN:VEVENT\r\nUID:").append(s.id).append("\r\nDTSTART;VALUE=DATE:")
                                .append(date.toString().replace("-", "")).append("\r\nSUMMARY:").append(s.description).append("\r\nEND:VEVENT\r\n");
                    }
                }
                return new StubServer.Reply(200, "text/calendar", ics.append("END:VCALENDAR\r\n").toString());
            case "/blog":
                StringBuilder news = new StringBuilder("<h1>Community news</h1><ul>");
                for (Store.User each : store.users.values()) {
                    for (Map<String, Object> n : each.notifications) {
                        if ("milestone".equals(n.get("type"))) {
                            news.append("<li>").append(StubServer.escape(each.first)).append(" reached ").append(n.get("milestone"))
                                    .append(" miles on ").append(n.get("date")).append(".</li>");
                        }
                    }
                }
                return StubServer.page("Blog", news.append("</ul>").toString());
            case "/plusplus/scheduleSettings.php":
                if (u == null) {
                    return null;
                }
                if (post) {
                    u.displayUnits = "Kilometers".equals(c.form.get("displayUnits")) ? "Kilometers" : "Miles";
                    u.athleteType = c.form.getOrDefault("athleteType", u.athleteType);
                    return StubServer.page("Saved", CLOSE);
                }
                return StubServer.page("Preferences", "<h1>Preferences</h1><p><a href=\"#\" onclick=\"App.downloadFile('plusplus/schedule.ics?athleteID="
                        + u.id + "', 'schedule.ics'); return false;\">Download your schedule</a></p>" + form(u,
                        field("Units (Miles or Kilometers)", "displayUnits", "text", u.displayUnits)
                        + field("Activity (Runner, Walker, Cyclist, Swimmer)", "athleteType", "text", u.athleteType)));
            default:
                return null;
        }
    }

    private StubServer.Reply fullSchedule(Store.User u) {
        StringBuilder rows = new StringBuilder("<table>");
        LocalDate end = u.goalDate != null ? u.goalDate : store.today().plusWeeks(8);
        for (LocalDate date = store.today(); !date.isAfter(end); date = date.plusDays(1)) {
            Store.Scheduled s = store.scheduled(u, date);
            if (s != null) {
                rows.append("<tr><td>").append(date).append("</td><td>").append(StubServer.escape(s.description)).append("</td></tr>");
            }
        }
        return StubServer.page("Full schedule", "<h1>Your schedule</h1>" + rows + "</table>");
    }

    /** A race on or before today is a result; one still to come becomes the goal race. */
    private StubServer.Reply race(StubServer.Call c, Store.User u, boolean post) {
        Store.Workout race = c.query.get("raceID") == null ? null : store.workout(u, c.query.get("raceID"));
        if (post) {
            LocalDate date = LocalDate.parse(c.form.get("date"));
            double miles = Double.parseDouble(c.form.get("miles"));
            if (date.isAfter(store.today())) {
                u.goalName = c.form.get("name");
                u.goalMiles = miles;
                u.goalDate = date;
            } else {
                String[] hms = c.form.get("time").split(":");
                long seconds = 0;
                for (String part : hms) {
                    seconds = seconds * 60 + Long.parseLong(part.trim());
                }
                if (race == null) {
                    race = store.workout(u, store.addWorkout(u, date, "40", seconds, miles, c.form.get("name"), 0));
                } else {
                    race.date = date;
                    race.miles = miles;
                    race.seconds = seconds;
                    race.notes = c.form.get("name");
                }
                store.raceResult(u, race);
            }
            return StubServer.page("Race saved", CLOSE);
        }
        return StubServer.page("Race", "<h1>Race</h1>" + form(u, field("Race", "name", "text", race == null ? "" : race.notes)
                + field("Distance (miles)", "miles", "number", race == null ? "" : race.miles)
                + field("Date", "date", "date", race == null ? store.today() : race.date)
                + field("Time (h:mm:ss)", "time", "text", race == null ? "" : StubServer.clock(race.seconds))));
    }

    private static final Map<String, String> ACTIVITIES = Map.of("run", "41", "swim", "42", "cycle", "43",
            "crosstrain", "44", "walk", "45", "class", "46");

    /** A field left empty or not a number: the form again, with its message. */
    private StubServer.Reply addEditWorkout(StubServer.Call c, Store.User u, boolean post) {
        Store.Workout workout = "edit".equals(c.query.get("status")) ? store.workout(u, c.query.get("id")) : null;
        String error = "";
        if (post) {
            try {
                long seconds = Math.round(Double.parseDouble(c.form.get("minutes")) * 60);
                double miles = Double.parseDouble(c.form.get("miles"));
                int rating = (int) Double.parseDouble(c.form.getOrDefault("rating", "0"));
                if (workout == null) {
                    store.addWorkout(u, LocalDate.parse(c.form.get("date")), c.form.get("type"), seconds, miles, c.form.get("notes"), rating);
                } else {
                    workout.seconds = seconds;
                    workout.miles = miles;
                    workout.notes = c.form.getOrDefault("notes", "");
                    workout.rating = rating;
                }
                return StubServer.page("Workout saved", CLOSE);
            } catch (RuntimeException e) {
                error = "<p id=\"error\">Enter the minutes, the distance and a rating from 1 to 5 as numbers.</p>";
            }
        }
        String type = workout != null ? workout.type : ACTIVITIES.getOrDefault(c.query.get("activity"), "41");
        String date = workout != null ? workout.date.toString() : c.query.getOrDefault("date", store.today().toString());
        return StubServer.page("Workout", "<h1>" + (workout == null ? "Add a workout" : "Edit workout") + "</h1>" + error + form(u,
                "<input type=\"hidden\" name=\"type\" value=\"" + type + "\"><input type=\"hidden\" name=\"date\" value=\"" + StubServer.escape(date) + "\">"
                + field("Minutes", "minutes", "number", workout == null ? "" : workout.seconds / 60.0)
                + field("Distance (miles)", "miles", "number", workout == null ? "" : workout.miles)
                + field("Notes", "notes", "text", workout == null ? "" : workout.notes)
                + field("Rating (1 to 5)", "rating", "number", workout == null ? "" : workout.rating)));
    }
}
