/*
 * Copies the views of a PPFreeMoveFragment's screen into the fragment's fields and routes clicks
 * on the go button to its onGoButtonClick method. The constructor does all the binding, and unbind
 * later clears every one of those fields and detaches the click listener. The target reference is
 * the only state shared by the two. Once unbind has cleared it, a second unbind call throws.
 */
package com.melvato.movecoachlib.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvato.movecoachlib.R;

public class PPFreeMoveFragment_ViewBinding implements Unbinder {
  private PPFreeMoveFragment target;

  private View goButtonView;

  /**
   * Uses the decor view of the target's window as the search root, so every view in the window can
   * be found.
   */
  public PPFreeMoveFragment_ViewBinding(PPFreeMoveFragment target) {
    this(target, target.getWindow().getDecorView());
  }

  public PPFreeMoveFragment_ViewBinding(PPFreeMoveFragment target, View source) {
    this.target = target;

    target.mRunButton = Utils.findRequiredViewAsType(source, R.id.run_button, "field 'mRunButton'", ImageButton.class);
    target.mRunLabel = Utils.findRequiredViewAsType(source, R.id.run_label, "field 'mRunLabel'", TextView.class);
    target.mWalkButton = Utils.findRequiredViewAsType(source, R.id.walk_button, "field 'mWalkButton'", ImageButton.class);
    target.mWalkLabel = Utils.findRequiredViewAsType(source, R.id.walk_label, "field 'mWalkLabel'", TextView.class);
    target.mCycleButton = Utils.findRequiredViewAsType(source, R.id.cycle_button, "field 'mCycleButton'", ImageButton.class);
    target.mCycleLabel = Utils.findRequiredViewAsType(source, R.id.cycle_label, "field 'mCycleLabel'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.freemove_title, "field 'title'", TextView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.freemove_text, "field 'text'", TextView.class);
    // The go button is looked up once as a plain View. That one lookup then serves both the typed
    // field and the click listener, and the view is kept in goButtonView so unbind can detach the
    // listener.
    View view = Utils.findRequiredView(source, R.id.freemove_go_button, "field 'goButton' and method 'onGoButtonClick'");
    target.goButton = Utils.castView(view, R.id.freemove_go_button, "field 'goButton'", Button.class);
    goButtonView = view;
    // Clicks reach doClick through Butter Knife's debouncing listener, which drops further clicks
    // that arrive while one is still being handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onGoButtonClick(Utils.castParam(clicked, "doClick", 0, "onGoButtonClick", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    PPFreeMoveFragment target = this.target;
    // Nulling target before anything else makes a repeated unbind fail fast, rather than clearing
    // the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRunButton = null;
    target.mRunLabel = null;
    target.mWalkButton = null;
    target.mWalkLabel = null;
    target.mCycleButton = null;
    target.mCycleLabel = null;
    target.title = null;
    target.text = null;
    target.goButton = null;

    // Removing the listener stops the button from keeping the fragment reachable through the
    // anonymous listener class.
    goButtonView.setOnClickListener(null);
    goButtonView = null;
  }
}
