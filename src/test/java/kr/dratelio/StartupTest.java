/*
 * Robolectric tests of the app's start-up paths: application setup, remote config loading and
 * storage, push messages through the GCM receiver and intent service, analytics hits, memory trim
 * with disk cache eviction, the update dialog and first-run tips. Each test starts as a fresh
 * install: setUp clears the app's statics and default preferences, and resets the private launched
 * flag through reflection. The helpers drive real screens. start walks the splash to the main
 * screen, main waits until the stream adapter has rows, and push delivers a broadcast and runs the
 * service it starts until that service stops itself. Every main screen built through main is
 * recorded in screens, and tearDown closes them all before Start.settle.
 */
package kr.dratelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.lantevel.REST;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.DiskCache;
import kr.dratelio.download.ImageSize;
import kr.dratelio.gcm.InflikrGcmIntentService;
import kr.dratelio.muzei.InflikrMuzeiSettings;
import kr.dratelio.view.InflikrSingleImageView;
import kr.dratelio.view.LoadResult;
import standin.StandIn;

/** Start-up, remote config, push messages, analytics, caches, version check, first-run tips. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    Application app;
    /**
     * Tracker for the app's own tracking-id resource; the tests check the hits recorded on it,
     * always read through hits().
     */
    Tracker ga;

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // a fresh install in a new process: the app keeps its context, main screen and preferences in statics
        InflikrApp.mainActivity = null;
        InflikrApp.preferences = null;
        // commit writes synchronously, so flags such as firstLaunch.menu from an earlier test are
        // gone before the next screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        InflikrApp.setContext(app);
        // launched is private, hence reflection; false makes the next main screen behave as the
        // first launch of the process, which firstRunTipsShowOnce relies on.
        setStatic(InflikrApp.class, "launched", false);
        ga = GoogleAnalytics.getInstance(app).getTracker(app.getString(R.string.ga_trackingId));
    }

    /**
     * Static so the static main helper can record screens; leave empties it, so no test inherits
     * another's screens.
     */
    static final List<ActivityController<InflikrActivity>> screens = new ArrayList<ActivityController<InflikrActivity>>();

    /** The user leaves the app: its main screens close. */
    public void leave() {
        // Each controller runs pause, stop, destroy in lifecycle order; clearing afterwards keeps
        // a second leave from destroying them again.
        for (ActivityController<InflikrActivity> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
    }

    @After
    public void tearDown() throws Exception {
        leave();
        Start.settle();
    }

    /**
     * Sets a static field of any visibility by name; an unknown name throws NoSuchFieldException
     * and fails the test.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static InflikrActivity main(ActivityController<InflikrActivity> c) throws Exception {
        // Recorded before setup, so a screen whose wait below fails is still closed in tearDown.
        screens.add(c);
        InflikrActivity main = c.setup().get();
        // Polls up to 90 s for an adapter with at least one row; the adapter can be null right
        // after setup.
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 90000));
        return main;
    }

    static InflikrActivity main() throws Exception {
        // An empty Intent, so there is no splash before this screen.
        return main(Robolectric.buildActivity(InflikrActivity.class, new Intent()));
    }

    /** A normal start: the splash, Skip once the config it loads applies, the main screen. */
    static InflikrActivity start(BooleanSupplier configured) throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        // The splash loads the config while it shows; Skip is clicked only once configured holds,
        // so the main screen starts with the new values.
        assertTrue(Start.waitFor(configured, 30000));
        splash.findViewById(R.id.skipFlickr).performClick();
        // The Intent the splash started on Skip becomes the main screen's Intent.
        return main(Robolectric.buildActivity(InflikrActivity.class, shadowOf(splash).getNextStartedActivity()));
    }

    /** Changes a value on the config server and loads the config again, as a start with no main screen does. */
    static void config(String key, Object value, BooleanSupplier applied) throws Exception {
        StandIn.config(key, value);
        RemoteConfig.reloadConfig();
        assertTrue(Start.waitFor(applied, 30000));
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A push message as the GCM client hands it over: broadcast to the receiver, which starts the intent service. */
    void push(String... extras) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key, value pairs: for ("config", "{...}") i is 0, and the loop stops at
        // 2. An odd count would throw ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2)
            message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        // Delivers the broadcast on the main thread; the receiver then asks to start the service.
        ShadowLooper.idleMainLooper();
        // Null when nothing was started, so the next line would fail with a NullPointerException
        // rather than an assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InflikrGcmIntentService.class.getName(), started.getComponent().getClassName());
        // No flags, start id 1.
        ServiceController<InflikrGcmIntentService> service = Robolectric.buildService(InflikrGcmIntentService.class, started).create().startCommand(0, 1);
        // the service's worker thread handles it, then the service stops itself
        assertTrue(Start.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 30000));
    }

    static InflikrSingleImageView cell(View v) {
        // First image cell under v, or null when there is none yet.
        return Start.cells(v).stream().findFirst().orElse(null);
    }

    int toasts(int resId) {
        // Counts only exact matches of the resource text, so each repeat of the same toast adds
        // one.
        return Collections.frequency(Start.toasts(), app.getString(resId));
    }

    List<String> hits() {
        // Copied under the tracker's monitor; callers then search the copy.
        synchronized (ga) {
            return new ArrayList<String>(ga.hits);
        }
    }

    @Test
    public void startUpSetsUpAnalyticsApiTrackingCacheAndOneDownloadReceiver() {
        InflikrApplication application = (InflikrApplication) app;
        // The API layer must report its requests to the app's tracker singleton.
        assertSame(InflikrRequestTracker.getInstance(), REST.getRequestTracker());
        assertNotNull(PhotoCache.getInstance());
        application.sendView("startup");
        assertTrue(hits().contains("appview startup"));
        // a second start of the same application object does not register the receiver again
        application.onCreate();
        // Counted by receiver type: exactly one DownloadCompleteReceiver after two onCreate calls.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof DownloadCompleteReceiver).count());
    }

    @Test
    public void apiTrackingKeepsEachThreadsRequestForTheCache() throws Exception {
        // two worker threads each flag their next request; the other's response leaves this one flagged
        InflikrRequestTracker tracker = InflikrRequestTracker.getInstance();
        tracker.persistNext("photos", null);
        Thread other = new Thread(() -> {
            tracker.persistNext("groups", null);
            tracker.persist(new JSONObject());
        });
        other.start();
        other.join();
        // join ensures the other thread's persist has run; this thread's own flag must still be
        // set.
        assertTrue(tracker.needPersist());
        // Persisting this thread's response clears its flag.
        tracker.persist(new JSONObject());
        assertFalse(tracker.needPersist());
    }

    @Test
    public void remoteConfigIsLoadedStoredAndFollowsTheServer() throws Exception {
        // a start loads the server's config while the splash shows, before the main screen exists
        StandIn.config("i_limit_download", 7);
        start(() -> RemoteConfig.getDownloadLimit() == 7);
        // The stored config is JSON text; the match expects the compact form, with no spaces.
        assertTrue(InflikrApp.getStoredConfig().contains("\"i_limit_download\":7"));
        // not while the main screen exists; the next start does
        StandIn.config("i_limit_download", 12);
        Robolectric.buildActivity(InflikrSplashActivity.class).setup();
        // A condition that is never true just waits 1 s of real time, giving a reload the chance
        // to run; the limit must still be 7.
        Start.waitFor(() -> false, 1000);
        assertEquals(7, RemoteConfig.getDownloadLimit());
        // Closing the main screen lets the next start load and apply 12.
        leave();
        start(() -> RemoteConfig.getDownloadLimit() == 12);
    }

    @Test
    public void pushRegistersThenAppliesConfigAndRating() throws Exception {
        install("com.google.android.gms");
        config("i_tracking_timeout", 0, () -> RemoteConfig.getTrackingTimeout() == 0);
        // signed in, as the Rate entry is in the signed-in menu
        String url = InflikrActivity.getAuthorizationUrl("inflikr", "<contacts>");
        // Fetched without following redirects, so the Location header, the app's callback URI, can
        // be handed to the main screen as a VIEW Intent, as a browser would.
        HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
        browser.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        InflikrActivity main = main(Robolectric.buildActivity(InflikrActivity.class, callback));
        assertTrue(InflikrApp.isAuthenticated());
        String[] id = new String[1];
        // Each read is stored in id[0], so the value that ended the wait is kept; an empty string
        // means not registered yet.
        assertTrue(Start.waitFor(() -> !(id[0] = app.getSharedPreferences("gcm", 0).getString("registrationId", "")).isEmpty(), 30000));
        assertTrue(id[0].startsWith("kr.dratelio:"));
        // The registration id must reach the beacon endpoint as a regId JSON field.
        assertTrue(Start.waitFor(() -> StandIn.beaconText().contains("\"regId\":\"" + id[0] + "\""), 30000));

        // push returns once the service has stopped itself, so the new limit is already applied
        // when read.
        push("config", "{\"i_limit_download\":3}");
        assertEquals(3, RemoteConfig.getDownloadLimit());

        push("ratingActivated", "true");
        assertTrue(Start.waitFor(() -> toasts(R.string.rateRequest) == 1, 10000));
        // The main icon opens the drawer; its menu items are compared with the rateMe string.
        main.findViewById(R.id.mainIcon).performClick();
        ListAdapter menu = ((ListView) main.findViewById(R.id.leftDrawer)).getAdapter();
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < menu.getCount(); i++)
            titles.add(menu.getItem(i));
        assertTrue(titles.contains(main.getString(R.string.rateMe)));
        // the same state again is not applied twice
        push("ratingActivated", "true");
        // Runs anything the second push posted; the toast count must stay 1.
        ShadowLooper.idleMainLooper();
        assertEquals(1, toasts(R.string.rateRequest));
    }

    @Test
    public void invalidConfigAndUnknownPushTypeAreNotApplied() throws Exception {
        // A valid config first, so stored holds a known value to compare against.
        push("config", "{\"i_limit_download\":4}");
        String stored = InflikrApp.getStoredConfig();
        // The closing brace is missing, so parsing fails; both the limit and the stored text must
        // stay as the first push left them.
        push("config", "{\"i_limit_download\":5");
        assertEquals(4, RemoteConfig.getDownloadLimit());
        assertEquals(stored, InflikrApp.getStoredConfig());
        // With message_type unknown, the ratingActivated extra must be ignored.
        push("message_type", "unknown", "ratingActivated", "true");
        assertFalse(InflikrApp.isRatingActivated());
    }

    @Test
    public void analyticsViewsApiCallsAndPhotoBeacons() throws Exception {
        StandIn.config("b_reports", true);
        StandIn.config("i_analytics_interval", 1);
        // start waits for both values, so the reports and the one-second interval are in force
        // before the main screen opens.
        InflikrActivity main = start(() -> RemoteConfig.isReportsEnabled() && RemoteConfig.getAnalyticsInterval() == 1);
        // The screen view hit carries the activity class name and the stream key.
        assertTrue(hits().contains("appview kr.dratelio.activity.InflikrActivity/s_explore"));
        assertTrue(hits().stream().anyMatch(h -> h.startsWith("event flickr_api/") && h.contains("flickr.interestingness.getList")));

        assertTrue(Start.waitFor(() -> cell(main.getWindow().getDecorView()) != null, 30000));
        InflikrSingleImageView cell = cell(main.getWindow().getDecorView());
        cell.performClick();
        // while the user stays, the publisher sends the photo beacon at its next flush (every second here)
        String beacon = "{\"id\":\"" + cell.getPhoto().getId() + "\",\"ac\":\"lbo\"";
        assertTrue(Start.waitFor(() -> StandIn.beaconText().contains(beacon), 10000));
    }

    @Test
    public void eventsBeforeTheTrackerExistsAreSentLater() {
        // The initializer attaches the context without running onCreate, so analytics is not yet
        // set up when the event is sent.
        InflikrApplication early = new InflikrApplication() {
            {
                attachBaseContext(app);
            }
        };
        early.sendEvent("test", "early", "queued", 1L);
        assertFalse(hits().contains("event test/early/queued/1"));
        early.initAnalytics();
        assertTrue(hits().contains("event test/early/queued/1"));
    }

    @Test
    public void memoryTrimAndCacheClearing() throws Exception {
        // 110 MB in the cache folder when the process starts: the disk cache index is built from it
        File[] big = new File[11];
        for (int i = 0; i < big.length; i++)
            try (RandomAccessFile f = new RandomAccessFile(big[i] = new File(app.getCacheDir(), "big" + i), "rw")) {
                // 10 << 20 is 10 × 1,048,576 = 10,485,760 bytes, so the eleven files hold 110 MB.
                f.setLength(10 << 20);
            }
        // With the singleton and its path list cleared, the next use rebuilds the index from the
        // folder, as a new process would.
        setStatic(DiskCache.class, "instance", null);
        setStatic(DiskCache.class, "filePaths", null);
        // Speed 0 keeps the grid from skipping its first loading pass.
        InflikrApp.setScrollSpeed(0);
        InflikrActivity main = main();

        List<Object[]> cached = new ArrayList<Object[]>();
        assertTrue(Start.waitFor(() -> {
            // the grid's delayed loading passes run as time goes by
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (int i = 0; i < main.getStreamAdapter().getCount(); i++)
                for (ImageSize s : ImageSize.values()) {
                    // Keys are size name, "_photo_", photo id; every size of every row is probed.
                    String key = s + "_photo_" + main.getStreamAdapter().getPhoto(i).getId();
                    LoadResult r = InflikrSingleImageView.getCache().get(key, false, false);
                    if (r != null)
                        cached.add(new Object[] { key, r });
                }
            return !cached.isEmpty();
        }, 30000));
        // Each entry found before must now return a different object or null.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        for (Object[] c : cached)
            assertNotSame(c[1], InflikrSingleImageView.getCache().get((String) c[0], false, false));

        // above 100 MB, 20 MB are evicted
        assertTrue(Start.waitFor(() -> Arrays.stream(big).filter(File::exists).count() <= 9, 30000));

        // signing out resets the photo cache
        String id = main.getStreamAdapter().getPhoto(0).getId();
        // Waiting until the photo is cached means the null after disconnect shows a reset, not a
        // photo that was never cached.
        assertTrue(Start.waitFor(() -> PhotoCache.getInstance().getPhoto(id) != null, 30000));
        InflikrApp.disconnect();
        assertNull(PhotoCache.getInstance().getPhoto(id));
    }

    @Test
    public void newerProductionVersionShowsTheUpdateDialog() throws Exception {
        // the installed versionCode is 1
        StandIn.config("i_prod", 2);
        start(() -> RemoteConfig.getProdVersion() == 2);
        // Runs tasks posted up to 5 s ahead on the main looper, which is where the dialog is
        // shown.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Null when no dialog was shown, and the next line then fails with a NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.updateAvailable), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void firstRunTipsShowOnce() throws Exception {
        InflikrActivity main = main();
        assertEquals(1, toasts(R.string.tipSwipe));
        // The default true is read back only if the flag was never written, so false proves the
        // first launch wrote it.
        assertFalse(InflikrApp.preferences.getBoolean("firstLaunch.menu", true));
        // the next launch shows no tip
        setStatic(InflikrApp.class, "launched", false);
        main = main();
        assertEquals(1, toasts(R.string.tipSwipe));

        // back from Muzei's install page, the first opening of Muzei asks to choose the source
        InflikrApp.onMuzeiInstallOpened();
        install("net.nurik.roman.muzei");
        // Opened twice, each time followed by an idle; the choose-source toast must come once and
        // the installed flag end false.
        InflikrMuzeiSettings.openMuzei(main);
        ShadowLooper.idleMainLooper();
        InflikrMuzeiSettings.openMuzei(main);
        ShadowLooper.idleMainLooper();
        assertEquals(1, toasts(R.string.muzeiChooseSource));
        assertFalse(InflikrApp.preferences.getBoolean("muzei.installed", true));
    }
}
