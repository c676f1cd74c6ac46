package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.billing.store.BillingStore;
import kr.dratelio.gcm.InflikrGcmIntentService;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrLoadingOverlayView;
import standin.StandIn;

/** Pro purchase, the rating and share prompts, the activity stream. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /**
     * Static so the static helpers can reach it. It holds the last main screen built by signIn or
     * restart, and restart tears that one down.
     */
    static ActivityController<InflikrActivity> controller;
    Application app;

    @After
    public void tearDown() throws Exception {
        Start.settle();
    }

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        freshInstall(app);
    }

    /** The app keeps its state in statics: each test starts as a fresh install in a new process, unpaid. */
    static void freshInstall(Application app) throws Exception {
        Start.freshInstall(app);
        // Tests assert exact counts of hits and new activities, so nothing may carry over from an
        // earlier test in the same JVM.
        InflikrApp.setNewActivityCount(0);
        BillingStore.clearOwnedForTest();
        // Connection result 0 is what the other tests expect; failedBillingSetupHidesTheProEntries
        // sets 3 to make setup fail.
        BillingStore.setConnectionForTest(0);
        EasyTracker.getTracker().hits.clear();
        // the loading overlay is found again on this test's main screen
        Field overlay = InflikrLoadingOverlayView.class.getDeclaredField("instance");
        overlay.setAccessible(true);
        overlay.set(null, null);
    }

    /** Connect on the splash, the browser's round trip to the service, and the callback to the main screen. */
    static InflikrActivity signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(InflikrSplashActivity.class).setup().get().findViewById(R.id.connectFlickr).performClick();
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        // The sign-in URL is the data of the browser intent the splash started.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(app).getNextStartedActivity().getDataString()).openConnection();
        // The Location header of the unfollowed redirect is the callback URI; following it would
        // load the target instead.
        c.setInstanceFollowRedirects(false);
        controller = Robolectric.buildActivity(InflikrActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))).setup();
        InflikrActivity main = controller.get();
        // Both must hold: the user is known and the stream has an adapter.
        assertTrue(Start.waitFor(() -> InflikrApp.getUser() != null && main.getStreamAdapter() != null, 30000));
        return main;
    }

    /** The app's process ends and starts again, signed in: the app's statics start empty, its preferences stay. */
    static InflikrActivity restart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The old screen runs its end of life before the statics are emptied, as when the process
        // is left.
        controller.pause().stop().destroy();
        // Final statics are skipped: Field.set throws IllegalAccessException on a static final
        // field, even after setAccessible.
        for (Field f : InflikrApp.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                // Only boolean and int get a primitive default; any other primitive type would get
                // null, and set would throw IllegalArgumentException.
                f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
            }
        // Re-runs the application's start against the emptied statics, with the stored preferences
        // still in place.
        app.onCreate();
        // signed in, the splash opens the main screen by itself
        Robolectric.buildActivity(InflikrSplashActivity.class).setup();
        // Lets the splash's posted start of the main screen run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        controller = Robolectric.buildActivity(InflikrActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** The left drawer's entries as the user sees them when opening it. */
    static List<String> menu(InflikrActivity main) {
        main.openLeftDrawer();
        ListView list = main.findViewById(R.id.leftDrawer);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are kept as shown, markup included, e.g. "<b>Activity (1 new)</b>".
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    static void tap(InflikrActivity main, String entry) throws InterruptedException {
        int pos = menu(main).indexOf(entry);
        // On a miss, the message lists the entries that were offered.
        assertTrue(entry + " in " + menu(main), pos >= 0);
        ListView list = main.findViewById(R.id.leftDrawer);
        // A fresh row (null convertView) and performItemClick reach the drawer's click listener as
        // a real tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        // The condition never holds, so this waits the full 300 ms for the tap's effects.
        Start.waitFor(() -> false, 300);
    }

    static int hits(String text) {
        int n = 0;
        // Iterates a copy so hits added meanwhile by other threads do not disturb the loop.
        for (String hit : new ArrayList<String>(EasyTracker.getTracker().hits)) {
            // Substring match: every hit containing the text counts once.
            n += hit.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** Lets the screen draw its frames (the main looper's clock moves) until the condition holds. */
    static boolean frames(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Each round spends 20 ms of the budget: 16 ms of main-looper time, about one frame, plus
        // 4 ms of real sleep for background threads. For example, 20000 ms allows up to 1000
        // rounds.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(4);
        }
        // Checked once more, so a condition met in the last round still counts.
        return done.getAsBoolean();
    }

    /** A push message as GCM delivers it: the app's receiver hands it to its intent service. */
    static void push(String key, String value) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as an ordered broadcast with the app's package as its category, with no permission
        // required.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("kr.dratelio").putExtra(key, value), null);
        Start.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its command is run here.
        Robolectric.buildIntentService(InflikrGcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void goProIsNotPaidUntilTheStoreOwnsIt() throws Exception {
        InflikrActivity main = signIn();
        List<String> menu = menu(main);
        assertTrue(menu.toString(), menu.contains("Go Pro") && menu.contains("Settings (Pro only)") && menu.contains("Activity (Pro only)"));
        assertFalse(menu.contains("Settings"));
        // Taken before the purchase attempts, to prove the cancellations add no toast.
        int shown = Start.toasts().size();

        // the store does not take a payment: the purchase ends as cancelled, which is only logged
        tap(main, "Go Pro");
        assertTrue(Start.waitFor(() -> hits("gopro.cancelled") == 1, 5000));
        // the same from the Pro popup of the photo details
        main.findViewById(R.id.proTeaser).performClick();
        // The first child of the Pro popup is its buy button.
        View buy = ((android.view.ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals("Go Pro", ((TextView) buy).getText().toString());
        buy.performClick();
        assertTrue(Start.waitFor(() -> hits("gopro.cancelled") == 2, 5000));
        assertEquals(shown, Start.toasts().size());
        assertFalse(InflikrApp.isPro(main, null));
        assertTrue(menu(main).contains("Go Pro"));

        // once the store owns the item, "already owned" welcomes and the drawer turns Pro
        BillingStore.setOwnedForTest("inflikr_pro", "Purchased from left drawer");
        tap(main, "Go Pro");
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Welcome, Pro user!"), 5000));
        menu = menu(main);
        assertTrue(menu.toString(), menu.contains("Settings") && menu.contains("Activity"));
        assertFalse(menu.contains("Go Pro") || menu.contains("Settings (Pro only)") || menu.contains("Activity (Pro only)"));

        // a new process keeps Pro while the store owns it
        StandIn.config("b_removeinvalidpro", true);
        InflikrActivity next = restart();
        // Hits are cleared only in setUp, so this count covers the whole test, both processes
        // included.
        assertTrue(Start.waitFor(() -> hits("inflikr/user/pro/") == 2, 5000));
        assertTrue(menu(next).contains("Settings"));
        // once the store no longer owns it, the next start removes Pro
        BillingStore.clearOwnedForTest();
        InflikrActivity last = restart();
        assertTrue(Start.waitFor(() -> Start.toasts().contains(app.getString(R.string.invalidPro)), 5000));
        assertTrue(menu(last).contains("Go Pro"));
    }

    @Test
    public void failedBillingSetupHidesTheProEntries() throws Exception {
        // With connection result 3, billing setup fails and the helper ends as null.
        BillingStore.setConnectionForTest(3);
        // An empty intent: no sign-in callback.
        InflikrActivity main = Robolectric.buildActivity(InflikrActivity.class, new Intent()).setup().get();
        assertTrue(Start.waitFor(() -> main.getBillingHelper() == null, 5000));
        List<String> menu = menu(main);
        assertFalse(menu.toString(), menu.contains("Go Pro") || menu.contains("Settings (Pro only)"));
    }

    /** The Twitter and Google+ apps, as installed packages. */
    void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void rateTweetAndPlusPromptsAfterEnoughLaunches() throws Exception {
        // Launch count 21 is enough launches for the prompts in this test.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 21).commit();
        install("com.twitter.android", "com.google.android.apps.plus");
        InflikrActivity main = signIn();
        // Before the push, the rating entry is not offered.
        assertFalse(menu(main).contains("Rate the app"));
        // the rating is switched on by a push
        push("ratingActivated", "true");
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Enjoying Inflikr? Please rate it"), 5000));
        assertTrue(menu(main).toString(), menu(main).containsAll(List.of("Rate the app", "Tweet about the app", "Share on Google+")));

        tap(main, "Tweet about the app");
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(RemoteConfig.getTweetText(), tweet.getStringExtra(Intent.EXTRA_TEXT));
        tap(main, "Rate the app");
        // Rating opens the store listing of the app's own package.
        assertEquals("market://details?id=kr.dratelio", shadowOf(app).getNextStartedActivity().getDataString());
        tap(main, "Share on Google+");
        assertEquals("com.google.android.apps.plus", shadowOf(app).getNextStartedActivity().getPackage());
        List<String> menu = menu(main);
        // Once each entry has been used, it is no longer offered.
        assertFalse(menu.toString(), menu.contains("Rate the app") || menu.contains("Tweet about the app") || menu.contains("Share on Google+"));
    }

    @Test
    public void shareAppThatCannotTakeTheShareGivesItsMessage() throws Exception {
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 21).commit();
        install("com.twitter.android", "com.google.android.apps.plus");
        InflikrActivity main = signIn();
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException.
        // The installed packages declare no activities, so both shares fail.
        shadowOf(app).checkActivities(true);
        tap(main, "Tweet about the app");
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Could not open Twitter"), 5000));
        tap(main, "Share on Google+");
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Could not open Google+"), 5000));
        // not shared, so still offered
        assertTrue(menu(main).containsAll(List.of("Tweet about the app", "Share on Google+")));
    }

    @Test
    public void activityStreamOfMyPhotos() throws Exception {
        InflikrActivity main = signIn();
        // the server's push lets the stream reload at each start (the default waits 120 minutes)
        push("config", "{\"i_actifity_refresh\":0}");
        assertTrue(Start.waitFor(() -> RemoteConfig.getActivityRefreshInterval() == 0, 5000));
        // without Pro the entry offers the purchase
        tap(main, "Activity (Pro only)");
        // Exactly one cancellation: tracker hits start empty in every test.
        assertTrue(Start.waitFor(() -> hits("gopro.cancelled") == 1, 5000));
        BillingStore.setOwnedForTest("inflikr_pro", "Purchased from left drawer");
        // With the store owning the item, this tap turns the user Pro.
        tap(main, "Go Pro");

        tap(main, "Activity");
        AbsListView rows = main.getActivityView();
        // Waits with frames rather than a plain wait, so the list lays out its rows; two children
        // are needed for the two rows checked below.
        assertTrue(frames(() -> rows.isShown() && rows.getChildCount() > 1, 30000));
        // the newest first: petrichor's comment on 9006, then quietbird's fave on it
        assertEquals("by petrichor", ((TextView) rows.getChildAt(0).findViewById(R.id.owner)).getText().toString());
        assertEquals("C", ((TextView) rows.getChildAt(0).findViewById(R.id.icon)).getText().toString());
        assertEquals("by quietbird", ((TextView) rows.getChildAt(1).findViewById(R.id.owner)).getText().toString());
        assertEquals("!", ((TextView) rows.getChildAt(1).findViewById(R.id.icon)).getText().toString());
        rows.getChildAt(1).performClick();
        assertTrue(Start.waitFor(() -> InflikrLightboxView.getInstance().isShowing(), 5000));
        assertEquals("9006", InflikrLightboxView.getInstance().getPhoto().getId());
        main.onBackPressed();

        // petrichor faves another photo; back in the app the menu counts it
        StandIn.fave("10003@N03", "9002");
        // Leaving and returning to the screen is what makes the stream reload.
        controller.pause().resume();
        assertTrue(Start.waitFor(() -> InflikrApp.getNewActivityCount() == 1, 30000));
        tap(main, "<b>Activity (1 new)</b>");
        assertTrue(Start.waitFor(() -> rows.getAdapter().getCount() == 8, 30000));
        // After viewing, the entry loses its count.
        assertTrue(menu(main).contains("Activity"));
    }
}
