/*
 * Ties presenters to the lifecycle of the activity or fragment whose layout holds their view.
 * add() tags the host with a random key, kept in the activity's intent or the fragment's
 * arguments, and maps that key to an Entry. Two listeners registered with the shared Lifecycle
 * read the key back on each event. On create they restore state, on start they bind the view and
 * hand it over, on stop they take it back, on save they store state, and on destroy they call
 * onDestroy and drop the entry. add() has to run before the host starts for that start to reach
 * the presenter.
 */
package com.melvato.movecoachlib.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import androidx.annotation.IdRes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Coordinator {
    public static final String EXTRA_LIFECYCLE_KEY = "com.fnfdev.extra.lifecycle_key";
    /**
     * Created when the class loads; the constructor registers both listeners with Lifecycle, so
     * they are in place before any add() call.
     */
    private static Coordinator INSTANCE = new Coordinator();

    /**
     * One entry per added host; entries leave only through the destroyed callbacks.
     */
    private Map<String, Entry> entries = new HashMap<>();

    public static Coordinator get() {
        return INSTANCE;
    }

    private Coordinator() {
        Lifecycle.get().register(createFragmentLifecycle());
        Lifecycle.get().register(createActivityLifecycle());
    }

    /**
     * Each call makes a new key and overwrites the intent extra, so after two calls on one
     * activity only the second presenter receives its events.
     */
    public <View extends BaseView> void add(Activity activity, @IdRes int id,
                                            BasePresenter<View> presenter) {
        String key = createKey();

        // store key in the activity's intent
        activity.getIntent().putExtra(EXTRA_LIFECYCLE_KEY, key);

        entries.put(key, new Entry<View>(id, presenter));
    }

    /**
     * Writes into the fragment's existing arguments bundle rather than replacing it, which is why
     * that bundle must already exist.
     */
    public <View extends BaseView> void add(Fragment fragment, @IdRes int id, BasePresenter<View> presenter) {
        String key = createKey();

        // store key in the fragment's arguments
        if (fragment.getArguments() == null) {
            throw new NullPointerException("argument bundle == null, please provide a default " +
                    "Bundle when creating your Fragment");
        }
        fragment.getArguments().putString(EXTRA_LIFECYCLE_KEY, key);

        entries.put(key, new Entry<View>(id, presenter));
    }

    private Lifecycle.ActivityLifecycle createActivityLifecycle() {
        return new Lifecycle.ActivityLifecycle() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // savedInstanceState is null on a first launch, so onRestore runs only when the
                // host is re-created.
                Entry entry = getEntry(activity);
                if (entry != null && savedInstanceState != null)
                    entry.presenter.onRestore(savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Entry entry = getEntry(activity);
                if (entry != null) {
                    // The view is looked up by id on every start rather than kept in the entry, so
                    // the presenter gets whatever view carries that id now.
                    BaseView view = activity.findViewById(entry.viewId);
                    // bind before handing the view to the presenter
                    view.bind(entry.presenter);
                    entry.presenter.takeView(view);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Entry entry = getEntry(activity);
                if (entry != null) {
                    BaseView view = activity.findViewById(entry.viewId);
                    entry.presenter.dropView(view);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Entry entry = getEntry(activity);
                if (entry != null)
                    entry.presenter.onSave(outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Entry entry = getEntry(activity);
                if (entry != null)
                    entry.presenter.onDestroy();

                // Once removed, a later event for a host with the same intent, such as a
                // re-created activity, finds no entry until add() runs again.
                String key = getKey(activity);
                if (key != null) {
                    entries.remove(key);
                }
            }
        };
    }

    private Lifecycle.FragmentLifecycle createFragmentLifecycle() {
        return new Lifecycle.FragmentLifecycle() {

            @Override
            public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
                Entry entry = getEntry(fragment);
                if (entry != null && savedInstanceState != null)
                    entry.presenter.onRestore(savedInstanceState);
            }

            @Override
            public void onFragmentStarted(Fragment fragment) {
                Entry entry = getEntry(fragment);
                if (entry != null) {
                    // Searches the hosting activity's whole view tree, not only the fragment's own
                    // views.
                    BaseView view = fragment.getActivity().findViewById(entry.viewId);
                    // bind before handing the view to the presenter
                    view.bind(entry.presenter);
                    entry.presenter.takeView(view);
                }
            }

            @Override
            public void onFragmentStopped(Fragment fragment) {
                Entry entry = getEntry(fragment);
                if (entry != null) {
                    BaseView view = fragment.getActivity().findViewById(entry.viewId);
                    entry.presenter.dropView(view);
                }
            }

            @Override
            public void onFragmentSavedInstanceState(Fragment fragment, Bundle outState) {
                Entry entry = getEntry(fragment);
                if (entry != null)
                    entry.presenter.onSave(outState);
            }

            @Override
            public void onFragmentDestroyed(Fragment fragment) {
                Entry entry = getEntry(fragment);
                if (entry != null)
                    entry.presenter.onDestroy();

                String key = getKey(fragment);
                if (key != null)
                    entries.remove(key);
            }
        };
    }

    /**
     * Returns null for a host never passed to add(), because its key reads back null or unknown
     * and neither is in the map.
     */
    private Entry getEntry(Activity activity) {
        return entries.get(getKey(activity));
    }

    private Entry getEntry(Fragment fragment) {
        return entries.get(getKey(fragment));
    }

    private String getKey(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_LIFECYCLE_KEY);
    }

    private String getKey(Fragment fragment) {
        return fragment.getArguments().getString(EXTRA_LIFECYCLE_KEY);
    }

    private String createKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Pairs the id of the view to look up with the presenter that receives it.
     */
    private static class Entry<View extends BaseView> {
        public final int viewId;
        public final BasePresenter<View> presenter;

        public Entry(@IdRes int id, BasePresenter<View> presenter) {
            this.viewId = id;
            this.presenter = presenter;
        }
    }
}
