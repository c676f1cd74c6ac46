/*
 * Drives the Muzei art source and its settings screen under Robolectric as the Muzei host and
 * Android would. Intents reach the source through send, which runs startCommand and then waits for
 * the source's own looper to empty. The last PUBLISH_STATE intent addressed to HOST is parsed into
 * the shared state field. Tests check that state against the seed.json resource, along with the
 * alarm for the next update, the offered user commands and the preferences the settings screen
 * writes. The settings helpers run in the order connect, pick, suggest, because the spinner and
 * the name picker only have data after sign-in has filled the photo database.
 */
package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;
import com.googlecode.lantevel.photos.Photo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache.PhotoDbHelper;
import kr.dratelio.muzei.InflikrMuzeiArtSource;
import kr.dratelio.muzei.InflikrMuzeiSettings;

/** Issue 14: the Muzei art source (driven as the Muzei host drives it) and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MuzeiTest {
    /**
     * The subscriber named when subscribing; send keeps only PUBLISH_STATE intents started on
     * exactly this component, so a state sent to any other component is ignored.
     */
    static final ComponentName HOST = new ComponentName("net.nurik.roman.muzei", "com.google.android.apps.muzei.SourceSubscriberService");
    Application app;
    /**
     * Created on the first send and reused for every later intent in the same test, so the source
     * keeps its subscriber and current artwork between commands.
     */
    ServiceController<InflikrMuzeiArtSource> source;
    /**
     * Incremented before each startCommand, so the first delivery carries id 1, the next 2, and so
     * on; no two deliveries in a test share an id.
     */
    int startId;
    /**
     * Overwritten only when a matching publish arrives; a test sets it to null first when it must
     * prove that a command published something new.
     */
    SourceState state;

    @Before
    public void setUp() throws Exception {
        Start.host();
        // the spinner reports a selection as a device does: at its next layout, with the selected row's view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = RuntimeEnvironment.getApplication();
        // the app keeps its preferences and user in statics: start each test signed out, as a fresh install
        Start.freshInstall(app);
        // Starting on Wi-Fi keeps the source's Wi-Fi-only default from blocking a publish;
        // wifiOnlyOffWifiPublishesNothing switches to mobile before subscribing.
        wifi(true);
    }

    @After
    public void tearDown() throws Exception {
        // Stays null in tests that never call send, such as muzeiNotInstalledOffersInstall, so
        // there is nothing to destroy.
        if (source != null)
            source.destroy();
        Start.settle();
    }

    /**
     * Both choices report a connected network, so the network type is the only difference the code
     * under test can see.
     */
    void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---- the host's part: Muzei starts the source with intents; the source answers the host with PUBLISH_UPDATE

    /** Delivers an intent to the art source as Android does for startService, and waits until the source has handled it. */
    void send(Intent intent) throws Exception {
        // Lazily building the service here means subscribe, command and deliverToSource all share
        // one source instance per test.
        if (source == null)
            source = Robolectric.buildService(InflikrMuzeiArtSource.class).create();
        // setClass addresses the intent to the art source, so intents built with only an action,
        // and intents taken from the started-services queue, both reach it.
        source.withIntent(intent.setClass(app, InflikrMuzeiArtSource.class)).startCommand(0, ++startId);
        // the source works on its own thread: twice round its queue (the intent, then the state it posts to publish)
        Looper looper = ReflectionHelpers.getField(source.get(), "mServiceLooper");
        // Each round posts a countdown behind whatever is already queued and waits up to 60 s for
        // it to run. The first round lets the intent itself finish, the second lets anything the
        // source queued while handling it finish.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            new Handler(looper).post(done::countDown);
            assertTrue(Start.waitFor(() -> done.getCount() == 0, 60000));
        }
        // Drains every service start recorded so far; when several publishes are queued the loop
        // keeps overwriting state, so the last one wins.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            if (ProtocolConstants.ACTION_PUBLISH_STATE.equals(i.getAction()) && HOST.equals(i.getComponent()))
                state = SourceState.fromBundle(i.getBundleExtra(ProtocolConstants.EXTRA_STATE));
    }

    void subscribe() throws Exception {
        send(new Intent(ProtocolConstants.ACTION_SUBSCRIBE).putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, HOST)
                .putExtra(ProtocolConstants.EXTRA_TOKEN, "host-token"));
    }

    void command(int id) throws Exception {
        send(new Intent(ProtocolConstants.ACTION_HANDLE_COMMAND).putExtra(ProtocolConstants.EXTRA_COMMAND_ID, id));
    }

    /**
     * Lists the commands as "id title" in the order the state holds them, such as "[1001 ..., 301
     * Save to gallery]"; it needs a non-null state.
     */
    String commands() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < state.getNumUserCommands(); i++)
            l.add(state.getUserCommandAt(i).getId() + " " + state.getUserCommandAt(i).getTitle());
        return l.toString();
    }

    /**
     * Returns the first object in the array named list whose "id" equals id, or null when none
     * does; the resource is read again on every call.
     */
    static JSONObject seed(String list, String id) throws Exception {
        try (InputStream in = MuzeiTest.class.getResourceAsStream("/standin/seed.json")) {
            JSONArray a = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray(list);
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getString("id").equals(id))
                    return a.getJSONObject(i);
        }
        return null;
    }

    /** Opens the settings screen as Muzei does, taps Connect and plays the browser's part of the OAuth round trip. */
    InflikrMuzeiSettings connect() throws Exception {
        // setup takes the activity through create, start and resume, so its views are laid out
        // before the Connect button is checked.
        ActivityController<InflikrMuzeiSettings> c = Robolectric.buildActivity(InflikrMuzeiSettings.class).setup();
        InflikrMuzeiSettings s = c.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.muzei_connect).getVisibility());
        s.findViewById(R.id.muzei_connect).performClick();
        // One-element array so the polling lambda can hand the started activity back out.
        Intent[] browser = new Intent[1];
        // The click starts the browser's activity off the main path, so the queue is polled for up
        // to 20 s and the intent it takes is kept.
        assertTrue(Start.waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        HttpURLConnection h = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Turning off redirects exposes the 302 itself, whose Location carries the inflikrmuzei:
        // callback a browser would hand back to the app.
        h.setInstanceFollowRedirects(false);
        assertEquals(302, h.getResponseCode());
        assertTrue(h.getHeaderField("Location").startsWith("inflikrmuzei:"));
        // The callback reaches the settings activity that is already running as a new intent, not
        // as a fresh activity.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(h.getHeaderField("Location"))));
        assertTrue(Start.waitFor(() -> InflikrApp.getUser() != null, 20000));
        // the account's groups, sets and contacts reach the photo database; the screen refreshes 2 s after the sign-in
        assertTrue(Start.waitFor(() -> PhotoDbHelper.getCategories().stream().anyMatch(k -> "My groups".equals(k.label)), 30000));
        // Moves the main looper's clock forward 2 s so the delayed refresh runs before the Connect
        // button is checked again.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, s.findViewById(R.id.muzei_connect).getVisibility());
        return s;
    }

    /** Picks a category in the spinner, as a tap in its list does. */
    static void pick(InflikrMuzeiSettings s, String label) {
        // When label matches no item the selection is left as it was; when several match, the last
        // one is selected.
        Spinner spinner = s.findViewById(R.id.muzei_type);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (label.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
        // Idling runs the layout pass at which the real-spinner-selection setting from setUp
        // reports the new choice to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the start of a name in the picker and taps that name in the drop-down of suggestions. */
    static void suggest(InflikrMuzeiSettings s, String name) throws Exception {
        AutoCompleteTextView details = s.findViewById(R.id.muzei_details);
        // Types the first three characters, "pet" for "petrichor"; a name shorter than three
        // characters throws here.
        details.setText(name.substring(0, 3));
        ListAdapter a = details.getAdapter();
        int[] at = { -1 };
        // Suggestions are filtered asynchronously, so the adapter is polled for up to 10 s until
        // the exact name appears; if it appears twice, the later position is kept.
        assertTrue(Start.waitFor(() -> {
            for (int i = 0; i < a.getCount(); i++)
                if (name.equals(String.valueOf(a.getItem(i))))
                    at[0] = i;
            return at[0] >= 0;
        }, 10000));
        // Calls the listener directly with a null parent, passing the adapter's own row view and
        // the position as both position and id.
        details.getOnItemClickListener().onItemClick(null, a.getView(at[0], null, null), at[0], at[0]);
    }

    /** The ACTION_RELOAD or ACTION_RESCHEDULE the settings screen sent to the art source, delivered to it as Android does. */
    void deliverToSource(String action) throws Exception {
        // Takes the oldest recorded service start, so a stale start left in the queue fails the
        // action assertion instead of being delivered.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("kr.dratelio.muzei.InflikrMuzeiArtSource." + action, i.getAction());
        assertEquals(InflikrMuzeiArtSource.class.getName(), i.getComponent().getClassName());
        send(i);
    }

    String pref() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("muzei_category", null);
    }

    long nextUpdateIn() {
        // Milliseconds from now until the earliest scheduled alarm, measured on the wall clock; it
        // assumes some alarm is scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void publishesAnArtworkAndNextArtwork() throws Exception {
        subscribe();
        Artwork art = state.getCurrentArtwork();
        JSONObject photo = seed("photos", art.getToken());
        assertEquals(photo.getString("title"), art.getTitle());
        assertEquals(seed("users", photo.getString("owner")).getString("username"), art.getByline());
        assertEquals(Intent.ACTION_VIEW, art.getViewIntent().getAction());
        assertEquals("http://www.flickr.com/photos/" + photo.getString("owner") + "/" + art.getToken(), art.getViewIntent().getDataString());
        // the image the host downloads is served by the stand-in
        HttpURLConnection image = (HttpURLConnection) new URL(art.getImageUri().toString()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertTrue(art.getImageUri().getPath().contains("/" + art.getToken() + "_"));
        // next update in a day (the default interval)
        assertTrue(nextUpdateIn() > 23 * 3600000L && nextUpdateIn() <= 24 * 3600000L);
        assertTrue(commands(), commands().startsWith("[1001 "));

        // Cleared so the next assertion holds only if command 1001 published a new state.
        state = null;
        command(1001);
        assertNotNull(state.getCurrentArtwork());
        assertEquals(seed("photos", state.getCurrentArtwork().getToken()).getString("title"), state.getCurrentArtwork().getTitle());
    }

    @Test
    public void wifiOnlyOffWifiPublishesNothing() throws Exception {
        wifi(false);
        subscribe();
        // Passes whether the source published nothing at all or published a state without an
        // artwork.
        assertNull(state == null ? null : state.getCurrentArtwork());
        // the schedule stays
        assertTrue(nextUpdateIn() > 23 * 3600000L);
    }

    @Test
    public void saveToGalleryCommand() throws Exception {
        subscribe();
        String id = state.getCurrentArtwork().getToken();
        assertTrue(commands(), commands().contains("301 Save to gallery"));
        command(301);
        // The command's title changes once the download is requested, which is how the user sees
        // that it was taken.
        assertTrue(commands(), commands().contains("301 Saved to gallery !"));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(Start.waitFor(() -> shadowOf(dm).getRequestCount() == 1, 20000));
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // Android's part: the download manager fetches the image into the destination the app asked for
        Uri destination = shadowOf(request).getDestination();
        assertTrue(destination.getPath(), destination.getPath().endsWith("/Pictures/Inflikr/" + id + ".jpg"));
        File file = new File(destination.getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        assertTrue(file.length() > 0);

        // once per artwork
        command(301);
        // The condition is never true, so this waits a full second, giving a second download the
        // time to be requested if the source were to make one.
        Start.waitFor(() -> false, 1000);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // the next artwork offers it again
        command(1001);
        assertTrue(commands(), commands().contains("301 Save to gallery]"));
    }

    @Test
    public void favouriteCommand() throws Exception {
        subscribe();
        InflikrMuzeiSettings s = connect();
        pick(s, "User's photostream");
        suggest(s, "petrichor");
        // Four colon-separated fields: the kind, the picked user's id, a null third field and the
        // name shown.
        assertEquals("s_user:10003@N03:null:petrichor", pref());
        deliverToSource("ACTION_RELOAD");
        String id = state.getCurrentArtwork().getToken();
        assertEquals("10003@N03", seed("photos", id).getString("owner"));
        assertTrue(commands(), commands().contains("300 Add to favorites"));
        command(300);
        assertTrue(commands(), commands().contains("300 Added to favorites !"));
        assertTrue(Start.waitFor(() -> faves().contains(id), 20000));
    }

    List<String> faves() {
        List<String> ids = new ArrayList<>();
        try {
            // Reads the first page, up to 100 entries, of the favorites of 10001@N01; any failure
            // is rethrown as an AssertionError carrying the cause.
            for (Object p : (Iterable<?>) InflikrApp.getFlickr().getFavoritesInterface().getList("10001@N01", null, 100, 1))
                ids.add(((Photo) p).getId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    @Test
    public void settingsConnectPickGroup() throws Exception {
        subscribe();
        InflikrMuzeiSettings s = connect();
        TextView label = s.findViewById(R.id.muzei_label);
        AutoCompleteTextView details = s.findViewById(R.id.muzei_details);
        // a category without details is saved and sent to the source at once
        pick(s, "My contacts uploads");
        assertEquals("s_contacts:null:null:null", pref());
        pick(s, "My photostream");
        assertEquals("s_me:null:null:null", pref());
        // Each pick queues its own ACTION_RELOAD; this takes the oldest, from the contacts pick,
        // and both carry the same action.
        assertEquals("kr.dratelio.muzei.InflikrMuzeiArtSource.ACTION_RELOAD", shadowOf(app).getNextStartedService().getAction());
        // Clearing the rest keeps deliverToSource from taking a reload queued by an earlier pick.
        shadowOf(app).clearStartedServices();

        pick(s, "My groups");
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Choose a group", details.getHint().toString());
        // typed text that matches no group turns red and is not taken
        details.setText("Nowhere");
        // Sending Done with text that matches no group is the path that marks the text red and
        // leaves the saved preference as it was.
        details.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Color.RED, details.getCurrentTextColor());
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(View.GONE, label.getVisibility());
        assertEquals("s_me:null:null:null", pref());

        suggest(s, "Sunsets Everywhere");
        assertEquals("s_group:30001@N20:null:Sunsets Everywhere", pref());
        assertEquals("Sunsets Everywhere", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        deliverToSource("ACTION_RELOAD");
        JSONArray pool = seed("groups", "30001@N20").getJSONArray("pool");
        assertTrue(pool.toString().contains("\"" + state.getCurrentArtwork().getToken() + "\""));

        // a whole name typed and sent is taken as its suggestion is
        pick(s, "My sets");
        details.setText("Turku");
        details.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Turku", label.getText().toString());
        assertEquals("s_set:72157600000000001:10001@N01:Turku", pref());
    }

    @Test
    public void settingsIntervalAndWifi() throws Exception {
        subscribe();
        // Not connected: the interval and Wi-Fi controls work signed out, so this test skips
        // connect.
        InflikrMuzeiSettings s = Robolectric.buildActivity(InflikrMuzeiSettings.class).setup().get();
        TextView interval = s.findViewById(R.id.muzei_config_label);
        assertEquals("Refresh every 1 day", interval.getText().toString());
        // drag the bar to its start
        SeekBar bar = s.findViewById(R.id.muzei_interval);
        // Pressing at the bar's middle and then moving to x = 0 drags the thumb to the first
        // position. While dragging, the value shows in muzei_label; muzei_config_label changes
        // only on release.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        assertEquals("Refresh every 10 minutes", ((TextView) s.findViewById(R.id.muzei_label)).getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals("Refresh every 10 minutes", interval.getText().toString());
        // The preference holds the bar position, 0, not a number of minutes.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("muzei_interval", -1));
        deliverToSource("ACTION_RESCHEDULE");
        // Rescheduling counts from now, so the alarm falls at most 10 minutes ahead and, allowing
        // for elapsed time, more than 9.
        assertTrue(String.valueOf(nextUpdateIn()), nextUpdateIn() > 9 * 60000L && nextUpdateIn() <= 10 * 60000L);

        CheckBox wifiOnly = s.findViewById(R.id.muzei_wifi);
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        // The read defaults to true, so false here proves the click wrote the preference.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("muzei_wifi", true));
    }

    static void touch(View v, int action, float x) {
        // The event lands on the view's vertical centre with down time 0; recycle returns it to
        // the pool that obtain draws from.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the drawer's Muzei entry; with Muzei missing, the install dialog shows. */
    static AlertDialog installDialog(InflikrActivity main) {
        main.openLeftDrawer();
        ListView list = main.findViewById(R.id.leftDrawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(main.getString(R.string.muzei)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Relies on the tap having shown a dialog synchronously; the title check fails if the
        // latest dialog is some other one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.muzeiInstallTitle), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void muzeiNotInstalledOffersInstall() throws Exception {
        InflikrActivity main = Robolectric.buildActivity(InflikrActivity.class).setup().get();
        installDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to the store's details page for the Muzei package.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=net.nurik.roman.muzei", market.getDataString());
        // with no app for market links the user is told so, and the app goes on
        shadowOf(app).checkActivities(true);
        installDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.storeLaunchProblem), Start.toast());
    }
}
