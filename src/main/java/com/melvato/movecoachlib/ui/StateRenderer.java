package com.melvato.movecoachlib.ui;

/**
 * Turns view states into what the screen shows, from start() until stop().
 */
public interface StateRenderer<S> {

    void start();

    void stop();

    void render(S state);
}
