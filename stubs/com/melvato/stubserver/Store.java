/*
 * Part of the stand-in for the app's backend (see StubServer and README): everything the server
 * knows, held in memory, and the rules that compute its answers from it.
 */
package com.melvato.stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    static final double METERS_PER_MILE = 1609.344;
    /** A new user's trial lasts this many days from registration. */
    public static final int TRIAL_DAYS = 14;
    /** Total miles at which a milestone is reached. */
    static final int[] MILESTONES = {10, 25, 50, 100, 250, 500, 1000};
    static final Map<String, String> WORKOUT_TYPES = new LinkedHashMap<>();

    static {
        WORKOUT_TYPES.put("40", "Race");
        WORKOUT_TYPES.put("41", "Run");
        WORKOUT_TYPES.put("42", "Swim");
        WORKOUT_TYPES.put("43", "Bike");
        WORKOUT_TYPES.put("44", "Cross-train");
        WORKOUT_TYPES.put("45", "Walk");
        WORKOUT_TYPES.put("46", "Class");
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** Set by tests to move the server's day. */
    public LocalDate today;

    LocalDate today() {
        return today != null ? today : LocalDate.now();
    }

    long now() {
        return System.currentTimeMillis() / 1000;
    }

    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public static class User {
        public String id;
        String email;
        String password;
        String first;
        String last;
        String city = "";
        String country = "";
        public final List<String> invitations = new ArrayList<>();
        String gender = "";
        String dob = "";
        public String image = "";
        byte[] picture;
        String displayUnits = "Miles";
        String athleteType = "Runner";
        public String showprofile = "Public";
        LocalDate registered;
        /** Breaks from training: [first day, last day]. */
        final List<LocalDate[]> breaks = new ArrayList<>();
        /** 1 (beginner) to 5; sets the schedule's volume and paces. */
        int fitnessLevel = 2;
        public String goalName = "";
        public double goalMiles;
        public LocalDate goalDate;
        LocalDate paidUntil;
        String subscriptionName = "";
        public boolean stepCounterRegistered;
        public boolean googleFitEnabled;
        final List<String> pushTokens = new ArrayList<>();
        public final Map<String, Integer> steps = new LinkedHashMap<>();
        public final Map<String, Integer> fitSteps = new LinkedHashMap<>();
        public final List<Workout> workouts = new ArrayList<>();
        /** Workout id -> when it was deleted (seconds). */
        final Map<String, Long> deleted = new LinkedHashMap<>();
        /** Follower id -> since when (ms); following likewise. */
        public final Map<String, Long> followers = new LinkedHashMap<>();
        final Map<String, Long> following = new LinkedHashMap<>();
        public final List<Map<String, Object>> notifications = new ArrayList<>();
        final List<Map<String, Object>> requests = new ArrayList<>();
        /** Level ("office", "exec", "subcomp" or "subcompany") -> the group's id in groups. */
        public final Map<String, String> memberships = new LinkedHashMap<>();
        Map<String, Object> fitnessMessage;
        Map<String, Object> customUrlMessage;
        final List<Map<String, String>> usage = new ArrayList<>();

        String name() {
            return first + " " + last;
        }
    }

    public static class Workout {
        public String id;
        String type;
        LocalDate date;
        public long seconds;
        public double miles;
        String notes = "";
        int rating;
        boolean race;
        String logGps = "[]";
        String logInt = "[]";
        String imageId;
    }

    /** The last day a paid plan runs, or null. */
    public LocalDate subscriptionEnd(User user) {
        return user.paidUntil;
    }

    /** The user's profile picture, or null. */
    public byte[] pictureOf(User user) {
        return user.picture;
    }

    /** The id of the workout's photo, or null. */
    public String imageOf(Workout workout) {
        return workout.imageId;
    }

    /** Purchase tokens of accepted receipts: a receipt pays once. */
    final java.util.Set<String> usedTokens = new java.util.HashSet<>();

    /** The company's groups: id -> name. Every user is in the company. */
    public final Map<String, String> groups = new LinkedHashMap<>();
    /** Milestones reached: id -> {id, userId, miles, date}. */
    final Map<String, Map<String, Object>> achievements = new LinkedHashMap<>();
    /** Milestone id -> the ids of the users who high-fived it. */
    public final Map<String, java.util.Set<String>> highFives = new HashMap<>();
    public final Map<String, Challenge> challenges = new LinkedHashMap<>();

    /** A challenge among users: the most distance between its days, or a distance goal reached together. */
    public static class Challenge {
        public String id;
        public String name;
        String type;
        double goal;
        LocalDate start;
        LocalDate end;
        String creatorId;
        boolean openInvite;
        /** User id -> "joined" or "pending" (invited). */
        public final Map<String, String> participants = new LinkedHashMap<>();
    }

    /** Puts the user in a group of the given level, made when it is new. */
    public synchronized void join(User user, String level, String groupId, String groupName) {
        groups.put(groupId, groupName);
        user.memberships.put(level, groupId);
    }

    /** Workout photos by id. */
    final Map<String, byte[]> images = new HashMap<>();

    /** Registers a user and signs it in: the token. */
    public synchronized String register(String email, String password, String first, String last) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                throw new IllegalArgumentException("This e-mail address is already registered.");
            }
        }
        User user = new User();
        user.id = nextId();
        user.email = email;
        user.password = password;
        user.first = first;
        user.last = last;
        user.registered = today();
        users.put(user.id, user);
        return newToken(user);
    }

    /** The token for a right e-mail and password, or null. */
    public synchronized String login(String email, String password) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email) && user.password.equals(password)) {
                return newToken(user);
            }
        }
        return null;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    public synchronized User user(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Stores a completed workout: its id. */
    public synchronized String addWorkout(User user, LocalDate date, String type, long seconds, double miles,
                                          String notes, int rating) {
        Workout workout = new Workout();
        workout.id = nextId();
        workout.date = date;
        workout.type = WORKOUT_TYPES.containsKey(type) ? type : "41";
        workout.seconds = seconds;
        workout.miles = miles;
        workout.notes = notes == null ? "" : notes;
        workout.rating = rating;
        workout.race = "40".equals(workout.type);
        double before = totalMiles(user);
        user.workouts.add(workout);
        milestoneReached(user, before, totalMiles(user));
        return workout.id;
    }

    public synchronized boolean deleteWorkout(User user, String id) {
        Workout workout = workout(user, id);
        if (workout == null) {
            return false;
        }
        user.workouts.remove(workout);
        user.deleted.put(id, now());
        return true;
    }

    Workout workout(User user, String id) {
        for (Workout workout : user.workouts) {
            if (workout.id.equals(id)) {
                return workout;
            }
        }
        return null;
    }

    double totalMiles(User user) {
        return miles(user, LocalDate.MIN, LocalDate.MAX);
    }

    /** Miles of the workouts from the first day to the last, both in. */
    double miles(User user, LocalDate first, LocalDate last) {
        double miles = 0;
        for (Workout workout : user.workouts) {
            if (!workout.date.isBefore(first) && !workout.date.isAfter(last)) {
                miles += workout.miles;
            }
        }
        return miles;
    }

    /** Points of the workouts from the first day to the last: ten a mile, and 25 for each workout. */
    double points(User user, LocalDate first, LocalDate last) {
        double points = 0;
        for (Workout workout : user.workouts) {
            if (!workout.date.isBefore(first) && !workout.date.isAfter(last)) {
                points += workout.miles * 10 + 25;
            }
        }
        return points;
    }

    private void milestoneReached(User user, double before, double after) {
        for (int milestone : MILESTONES) {
            if (before < milestone && after >= milestone) {
                Map<String, Object> notification = notification(user, "milestone",
                        "You reached " + milestone + " miles!");
                notification.put("milestone", milestone);
                Map<String, Object> achievement = new LinkedHashMap<>();
                achievement.put("id", notification.get("id"));
                achievement.put("userId", user.id);
                achievement.put("miles", milestone);
                achievement.put("date", today().toString());
                achievements.put((String) achievement.get("id"), achievement);
            }
        }
    }

    Map<String, Object> notification(User user, String type, String message) {
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("id", nextId());
        notification.put("type", type);
        notification.put("message", message);
        notification.put("viewed", false);
        notification.put("isDeleted", false);
        notification.put("date", today().toString());
        user.notifications.add(notification);
        return notification;
    }

    /** follower asks to follow target: at once when target's profile is public, else a request. */
    public synchronized void follow(User follower, User target) {
        if (target.followers.containsKey(follower.id)) {
            return;
        }
        if ("Private".equals(target.showprofile)) {
            for (Map<String, Object> request : target.requests) {
                if (follower.id.equals(request.get("athleteId"))) {
                    return;
                }
            }
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("id", nextId());
            request.put("type", "follow");
            request.put("athleteId", follower.id);
            request.put("firstName", follower.first);
            request.put("lastName", follower.last);
            target.requests.add(request);
        } else {
            startFollowing(follower, target);
        }
    }

    void startFollowing(User follower, User target) {
        long since = System.currentTimeMillis();
        target.followers.put(follower.id, since);
        follower.following.put(target.id, since);
        Map<String, Object> notification = notification(target, "follow", follower.name() + " is following you.");
        notification.put("athleteId", follower.id);
    }

    /** target answers follower's request. */
    public synchronized boolean answerFollowRequest(User target, String followerId, boolean approve) {
        for (Map<String, Object> request : new ArrayList<>(target.requests)) {
            if ("follow".equals(request.get("type")) && followerId.equals(request.get("athleteId"))) {
                target.requests.remove(request);
                if (approve && users.containsKey(followerId)) {
                    startFollowing(users.get(followerId), target);
                }
                return true;
            }
        }
        return false;
    }

    public synchronized void unfollow(User follower, User target) {
        target.followers.remove(follower.id);
        follower.following.remove(target.id);
    }

    /** A page the app shows the user at its next sync. */
    public synchronized void addCustomUrlMessage(User user, String url, String button) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("url", url);
        details.put("button", button);
        user.customUrlMessage = new LinkedHashMap<>();
        user.customUrlMessage.put("id", nextId());
        user.customUrlMessage.put("details", details);
    }

    /**
     * A race result sets the fitness level from its pace (minutes per mile: under 7 is 5, under
     * 8.5 is 4, under 10 is 3, under 12 is 2, else 1) and tells the user when it changed.
     */
    void raceResult(User user, Workout race) {
        if (race.miles <= 0 || race.seconds <= 0) {
            return;
        }
        double minutesPerMile = race.seconds / 60.0 / race.miles;
        int level = minutesPerMile < 7 ? 5 : minutesPerMile < 8.5 ? 4 : minutesPerMile < 10 ? 3 : minutesPerMile < 12 ? 2 : 1;
        if (level != user.fitnessLevel) {
            user.fitnessMessage = new LinkedHashMap<>();
            user.fitnessMessage.put("id", nextId());
            user.fitnessMessage.put("oldLevel", user.fitnessLevel);
            user.fitnessMessage.put("newLevel", level);
            user.fitnessLevel = level;
        }
    }

    /**
     * The training schedule, by this rule: from registration, runs on Tuesday, Thursday, Saturday
     * and Sunday, rest on the other days. Tuesday and Thursday: an easy run of 20 + 5 x level
     * minutes; Saturday: the same with 4 x 1 minute fast in the middle; Sunday: a long run of
     * 30 + 10 x level minutes plus 5 minutes per week of training, at most 150. Each run has a
     * 10-minute warm-up and a 5-minute cool-down walk inside it. The goal race's day holds the race.
     * A day in a break rests. Returns null for a rest day.
     */
    Scheduled scheduled(User user, LocalDate date) {
        if (date.isBefore(user.registered)) {
            return null;
        }
        for (LocalDate[] pause : user.breaks) {
            if (!date.isBefore(pause[0]) && !date.isAfter(pause[1])) {
                return null;
            }
        }
        Scheduled s = new Scheduled();
        s.id = "9" + date.toString().replace("-", "");
        s.date = date;
        int level = user.fitnessLevel;
        double easyPace = (14 - 1.5 * level) * 60 / 1.609344;
        if (date.equals(user.goalDate)) {
            s.type = "40";
            s.name = user.goalName.isEmpty() ? "Goal race" : user.goalName;
            s.description = "Race day: " + s.name + ", " + user.goalMiles + " miles.";
            s.minutes = 0;
            return s;
        }
        DayOfWeek day = date.getDayOfWeek();
        long weeks = ChronoUnit.WEEKS.between(user.registered, date);
        s.type = "41";
        s.pace = easyPace;
        switch (day) {
            case TUESDAY:
            case THURSDAY:
                s.minutes = 20 + 5 * level;
                s.name = "Easy run";
                break;
            case SATURDAY:
                s.minutes = 20 + 5 * level;
                s.name = "Fartlek";
                s.fast = 4;
                break;
            case SUNDAY:
                s.minutes = (int) Math.min(150, 30 + 10 * level + 5 * weeks);
                s.name = "Long run";
                break;
            default:
                return null;
        }
        s.description = s.name + ": " + s.minutes + " minutes.";
        return s;
    }

    static class Scheduled {
        String id;
        LocalDate date;
        String type;
        String name;
        String description;
        int minutes;
        int fast;
        double pace;
    }

    /** Valid while the trial lasts or a paid period runs. */
    SubscriptionState subscription(User user) {
        SubscriptionState state = new SubscriptionState();
        LocalDate trialEnd = user.registered.plusDays(TRIAL_DAYS);
        boolean paid = user.paidUntil != null && !today().isAfter(user.paidUntil);
        state.trial = !paid && !today().isAfter(trialEnd);
        state.valid = paid || state.trial;
        state.endDate = paid ? user.paidUntil : trialEnd;
        state.trialEnded = !paid && today().isAfter(trialEnd);
        return state;
    }

    static class SubscriptionState {
        boolean valid;
        boolean trial;
        boolean trialEnded;
        LocalDate endDate;
    }
}
