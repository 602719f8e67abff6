/*
 * Shows pending requests in a vertical list, merging everything the requests repository emits
 * while the screen is in the foreground. Each resume clears the list, replaces the repository
 * subscription, and starts a fetch. Emitted lists are filtered to allowed types on an io thread
 * and delivered on the main thread to handleRequestData, which appends only requests whose ids are
 * not already shown. Pausing clears the subscription.
 */
package com.melvato.movecoachlib.ui.notifications;

import android.content.Context;
import android.content.Intent;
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
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.ui.highFives.RequestsRecyclerAdapter;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPRequestsActivity extends AppCompatActivity {
    private static final String TAG = PPRequestsActivity.class.getSimpleName();

    @BindView(R2.id.toolbar)
    public Toolbar toolbar;

    @BindView(R2.id.title)
    public TextView title;

    private View emptyView;
    private RecyclerView recyclerView;
    private CompositeSubscription requestsSubscription = new CompositeSubscription();
    private RequestsRecyclerAdapter requestsRecyclerAdapter;
    private FetchRequests fetchRequests = new FetchRequests();
    /**
     * Taken from a shared instance rather than created here, so several screens can read the same
     * request data.
     */
    private RequestsRepository requestsRepository = RequestsRepository.getInstance();
    private List<Request> requests = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the same action name that the notifications screen uses.
        TrackActionTaken.execute("combinedNotifications");

        setContentView(R.layout.fragment_requests);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // the back arrow returns to the main screen, which opened this one
        toolbar.setNavigationOnClickListener(v -> finish());

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

        emptyView = findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.requests_recycler);
        // Tapping a challenge opens it in the main activity and closes this screen.
        requestsRecyclerAdapter = new RequestsRecyclerAdapter(requests, this, new RequestsRecyclerAdapter.Callback() {
            @Override
            public void onChallengeClicked(String challengeId) {
                PPMainActivity.startActivityForCustomChallenge(PPRequestsActivity.this, challengeId);
                finish();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(requestsRecyclerAdapter);
    }

    /**
     * The list is cleared first so that the de-duplication in handleRequestData starts empty for
     * each refresh. The subscription is set up before the fetch starts, so its results have a
     * listener.
     */
    public void refreshData() {
        requests.clear();
        resubscribe();
        fetchRequests.execute();
    }

    private void resubscribe() {
        // Clearing first ensures that repeated refreshes leave only one live subscription, and so
        // each emission is handled only once.
        requestsSubscription.clear();
        requestsSubscription.add(requestsRepository.get()
                .map(new Func1<List<Request>, List<Request>>() {
                    @Override
                    public List<Request> call(List<Request> requests) {
                        List<Request> list = new ArrayList<Request>();
                        // A null list from the repository throws here. The error handler then runs
                        // handleRequestData with null, which shows the empty view only if nothing
                        // is listed yet.
                        for (Request r : requests) {
                            if (Request.isAllowedType(r)) {
                                list.add(r);
                            }
                        }
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Request>>() {
                               @Override
                               public void call(List<Request> requests) {
                                   handleRequestData(requests);
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                handleRequestData(null);
                            }
                        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        requestsSubscription.clear();
    }

    /**
     * Merges rather than replaces. Ids are compared ignoring case. For example, with "A1" already
     * shown and an incoming list of "a1" and "B2", only "B2" is added. Within one resume, requests
     * are never removed from the list.
     */
    private void handleRequestData(List<Request> fromRequests) {
        if (fromRequests != null) {
            for (Request request : fromRequests) {
                boolean containsRequest = false;
                for (Request r : requests) {
                    if (request.id.equalsIgnoreCase(r.id)) {
                        containsRequest = true;
                    }
                }
                if (!containsRequest) {
                    requests.add(request);
                }
            }
        }

        // The empty view appears only when the incoming list is null or empty and nothing has been
        // kept from earlier emissions, so an empty emission does not hide requests already listed.
        if ((fromRequests == null || fromRequests.isEmpty()) && requests.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            requestsRecyclerAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            requestsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts this screen with a plain intent and no extras.
     */
    public static void startActivity(Context c) {
        Intent intent = new Intent(c, PPRequestsActivity.class);
        c.startActivity(intent);
    }
}
