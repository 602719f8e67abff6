/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps its users, workouts, follows, notifications, subscriptions and challenges in memory (Store) and
 * answers the old ("event") API under / and the new API under /api/ with the JSON shapes the app
 * reads, served by NanoHTTPD. Start it with StubServer.main (port argument, default 8642) or, in
 * tests, with new StubServer(0).start(). See README.
 */
package com.melvato.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    private static final String OLD = "/movecoachapi/v3/";
    private static final DateTimeFormatter PRETTY = DateTimeFormatter.ofPattern("MMM d, yyyy");

    public final Store store = new Store();
    private final Pages pages = new Pages(this);
    private final Leaderboards leaderboards = new Leaderboards(this);
    private final NanoHTTPD server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public StubServer(int port) {
        server = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                // each body as it is, of its length: a 204 has none
                return false;
            }
        };
    }

    /** Not a daemon: StubServer.main keeps serving. */
    public StubServer start() throws IOException {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The old API's base URL, with its trailing slash. */
    public String eventUrl() {
        return "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    /** The new API's base URL, with its trailing slash. */
    public String apiUrl() {
        return eventUrl() + "api/";
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642).start();
        System.out.println("Backend stand-in on " + stub.eventUrl());
    }

    /** A reply: status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final String body;
        final byte[] bytes;

        Reply(int status, String type, String body) {
            this(status, type, body, null);
        }

        Reply(int status, String type, String body, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.bytes = bytes;
        }
    }

    /** The parts of a multipart/form-data body: form name -> [file name, bytes]. */
    static Map<String, Object[]> parts(Call c) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(c.body, StandardCharsets.ISO_8859_1);
        String marker = new String(delimiter, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(marker))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                String content = part.substring(headersEnd + 4, part.length() - 2);
                parts.put(name.group(1), new Object[] {file.find() ? file.group(1) : "", content.getBytes(StandardCharsets.ISO_8859_1)});
            }
        }
        return parts;
    }

    /** One request, as the handlers read it. */
    class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject json;
        final byte[] body;
        final String contentType;
        final Store.User user;
        final boolean newApi;
        String[] parts;

        Call(NanoHTTPD.IHTTPSession session) throws IOException {
            method = session.getMethod().name();
            // the path as the client sent it (one that begins with "//" too), repeated slashes as one
            String clean = session.getUri().replaceAll("/+", "/");
            newApi = clean.startsWith("/api/") || clean.equals("/usage") || clean.startsWith("/notifications/");
            path = clean.startsWith("/api/") ? clean.substring(4) : clean;
            // this request's own query: the session's query string outlives a request that has none
            query = new LinkedHashMap<>();
            session.getParameters().forEach((name, values) -> query.put(name, values.get(0)));
            Map<String, String> headers = session.getHeaders();
            this.body = session.getInputStream().readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String body = new String(this.body, StandardCharsets.UTF_8);
            contentType = String.valueOf(headers.get("content-type"));
            form = contentType.startsWith("application/x-www-form-urlencoded") ? decode(body) : new HashMap<>();
            json = contentType.startsWith("application/json") && !body.isEmpty()
                    ? JsonParser.parseString(body).getAsJsonObject() : null;
            String auth = headers.get("authorization");
            user = auth != null && auth.startsWith("Bearer ") ? store.user(auth.substring(7).trim()) : null;
        }

        boolean is(String verb, String pattern) {
            Matcher m = Pattern.compile(pattern).matcher(path);
            if (!method.equals(verb) || !m.matches()) {
                return false;
            }
            parts = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                parts[i] = m.group(i);
            }
            return true;
        }
    }

    static Map<String, String> decode(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
        Reply reply;
        try {
            Call call = new Call(session);
            synchronized (store) {
                reply = route(call);
            }
        } catch (IOException | RuntimeException e) {
            reply = new Reply(400, "application/json", gson.toJson(Map.of("success", false, "error", String.valueOf(e.getMessage()))));
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        int status = reply.status;
        return NanoHTTPD.newFixedLengthResponse(new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return status + " " + (status < 300 ? "OK" : "Error");
            }

            @Override
            public int getRequestStatus() {
                return status;
            }
        }, reply.type + "; charset=utf-8", new ByteArrayInputStream(bytes), bytes.length);
    }

    Reply route(Call c) {
        if (c.path.equals("/plusplus/landingPage.php")) {
            return landingPage(c);
        }
        if (c.is("GET", "/(iap|iap-android-myRunPlan)\\.json")) {
            return new Reply(200, "application/json", gson.toJson(Map.of("products", products(c.parts[1].equals("iap") ? "coach_" : "myrunplan_"))));
        }
        Reply page = pages.page(c);
        if (page != null) {
            return page;
        }
        if (c.is("GET", "/userImages/(\\d+)\\.jpg")) {
            Store.User owner = store.users.get(c.parts[1]);
            return owner == null || owner.picture == null ? new Reply(404, "text/plain", "Not found")
                    : new Reply(200, "image/jpeg", "", owner.picture);
        }
        if (c.is("GET", "/badges/(reached|next)/\\d+\\.png")) {
            return new Reply(200, "image/png", "", badge(c.parts[1].equals("reached") ? 0xF2B705 : 0xBDBDBD));
        }
        if (c.is("POST", "/mobilePhoto\\.php")) {
            // sign-up sends its token in the query
            Store.User owner = store.user(c.query.get("token"));
            Object[] photo = parts(c).get("photo");
            if (owner == null || photo == null) {
                return legacyError(owner == null ? 91 : 4, "The picture was not received.");
            }
            owner.picture = (byte[]) photo[1];
            owner.image = eventUrl() + "userImages/" + owner.id + ".jpg";
            return legacy(Map.of("picPath", owner.image));
        }
        if (c.is("GET", "/workoutImages/(\\d+)\\.jpg")) {
            byte[] image = store.images.get(c.parts[1]);
            return image == null ? new Reply(404, "text/plain", "Not found") : new Reply(200, "image/jpeg", "", image);
        }
        if (c.user == null) {
            return c.newApi ? new Reply(401, "application/json", gson.toJson(Map.of("success", false, "error", "Unauthorized")))
                    : legacyError(91, "Your session has expired. Please log in again.");
        }
        return c.newApi ? newApi(c) : oldApi(c);
    }

    /** A placeholder badge: a solid disc, gold for a milestone reached, grey for the next one. */
    static byte[] badge(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    // ---- web pages

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static Reply page(String title, String body) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>");
    }

    /**
     * The login page: sign in, or register. Success hands the token to the app's page bridge
     * (App.loginFromWebview).
     */
    Reply landingPage(Call c) {
        String error = "";
        if (c.method.equals("POST")) {
            String email = c.form.getOrDefault("email", "").trim();
            String password = c.form.getOrDefault("password", "");
            String token;
            try {
                if ("register".equals(c.form.get("action"))) {
                    if (email.isEmpty() || password.length() < 6 || c.form.getOrDefault("first", "").trim().isEmpty()) {
                        throw new IllegalArgumentException("Enter your name, your e-mail address and a password of 6 or more characters.");
                    }
                    token = store.register(email, password, c.form.get("first").trim(), c.form.getOrDefault("last", "").trim());
                    if (!c.form.getOrDefault("goalDate", "").isEmpty()) {
                        Store.User user = store.user(token);
                        user.goalName = c.form.getOrDefault("goalName", "");
                        user.goalMiles = Double.parseDouble(c.form.getOrDefault("goalMiles", "0"));
                        user.goalDate = java.time.LocalDate.parse(c.form.get("goalDate"));
                    }
                } else {
                    token = store.login(email, password);
                    if (token == null) {
                        throw new IllegalArgumentException("The e-mail address or the password is wrong.");
                    }
                }
                if ("register".equals(c.form.get("action"))) {
                    // the second step of sign-up: a profile picture, then on
                    return page("Welcome", "<script>function onSetProfilePicComplete(url) { if (url) { document.getElementById('pic').src = url; } }</script>"
                            + "<h1 id=\"mStep2\">Add a profile picture</h1><p><img id=\"pic\" width=\"96\" height=\"96\" alt=\"\"></p>"
                            + "<p><button onclick=\"App.setProfilePic('" + token + "')\">Choose a picture</button></p>"
                            + "<p><button onclick=\"App.loginFromWebview('" + token + "')\">Continue</button></p>");
                }
                return page("Welcome", "<p id=\"step\">Signing you in...</p><script>App.loginFromWebview('" + token + "');</script>");
            } catch (IllegalArgumentException e) {
                error = "<p id=\"error\">" + escape(e.getMessage()) + "</p>";
            }
        }
        String field = "<p><label>%s<br><input name=\"%s\" type=\"%s\"></label></p>";
        return page("Sign in", error
                + "<script>function showStep(id) { var e = document.getElementById(id); if (e) { e.scrollIntoView(); } }</script>"
                + "<h1 id=\"mStep1\">Sign in</h1><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"login\">"
                + String.format(field, "E-mail", "email", "email") + String.format(field, "Password", "password", "password")
                + "<p><button type=\"submit\">Sign in</button></p></form>"
                + "<h1>Create an account</h1><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"register\">"
                + String.format(field, "First name", "first", "text") + String.format(field, "Last name", "last", "text")
                + String.format(field, "E-mail", "email", "email") + String.format(field, "Password", "password", "password")
                + String.format(field, "Goal race (optional)", "goalName", "text") + String.format(field, "Its distance in miles", "goalMiles", "number")
                + String.format(field, "Its date", "goalDate", "date")
                + "<p><button type=\"submit\">Create account</button></p></form>");
    }

    // ---- the old API: {"status": "success", "code": 0, "response": ...}

    Reply legacy(Object response) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "success");
        body.put("code", 0);
        body.put("response", response);
        return new Reply(200, "application/json", gson.toJson(body));
    }

    Reply legacyError(int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("code", code);
        body.put("message", message);
        body.put("messageTitle", "Error");
        return new Reply(200, "application/json", gson.toJson(body));
    }

    Reply oldApi(Call c) {
        Store.User u = c.user;
        Reply leaderboard = leaderboards.oldApi(c, u);
        if (leaderboard != null) {
            return leaderboard;
        } else if (c.is("GET", OLD + "user/event")) {
            return legacy(Map.of("eventUrl", eventUrl(), "apiUrl", apiUrl()));
        } else if (c.is("GET", OLD + "user/profile/?")) {
            return legacy(profile(u));
        } else if (c.is("PUT", OLD + "user/profile/?")) {
            String show = c.form.get("showprofile");
            if (!"Private".equals(show) && !"Public".equals(show)) {
                return legacyError(1, "showprofile must be Private or Public.");
            }
            u.showprofile = show;
            return legacy(profile(u));
        } else if (c.is("GET", OLD + "user/fullprofile/?(\\d*)")) {
            Store.User other = c.parts[1].isEmpty() ? u : store.users.get(c.parts[1]);
            return other == null ? legacyError(2, "No such user.") : legacy(fullProfile(other, u));
        } else if (c.is("GET", OLD + "user/fullstats/(?:(\\d+)/)?points/1/?")) {
            Store.User other = c.parts[1] == null ? u : store.users.get(c.parts[1]);
            return other == null ? legacyError(2, "No such user.") : legacy(fullStats(other));
        } else if (c.is("GET", OLD + "workout/list/([\\d-]+)/([\\d-]+)")) {
            return legacy(workoutList(u, LocalDate.parse(c.parts[1]), LocalDate.parse(c.parts[2])));
        } else if (c.is("POST", OLD + "workout/new")) {
            LocalDate date = LocalDate.parse(c.form.get("logDate").substring(0, 10));
            String id = store.addWorkout(u, date, c.form.get("woid"), (long) Double.parseDouble(c.form.get("time")),
                    Double.parseDouble(c.form.get("miles")), c.form.get("notes"), (int) Double.parseDouble(c.form.getOrDefault("rating", "0")));
            Store.Workout workout = store.workout(u, id);
            workout.logGps = c.form.getOrDefault("logGps", "[]");
            workout.logInt = c.form.getOrDefault("logInt", "[]");
            return legacy(Map.of("logID", id));
        } else if (c.is("PUT", OLD + "workout/update/(\\d+)")) {
            Store.Workout workout = store.workout(u, c.parts[1]);
            if (workout == null) {
                return legacyError(3, "No such workout.");
            }
            workout.notes = c.form.getOrDefault("notes", workout.notes);
            workout.rating = (int) Double.parseDouble(c.form.getOrDefault("rating", String.valueOf(workout.rating)));
            return legacy(Map.of("logID", workout.id));
        } else if (c.is("PUT", OLD + "race/update/(\\d+)")) {
            Store.Workout workout = store.workout(u, c.parts[1]);
            if (workout == null) {
                return legacyError(3, "No such workout.");
            }
            workout.race = true;
            workout.type = "40";
            workout.miles = Double.parseDouble(c.form.get("totalDistance"));
            workout.seconds = (long) Double.parseDouble(c.form.get("RaceSecs"));
            workout.notes = c.form.getOrDefault("notes", workout.notes);
            workout.rating = (int) Double.parseDouble(c.form.getOrDefault("rating", "0"));
            workout.logGps = c.form.getOrDefault("logGps", workout.logGps);
            workout.logInt = c.form.getOrDefault("logInt", workout.logInt);
            store.raceResult(u, workout);
            return legacy(Map.of("logID", workout.id));
        } else if (c.is("GET", OLD + "workout/(\\d+)/gps/splits/?")) {
            Store.Workout workout = store.workout(u, c.parts[1]);
            if (workout == null) {
                return legacyError(3, "No such workout.");
            }
            Map<String, Object> json = completed(workout, false);
            json.put("splits", splits(workout, "Kilometers".equals(u.displayUnits) ? 1000 : Store.METERS_PER_MILE));
            json.put("image", workout.imageId == null ? null : Map.of("id", workout.imageId, "url", "workoutImages/" + workout.imageId + ".jpg"));
            return legacy(json);
        } else if (c.is("POST", OLD + "workout/image")) {
            Object[] image = parts(c).get("image");
            Store.Workout workout = image == null ? null : store.workout(u, ((String) image[0]).replaceAll("\\D", ""));
            if (workout == null) {
                return legacyError(3, "No such workout.");
            }
            store.images.remove(workout.imageId);
            workout.imageId = store.nextId();
            store.images.put(workout.imageId, (byte[]) image[1]);
            return legacy(Map.of("imageId", workout.imageId, "url", "workoutImages/" + workout.imageId + ".jpg"));
        } else if (c.is("DELETE", OLD + "workout/image/(\\d+)")) {
            for (Store.Workout workout : u.workouts) {
                if (c.parts[1].equals(workout.imageId)) {
                    store.images.remove(workout.imageId);
                    workout.imageId = null;
                    return legacy(Map.of("deleted", c.parts[1]));
                }
            }
            return legacyError(3, "No such image.");
        } else if (c.is("GET", OLD + "workout/deletelist/(\\d+)")) {
            long since = Long.parseLong(c.parts[1]);
            List<String> deleted = new ArrayList<>();
            u.deleted.forEach((id, when) -> {
                if (when >= since) {
                    deleted.add(id);
                }
            });
            return legacy(Map.of("deleted", deleted));
        } else if (c.is("GET", OLD + "user/messages")) {
            Map<String, Object> messages = new LinkedHashMap<>();
            messages.put("fitnessLevel", u.fitnessMessage);
            messages.put("customUrlMessage", u.customUrlMessage);
            return legacy(messages);
        } else if (c.is("PUT", OLD + "user/messages/message/(\\d+)")) {
            if (u.customUrlMessage != null && c.parts[1].equals(u.customUrlMessage.get("id"))) {
                u.customUrlMessage = null;
            }
            return new Reply(204, "application/json", "");
        } else if (c.is("PUT", OLD + "user/messages/(\\w+)")) {
            if (c.parts[1].equals("fitness")) {
                u.fitnessMessage = null;
            }
            return new Reply(204, "application/json", "");
        }
        return new Reply(404, "application/json", gson.toJson(Map.of("status", "error", "code", 404, "message", "Not found")));
    }

    // ---- the new API: {"success": true, "response": ...}

    Reply ok(Object response) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("response", response);
        return new Reply(200, "application/json", gson.toJson(body));
    }

    Reply fail(int status, String error) {
        return new Reply(status, "application/json", gson.toJson(Map.of("success", false, "error", error)));
    }

    Reply newApi(Call c) {
        Store.User u = c.user;
        Reply challenge = leaderboards.newApi(c, u);
        if (challenge != null) {
            return challenge;
        } else if (c.is("GET", "/workout/summary/([\\d-]+)/([\\d-]+)")) {
            return ok(Map.of("summaries", weeklySummaries(u, LocalDate.parse(c.parts[1]), LocalDate.parse(c.parts[2]))));
        } else if (c.is("DELETE", "/workout/(\\d+)")) {
            return store.deleteWorkout(u, c.parts[1]) ? ok(null) : fail(404, "No such workout.");
        } else if (c.is("GET", "/followers/summary/(\\d+)")) {
            Store.User who = store.users.get(c.parts[1]);
            if (who == null) {
                return fail(404, "No such user.");
            }
            return ok(Map.of("followers", followUsers(u, who.followers), "following", followUsers(u, who.following)));
        } else if (c.is("POST", "/follow/(\\d+)")) {
            Store.User target = store.users.get(c.parts[1]);
            if (target == null || target == u) {
                return fail(404, "No such user.");
            }
            store.follow(u, target);
            return new Reply(204, "application/json", "");
        } else if (c.is("DELETE", "/unfollow/(\\d+)")) {
            Store.User target = store.users.get(c.parts[1]);
            if (target == null) {
                return fail(404, "No such user.");
            }
            store.unfollow(u, target);
            return new Reply(204, "application/json", "");
        } else if (c.is("PUT", "/followers/(approve|ignore)/(\\d+)")) {
            return store.answerFollowRequest(u, c.parts[2], c.parts[1].equals("approve"))
                    ? new Reply(204, "application/json", "") : fail(404, "No such request.");
        } else if (c.is("GET", "/notifications/user/?")) {
            if ("2".equals(c.query.get("includeActionable"))) {
                return ok(Map.of("requests", u.requests));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> notification : u.notifications) {
                Map<String, Object> copy = new LinkedHashMap<>(notification);
                copy.put("highFiveData", Map.of("iLike", 0, "count", 0, "highFives", new ArrayList<>()));
                list.add(copy);
            }
            return ok(Map.of("notificationList", list));
        } else if (c.is("PUT", "/notifications/(\\d+)")) {
            for (Map<String, Object> notification : u.notifications) {
                if (c.parts[1].equals(notification.get("id"))) {
                    notification.put("viewed", true);
                    return ok(notification);
                }
            }
            return fail(404, "No such notification.");
        } else if (c.is("GET", "/subscription")) {
            return ok(subscription(u));
        } else if (c.is("POST", "/iap")) {
            return acceptReceipt(u, c.json) ? ok(null) : fail(402, "The receipt was not accepted.");
        } else if (c.is("DELETE", "/iap")) {
            u.paidUntil = null;
            u.subscriptionName = "";
            return new Reply(204, "application/json", "");
        } else if (c.is("POST", "/push")) {
            String token = c.json == null ? null : c.json.get("deviceToken").getAsString();
            if (token == null || token.isEmpty()) {
                return fail(400, "deviceToken is missing.");
            }
            if (!u.pushTokens.contains(token)) {
                u.pushTokens.add(token);
            }
            return ok(Map.of("deviceToken", token));
        } else if (c.is("DELETE", "/push/?")) {
            u.pushTokens.remove(c.query.get("deviceToken"));
            return new Reply(204, "application/json", "");
        } else if (c.is("POST", "/usage")) {
            u.usage.add(c.form);
            return ok(null);
        } else if (c.is("GET", "/android/sync")) {
            return ok(Map.of("registered", u.stepCounterRegistered));
        } else if (c.is("PUT", "/android/sync")) {
            u.stepCounterRegistered = true;
            return ok(Map.of("registered", true));
        } else if (c.is("DELETE", "/android/sync")) {
            u.stepCounterRegistered = false;
            return ok(Map.of("registered", false));
        } else if (c.is("POST", "/(android|googlefit)/sync/steps")) {
            Map<String, Integer> days = c.parts[1].equals("android") ? u.steps : u.fitSteps;
            for (var day : c.json.getAsJsonArray("steps")) {
                JsonObject entry = day.getAsJsonObject();
                days.put(entry.get("date").getAsString(), entry.get("steps").getAsInt());
            }
            // the Google Fit upload's answer carries no body (Response<Void>)
            return ok(c.parts[1].equals("android") ? Map.of("days", days.size()) : null);
        } else if (c.is("POST", "/invite")) {
            String email = c.form.getOrDefault("email", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new Reply(200, "application/json", gson.toJson(Map.of("success", false, "error", "That is not an e-mail address.")));
            }
            u.invitations.add(email);
            return new Reply(200, "application/json", gson.toJson(Map.of("success", true)));
        } else if (c.is("GET", "/mobile/today")) {
            return ok(today(u));
        } else if (c.is("GET", "/coach")) {
            return ok(Map.of("name", "Your Coach", "image", ""));
        } else if (c.is("GET", "/googlefit/sync")) {
            return ok(Map.of("enabled", u.googleFitEnabled));
        }
        return fail(404, "Not found");
    }

    // ---- the answers, computed from the store

    Map<String, Object> profile(Store.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("guid", u.id);
        p.put("uid", u.id);
        p.put("Email", u.email);
        p.put("First", u.first);
        p.put("Last", u.last);
        p.put("City", u.city);
        p.put("Country", u.country);
        p.put("Gender", u.gender);
        p.put("DOB", u.dob);
        p.put("Image", u.image);
        p.put("displayUnits", u.displayUnits);
        p.put("athleteType", u.athleteType);
        p.put("fbUser", "0");
        p.put("fbId", "");
        p.put("fbToken", "");
        p.put("showprofile", u.showprofile);
        p.put("coachName", "Coach");
        p.put("coachImage", "");
        p.put("coachFullName", "Your Coach");
        p.put("raceDate", u.goalDate == null ? "" : u.goalDate.toString());
        return p;
    }

    Map<String, Object> fullProfile(Store.User u, Store.User viewer) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("First", u.first);
        profile.put("Last", u.last);
        profile.put("Image", u.image);
        profile.put("displayUnits", u.displayUnits);
        profile.put("athleteType", u.athleteType);
        profile.put("activeSince", u.registered.format(PRETTY));
        profile.put("showprofile", u.showprofile);
        profile.put("follow", u == viewer ? "notAllowed" : viewer.following.containsKey(u.id) ? "following" : "notfollowing");
        profile.put("uid", u.id);
        profile.put("Location", (u.city + " " + u.country).trim());
        profile.put("Email", u == viewer ? u.email : "");
        profile.put("serviceSynced", u.googleFitEnabled ? "Google Fit" : "");
        profile.put("registrationSource", "app");
        profile.put("coachFullName", "Your Coach");
        profile.put("coachImage", "");
        profile.put("coachName", "Coach");
        profile.put("paceBased", Map.of("Vo2", String.valueOf(30 + 5 * u.fitnessLevel)));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("profile", Map.of("response", profile));
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("athlete_verb", verb(u));
        stats.put("weekly", periods(u, true, false));
        stats.put("monthly", periods(u, false, false));
        result.put("stats", Map.of("response", stats));

        List<Map<String, Object>> awards = new ArrayList<>();
        for (Map<String, Object> n : u.notifications) {
            if ("milestone".equals(n.get("type"))) {
                awards.add(Map.of("date", n.get("date"), "image", "", "name", n.get("milestone") + " miles"));
            }
        }
        result.put("awards", Map.of("response", awards));

        Map<String, Object> goals = new LinkedHashMap<>();
        List<Map<String, Object>> goalRace = new ArrayList<>();
        if (u.goalDate != null && !u.goalDate.isBefore(store.today())) {
            Map<String, Object> race = new LinkedHashMap<>();
            long days = java.time.temporal.ChronoUnit.DAYS.between(store.today(), u.goalDate);
            race.put("id", "goal");
            race.put("name", u.goalName);
            race.put("distance", u.goalMiles + " mi");
            race.put("date", u.goalDate.toString());
            race.put("dateFormatted", u.goalDate.format(PRETTY));
            race.put("countDown", days + " days");
            race.put("targetText", "Finish");
            race.put("targetState", "onTrack");
            goalRace.add(race);
        }
        goals.put("goalRace", goalRace);
        List<Map<String, Object>> pastRace = new ArrayList<>();
        Map<String, Store.Workout> bests = new TreeMap<>();
        List<Map<String, Object>> workouts = new ArrayList<>();
        for (Store.Workout w : u.workouts) {
            Map<String, Object> brief = new LinkedHashMap<>();
            brief.put("logID", w.id);
            brief.put("wo_type", w.type);
            brief.put("WoTypeName", Store.WORKOUT_TYPES.get(w.type));
            brief.put("source", "app");
            brief.put("time", w.seconds);
            brief.put("timeFormatted", clock(w.seconds));
            brief.put("miles", w.miles);
            brief.put("log_date", w.date.toString());
            brief.put("log_date_pretty", w.date.format(PRETTY));
            workouts.add(0, brief);
            if (w.race) {
                Map<String, Object> race = new LinkedHashMap<>();
                race.put("id", w.id);
                race.put("name", w.notes.isEmpty() ? "Race" : w.notes);
                race.put("distance", w.miles + " mi");
                race.put("date", w.date.toString());
                race.put("dateFormatted", w.date.format(PRETTY));
                race.put("time", w.seconds);
                race.put("timeFormatted", clock(w.seconds));
                race.put("goal", "");
                race.put("vo2", 30 + 5 * u.fitnessLevel);
                race.put("pace", clock(Math.round(w.seconds / w.miles)) + "/mi");
                race.put("medalUrl", "");
                pastRace.add(race);
                String distance = w.miles + " mi";
                if (!bests.containsKey(distance) || bests.get(distance).seconds > w.seconds) {
                    bests.put(distance, w);
                }
            }
        }
        // newest first: by date, and on one day the one entered last
        workouts.sort(Comparator.comparing((Map<String, Object> each) -> (String) each.get("log_date")).reversed());
        goals.put("pastRace", pastRace);
        result.put("goals", goals);
        result.put("teams", Map.of("response", new ArrayList<>()));
        result.put("workouts", Map.of("response", workouts));
        List<Map<String, Object>> personalBests = new ArrayList<>();
        bests.forEach((distance, w) -> personalBests.add(Map.of("distanceName", distance, "raceDate", w.date.toString(),
                "raceDateFormat", w.date.format(PRETTY), "raceTime", clock(w.seconds),
                "raceName", w.notes.isEmpty() ? "Race" : w.notes)));
        result.put("personalBests", Map.of("response", personalBests));
        return result;
    }

    /**
     * The today page: the flags, today's assignment (or rest), this week's totals, the last seven
     * days' distances, the challenge standing and the milestones, all from what the user stored.
     */
    Map<String, Object> today(Store.User u) {
        LocalDate today = store.today();
        Store.Scheduled s = store.scheduled(u, today);
        Store.Workout done = null;
        for (Store.Workout w : u.workouts) {
            if (w.date.equals(today) && done == null) {
                done = w;
            }
        }
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("showNewGoal", u.goalDate == null ? 1 : 0);
        flags.put("completed", done != null ? 1 : 0);
        // every user is on the company's board (Leaderboards)
        flags.put("showLeaderboard", 1);
        Map<String, Object> workout = new LinkedHashMap<>();
        Map<String, Object> assignment = new LinkedHashMap<>();
        if (s == null) {
            assignment.put("name", "Rest day");
            assignment.put("workoutDisplay", "No workout today: rest and recover.");
        } else {
            Map<String, Object> json = assignment(s, done != null);
            assignment.put("name", s.name);
            assignment.put("workoutDisplay", s.description);
            workout.put("video", video(s));
            workout.put("warmUp", json.get("wo_warmup_disp_text"));
            workout.put("assignment", json.get("wo_assignment_disp_text"));
            workout.put("coolDown", json.get("wo_cooldown_disp_text"));
        }
        assignment.put("workout", workout);

        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        Map<String, Object> week = period(u, monday, monday.plusWeeks(1), true);
        long seconds = 0;
        for (Store.Workout w : u.workouts) {
            if (!w.date.isBefore(monday) && w.date.isBefore(monday.plusWeeks(1))) {
                seconds += w.seconds;
            }
        }
        double weekMiles = (Double) week.get("athleteTypeMiles") + (Double) week.get("athleteOtherTypeMiles");
        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("activeTime", clock(seconds));
        activity.put("totalDistance", round(weekMiles) + " mi");
        activity.put("totalPoints", String.valueOf(Math.round(store.points(u, monday, monday.plusDays(6)))));

        List<Map<String, Object>> points = new ArrayList<>();
        for (LocalDate day = today.minusDays(6); !day.isAfter(today); day = day.plusDays(1)) {
            Map<String, Object> dayTotals = period(u, day, day.plusDays(1), true);
            points.add(Map.of("label", day.getDayOfWeek().toString().substring(0, 1),
                    "value", (Double) dayTotals.get("athleteTypeMiles") + (Double) dayTotals.get("athleteOtherTypeMiles")));
        }

        // the last milestone reached (0 before the first) and the next, as badges; none after the last
        double total = store.totalMiles(u);
        int current = 0;
        int next = 0;
        for (int milestone : Store.MILESTONES) {
            if (total >= milestone) {
                current = milestone;
            } else if (next == 0) {
                next = milestone;
            }
        }
        Map<String, Object> milestone = new LinkedHashMap<>();
        milestone.put("nextMilestone", next == 0 ? "" : eventUrl() + "badges/next/" + next + ".png");
        milestone.put("currentMilestoneImageUrl", eventUrl() + "badges/reached/" + current + ".png");
        milestone.put("distanceToNext", next == 0 ? "" : round(next - total) + " mi");
        milestone.put("currentMilestoneVerb", next == 0 ? "" : "to " + next + " miles");

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pageFlags", flags);
        result.put("noGoalMessage", "Set a goal race, and your coach plans your training toward it.");
        result.put("assignment", assignment);
        result.put("completed", done == null ? 0 : Long.parseLong(done.id));
        result.put("activity", activity);
        result.put("activityGraphData", Map.of("title", "Last 7 days", "data", points));
        result.put("challenge", leaderboards.monthStanding(u));
        result.put("milestones", List.of(milestone));
        return result;
    }

    String verb(Store.User u) {
        switch (u.athleteType) {
            case "Cyclist": return "rode";
            case "Swimmer": return "swam";
            case "Walker": return "walked";
            default: return "ran";
        }
    }

    /** The types that count as the athlete's own: run and race for a runner, and so on. */
    boolean ownType(Store.User u, Store.Workout w) {
        switch (u.athleteType) {
            case "Cyclist": return w.type.equals("43");
            case "Swimmer": return w.type.equals("42");
            case "Walker": return w.type.equals("45");
            default: return w.type.equals("41") || w.type.equals("40");
        }
    }

    /** This and the last week (from Monday) or month: miles of the own type, of others, workouts. */
    Map<String, Object> periods(Store.User u, boolean weekly, boolean workoutsAsNumber) {
        LocalDate today = store.today();
        LocalDate start = weekly ? today.minusDays(today.getDayOfWeek().getValue() - 1) : today.withDayOfMonth(1);
        LocalDate pastStart = weekly ? start.minusWeeks(1) : start.minusMonths(1);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("current", period(u, start, weekly ? start.plusWeeks(1) : start.plusMonths(1), workoutsAsNumber));
        result.put("past", period(u, pastStart, start, workoutsAsNumber));
        return result;
    }

    Map<String, Object> period(Store.User u, LocalDate from, LocalDate until, boolean workoutsAsNumber) {
        double own = 0;
        double other = 0;
        int count = 0;
        for (Store.Workout w : u.workouts) {
            if (!w.date.isBefore(from) && w.date.isBefore(until)) {
                count++;
                if (ownType(u, w)) {
                    own += w.miles;
                } else {
                    other += w.miles;
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("athleteTypeMiles", round(own));
        result.put("athleteOtherTypeMiles", round(other));
        result.put("workout", workoutsAsNumber ? (Object) count : String.valueOf(count));
        return result;
    }

    Map<String, Object> fullStats(Store.User u) {
        Map<String, Double> miles = new HashMap<>();
        for (Store.Workout w : u.workouts) {
            miles.merge(w.type, w.miles, Double::sum);
        }
        double total = store.totalMiles(u);
        int reached = 0;
        int next = 0;
        for (int milestone : Store.MILESTONES) {
            if (total >= milestone) {
                reached++;
            } else if (next == 0) {
                next = milestone;
            }
        }
        Map<String, Object> person = new LinkedHashMap<>();
        person.put("workouts", u.workouts.size());
        person.put("walkMiles", round(miles.getOrDefault("45", 0.0)));
        person.put("runMiles", round(miles.getOrDefault("41", 0.0) + miles.getOrDefault("40", 0.0)));
        person.put("swimMiles", round(miles.getOrDefault("42", 0.0)));
        person.put("bikeMiles", round(miles.getOrDefault("43", 0.0)));
        int steps = 0;
        for (int day : u.steps.values()) {
            steps += day;
        }
        for (int day : u.fitSteps.values()) {
            steps += day;
        }
        person.put("steppedMiles", round(steps / 2000.0));
        person.put("lbs", 0);
        person.put("milestones", reached);
        person.put("totalDistance", round(total));
        person.put("tPoints", points(u));
        Map<String, Object> workoutStats = new LinkedHashMap<>();
        workoutStats.put("athleteVerb", verb(u));
        workoutStats.put("athleteType", u.athleteType);
        workoutStats.put("weekly", periods(u, true, true));
        workoutStats.put("monthly", periods(u, false, true));
        double all = 0;
        for (Store.User other : store.users.values()) {
            all += points(other);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("personStats", person);
        result.put("workoutStats", workoutStats);
        result.put("companyStats", Map.of("personal", points(u), "total", round(all)));
        result.put("milestoneSchedule", Map.of("reached", reached, "next", next, "milesToNext", next == 0 ? 0 : round(next - total)));
        return result;
    }

    double points(Store.User u) {
        return round(store.points(u, LocalDate.MIN, LocalDate.MAX));
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String clock(long seconds) {
        return seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    Map<String, Object> workoutList(Store.User u, LocalDate from, LocalDate to) {
        Map<String, Object> days = new LinkedHashMap<>();
        for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
            List<Map<String, Object>> complete = new ArrayList<>();
            Store.Scheduled scheduled = store.scheduled(u, date);
            for (Store.Workout w : u.workouts) {
                if (w.date.equals(date)) {
                    complete.add(completed(w, scheduled != null && complete.isEmpty()));
                }
            }
            if (scheduled != null || !complete.isEmpty()) {
                Map<String, Object> day = new LinkedHashMap<>();
                if (scheduled != null) {
                    day.put("assign", assignment(scheduled, !complete.isEmpty()));
                }
                day.put("complete", complete);
                days.put(date.toString(), day);
            }
        }
        return days;
    }

    /**
     * The time of each whole split (a mile or a kilometer) along the workout's GPS path, from the
     * path's times and the great-circle distance between its points. As in the app, neither the
     * step to a fix marked "resumed" (the first after a pause) nor its time counts.
     */
    static List<Map<String, Object>> splits(Store.Workout w, double splitMeters) {
        List<Map<String, Object>> splits = new ArrayList<>();
        JsonArray path = JsonParser.parseString(w.logGps).getAsJsonArray();
        double meters = 0;
        long splitStart = -1;
        JsonObject previous = null;
        for (var element : path) {
            JsonObject point = element.getAsJsonObject();
            if (previous == null) {
                splitStart = point.get("time").getAsLong();
            } else if (point.has("resumed") && point.get("resumed").getAsBoolean()) {
                splitStart += point.get("time").getAsLong() - previous.get("time").getAsLong();
            } else {
                meters += distance(previous, point);
                if (meters >= splitMeters) {
                    long time = point.get("time").getAsLong();
                    splits.add(Map.of("meters", splitMeters, "seconds", (time - splitStart) / 1000.0));
                    splitStart = time;
                    meters -= splitMeters;
                }
            }
            previous = point;
        }
        return splits;
    }

    static double distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    Map<String, Object> completed(Store.Workout w, boolean assigned) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("logID", w.id);
        json.put("wo_type", w.type);
        json.put("WoTypeName", Store.WORKOUT_TYPES.get(w.type));
        json.put("log_date", w.date.toString());
        json.put("time", w.seconds);
        json.put("miles", w.miles);
        json.put("notes", w.notes);
        json.put("rating", w.rating);
        json.put("race", w.race ? 1 : 0);
        json.put("assigned", assigned ? 1 : 0);
        json.put("logGps", JsonParser.parseString(w.logGps));
        json.put("logInt", JsonParser.parseString(w.logInt));
        return json;
    }

    /**
     * gpsFlag: "race" on the race day, "edit" once done, "gps" today (start it), "log" for a
     * past day, "hide" for a day still to come.
     */
    Map<String, Object> assignment(Store.Scheduled s, boolean done) {
        LocalDate today = store.today();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("logID", s.id);
        json.put("wo_type", s.type);
        json.put("WoTypeName", s.name);
        json.put("gpsFlag", s.type.equals("40") ? "race" : done ? "edit" : s.date.equals(today) ? "gps" : s.date.isBefore(today) ? "log" : "hide");
        json.put("wo_detail_disp_text", s.description);
        json.put("videoUrl", video(s));
        if (s.minutes == 0) {
            return json;
        }
        int main = s.minutes - 15 - 3 * s.fast;
        json.put("wo_warmup_disp_text", "Walk or jog easily for 10 minutes.");
        json.put("wo_assignment_disp_text", s.fast > 0
                ? main / 2 + " minutes easy, " + s.fast + " x (1 minute fast, 2 minutes easy), " + (main - main / 2) + " minutes easy."
                : main + " minutes at an easy, conversational pace.");
        json.put("wo_cooldown_disp_text", "Walk for 5 minutes.");
        List<Object> intervals = new ArrayList<>();
        intervals.add(leaf(600, 0));
        if (s.fast > 0) {
            intervals.add(leaf(main / 2 * 60, s.pace));
            Map<String, Object> repeat = new LinkedHashMap<>();
            repeat.put("repeatCount", s.fast);
            repeat.put("steps", List.of(leaf(60, s.pace * 0.8), leaf(120, s.pace)));
            intervals.add(repeat);
            intervals.add(leaf((main - main / 2) * 60, s.pace));
        } else {
            intervals.add(leaf(main * 60, s.pace));
        }
        intervals.add(leaf(300, 0));
        json.put("wo_intervals", Map.of("woIntervals", intervals));
        return json;
    }

    /** A run with fast intervals (the Fartlek) has a video that shows them; other workouts have none. */
    String video(Store.Scheduled s) {
        return s.fast > 0 ? eventUrl() + "videos/fartlek.html" : "";
    }

    static Map<String, Object> leaf(int seconds, double pace) {
        Map<String, Object> leaf = new LinkedHashMap<>();
        leaf.put("repeatCount", 1);
        leaf.put("limitType", "Time");
        leaf.put("limitValue", seconds);
        leaf.put("targetPace", Math.round(pace));
        return leaf;
    }

    /** One line a week (Monday to Sunday, keyed by its Sunday) that has workouts. */
    Map<String, String> weeklySummaries(Store.User u, LocalDate from, LocalDate to) {
        Map<String, String> summaries = new TreeMap<>();
        for (LocalDate monday = from.minusDays(from.getDayOfWeek().getValue() - 1); !monday.isAfter(to); monday = monday.plusWeeks(1)) {
            Map<String, Object> week = period(u, monday, monday.plusWeeks(1), true);
            int count = (Integer) week.get("workout");
            if (count > 0) {
                double total = (Double) week.get("athleteTypeMiles") + (Double) week.get("athleteOtherTypeMiles");
                summaries.put(monday.plusDays(6).toString(), "Weekly Totals: " + count + (count == 1 ? " workout, " : " workouts, ") + round(total) + " mi");
            }
        }
        return summaries;
    }

    List<Map<String, Object>> followUsers(Store.User viewer, Map<String, Long> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        ids.forEach((id, since) -> {
            Store.User other = store.users.get(id);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", other.id);
            json.put("firstName", other.first);
            json.put("lastName", other.last);
            json.put("imageUrl", other.image);
            json.put("location", (other.city + " " + other.country).trim());
            json.put("state", "");
            json.put("city", other.city);
            json.put("follow", other == viewer ? "notAllowed" : viewer.following.containsKey(other.id) ? "following" : "notfollowing");
            json.put("dateMillis", since);
            list.add(json);
        });
        return list;
    }

    Map<String, Object> subscription(Store.User u) {
        Store.SubscriptionState state = store.subscription(u);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("valid", state.valid);
        json.put("trial", state.trial);
        json.put("showFreeTrialHasEnded", state.trialEnded);
        json.put("subscriptionName", state.trial ? "Free trial" : u.subscriptionName);
        json.put("expirationDate", state.endDate.toString());
        json.put("hasIAPOptions", true);
        return json;
    }

    static final String[][] PLANS = {{"monthly", "Monthly plan", "30"}, {"quarterly", "3-month plan", "91"}, {"yearly", "Yearly plan", "365"}};

    /** The plans on sale, as the app's product lists name them. */
    static List<Map<String, Object>> products(String prefix) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] plan : PLANS) {
            list.add(Map.of("productId", prefix + plan[0], "label", plan[1]));
        }
        return list;
    }

    /** A receipt pays, for its plan's days, when it names a plan on sale and a purchase token not used before. */
    boolean acceptReceipt(Store.User u, JsonObject receipt) {
        if (receipt == null || !receipt.has("productId") || !receipt.has("purchaseToken")
                || receipt.get("purchaseToken").getAsString().isEmpty() || !store.usedTokens.add(receipt.get("purchaseToken").getAsString())) {
            return false;
        }
        String productId = receipt.get("productId").getAsString();
        for (String[] plan : PLANS) {
            if (productId.equals("coach_" + plan[0]) || productId.equals("myrunplan_" + plan[0])) {
                u.paidUntil = store.today().plusDays(Integer.parseInt(plan[2]));
                u.subscriptionName = plan[1];
                return true;
            }
        }
        return false;
    }
}
