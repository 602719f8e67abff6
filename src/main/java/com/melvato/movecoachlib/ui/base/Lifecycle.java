/*
 * Fans Android lifecycle events out to listeners registered with one shared instance. Activity
 * events come from the Application: bindDefaultInternalActivityLifecycle registers a callback that
 * forwards created, started, stopped, save and destroyed to private loops over the activity
 * listeners, while resumed and paused fall through to empty methods. Fragment events have no such
 * source in this class; fragment listeners hear them only when something calls the public
 * onFragment methods. Listeners sit in copy-on-write lists, so adding one while an event is being
 * delivered leaves that delivery unchanged.
 */
package com.melvato.movecoachlib.ui.base;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lifecycle {
    /**
     * Instance returned by get(); a separately constructed Lifecycle has its own empty lists and
     * hears no activity events until it is bound itself.
     */
    private static Lifecycle INSTANCE = new Lifecycle();
    /**
     * Each loop walks a snapshot of the list, so a listener added during dispatch first hears the
     * next event.
     */
    private List<FragmentLifecycle> fragmentLifecycles = new CopyOnWriteArrayList<FragmentLifecycle>();

    private List<ActivityLifecycle> activityLifecycles = new CopyOnWriteArrayList<ActivityLifecycle>();

    public static Lifecycle get() {
        return INSTANCE;
    }

    public Lifecycle() {
    }
    /*------------------------------------- Activity Lifecycle -------------------------------------*/

    interface ActivityLifecycle {
        /**
         * Reached from the Application's created callback; the bundle is null on a first launch
         * and holds the saved state on re-creation.
         */
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);

        /**
         * outState is the bundle the system keeps; listeners write their state into it.
         */
        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * Supplies empty bodies for all seven Application callbacks, so the forwarding subclass below
     * overrides only the five it passes on.
     */
    private static class DefaultActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * An instance field rather than static, so each callback forwards into the Lifecycle that owns
     * it through Lifecycle.this.
     */
    private DefaultActivityLifecycleCallback DEFAULT_ACTIVITY_LIFECYCLE_CALLBACK =
            new DefaultActivityLifecycleCallback() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Lifecycle.this.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Lifecycle.this.onActivityStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Lifecycle.this.onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Lifecycle.this.onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Lifecycle.this.onActivityDestroyed(activity);
        }
    };

    /**
     * Activity listeners hear nothing through this class until this is called with the
     * Application.
     */
    public void bindDefaultInternalActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(DEFAULT_ACTIVITY_LIFECYCLE_CALLBACK);
    }

    /**
     * Duplicates are not filtered: a listener registered twice hears every event twice.
     */
    public void register(ActivityLifecycle activityLifecycle) {
        this.activityLifecycles.add(activityLifecycle);
    }

    /*-------------------------------------------------------------------------------------*/
    /*-------------------------------------  Fragment Lifecycle  ---------------------------------*/

    interface FragmentLifecycle {
        void onFragmentCreated(Fragment fragment, Bundle savedInstanceState);

        void onFragmentStarted(Fragment fragment);

        void onFragmentStopped(Fragment fragment);

        void onFragmentSavedInstanceState(Fragment fragment, Bundle outState);

        void onFragmentDestroyed(Fragment fragment);
    }

    public void register(FragmentLifecycle fragmentLifecycle) {
        this.fragmentLifecycles.add(fragmentLifecycle);
    }

    /**
     * Public entry points for fragment events; each passes its arguments unchanged to the
     * listeners in registration order.
     */
    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        for (FragmentLifecycle fragmentLifecycle : fragmentLifecycles)
            fragmentLifecycle.onFragmentCreated(fragment, savedInstanceState);
    }

    public void onFragmentStarted(Fragment fragment) {
        for (FragmentLifecycle fragmentLifecycle : fragmentLifecycles)
            fragmentLifecycle.onFragmentStarted(fragment);
    }

    public void onFragmentStopped(Fragment fragment) {
        for (FragmentLifecycle fragmentLifecycle : fragmentLifecycles)
            fragmentLifecycle.onFragmentStopped(fragment);
    }

    public void onFragmentSavedInstanceState(Fragment fragment, Bundle outState) {
        for (FragmentLifecycle fragmentLifecycle : fragmentLifecycles)
            fragmentLifecycle.onFragmentSavedInstanceState(fragment, outState);
    }

    public void onFragmentDestroyed(Fragment fragment) {
        for (FragmentLifecycle fragmentLifecycle : fragmentLifecycles)
            fragmentLifecycle.onFragmentDestroyed(fragment);
    }

    /**
     * Reached only through the Application callback above.
     */
    private void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycle activityLifecycle : activityLifecycles)
            activityLifecycle.onActivityCreated(activity, savedInstanceState);
    }

    private void onActivityStarted(Activity activity) {
        for (ActivityLifecycle activityLifecycle : activityLifecycles)
            activityLifecycle.onActivityStarted(activity);
    }

    private void onActivityStopped(Activity activity) {
        for (ActivityLifecycle activityLifecycle : activityLifecycles)
            activityLifecycle.onActivityStopped(activity);
    }

    private void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycle activityLifecycle : activityLifecycles)
            activityLifecycle.onActivitySaveInstanceState(activity, outState);
    }

    private void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycle activityLifecycle : activityLifecycles) {
            activityLifecycle.onActivityDestroyed(activity);
        }
    }
}
