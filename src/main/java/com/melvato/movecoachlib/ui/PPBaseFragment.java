package com.melvato.movecoachlib.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: knows whether it is paused.
 */
public class PPBaseFragment extends Fragment {

    private boolean paused = true;

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /** True from onPause until the next onResume, and before the first. */
    public boolean isPaused() {
        return paused;
    }
}
