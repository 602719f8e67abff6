/*
 * Shows one row per Notification and marks as unread those whose ids the caller has added to
 * newNotificationIds. Tapping a marked row removes its id, marks it read on the server, refetches
 * the stored notifications once the server answers, and redraws the row without its marker. A
 * tapped challenge notification is then passed to the callback with opensInBrowser false.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.repository.FetchNotifications;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.schedulers.Schedulers;

/**
 * The notifications, unread ones marked. Tapping one marks it read on the server, and the stored
 * notifications are fetched again; a challenge's opens the challenge.
 */
public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Notification> notifications;
    private final Context context;
    private final Callback callback;
    /**
     * Ids are kept as ints parsed from the notification's string id, so "7" and "007" are the same
     * entry.
     */
    private final Set<Integer> newNotificationIds = new HashSet<>();

    public interface Callback {
        void onChallengeClicked(String challengeId, boolean opensInBrowser);
    }

    public NotificationsRecyclerAdapter(List<Notification> notifications, Context context, Callback callback) {
        this.notifications = notifications;
        this.context = context;
        this.callback = callback;
    }

    /**
     * This only changes the set; a row shows the marker the next time it is bound.
     */
    public void addIdToNewNotificationList(int id) {
        newNotificationIds.add(id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        // The id must be a decimal string within int range, or parsing throws while binding.
        int id = Integer.parseInt(notification.id);
        ((TextView) holder.itemView.findViewById(R.id.notification_text)).setText(notification.message);
        // INVISIBLE rather than GONE keeps the icon's space, so every row's text lines up.
        holder.itemView.findViewById(R.id.notification_icon).setVisibility(newNotificationIds.contains(id) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // remove returns true only the first time, so repeated taps send a single read
            // request.
            if (newNotificationIds.remove(id)) {
                // There is no observeOn, so the refetch runs on the io thread. Errors are ignored,
                // and the marker is already gone even if the request fails.
                RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class)
                        .setNotificationAsRead(notification.id).subscribeOn(Schedulers.io())
                        .subscribe(r -> new FetchNotifications().execute(SharedPrefs.getNotificationsSummaryTimestamp()), e -> {});
                // getAdapterPosition is used because the row may have moved since it was bound.
                notifyItemChanged(holder.getAdapterPosition());
            }
            if ("challenge".equals(notification.type)) {
                // The challenge is opened with opensInBrowser always false here.
                callback.onChallengeClicked(notification.challengeId, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }
}
