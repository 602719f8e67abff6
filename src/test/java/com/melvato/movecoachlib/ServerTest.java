package com.melvato.movecoachlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.stubserver.StubServer;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * Runs the app against the backend stand-in on 127.0.0.1. The app's singletons outlive a test
 * under Robolectric, so each test starts them afresh.
 */
public abstract class ServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        reset(RuncoachDatabase.class, "helper", null);
        reset(SqlBriteSingleton.class, "instance", null);
        Constructor<DataManager> dataManager = DataManager.class.getDeclaredConstructor();
        dataManager.setAccessible(true);
        reset(DataManager.class, "instance", dataManager.newInstance());
        server = new StubServer(0).start();
        RuncoachRestAdapter.setNewEndpointsAndReset(server.eventUrl(), server.apiUrl());
    }

    private static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * A screen's sync goes on in the background; it is let finish first, so that no database
     * write of this test runs on into the next one.
     */
    @After
    public void stopServer() throws Exception {
        Field executor = DataManager.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        java.util.concurrent.Future<?> drained = ((java.util.concurrent.ExecutorService) executor.get(DataManager.getInstance())).submit(() -> {});
        waitFor(drained::isDone);
        server.stop();
    }

    /** Registers a user on the server and signs the app in as it, with its profile, as login does. */
    protected String signIn(String first, String last) {
        String token = server.store.register(first.toLowerCase() + "@example.com", "secret1", first, last);
        App.storeAPIToken(token);
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(token);
        JsonObject profile = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class)
                .getUserProfile().toBlocking().first().body().getAsJsonObject("response");
        SharedPrefs.setUser(new UserProfile(token, profile));
        return token;
    }

    /** Runs the main looper, its clock moving on with real time, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The texts of the view and of the views inside it, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The child of the list whose texts hold the text, once there is one. */
    public static View row(ViewGroup list, String text) {
        waitFor(() -> texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }
}
