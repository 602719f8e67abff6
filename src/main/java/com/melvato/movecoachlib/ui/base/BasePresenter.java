package com.melvato.movecoachlib.ui.base;

import android.os.Bundle;

/**
 * The logic of a screen. It outlives its view: Coordinator hands it the view when the host starts
 * (takeView) and takes it back when the host stops (dropView).
 */
public abstract class BasePresenter<V extends BaseView> {

    private V view;

    public void takeView(V view) {
        this.view = view;
        onViewTaken(view);
    }

    public void dropView(V view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    /** The view, or null while the host is stopped. */
    protected V view() {
        return view;
    }

    protected void onViewTaken(V view) {
    }

    public void onSave(Bundle outState) {
    }

    public void onRestore(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }
}
