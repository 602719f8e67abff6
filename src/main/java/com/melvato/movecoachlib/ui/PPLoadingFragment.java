/*
 * Inflates a fixed layout and adds no behaviour of its own. Pause tracking comes from
 * PPBaseFragment.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;

/**
 * A spinner, shown while something loads.
 */
public class PPLoadingFragment extends PPBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pploading, container, false);
    }
}
