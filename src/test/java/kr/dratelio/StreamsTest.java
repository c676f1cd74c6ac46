package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.download.ImageSize;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.CollectionsLoadTask;
import kr.dratelio.load.LoadGroupListTask;
import kr.dratelio.load.LoadPeopleListTask;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrMenuItemView;
import kr.dratelio.view.InflikrSingleImageView;
import standin.StandIn;

/** Issue 8: the photo streams of the drawer, the grid and the profile header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StreamsTest {
    /**
     * User ids as the service knows them. ME is the account the sign-in uses.
     */
    static final String ME = "10001@N01", NORTHLIGHT = "10004@N04";
    Application app;
    List<ActivityController<InflikrActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // start signed out, as a fresh install
        Start.freshInstall(app);
        // The shared request context may still hold a previous test's sign-in.
        RequestContext.getRequestContext().setOAuth(null);
        // the speed the last scroll left: above a limit the grid skips its first pass
        InflikrApp.setScrollSpeed(0);
    }

    @After
    public void tearDown() throws Exception {
        // a closed screen lets go of the app's single overlay and task, as on a device
        for (ActivityController<InflikrActivity> c : opened)
            c.pause().stop().destroy();
        Start.settle();
    }

    ActivityController<InflikrActivity> open(Intent intent) {
        // setup() resumes the screen and makes it visible; every screen is closed in tearDown.
        ActivityController<InflikrActivity> c = Robolectric.buildActivity(InflikrActivity.class, intent).setup();
        opened.add(c);
        return c;
    }

    /** The main screen as after Skip on the splash, signed out: Explore. */
    InflikrActivity main() throws Exception {
        // A null Intent stands for the start after Skip.
        InflikrActivity main = open(null).get();
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && grid(main).size() > 0, 20000));
        return main;
    }

    /** Plays the browser on the authorization page the app opens: returns the callback Intent. */
    static Intent authorize(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        // The page must answer with a redirect. Any other code fails here, before the Location is
        // read.
        assertEquals(302, c.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
    }

    /** Signs in as the splash's Connect does; the callback opens the contacts' photos. */
    InflikrActivity signIn() throws Exception {
        InflikrActivity main = open(authorize(InflikrActivity.getAuthorizationUrl("inflikr", "<contacts>"))).get();
        assertTrue(Start.waitFor(() -> InflikrApp.getUser() != null, 20000));
        // Puts the user's OAuth on the shared request context, so served() asks as the signed-in
        // account.
        RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
        return main;
    }

    /** Taps the row with this title in the left (menu) or right (side) drawer list. */
    static void tap(InflikrActivity main, int listId, String title) {
        // Opening the menu drawer first, so its list shows the current rows.
        if (listId == R.id.leftDrawer)
            main.openLeftDrawer();
        ListView list = main.findViewById(listId);
        // Matched on String.valueOf of each item, the same text titles() returns.
        int i = titles(main, listId).indexOf(title);
        assertTrue(title + " in " + titles(main, listId), i >= 0);
        // The row view is built fresh from the adapter, because the list may not have laid out its
        // children.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    static List<String> titles(InflikrActivity main, int listId) {
        ListView list = main.findViewById(listId);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        return titles;
    }

    /** The side drawer's rows once it shows the list under this heading. */
    static List<String> side(InflikrActivity main, String heading) throws Exception {
        // The wait's result is ignored. On timeout the current rows are returned, and the caller's
        // assertEquals shows them.
        Start.waitFor(() -> titles(main, R.id.rightDrawer).size() > 1 && heading.equals(titles(main, R.id.rightDrawer).get(0)), 20000);
        return titles(main, R.id.rightDrawer);
    }

    /** Like Start.waitFor, but the app's timers run too: the main looper's clock moves on 100 ms a step. */
    static boolean later(BooleanSupplier done) throws Exception {
        // At most 200 steps: 20 s of the looper's clock and at least 10 s of wall time, with the
        // condition checked before each step.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Like Start.waitFor, with the frames of a paused Choreographer: the main looper's clock moves on 1 ms a step. */
    static boolean frames(BooleanSupplier done) throws Exception {
        return Start.waitFor(() -> {
            // 1 ms a step, within Start.waitFor's 20 s wall-clock cap.
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        }, 20000);
    }

    /** The ids of the photos in the grid, in their order. */
    static List<String> grid(InflikrActivity main) {
        List<String> ids = new ArrayList<String>();
        // No adapter yet gives an empty list.
        if (main.getStreamAdapter() != null)
            for (Photo p : main.getStreamAdapter().getPhotoSet().getAllPhotos())
                ids.add(p.getId());
        return ids;
    }

    /** The photo ids the stand-in serves for this call (one page of 50), asked on the test's own account. */
    static List<String> served(String key, String method, Object... args) throws Exception {
        // Appends per_page 50 after the caller's pairs, so the call returns the same single page
        // the grid shows.
        Object[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "per_page";
        all[args.length + 1] = 50;
        JSONArray photos = InflikrApp.getFlickr().call(false, method, all).getJSONObject(key).getJSONArray("photo");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < photos.length(); i++)
            ids.add(photos.getJSONObject(i).getString("id"));
        return ids;
    }

    static void assertGrid(InflikrActivity main, List<String> expected) throws Exception {
        // An empty expectation would match a grid that never loaded.
        assertTrue(expected.size() > 0);
        // The wait's result is ignored. The assertEquals that follows shows the difference.
        Start.waitFor(() -> expected.equals(grid(main)), 20000);
        assertEquals(expected, grid(main));
    }

    /** The lists the app keeps once loaded for the process: cleared where a test changes them on the service. */
    static void forget(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // Only static fields: null is the owner.
        f.set(null, null);
    }

    static Object field(Object owner, Class<?> type, String name) {
        try {
            // Looked up on the declaring class, so private fields of a superclass like
            // BasePhotoAdapter are reached.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Measures and lays out the screen at the display's size, as a frame does. */
    /** The image cells on screen. */
    static List<InflikrSingleImageView> cells(View grid) {
        // Recycled or hidden cells that still hold a photo are left out.
        return Start.cells(grid).stream().filter(c -> c.getVisibility() == View.VISIBLE).collect(Collectors.toList());
    }

    /** Every cell on screen shows its photo in this size (side: its longer side in pixels). */
    static boolean shows(InflikrActivity main, ImageSize size, int side) {
        List<InflikrSingleImageView> cells = cells(main.getStreamView());
        for (InflikrSingleImageView c : cells)
            if (c.getBitmap() == null || c.getPhotoInfo() == null || c.getPhotoInfo().getSize() != size
                    || Math.max(c.getBitmap().getWidth(), c.getBitmap().getHeight()) != side)
                return false;
        // No cells on screen counts as not shown.
        return cells.size() > 0;
    }

    /** A finger drags the grid up by dy pixels, slowly (no fling), and lifts. */
    static void drag(View list, int dy) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at mid width, at 80 % of the height, so upward moves stay on the
        // list.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 100 ms apart, each a tenth of dy. For dy 300 that is 30 px per 100 ms, slow
        // enough to start no fling.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        // The lift comes 1 s after the last move, at the same point, so the release has no
        // velocity.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    @Test
    public void signInFromTheDrawerOpensMyPhotos() throws Exception {
        ActivityController<InflikrActivity> controller = open(null);
        InflikrActivity main = controller.get();
        tap(main, R.id.leftDrawer, main.getString(R.string.signIn));
        Intent[] browser = new Intent[1];
        // The tap opens the authorization page as an ACTION_VIEW Intent for the browser.
        assertTrue(Start.waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // The callback comes back to the same screen through onNewIntent, as from the browser.
        controller.newIntent(authorize(browser[0].getDataString()));
        assertTrue(Start.waitFor(() -> InflikrApp.getUser() != null, 20000));
        RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", ME));
    }

    @Test
    public void contactsFavoritesPopularAndMeOfTheSignedInUser() throws Exception {
        InflikrActivity main = signIn();
        assertGrid(main, served("photos", "flickr.photos.getContactsPhotos", "count", 50));
        tap(main, R.id.leftDrawer, main.getString(R.string.favorites));
        assertGrid(main, served("photos", "flickr.favorites.getList", "user_id", ME));
        tap(main, R.id.leftDrawer, main.getString(R.string.popular));
        assertGrid(main, served("photos", "flickr.photos.search", "user_id", ME, "sort", "interestingness-desc"));
        tap(main, R.id.leftDrawer, main.getString(R.string.me));
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", ME));
    }

    @Test
    public void exploreRecentAndNearMyPlace() throws Exception {
        InflikrActivity main = main();
        tap(main, R.id.leftDrawer, main.getString(R.string.recent));
        assertGrid(main, served("photos", "flickr.photos.getRecent"));
        tap(main, R.id.leftDrawer, main.getString(R.string.explore));
        assertGrid(main, served("photos", "flickr.interestingness.getList"));
        Location turku = new Location(LocationManager.NETWORK_PROVIDER);
        turku.setLatitude(60.45);
        turku.setLongitude(22.26);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, turku);
        tap(main, R.id.leftDrawer, main.getString(R.string.nearMyPlace));
        // The coordinates go out as text with two decimals, inside a 5 km radius.
        assertGrid(main, served("photos", "flickr.photos.search", "lat", "60.45", "lon", "22.26", "radius", "5"));
    }

    @Test
    public void myContactsThenAContactsPhotos() throws Exception {
        InflikrActivity main = signIn();
        tap(main, R.id.leftDrawer, main.getString(R.string.mycontacts));
        assertEquals(Arrays.asList(main.getString(R.string.mycontacts), "lumen", "northlight", "petrichor"), side(main, main.getString(R.string.mycontacts)));
        // each contact's row gets the contact's icon
        Start.layout(main);
        ViewGroup rows = main.findViewById(R.id.rightDrawer);
        assertTrue(Start.waitFor(() -> {
            // Child 0 is the heading. Rows 1 to 3 are the three contacts, and each must have its
            // icon bitmap.
            for (int i = 1; i < rows.getChildCount(); i++)
                if (field(rows.getChildAt(i), InflikrMenuItemView.class, "iconBitmap") == null)
                    return false;
            return rows.getChildCount() == 4;
        }, 20000));
        tap(main, R.id.rightDrawer, "northlight");
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", NORTHLIGHT));
    }

    @Test
    public void commonsThenAnInstitutionsPhotos() throws Exception {
        InflikrActivity main = main();
        tap(main, R.id.leftDrawer, main.getString(R.string.commons));
        // The heading's text is used as it stands.
        assertEquals(Arrays.asList("<thecommons>", "Harbour Museum", "Lund City Archive"), side(main, "<thecommons>"));
        tap(main, R.id.rightDrawer, "Lund City Archive");
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", "20002@N07"));
    }

    @Test
    public void myGroupsThenAGroupsPool() throws Exception {
        InflikrActivity main = signIn();
        tap(main, R.id.leftDrawer, main.getString(R.string.mygroups));
        // only groups with more than 10 photos
        assertEquals(Arrays.asList(main.getString(R.string.mygroups), "Sunsets Everywhere"), side(main, main.getString(R.string.mygroups)));
        tap(main, R.id.rightDrawer, "Sunsets Everywhere");
        assertGrid(main, served("photos", "flickr.groups.pools.getPhotos", "group_id", "30001@N20"));
    }

    @Test
    public void myGroupsAndContactsAskedSignedOutLoadOnceSignedIn() throws Exception {
        InflikrActivity out = main();
        // Asked while signed out. settle lets these loads end before the sign-in, which must still
        // load both lists.
        LoadGroupListTask.loadMyGroups(out);
        LoadPeopleListTask.loadMyContacts(out);
        Start.settle();
        InflikrActivity main = signIn();
        tap(main, R.id.leftDrawer, main.getString(R.string.mygroups));
        assertEquals(Arrays.asList(main.getString(R.string.mygroups), "Sunsets Everywhere"), side(main, main.getString(R.string.mygroups)));
        tap(main, R.id.leftDrawer, main.getString(R.string.mycontacts));
        assertEquals(Arrays.asList(main.getString(R.string.mycontacts), "lumen", "northlight", "petrichor"), side(main, main.getString(R.string.mycontacts)));
    }

    @Test
    public void mySetsInTheSetOrderThenASetsPhotos() throws Exception {
        InflikrActivity main = signIn();
        tap(main, R.id.leftDrawer, main.getString(R.string.mycollections));
        assertEquals(Arrays.asList(main.getString(R.string.mycollections), "Turku", "Winter", "Archipelago"), side(main, main.getString(R.string.mycollections)));
        tap(main, R.id.rightDrawer, "Winter");
        assertGrid(main, served("photoset", "flickr.photosets.getPhotos", "photoset_id", "72157600000000002"));
        // Settings > set order: Alpha (the setting screen re-sorts the lists loaded, here of two users)
        CollectionsLoadTask.loadCollections(main, User.getUser(NORTHLIGHT));
        assertEquals(Arrays.asList("northlight's sets", "Aurora"), side(main, "northlight's sets"));
        InflikrApp.getSettings().edit().putString("flickr_set_order", "Alpha").commit();
        // Re-sorts the lists already loaded.
        CollectionsLoadTask.reorderAll("Alpha");
        tap(main, R.id.leftDrawer, main.getString(R.string.mycollections));
        // Row 0 is the heading. Archipelago first in row 1 means the alphabetical order applied.
        assertTrue(Start.waitFor(() -> "Archipelago".equals(titles(main, R.id.rightDrawer).get(1)), 20000));
        assertEquals(Arrays.asList(main.getString(R.string.mycollections), "Archipelago", "Turku", "Winter"), titles(main, R.id.rightDrawer));
        // Restores the default order, as the sorted lists outlive this test.
        InflikrApp.getSettings().edit().remove("flickr_set_order").commit();
        CollectionsLoadTask.reorderAll("Flickr");
    }

    @Test
    public void profileHeaderOfAUsersStream() throws Exception {
        InflikrActivity main = signIn();
        assertGrid(main, served("photos", "flickr.photos.getContactsPhotos", "count", 50));
        // the avatar in the details of a photo of northlight's opens the profile, loaded from the service
        InflikrSingleImageView photo = null;
        // Scrolls one row at a time until a cell of northlight's shows. If none ever does, photo
        // stays null and the click below throws.
        for (int row = 0; photo == null && row < main.getStreamAdapter().getCount(); row++) {
            main.getStreamView().setSelection(row);
            Start.layout(main);
            photo = cells(main.getStreamView()).stream().filter(c -> NORTHLIGHT.equals(c.getPhoto().getOwner().getId())).findFirst().orElse(null);
        }
        photo.performClick();
        assertTrue(Start.waitFor(() -> InflikrLightboxView.getInstance().isShowing(), 10000));
        main.findViewById(R.id.photoDetail).findViewById(R.id.photoAvatar).performClick();
        // The owner card opens as a popup window, and the last one opened is read.
        View owner = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(Start.waitFor(() -> "northlight".equals(((TextView) owner.findViewById(R.id.userName)).getText().toString()), 20000));
        assertEquals("Tromsø, Norway", ((TextView) owner.findViewById(R.id.userLocation)).getText().toString());
        // The count must equal one page of northlight's photos, followed by " photos | Pro".
        assertEquals(served("photos", "flickr.people.getPhotos", "user_id", NORTHLIGHT).size() + " photos | Pro",
                ((TextView) owner.findViewById(R.id.userOverview)).getText().toString());
        // Photostream
        owner.findViewById(R.id.button1).performClick();
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", NORTHLIGHT));
        main.findViewById(R.id.more).performClick();
        View header = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("northlight", ((TextView) header.findViewById(R.id.userName)).getText().toString());
        assertEquals("Tromsø, Norway", ((TextView) header.findViewById(R.id.userLocation)).getText().toString());
        assertEquals(served("photos", "flickr.people.getPhotos", "user_id", NORTHLIGHT).size() + " photos | Pro",
                ((TextView) header.findViewById(R.id.userOverview)).getText().toString());
        // A third button is present in a user's header.
        assertEquals(View.VISIBLE, header.findViewById(R.id.button3).getVisibility());
        // Favorites
        assertEquals(main.getString(R.string.userFavorites), ((TextView) header.findViewById(R.id.button1)).getText().toString());
        header.findViewById(R.id.button1).performClick();
        assertGrid(main, served("photos", "flickr.favorites.getList", "user_id", NORTHLIGHT));
        // over the favorites the first button offers the photostream again
        main.findViewById(R.id.more).performClick();
        header = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(main.getString(R.string.userPhotostream), ((TextView) header.findViewById(R.id.button1)).getText().toString());
        header.findViewById(R.id.button1).performClick();
        assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", NORTHLIGHT));
        // Sets
        main.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.userSets).performClick();
        assertEquals(Arrays.asList("northlight's sets", "Aurora"), side(main, "northlight's sets"));
        // Photos of: nobody tagged northlight, so the empty stream falls back to Explore
        main.findViewById(R.id.more).performClick();
        // button2 is Photos of.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button2).performClick();
        assertGrid(main, served("photos", "flickr.interestingness.getList"));
    }

    @Test
    public void emptyListsGiveTheirMessageAndEmptyStreamsFallBack() throws Exception {
        InflikrActivity first = signIn();
        // Reset, since signIn() in this test ran again.
        RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
        String[] contacts = { "10002@N02", "10003@N03", NORTHLIGHT };
        // Read before removing, so exactly these favorites can be added back.
        List<String> faves = served("photos", "flickr.favorites.getList", "user_id", ME);
        try {
            for (String c : contacts)
                InflikrApp.getFlickr().getContactsInterface().remove(User.getUser(c));
            for (String f : faves)
                InflikrApp.getFlickr().getFavoritesInterface().remove(f);
            StandIn.member(ME, "30001@N20", false);
            // The contact and group lists are kept for the process, so they are cleared to see the
            // emptied service.
            forget(LoadPeopleListTask.class, "myContactsCache");
            forget(LoadGroupListTask.class, "myGroupsCache");
            // no contacts: their photos fall back to mine
            InflikrActivity main = signIn();
            assertGrid(main, served("photos", "flickr.people.getPhotos", "user_id", ME));
            tap(main, R.id.leftDrawer, main.getString(R.string.mycontacts));
            assertTrue(Start.waitFor(() -> main.getString(R.string.noContact).equals(Start.toast()), 20000));
            tap(main, R.id.leftDrawer, main.getString(R.string.mygroups));
            assertTrue(Start.waitFor(() -> main.getString(R.string.noGroup).equals(Start.toast()), 20000));
            // no favorites: Explore
            tap(main, R.id.leftDrawer, main.getString(R.string.favorites));
            assertGrid(main, served("photos", "flickr.interestingness.getList"));
        } finally {
            // Each contact gets back its own pair of flags.
            InflikrApp.getFlickr().getContactsInterface().add(User.getUser(contacts[0]), false, true);
            InflikrApp.getFlickr().getContactsInterface().add(User.getUser(contacts[1]), true, false);
            InflikrApp.getFlickr().getContactsInterface().add(User.getUser(contacts[2]), false, false);
            for (String f : faves)
                InflikrApp.getFlickr().getFavoritesInterface().add(f);
            StandIn.member(ME, "30001@N20", true);
            forget(LoadPeopleListTask.class, "myContactsCache");
            forget(LoadGroupListTask.class, "myGroupsCache");
        }
    }

    @Test
    public void aPhotoWithoutOwnerBindsAndOpensWhileSignedOut() throws Exception {
        InflikrActivity main = main();
        assertTrue(Start.waitFor(() -> !cells(main.getStreamView()).isEmpty(), 20000));
        InflikrSingleImageView cell = cells(main.getStreamView()).get(0);
        // This photo has no owner and no sizes, only an id and a title.
        Photo photo = new Photo();
        photo.setId("9001");
        photo.setTitle("Sunset over Ruissalo");
        // Rebound at the cell's own position, which must neither throw nor keep the old photo.
        cell.bind(photo, cell.getPosition(), false, main);
        assertSame(photo, cell.getPhoto());
        cell.performClick();
        assertTrue(Start.waitFor(() -> InflikrLightboxView.getInstance().isShowing() && InflikrLightboxView.getInstance().getPhoto() == photo, 10000));
    }

    @Test
    public void gridLoadsMoreOnceUpToTheEnd() throws Exception {
        InflikrActivity main = main();
        BasePhotoAdapter old = main.getStreamAdapter();
        tap(main, R.id.leftDrawer, main.getString(R.string.explore));
        // one main-thread message at a time: the new grid's first rows at once ask for more (for Explore, the day before)
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Stops once the adapter has been replaced and its current task is no longer the initial
        // load, which means the load-more has begun.
        while (!(main.getStreamAdapter() != old && task(main) != field(main.getStreamAdapter(), BasePhotoAdapter.class, "initialTask"))) {
            assertTrue(System.currentTimeMillis() < end);
            // Nothing due yet: a short sleep lets background threads post their results.
            if (looper.isIdle())
                Thread.sleep(10);
            else
                looper.runOneTask();
        }
        Object more = task(main);
        // while it runs, the rows further down start no other load
        main.getStreamView().setSelection(main.getStreamAdapter().getCount() - 1);
        Start.layout(main);
        assertSame(more, task(main));
        // that day has no photos: the end is reached, the grid stays as it was, and no further load starts
        assertTrue(Start.waitFor(() -> (Boolean) field(main.getStreamAdapter(), BasePhotoAdapter.class, "endReached"), 20000));
        // Scrolls back to the top and to the end again. This must still start no new load.
        main.getStreamView().setSelection(0);
        Start.layout(main);
        main.getStreamView().setSelection(main.getStreamAdapter().getCount() - 1);
        Start.layout(main);
        assertSame(more, task(main));
        // Only the first page stays in the grid.
        assertEquals(served("photos", "flickr.interestingness.getList"), grid(main));
    }

    @Test
    public void gridListTakesAPhotoWithoutSizesAndStaysFlatThroughAShuffle() throws Exception {
        main();
        PhotoList list = PhotoList.create(null);
        Photo sized = new Photo(), unsized = new Photo();
        sized.setId("a");
        // 3000 × 2000 gives this photo a known aspect. The next photo has no sizes at all.
        sized.setMediumSize(new Size());
        sized.getMediumSize().setWidth(3000);
        sized.getMediumSize().setHeight(2000);
        unsized.setId("b");
        // the sized photo waits to fill its row when the one without sizes comes: each gets a row, in order
        list.add(sized);
        list.add(unsized);
        // end() flushes the row still waiting to fill.
        list.end();
        assertEquals(Arrays.asList(sized, unsized), new ArrayList<Photo>(list));
        // shuffled while flat, the list stays flat and shows a photo added after
        list.setFlat(true);
        list.randomize();
        list.add(new Photo());
        assertTrue(list.isFlat());
        assertEquals(3, list.size());
        // cleared, then unshuffled: none of the cleared photos comes back
        list.clear();
        list.unrandomize();
        assertTrue(list.isEmpty());
    }

    @Test
    public void gridSharpensWhenScrollingStops() throws Exception {
        InflikrActivity main = main();
        tap(main, R.id.leftDrawer, main.getString(R.string.recent));
        // the rest pass starts 500 ms of the looper's clock after the grid rests, and every frame drawn moves that
        // clock on by the frame delay: until the first pass is seen, a frame waits for the clock, which moves 1 ms
        // a step, so that the loads and not the animations set the pace
        Duration frameDelay = ShadowChoreographer.getFrameDelay();
        // A frame delay of 1 ms while paused. Both values are restored before the later() steps.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ShadowChoreographer.setPaused(true);
        List<String> recent = served("photos", "flickr.photos.getRecent");
        assertTrue(recent.size() > 0);
        frames(() -> recent.equals(grid(main)));
        assertEquals(recent, grid(main));
        Start.layout(main);
        // the first pass shows thumbnails (a cell whose load failed waits for the rest pass) and
        // nothing sharper; once the grid rests, its cells sharpen to the small size
        frames(() -> shows(main, ImageSize.Thumbnail, 100));
        List<InflikrSingleImageView> first = cells(main.getStreamView());
        assertTrue(first.stream().anyMatch(c -> c.getBitmap() != null && Math.max(c.getBitmap().getWidth(), c.getBitmap().getHeight()) == 100));
        assertTrue(first.stream().noneMatch(c -> c.getPhotoInfo() != null && c.getPhotoInfo().getSize() != ImageSize.Thumbnail));
        // From here on, frames and delays follow the normal clock again.
        ShadowChoreographer.setPaused(false);
        ShadowChoreographer.setFrameDelay(frameDelay);
        // Small is drawn at 240 px on its longer side, and Thumbnail at 100 px.
        assertTrue(later(() -> shows(main, ImageSize.Small, 240)));
        // scrolling down hides the action bar, scrolling back up shows it
        Thread.sleep(300);
        main.getStreamView().setSelection(2);
        Start.layout(main);
        // Scrolled down: the action bar hides.
        assertEquals(View.INVISIBLE, main.getActionBarView().getVisibility());
        Thread.sleep(300);
        main.getStreamView().setSelection(0);
        Start.layout(main);
        assertEquals(View.VISIBLE, main.getActionBarView().getVisibility());
        // the same for the cells a finger drags into view, once it lets go
        drag(main.getStreamView(), 300);
        // The drag must have scrolled the grid, or the check below would only see the old cells.
        assertTrue(main.getStreamView().getFirstVisiblePosition() > 0);
        assertTrue(later(() -> shows(main, ImageSize.Small, 240)));
    }

    static Object task(InflikrActivity main) {
        return field(main.getStreamAdapter(), BasePhotoAdapter.class, "currentTask");
    }

    @Test
    public void deviceGalleryBranchShowsTheDcimImages() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File a = image(new File(dcim, "a.png"), "png"), b = image(new File(dcim, "Camera/b.jpg"), "jpg");
        // A hidden folder's image and a non-image file, neither of which may appear in the grid.
        image(new File(dcim, ".thumbnails/t.jpg"), "jpg");
        new FileOutputStream(new File(dcim, "notes.txt")).close();
        InflikrActivity main = main();
        // no menu entry carries this title: a drawer row that did would go to this branch
        ListView list = main.findViewById(R.id.leftDrawer);
        // Row 0 is given the Device title, and the click handler goes by the row's text.
        InflikrMenuItemView row = (InflikrMenuItemView) list.getAdapter().getView(0, null, list);
        row.setText(main.getString(R.string.device));
        list.performItemClick(row, 0, 0);
        // A photo's id is its path with each '/' replaced by '_'.
        assertGrid(main, Arrays.asList(a.getPath().replace("/", "_"), b.getPath().replace("/", "_")));
        Start.layout(main);
        assertTrue(Start.waitFor(() -> {
            List<InflikrSingleImageView> cells = cells(main.getStreamView());
            for (InflikrSingleImageView c : cells)
                if (c.getBitmap() == null || c.getBitmap().getWidth() != 64)
                    return false;
            return cells.size() == 2;
        }, 20000));
        // the loads closed the files they read
        for (File fd : new File("/proc/self/fd").listFiles())
            assertTrue(fd.getCanonicalPath(), !Arrays.asList(a.getCanonicalPath(), b.getCanonicalPath()).contains(fd.getCanonicalPath()));
    }

    @Test
    public void dropboxBranchShowsTheCameraUploads() throws Exception {
        File root = new File(app.getCacheDir(), "dropbox");
        // The Dropbox client reads this folder as its root.
        System.setProperty("dropbox.root", root.getPath());
        File a = image(new File(root, "Camera Uploads/IMG 1.jpg"), "jpg");
        image(new File(root, "Camera Uploads/IMG 2.jpg"), "jpg");
        InflikrActivity main = main();
        // linked as the settings' Dropbox box and the screen's return from the sign-in do it
        DropboxManager.getInstance().startAuthentication(main, null);
        DropboxManager.getInstance().completeAuthentication(main);
        // a device in another language and time zone
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // France and Paris, restored in finally, because both defaults hold for the whole JVM.
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            dropboxRow(main);
            // Ids drop the spaces and replace '/' with '_': "Camera Uploads/IMG 1.jpg" becomes
            // "_CameraUploads_IMG1.jpg".
            assertGrid(main, Arrays.asList("_CameraUploads_IMG1.jpg", "_CameraUploads_IMG2.jpg"));
            // the date of the file, to the second
            assertEquals(a.lastModified() / 1000 * 1000, main.getStreamAdapter().getPhotoSet().getAllPhotos().get(0).getDateTaken().getTime());
            Start.layout(main);
            assertTrue(Start.waitFor(() -> {
                List<InflikrSingleImageView> cells = cells(main.getStreamView());
                for (InflikrSingleImageView c : cells)
                    if (c.getBitmap() == null || c.getBitmap().getWidth() != 64)
                        return false;
                return cells.size() == 2;
            }, 20000));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
            DropboxManager.getInstance().reset(main);
        }
    }

    @Test
    public void dropboxBranchWithoutCameraUploadsSaysSo() throws Exception {
        System.setProperty("dropbox.root", new File(app.getCacheDir(), "dropbox").getPath());
        InflikrActivity main = main();
        DropboxManager.getInstance().startAuthentication(main, null);
        DropboxManager.getInstance().completeAuthentication(main);
        try {
            dropboxRow(main);
            // Without a Camera Uploads folder, the listing fails with 404 and the app shows it in
            // its error text.
            String message = main.getString(R.string.dbListError, "404 Not Found");
            assertTrue(Start.waitFor(() -> Start.toasts().contains(message), 20000));
        } finally {
            DropboxManager.getInstance().reset(main);
        }
    }

    /** No menu entry carries the Dropbox title: taps a drawer row that does, which goes to the Dropbox branch. */
    static void dropboxRow(InflikrActivity main) {
        ListView list = main.findViewById(R.id.leftDrawer);
        InflikrMenuItemView row = (InflikrMenuItemView) list.getAdapter().getView(0, null, list);
        row.setText(main.getString(R.string.dropbox));
        list.performItemClick(row, 0, 0);
    }

    static File image(File f, String format) throws Exception {
        f.getParentFile().mkdirs();
        // A black 64 × 48 RGB image in the given format.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    @Test
    public void backOnTheLoadingOverlayCancelsTheLoad() throws Exception {
        InflikrActivity main = main();
        List<String> explore = grid(main);
        tap(main, R.id.leftDrawer, main.getString(R.string.recent));
        View overlay = main.findViewById(R.id.loadingOverlay);
        // The overlay shows while the Recent load runs.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        main.onBackPressed();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // The condition is always false. The 3 s give a cancelled load the time to post anything,
        // and the grid must still show Explore.
        Start.waitFor(() -> false, 3000);
        assertEquals(explore, grid(main));
    }
}
