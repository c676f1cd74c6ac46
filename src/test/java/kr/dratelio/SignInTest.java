/*
 * Drives sign-in end to end under Robolectric against the photo service that Start.host brings up
 * on this machine. Connect on the splash opens a browser Intent; the test fetches that URL itself
 * without following redirects and turns the 302 Location into the callback Intent that
 * InflikrActivity receives, either at launch or through newIntent. Each test starts signed out
 * with no current source and waits on the app's static InflikrApp state (current source,
 * authentication, user) while Start.waitFor runs the main looper. A good callback ends on the
 * contacts source; sign-out or a rejected callback ends on explore.
 */
package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.load.PhotoSource;

/** Splash connect, the OAuth callback, skip / skip forever, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Application of the current run, set in setUp; connect() reads started activities and strings
     * through it.
     */
    Application app;

    @After
    public void tearDown() throws Exception {
        // Shared with the other test classes, so background loads started here cannot post into
        // the next test.
        Start.settle();
    }

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built: the app's requests go to the service it starts,
        // and new media players get its idle data source.
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // the app keeps its preferences and user in statics: start each test signed out, as a fresh install
        Start.freshInstall(app);
        // Clears a source left by an earlier test, so each wait on getCurrentSource() only sees
        // what this test's sign-in or fallback sets.
        InflikrApp.setCurrentSource(null);
    }

    /** Taps Connect on the splash and plays the browser: returns the callback Intent the service redirects to. */
    Intent connect() throws Exception {
        // setup() takes the splash through create, start and resume, so it is on screen before
        // Connect is tapped.
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.connectFlickr).performClick();
        Intent[] browser = new Intent[1];
        // The one-element array lets the lambda hand the found Intent out; getNextStartedActivity
        // pops it, so it is read only once here and then checked below.
        assertTrue(Start.waitFor(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // Start.toast() gives the last toast's text, so the redirect notice must be the most
        // recent toast shown.
        assertEquals(app.getString(R.string.flickrRedirect), Start.toast());
        assertTrue(splash.isFinishing());
        HttpURLConnection c = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are not followed so the service's 302 stays visible; its Location header is
        // the app's callback URI, which the test wraps in a VIEW Intent as the browser would.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
    }

    InflikrActivity signIn() throws Exception {
        // The callback is the launch Intent here, as for a fresh start from the browser; contacts
        // plus a non-null stream adapter mark a finished sign-in.
        InflikrActivity main = Robolectric.buildActivity(InflikrActivity.class, connect()).setup().get();
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_contacts && main.getStreamAdapter() != null, 20000));
        return main;
    }

    @Test
    public void connectFromASecondSplashComesBackToTheOpenMainScreen() throws Exception {
        // With no callback the main screen first opens signed out on Explore.
        ActivityController<InflikrActivity> controller = Robolectric.buildActivity(InflikrActivity.class).setup();
        InflikrActivity main = controller.get();
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_explore && main.getStreamAdapter() != null, 20000));
        // the splash opened again over the main screen; the callback comes back to the running main screen
        controller.newIntent(connect());
        // The same activity instance must switch to contacts, showing the callback went to the
        // open screen and not to a new one.
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_contacts && main.getStreamAdapter() != null, 20000));
        // the contacts' grid rests and its rest pass runs
        Start.layout(main);
        // One second of looper time runs the work the layout posted before authentication is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(InflikrApp.isAuthenticated());
    }

    /**
     * Titles come from the drawer adapter through String.valueOf, so a null item reads as the text
     * null.
     */
    static String[] menu(InflikrActivity main) {
        ListView list = main.findViewById(R.id.leftDrawer);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = String.valueOf(list.getAdapter().getItem(i));
        return titles;
    }

    @Test
    public void connectSignsInAndOpensContacts() throws Exception {
        InflikrActivity main = signIn();
        assertTrue(InflikrApp.isAuthenticated());
        assertEquals("karin_a", InflikrApp.getUser().getUsername());
        assertTrue(main.getStreamAdapter().getCount() > 0);
        // The signed-in menu carries a Sign out row with the user name in parentheses; on failure
        // the message lists every row.
        assertTrue(Arrays.toString(menu(main)), Arrays.asList(menu(main)).contains(main.getString(R.string.signOut) + " (karin_a)"));
        // the drawer marks the Contacts row
        ListView list = main.findViewById(R.id.leftDrawer);
        // Selection lives on the visible child views, so each pass lays out the window and maps
        // child i to adapter position firstVisible + i, e.g. with row 2 first visible, child 1 is
        // row 3.
        assertTrue(Start.waitFor(() -> {
            Start.layout(main);
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).isSelected())
                    return main.getString(R.string.contacts).equals(String.valueOf(list.getAdapter().getItem(list.getFirstVisiblePosition() + i)));
            return false;
        }, 5000));
        // the sign-in's loads of my groups, sets and contacts open no side drawer over the stream,
        // and the menu opens only for the first-run tip
        DrawerLayout drawers = main.findViewById(R.id.drawerLayout);
        // An open left drawer is allowed only when the first-run tip toast was shown.
        boolean tip = Start.toasts().contains(main.getString(R.string.tipSwipe));
        // computeScroll steps the drawer animations; a drawer that becomes visible within 3 s
        // makes waitFor return true and fails the test.
        assertFalse(Start.waitFor(() -> {
            drawers.computeScroll();
            return drawers.isDrawerVisible(Gravity.RIGHT) || !tip && drawers.isDrawerVisible(Gravity.LEFT);
        }, 3000));
    }

    @Test
    public void signOutShowsSignedOutMenuAndExplore() throws Exception {
        InflikrActivity main = signIn();
        // The action bar icon opens the left drawer menu.
        main.getActionBarView().getIcon().performClick();
        ListView list = main.findViewById(R.id.leftDrawer);
        int pos = Arrays.asList(menu(main)).indexOf(main.getString(R.string.signOut) + " (karin_a)");
        // performItemClick needs a row view, so one is built from the adapter for the sign-out
        // position.
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        // Authentication and the user are already cleared when the click returns; only the switch
        // to Explore is waited for.
        assertFalse(InflikrApp.isAuthenticated());
        assertEquals(null, InflikrApp.getUser());
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_explore, 20000));
        main.getActionBarView().getIcon().performClick();
        // Signed out, Sign in is the first menu row.
        assertEquals(main.getString(R.string.signIn), menu(main)[0]);
    }

    @Test
    public void skipOpensMainAndSkipForeverIsRemembered() throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.skipFlickr).performClick();
        // getNextStartedActivity pops the Intent the splash started, so each check sees only the
        // latest start.
        assertEquals(InflikrActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // a plain Skip is not remembered
        splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        // Skip forever is offered while no choice has been stored yet.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.skipForeverFlickr).getVisibility());
        splash.findViewById(R.id.skipForeverFlickr).performClick();
        assertEquals(InflikrActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // the next start reads the settings afresh
        InflikrApp.preferences = null;
        InflikrSplashActivity again = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        // The stored choice hides all three buttons on the next start.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.connectFlickr).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.skipFlickr).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.skipForeverFlickr).getVisibility());
        // With the buttons hidden the splash moves on by itself; half a second of looper time is
        // enough for it to start the main screen and finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InflikrActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void badCallbackShowsTokenErrorAndFallsBackToExplore() throws Exception {
        // Formatting with an empty detail and trimming gives the message without its detail, which
        // is then matched by prefix whatever detail the app fills in.
        String error = app.getString(R.string.flickrOAuthTokenError, "").trim();
        // not the three expected parts
        Intent two = new Intent(Intent.ACTION_VIEW, Uri.parse("inflikr://oauth?oauth_token=1&oauth_verifier=2"));
        // Launching with this malformed callback must end in the token error toast and a
        // signed-out fallback to Explore.
        ActivityController<InflikrActivity> controller = Robolectric.buildActivity(InflikrActivity.class, two).setup();
        InflikrActivity main = controller.get();
        assertTrue(Start.waitFor(() -> String.valueOf(Start.toast()).startsWith(error), 20000));
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_explore && main.getStreamAdapter() != null, 20000));
        assertFalse(InflikrApp.isAuthenticated());

        // the service's own callback, but the request secret stored by Connect is gone
        Intent callback = connect();
        // commit() writes at once, so the secret is gone before the callback is delivered.
        InflikrApp.getSettings().edit().remove("oauth_request_secret").commit();
        // Old toasts and the source are cleared so the waits below only see this second callback's
        // error and fallback.
        ShadowToast.reset();
        InflikrApp.setCurrentSource(null);
        // newIntent delivers the callback to the main screen already running, as a browser return
        // would.
        controller.newIntent(callback);
        assertTrue(Start.waitFor(() -> String.valueOf(Start.toast()).startsWith(error), 20000));
        assertTrue(Start.waitFor(() -> InflikrApp.getCurrentSource() == PhotoSource.s_explore, 20000));
        assertFalse(InflikrApp.isAuthenticated());
    }
}
