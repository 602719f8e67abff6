/*
 * Keeps the application context in a static field set in onCreate and offers static helpers built
 * on it: version, today's date, flavour flags read from resources, alert dialogs, a view
 * crossfade, keyboard closing, logout and the API token kept in SharedPrefs. onCreate also
 * registers the lifecycle callbacks and starts Firebase and Intercom. Helpers that read the static
 * context need onCreate to have run first.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvato.movecoachlib.ui.base.Lifecycle;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import io.intercom.android.sdk.Intercom;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The application: the app-wide context, version, dates, flavour flags, dialogs and the API token.
 */
public class App extends Application {

    /** The date format of the API and the local database: "2024-05-01". */
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Null until onCreate, so the static helpers that read it throw NullPointerException if called
     * earlier.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getContext already returns the app while the calls below run.
        context = this;
        Lifecycle.get().bindDefaultInternalActivityLifecycle(this);
        FirebaseApp.initializeApp(this);
        Intercom.initialize(this, getString(R.string.intercom_android_sdk), getString(R.string.intercom_appid));
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersion() {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Both a missing versionName and a package lookup failure give "".
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static DateTime dateToday() {
        // Midnight of today in the default time zone; today formats it as "2024-05-01".
        return DateTime.now().withTimeAtStartOfDay();
    }

    public static String today() {
        return dateToday().toString(dateTimeFormatter);
    }

    public static boolean isRuncoach() {
        // The literal comes first, so a null app_type string gives false instead of throwing.
        return "runcoach".equals(context.getString(R.string.app_type));
    }

    public static boolean isRunnersWorld() {
        return context.getResources().getBoolean(R.bool.is_runnersworld);
    }

    public static boolean isSalesforce() {
        return context.getResources().getBoolean(R.bool.is_salesforce);
    }

    public static void displayAlertDialog(Context context, String message, String title) {
        displayAlertDialog(context, message, title, null);
    }

    public static void displayAlertDialog(Context context, String message, String title,
                                          DialogInterface.OnDismissListener onDismissListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    /** Shows the "message" and "messageTitle" of a failed legacy response, or a general error. */
    public static void displayResponseError(Activity activity, JsonObject response) {
        String message = SafeJsonObject.getString(response, RuncoachAPI.API_MESSAGE_KEY);
        String title = SafeJsonObject.getString(response, RuncoachAPI.API_MESSAGE_TITLE_KEY);
        // An empty message falls back to the default error text; the title is shown as read.
        displayAlertDialog(activity, message.isEmpty() ? activity.getString(R.string.default_error_message) : message,
                title);
    }

    /** Fades shown in (when given) and hidden out. */
    public static void crossfadeViews(View shown, View hidden) {
        int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        if (shown != null) {
            // Alpha is set to 0 before the view becomes visible, so it fades in instead of
            // flashing at full opacity; setListener(null) drops any listener from an earlier
            // animation of the view.
            shown.setAlpha(0f);
            shown.setVisibility(View.VISIBLE);
            shown.animate().alpha(1f).setDuration(duration).setListener(null);
        }
        // hidden must not be null; it becomes GONE only when its fade ends, so it keeps its space
        // while fading.
        hidden.animate().alpha(0f).setDuration(duration)
                .withEndAction(() -> hidden.setVisibility(View.GONE));
    }

    public static void closeKeyboard(Activity activity) {
        // Posted to the UI thread, so it can be called from any thread; nothing happens when no
        // view has focus.
        activity.runOnUiThread(() -> {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /** Forgets the user and its stored state, and goes back to the login page. */
    public static void logout(Activity activity) {
        // Clearing the prefs also drops the stored user; the launch intent with NEW_TASK and
        // CLEAR_TASK starts the launcher activity in a new task, discarding the back stack.
        clearAPIToken();
        SharedPrefs.prefs().edit().clear().apply();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The stored API token, or "" when there is none. */
    public static String getAPIToken() {
        String token = SharedPrefs.getLastUserToken();
        // SharedPrefs returns null when no token is stored; callers get "" instead.
        return token != null ? token : "";
    }

    public static void storeAPIToken(String token) {
        SharedPrefs.setLastUserToken(token);
    }

    /** Forgets the token; requests made after this carry none. */
    public static void clearAPIToken() {
        SharedPrefs.setLastUserToken(null);
        // Besides the stored copy, the token held by the shared RuncoachRestAdapter instance is
        // dropped.
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(null);
    }
}
