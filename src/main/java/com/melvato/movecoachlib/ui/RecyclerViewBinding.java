package com.melvato.movecoachlib.ui;

import androidx.recyclerview.widget.DiffUtil;

/**
 * A list to show, with the changes from the list shown before (null: show it whole).
 */
public class RecyclerViewBinding<T> {

    public final DiffUtil.DiffResult diff;
    public final T collection;

    public RecyclerViewBinding(DiffUtil.DiffResult diff, T collection) {
        this.diff = diff;
        this.collection = collection;
    }
}
