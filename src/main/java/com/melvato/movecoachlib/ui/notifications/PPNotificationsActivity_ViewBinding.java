package com.melvato.movecoachlib.ui.notifications;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvato.movecoachlib.R;

/**
 * Fills the activity's toolbar and title from its view tree and clears them in unbind(). Both
 * lookups are required.
 */
public class PPNotificationsActivity_ViewBinding implements Unbinder {
  private PPNotificationsActivity target;

  public PPNotificationsActivity_ViewBinding(PPNotificationsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PPNotificationsActivity_ViewBinding(PPNotificationsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    PPNotificationsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.title = null;
  }
}
