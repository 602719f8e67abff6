/*
 * Shows the user's notifications in a vertical list and keeps that list current while the screen
 * is in the foreground. Each resume requests a fetch using a stored summary timestamp, then
 * subscribes to the notifications repository. Each emitted result is filtered to allowed types,
 * unviewed ids are marked as new in the adapter, and each high five's follow state is rewritten
 * from the following repository. The result is passed on the main thread to
 * handleNotificationData, which refills the list the adapter shares. The subscription is cleared
 * on pause, so no updates reach the screen while it is in the background.
 */
package com.melvato.movecoachlib.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.R2;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FollowingRepository;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.ui.highFives.NotificationsRecyclerAdapter;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class PPNotificationsActivity extends AppCompatActivity {
    private static final String TAG = PPNotificationsActivity.class.getSimpleName();

    @BindView(R2.id.toolbar)
    public Toolbar toolbar;

    @BindView(R2.id.title)
    public TextView title;

    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Cleared, not unsubscribed, in onPause, so the same composite can take a new subscription on
     * the next resume.
     */
    private CompositeSubscription notificationSubscription = new CompositeSubscription();
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private FetchNotifications fetchNotifications = new FetchNotifications();
    private NotificationsRepository notificationsRepository = new NotificationsRepository();
    private FollowingRepository followingRepository = new FollowingRepository();
    /**
     * This list object is handed to the adapter, so it is only cleared and refilled in place, then
     * the adapter is notified. Assigning a new list would leave the adapter showing the old one.
     */
    private List<Notification> notifications = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the action under the name "combinedNotifications" each time the screen is
        // created, including after a configuration change.
        TrackActionTaken.execute("combinedNotifications");

        setContentView(R.layout.fragment_notifications);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // the back arrow returns to the main screen, which opened this one
        toolbar.setNavigationOnClickListener(v -> finish());

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

        emptyView = findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.notifications_recycler);
        // Tapping a challenge either opens a web page or opens the challenge in the main activity;
        // both paths close this screen.
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(notifications, this, new NotificationsRecyclerAdapter.Callback() {
            @Override
            public void onChallengeClicked(String challengeId, boolean opensInBrowser) {
                // The URL is built only from string resources, so the browser shows the same page
                // whatever challengeId was tapped.
                String url = "https://" + getString(R.string.base_host) + getString(R.string.path_leaderboard);
                if (opensInBrowser) {
                    Intent openUrl = new Intent();
                    openUrl.setAction(Intent.ACTION_VIEW);
                    openUrl.setData(Uri.parse(url));
                    startActivity(openUrl);
                    finish();
                } else {
                    PPMainActivity.startActivityForCustomChallenge(PPNotificationsActivity.this, challengeId);
                    finish();
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(notificationsRecyclerAdapter);
    }

    public void refreshData() {
        // Results are not returned here; they come back through the repository observable
        // subscribed to in onResume.
        fetchNotifications.execute(SharedPrefs.getNotificationsSummaryTimestamp());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();

        notificationSubscription.add(notificationsRepository.get()
                .map(new Func1<NotificationData, List<Notification>>() {
                    @Override
                    public List<Notification> call(NotificationData d) {
                        // A null repository value is passed through as a null list. The doOnEach
                        // step skips it, because a null value counts as having no value, and
                        // handleNotificationData then shows the empty view.
                        if (d != null) {
                            List<Notification> list = new ArrayList<Notification>();
                            for (Notification n : d.notificationList) {
                                if (Notification.isAllowedType(n)) {
                                    list.add(n);
                                }
                            }
                            return list;
                        } else {
                            return null;
                        }
                    }
                })
                .doOnEach(new Action1<rx.Notification<? super List<Notification>>>() {
                    @Override
                    public void call(rx.Notification<? super List<Notification>> listNotification) {
                        if (listNotification.hasValue()) {
                            // The items in this list are the same objects that reach
                            // handleNotificationData, so the follow changes below are visible in
                            // the list the adapter shows.
                            final List<Notification> notifications = (List<Notification>) listNotification.getValue();
                            for (Notification n : notifications) {
                                if (!n.viewed) {
                                    // Ids must parse as integers. A non-numeric id throws inside
                                    // this step, the error handler receives it, and the screen
                                    // shows the empty view.
                                    notificationsRecyclerAdapter.addIdToNewNotificationList(Integer.parseInt(n.id));
                                }
                                for (HighFiveData.HighFive h : n.highFiveData.highFives) {
                                    // Entries marked "notAllowed" keep that marker. Every other
                                    // entry takes the follow state from the following repository,
                                    // and any athlete not found there becomes "notfollowing".
                                    if (h.follow.equalsIgnoreCase("notAllowed")) {
                                        continue;
                                    } else {
                                        final FollowersSummary.FollowUser followUser = followingRepository.getFollowingUser(h.athleteId);
                                        if (followUser != null) {
                                            h.follow = followUser.follow;
                                        } else {
                                            h.follow = "notfollowing";
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Notification>>() {
                               @Override
                               public void call(List<Notification> notifications) {
                                   handleNotificationData(notifications);
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // After logging the error, the screen is treated as having no
                                // data, so the list is emptied and the empty view is shown.
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                handleNotificationData(null);
                            }
                        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the repository subscription is dropped here; a fetch already started by refreshData
        // is not cancelled.
        notificationSubscription.clear();
    }

    /**
     * Replaces the whole list, leaving out deleted items. If every item is deleted the list ends
     * up empty, but the empty view stays hidden because only a null or empty input shows it.
     */
    private void handleNotificationData(List<Notification> fromNotifications) {
        if (fromNotifications == null || fromNotifications.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            notifications.clear();
            notificationsRecyclerAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            notifications.clear();
            for (Notification item : fromNotifications) {
                if (!item.isDeleted) {
                    notifications.add(item);
                }
            }
            notificationsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts this screen with a plain intent and no extras, so it depends on no caller data.
     */
    public static void startActivity(Context c) {
        Intent intent = new Intent(c, PPNotificationsActivity.class);
        c.startActivity(intent);
    }
}
