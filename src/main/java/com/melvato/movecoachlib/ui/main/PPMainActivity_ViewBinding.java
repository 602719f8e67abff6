/*
 * Connects the main activity's view fields to the views of its layout, and later disconnects them.
 * The constructor looks up each view by resource id under a root view, casts it where a type is
 * given, and stores it in the matching field of the activity. unbind clears those same fields and
 * the stored activity, so a binding can be released only once. Any field added to one of the two
 * methods must also be added to the other, or it is either never filled or never released.
 */
package com.melvato.movecoachlib.ui.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvato.movecoachlib.R;
import com.google.android.material.navigation.NavigationView;

public class PPMainActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; it is set to null by unbind, and that null is how a
   * second unbind call is detected.
   */
  private PPMainActivity target;

  /**
   * Uses the window's decor view as the search root, so any id anywhere in the activity's window
   * can be found.
   */
  public PPMainActivity_ViewBinding(PPMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup goes through Butter Knife's required-view helpers, which throw when the id has no
   * view under source or the view is not of the stated class. The constructor then stops at the
   * first missing view, and the fields assigned before it stay set.
   */
  public PPMainActivity_ViewBinding(PPMainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.main_toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.main_nav_drawer, "field 'navigationView'", NavigationView.class);
    target.notificationRow = Utils.findRequiredViewAsType(source, R.id.notification_row, "field 'notificationRow'", LinearLayout.class);
    target.notificationIcon = Utils.findRequiredViewAsType(source, R.id.notification_icon, "field 'notificationIcon'", TextView.class);
    target.notificationLabel = Utils.findRequiredViewAsType(source, R.id.notification_label, "field 'notificationLabel'", TextView.class);
    target.requestsRow = Utils.findRequiredViewAsType(source, R.id.requests_row, "field 'requestsRow'", LinearLayout.class);
    target.requestsIcon = Utils.findRequiredViewAsType(source, R.id.requests_icon, "field 'requestsIcon'", TextView.class);
    target.requestsLabel = Utils.findRequiredViewAsType(source, R.id.requests_label, "field 'requestsLabel'", TextView.class);
    target.inviteRow = Utils.findRequiredViewAsType(source, R.id.invite_row, "field 'inviteRow'", LinearLayout.class);
    target.inviteIcon = Utils.findRequiredViewAsType(source, R.id.invite_icon, "field 'inviteIcon'", TextView.class);
    target.inviteLabel = Utils.findRequiredViewAsType(source, R.id.invite_label, "field 'inviteLabel'", TextView.class);
    target.videoRow = Utils.findRequiredViewAsType(source, R.id.video_row, "field 'videoRow'", LinearLayout.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.video_icon, "field 'videoIcon'", TextView.class);
    target.videoLabel = Utils.findRequiredViewAsType(source, R.id.video_label, "field 'videoLabel'", TextView.class);
    target.blogRow = Utils.findRequiredViewAsType(source, R.id.blog_row, "field 'blogRow'", LinearLayout.class);
    target.blogIcon = Utils.findRequiredViewAsType(source, R.id.blog_icon, "field 'blogIcon'", TextView.class);
    target.blogLabel = Utils.findRequiredViewAsType(source, R.id.blog_label, "field 'blogLabel'", TextView.class);
    target.syncRow = Utils.findRequiredViewAsType(source, R.id.sync_row, "field 'syncRow'", LinearLayout.class);
    target.syncIcon = Utils.findRequiredViewAsType(source, R.id.sync_icon, "field 'syncIcon'", TextView.class);
    target.syncLabel = Utils.findRequiredViewAsType(source, R.id.sync_label, "field 'syncLabel'", TextView.class);
    target.settingsRow = Utils.findRequiredViewAsType(source, R.id.settings_row, "field 'settingsRow'", LinearLayout.class);
    target.settingsIcon = Utils.findRequiredViewAsType(source, R.id.settings_icon, "field 'settingsIcon'", TextView.class);
    target.settingsLabel = Utils.findRequiredViewAsType(source, R.id.settings_label, "field 'settingsLabel'", TextView.class);
    target.coachImage = Utils.findRequiredViewAsType(source, R.id.menu_coach_image, "field 'coachImage'", ImageView.class);
    // Bound as a plain View with no cast, so the layout may use any view type for this id.
    target.coachContainer = Utils.findRequiredView(source, R.id.menu_coach_container, "field 'coachContainer'");
    target.coachTitle = Utils.findRequiredViewAsType(source, R.id.menu_coach_title, "field 'coachTitle'", TextView.class);
    target.coachSubtitle = Utils.findRequiredViewAsType(source, R.id.menu_coach_subtitle, "field 'coachSubtitle'", TextView.class);
    // The view under this id must be a NonSwipeableViewPager, not a plain ViewPager, or the typed
    // lookup fails.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", NonSwipeableViewPager.class);
    // Like the coach container, this wrapper needs no particular type because only View methods
    // can be called on the field.
    target.offlineIndicatorWrapper = Utils.findRequiredView(source, R.id.offline_indicator_wrapper, "field 'offlineIndicatorWrapper'");
    target.offlineIndicatorText = Utils.findRequiredViewAsType(source, R.id.offline_indicator_text, "field 'offlineIndicatorText'", TextView.class);
    // Typed as ViewGroup, so any container class in the layout is accepted.
    target.menuBar = Utils.findRequiredViewAsType(source, R.id.menubar, "field 'menuBar'", ViewGroup.class);
    target.calendarButton = Utils.findRequiredViewAsType(source, R.id.menubar_calendar, "field 'calendarButton'", Button.class);
    target.challengeButton = Utils.findRequiredViewAsType(source, R.id.menubar_challenge, "field 'challengeButton'", Button.class);
    target.profileButton = Utils.findRequiredViewAsType(source, R.id.menubar_profile, "field 'profileButton'", Button.class);
    target.goalsButton = Utils.findRequiredViewAsType(source, R.id.menubar_goals, "field 'goalsButton'", Button.class);
    target.homeButton = Utils.findRequiredViewAsType(source, R.id.menubar_home, "field 'homeButton'", Button.class);
  }

  /**
   * Throws IllegalStateException if called again after the bindings have been cleared.
   */
  @Override
  public void unbind() {
    PPMainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The stored activity is cleared before the fields, so if a later step fails, a repeated call
    // still throws instead of running twice.
    this.target = null;

    // Each field set in the constructor is nulled here, so the activity no longer refers to its
    // views after unbinding.
    target.toolbar = null;
    target.toolbarTitle = null;
    target.drawerLayout = null;
    target.navigationView = null;
    target.notificationRow = null;
    target.notificationIcon = null;
    target.notificationLabel = null;
    target.requestsRow = null;
    target.requestsIcon = null;
    target.requestsLabel = null;
    target.inviteRow = null;
    target.inviteIcon = null;
    target.inviteLabel = null;
    target.videoRow = null;
    target.videoIcon = null;
    target.videoLabel = null;
    target.blogRow = null;
    target.blogIcon = null;
    target.blogLabel = null;
    target.syncRow = null;
    target.syncIcon = null;
    target.syncLabel = null;
    target.settingsRow = null;
    target.settingsIcon = null;
    target.settingsLabel = null;
    target.coachImage = null;
    target.coachContainer = null;
    target.coachTitle = null;
    target.coachSubtitle = null;
    target.viewPager = null;
    target.offlineIndicatorWrapper = null;
    target.offlineIndicatorText = null;
    target.menuBar = null;
    target.calendarButton = null;
    target.challengeButton = null;
    target.profileButton = null;
    target.goalsButton = null;
    target.homeButton = null;
  }
}
