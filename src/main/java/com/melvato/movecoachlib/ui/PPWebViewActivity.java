/*
 * Hosts a single WebViewFragment that loads a URL under a custom toolbar title, with an optional
 * save menu item and custom back handling. It launches in one of two modes. In the first, plain
 * extras carry the URL, title, save flag, ignore-history flag and YouTube flag. In the second, an
 * ACTION_CUSTOM_URL intent carries a CustomUrlMessage.Details parcel, whose button value decides
 * the save and cancel behaviour. The fragment's @JavascriptInterface methods let page script close
 * the screen, download files, start Fitbit or Strava sign-in, query step-sensor support and report
 * Google Fit sync. The save menu item calls the page's own saveWebView function.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.IsStepCounterAvailable;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ScheduleGoogleFitSyncAlarm;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import java.io.File;
import java.io.IOException;

public class PPWebViewActivity extends AppCompatActivity {
    private static final String EXTRA_URL_DETAILS = "EXTRA_URL_DETAILS";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SAVE_BTN = "EXTRA_SAVE_BTN";
    private static final String EXTRA_IGNORE_HISTORY = "EXTRA_IGNORE_HISTORY ";
    private static final String EXTRA_YOUTUBE = "EXTRA_YOUTUBE";
    private static final String FRAG_TAG = "FRAG_TAG";
    private static final String ACTION_CUSTOM_URL = "ACTION_CUSTOM_URL";
    private static final String TAG = "PPWebViewActivity";
    /**
     * Result code set by onGoogleFitSyncEnabled, so a caller using startActivityForResult learns
     * that Google Fit sync was turned on.
     */
    public static final int RESULT_GOOGLE_FIT = 213;

    /**
     * Decides whether onCreateOptionsMenu adds the save item.
     */
    private boolean mHasSaveBtn;
    /**
     * When false, both back and the up arrow are ignored, so the user cannot leave the screen that
     * way.
     */
    private boolean hasCancelButton = true;
    /**
     * When true, back closes the activity at once instead of first stepping back through the
     * WebView's page history.
     */
    private boolean ignoreHistory = false;

    public static class WebViewFragment extends PPBaseWebViewFragment {
        private static final String ARG_URL = "ARG_URL";
        private static final String ARG_YOUTUBE = "EXTRA_YOUTUBE";
        private IsStepCounterAvailable isStepCounterAvailable = new IsStepCounterAvailable();
        private DataManager dataManager = DataManager.getInstance();

        public static WebViewFragment newInstance(String url, boolean playYoutube) {
            WebViewFragment f = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putBoolean(ARG_YOUTUBE, playYoutube);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Set before the base view is built and initWebview runs, so the flag is in place
            // before the URL loads.
            isYoutubeVideo = getArguments().getBoolean(ARG_YOUTUBE);
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Passes this fragment to initWebview together with the URL from the arguments.
            initWebview(getArguments().getString(ARG_URL),this);
            return v;
        }

        public void saveWebView() {
            Log.d(TAG,"saveWebView()");
            // Runs the page's own saveWebView function; what saving does is up to the page.
            mWebview.loadUrl("javascript:saveWebView();");
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d(TAG,"closeWebView()");
            getActivity().finish();
        }

        @JavascriptInterface
        public void downloadFile(final String url,final String filename) {
            Log.d(TAG,"downloadFile("+url+")");
            Log.d(TAG,"saving to downloads: "+filename);
            // Rejects names that resolve outside the app's Downloads directory, such as
            // "../x.pdf", before any request is queued.
            if (!isInDownloadsDir(filename)) {
                Log.d(TAG,"download destination outside downloads: "+filename);
                return;
            }
            // The url argument is appended directly to the event base URL, so the page supplies a
            // path relative to that base.
            String urlToDownload = RuncoachAPI.getEventBaseUrl()+ url;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlToDownload));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves under the same app-specific external Downloads directory that isInDownloadsDir
            // checks.
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }

        /**
         * Compares canonical paths, which resolves ".." and symbolic links. For base /a/Download,
         * "sub/f.pdf" becomes /a/Download/sub/f.pdf and passes. "../evil" becomes /a/evil and
         * fails. The trailing separator stops a sibling such as /a/Download2 from matching, and an
         * empty name resolves to /a/Download itself, which also fails.
         */
        private boolean isInDownloadsDir(String filename) {
            if (filename == null) {
                return false;
            }
            File base = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (base == null) {
                return true;
            }
            try {
                String basePath = base.getCanonicalPath() + File.separator;
                return new File(base, filename).getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        @JavascriptInterface
        public void onGoogleFitSyncEnabled() {
            // Schedules the sync alarm, then sets RESULT_GOOGLE_FIT before finishing, so the
            // result reaches the caller as the activity closes.
            new ScheduleGoogleFitSyncAlarm().execute(App.getContext());
            requireActivity().setResult(RESULT_GOOGLE_FIT);
            requireActivity().finish();
        }

        @JavascriptInterface
        public void launchFitbitAuth() {
            // Builds the sign-in URL from the event base URL, the user's last token, the return
            // scheme from R.string.fitbit_scheme and device=android. It opens that URL in an
            // external app via ACTION_VIEW in a new task. The log line omits the query, so the
            // token does not appear in logs.
            String baseUrl = RuncoachRestAdapter.getInstance().getEventUrlToUse();
            String uri = baseUrl + "fitbitLogin.php?token="+ SharedPrefs.getLastUserToken()
                    +"&returnScheme="+getString(R.string.fitbit_scheme)+"&device=android";
            Log.i("PPWebViewActivity", "Launching chrome to url: "+baseUrl + "fitbitLogin.php");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        @JavascriptInterface
        public void launchStravaAuth() {
            String baseUrl = RuncoachRestAdapter.getInstance().getEventUrlToUse();
            // Follows the same pattern as launchFitbitAuth, but with stravaConnect.php and the
            // same return-scheme resource.
            String uri = baseUrl + "stravaConnect.php?token="+ SharedPrefs.getLastUserToken()
                    +"&returnScheme="+getString(R.string.fitbit_scheme)+"&device=android";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        @JavascriptInterface
        public boolean doesSupportGoogleFit() {
            // Always reports false to the page.
            return false;
        }

        @JavascriptInterface
        public void onClickedGoogleFitMarketLink() {
            try {
                // The market: URI opens the Play Store app. If no app handles it, the same listing
                // is opened as a web URL instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
            }
            catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
            }
        }

        @JavascriptInterface
        public boolean hasStepSensor() {
            // Step-sensor detection is left to IsStepCounterAvailable, and its result goes
            // straight back to the page.
            return isStepCounterAvailable.execute(getContext());
        }

        @JavascriptInterface
        public void onSyncStepCounter() {
            dataManager.syncStepCounter();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle b = getIntent().getExtras();

        // Either launch mode needs extras. Without any, the activity closes before building a
        // fragment.
        if(b==null) {
            finish();
            return;
        } else {
            String url;
            String title;

            // Custom-URL mode. The button value "save" gives a save item and no cancel, and
            // "saveAndCancel" gives both. Any other value gives no save item but keeps cancel. The
            // title stays empty.
            if( getIntent().getAction()!=null && getIntent().getAction().equals(ACTION_CUSTOM_URL) ) {

                MessagesResponse.CustomUrlMessage.Details details = getIntent().getParcelableExtra(EXTRA_URL_DETAILS);
                url = details.url;
                title = "";
                mHasSaveBtn = details.button.equals( "saveAndCancel" ) || details.button.equals( "save" );
                hasCancelButton = !details.button.equals( "save" );

                if(!hasCancelButton) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

            } else {
                // Plain mode. Missing boolean extras default to false. The YouTube flag is read
                // from b in both modes.
                url = b.getString(EXTRA_URL);
                title = b.getString(EXTRA_TITLE);
                mHasSaveBtn = b.getBoolean(EXTRA_SAVE_BTN, false);
                ignoreHistory = b.getBoolean(EXTRA_IGNORE_HISTORY, false);
            }

            FragmentManager fm = getSupportFragmentManager();
            WebViewFragment f = WebViewFragment.newInstance(url, b.getBoolean(EXTRA_YOUTUBE));
            // replace drops any fragment already in the container, such as one restored after
            // re-creation. FRAG_TAG lets onOptionsItemSelected find the fragment later.
            fm.beginTransaction().replace(R.id.fragment_container,f,FRAG_TAG).commitAllowingStateLoss();

            // The default title is hidden so the title can go in the toolbar's own TextView, which
            // gets the bold font.
            actionBar.setDisplayShowTitleEnabled(false);
            TextView tv = toolbar.findViewById(R.id.toolbar_title);
            tv.setText(title);
            FontManager.setTypeface(toolbar,FontManager.OPENSANS_BOLD);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is inflated only when the flag is set. Returning true shows the menu
        // either way.
        if(mHasSaveBtn) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_ppsave_btn, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up is routed through onBackPressed, so it follows the same cancel and history rules as
        // back.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(itemId == R.id.action_save) {
            FragmentManager fm = getSupportFragmentManager();
            // Null if the fragment has not been added yet, in which case the save is skipped.
            WebViewFragment f = (WebViewFragment) fm.findFragmentByTag(FRAG_TAG);
            if(f!=null) {
                f.saveWebView();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no cancel button, back does nothing at all.
        if(!hasCancelButton) {
            return;
        }

        if(ignoreHistory) {
            finish();
        } else {
            // Found by id in the activity's view tree. The WebView steps back one page while it
            // has history, and only when it has none does the activity finish.
            WebView w = (WebView) findViewById(R.id.webview);
            if(w!=null && w.canGoBack()) {
                Log.d(TAG,"going back in webview");
                w.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * Does not set the YouTube extra, so the fragment receives false for it.
     */
    public static void startActivityForResult(Activity activity, String url, String title, boolean showSaveButton, boolean ignoreHistory, int activityResultCode) {
        Intent i = new Intent(App.getContext(),PPWebViewActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_SAVE_BTN, showSaveButton);
        i.putExtra(EXTRA_IGNORE_HISTORY, ignoreHistory);
        activity.startActivityForResult(i, activityResultCode);
    }


    /**
     * Custom-URL launcher. The ACTION_CUSTOM_URL action is what makes onCreate read the Details
     * parcel rather than the plain extras.
     */
    public static void startActivity(Context context, MessagesResponse.CustomUrlMessage.Details details) {
        Intent i = new Intent(context,PPWebViewActivity.class);
        i.putExtra(EXTRA_URL_DETAILS, details);
        i.setAction( ACTION_CUSTOM_URL );
        context.startActivity(i);
    }


    /**
     * Same extras as startActivityForResult, started without a result. The YouTube flag is again
     * left out, so it reads as false.
     */
    public static void startActivity(Context context, String url, String title, boolean showSaveButton, boolean ignoreHistory) {
        Intent i = new Intent(App.getContext(),PPWebViewActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_SAVE_BTN, showSaveButton);
        i.putExtra(EXTRA_IGNORE_HISTORY, ignoreHistory);
        context.startActivity(i);
    }

    public static void startActivity(Context context, String url, String title, boolean showSaveButton, boolean ignoreHistory, boolean playYoutubeVideo) {
        Intent i = new Intent(App.getContext(),PPWebViewActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_SAVE_BTN, showSaveButton);
        i.putExtra(EXTRA_IGNORE_HISTORY, ignoreHistory);
        i.putExtra(EXTRA_YOUTUBE, playYoutubeVideo);
        context.startActivity(i);
    }

    /**
     * No save item, back follows page history, and no YouTube playback.
     */
    public static void startActivity(Context context, String url, String title) {
        startActivity(context, url, title, false, false, false);
    }


}
