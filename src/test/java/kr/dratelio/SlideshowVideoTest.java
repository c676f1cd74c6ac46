/*
 * Exercises the slideshow, video playback, AirPlay and Cast from the main screen under Robolectric
 * with native graphics. Tests open the main screen through main(), grant Pro through the billing
 * store with pro() where needed, and reach a feature by dragging a grid cell or the lightbox photo
 * onto a drop target, or by tapping through the detail controls and menus. Results are read from
 * toasts, the lightbox's current photo, the video container's MediaPlayer and its shadow, and the
 * requests an AirPlayDevice records. Time is driven explicitly: idle, idleUntil and until step the
 * main looper's clock in 100 ms slices, while Start.waitFor drains it and sleeps between checks.
 * setUp starts from a fresh install with nothing owned; tearDown settles app threads and stops any
 * AirPlay device a test started.
 */
package kr.dratelio;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.billing.store.BillingStore;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;
import standin.AirPlayDevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Slideshow, video, AirPlay and Cast, from the main screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowVideoTest {
    /**
     * Set only by the AirPlay tests; tearDown stops it when present.
     */
    AirPlayDevice device;

    @Before
    public void setUp() throws Exception {
        // Must run before the provider below, which replaces the zero-duration one it installs;
        // the none source its create listener gives every new player still reports 0 ms.
        Start.host();
        // a stream (only the seed's video 9006 is played here) lasts 42 s; the device's player reads that from it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource("none")) ? 0 : 42000, 0));
        // app statics outlive a test: a fresh install, where nobody is Pro until a test buys it
        Start.freshInstall(RuntimeEnvironment.getApplication());
        // Ownership is kept statically in the billing store, so a Pro bought by an earlier test
        // would otherwise carry over.
        BillingStore.clearOwnedForTest();
    }

    @After
    public void tearDown() throws Exception {
        Start.settle();
        // Null in every test that did not start a device.
        if (device != null)
            device.stop();
    }

    // ---- slideshow (Pro) ----

    @Test
    public void slideshowAdvancesAtTheSettingAndADoubleTapStopsIt() throws Exception {
        InflikrActivity main = main();
        pro(main);
        // Durations are stored as millisecond strings; 10000 appears as 10s per photo in the start
        // toast checked below.
        InflikrApp.getSettings().edit().putString("flickr_slideshow_duration", "10000").commit();
        InflikrSingleImageView pv = dragCell(main, SLIDESHOW);
        // Taken right after the drop: the steps below are timed from this uptime.
        long started = SystemClock.uptimeMillis();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        // Ids of the dropped photo and the one after it, read before the slideshow moves.
        String first = pv.getPhoto().getId(), next = pv.getPhoto().getNext().getId();
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Starting slideshow, 10s per photo"), 5000));
        // the slideshow counts from the drop (the lightbox opening on it moves the looper's clock as well)
        idleUntil(started + 9000);
        // At 9 s the first photo is still shown; at 10 s the first step has moved to its next, and
        // ten more seconds bring another step.
        assertEquals(first, lb.getPhoto().getId());
        idleUntil(started + 10000);
        String second = lb.getPhoto().getId();
        assertEquals(next, second);
        idle(10);
        assertNotEquals(second, lb.getPhoto().getId());

        // The first tap only tells how to stop the slideshow; the second one stops it.
        tap(lb);
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Tap to stop the slideshow"), 5000));
        tap(lb);
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Slideshow stopped"), 5000));
        String stopped = lb.getPhoto().getId();
        // 30 s is three 10 s periods, so an unchanged photo shows no step is still scheduled.
        idle(30);
        assertEquals(stopped, lb.getPhoto().getId());
    }

    @Test
    public void slideshowNeedsProAndASecondStartRestartsItOnce() throws Exception {
        InflikrActivity main = main();
        InflikrApp.getSettings().edit().putString("flickr_slideshow_duration", "5000").commit();
        // Without Pro the drop only shows the Pro toast, and 20 s later no lightbox is open.
        dragCell(main, SLIDESHOW);
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        assertTrue(Start.waitFor(() -> Start.toasts().contains("The slideshow is a Pro feature"), 5000));
        idle(20);
        assertFalse(lb.isShowing());

        pro(main);
        dragCell(main, SLIDESHOW);
        // The lightbox must be showing and settled at the top before the second drop; until lets
        // its animation time pass.
        assertTrue(until(() -> lb.isShowing() && lb.getY() == 0, 10));
        // a second start while it runs: holding the photo (a long press) stops it, the drop starts it again
        String next = lb.getPhoto().getNext().getId();
        // Dragging the lightbox photo onto Slideshow again restarts it; the uptime right after
        // marks the new start.
        DownloadTest.drag(main, lb, SLIDESHOW);
        long restarted = SystemClock.uptimeMillis();
        // The stop toast is there as soon as the drag returns; the second start toast is waited
        // for.
        assertTrue(Start.toasts().contains("Slideshow stopped"));
        assertTrue(Start.waitFor(() -> Start.toasts().stream().filter(t -> t.startsWith("Starting")).count() > 1, 5000));
        // Exactly two start toasts, one per drop, both at 5 s.
        assertEquals(List.of("Starting slideshow, 5s per photo", "Starting slideshow, 5s per photo"), Start.toasts().stream().filter(t -> t.startsWith("Starting")).collect(java.util.stream.Collectors.toList()));
        // one step per period, not two: the first start's step is gone
        idleUntil(restarted + 5000);
        // next was read before the restart, so one step in the first period lands exactly on it.
        assertEquals(next, lb.getPhoto().getId());
    }

    // ---- video (Pro) ----

    @Test
    public void videoPlaysFromItsSizesUrlAndTheControllerActsOnIt() throws Exception {
        InflikrActivity main = main();
        pro(main);
        // Leaves the lightbox on video 9006 with the photo detail controls showing.
        InflikrLightboxView lb = openVideo(main);
        View controls = main.findViewById(R.id.photoDetail);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());

        // The pause button toggles: this tap starts playback, the one at the end pauses it.
        controls.findViewById(R.id.pause).performClick();
        android.media.MediaPlayer player = mediaPlayer(main);
        // Playback is waited for while the looper runs, for up to 20 s.
        assertTrue(Start.waitFor(player::isPlaying, 20000));
        String url = lb.getPhoto().getVideoUrl();
        assertTrue(url, url.contains("/9006/play/"));
        // The player got exactly the video URL the photo reports.
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        // Three seconds of looper time move the shadow player to about 3000 ms; positions are
        // checked within 300 ms.
        idle(3);
        int at = player.getCurrentPosition();
        assertEquals(3000, at, 300);
        // Fast-forward jumps 15 s and rewind 5 s: about 3000 goes to 18000, then back to 13000.
        click(controls.findViewById(R.id.ffwd));
        assertEquals(at + 15000, player.getCurrentPosition(), 300);
        at = player.getCurrentPosition();
        click(controls.findViewById(R.id.rew));
        assertEquals(at - 5000, player.getCurrentPosition(), 300);
        SeekBar bar = (SeekBar) controls.findViewById(R.id.mediacontroller_progress);
        // The seek bar is driven through its listener as a finger drag would: start, progress 500,
        // stop; with the 42 s duration from setUp, 500 must land at the middle, 21000 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 500, true);
        drag.onStopTrackingTouch(bar);
        // Runs what the stop-tracking handler posted before the position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(21000, player.getCurrentPosition(), 300);
        controls.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void closingTheScreenReleasesThePlayer() throws Exception {
        // The controller is kept so the screen can be taken through pause, stop and destroy.
        ActivityController<InflikrActivity> screen = Robolectric.buildActivity(InflikrActivity.class).setup();
        InflikrActivity main = screen.get();
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 20000));
        main.closeDrawer();
        pro(main);
        openVideo(main);
        main.findViewById(R.id.photoDetail).findViewById(R.id.pause).performClick();
        android.media.MediaPlayer player = mediaPlayer(main);
        assertTrue(Start.waitFor(player::isPlaying, 20000));
        // Destroying the screen must release the player, leaving its shadow in the END state.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void videoWithoutProOnlyShowsTheProPrompt() throws Exception {
        InflikrActivity main = main();
        openVideo(main);
        // Without Pro the play tap only toasts; five seconds later the player is still idle on the
        // none source the create listener set in Start.host.
        main.findViewById(R.id.photoDetail).findViewById(R.id.pause).performClick();
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Video playback is a Pro feature"), 5000));
        idle(5);
        assertFalse(mediaPlayer(main).isPlaying());
        assertEquals(DataSource.toDataSource("none"), shadowOf(mediaPlayer(main)).getDataSource());
    }

    // ---- AirPlay ----

    @Test
    public void airPlayPushesThePhotoAndTheNextOneAndStops() throws Exception {
        // Wi-Fi is reported as joined before the drop, so the AirPlay action gets past its network
        // check.
        wifi(true);
        // No password, so photos can be pushed; the device records each request line in calls and
        // each shown photo in shown.
        device = AirPlayDevice.start("Living room", null);
        InflikrActivity main = main();
        InflikrSingleImageView pv = dragCell(main, AIRPLAY);
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        String first = pv.getPhoto().getId();
        // Device discovery can take a while, hence the 30 s wait for the picker dialog.
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        assertEquals("Pick a device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pick(device);
        assertTrue(Start.waitFor(() -> device.shown.size() > 0, 30000));
        // The first push is the dragged photo, sent with a positive width.
        assertEquals(first, device.shown.get(0).assetKey());
        assertTrue(device.shown.get(0).width() > 0);
        // /reverse is sent from its own pool, so it may reach the device before or after the photo
        assertTrue(Start.waitFor(() -> device.calls.size() >= 4, 30000));
        List<String> calls = new ArrayList<>(device.calls);
        // The two GETs come first and in order; the next two are compared as a set.
        assertEquals(List.of("GET /server-info", "GET /slideshow-features"), calls.subList(0, 2));
        assertEquals(Set.of("POST /reverse", "PUT /photo"), Set.copyOf(calls.subList(2, 4)));

        // A swipe moves the lightbox to another photo, which must be pushed with the SlideLeft
        // transition.
        swipeLeft(lb);
        String second = lb.getPhoto().getId();
        assertNotEquals(first, second);
        assertTrue(Start.waitFor(() -> device.shown.stream().anyMatch(s -> s.assetKey().equals(second)), 30000));
        assertEquals("SlideLeft", device.shown.stream().filter(s -> s.assetKey().equals(second)).findFirst().get().transition());

        // Back must end the session with POST /stop; until lets looper time pass while it is
        // checked for up to 30 s.
        main.onBackPressed();
        assertTrue(until(() -> device.calls.contains("POST /stop"), 30));
    }

    @Test
    public void airPlayTellsOfNoWifiNoDeviceAndAPassword() throws Exception {
        InflikrActivity main = main();
        // Wi-Fi is reported as not joined only after the main screen is up, so this drop stops at
        // the Wi-Fi check.
        wifi(false);
        dragCell(main, AIRPLAY);
        assertTrue(Start.waitFor(() -> Start.toasts().contains("AirPlay needs Wi-Fi"), 30000));

        // the lightbox shows the cell's photo now: its photo is dragged from there
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        wifi(true);
        DownloadTest.drag(main, lb, AIRPLAY);
        // Joined now, but this test has started no device yet, so discovery finds none to offer.
        assertTrue(Start.waitFor(() -> Start.toasts().contains("No AirPlay device found"), 30000));

        // A device with a password is offered in the picker, but picking it only toasts and
        // nothing is shown on it.
        device = AirPlayDevice.start("Bedroom", "secret");
        DownloadTest.drag(main, lb, AIRPLAY);
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        pick(device);
        assertTrue(Start.waitFor(() -> Start.toasts().contains("Password-protected AirPlay devices are not supported"), 30000));
        assertTrue(device.shown.isEmpty());
    }

    // ---- Cast ----

    @Test
    public void moreMenuOffersCastWithARouteSelectorForTheApp() throws Exception {
        InflikrActivity main = main();
        open(main, null);
        // The More button of the photo detail opens a popup menu; the latest shown popup is read
        // back through its shadow.
        main.findViewById(R.id.photoDetail).findViewById(R.id.detailsMore).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        android.view.MenuItem cast = menu.getMenu().findItem(R.id.route_provider);
        assertEquals("Cast to device", cast.getTitle().toString());
        // The action provider's route selector and its control categories are private, so both are
        // read by reflection.
        Object selector = field(cast.getActionProvider(), "routeSelector");
        assertEquals(List.of("com.google.android.gms.cast.CATEGORY_CAST/YOUR_CAST_APP_ID"), field(selector, "controlCategories"));
    }

    // ---- helpers ----

    /** Drop targets of a photo while Dropbox is not connected: Download, Share, Slideshow / AirPlay. */
    static final int SLIDESHOW = 2, AIRPLAY = 3;

    /** Drags the first grid cell that shows its photo onto the drop target's action. */
    static InflikrSingleImageView dragCell(InflikrActivity main, int action) throws Exception {
        // The grid fills as its loads finish, so a cell with a photo is waited for before it is
        // taken and dragged.
        assertTrue(Start.waitFor(() -> DownloadTest.cell(main.getStreamView()) != null, 20000));
        InflikrSingleImageView pv = DownloadTest.cell(main.getStreamView());
        DownloadTest.drag(main, pv, action);
        return pv;
    }

    static InflikrActivity main() throws Exception {
        InflikrActivity main = Robolectric.buildActivity(InflikrActivity.class).setup().get();
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 20000));
        main.closeDrawer();
        View drawer = main.findViewById(R.id.drawerLayout);
        // The condition is always false, so this just steps the drawer's closing animation for the
        // full 2 s; the result is ignored.
        Start.waitFor(() -> { drawer.computeScroll(); return false; }, 2000);
        return main;
    }

    /** Pro the way a user who owns it gets it: the store owns the item, and Go Pro finds it already bought. */
    static void pro(InflikrActivity main) throws Exception {
        // The store owns the item first, so purchase() finds it already bought; isPro is then
        // polled for up to 5 s while the looper runs.
        BillingStore.setOwnedForTest("inflikr_pro", "Purchased from left drawer");
        main.purchase("inflikr_pro");
        assertTrue(Start.waitFor(() -> InflikrApp.isPro(main, null), 5000));
    }

    /** Taps the grid cell of the photo (or the first one) and waits for the lightbox. */
    static InflikrSingleImageView open(InflikrActivity main, String id) throws Exception {
        // Searches the whole window, not only the stream view, so cells in search results are
        // found too.
        View root = main.getWindow().getDecorView();
        assertTrue(Start.waitFor(() -> cell(root, id) != null, 20000));
        InflikrSingleImageView pv = cell(root, id);
        pv.performClick();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        // The photo is compared by identity, so the lightbox must show the very object of the
        // tapped cell.
        assertTrue(Start.waitFor(() -> lb.isShowing() && lb.getPhoto() == pv.getPhoto(), 10000));
        return pv;
    }

    /** Search › Video tab: "midsummer" finds the seed's video 9006; its cell opens the lightbox. */
    static InflikrLightboxView openVideo(InflikrActivity main) throws Exception {
        TextView field = main.getActionBarView().getSearchField();
        main.findViewById(R.id.videoTab).performClick();
        field.setText("midsummer");
        // Submitting with the search editor action runs the query as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        open(main, "9006");
        return InflikrLightboxView.getInstance();
    }

    static android.media.MediaPlayer mediaPlayer(InflikrActivity main) throws Exception {
        // The player is the video container's private mediaPlayer field.
        return (android.media.MediaPlayer) field(main.findViewById(R.id.videoContainer), "mediaPlayer");
    }

    static InflikrSingleImageView cell(View v, String id) {
        // A null id matches any cell, so open(main, null) takes the first one in layout order.
        return Start.cells(v).stream().filter(c -> id == null || id.equals(c.getPhoto().getId())).findFirst().orElse(null);
    }

    /** Lets time pass on the main looper (animations run) until the condition holds, for at most the given real seconds. */
    static boolean until(java.util.function.BooleanSupplier done, int seconds) throws Exception {
        // Real time bounds the loop; each pass advances the looper clock by 100 ms and then sleeps
        // 50 ms so background threads can post their results.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the main looper's clock run up to the given uptime. */
    static void idleUntil(long uptime) {
        // Steps of 100 ms may end up to 99 ms past the target, e.g. 950 ms short ends 50 ms beyond
        // it.
        while (SystemClock.uptimeMillis() < uptime)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lets the given seconds pass on the main looper. */
    static void idle(int seconds) throws Exception {
        // Ten 100 ms slices per second: idle(30) runs 300 slices, 30 s of looper time.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static void click(View v) {
        v.performClick();
        // Runs what the click posted, so its effect on the player is visible right after.
        ShadowLooper.idleMainLooper();
    }

    static void tap(View v) {
        // Down and up at the view's centre, 50 ms apart in event time.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger swipe from right to left across the lightbox. */
    static void swipeLeft(View v) {
        // Six moves of a tenth of the width each, 10 ms apart: on a 1000 px view x goes 800, 700,
        // 600 and so on to 200, then up at 200 after 70 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.8f, y, 0));
        for (int i = 1; i <= 6; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() * (0.8f - i * 0.1f), y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, v.getWidth() * 0.2f, y, 0));
    }

    /** Wi-Fi as the phone reports it: joined (with this machine's loopback as its address) or not. */
    static void wifi(boolean joined) throws Exception {
        System.setProperty("net.mdns.interface", "127.0.0.1"); // mDNS of this JVM stays on this machine
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Not joined clears both the BSSID and the address.
        shadowOf(info).setBSSID(joined ? "02:1a:11:f0:00:01" : null);
        shadowOf(info).setInetAddress(joined ? InetAddress.getByName("127.0.0.1") : null);
        // The info is set on the shadow of the application's Wi-Fi service, which the app's
        // getSystemService call returns.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Taps the device in the "Pick a device" list (other runs on this machine may announce theirs too). */
    static void pick(AirPlayDevice device) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rows are matched by their toString against the device name; the test fails when no row
        // matches.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (device.name().equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        fail(device.name() + " is not offered");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
