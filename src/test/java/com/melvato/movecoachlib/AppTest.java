/*
 * Checks that the app starts from the manifest and that the REST adapter attaches the stored API
 * token. It also checks that a user profile survives a round trip through SharedPrefs. Before each
 * test a local HttpServer records the Authorization header of each request, in order of arrival,
 * and the event URL points at it. The token test can therefore match each call to one recorded
 * entry.
 */
package com.melvato.movecoachlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.melvato.movecoachlib.model.UserProfile;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private HttpServer server;
    private final List<String> authorizations = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the event URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst gives null when the header is missing, and that null is still recorded, so
            // entry n always belongs to call n.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // Status 204 with length -1 sends no body, so each call returns as soon as the headers
            // arrive.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        SharedPrefs.setEventUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the request through the adapter's own OkHttp client, so whatever that client adds to
     * requests applies without a Retrofit service. The server answers every path, so the path
     * itself is not checked.
     */
    private void call(RuncoachRestAdapter adapter) throws Exception {
        OkHttpClient client = (OkHttpClient) adapter.getOldApiRetrofit().callFactory();
        Request request = new Request.Builder().url(adapter.getEventUrlToUse() + "movecoachapi/v3/user/profile/").build();
        client.newCall(request).execute().close();
    }

    @Test
    public void applicationStartsFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), App.getContext());
        assertEquals(App.class, App.getContext().getClass());
        assertEquals("1.0", App.getVersion());
        // Throws IllegalStateException when no default Firebase app exists, so this checks that
        // startup initialised Firebase.
        FirebaseApp.getInstance();
    }

    @Test
    public void storedTokenIsSentAndClearedTokenIsNot() throws Exception {
        assertEquals("", App.getAPIToken());
        App.storeAPIToken("token-123");
        call(new RuncoachRestAdapter());

        App.clearAPIToken();
        // The shared instance and a new adapter are both called after clearing, and both must
        // leave the header out, as entries 1 and 2 show.
        call(RuncoachRestAdapter.getInstance());
        call(new RuncoachRestAdapter());

        assertEquals("Bearer token-123", authorizations.get(0));
        assertNull(authorizations.get(1));
        assertNull(authorizations.get(2));
        assertEquals("", App.getAPIToken());
    }

    @Test
    public void storedUserKeepsItsCoach() {
        JsonObject json = new JsonObject();
        json.addProperty("guid", "42");
        json.addProperty("coachFullName", "Coach Carter");
        json.addProperty("raceDate", "2030-04-21");
        // The profile is built from the guid, coachFullName and raceDate fields, which come back
        // as userId, coachFullName and goalRace.date.
        SharedPrefs.setUser(new UserProfile("token", json));

        UserProfile user = SharedPrefs.getUser();
        assertEquals("42", user.userId);
        assertEquals("Coach Carter", user.coachFullName);
        assertEquals("token", user.userToken);
        assertEquals("2030-04-21", user.goalRace.date);
    }
}
