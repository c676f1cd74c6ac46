/*
 * Builds the main screen in onCreate and ties it to the shared state in InflikrApp. It registers
 * itself through setContext, fills both drawers through DrawerAdapter, attaches the tab, search
 * and drawer listeners, and starts billing setup and push registration. It then either finishes an
 * OAuth sign-in carried by the intent or posts the load of the first photo source. Other classes
 * reach it through InflikrApp.mainActivity or findActivity and call its view getters and its
 * drawer, search and popup methods. The lifecycle callbacks keep the paused flag and analytics in
 * step, and back presses close the topmost layer first.
 */
package kr.dratelio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.oauth.OAuthInterface;
import com.googlecode.lantevel.oauth.OAuthToken;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.comments.Comment;
import com.googlecode.lantevel.util.BuddyIconable;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.adapter.ActivityItemAdapter;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.airplay.Airplay;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.billing.util.BillingHelper;
import kr.dratelio.billing.util.BillingInventory;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.load.LoadActivityTask;
import kr.dratelio.load.OAuthTokenTask;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.load.PhotoSource;
import kr.dratelio.view.InflikrActionBar;
import kr.dratelio.view.InflikrBlurEffectView;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrListHeaderView;
import kr.dratelio.view.InflikrListView;
import kr.dratelio.view.InflikrLoadingOverlayView;

/**
 * The main screen: the photo stream under the action bar, the menu drawer on the left, the side
 * lists (sets, groups, contacts) on the right, and the lightbox over them.
 */
public class InflikrActivity
        extends Activity {
    MediaType viewMode = MediaType.Photo;
    DrawerLayout drawerLayout;
    /**
     * At most one popup is shown at a time: showPopup dismisses this one before making the next.
     */
    PopupWindow popupWindow;

    /**
     * Nulled in onDestroy, after which purchase does nothing.
     */
    BillingHelper billingHelper;
    /**
     * Null means no purchase is known, so isProPurchased returns false.
     */
    BillingInventory billingInventory;
    boolean billingReady;
    boolean billingSetupDone;

    GoogleCloudMessaging gcm;
    /**
     * Empty when registration never succeeded. It is passed to analytics on every resume.
     */
    String registrationId;

    private InflikrListView streamView;
    private AbsListView activityView;
    private InflikrActionBar actionBar;
    private InflikrBlurEffectView blurView;
    private View extendedSearch;
    private ListView mainList;
    private boolean paused;
    /**
     * Refreshed only by refreshDownloads; isDownloadLimitReached compares it against the remote
     * limit.
     */
    private int downloadCount;

    /**
     * Asks the photo service for a request token and returns the page where the user allows
     * access. The service sends the user back to source://oauth?button=...&oauth_token=...&oauth_verifier=...
     */
    public static String getAuthorizationUrl(String source, String button) throws IOException, FlickrException, JSONException {
        OAuthInterface oauth = InflikrApp.getFlickr().getOAuthInterface();
        // The callback URL uses source as its scheme. handleOAuthCallback only accepts the
        // "inflikr" scheme, so another source will not be picked up by this activity.
        OAuthToken requestToken = oauth.getRequestToken(source + "://oauth?button=" + button);
        // The secret goes under the key that InflikrApp.getOAuth reads, but the request token
        // itself is not stored here; getOAuth needs it stored too.
        InflikrApp.getSettings().edit().putString("oauth_request_secret", requestToken.getOauthTokenSecret()).commit();
        // Asks for write permission, so the token can post as well as read.
        return oauth.buildAuthenticationUrl("write", requestToken).toString();
    }

    /**
     * The running main screen, or null. The flag is not read.
     */
    public static InflikrActivity findActivity(Context ctx, boolean flag) {
        // The argument context is preferred when it is the main screen; otherwise the shared
        // reference, which may be null.
        return ctx instanceof InflikrActivity ? (InflikrActivity) ctx : InflikrApp.mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // also makes this the app's mainActivity
        InflikrApp.setContext(this);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_inflikr);
        ImageDownloader.start();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        streamView = (InflikrListView) findViewById(R.id.streamList);
        activityView = (AbsListView) findViewById(R.id.activityList);
        actionBar = (InflikrActionBar) findViewById(R.id.actionBar);
        blurView = (InflikrBlurEffectView) findViewById(R.id.blurView);
        extendedSearch = findViewById(R.id.extendedSearch);

        // The menus must be filled before their lists ask for a count
        DrawerAdapter.loadMainMenu(this);
        DrawerAdapter.loadSideMenu(this, getString(R.string.app_name), null);
        mainList = (ListView) findViewById(R.id.leftDrawer);
        // Each drawer's adapter also serves as its item click listener and is tied to one edge of
        // the layout.
        DrawerAdapter mainAdapter = new DrawerAdapter(drawerLayout, mainList, Gravity.LEFT);
        mainList.setAdapter(mainAdapter);
        mainList.setOnItemClickListener(mainAdapter);
        ListView sideList = (ListView) findViewById(R.id.rightDrawer);
        DrawerAdapter sideAdapter = new DrawerAdapter(drawerLayout, sideList, Gravity.RIGHT);
        sideList.setAdapter(sideAdapter);
        sideList.setOnItemClickListener(sideAdapter);
        // The side drawer holds nothing until a list is loaded into it
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        activityView.setAdapter(ActivityItemAdapter.create(this, activityView));

        TextView photoTab = (TextView) findViewById(R.id.photoTab);
        TextView videoTab = (TextView) findViewById(R.id.videoTab);
        TextView groupTab = (TextView) findViewById(R.id.groupTab);
        // The photo tab starts highlighted to match viewMode's initial Photo value.
        photoTab.setTextColor(InflikrApp.getAccentColor());
        photoTab.setOnClickListener(new PhotoTabClickListener(this, photoTab, groupTab, videoTab));
        videoTab.setOnClickListener(new VideoTabClickListener(this, videoTab, groupTab, photoTab));
        groupTab.setOnClickListener(new GroupTabClickListener(this, groupTab, photoTab, videoTab));
        actionBar.getSearchField().setOnEditorActionListener(new SearchActionListener(this));
        actionBar.getSearchField().setOnFocusChangeListener(new SearchFocusListener(this));
        findViewById(R.id.mainIcon).setOnClickListener(new OpenDrawerClickListener(this));

        billingHelper = new BillingHelper();
        // Setup finishes asynchronously through the listener, so billing fields stay unset until
        // it reports back.
        billingHelper.startSetup(new BillingSetupListener(this));

        // Only checks for the Play services package. An empty stored id starts registration in the
        // background; a stored one is reused.
        if (checkPlayServices()) {
            registrationId = getSharedPreferences("gcm", MODE_PRIVATE).getString("registrationId", "");
            if (registrationId.length() == 0) {
                new GcmRegisterTask(this, this).execute();
            }
        }

        refreshDownloads();
        // Posted, so the configuration is applied after onCreate returns and the views are
        // attached.
        ViewUtils.getMainHandler().post(new ApplyConfigurationRunnable(this));
        // The version check waits 5000 ms after the post.
        ViewUtils.getMainHandler().postDelayed(new VersionCheckRunnable(this), 5000);
        initOtherViews();

        // A sign-in callback hands control to the token task, and no source load is posted here.
        if (!handleOAuthCallback(getIntent())) {
            // Signed out, only the public streams can be shown
            String first = InflikrApp.getSettings().getString("flickr_first", "default");
            if (!InflikrApp.isAuthenticated()) {
                InflikrApp.setCurrentSource(PhotoSource.s_explore);
            } else if (!"default".equals(first)) {
                InflikrApp.setCurrentSource(PhotoSource.valueOf(first));
            }
            ViewUtils.getMainHandler().post(new LoadSourceRunnable(this));
        }
    }

    private void initOtherViews() {
        new InitOtherViewsTask(this, this).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the new intent so later getIntent calls return the callback rather than
        // the launch intent.
        setIntent(intent);
        handleOAuthCallback(intent);
    }

    private boolean handleOAuthCallback(Intent intent) {
        // Only intents with data and the "inflikr" scheme count; anything else returns false, so
        // onCreate goes on to load a source.
        if (intent == null || intent.getData() == null || !"inflikr".equals(intent.getScheme())) {
            return false;
        }
        new OAuthTokenTask(this, intent).execute();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the analytics calls and the activity load, so code run from them sees the
        // screen as active.
        paused = false;
        InflikrApp.sendView(buildScreenName());
        InflikrAnalytics.getInstance().reportActivity(this, registrationId);
        InflikrAnalytics.getInstance().start();
        LoadActivityTask.startLoadIfReady(this);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so isPaused reads true during the rest of the pause.
        paused = true;
        InflikrAnalytics.getInstance().pause();
        InflikrAnalytics.getInstance().stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        billingHelper = null;
        // Clears the shared reference only when it still points here, so a newer main activity
        // that registered first is kept.
        if (InflikrApp.mainActivity == this) {
            InflikrApp.mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowFlags(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The order is loading overlay, then lightbox, then drawers, then extended search, and
        // only then the default finish. The || stops at the first layer that handles the press.
        if (InflikrLoadingOverlayView.getInstance(this).hideIfVisible()
                || (InflikrLightboxView.getInstance() != null && InflikrLightboxView.getInstance().handleBack())) {
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else if (extendedSearch.getVisibility() == View.VISIBLE) {
            hideExtendedSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Landscape uses the whole screen, portrait keeps the status bar.
     */
    void applyWindowFlags(Configuration config) {
        // Called here only from onConfigurationChanged.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public AbsListView getStreamView() {
        return streamView;
    }

    public BasePhotoAdapter getStreamAdapter() {
        // Null when the stream has no BasePhotoAdapter yet; InflikrApp.selectImageSize treats that
        // case as the grid.
        return streamView.getAdapter() instanceof BasePhotoAdapter ? (BasePhotoAdapter) streamView.getAdapter() : null;
    }

    public AbsListView getActivityView() {
        return activityView;
    }

    public InflikrActionBar getActionBarView() {
        return actionBar;
    }

    public InflikrBlurEffectView getBlurEffectView() {
        return blurView;
    }

    /**
     * Scrolling down the stream moves the bar away, scrolling up brings it back.
     */
    public void setSpeed(int speed) {
        // A speed of zero leaves the bar where it is.
        if (speed > 0) {
            actionBar.hideBar();
        } else if (speed < 0) {
            actionBar.showBar();
        }
    }

    public void onUserScrollStarted() {
        hideExtendedSearch();
    }

    /**
     * The slideshow has ended: a slideshow sent to an AirPlay device ends as well.
     */
    public void forwardSlideshow() {
        Airplay.stop();
    }

    public void showSearch() {
        actionBar.showBar();
        TextView field = actionBar.getSearchField();
        // the field keeps the focus after a search: park it on the fake field so focusing shows the tabs again
        actionBar.getFake().requestFocus();
        field.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    void showPhotoSearch() {
        extendedSearch.setVisibility(View.VISIBLE);
    }

    public void hideExtendedSearch() {
        extendedSearch.setVisibility(View.GONE);
    }

    /**
     * A tap on a comment's author opens that author's photos.
     */
    public void setTitleFor(Comment comment, User user) {
        // Assumes the lightbox instance exists; the stream of the given user replaces the current
        // one.
        actionBar.setTitle(comment.getAuthorName());
        InflikrLightboxView.getInstance().hide();
        PhotoListTask.startUserStream(this, user);
    }

    public void openLeftDrawer() {
        // The main menu is refilled before every opening.
        DrawerAdapter.loadMainMenu(this);
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void openSideMenu() {
        // Unlocks the edge that onCreate locked closed. Nothing here locks it again.
        updateRightDrawerLock();
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    void updateRightDrawerLock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    }

    /**
     * Closes both drawers and the popup shown over them.
     */
    public void closeDrawer() {
        // Dismissing the popup also runs its dismiss listener, which frees the orientation.
        drawerLayout.closeDrawers();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public boolean isMenuLoaded() {
        return mainList != null && mainList.getAdapter() != null;
    }

    public void openSettings() {
        startActivity(new Intent(this, InflikrSettingActivity.class));
    }

    public void openProPopup(View anchor) {
        // The content gets its own click listener, and each button gets its own listener for
        // buying and closing.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setOnClickListener(new EmptyClickListener(this));
        Button buy = new Button(this);
        buy.setText(R.string.goPro);
        buy.setBackgroundColor(InflikrApp.getAccentColor());
        buy.setOnClickListener(new OpenProClickListener(this));
        content.addView(buy);
        Button close = new Button(this);
        close.setText(R.string.cancel);
        close.setOnClickListener(new CloseProClickListener(this));
        content.addView(close);
        showPopup(content, anchor, new OrientationResetDismissListener(this));
    }

    /**
     * The profile of a user or group, with its photo, favorite, contact and set actions.
     */
    public void showProfilePopup(View anchor, BuddyIconable who) {
        InflikrListHeaderView header = (InflikrListHeaderView) getLayoutInflater().inflate(R.layout.list_header, null);
        header.setOnClickListener(new NoOpClickListener(this));
        BasePhotoAdapter stream = getStreamAdapter();
        // Compares by identity with the buddy the stream's set resolves. Without a stream adapter,
        // only the plain header is bound.
        if (stream != null && who == stream.getPhotoSet().findBuddyIconable(true)) {
            // over the stream of this user, the header offers the user's other lists from that stream's state
            header.bindBuddy(who, stream.getPhotoSet());
        } else {
            header.setBuddyIconable(who);
        }
        showPopup(header, anchor, new OrientationResetListener(this));
    }

    /**
     * The screen keeps its orientation while a popup is shown; the dismiss listener frees it.
     */
    private void showPopup(View content, View anchor, PopupWindow.OnDismissListener dismissListener) {
        // The old popup is dismissed first, so its listener runs before the new one replaces it.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Locks the screen to its current orientation, so a rotation cannot rebuild the activity
        // under the popup.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Focusable popups take key input. With the background below set, touches outside and the
        // back key dismiss the popup.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        popupWindow.setOnDismissListener(dismissListener);
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * The rate, tweet and +1 prompts are entries of the left drawer.
     */
    public void dismissRatePrompt() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    boolean isProPurchased() {
        // Only the "inflikr_pro" item counts. Without an inventory loaded, the result is false.
        return billingInventory != null && billingInventory.hasPurchase("inflikr_pro");
    }

    public void purchase(String sku) {
        if (billingHelper != null) {
            // Does nothing once billingHelper has been nulled in onDestroy.
            billingHelper.launchPurchaseFlow(sku, new PurchaseResultListener(this), "Purchased from left drawer");
        }
    }

    /**
     * Without Pro, only so many photos may be saved to the gallery.
     */
    public boolean isDownloadLimitReached() {
        // Pro skips the limit. Otherwise, for example, a limit of 20 and 20 saved files already
        // counts as reached.
        return !InflikrApp.isPro(this, null) && downloadCount >= RemoteConfig.getDownloadLimit();
    }

    /**
     * Counts the photos saved to the gallery folder.
     */
    public void refreshDownloads() {
        // Counts every entry in the folder, not only photos. list returns null when the folder is
        // missing or unreadable, which counts as 0.
        String[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Inflikr").list();
        downloadCount = files == null ? 0 : files.length;
    }

    public boolean checkPlayServices() {
        try {
            // Only checks that the package is installed, not its version or state.
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void storeRegistrationId(Context context, String regId) {
        // Uses the same "gcm" file and key that onCreate reads back.
        context.getSharedPreferences("gcm", MODE_PRIVATE).edit().putString("registrationId", regId).commit();
    }

    public String buildScreenName() {
        // The current source is appended with its string form, which becomes "null" before any
        // source is set.
        return "kr.dratelio.activity.InflikrActivity/" + InflikrApp.getCurrentSource();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * While the drop target shows, the rest of the drag's gesture goes to it rather than to the
     * view the finger went down on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Looked up on every event. While the target is visible, it receives the whole gesture and
        // the normal dispatch to child views is skipped.
        View dropable = findViewById(R.id.dropable);
        if (dropable != null && dropable.getVisibility() == View.VISIBLE) {
            return dropable.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void onOpenBrowser() {
        closeDrawer();
    }

    public void onOpenMuzei() {
        closeDrawer();
    }

    public void onAuthenticationStart() {
        closeDrawer();
    }

    public void onMenuTipShown() {
        openLeftDrawer();
    }
}
