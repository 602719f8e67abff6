package com.melvato.movecoachlib.ui.base;

/**
 * A view that a presenter drives; Coordinator binds it to its presenter when the host starts.
 */
public interface BaseView {

    void bind(BasePresenter presenter);
}
