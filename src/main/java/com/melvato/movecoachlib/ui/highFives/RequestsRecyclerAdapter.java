/*
 * Binds each request to a row_request row. A request of type "follow" shows a follow-request text
 * with accept and ignore buttons; any other request shows the sender and challenge name, and a tap
 * on its row passes its challengeId to the Callback. Accept and ignore send the answer on an io
 * thread. When the call completes, on the main thread, the request is removed in place from the
 * caller's list and FetchRequests runs again.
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
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The requests: a follow request is accepted or ignored here; a challenge invitation opens the
 * challenge.
 */
public class RequestsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is read by position when binding and shortened in place by answer, and the
     * caller sees those removals.
     */
    private final List<Request> requests;
    private final Context context;
    private final Callback callback;

    public interface Callback {
        void onChallengeClicked(String challengeId);
    }

    public RequestsRecyclerAdapter(List<Request> requests, Context context, Callback callback) {
        this.requests = requests;
        this.context = context;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_request, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Request request = requests.get(position);
        // Any type other than exactly "follow", null included, is treated as a challenge
        // invitation.
        boolean follow = "follow".equals(request.type);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.request_text)).setText(follow
                ? context.getString(R.string.follow_request_received, request.firstName + " " + request.lastName)
                : request.firstName + " " + request.lastName + ": " + request.challengeName);
        row.findViewById(R.id.accept_button).setVisibility(follow ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.ignore_button).setVisibility(follow ? View.VISIBLE : View.GONE);
        // The click lambdas capture this api and this bind's request, so after recycling each
        // button answers for the row it was last bound to.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        row.findViewById(R.id.accept_button).setOnClickListener(v -> answer(request, api.acceptFollowRequest(request.athleteId)));
        row.findViewById(R.id.ignore_button).setOnClickListener(v -> answer(request, api.ignoreFollowRequest(request.athleteId)));
        // The listener is cleared for follow rows because a recycled view would otherwise keep the
        // tap handler of a challenge row it showed before.
        row.setOnClickListener(follow ? null : v -> callback.onChallengeClicked(request.challengeId));
    }

    /** The request leaves the list once the server has the answer. */
    private void answer(Request request, Observable<Void> call) {
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {}, e -> {}, () -> {
                    // The position is looked up again on completion because rows above may have
                    // been removed while the call ran; a negative index means the request is
                    // already gone.
                    int index = requests.indexOf(request);
                    if (index >= 0) {
                        requests.remove(index);
                        notifyItemRemoved(index);
                    }
                    new FetchRequests().execute();
                });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }
}
