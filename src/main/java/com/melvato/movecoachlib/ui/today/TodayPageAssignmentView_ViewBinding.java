package com.melvato.movecoachlib.ui.today;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvato.movecoachlib.R;

/**
 * Fills the view's assignmentButton from its tree and clears it in unbind(). The lookup is
 * required: a missing button makes the constructor throw.
 */
public class TodayPageAssignmentView_ViewBinding implements Unbinder {
  private TodayPageAssignmentView target;

  public TodayPageAssignmentView_ViewBinding(TodayPageAssignmentView target, View source) {
    this.target = target;

    target.assignmentButton = Utils.findRequiredViewAsType(source, R.id.today_assignment_button, "field 'assignmentButton'", Button.class);
  }

  @Override
  public void unbind() {
    TodayPageAssignmentView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.assignmentButton = null;
  }
}
