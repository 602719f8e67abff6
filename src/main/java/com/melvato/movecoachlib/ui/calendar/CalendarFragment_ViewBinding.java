/*
 * Binds seven view fields of CalendarFragment by id in the constructor and sets all of them to
 * null in unbind. The target is held only until unbind, which may run just once.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.AwesomeButton;

/**
 * Fills the fragment's view fields from its view tree and clears them again in unbind(). Every
 * lookup is required.
 */
public class CalendarFragment_ViewBinding implements Unbinder {
  private CalendarFragment target;

  public CalendarFragment_ViewBinding(CalendarFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException if the id is missing from source or the
    // view is not of the given class.
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateTextView'", TextView.class);
    // adjustScheduleWrapper is kept as a plain View, so no type check is made.
    target.adjustScheduleWrapper = Utils.findRequiredView(source, R.id.adjust_schedule_wrapper, "field 'adjustScheduleWrapper'");
    target.dateForwardButton = Utils.findRequiredViewAsType(source, R.id.date_forward, "field 'dateForwardButton'", AwesomeButton.class);
    target.dateBackButton = Utils.findRequiredViewAsType(source, R.id.date_back, "field 'dateBackButton'", AwesomeButton.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.calendar_recycler, "field 'recyclerView'", RecyclerView.class);
    target.lastActivityDateTextView = Utils.findRequiredViewAsType(source, R.id.last_activity, "field 'lastActivityDateTextView'", TextView.class);
    target.fullScheduleTextView = Utils.findRequiredViewAsType(source, R.id.full_schedule, "field 'fullScheduleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CalendarFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so this object drops its reference to the fragment even
    // though the local variable is still used below.
    this.target = null;

    target.dateTextView = null;
    target.adjustScheduleWrapper = null;
    target.dateForwardButton = null;
    target.dateBackButton = null;
    target.recyclerView = null;
    target.lastActivityDateTextView = null;
    target.fullScheduleTextView = null;
  }
}
