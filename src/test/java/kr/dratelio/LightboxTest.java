/*
 * Checks the lightbox and the detail panel through the screens, as a user would use them: opening
 * and swiping photos, zoom, details such as EXIF and map behind Pro, favourites, comments,
 * contacts, and how things behave when offline or signed out. Every screen is opened through
 * start(), which records it so that tearDown can close them all. explore() or signedIn() gives the
 * main screen, and open() scrolls the grid to a photo's cell and taps it. The other helpers then
 * read the panel, or read the service directly (after signRequests), so that what the app shows
 * can be compared with what the service holds.
 */
package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.comments.Comment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.billing.store.BillingStore;
import kr.dratelio.load.CommentTask;
import kr.dratelio.load.PhotoSource;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

/** The lightbox and a photo's details, comments, favourite and contact. */
@RunWith(RobolectricTestRunner.class)
public class LightboxTest {
    /**
     * The account whose favourites faved() reads.
     */
    static final String KARIN = "10001@N01";
    Application app;
    /**
     * Screens in the order they were started; tearDown closes each of them.
     */
    final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /** The user leaves: the screens close, so that none of them lays out again during the next test. */
    @After
    public void tearDown() throws Exception {
        // Each screen is taken through the normal lifecycle order down to destroy, so it no longer
        // reacts to layout or to loads.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        Start.settle();
    }

    <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so the screen is shown when
        // it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @Before
    public void setUp() throws Exception {
        // The app keeps state in statics, so it is cleared before each test, and so are the test
        // purchases, which would otherwise carry Pro over to the next test.
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // a fresh install, unpaid: the app keeps its settings and user in statics
        Start.freshInstall(app);
        BillingStore.clearOwnedForTest();
    }

    /** The splash's Skip: the main screen with Explore, signed out. */
    InflikrActivity explore() throws Exception {
        // A null intent starts the splash just as the launcher would.
        InflikrSplashActivity splash = start(InflikrSplashActivity.class, null);
        splash.findViewById(R.id.skipFlickr).performClick();
        InflikrActivity main = start(InflikrActivity.class, shadowOf(splash).getNextStartedActivity());
        // The adapter appears only once Explore has loaded, so the test waits for it to exist and
        // to hold at least one photo.
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 30000));
        main.closeDrawer();
        return main;
    }

    /** Connect on the splash, the service's sign-in page (it redirects to the app), then Explore from the drawer. */
    InflikrActivity signedIn() throws Exception {
        start(InflikrSplashActivity.class, null).findViewById(R.id.connectFlickr).performClick();
        // Connect leads to an activity that views the sign-in URL; the test waits until it has
        // been started.
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(app).getNextStartedActivity().getDataString()).openConnection();
        // The redirect is not followed, so that its Location header, which is the app's callback
        // URI, can be handed to the main screen as a VIEW intent.
        c.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
        InflikrActivity main = start(InflikrActivity.class, callback);
        // A signed-in start first shows contacts, so the test waits for both the user and that
        // source before it changes to Explore.
        assertTrue(Start.waitFor(() -> InflikrApp.getUser() != null && InflikrApp.getCurrentSource() == PhotoSource.s_contacts, 30000));
        drawer(main, main.getString(R.string.explore));
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_explore, 30000));
        main.closeDrawer();
        return main;
    }

    static void drawer(InflikrActivity main, String entry) {
        main.openLeftDrawer();
        ListView list = main.findViewById(R.id.leftDrawer);
        // Compares each drawer item with the text given and clicks every match, with a new item
        // view, as a tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (entry.equals(list.getAdapter().getItem(i)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Scrolls the grid until the cell of the photo shows. */
    static InflikrSingleImageView cell(InflikrActivity main, String id) throws InterruptedException {
        ListView grid = (ListView) main.getStreamView();
        InflikrSingleImageView[] found = new InflikrSingleImageView[1];
        assertTrue("cell of " + id, Start.waitFor(() -> {
            // Each pass moves the selection through every position and lays the grid out at each
            // one, stopping once the cell is found; if it is not found the whole pass runs again
            // until 30 s are up.
            for (int pos = 0; pos < grid.getCount() && found[0] == null; pos++) {
                grid.setSelection(pos);
                Start.layout(main);
                found[0] = find(grid, id);
            }
            return found[0] != null;
        }, 30000));
        return found[0];
    }

    static InflikrSingleImageView find(View v, String id) {
        // Only visible cells count, so a hidden cell for the same photo is not picked.
        return Start.cells(v).stream().filter(c -> c.getVisibility() == View.VISIBLE && id.equals(c.getPhoto().getId()))
                .findFirst().orElse(null);
    }

    /** Taps the photo's cell; the lightbox slides in. */
    static InflikrLightboxView open(InflikrActivity main, String id) throws InterruptedException {
        cell(main, id).performClick();
        InflikrLightboxView lightbox = InflikrLightboxView.getInstance();
        // A Y of 0 means the slide-in has finished, and the photo id shows that the lightbox
        // opened on the tapped photo.
        assertTrue(frames(() -> lightbox.isShowing() && id.equals(lightbox.getPhoto().getId()) && lightbox.getY() == 0, 10000));
        Start.layout(main);
        return lightbox;
    }

    /** The detail panel of the photo the lightbox shows (the other one waits beside it for a neighbour). */
    static View details(InflikrActivity main) {
        View panel = main.findViewById(R.id.photoDetail);
        // There are two panels that change roles as the user swipes; when photoDetail is the
        // waiting alternate, the current panel is photoDetailAlternate.
        return panel == InflikrLightboxView.getInstance().getAlternate() ? main.findViewById(R.id.photoDetailAlternate) : panel;
    }

    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** Lets the screen draw its frames (the main looper's clock moves) until the condition holds. */
    static boolean frames(BooleanSupplier done, long millis) throws InterruptedException {
        // Each step moves the main looper's clock 16 ms and sleeps 4 ms so background threads can
        // progress, while t counts 20 ms a step; a budget of 5000 therefore allows up to 250
        // steps. The final check reports the condition even when the budget ran out.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(4);
        }
        return done.getAsBoolean();
    }

    static boolean toast(String text) throws InterruptedException {
        // Looks at every toast shown so far, not only the latest one, so a toast that was quickly
        // followed by another is still found.
        return Start.waitFor(() -> Start.toasts().contains(text), 20000);
    }

    /** A one-finger drag across the lightbox, as fast as a fling. */
    static void swipe(View v, float fromX, float toX) {
        // Five moves, 10 ms apart, cover the distance in even fifths, and the finger lifts at 60
        // ms. From 900 to 100 the moves go to 740, 580, 420, 260 and 100. The short time makes it
        // a fling.
        long t0 = SystemClock.uptimeMillis();
        float y = v.getHeight() / 3f;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    static void doubleTap(View v, float x, float y) {
        // Two taps of 50 ms each, with the second one starting 120 ms after the first, on the same
        // spot.
        long t0 = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0 + 120, t0 + 120, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0 + 120, t0 + 170, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The test's own reads of the service (the next read) are signed as the app's are. */
    static void signRequests() throws Exception {
        // The test's own calls to the service go through the same request context as the app, so
        // they are given the app's OAuth.
        RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
    }

    static List<String> serviceComments(String photoId) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (Comment c : InflikrApp.getFlickr().getCommentsInterface().getList(photoId, null, null))
            texts.add(c.getText());
        return texts;
    }

    static boolean faved(String photoId) throws Exception {
        // Reads the first page of up to 100 favourites of KARIN and looks for the id there.
        for (Photo p : (List<Photo>) InflikrApp.getFlickr().getFavoritesInterface().getList(KARIN, null, 100, 1))
            if (p.getId().equals(photoId))
                return true;
        return false;
    }

    /** What a view or stand-in keeps to itself (the tiles cut from the original, the map's camera). */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and gives an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int apiCalls(String method) {
        int n = 0;
        // Goes over a copy of the hit list, counting every hit that names both the API and the
        // given method text.
        for (String hit : new ArrayList<String>(com.google.analytics.tracking.android.EasyTracker.getTracker().hits))
            n += hit.contains("flickr_api") && hit.contains(method) ? 1 : 0;
        return n;
    }

    /** The owner's avatar in the detail panel opens the profile; once it shows, its follow button is tapped. */
    static void follow(InflikrActivity main) throws InterruptedException {
        details(main).findViewById(R.id.photoAvatar).performClick();
        View profile = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The header appears only after the profile has loaded, and the follow button is not
        // tapped before that.
        assertTrue(Start.waitFor(() -> profile.findViewById(R.id.headerContainer).getVisibility() == View.VISIBLE, 20000));
        profile.findViewById(R.id.button3).performClick();
    }

    static String followLabel() {
        return text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.button3);
    }

    /** Pro as the store knows it: the item owned (a test's own call), then Go Pro in the drawer. */
    static void goPro(InflikrActivity main) throws InterruptedException {
        // The purchase is made owned first, so the drawer's Go Pro finds it and shows the welcome
        // toast.
        BillingStore.setOwnedForTest("inflikr_pro", "Purchased from left drawer");
        drawer(main, main.getString(R.string.goPro));
        assertTrue(toast(main.getString(R.string.welcomePro)));
        main.closeDrawer();
    }

    @Test
    public void tapOpensLightboxSwipesZoomsAndBackCloses() throws Exception {
        InflikrActivity main = explore();
        InflikrLightboxView lightbox = open(main, "9024");
        assertEquals("Aurora over Kvaløya", text(details(main), R.id.photoTitle));
        String next = lightbox.getPhoto().getNext().getId();

        // Right to left moves on to the next photo, and the swipe after it goes back.
        swipe(lightbox, lightbox.getWidth() * 0.9f, lightbox.getWidth() * 0.1f);
        assertTrue(frames(() -> next.equals(lightbox.getPhoto().getId()), 5000));
        assertEquals(lightbox.getPhoto().getTitle(), text(details(main), R.id.photoTitle));
        swipe(lightbox, lightbox.getWidth() * 0.1f, lightbox.getWidth() * 0.9f);
        assertTrue(frames(() -> "9024".equals(lightbox.getPhoto().getId()), 5000));
        assertEquals("Aurora over Kvaløya", text(details(main), R.id.photoTitle));

        // a double tap zooms in to fill the height, and the original (3000 px) is loaded for the sharper view
        doubleTap(lightbox, lightbox.getWidth() / 2f, lightbox.getHeight() / 2f);
        assertTrue(frames(() -> lightbox.getCurrentScale() > 1.5f, 5000));
        // The original's tiles are cut in the background, so the private field is polled until it
        // is set.
        assertTrue(Start.waitFor(() -> field(lightbox, "tileBitmaps") != null, 30000));

        main.onBackPressed();
        assertTrue(frames(() -> !lightbox.isShowing(), 5000));
        // After back, the grid must be visible again below the closed lightbox.
        assertEquals(View.VISIBLE, main.getStreamView().getVisibility());
    }

    @Test
    public void reopenedOnTheFirstPhotoTheLightboxKeepsNoOldNeighbour() throws Exception {
        InflikrActivity main = explore();
        Photo first = Start.cells(main.getStreamView()).get(0).getPhoto();
        assertEquals(null, first.getPrev());
        // Opening the second photo loads the first as its previous neighbour, so prevBitmap stops
        // being the placeholder.
        InflikrLightboxView lightbox = open(main, first.getNext().getId());
        assertTrue(Start.waitFor(() -> field(lightbox, "prevBitmap") != field(lightbox, "placeholderBitmap"), 20000));
        main.onBackPressed();
        assertTrue(frames(() -> !lightbox.isShowing(), 5000));
        open(main, first.getId());
        // Compared by identity: on the first photo nothing comes before it, so the previous slot
        // must hold the placeholder and not the bitmap kept from the last opening.
        assertTrue(field(lightbox, "prevBitmap") == field(lightbox, "placeholderBitmap"));
    }

    @Test
    public void detailPanelShowsTitleOwnerCountsDescriptionDateLicenceAndTags() throws Exception {
        InflikrActivity main = explore();
        open(main, "9001");
        View d = details(main);
        assertEquals("Sunset over Ruissalo", text(d, R.id.photoTitle));
        assertEquals("karin_a", text(d, R.id.photoOwner));
        assertEquals("312", text(d, R.id.viewCount));
        assertEquals("2", text(d, R.id.favCount));
        // The count must match what the service returns, not a number kept in the app.
        assertEquals("" + serviceComments("9001").size(), text(d, R.id.commentCount));
        float collapsed = d.getY();
        d.findViewById(R.id.comment).performClick();
        // A tap on comment must raise the panel more than 100 px above where it rested.
        assertTrue(frames(() -> d.getY() < collapsed - 100, 5000));
        assertTrue(Start.waitFor(() -> text(d, R.id.description).contains("Last light at the beach."), 20000));
        assertTrue(text(d, R.id.description).startsWith("Sunset over Ruissalo"));
        assertEquals("Jul 12, 2013", text(d, R.id.dateTaken));
        assertEquals("Attribution License", text(d, R.id.license));
        // the machine tag geo:country=finland is left out
        ViewGroup tags = d.findViewById(R.id.tags);
        List<String> shown = new ArrayList<String>();
        // Starts at child 1, so child 0 is not read as a tag.
        for (int i = 1; i < tags.getChildCount(); i++)
            shown.add(String.valueOf(((TextView) tags.getChildAt(i)).getText()));
        assertEquals("[sunset, beach, sea, finland]", shown.toString());
    }

    @Test
    public void tagsWrappedOntoRowsOfTheirOwnAllShow() throws Exception {
        InflikrActivity main = explore();
        open(main, "9001");
        ViewGroup tags = details(main).findViewById(R.id.tags);
        // as narrow as its widest tag, so that each tag wraps onto a row of its own
        int widest = 0;
        for (int i = 0; i < tags.getChildCount(); i++)
            widest = Math.max(widest, tags.getChildAt(i).getMeasuredWidth());
        // The width is set exactly to the widest tag plus padding and the height is left open, so
        // every tag has to wrap and the measured height has to grow to take in all the rows.
        tags.measure(View.MeasureSpec.makeMeasureSpec(widest + tags.getPaddingLeft() + tags.getPaddingRight(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tags.layout(0, 0, tags.getMeasuredWidth(), tags.getMeasuredHeight());
        View last = tags.getChildAt(tags.getChildCount() - 1);
        // The last tag's bottom plus the bottom padding must reach the measured height exactly, so
        // no row is cut off or left out.
        assertEquals(tags.getMeasuredHeight(), last.getBottom() + tags.getPaddingBottom());
    }

    @Test
    public void cameraRowShowsTheProTeaserAndWithProTheExif() throws Exception {
        InflikrActivity main = explore();
        open(main, "9024");
        View d = details(main);
        assertEquals("Sony ILCE-7", text(d, R.id.cameraName));
        View row = (View) d.findViewById(R.id.moreCamera).getParent();
        // Without Pro the first tap shows the teaser and not the lens row, and the second tap
        // closes the row so the table is hidden.
        row.performClick();
        assertEquals(View.VISIBLE, ((View) d.findViewById(R.id.proTeaser).getParent()).getVisibility());
        Start.layout(main);
        // A layout pass is needed before getLineCount means anything.
        assertTrue(((TextView) d.findViewById(R.id.proTeaser)).getLineCount() <= 2);
        assertEquals(View.GONE, ((View) d.findViewById(R.id.lens).getParent()).getVisibility());
        row.performClick();
        assertEquals(View.GONE, d.findViewById(R.id.exifTable).getVisibility());

        goPro(main);
        row.performClick();
        // With Pro the EXIF values load in the background, so the test waits for the lens before
        // it checks the table.
        assertTrue(Start.waitFor(() -> "FE 16-35mm F4 ZA OSS".equals(text(d, R.id.lens)), 20000));
        assertEquals(View.VISIBLE, d.findViewById(R.id.exifTable).getVisibility());
        assertEquals("16.0 mm", text(d, R.id.focal));
        assertEquals("8", text(d, R.id.shutter));
        assertEquals("4.0", text(d, R.id.aperture));
        assertEquals("1600", text(d, R.id.iso));
    }

    @Test
    public void locationRowShowsThePlaceAndWithProTheMap() throws Exception {
        // a device with Play services, whose geocoder knows the place
        PackageInfo gms = new PackageInfo();
        // A fake Play services package with a geocoder answer set in advance, so that the place
        // name can be worked out offline.
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Address place = new Address(Locale.UK);
        place.setLocality("Tromsø");
        place.setCountryName("Norway");
        List<Address> places = new ArrayList<Address>();
        places.add(place);
        shadowOf(InflikrApp.getGeocoder()).setFromLocation(places);

        InflikrActivity main = explore();
        open(main, "9024");
        View d = details(main);
        assertTrue(Start.waitFor(() -> "Tromsø, Norway".equals(text(d, R.id.locationName)), 20000));
        View row = (View) d.findViewById(R.id.moreLocation).getParent();
        // Without Pro, opening the row shows the teaser in place of the map, and the next tap
        // closes it again.
        row.performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.proLocationTeaser).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.locationMap).getVisibility());
        row.performClick();

        goPro(main);
        row.performClick();
        View map = d.findViewById(R.id.locationMap);
        assertEquals(View.VISIBLE, map.getVisibility());
        Object googleMap = ((com.google.android.gms.maps.MapView) map).getMap();
        com.google.android.gms.maps.model.LatLng target = (com.google.android.gms.maps.model.LatLng) field(googleMap, "cameraTarget");
        assertEquals(69.6833, target.latitude, 0.001);
        assertEquals(18.6167, target.longitude, 0.001);
        assertEquals(1, ((List<?>) field(googleMap, "markers")).size());
    }

    @Test
    public void starMarksAndUnmarksAFavouriteButNotOnTheOwnPhoto() throws Exception {
        InflikrActivity main = signedIn();
        InflikrLightboxView lightbox = open(main, "9037");
        View d = details(main);
        // The panel's count before the tap is the baseline: adding a favourite must raise it by
        // one, and removing it must bring it back.
        int faves = Integer.parseInt(text(d, R.id.favCount));
        d.findViewById(R.id.fav).performClick();
        assertTrue(toast(main.getString(R.string.favAdded)));
        assertTrue(Start.waitFor(() -> text(d, R.id.favCount).equals("" + (faves + 1)), 20000));
        // The service is read with the signed-in user's signature, so that the change is seen
        // there and not only in the panel.
        signRequests();
        assertTrue(faved("9037"));

        d.findViewById(R.id.fav).performClick();
        assertTrue(toast(main.getString(R.string.favRemoved)));
        assertTrue(Start.waitFor(() -> text(d, R.id.favCount).equals("" + faves), 20000));
        assertFalse(faved("9037"));

        main.onBackPressed();
        assertTrue(frames(() -> !lightbox.isShowing(), 5000));
        open(main, "9001");
        // Photo 9001 belongs to the signed-in user, so the star is refused with its own message.
        details(main).findViewById(R.id.fav).performClick();
        assertTrue(toast(main.getString(R.string.favMyPhoto)));
    }

    @Test
    public void commentsListAndANewCommentShowsAndCounts() throws Exception {
        InflikrActivity main = signedIn();
        open(main, "9024");
        View d = details(main);
        int count = Integer.parseInt(text(d, R.id.commentCount));
        // The panel's count and the service's list size are kept apart: the label is checked
        // against the first and the list against the second.
        int before = serviceComments("9024").size();
        d.findViewById(R.id.comment).performClick();
        ListView list = d.findViewById(R.id.commentsList);
        assertTrue(Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == before, 20000));
        assertEquals(count + " comments", text(d, R.id.commentsLabelText));

        TextView input = d.findViewById(R.id.newComment);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.requestFocus();
        // The field is focused and filled as typing would do it.
        input.setText("nice");
        d.findViewById(R.id.sendComment).performClick();
        assertTrue(toast(main.getString(R.string.commentPosted)));
        assertEquals((count + 1) + " comments", text(d, R.id.commentsLabelText));
        assertTrue(Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == before + 1, 20000));
        List<String> texts = serviceComments("9024");
        assertEquals(before + 1, texts.size());
        // The new comment is last in the service's list; only the start of the text is checked.
        assertTrue(texts.get(before), texts.get(before).startsWith("nice"));
    }

    @Test
    public void tapOnACommentAuthorShowsTheAuthor() throws Exception {
        InflikrActivity main = explore();
        InflikrLightboxView lightbox = open(main, "9024");
        View d = details(main);
        d.findViewById(R.id.comment).performClick();
        ListView list = d.findViewById(R.id.commentsList);
        assertTrue(Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        Comment first = (Comment) list.getAdapter().getItem(0);
        // Tapping the author's avatar must search for that author, so the search field shows the
        // name and the lightbox closes.
        list.getAdapter().getView(0, null, list).findViewById(R.id.commentAvatar).performClick();
        assertEquals(first.getAuthorName(), main.getActionBarView().getSearchField().getText().toString());
        assertTrue(frames(() -> !lightbox.isShowing(), 5000));
    }

    @Test
    public void commentTaskRemoveDeletesTheComment() throws Exception {
        InflikrActivity main = signedIn();
        InflikrLightboxView lightbox = open(main, "9024");
        signRequests();
        // The comment is added directly through the service, and the one with the returned id is
        // then found, so the task has a real comment to remove.
        String id = InflikrApp.getFlickr().getCommentsInterface().addComment("9024", "to be removed");
        Comment mine = null;
        for (Comment c : InflikrApp.getFlickr().getCommentsInterface().getList("9024", null, null))
            mine = id.equals(c.getId()) ? c : mine;
        Photo photo = lightbox.getPhoto();
        int count = photo.getComments();
        new CommentTask(main, photo, mine).execute("remove");
        assertTrue(toast(main.getString(R.string.commentRemoved)));
        // The task changes the count on the same Photo object the lightbox shows.
        assertEquals(count - 1, photo.getComments());
        assertFalse(serviceComments("9024").contains("to be removed"));
    }

    @Test
    public void followAddsChangesAndRemovesAContactAndTheSameRelationOrADismissedDialogSendsNothing() throws Exception {
        InflikrActivity main = signedIn();
        open(main, "9031");
        follow(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A user who is not yet a contact gets three choices; item 1 is Friend.
        assertEquals("[Contact, Friend, Family]", java.util.Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        assertTrue(toast(main.getString(R.string.contactFriend, "quietbird")));
        // The relation reads as [friend, family] flags.
        assertEquals("[1, 0]", relation("10005@N05"));

        // the profile shows the new relation; choosing it again sends nothing
        follow(main);
        assertEquals(main.getString(R.string.userIsFriend), followLabel());
        // Choosing the relation the user already has must make no contacts call; the count taken
        // here shows that only the later Family choice adds one.
        int calls = apiCalls("flickr.contacts.");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        follow(main);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Now that the user is a contact, a fourth choice, Unfollow, is added.
        assertEquals("[Contact, Friend, Family, Unfollow]", java.util.Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(2);
        assertTrue(toast(main.getString(R.string.contactFamily, "quietbird")));
        assertEquals(calls + 1, apiCalls("flickr.contacts."));
        // The Friend toast must still appear only once, so choosing Friend again showed nothing.
        assertEquals(1, java.util.Collections.frequency(Start.toasts(), main.getString(R.string.contactFriend, "quietbird")));
        assertEquals("[0, 1]", relation("10005@N05"));

        // back out of the dialog: nothing is sent, and the next choice goes through
        follow(main);
        calls = apiCalls("flickr.contacts.");
        // Cancelling the dialog must send nothing; the next dialog still works, and choosing
        // Unfollow there makes one call.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        follow(main);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(toast(main.getString(R.string.contactRemoved, "quietbird")));
        assertEquals(calls + 1, apiCalls("flickr.contacts."));
        assertEquals(null, relation("10005@N05"));
    }

    /** The user's [friend, family] flags in the service's contact list, or null when not a contact. */
    static String relation(String nsid) throws Exception {
        signRequests();
        // Goes through the signed-in user's contacts; a user who is not among them gives null.
        for (Object o : (List<?>) InflikrApp.getFlickr().getContactsInterface().getList()) {
            com.googlecode.lantevel.contacts.Contact u = (com.googlecode.lantevel.contacts.Contact) o;
            if (u.getId().equals(nsid))
                return "[" + (u.isFriend() ? 1 : 0) + ", " + (u.isFamily() ? 1 : 0) + "]";
        }
        return null;
    }

    @Test
    public void openingAPhotoWithoutNetworkShowsNotConnected() throws Exception {
        InflikrActivity main = explore();
        // With no active network the app counts as offline; the already loaded grid still lets the
        // photo open.
        shadowOf((ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InflikrLightboxView lightbox = open(main, "9024");
        assertTrue(Start.waitFor(() -> !InflikrApp.isConnected(), 10000));
        // the next photo's details cannot load
        swipe(lightbox, lightbox.getWidth() * 0.9f, lightbox.getWidth() * 0.1f);
        assertTrue(toast(main.getString(R.string.notConnectedCannotLoad)));
    }

    // Checks ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void blankCommentIsNotSent() throws Exception {
        InflikrActivity main = signedIn();
        open(main, "9024");
        View d = details(main);
        int before = serviceComments("9024").size();
        d.findViewById(R.id.comment).performClick();
        TextView input = d.findViewById(R.id.newComment);
        input.setText("   ");
        // Only spaces are typed, so nothing is sent and the field keeps its text.
        d.findViewById(R.id.sendComment).performClick();
        // a sent comment would clear the field at once
        assertEquals("   ", input.getText().toString());
        // A second of frames gives any request that was wrongly started time to reach the service
        // before the count is compared.
        frames(() -> false, 1000);
        assertEquals(before, serviceComments("9024").size());
        assertFalse(Start.toasts().contains(main.getString(R.string.commentPosted)));
    }

    @Test
    public void signedOutFavouriteAndFollowAskToSignIn() throws Exception {
        InflikrActivity main = explore();
        open(main, "9024");
        // Signed out, both the star and the follow button ask the user to sign in, and no contact
        // dialog opens.
        details(main).findViewById(R.id.fav).performClick();
        assertTrue(toast(main.getString(R.string.signinFavorite)));
        follow(main);
        assertTrue(toast(main.getString(R.string.signinRequired)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void commentsOfAPhotoTheServiceDoesNotKnowAreIgnored() throws Exception {
        InflikrActivity main = explore();
        InflikrSingleImageView cell = cell(main, "9024");
        // the photo is gone from the service since the grid loaded
        cell.getPhoto().setId("9099");
        try {
            cell.performClick();
            InflikrLightboxView lightbox = InflikrLightboxView.getInstance();
            assertTrue(frames(() -> lightbox.isShowing() && lightbox.getY() == 0, 10000));
            View d = details(main);
            // The number of exception hits before the tap is the baseline; an error from the
            // unknown photo must not add to it.
            int errors = errorHits();
            d.findViewById(R.id.comment).performClick();
            // Waits until the app has actually asked for comments on the unknown id, then gives it
            // time to handle the answer.
            assertTrue(Start.waitFor(() -> apiCalls("photo_id=9099") > 0, 20000));
            frames(() -> false, 1000);
            ListView list = d.findViewById(R.id.commentsList);
            // No adapter and a hidden list mean the answer was dropped without anything being
            // shown.
            assertEquals(null, list.getAdapter());
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(errors, errorHits());
        } finally {
            cell.getPhoto().setId("9024");
        }
    }

    static int errorHits() {
        int n = 0;
        // Counts every hit, in a copy of the list, whose text begins with exception.
        for (String hit : new ArrayList<String>(com.google.analytics.tracking.android.EasyTracker.getTracker().hits))
            n += hit.startsWith("exception") ? 1 : 0;
        return n;
    }
}
