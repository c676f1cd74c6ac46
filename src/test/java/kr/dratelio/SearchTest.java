/*
 * Drives the main activity's search through its real views under Robolectric and checks which
 * photo ids the stream grid ends up showing. Each test starts signed out with the Explore stream
 * loaded. It keeps the current stream adapter, triggers a search, and then waits for the activity
 * to hold a different adapter object before reading that adapter's ids. search is called before
 * shownAfter, with the adapter taken just before the search as the baseline. Group results are
 * checked through the right drawer, whose slide only moves when computeScroll is called.
 */
package kr.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.lantevel.photos.Photo;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

/** The action bar's search with its Photo, Video and Group tabs, and a tap on a tag in a photo's details. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Ids expected for a Photo-tab search on "sunset"; as a TreeSet it compares equal to
     * shownAfter's result regardless of order.
     */
    static final Set<String> SUNSET = new TreeSet<>(Arrays.asList("9001", "9007", "9012", "9021", "9028"));
    InflikrActivity main;

    @After
    public void tearDown() throws Exception {
        Start.settle();
    }

    @Before
    public void setUp() throws Exception {
        // The host setup runs before the install is reset and the activity is built, and the test
        // goes on only once the stream adapter exists and holds at least one item, waiting up to
        // 30 s.
        Start.host();
        // signed out, as after Skip on a fresh install
        Start.freshInstall(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(InflikrActivity.class).setup().get();
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != null && main.getStreamAdapter().getCount() > 0, 30000));
        main.closeDrawer();
    }

    /** The ids of the photos the grid shows once a new list replaced the one given. */
    Set<String> shownAfter(BasePhotoAdapter before) throws Exception {
        // Adapters are compared by identity: the new list counts only once the activity holds an
        // adapter object other than the baseline, which is why the baseline must be taken right
        // before the search being checked.
        assertTrue(Start.waitFor(() -> main.getStreamAdapter() != before && main.getStreamAdapter() != null, 30000));
        // A TreeSet drops repeated ids and sorts them, so the result equals any set with the same
        // ids.
        Set<String> ids = new TreeSet<>();
        for (Photo p : main.getStreamAdapter().getPhotoSet().getAllPhotos())
            ids.add(p.getId());
        return ids;
    }

    /** Taps the search icon, picks a tab, types the text and presses the keyboard's search key. */
    TextView search(int tab, String text) {
        main.findViewById(R.id.switch_view).performClick();
        // the field takes the focus and the tabs show under the bar
        assertEquals(View.VISIBLE, main.findViewById(R.id.extendedSearch).getVisibility());
        main.findViewById(tab).performClick();
        TextView field = main.getActionBarView().getSearchField();
        field.setText(text);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key; the field is
        // returned to the caller.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return field;
    }

    /** A drawer slides only while it is asked to compute its scroll, as each frame does. */
    static boolean rightDrawerOpen(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.RIGHT);
    }

    @Test
    public void photoAndVideoSearchShowOnlyMatches() throws Exception {
        BasePhotoAdapter explore = main.getStreamAdapter();
        search(R.id.photoTab, "sunset");
        assertEquals(SUNSET, shownAfter(explore));
        assertEquals(View.GONE, main.findViewById(R.id.extendedSearch).getVisibility());

        // "aurora" is a photo (9024) and a video (9029)
        BasePhotoAdapter sunsets = main.getStreamAdapter();
        // The baseline is now the sunset adapter, not Explore; with Explore, shownAfter would
        // return at once and read the sunset list still in place.
        search(R.id.videoTab, "aurora");
        assertEquals(new TreeSet<>(Arrays.asList("9029")), shownAfter(sunsets));
    }

    @Test
    public void groupSearchListsGroupsAndOpensPool() throws Exception {
        search(R.id.groupTab, "sunset");
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The condition is polled rather than checked once, since each poll runs computeScroll
        // again and so lets the drawer keep sliding.
        assertTrue(Start.waitFor(() -> rightDrawerOpen(drawer), 30000));
        ListView side = main.findViewById(R.id.rightDrawer);
        // -1 means no row matched; if the name appeared on several rows, the last one would be
        // used.
        int pos = -1;
        for (int i = 0; i < side.getAdapter().getCount(); i++)
            if ("Sunsets Everywhere".equals(side.getAdapter().getItem(i)))
                pos = i;
        assertTrue(pos >= 0);
        BasePhotoAdapter before = main.getStreamAdapter();
        // A row view is built through the adapter so performItemClick gets the view, position and
        // id that a real tap would pass.
        View row = side.getAdapter().getView(pos, null, side);
        side.performItemClick(row, pos, side.getAdapter().getItemId(pos));
        // The group's pool holds twelve photos, the five SUNSET ids among them.
        assertEquals(new TreeSet<>(Arrays.asList("9001", "9007", "9012", "9021", "9028", "9013", "9030", "9024", "9018", "9011", "9002", "9019")),
                shownAfter(before));
    }

    @Test
    public void tagTapInDetailsSearchesTheTag() throws Exception {
        // scroll Explore to a photo tagged sunset and open it
        InflikrSingleImageView cell = null;
        // Rows are selected one at a time until a visible cell carries the sunset tag. The 200 ms
        // wait after each selection ignores its result and only gives the list time to lay out
        // that row's cells.
        for (int row = 0; cell == null && row < main.getStreamAdapter().getCount(); row++) {
            main.getStreamView().setSelection(row);
            Start.waitFor(() -> false, 200);
            for (InflikrSingleImageView c : Start.cells(main.getStreamView()))
                if (Arrays.asList(c.getPhoto().getHashtags()).contains("sunset"))
                    cell = c;
        }
        assertNotNull(cell);
        cell.performClick();
        assertTrue(Start.waitFor(() -> InflikrLightboxView.getInstance().isShowing(), 10000));

        // The tag is found by its text among the TextView children of the detail panel's tag
        // group; children of other types are skipped.
        ViewGroup tags = main.findViewById(R.id.photoDetail).findViewById(R.id.tags);
        TextView sunset = null;
        for (int i = 0; i < tags.getChildCount(); i++)
            if (tags.getChildAt(i) instanceof TextView && "sunset".equals(((TextView) tags.getChildAt(i)).getText().toString()))
                sunset = (TextView) tags.getChildAt(i);
        assertNotNull(sunset);
        BasePhotoAdapter explore = main.getStreamAdapter();
        sunset.performClick();
        assertEquals(SUNSET, shownAfter(explore));
        // the grid shows in place of the lightbox and its detail panel
        assertFalse(InflikrLightboxView.getInstance().isShowing());
        assertFalse(main.findViewById(R.id.photoDetail).isShown());
        assertFalse(main.findViewById(R.id.photoDetailAlternate).isShown());
    }

    @Test
    public void shortTextStartsNothingAndNoGroupShowsMessage() throws Exception {
        BasePhotoAdapter explore = main.getStreamAdapter();
        // A two-letter query must not replace the adapter within 3 s, and the search tabs stay
        // visible.
        search(R.id.photoTab, "su");
        assertFalse(Start.waitFor(() -> main.getStreamAdapter() != explore, 3000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.extendedSearch).getVisibility());

        search(R.id.groupTab, "zzzqqq");
        assertTrue(Start.waitFor(() -> main.getString(R.string.noGroupFound).equals(Start.toast()), 30000));
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The drawer must stay closed for the full 2 s, and the stream keeps the very same Explore
        // adapter object.
        assertFalse(Start.waitFor(() -> rightDrawerOpen(drawer), 2000));
        assertSame(explore, main.getStreamAdapter());
    }
}
