/*
 * Builds the settings screen: it inflates the layout, binds views, wires up switches, links and
 * the logout dialog, and can jump straight to one web page named by the path argument. On each
 * resume it loads the user profile together with the coach and, where purchases are allowed, the
 * subscription details. Both requests are held in one CompositeSubscription that onPause clears.
 * While the profile loads, a loading child fragment fills settings_container and the settings view
 * is hidden. On success the settings crossfade in; on a failure a disconnected fragment replaces
 * them.
 */
package com.melvato.movecoachlib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.FetchSubscriptionInfo;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.repository.coach.CoachRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPDisconnectedFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.iap.ManageSubscriptionsActivity;
import com.melvato.movecoachlib.ui.iap.TrialFinishedActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SubSettingsFragment extends PPBaseFragment {
  private static final String ARG_PATH = "ARG_PATH";
  private static final String TAG = "SubSettingsFragment";
  /**
   * Built once when the class is loaded, from the app_type string resource, so App's context must
   * already be available at that point. The Runners World branch in the click handlers does not
   * use these constants.
   */
  private static final String URL_PRIVACY_POLICY = "https://" + App.getContext().getString(R.string.app_type) + ".com/privacy";
  private static final String URL_TERMS_AND_CONDITIONS = "https://" + App.getContext().getString(R.string.app_type) + ".com/toc";
  /**
   * Filled by ButterKnife.bind in onCreateView through SubSettingsFragment_ViewBinding, which
   * assigns these fields directly and sets them back to null in its unbind.
   */
  @BindView(R2.id.logout)
  public View logout;
  @BindView(R2.id.privacy_policy)
  public ViewGroup privacyPolicy;
  @BindView(R2.id.subscription_divider)
  public View subscriptionDivider;
  @BindView(R2.id.subscription_end_date)
  public TextView subscriptionEndDate;
  @BindView(R2.id.subscription_name)
  public TextView subscriptionName;
  @BindView(R2.id.subscription_settings)
  public View subscriptionSettingsContainer;
  @BindView(R2.id.subscriptions_manage)
  public Button subscriptionSettingsManageButton;
  @BindView(R2.id.subscription_text)
  public View subscriptionSettingsTextTop;
  @BindView(R2.id.terms_and_conditions)
  public View termsAndConditions;
  /**
   * Each fragment instance gets its own repository and fetcher, and getData and
   * getSubscriptionInfo reuse them on every resume.
   */
  private CoachRepository coachRepository = new CoachRepository();
  /**
   * Points at settings_container, the same view that hosts the loading and disconnected child
   * fragments; both error handlers make it visible.
   */
  private View disconnectedView;
  private FetchSubscriptionInfo fetchSubscriptionInfo = new FetchSubscriptionInfo();
  private TextView mProfilePrivacyLabel;
  private SwitchCompat mProfilePrivacySwitch;
  private View mSettingsView;
  /**
   * Holds every pending request started by this fragment so that onPause can cancel them all at
   * once. clear() rather than unsubscribe() keeps it usable for the next onResume.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  /**
   * Use this factory rather than the constructor, because onCreateView reads the arguments bundle
   * without a null check. path may be null, which only skips the deep link.
   */
  public static SubSettingsFragment newInstance(String path) {
    SubSettingsFragment fragment = new SubSettingsFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PATH, path);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_ppsubsettings, container, false);
    // Must run before any bound field is used, since the FontManager calls and listeners below
    // read privacyPolicy, logout and the other @BindView fields.
    ButterKnife.bind(this, view);

    mSettingsView = view.findViewById(R.id.settings);
    disconnectedView = view.findViewById(R.id.settings_container);
    View accountSettings = view.findViewById(R.id.account_settings);
    View accountSettingsText = view.findViewById(R.id.account_settings_text);
    View accountSettingsArrow = view.findViewById(R.id.account_settings_arrow);
    View scheduleHistory = view.findViewById(R.id.schedule_history);
    View scheduleHistoryText = view.findViewById(R.id.schedule_history_text);
    View scheduleHistoryArrow = view.findViewById(R.id.schedule_history_arrow);
    View audioFeedbackText = view.findViewById(R.id.audio_feedback_text);
    TextView audioFeedbackLabel = (TextView) view.findViewById(R.id.audio_feedback_label);
    SwitchCompat audioFeedbackSwitch = (SwitchCompat) view.findViewById(R.id.audio_feedback_switch);
    View profilePrivacyText = view.findViewById(R.id.profile_privacy_text);
    // Kept as fields because getData's success callback sets them once the server profile arrives.
    // The audio views stay local since their state comes from SharedPrefs right here.
    mProfilePrivacyLabel = (TextView) view.findViewById(R.id.profile_privacy_label);
    mProfilePrivacySwitch = (SwitchCompat) view.findViewById(R.id.profile_privacy_switch);
    FontManager.setTypeface(accountSettingsText, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(scheduleHistoryText, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(audioFeedbackText, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(profilePrivacyText, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(accountSettingsArrow, FontManager.FONTAWESOME);
    FontManager.setTypeface(scheduleHistoryArrow, FontManager.FONTAWESOME);
    FontManager.setTypeface(privacyPolicy, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(termsAndConditions, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(subscriptionSettingsTextTop, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(subscriptionSettingsManageButton, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(subscriptionEndDate, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(subscriptionName, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(logout, FontManager.OPENSANS_SEMIBOLD);
    accountSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        navigateToAccountSettings();
      }
    });
    scheduleHistory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        navigateToScheduleAndHistory();
      }
    });
    // The initial state is set before the listener is attached, so showing the stored value
    // neither tracks an event nor writes the preference back.
    audioFeedbackSwitch.setChecked(SharedPrefs.enableAudio());
    audioFeedbackLabel.setText(SharedPrefs.enableAudio() ? R.string.settings_enabled
        : R.string.settings_disabled);
    audioFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        audioFeedbackLabel.setText(isChecked ? R.string.settings_enabled
            : R.string.settings_disabled);
        // The new value is tracked and then saved straight away, with no confirmation step.
        TrackActionTaken.execute("audioFeedback", Boolean.toString(isChecked));
        SharedPrefs.enableAudio(isChecked);
      }
    });
    // Toggling sends the new visibility to the server: "Private" when checked, "Public" otherwise.
    // The response and any error are not handled, so the switch and label keep the new state
    // whatever the server answers. The request is added to subscriptions so onPause can cancel it.
    mProfilePrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mProfilePrivacyLabel.setText(isChecked ? R.string.settings_private
            : R.string.settings_public);
        TrackActionTaken.execute("profileDisplay", Boolean.toString(isChecked));
        // SharedPrefs.getUser() must return a user here, because the next line dereferences it.
        UserProfile user = SharedPrefs.getUser();
        user.showProfile = isChecked ? "Private" : "Public";
        RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
            .create(RuncoachApiV2.class);
        subscriptions.add(
            runcoachApi.setUserProfile(user.showProfile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                  @Override
                  public void call(Response<JsonObject> jsonObjectResponse) {
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                  }
                }));
      }
    });
    privacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String privacyPolicyUrl;
        // Runners World builds use a base URL from resources plus "/privacy"; other builds use the
        // constant built at class load. The URL is handed to whatever app handles ACTION_VIEW,
        // with FLAG_ACTIVITY_NEW_TASK added.
        if (App.isRunnersWorld()) {
          privacyPolicyUrl = App.getContext().getString(R.string.runners_world_base_url) + "/privacy";
        } else {
          privacyPolicyUrl = URL_PRIVACY_POLICY;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });
    termsAndConditions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String termsAndConditionsUrl;
        // Same URL choice as the privacy policy, with "/toc" as the path.
        if (App.isRunnersWorld()) {
          termsAndConditionsUrl = App.getContext().getString(R.string.runners_world_base_url) + "/toc";
        } else {
          termsAndConditionsUrl = URL_TERMS_AND_CONDITIONS;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsAndConditionsUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });
    logout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Logging out needs confirmation. Only the positive button tracks "logOut" and calls
        // App.logout; the negative button just lets the dialog close.
        new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.settings_log_out_confirm))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                TrackActionTaken.execute("logOut");
                App.logout(getActivity());
              }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Do nothing
              }
            })
            .show();
      }
    });
    // Optional deep link: the path is compared case-insensitively with three string resources, and
    // a match opens that web page at once, during view creation. A null or unmatched path leaves
    // the user on this screen.
    String path = getArguments().getString(ARG_PATH);
    if (path != null) {
      if (path.equalsIgnoreCase(getString(R.string.path_account_settings))) {
        navigateToAccountSettings();
      } else if (path.equalsIgnoreCase(getString(R.string.path_sync_service))) {
        navigateToSyncDevice();
      } else if (path.equalsIgnoreCase(getString(R.string.path_schedule_history))) {
        navigateToScheduleAndHistory();
      }
    }
    return view;
  }

  @Override
  public void onResume() {
    // Both loads run again on every resume, so coming back from a web page or purchase screen
    // refreshes the profile and the subscription details. onPause cancels whatever is still in
    // flight.
    super.onResume();
    getData();
    getSubscriptionInfo();
  }

  private void getData() {
    // Each load starts from the same state: settings hidden and a loading fragment in
    // settings_container. commitAllowingStateLoss lets the swap go through even after the
    // fragment's state was saved.
    mSettingsView.setVisibility(View.GONE);
    getChildFragmentManager().beginTransaction()
        .replace(R.id.settings_container, new PPLoadingFragment())
        .commitAllowingStateLoss();
    // zip emits only once both the profile call and the coach stream have emitted; if either
    // fails, the error handler below runs instead. The coach value is only waited for, because the
    // combining function ignores it.
    Observable<CombinedSettingsPageData> observable = Observable.zip(
        RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class)
            .getUserProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()),
        coachRepository.getCoach(),
        new Func2<Response<JsonObject>, Coach, CombinedSettingsPageData>() {
          @Override
          public CombinedSettingsPageData call(Response<JsonObject> userProfile,
              Coach coach) {
            CombinedSettingsPageData combinedData
                = new CombinedSettingsPageData();
            // A profile counts as loaded only when the HTTP call succeeded, the body's status is
            // "success" and it has a "response" object. That object becomes a UserProfile with the
            // last saved token and is stored in SharedPrefs before it is returned. Any other case
            // throws, and RxJava routes the exception to the error handler, which shows the
            // disconnected screen.
            if (userProfile.isSuccessful()) {
              JsonObject jResponse = userProfile.body();
              SafeJsonObject safeResponse = new SafeJsonObject(jResponse);
              String status = safeResponse.getString("status");
              SafeJsonObject jProfile = safeResponse.getSafeJsonObject("response");
              if (status.equals("success") && jProfile != null) {
                JsonObject responseObject = SafeJsonObject.getJsonObject(jResponse, "response");
                UserProfile user
                    = new UserProfile(SharedPrefs.getLastUserToken(), responseObject);
                SharedPrefs.setUser(user);
                combinedData.userProfile = user;
                return combinedData;
              } else {
                throw new RuntimeException("Unsuccessful response for "
                    + "/movecoachapi/v3/user/profile/");
              }
            } else {
              throw new RuntimeException("Unsuccessful response for "
                  + "movecoachapi/v3/user/profile/");
            }
          }
        });
    subscriptions.add(observable.subscribe(new Action1<CombinedSettingsPageData>() {
      @Override
      public void call(CombinedSettingsPageData combinedData) {
        UserProfile user = combinedData.userProfile;
        mProfilePrivacySwitch.setChecked(user.isPrivateProfile());
        mProfilePrivacyLabel.setText(user.isPrivateProfile() ? R.string.settings_private
            : R.string.settings_public);
        // The loading icon belongs to the loading child fragment. If it is no longer in the view
        // tree, crossfadeViews is skipped and mSettingsView stays GONE as set at the start of
        // getData.
        View loadingView = getView().findViewById(R.id.loading_icon);
        if (loadingView != null) {
          App.crossfadeViews(mSettingsView, loadingView);
        }
      }
    }, new Action1<Throwable>() {

      @Override
      public void call(Throwable throwable) {
        // On failure the disconnected fragment replaces whatever is in settings_container, and the
        // container is shown. A NullPointerException from this step is swallowed, so a failed swap
        // leaves the screen as it is instead of crashing.
        throwable.printStackTrace();
        try {
          getChildFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
              .replace(R.id.settings_container, new PPDisconnectedFragment())
              .commitAllowingStateLoss();
          disconnectedView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
          // ignored
        }
      }
    }));
  }

  private void getSubscriptionInfo() {
    // Runs only when the allow_purchases resource is true. Otherwise no request is made and the
    // subscription views keep the visibility given in the layout.
    if (getContext().getResources().getBoolean(R.bool.allow_purchases)) {
      subscriptions.add(
          fetchSubscriptionInfo.execute()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<SubscriptionInfo>() {
                @Override
                public void call(final SubscriptionInfo subscriptionInfo) {
                  // A trial shows "Buy" and anything else shows "Manage". The click listener below
                  // branches on the same captured subscriptionInfo, so the button always acts on
                  // the info from the latest load.
                  String text = subscriptionInfo.isTrial() ? "Buy" : "Manage";
                  subscriptionSettingsManageButton.setText(text);
                  subscriptionName.setText(subscriptionInfo.getSubscriptionName());
                  subscriptionEndDate.setText(subscriptionInfo.getExpirationDate());
                  subscriptionSettingsManageButton.setOnClickListener(
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          if (subscriptionInfo.isTrial()) {
                            TrialFinishedActivity.startActivity(getContext(),
                                true, subscriptionInfo);
                          } else {
                            // For a non-trial subscription, the in-app management screen opens
                            // when IAP options exist. Otherwise the browser opens a membership
                            // page built by appending a path and the user ID directly to the event
                            // URL, so that URL must end with a separator.
                            if (subscriptionInfo.hasIAPOptions) {
                              ManageSubscriptionsActivity.startActivity(getContext());
                            } else {
                              Intent intent = new Intent(Intent.ACTION_VIEW,
                                  Uri.parse(
                                      RuncoachRestAdapter.getInstance().getEventUrlToUse()
                                          + "plusplus/editMembership.php?vsrc=app&athleteID="
                                          + SharedPrefs.getUser().userId));
                              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              startActivity(intent);
                            }
                          }
                        }
                      });

                  // The divider and container become visible only after subscription info arrives,
                  // and failures do not show them.
                  subscriptionDivider.setVisibility(View.VISIBLE);
                  subscriptionSettingsContainer.setVisibility(View.VISIBLE);
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // A subscription error is handled the same way as a profile failure: the
                  // settings are replaced by the disconnected screen.
                  throwable.printStackTrace();
                  try {
                    getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                        .replace(R.id.settings_container, new PPDisconnectedFragment())
                        .commitAllowingStateLoss();
                    disconnectedView.setVisibility(View.VISIBLE);
                  } catch (NullPointerException e) {
                    // ignored
                  }
                }
              })
      );
    }
  }

  @Override
  public void onPause() {
    // Unsubscribes every pending request before the fragment pauses, so no callback touches the
    // views while the fragment is not resumed. onResume then starts fresh requests.
    subscriptions.clear();
    super.onPause();
  }

  private void navigateToScheduleAndHistory() {
    // Each navigate method fills the URL template with the stored user's ID, so a user must be
    // saved in SharedPrefs. Only the sync page passes false, true instead of true, false to the
    // web view activity.
    String url = String.format(RuncoachAPI.getScheduleHistoryUrl(), SharedPrefs.getUser().userId);
    String title = getString(R.string.settings_schedule_history);
    PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
  }

  private void navigateToAccountSettings() {
    String url = String.format(RuncoachAPI.getAccountSettingsUrl(), SharedPrefs.getUser().userId);
    String title = getString(R.string.settings_account_settings);
    PPWebViewActivity.startActivity(getActivity(), url, title, true, false);
  }

  private void navigateToSyncDevice() {
    String url = String.format(RuncoachAPI.getSyncDeviceUrl(), SharedPrefs.getUser().userId);
    String title = getString(R.string.settings_sync_device);
    PPWebViewActivity.startActivity(getActivity(), url, title, false, true);
  }

  /**
   * Result of the zip in getData. It carries only the profile, since the coach is not used.
   */
  private static class CombinedSettingsPageData {
    public UserProfile userProfile;
  }
}
