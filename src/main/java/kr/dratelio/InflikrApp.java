/*
 * Holds the process-wide static state that screens, tasks and views reach without a reference to
 * one another. This covers the current context and main activity, the default preferences, the
 * signed-in user and its OAuth token, the lazily built API client, cached screen metrics and
 * typefaces, and the last known connection state. setContext must run first, because most readers
 * depend on the preferences or context it stores. It also triggers refresh, which rebuilds the
 * user from the stored account and posts the main-menu load. Sign-in goes from setRequestToken
 * through getOAuth(verifier) into the preferences, and disconnect undoes it. Toasts and UI tasks
 * are posted to the main-thread handler, so callers on any thread can use them.
 */
package kr.dratelio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.googlecode.lantevel.Flickr;
import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.oauth.OAuth;
import com.googlecode.lantevel.oauth.OAuthToken;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.LayoutMode;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageSize;
import kr.dratelio.download.InflikrRest;
import kr.dratelio.load.PhotoSource;
import kr.dratelio.load.SortOrder;
import kr.dratelio.view.InflikrPhotoDetailView;
import kr.dratelio.view.InflikrSingleImageView;

import org.json.JSONException;

/**
 * The app's static state: context, settings, signed-in user, API root, screen metrics and fonts.
 */
public class InflikrApp {

	// Keys of the account in the default preferences.
	private static final String TOKEN = "oauth_token", TOKEN_SECRET = "oauth_token_secret",
			REQUEST_TOKEN = "oauth_request_token", REQUEST_SECRET = "oauth_request_secret",
			USER_ID = "user_id", USER_NAME = "user_name";

	/**
	 * Set by setContext when the main activity arrives, and cleared by InflikrActivity.onDestroy
	 * only while it still points at that instance. Readers must expect null when no main screen is
	 * alive.
	 */
	public static InflikrActivity mainActivity;
	/**
	 * Assigned once, from the first non-null context given to setContext. It is null before that,
	 * so most readers here either check for null or assume setContext has already run.
	 */
	public static SharedPreferences preferences;
	/**
	 * Only cancelled in this class, so cancelToast does nothing while this is null.
	 */
	static Toast currentToast;

	private static Context context;
	/**
	 * These flags are volatile because they are written and read from both the main thread and
	 * worker threads. launched makes the launch count run once per process. userLoaded stops
	 * setContext and loadUser from rebuilding the user again.
	 */
	private static volatile boolean initialized, backgroundMode, muzeiMode, lightboxVisible, userLoaded, launched;
	/**
	 * A boxed Boolean so that null can mean the connection was never checked; isConnected and
	 * checkConnection(false) query the system only in that case.
	 */
	private static volatile Boolean connected;
	private static volatile int newActivityCount, scrollSpeed;
	private static PhotoSource currentSource;
	private static User user;
	private static OAuth oauth;
	private static Flickr flickr;
	private static Geocoder geocoder;
	/**
	 * Filled on the first call to getScreenSize and then kept for the life of the process.
	 */
	private static Point screenSize;
	/**
	 * Keyed by asset path, and touched only inside the synchronized getTypeface, so each font file
	 * is loaded at most once.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	// Context and lifecycle

	public static Context getContext() {
		return context;
	}

	/**
	 * The main activity also becomes mainActivity; its first arrival counts a launch and shows the
	 * menu tip until it was seen.
	 */
	public static void setContext(Context c) {
		// The context is stored even when it is null, so getContext can return null afterwards.
		context = c;
		if (c == null)
			return;
		// Later contexts never replace the preferences object chosen here.
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
		if (c instanceof InflikrActivity) {
			mainActivity = (InflikrActivity) c;
			// The main activity coming forward means the app is no longer in background mode.
			backgroundMode = false;
			// The launch counter lives in a separate "apprater" file and grows by one per process.
			// commit writes it synchronously before the tip is posted.
			if (!launched) {
				launched = true;
				SharedPreferences rater = c.getSharedPreferences("apprater", Context.MODE_PRIVATE);
				rater.edit().putLong("launch_count", rater.getLong("launch_count", 0L) + 1).commit();
				// The tip is posted on every launch until something stores false under this key,
				// because the default is true.
				if (preferences.getBoolean("firstLaunch.menu", true))
					ViewUtils.getMainHandler().post(new MenuTipDismissTask(mainActivity));
			}
		}
		// Only the first call before a user is loaded pays for refresh; later calls skip it.
		if (!userLoaded)
			refresh(c);
	}

	public static void setInitialized(boolean value) {
		initialized = value;
	}

	public static InflikrActivity getMainActivity() {
		return mainActivity;
	}

	public static boolean isReady(InflikrActivity activity) {
		return initialized && activity != null && !activity.isFinishing();
	}

	public static boolean isActive() {
		return !backgroundMode;
	}

	public static boolean isAppRunning() {
		return mainActivity != null;
	}

	public static void setBackgroundMode(boolean value) {
		backgroundMode = value;
	}

	/** The Muzei settings screen is in the foreground: its loads run even after the art source set background mode. */
	public static void setMuzeiMode(boolean value) {
		muzeiMode = value;
		if (value)
			backgroundMode = false;
	}

	/**
	 * Rebuilds the signed-in user from the stored account, then lets the main menu load.
	 */
	public static void refresh(Context c) {
		// A fresh preferences object from the given context is preferred. With no context, the
		// stored one is used, and if both are missing the method returns without setting
		// userLoaded, so a later call tries again.
		SharedPreferences prefs = c != null ? PreferenceManager.getDefaultSharedPreferences(c) : preferences;
		if (prefs == null)
			return;
		String id = prefs.getString(USER_ID, null);
		// A user exists only when both an id and an access token are stored. An id without a token
		// counts as signed out.
		if (id != null && prefs.getString(TOKEN, null) != null) {
			user = User.getUser(id);
			user.setUsername(prefs.getString(USER_NAME, null));
		} else {
			user = null;
		}
		userLoaded = true;
		// The main-menu load is posted after every refresh, including when the user is null.
		ViewUtils.getMainHandler().post(new MainMenuLoadTask());
	}

	public static void loadUser(boolean wait) {
		// Once a user is loaded, this method does nothing.
		if (userLoaded)
			return;
		CountDownLatch latch = new CountDownLatch(1);
		// On the main thread the task runs in place. Posting it and then waiting on the latch here
		// would block the very thread that has to run it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new LatchedInitTask(latch).run();
			return;
		}
		ViewUtils.getMainHandler().post(new LatchedInitTask(latch));
		// With wait false the task is only posted and the caller goes on. If the wait is
		// interrupted, the exception is reported and the method returns before the user is loaded.
		if (wait)
			try {
				latch.await();
			} catch (InterruptedException e) {
				reportException(e);
			}
	}

	// Messages

	public static void showMessage(int resId, Level level, Object... args) {
		// The level argument is not read; every message becomes a toast. Missing or empty args use
		// the plain string, and any other args format it.
		Context c = getContext();
		if (c != null)
			toast(c, args == null || args.length == 0 ? c.getString(resId) : c.getString(resId, args));
	}

	/**
	 * Posting lets worker threads show toasts. A null context is dropped silently.
	 */
	private static void toast(Context c, String text) {
		if (c != null)
			ViewUtils.getMainHandler().post(new ToastShower(c, text));
	}

	public static void cancelToast() {
		if (currentToast != null)
			currentToast.cancel();
	}

	public static void hideProgress() {
		cancelToast();
	}

	public static void onTaskFinished() {
		hideProgress();
	}

	public static void showError(Context c, Exception ex) {
		// The exception is reported first, then the user sees only the generic message.
		reportException(c, ex);
		toast(c, c.getString(R.string.unexpectedError));
	}

	public static void showUpdateDialog() {
		if (mainActivity != null)
			new AlertDialog.Builder(mainActivity).setMessage(R.string.updateAvailable).setPositiveButton(android.R.string.ok, null).show();
	}

	// Analytics and error reports, through InflikrApplication

	private static InflikrApplication getApplication(Context c) {
		// Activities and other contexts are mapped to their application context. When that is not
		// InflikrApplication, the result is null, events are dropped and exceptions are only
		// logged.
		if (c != null && !(c instanceof InflikrApplication))
			c = c.getApplicationContext();
		return c instanceof InflikrApplication ? (InflikrApplication) c : null;
	}

	public static void sendEvent(String category, String action, String label, Long value) {
		InflikrApplication app = getApplication(getContext());
		if (app != null)
			app.sendEvent(category, action, label, value);
	}

	public static void sendView(String screen) {
		InflikrApplication app = getApplication(getContext());
		if (app != null)
			app.sendView(screen);
	}

	public static void sendTiming(String controller, long timing, String category, String label) {
		InflikrApplication app = getApplication(getContext());
		if (app != null)
			app.sendTiming(controller, timing, category, label);
	}

	public static void reportException(Context c, Throwable t) {
		// The given context is preferred, and the stored one is used only when it is null.
		InflikrApplication app = getApplication(c != null ? c : getContext());
		if (app != null)
			app.reportException(t);
		else
			AppLogger.logThrowable("InflikrApp", t);
	}

	public static void reportException(Throwable t) {
		reportException(null, t);
	}

	public static void reportError(Throwable t) {
		reportException(t);
	}

	public static void logException(Throwable t) {
		reportException(t);
	}

	public static void trackError(Context c, Throwable t) {
		reportException(c, t);
	}

	/** The connection state is checked again, since the network may be gone. */
	public static void reportNetworkError(IOException e) {
		// Resets the cached connection state, so the next isConnected reflects the current
		// network.
		checkConnection(true);
		reportException(e);
	}

	public static void handleNetworkError(IOException e) {
		reportNetworkError(e);
	}

	public static String getDeviceId() {
		// Generated once and stored, so the id stays the same across launches for as long as the
		// preferences survive. preferences must already be set.
		String id = preferences.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static String getDeviceInfo() {
		Runtime rt = Runtime.getRuntime();
		// Byte counts are divided by 1024 with integer division, so 268435457 bytes reads as
		// 262144k.
		return Build.MODEL + " (max " + rt.maxMemory() / 1024 + "k, total " + rt.totalMemory() / 1024 + "k, free "
				+ rt.freeMemory() / 1024 + "k)";
	}

	public static String getMemoryInfo() {
		return getDeviceInfo();
	}

	public static String getMemoryStatus() {
		return getDeviceInfo();
	}

	// Account and API

	public static User getUser() {
		return user;
	}

	public static boolean isAuthenticated() {
		return preferences != null && preferences.getString(TOKEN, null) != null;
	}

	public static boolean isOAuthConnected() {
		return isAuthenticated();
	}

	public static boolean isLoggedIn() {
		return isAuthenticated();
	}

	public static boolean isSignedIn() {
		return isAuthenticated();
	}

	/**
	 * With a verifier the request token is exchanged for an access token, which is stored with its
	 * user. Without one, the stored access token is returned and nothing is sent.
	 */
	public static synchronized OAuth getOAuth(String verifier) throws IOException, FlickrException {
		// With a verifier, the request token and secret kept in the preferences are exchanged for
		// an access token. The method is synchronized, so two callers cannot run the exchange at
		// the same time.
		if (verifier != null) {
			try {
				oauth = getFlickr().getOAuthInterface().getAccessToken(preferences.getString(REQUEST_TOKEN, null),
						getRequestTokenSecret(), verifier);
			} catch (JSONException e) {
				// The JSON error is rethrown as FlickrException, so callers handle a single
				// failure type.
				throw new FlickrException(e.getMessage());
			}
			user = oauth.getUser();
			// The access token and user are stored, and the one-time request token pair is removed
			// in the same commit.
			preferences.edit().putString(TOKEN, oauth.getToken().getOauthToken())
					.putString(TOKEN_SECRET, oauth.getToken().getOauthTokenSecret()).putString(USER_ID, user.getId())
					.putString(USER_NAME, user.getUsername()).remove(REQUEST_TOKEN).remove(REQUEST_SECRET).commit();
		} else if (oauth == null && isAuthenticated()) {
			oauth = new OAuth();
			oauth.setToken(new OAuthToken(preferences.getString(TOKEN, null), preferences.getString(TOKEN_SECRET, null)));
			oauth.setUser(getUser());
		}
		return oauth;
	}

	/** Kept until the service sends the user back with a verifier. */
	public static void setRequestToken(String requestToken, String secret) {
		// InflikrActivity.getAuthorizationUrl writes the secret under this same key, but not the
		// token, so the token must come through here for getOAuth to find it.
		preferences.edit().putString(REQUEST_TOKEN, requestToken).putString(REQUEST_SECRET, secret).commit();
	}

	public static void setRequestToken(String requestToken) {
		// Any secret stored earlier is left in place.
		preferences.edit().putString(REQUEST_TOKEN, requestToken).commit();
	}

	public static String getRequestTokenSecret() {
		return preferences == null ? null : preferences.getString(REQUEST_SECRET, null);
	}

	/** Signs out: the account is forgotten and the cached lists are dropped. */
	public static synchronized void disconnect() {
		// The user and token are cleared in memory before the stored account, under the class lock
		// shared with getOAuth and getFlickr.
		user = null;
		oauth = null;
		if (preferences != null)
			preferences.edit().remove(TOKEN).remove(TOKEN_SECRET).remove(USER_ID).remove(USER_NAME).commit();
		// The cache reset runs on the caller's thread, not posted.
		if (getContext() != null)
			new CacheResetTask(getContext()).run();
	}

	public static synchronized Flickr getFlickr() {
		// Built lazily under the class lock, using the API key and secret from resources; a
		// context must be set by the first call. If the parser setup fails, the error is reported,
		// the field stays null and the next call tries again.
		if (flickr == null)
			try {
				flickr = new Flickr(getContext().getString(R.string.flickr_apiKey), getContext().getString(R.string.flickr_apiSecret),
						new InflikrRest());
			} catch (ParserConfigurationException e) {
				reportException(e);
			}
		return flickr;
	}

	/** No photo secret is known here; the photo is looked up by id alone. */
	public static String getSecret() {
		return null;
	}

	public static String getCommentSignature(InflikrActivity activity) {
		// Joined as prefix, then an anchor naming the app built from the package name, then the
		// suffix. The two leading newlines set it apart from the comment body.
		return getRedundantPrefix() + getRedundantUserPrefix(activity) + getRedundantSuffix();
	}

	public static String getRedundantPrefix() {
		return "\n\n<i>posted with ";
	}

	public static String getRedundantUserPrefix(InflikrActivity activity) {
		return "<a href=\"http://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\">"
				+ activity.getString(R.string.app_name) + "</a>";
	}

	public static String getRedundantSuffix() {
		return " for Android</i>";
	}

	public static boolean requireSignIn(int messageResId) {
		// A user loaded by refresh or getOAuth counts as signed in. Otherwise the message is shown
		// with no format args and false is returned.
		if (getUser() != null)
			return true;
		showMessage(messageResId, Level.INFO);
		return false;
	}

	// Pro (kept in the preferences, set only from the billing inventory and purchase results), store, rating

	public static boolean isPro(Context c, String teaser) {
		// Reads only the stored flag. The teaser is shown only to users without Pro, and a null
		// teaser makes the check silent.
		boolean pro = isProCheckEnabled();
		if (!pro && teaser != null)
			toast(c, teaser);
		return pro;
	}

	public static boolean hasPro(InflikrActivity activity, String teaser) {
		return isPro(activity, teaser);
	}

	public static boolean hasProAccess(InflikrActivity activity, String teaser) {
		return isPro(activity, teaser);
	}

	public static boolean checkPro(InflikrActivity activity, String message, boolean prompt) {
		// With prompt false the message is dropped, so the check shows nothing.
		return isPro(activity, prompt ? message : null);
	}

	public static boolean requirePro(InflikrActivity activity, String message) {
		return checkPro(activity, message, true);
	}

	public static void setPro(boolean value) {
		preferences.edit().putBoolean("pro", value).commit();
	}

	public static boolean isProCheckEnabled() {
		return preferences != null && preferences.getBoolean("pro", false);
	}

	public static String getStore() {
		return "playstore";
	}

	public static boolean isRatingActivated() {
		return preferences != null && preferences.getBoolean("rating_activated", false);
	}

	public static void setRatingActivated(Context c, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("rating_activated", value).commit();
	}

	public static boolean isRateEnabled() {
		return isRatingActivated();
	}

	// Settings

	public static SharedPreferences getSettings() {
		return preferences;
	}

	public static SharedPreferences getPreferences() {
		return getSettings();
	}

	public static long getLong(Context c, String key, long def) {
		return PreferenceManager.getDefaultSharedPreferences(c).getLong(key, def);
	}

	public static long getLongPreference(Context c, String key, long def) {
		return getLong(c, key, def);
	}

	public static void putLong(Context c, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putLong(key, value).commit();
	}

	public static void storeConfig(String json) {
		if (preferences != null)
			preferences.edit().putString("config", json).commit();
	}

	public static String getStoredConfig() {
		return preferences == null ? null : preferences.getString("config", null);
	}

	public static void setSkipSplashForever() {
		preferences.edit().putBoolean("splash_disabled", true).commit();
	}

	public static boolean isSplashDisabled() {
		return preferences.getBoolean("splash_disabled", false);
	}

	/** A signed-in user goes straight to the photos. */
	public static boolean shouldSkipSplash() {
		return isAuthenticated();
	}

	public static SortOrder getSetOrder() {
		try {
			// The stored name must match a SortOrder constant exactly. Any name that valueOf
			// rejects falls back to SortOrder.Flickr.
			return SortOrder.valueOf(preferences.getString("flickr_set_order", "default"));
		} catch (IllegalArgumentException e) {
			return SortOrder.Flickr;
		}
	}

	public static long getSlideshowDuration() {
		String value = preferences.getString("flickr_slideshow_duration", "default");
		// "default" gives 5000. Any other stored value is parsed as a number, so "8000" gives
		// 8000.
		return "default".equals(value) ? 5000L : Long.parseLong(value);
	}

	public static long getSlideshowDelay() {
		return getSlideshowDuration();
	}

	public static int getNewActivityCount() {
		return newActivityCount;
	}

	public static void setNewActivityCount(int count) {
		newActivityCount = count;
	}

	public static void setCurrentSource(PhotoSource source) {
		currentSource = source;
	}

	public static PhotoSource getCurrentSource() {
		return currentSource;
	}

	public static void setScrollSpeed(int speed) {
		scrollSpeed = speed;
	}

	public static int getScrollSpeed() {
		return scrollSpeed;
	}

	public static boolean isToucheHidden() {
		// The helper counts as hidden once this key holds false, because it defaults to true.
		return preferences != null && !preferences.getBoolean("firstLaunch.toucheHelperDragAndDrop", true);
	}

	public static void onHelperDragStarted() {
		// The dismiss task is posted only while the helper is still counted as shown.
		if (!isToucheHidden())
			ViewUtils.getMainHandler().post(new TouchHelperDismissTask());
	}

	/** After a trip to Muzei's install page, the first opening of Muzei tells to pick the source. */
	public static void onMuzeiOpened() {
		// Acts only after onMuzeiInstallOpened has stored the flag.
		if (preferences != null && preferences.getBoolean("muzei.installed", false))
			ViewUtils.getMainHandler().post(new MuzeiDisableTask());
	}

	public static void onMuzeiInstallOpened() {
		preferences.edit().putBoolean("muzei.installed", true).commit();
	}

	// Display metrics

	private static DisplayMetrics getMetrics() {
		return getContext() == null ? null : getContext().getResources().getDisplayMetrics();
	}

	/** The portrait size, whatever the rotation. */
	public static Point getScreenSize() {
		if (screenSize == null) {
			DisplayMetrics m = getMetrics();
			// min and max make the result portrait in any rotation: 1920x1080 landscape metrics
			// give (1080, 1920). The value is cached, so later metric changes do not reach it.
			screenSize = new Point(Math.min(m.widthPixels, m.heightPixels), Math.max(m.widthPixels, m.heightPixels));
		}
		return screenSize;
	}

	/** The size in the current rotation. */
	public static Point getDisplaySize() {
		// Read fresh on every call, unlike getScreenSize.
		DisplayMetrics m = getMetrics();
		return new Point(m.widthPixels, m.heightPixels);
	}

	public static int getOrientation() {
		return getContext() == null ? Configuration.ORIENTATION_PORTRAIT : getContext().getResources().getConfiguration().orientation;
	}

	public static float getDensity() {
		DisplayMetrics m = getMetrics();
		// With no context the density is 1, so dp values are used unscaled.
		return m == null ? 1f : m.density;
	}

	public static float getScreenDensity() {
		return getDensity();
	}

	public static float getScaledDensity() {
		DisplayMetrics m = getMetrics();
		return m == null ? 1f : m.scaledDensity;
	}

	public static int getStatusBarHeight() {
		// Returns 0 when no main activity is alive.
		return mainActivity == null ? 0 : InflikrPhotoDetailView.statusBarHeightOf(mainActivity.getWindow().getDecorView());
	}

	// Typefaces and colours

	public static Typeface getTypeface(Context c) {
		return getTypeface(c, "fonts/RobotoCondensed-Light.ttf");
	}

	private static synchronized Typeface getTypeface(Context c, String asset) {
		// With no cached font and no context, null is returned and nothing is cached, so a later
		// call with a context loads the font.
		Typeface typeface = typefaces.get(asset);
		if (typeface == null && c != null) {
			typeface = Typeface.createFromAsset(c.getAssets(), asset);
			typefaces.put(asset, typeface);
		}
		return typeface;
	}

	public static Typeface getTextTypeface() {
		return getTypeface(getContext());
	}

	public static Typeface getTypeface() {
		return getTextTypeface();
	}

	public static Typeface getDefaultTypeface() {
		return getTextTypeface();
	}

	public static Typeface getHeaderTypeface() {
		return getTypeface(getContext(), "fonts/RobotoCondensed-Regular.ttf");
	}

	public static Typeface getIconTypeface() {
		return getTypeface(getContext(), "fonts/fontawesome-webfont.ttf");
	}

	public static Typeface getSymbolTypeface() {
		return getTypeface(getContext(), "fonts/symbols.ttf");
	}

	public static int getTheme() {
		return Color.BLACK;
	}

	public static int getAccentColor() {
		return 0xffff0084;
	}

	public static int getPrimaryColor() {
		return 0xff0063dc;
	}

	public static int getThemeColor() {
		return 0xff2c3e50;
	}

	public static int getSecondaryColor() {
		return 0xff95a5a6;
	}

	public static int getForegroundColor() {
		return 0xff333333;
	}

	public static int getTitleColor() {
		return 0xff222222;
	}

	public static int getInfoColor() {
		return 0xff777777;
	}

	public static int getShadowColor() {
		return 0x80000000;
	}

	// Image sizes

	private static ImageSize getSizeSetting(String key, ImageSize def) {
		// Missing preferences count as "default", which returns def. Other values must name an
		// ImageSize constant.
		String value = preferences == null ? "default" : preferences.getString(key, "default");
		return "default".equals(value) ? def : ImageSize.valueOf(value);
	}

	/** The size chosen in the settings (the roaming one while roaming), or def. */
	public static ImageSize getPreferredSize(InflikrActivity activity, ImageSize def) {
		// The activity is not read. Roaming switches to a separate setting key.
		return getSizeSetting(isRoaming() ? "flickr_display_size_roaming" : "flickr_display_size", def);
	}

	/** The stream size for the activity's layout, or def while the activity is not ready. */
	public static ImageSize getLayout(InflikrActivity activity, ImageSize def) {
		return isReady(activity) ? selectImageSize(activity, def) : def;
	}

	/**
	 * The first pass (no current size) loads what the adapter prefetches: Small in the list layout, Thumbnail in the grid.
	 * The sharper pass goes one step up: grid cells to Small or Small2 by density, list cells to Medium.
	 */
	public static ImageSize selectImageSize(InflikrActivity activity, ImageSize current) {
		// The list layout is chosen only when a stream adapter exists and reports List. A missing
		// adapter gets the grid sizes.
		boolean list = activity != null && activity.getStreamAdapter() != null
				&& activity.getStreamAdapter().getLayoutMode() == LayoutMode.List;
		if (current == null)
			return list ? ImageSize.Small : ImageSize.Thumbnail;
		// The comparison is strict: density 2.0 gives Small2, density 1.5 gives Small.
		if (current == ImageSize.Thumbnail)
			return getDensity() > 1.5f ? ImageSize.Small2 : ImageSize.Small;
		// In the list layout Small becomes Medium; every other size, such as Medium or Small2, is
		// returned unchanged and stops the upgrades.
		return list && current == ImageSize.Small ? ImageSize.Medium : current;
	}

	public static ImageSize adjustSize(Context c, ImageSize def) {
		// The context is not read; only the download-size setting decides.
		return getSizeSetting("flickr_download_size", def);
	}

	public static ImageSize adaptSize(InflikrActivity activity, ImageSize def) {
		return adjustSize(activity, def);
	}

	public static boolean isCacheable(ImageSize size) {
		// Depends on the order in which ImageSize declares its constants. Sizes declared after
		// Medium2 are not cacheable, so reordering the enum changes this result.
		return size != null && size.ordinal() <= ImageSize.Medium2.ordinal();
	}

	public static boolean canLoadOriginal(InflikrActivity activity) {
		// The activity is not read; roaming alone forbids originals.
		return !isRoaming();
	}

	public static boolean autoLoadOriginal(InflikrActivity activity) {
		// No network also counts as not on Wi-Fi, so originals are never loaded automatically
		// while offline.
		return !isNotOnWifi();
	}

	public static boolean isShowingPhoto(InflikrSingleImageView view, Photo photo) {
		// Compares by identity, so an equal but separate Photo object does not match.
		return view != null && view.getPhoto() == photo;
	}

	public static boolean useMobileVideo() {
		return isNotOnWifi();
	}

	// Network and location

	private static NetworkInfo getNetwork(Context c) {
		// Returns null when there is no context or no active network.
		return c == null ? null : ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		// The volatile field is read once into a local, so the null check and the return see the
		// same value.
		Boolean state = connected;
		return state != null ? state : checkConnection(true);
	}

	/** Reads the connection state again; a message, if given, is shown when offline. */
	public static boolean checkConnection(Context c, String offlineMessage) {
		NetworkInfo network = getNetwork(c);
		// No network, or no context, stores false. The result is cached for isConnected.
		connected = network != null && network.isConnected();
		if (!connected && offlineMessage != null)
			toast(c, offlineMessage);
		return connected;
	}

	public static boolean checkConnection(boolean refresh) {
		// Queries the system when a refresh is asked for or nothing is cached yet; otherwise it
		// returns the cached state.
		return refresh || connected == null ? checkConnection(getContext(), null) : connected;
	}

	public static boolean isRoaming() {
		NetworkInfo network = getNetwork(getContext());
		return network != null && network.isRoaming();
	}

	public static boolean isNotOnWifi() {
		NetworkInfo network = getNetwork(getContext());
		// No active network counts as not on Wi-Fi.
		return network == null || network.getType() != ConnectivityManager.TYPE_WIFI;
	}

	public static synchronized Geocoder getGeocoder() {
		// Stays null, and is retried on each call, while there is no context or the platform
		// reports no geocoder.
		if (geocoder == null && getContext() != null && Geocoder.isPresent())
			geocoder = new Geocoder(getContext());
		return geocoder;
	}

	public static boolean isMapEnabled() {
		// Only checks whether the Play services package is installed on a live main activity.
		return mainActivity != null && mainActivity.checkPlayServices();
	}

	// Lightbox transition

	public static void setLightboxVisible(boolean visible) {
		lightboxVisible = visible;
	}

	/** The blur layer that moved with the opening lightbox goes back to its place. */
	public static void clearTransition(InflikrActivity activity) {
		// Assumes the activity's blur view exists; the lightboxVisible flag is not consulted.
		activity.getBlurEffectView().setY(0);
	}
}
