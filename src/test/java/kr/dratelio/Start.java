package kr.dratelio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.view.InflikrSingleImageView;
import standin.StandIn;

/**
 * The start: does the host's part under Robolectric. Boots InflikrApplication from the manifest, opens the splash,
 * taps Skip and shows the main screen with the Explore photos of the photo-service stand-in.
 * Saves target/splash.png and target/main.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Runs after every test, so work a test started cannot post into the next test's application.
     */
    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void start() throws Exception {
        host();
        // setup() takes the splash through create, start and resume and makes its window visible,
        // so it can be drawn at once.
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        snap(splash, "target/splash.png");
        // Under Robolectric the click only records the Intent it would start; the main screen is
        // then built from that Intent by hand.
        splash.findViewById(R.id.skipFlickr).performClick();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        InflikrActivity main = Robolectric.buildActivity(InflikrActivity.class, next).setup().get();
        // Rows in the adapter mean the Explore list has come back. The result is not asserted, so
        // a timeout shows up later as an empty screen.
        waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 20000);
        main.closeDrawer();
        View drawer = main.findViewById(R.id.drawerLayout);
        // The condition is always false, so this runs the full 5 s, calling computeScroll every 50
        // ms to step the closing drawer.
        waitFor(() -> { drawer.computeScroll(); return false; }, 5000);
        // time passes as on a device: the download monitor hides half a second after the grid's loads
        View monitor = main.findViewById(R.id.downloadMonitor);
        // Each step moves the main looper's clock on by 100 ms, so delayed messages such as the
        // monitor's half-second hide come due. The wall-clock cap is 10 s.
        waitFor(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return monitor.getVisibility() == View.GONE; }, 10000);
        snap(main, "target/main.png");
        System.out.println("Main screen shows " + main.getStreamAdapter().getCount() + " rows of Explore photos");
    }

    /**
     * The host's part: the photo-service stand-in on this machine, and media players that answer like a device's
     * (an idle player reports no duration instead of failing).
     */
    public static void host() throws Exception {
        // Native graphics set themselves up on the first file decode, which overflows the stack of an app pool
        // thread: do it here, on this thread, first.
        try {
            // An empty temp file is enough. The decode yields no bitmap, but the native set-up has
            // already run.
            BitmapFactory.decodeFile(File.createTempFile("warm", ".jpg").getPath());
        } catch (RuntimeException e) {
            // only the set-up is wanted
        }
        StandIn.start();
        // Every source reports duration 0 and no preparation delay, so a player prepares whatever
        // the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        // Each new player already holds a data source, so it is never left in the idle state,
        // where a duration query fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("none")));
    }

    /** The app keeps its preferences and user in statics: read them afresh, signed out, as on a fresh install. */
    public static void freshInstall(Application app) {
        // Cleared first, so refresh reads this application's preferences and not those a previous
        // test left in the static.
        InflikrApp.preferences = null;
        InflikrApp.setContext(app);
        InflikrApp.refresh(app);
    }

    /**
     * The shared tear-down: waits until no app code runs on another thread (image, list and icon loads, beacons) and
     * runs what that work posts to the main looper, while this test's app still exists, so none of it posts into the
     * next test.
     */
    public static void settle() throws InterruptedException {
        // The cap is 30 s. After that, settle stops waiting and only prints the threads still
        // busy.
        long end = System.currentTimeMillis() + 30000;
        // Four quiet checks in a row, 50 ms apart (about 200 ms), count as settled. Any busy check
        // sets the count back to 0.
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Idling before each look lets posted results run, and any work they start is seen by
            // the same check.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            quiet = appThreads().isEmpty() ? quiet + 1 : 0;
        }
        if (!appThreads().isEmpty())
            System.out.println("Still running app code after the test: " + appThreads());
    }

    /** The other threads that are running (or waiting for a lock in) the app's code. */
    static List<String> appThreads() {
        List<String> busy = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = t.getKey().getState();
            // Waiting or sleeping pool threads are not busy. A thread counts only if it is
            // RUNNABLE or BLOCKED with an app frame somewhere on its stack.
            if (t.getKey() != Thread.currentThread() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("kr.dratelio.")))
                busy.add(t.getKey().getName());
        }
        return busy;
    }

    /** Runs the main looper (and waits for the app's background threads) until the condition holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs only the messages due now. Delayed messages need the looper's clock
            // moved, which is why some callers idle for a time inside the condition.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The cells under this view that hold a photo, in layout order. */
    public static List<InflikrSingleImageView> cells(View v) {
        List<InflikrSingleImageView> found = new ArrayList<>();
        // A cell without a photo is left out, but its children are still searched.
        if (v instanceof InflikrSingleImageView && ((InflikrSingleImageView) v).getPhoto() != null)
            found.add((InflikrSingleImageView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found.addAll(cells(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    /** The texts of the toasts the app showed so far (its toasts carry their own view). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Only toasts built on a view holding R.id.toast as a TextView are counted; plain text
        // toasts are skipped.
        for (Toast t : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (t.getView() != null && t.getView().findViewById(R.id.toast) instanceof TextView)
                texts.add(String.valueOf(((TextView) t.getView().findViewById(R.id.toast)).getText()));
        return texts;
    }

    /** The text of the last toast the app showed. */
    public static String toast() {
        List<String> texts = toasts();
        // Null when the app has shown no toast yet.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Measures and lays out the whole window at the screen's size. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The display's size is used, not any earlier layout, so a window never laid out gets full
        // size too.
        int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /**
     * Lays the window out first. createBitmap throws on a zero width or height, which is what an
     * unmeasured decor view has.
     */
    public static void snap(Activity activity, String file) throws Exception {
        layout(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
