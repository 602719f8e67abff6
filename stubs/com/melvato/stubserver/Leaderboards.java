/*
 * Part of the stand-in for the app's backend (see StubServer and README): the leaderboards, the
 * company's results, the latest achievements with their high fives, and the users' challenges,
 * all computed from the stored workouts and the users' groups (Store.join). The company's
 * challenge runs over the current month; its goal is 100 miles a member. Distances are in the
 * asking user's units; points are Store.points.
 */
package com.melvato.stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Leaderboards {

    static final String CHALLENGE_NAME = "Monthly Distance Challenge";
    static final String[] LEVELS = {"subcompany", "subcomp", "office", "exec"};
    private static final String OLD = "/movecoachapi/v3/";

    private final StubServer server;
    private final Store store;

    Leaderboards(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    // ---- the old API

    /** The answer for this call, or null when the path names none of these. */
    StubServer.Reply oldApi(StubServer.Call c, Store.User u) {
        if (c.is("GET", OLD + "leaderboard/?")) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("challengeName", CHALLENGE_NAME);
            result.put("showCreateChallenges", true);
            result.put("company", board("company", "company", "Company", store.users.values(), u));
            for (String level : LEVELS) {
                String id = u.memberships.get(level);
                if (id != null) {
                    result.put(level, board(level, id, store.groups.get(id), members(level, id), u));
                }
            }
            return server.legacy(result);
        } else if (c.is("GET", OLD + "leaderboard/company/points/1/?")) {
            return server.legacy(company(u));
        } else if (c.is("GET", OLD + "leaderboard/(exec|office)/points/1/(\\w+)/?") || c.is("GET", OLD + "leaderboard/(subcomp)/(\\w+)/points/1/?")) {
            return server.legacy(individualResults(c.parts[2], members(c.parts[1], c.parts[2]), u));
        } else if (c.is("GET", OLD + "leaderboard/subcompany/points/1/?")) {
            String id = u.memberships.get("subcompany");
            return id == null ? server.legacyError(2, "No such group.") : server.legacy(individualResults(id, members("subcompany", id), u));
        } else if (c.is("GET", OLD + "leaderboard/achievements/(exec|subcomp|office)/(\\w+)/?")) {
            return server.legacy(Map.of("title", String.valueOf(store.groups.get(c.parts[2])), "achievements", achievements(members(c.parts[1], c.parts[2]), u)));
        } else if (c.is("GET", OLD + "leaderboard/achievements/(company|subcompany)/?")) {
            String id = u.memberships.get("subcompany");
            Collection<Store.User> members = c.parts[1].equals("company") ? store.users.values() : members("subcompany", id);
            return server.legacy(Map.of("title", c.parts[1].equals("company") ? "Company" : String.valueOf(store.groups.get(id)), "achievements", achievements(members, u)));
        } else if (c.is("PUT", OLD + "user/hi5")) {
            Store.User athlete = store.users.get(c.form.get("athleteid"));
            if (athlete == null || athlete == u) {
                return server.legacyError(2, "No such athlete.");
            }
            boolean remove = "1".equals(c.form.get("remove"));
            if ("milestone".equals(c.form.get("type"))) {
                Map<String, Object> achievement = store.achievements.get(c.form.get("typeID"));
                if (achievement == null || !athlete.id.equals(achievement.get("userId"))) {
                    return server.legacyError(3, "No such milestone.");
                }
                java.util.Set<String> fivers = store.highFives.computeIfAbsent(c.form.get("typeID"), id -> new HashSet<>());
                if (remove ? !fivers.remove(u.id) : !fivers.add(u.id)) {
                    return server.legacy(Map.of("typeID", c.form.get("typeID")));
                }
            }
            if (!remove) {
                Map<String, Object> notification = store.notification(athlete, "hi5", u.name() + " high-fived your " + c.form.get("type") + ".");
                notification.put("athleteId", u.id);
            }
            return server.legacy(Map.of("typeID", String.valueOf(c.form.get("typeID"))));
        }
        return null;
    }

    LocalDate monthStart() {
        return store.today().withDayOfMonth(1);
    }

    List<Store.User> members(String level, String id) {
        List<Store.User> members = new ArrayList<>();
        for (Store.User user : store.users.values()) {
            if (id != null && id.equals(user.memberships.get(level))) {
                members.add(user);
            }
        }
        return members;
    }

    static double units(Store.User viewer, double miles) {
        return StubServer.round("Kilometers".equals(viewer.displayUnits) ? miles * Store.METERS_PER_MILE / 1000 : miles);
    }

    static String unit(Store.User viewer) {
        return "Kilometers".equals(viewer.displayUnits) ? " km" : " mi";
    }

    /**
     * The user's standing in the month's challenge, as the today page shows it: the user's place
     * on the company's board, the user's office and its place among the offices, and the
     * distance the user added this month.
     */
    Map<String, Object> monthStanding(Store.User u) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", CHALLENGE_NAME);
        json.put("selfPosition", "#" + rank(ranking(store.users.values(), monthStart(), false, u), "athleteId", u.id));
        String office = u.memberships.get("office");
        json.put("teamName", office == null ? "No team" : store.groups.get(office));
        json.put("teamPosition", office == null ? "-" : "#" + rank(offices(false, u), "id", office));
        json.put("distanceAdded", units(u, store.miles(u, monthStart(), store.today())) + unit(u));
        return json;
    }

    /** The rank of the ranked row whose key holds the id. */
    static Object rank(List<Map<String, Object>> rows, String key, String id) {
        for (Map<String, Object> row : rows) {
            if (id.equals(row.get(key))) {
                return row.get("rank");
            }
        }
        return "-";
    }

    Map<String, Object> board(String type, String id, String title, Collection<Store.User> members, Store.User viewer) {
        double goal = 100.0 * members.size();
        double miles = 0;
        for (Store.User member : members) {
            miles += store.miles(member, monthStart(), store.today());
        }
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("type", type);
        board.put("id", id);
        board.put("title", title);
        board.put("imageUrl", "");
        board.put("goal", units(viewer, goal));
        board.put("progress", units(viewer, miles));
        board.put("percentComplete", goal == 0 ? 0 : StubServer.round(miles * 100 / goal));
        return board;
    }

    /** The members ranked by distance (or points) from the first day to today, best first. */
    List<Map<String, Object>> ranking(Collection<Store.User> members, LocalDate first, boolean byPoints, Store.User viewer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.User member : members) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("athleteId", member.id);
            row.put("name", member.name());
            row.put("imageUrl", member.picture == null ? "" : "userImages/" + member.id + ".jpg");
            row.put("goal", member.goalName.isEmpty() ? "-" : member.goalName);
            row.put("athleteType", member.athleteType);
            row.put("distance", units(viewer, store.miles(member, first, store.today())));
            row.put("points", StubServer.round(store.points(member, first, store.today())));
            rows.add(row);
        }
        return ranked(rows, byPoints);
    }

    Map<String, Object> individualResults(String groupId, Collection<Store.User> members, Store.User viewer) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("title", String.valueOf(store.groups.get(groupId)));
        result.put("showPoints", true);
        result.put("individualResults", ranking(members, monthStart(), false, viewer));
        result.put("individualPointsResults", ranking(members, monthStart(), true, viewer));
        return result;
    }

    /** The offices ranked by their members' distance (or points) this month. */
    List<Map<String, Object>> offices(boolean byPoints, Store.User viewer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : officeIds()) {
            double miles = 0;
            double points = 0;
            List<Store.User> members = members("office", id);
            for (Store.User member : members) {
                miles += store.miles(member, monthStart(), store.today());
                points += store.points(member, monthStart(), store.today());
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("name", store.groups.get(id));
            row.put("members", members.size());
            row.put("distance", units(viewer, miles));
            row.put("points", StubServer.round(points));
            rows.add(row);
        }
        return ranked(rows, byPoints);
    }

    /** The rows, most points (or distance) first, each given its rank. */
    static List<Map<String, Object>> ranked(List<Map<String, Object>> rows, boolean byPoints) {
        rows.sort(Comparator.comparingDouble((Map<String, Object> row) -> (double) row.get(byPoints ? "points" : "distance")).reversed());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
        }
        return rows;
    }

    java.util.Set<String> officeIds() {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        for (Store.User user : store.users.values()) {
            if (user.memberships.containsKey("office")) {
                ids.add(user.memberships.get("office"));
            }
        }
        return ids;
    }

    Map<String, Object> company(Store.User viewer) {
        Collection<Store.User> everyone = store.users.values();
        Map<String, Object> board = board("company", "company", "Company", everyone, viewer);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("title", CHALLENGE_NAME);
        header.put("challengeDistanceAchieved", (int) (double) board.get("progress"));
        header.put("challengeDistance", (int) (double) board.get("goal"));
        header.put("percentComplete", board.get("percentComplete"));
        LocalDate weekStart = store.today().minusDays(6);
        int workouts = 0;
        for (Store.User user : everyone) {
            for (Store.Workout workout : user.workouts) {
                workouts += workout.date.isBefore(monthStart()) || workout.date.isAfter(store.today()) ? 0 : 1;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("showPoints", true);
        result.put("normalized", false);
        result.put("normalizedMilesActive", false);
        result.put("challengesCompanyHeader", header);
        result.put("teamResults", null);
        result.put("officeResults", offices(false, viewer));
        result.put("officePointsResults", offices(true, viewer));
        result.put("topMoverItems", ranking(everyone, weekStart, false, viewer));
        result.put("topMoverPointsItems", ranking(everyone, weekStart, true, viewer));
        List<Map<String, Object>> latest = achievements(everyone, viewer);
        result.put("milestonesItems", latest.subList(0, Math.min(10, latest.size())));
        result.put("overallStatsItems", List.of(Map.of("title", "Participants", "value", String.valueOf(everyone.size())),
                Map.of("title", "Distance this month", "value", board.get("progress") + unit(viewer)),
                Map.of("title", "Workouts this month", "value", String.valueOf(workouts))));
        return result;
    }

    /** The milestones the members reached, newest first, each with its high fives as the viewer sees them. */
    List<Map<String, Object>> achievements(Collection<Store.User> members, Store.User viewer) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> achievement : store.achievements.values()) {
            Store.User athlete = store.users.get((String) achievement.get("userId"));
            if (!members.contains(athlete)) {
                continue;
            }
            String id = (String) achievement.get("id");
            java.util.Set<String> fivers = store.highFives.getOrDefault(id, new HashSet<>());
            List<Map<String, Object>> highFives = new ArrayList<>();
            for (String fiverId : fivers) {
                Store.User fiver = store.users.get(fiverId);
                highFives.add(Map.of("firstName", fiver.first, "lastName", fiver.last, "athleteId", fiver.id,
                        "follow", fiver == viewer ? "notAllowed" : viewer.following.containsKey(fiver.id) ? "following" : "notfollowing"));
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("milestoneId", id);
            item.put("userId", athlete.id);
            item.put("name", athlete.name() + " reached " + achievement.get("miles") + " miles");
            String office = athlete.memberships.get("office");
            item.put("teamName", office == null ? "" : store.groups.get(office));
            item.put("date", achievement.get("date"));
            item.put("imageUrl", athlete.picture == null ? "" : "userImages/" + athlete.id + ".jpg");
            item.put("milestoneImageUrl", "");
            item.put("objectId", id);
            item.put("objectTypeId", "milestone");
            item.put("highFiveData", Map.of("iLike", fivers.contains(viewer.id) ? 1 : 0, "count", fivers.size(), "highFives", highFives));
            items.add(0, item);
        }
        return items;
    }

    // ---- the new API: challenges

    StubServer.Reply newApi(StubServer.Call c, Store.User u) {
        if (c.is("GET", "/challenges/?")) {
            Map<String, List<Map<String, Object>>> sections = new LinkedHashMap<>();
            for (String section : new String[] {"active", "pending", "unstarted", "completed"}) {
                sections.put(section, new ArrayList<>());
            }
            for (Store.Challenge challenge : store.challenges.values()) {
                String status = challenge.participants.get(u.id);
                LocalDate today = store.today();
                String section = status == null || "pending".equals(status) && challenge.end.isBefore(today) ? null
                        : "pending".equals(status) ? "pending" : challenge.start.isAfter(today) ? "unstarted"
                        : challenge.end.isBefore(today) ? "completed" : "active";
                if (section != null) {
                    sections.get(section).add(summary(challenge, u));
                }
            }
            return server.ok(Map.of("challenges", sections));
        } else if (c.is("GET", "/challenge/types")) {
            return server.ok(Map.of("types", List.of(
                    Map.of("id", "distance", "name", "Most distance", "description", "who covers the most distance between the two days wins", "hasGoal", false),
                    Map.of("id", "goal", "name", "Distance goal", "description", "everyone together reaches the goal", "hasGoal", true))));
        } else if (c.is("POST", "/challenge")) {
            return create(c, u);
        } else if (c.is("GET", "/challenge/(\\d+)")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            return challenge == null ? server.fail(404, "No such challenge.") : server.ok(details(challenge, u));
        } else if (c.is("PUT", "/challenge/(\\d+)/(join|decline|quit)")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            String status = challenge == null ? null : challenge.participants.get(u.id);
            if (status == null || !status.equals(c.parts[2].equals("quit") ? "joined" : "pending")) {
                return server.fail(404, "No such challenge.");
            }
            if (c.parts[2].equals("join")) {
                challenge.participants.put(u.id, "joined");
                Map<String, Object> notification = store.notification(store.users.get(challenge.creatorId), "challenge",
                        u.name() + " joined " + challenge.name + ".");
                notification.put("challengeId", challenge.id);
            } else {
                challenge.participants.remove(u.id);
            }
            u.requests.removeIf(request -> challenge.id.equals(request.get("challengeId")));
            return new StubServer.Reply(204, "application/json", "");
        } else if (c.is("DELETE", "/challenge/(\\d+)")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            if (challenge == null || !challenge.creatorId.equals(u.id)) {
                return server.fail(404, "No such challenge.");
            }
            store.challenges.remove(challenge.id);
            for (Store.User user : store.users.values()) {
                user.requests.removeIf(request -> challenge.id.equals(request.get("challengeId")));
            }
            return new StubServer.Reply(204, "application/json", "");
        } else if (c.is("PUT", "/challenge/(\\d+)")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            if (challenge == null || !challenge.creatorId.equals(u.id)) {
                return server.fail(404, "No such challenge.");
            }
            challenge.openInvite = "1".equals(c.query.get("openInvite"));
            return new StubServer.Reply(204, "application/json", "");
        } else if (c.is("GET", "/invite/validations")) {
            return server.ok(Map.of("pattern", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "message", "That is not an e-mail address."));
        } else if (c.is("GET", "/challenge/(\\d+)/participants/possible")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            if (challenge == null) {
                return server.fail(404, "No such challenge.");
            }
            String name = c.query.getOrDefault("name", "").toLowerCase();
            List<Map<String, Object>> people = new ArrayList<>();
            for (Store.User user : store.users.values()) {
                if (!challenge.participants.containsKey(user.id) && user.name().toLowerCase().contains(name)) {
                    people.add(Map.of("athleteId", user.id, "firstName", user.first, "lastName", user.last));
                }
            }
            return server.ok(Map.of("users", people));
        } else if (c.is("POST", "/challenge/(\\d+)/participants/([\\d,]+)")) {
            Store.Challenge challenge = store.challenges.get(c.parts[1]);
            if (challenge == null || !"joined".equals(challenge.participants.get(u.id)) || !challenge.openInvite && !challenge.creatorId.equals(u.id)) {
                return server.fail(403, "You can't invite people to this challenge.");
            }
            for (String id : c.parts[2].split(",")) {
                Store.User invitee = store.users.get(id);
                if (invitee != null && !challenge.participants.containsKey(id)) {
                    challenge.participants.put(id, "pending");
                    Map<String, Object> request = new LinkedHashMap<>();
                    request.put("id", store.nextId());
                    request.put("type", "challenge");
                    request.put("athleteId", u.id);
                    request.put("firstName", u.first);
                    request.put("lastName", u.last);
                    request.put("challengeId", challenge.id);
                    request.put("challengeName", challenge.name);
                    invitee.requests.add(request);
                }
            }
            return server.ok(null);
        }
        return null;
    }

    StubServer.Reply create(StubServer.Call c, Store.User u) {
        Store.Challenge challenge = new Store.Challenge();
        try {
            challenge.name = c.json.get("name").getAsString().trim();
            challenge.type = c.json.get("type").getAsString();
            challenge.start = LocalDate.parse(c.json.get("startDate").getAsString());
            challenge.end = LocalDate.parse(c.json.get("endDate").getAsString());
            challenge.goal = challenge.type.equals("goal") ? Double.parseDouble(c.json.get("goal").getAsString()) : 0;
        } catch (RuntimeException e) {
            return server.fail(400, "The challenge needs a name, a kind, its days and, for a goal, its distance.");
        }
        if (challenge.name.isEmpty() || challenge.end.isBefore(challenge.start) || !List.of("distance", "goal").contains(challenge.type)
                || challenge.type.equals("goal") && challenge.goal <= 0) {
            return server.fail(400, "The challenge needs a name, a kind, its days and, for a goal, its distance.");
        }
        challenge.id = store.nextId();
        challenge.creatorId = u.id;
        challenge.participants.put(u.id, "joined");
        store.challenges.put(challenge.id, challenge);
        return server.ok(null);
    }

    /** The joined participants, most distance first, over the challenge's days so far. */
    List<Store.User> standing(Store.Challenge challenge) {
        List<Store.User> joined = new ArrayList<>();
        challenge.participants.forEach((id, status) -> {
            if (status.equals("joined")) {
                joined.add(store.users.get(id));
            }
        });
        joined.sort(Comparator.comparingDouble((Store.User m) -> store.miles(m, challenge.start, challenge.end)).reversed());
        return joined;
    }

    Map<String, Object> summary(Store.Challenge challenge, Store.User u) {
        List<Store.User> standing = standing(challenge);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", challenge.id);
        json.put("name", challenge.name);
        json.put("type", challenge.type);
        json.put("startDate", challenge.start.toString());
        json.put("endDate", challenge.end.toString());
        json.put("goal", units(u, challenge.goal));
        // a goal is reached together: its distance is everyone's
        double miles = 0;
        for (Store.User participant : challenge.type.equals("goal") ? standing : List.of(u)) {
            miles += store.miles(participant, challenge.start, challenge.end);
        }
        json.put("distance", units(u, miles));
        json.put("rank", standing.indexOf(u) + 1);
        json.put("participants", standing.size());
        return json;
    }

    Map<String, Object> details(Store.Challenge challenge, Store.User u) {
        Map<String, Object> json = summary(challenge, u);
        List<Store.User> standing = standing(challenge);
        List<Map<String, Object>> participants = new ArrayList<>();
        challenge.participants.forEach((id, status) -> {
            Store.User participant = store.users.get(id);
            participants.add(Map.of("athleteId", id, "name", participant.name(), "status", status,
                    "rank", standing.indexOf(participant) + 1, "distance", units(u, store.miles(participant, challenge.start, challenge.end))));
        });
        participants.sort(Comparator.comparingInt((Map<String, Object> p) -> (int) p.get("rank") == 0 ? Integer.MAX_VALUE : (int) p.get("rank")));
        json.put("participants", participants);
        json.put("status", String.valueOf(challenge.participants.get(u.id)));
        json.put("isCreator", challenge.creatorId.equals(u.id));
        json.put("openInvite", challenge.openInvite);
        return json;
    }
}
