package com.melvato.movecoachlib.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose screen is a BaseView (viewId, inside layoutId) driven by a presenter.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract BasePresenter<? extends BaseView> presenter();

    protected abstract int layoutId();

    protected abstract int viewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        Coordinator.get().add(this, viewId(), presenter());
    }
}
