/*
 * Exercises the settings screen end to end under Robolectric. Each test signs in, becomes Pro if
 * needed, opens Settings from the drawer and changes a preference through its row or dialog. It
 * then goes back and checks the effect in the main activity: image URL endings, the set order, the
 * slideshow toast, the first screen at the next start, or the Dropbox connection. Image requests
 * are observed through one download listener registered for the whole class, and setUp empties its
 * shared URL list before each test.
 */
package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSettingActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.billing.store.BillingStore;
import kr.dratelio.download.DownloadListener;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.load.PhotoSource;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

/** The settings screen and Dropbox connect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Filled by the download listener and read inside a synchronized block in requested(), because
     * iterating a synchronized list needs its lock.
     */
    static final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    static {
        // Registered in a static block, so it is added once when the class loads and stays for
        // every test; only onStart records anything.
        ImageDownloader.addListener(new DownloadListener() {
            public void onStart(ImageRequest2 request) {
                requested.add(request.getUrl());
            }

            public void onError(ImageRequest2 request, Throwable throwable) {
            }

            public void onProgress(ImageRequest2 request) {
            }

            public void onFailure(ImageRequest2 request, Throwable throwable) {
            }

            public void onComplete(ImageRequest2 request) {
            }
        });
    }

    Application app;
    /**
     * Set by open and kept so the Dropbox test can pause and resume the same settings activity it
     * tapped.
     */
    ActivityController<InflikrSettingActivity> settings;

    @After
    public void tearDown() throws Exception {
        Start.settle();
    }

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        ProTest.freshInstall(app);
        // The list is emptied per test because the listener and its list outlive each test.
        requested.clear();
    }

    /** Becomes Pro (the store owns the item: "already owned") and opens Settings from the drawer. */
    InflikrSettingActivity open(InflikrActivity main) throws Exception {
        // Buying is skipped when the app already counts as Pro, so open can be called again with a
        // new activity without a second purchase.
        if (!InflikrApp.isPro(main, null)) {
            BillingStore.setOwnedForTest("inflikr_pro", "Purchased from left drawer");
            ProTest.tap(main, "Go Pro");
        }
        ProTest.tap(main, "Settings");
        // The tap only queues an intent on the application; after checking that it names
        // InflikrSettingActivity, the test builds that activity from the intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InflikrSettingActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(InflikrSettingActivity.class, intent).setup();
        return settings.get();
    }

    /** Taps the preference's row on the settings screen. */
    static void tapRow(InflikrSettingActivity screen, String key) {
        ListView list = screen.getListView();
        Preference pref = screen.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object; a key with no row in the
            // list ends in an AssertionError carrying the key.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Taps the row, then the entry in the list dialog it opens; returns the summary shown after. */
    static String choose(InflikrSettingActivity screen, String key, String entry) {
        tapRow(screen, key);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dlg.getListView();
        // The entry's index among the preference's entries is used as the dialog row's position
        // and id, so the dialog must list its choices in the same order; an unknown entry fails
        // the assertion with its text.
        int i = Arrays.asList(((ListPreference) screen.findPreference(key)).getEntries()).indexOf(entry);
        assertTrue(entry, i >= 0);
        choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
        // the list posts its own dismiss to the dialog's window, which does not run here
        dlg.dismiss();
        // Idling the main looper runs the work the click posted, so the summary read next shows
        // the new value; String.valueOf turns a null summary into the text "null".
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    /**
     * Returns the first grid cell whose photo id differs from the one given, or null if none does;
     * equals(null) is false, so passing null excludes no cell.
     */
    static InflikrSingleImageView cell(View v, String not) {
        return Start.cells(v).stream().filter(c -> !c.getPhoto().getId().equals(not)).findFirst().orElse(null);
    }

    /** Opens the first photo of the stream (other than the one named) in the lightbox; returns its id. */
    static String openPhoto(InflikrActivity main, String not) throws Exception {
        assertTrue(ProTest.frames(() -> cell(main.getStreamView(), not) != null, 20000));
        InflikrSingleImageView c = cell(main.getStreamView(), not);
        c.performClick();
        return c.getPhoto().getId();
    }

    static boolean requested(String id, String suffix) throws Exception {
        return ProTest.frames(() -> {
            synchronized (requested) {
                // A URL matches when it holds the id between a slash and an underscore and ends
                // with the suffix: for id 9001 and suffix _z.jpg, .../9001_x_z.jpg matches but
                // .../19001_x_z.jpg does not. Polling lasts up to 10 s.
                return requested.stream().anyMatch(url -> url.contains("/" + id + "_") && url.endsWith(suffix));
            }
        }, 10000);
    }

    @Test
    public void photoSizesAreUsedByTheLightboxAndDownloads() throws Exception {
        InflikrActivity main = ProTest.signIn();
        InflikrSettingActivity screen = open(main);
        assertEquals("Medium (640 px)", choose(screen, "flickr_display_size", "Medium (640 px)"));
        assertEquals("Small (320 px)", choose(screen, "flickr_display_size_roaming", "Small (320 px)"));
        assertEquals("Large (1600 px)", choose(screen, "flickr_download_size", "Large (1600 px)"));
        screen.onBackPressed();
        main.closeDrawer();

        String id = openPhoto(main, null);
        // The Medium display size is expected as the _z.jpg image of the opened photo.
        assertTrue(requested(id, "_z.jpg"));
        main.findViewById(R.id.photoDetail).findViewById(R.id.downloadIcon).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(ProTest.frames(() -> downloads.getRequestCount() == 1, 10000));
        // The request is read at index 0, or at index 1 when index 0 yields none; its URI must
        // carry the id and the _h.jpg ending paired with the Large choice.
        String uri = shadowOf(downloads.getRequest(0) != null ? downloads.getRequest(0) : downloads.getRequest(1)).getUri().toString();
        assertTrue(uri, uri.contains("/" + id + "_") && uri.endsWith("_h.jpg"));
        main.onBackPressed();

        // roaming, the roaming size is used
        ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().setRoaming(true);
        assertTrue(ProTest.frames(() -> !InflikrLightboxView.getInstance().isShowing(), 5000));
        // A different photo is opened, so the _n.jpg match cannot come from the requests made for
        // the first one.
        assertTrue(requested(openPhoto(main, id), "_n.jpg"));
    }

    static List<String> sideMenu(InflikrActivity main) {
        ListView list = main.findViewById(R.id.rightDrawer);
        List<String> items = new ArrayList<String>();
        // Starts at 1, so the drawer's first row is left out of the returned titles.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void setOrderResortsMySets() throws Exception {
        InflikrActivity main = ProTest.signIn();
        ProTest.tap(main, "My sets");
        // Before the change the sets come as Turku, Winter, Archipelago; after Alphabetical is
        // chosen and My sets reopened, they must be sorted by name.
        assertTrue(ProTest.frames(() -> sideMenu(main).equals(List.of("Turku", "Winter", "Archipelago")), 10000));
        InflikrSettingActivity screen = open(main);
        assertEquals("Alphabetical", choose(screen, "flickr_set_order", "Alphabetical"));
        screen.onBackPressed();
        ProTest.tap(main, "My sets");
        assertTrue(ProTest.frames(() -> sideMenu(main).equals(List.of("Archipelago", "Turku", "Winter")), 10000));

        // an order the app does not know is reported for the cached list
        Preference order = screen.findPreference("flickr_set_order");
        // The listener is called directly with a value the dialog does not offer; exactly one
        // matching report is expected, and the side menu keeps the alphabetical list it already
        // shows.
        order.getOnPreferenceChangeListener().onPreferenceChange(order, "Newest");
        assertEquals(1, ProTest.hits("No enum constant kr.dratelio.load.SortOrder.Newest"));
        assertEquals(List.of("Archipelago", "Turku", "Winter"), sideMenu(main));
    }

    @Test
    public void slideshowDurationIsUsedByTheSlideshow() throws Exception {
        InflikrActivity main = ProTest.signIn();
        InflikrSettingActivity screen = open(main);
        assertEquals("10 seconds", choose(screen, "flickr_slideshow_duration", "10 seconds"));
        screen.onBackPressed();
        main.closeDrawer();
        openPhoto(main, null);
        assertTrue(ProTest.frames(() -> InflikrLightboxView.getInstance().isShowing(), 5000));
        // the lightbox's own start (it has no caller in the app yet)
        InflikrLightboxView.getInstance().startSlideshow(null);
        // The toast text must carry the 10 seconds chosen on the settings screen.
        assertTrue(ProTest.frames(() -> Start.toasts().contains("Starting slideshow, 10s per photo"), 5000));
    }

    @Test
    public void firstScreenOpensAtTheNextStart() throws Exception {
        InflikrActivity main = ProTest.signIn();
        InflikrSettingActivity screen = open(main);
        assertEquals("My favorites", choose(screen, "flickr_first", "My favorites"));
        screen.onBackPressed();

        // the next start: the splash goes on by itself for a signed-in user
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        // The splash's next intent is awaited, and a new main activity is built from it, as at the
        // app's next launch.
        assertTrue(ProTest.frames(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000));
        InflikrActivity again = Robolectric.buildActivity(InflikrActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The wait needs both an adapter and favorites as the current source; the ids are sorted
        // because their order is not part of the check.
        assertTrue(ProTest.frames(() -> again.getStreamAdapter() != null && InflikrApp.getCurrentSource() == PhotoSource.s_favorites, 20000));
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < again.getStreamAdapter().getPhotoSet().getPhotoCount(); i++) {
            ids.add(again.getStreamAdapter().getPhotoSet().getPhotoAt(i).getId());
        }
        Collections.sort(ids);
        assertEquals(List.of("9012", "9024", "9031"), ids);
        // the screen shows the stored choice when opened again
        assertEquals("My favorites", String.valueOf(open(again).findPreference("flickr_first").getSummary()));
    }

    @Test
    public void dropboxConnectsThroughItsSignInAndDisconnectsAfterConfirming() throws Exception {
        InflikrSettingActivity screen = open(ProTest.signIn());
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("flickr_dropbox");
        assertFalse(box.isChecked());
        tapRow(screen, "flickr_dropbox");
        // the box does not flip by itself: the sign-in decides
        assertFalse(box.isChecked());
        // back from the Dropbox sign-in
        settings.pause().resume();
        // The connected summary must name the local user from the user.name system property, and
        // the title switches to the disconnect action.
        String connected = "Connected with " + System.getProperty("user.name");
        assertTrue(ProTest.frames(() -> connected.equals(String.valueOf(box.getSummary())), 10000));
        assertTrue(box.isChecked());
        assertEquals("Disconnect from Dropbox", box.getTitle());
        assertTrue(DropboxManager.getInstance().isAuthenticated());

        // A second tap on the connected row asks for confirmation first; the box stays checked
        // until the positive button is pressed.
        tapRow(screen, "flickr_dropbox");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to disconect Inflikr from Dropbox ?", String.valueOf(shadowOf(confirm).getMessage()));
        assertTrue(box.isChecked());
        // After confirming, the box unchecks within 5 s, the summary returns to the connect text
        // and the manager no longer reports a session.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ProTest.frames(() -> !box.isChecked(), 5000));
        assertEquals("Connect with your Dropbox account", box.getSummary());
        assertFalse(DropboxManager.getInstance().isAuthenticated());
    }
}
