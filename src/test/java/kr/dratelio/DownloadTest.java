/*
 * Drives the app under Robolectric as a user would, to check photo downloads through the system
 * download manager, the download monitor, dragging onto action zones and upload to Dropbox. setUp
 * gives each test a fresh temporary directory as the Dropbox root. Most tests reach the grid
 * through open(), which skips sign-in on the splash and waits until a photo cell shows its bitmap.
 * lightbox(), drag() and connectDropbox() all need the main screen that open() returns, and drag()
 * also needs a view that is already on screen.
 */
package kr.dratelio;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSettingActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrListHeaderView;
import kr.dratelio.view.InflikrSingleImageView;

import static org.junit.Assert.*;

/** Download a photo, the download monitor, drag and drop, Dropbox upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /**
     * Temporary directory that stands for the Dropbox root; the upload and stream checks read and
     * write files under it.
     */
    File dropbox;

    @After
    public void tearDown() throws Exception {
        Start.settle();
    }

    @Before
    public void setUp() throws Exception {
        Start.host();
        // A new directory per test, so an upload left by an earlier test cannot satisfy a later
        // check.
        dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.root", dropbox.getPath());
        // Reset after the property is set, so the manager's state starts over for the directory
        // this test just made.
        DropboxManager.getInstance().reset(RuntimeEnvironment.getApplication());
    }

    static InflikrActivity open() throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.skipFlickr).performClick();
        // The skip button only starts the next activity through an intent, so that intent is taken
        // from the splash's shadow and used to build the main screen.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        InflikrActivity m = Robolectric.buildActivity(InflikrActivity.class, next).setup().get();
        // Waits up to 20 s for a cell whose bitmap has loaded; cell() returns null until one has.
        assertTrue(Start.waitFor(() -> cell(m.getStreamView()) != null, 20000));
        m.closeDrawer();
        View drawer = m.findViewById(R.id.drawerLayout);
        // About one second of 16 ms frames: computeScroll advances the drawer's closing scroll and
        // each idle runs the frame's posted work, so the drawer is fully shut before the grid is
        // touched.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        return m;
    }

    /** The first grid cell that shows its photo. */
    static InflikrSingleImageView cell(View v) {
        // Cells that are still loading have no bitmap and are skipped, so the result is null while
        // no photo has loaded.
        return Start.cells(v).stream().filter(c -> c.getBitmap() != null).findFirst().orElse(null);
    }

    /** Taps the first photo of the grid and waits for the lightbox to show it. */
    static InflikrLightboxView lightbox(InflikrActivity main) throws Exception {
        cell(main.getStreamView()).performClick();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        // The lightbox is a shared instance; its centre bitmap loads in the background, so the
        // test waits for it before the one-second idle lets the opening animation finish.
        assertTrue(Start.waitFor(() -> lb.getCenterBitmap() != null, 20000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return lb;
    }

    /**
     * Holds a finger on the middle of the view (the lightbox photo, a grid cell or the avatar in a profile popup) past
     * the drag delay, drags it onto action zone i (rows of three) and lifts the finger there. The whole gesture goes to
     * the window it starts in.
     */
    static void drag(InflikrActivity main, View from, int i) {
        // Window coordinates are needed because the events go to the root view, not to the view
        // itself.
        int[] at = new int[2];
        from.getLocationInWindow(at);
        View window = from.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + from.getWidth() / 2f, at[1] + from.getHeight() / 2f, 0));
        // 700 ms on the main looper's clock, held still, so that the long press turns into a drag.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        View drop = main.findViewById(R.id.dropable);
        assertEquals(View.VISIBLE, drop.getVisibility());
        if (from instanceof InflikrLightboxView)
            assertEquals(View.INVISIBLE, main.findViewById(R.id.photoDetail).getVisibility());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Zone i sits in column i % 3 and row i / 3 (integer division): x is the column centre and
        // y starts at 20 % of the height, moving down 25 % per row. For i = 2 this gives x = 2.5/3
        // of the width and y = 0.2 of the height; for i = 4 it gives the centre column and y =
        // 0.45 of the height.
        float x = drop.getWidth() * (i % 3 + 0.5f) / 3, y = drop.getHeight() * (0.2f + i / 3 * 0.25f);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time of the press, so the window treats them as part of the
        // same gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Lifting the finger ends the drag, so the drop zones must be hidden again.
        assertEquals(View.INVISIBLE, drop.getVisibility());
    }

    /** Connects Dropbox in the settings as the user does: tick the box, approve, come back. */
    static void connectDropbox(InflikrActivity main) throws Exception {
        main.openSettings();
        ActivityController<InflikrSettingActivity> c = Robolectric.buildActivity(InflikrSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        CheckBoxPreference box = (CheckBoxPreference) c.get().findPreference("flickr_dropbox");
        // The listener is called directly with true, as a tick on the box would do, which starts
        // the approval.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        // Pausing and resuming stands for the user coming back from approval, the point at which
        // the connection is finished.
        c.pause().resume();
        assertTrue(Start.waitFor(box::isChecked, 10000));
        c.pause().stop().destroy();
    }

    static void assertToast(String text) throws Exception {
        // The wait's result is ignored; the assertion that follows then reports the toast that was
        // actually shown if the text never appeared.
        Start.waitFor(() -> text.equals(Start.toast()), 10000);
        assertEquals(text, Start.toast());
    }

    @Test
    public void downloadFromDetailsThenSavedOnce() throws Exception {
        InflikrActivity main = open();
        String id = lightbox(main).getPhoto().getId();
        View download = main.findViewById(R.id.photoDetail).findViewById(R.id.downloadIcon);
        download.performClick();
        ShadowDownloadManager dm = Shadows.shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(Start.waitFor(() -> dm.getRequestCount() == 1, 10000));
        // Takes request 0 unless that slot is empty, in which case it takes request 1.
        ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(dm.getRequest(dm.getRequest(0) != null ? 0 : 1));
        // The URL must point to the photo's own file: a farm number, a server number, the photo
        // id, then an underscore and a secret.
        assertTrue(r.getUri().toString(), r.getUri().toString().matches("http://farm\\d\\.staticflickr\\.com/\\d+/" + id + "_\\w+\\.jpg"));
        assertTrue(r.getDestination().getPath().endsWith("/Pictures/Inflikr/" + id + ".jpg"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, r.getNotificationVisibility());

        // the host's part: the system fetches the file and announces it
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            // The test plays the system's part here, so it saves the image at the destination
            // itself before sending the completion broadcast.
            Files.copy(in, new File(r.getDestination().getPath()).toPath());
        }
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertToast("Photo saved to the gallery");

        // the file is there: it is not downloaded again
        ShadowToast.reset();
        // The second tap finds the file already in place, so it must give the same toast without
        // making a second request.
        download.performClick();
        assertToast("Photo saved to the gallery");
        assertEquals(1, dm.getRequestCount());
    }

    @Test
    public void downloadPastTheLimitShowsTheLimit() throws Exception {
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Inflikr");
        saved.mkdirs();
        // Ten empty files, 800.jpg to 809.jpg, fill the limit the toast names, so the next
        // download must be refused before any request is made.
        for (int i = 0; i < 10; i++)
            new File(saved, "80" + i + ".jpg").createNewFile();
        InflikrActivity main = open();
        lightbox(main);
        main.findViewById(R.id.photoDetail).findViewById(R.id.downloadIcon).performClick();
        assertToast("Download limit reached (10)");
        assertEquals(0, Shadows.shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void downloadMonitorShowsALoadAndHidesAfterIt() throws Exception {
        InflikrActivity main = open();
        View monitor = main.findViewById(R.id.downloadMonitor);
        // Until the monitor is GONE there is no clean start from which to see it appear.
        assertTrue(Start.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return monitor.getVisibility() == View.GONE;
        }, 10000));
        // Slot 0 holds the time the monitor was first laid out visible with a height, and slot 1
        // the first time it was GONE after that; -1 means not yet. An array lets the listener
        // lambda write them.
        long[] shown = { -1, -1 };
        monitor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (monitor.getVisibility() == View.VISIBLE && monitor.getHeight() > 0 && shown[0] < 0)
                shown[0] = SystemClock.uptimeMillis();
            if (monitor.getVisibility() == View.GONE && shown[0] >= 0 && shown[1] < 0)
                shown[1] = SystemClock.uptimeMillis();
        });
        // earlier tests of this JVM may have left the photo in memory: the host trims it first
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // After the trim, a collection request makes it more likely that the photo really has to
        // be loaded again, so the monitor has a load to show.
        System.gc();
        lightbox(main);
        assertTrue(Start.waitFor(() -> {
            // the monitor hides 0.5 s after the load ends: the clock has to move
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shown[1] >= 0;
        }, 10000));
    }

    @Test
    public void aCancelledLoadDoesNotHoldUpTheNextLoadOfTheSameImage() throws Exception {
        String icon = "http://farm1.staticflickr.com/1/buddyicons/10001@N01.jpg";
        ImageRequest2 cancelled = ImageRequest2.forUrl(icon, icon);
        // Cancelled before it starts, so the load gives nothing back.
        cancelled.cancel();
        assertNull(ImageDownloader.loadImage(cancelled, null));
        long start = System.currentTimeMillis();
        assertNotNull(ImageDownloader.loadImage(ImageRequest2.forUrl(icon, icon), null));
        // The second request for the same icon must succeed within 10 s, so the cancelled one
        // cannot have left it waiting.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void closedScreensMonitorNoLongerListensToLoads() throws Exception {
        ActivityController<InflikrActivity> screen = Robolectric.buildActivity(InflikrActivity.class).setup();
        View monitor = screen.get().findViewById(R.id.downloadMonitor);
        // After the full close of the screen, the monitor view of that screen must no longer be
        // among the loader's listeners.
        screen.pause().stop().destroy();
        // The listener set is private and static, so it is read through reflection with null as
        // the receiver.
        java.lang.reflect.Field listeners = ImageDownloader.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((java.util.Set<?>) listeners.get(null)).contains(monitor));
    }

    @Test
    public void dragPhotoOntoDropboxUploadsIt() throws Exception {
        InflikrActivity main = open();
        connectDropbox(main);
        InflikrLightboxView lb = lightbox(main);
        String id = lb.getPhoto().getId();
        drag(main, lb, 2); // Download, Share, Dropbox / Slideshow, AirPlay
        File up = new File(dropbox, "Inflikr/" + id + ".jpg");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload runs in the background, so the test waits up to 20 s for a notification whose
        // text reports completion.
        assertTrue(Start.waitFor(() -> Shadows.shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> "Upload to Dropbox complete".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 20000));
        byte[] jpeg = Files.readAllBytes(up.toPath());
        // A non-null decode shows that the uploaded file is a complete JPEG and not just a file
        // with the right name.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

        // the owner's avatar, held in the profile popup of the details, dropped on Photostream: the owner's photos
        main.onBackPressed();
        String owner = lightbox(main).getPhoto().getOwner().getId();
        main.findViewById(R.id.photoDetail).findViewById(R.id.photoAvatar).performClick();
        // The avatar's tap opens a popup window whose content is the profile header.
        InflikrListHeaderView header = (InflikrListHeaderView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(Start.waitFor(() -> header.getUserImage() != null, 20000));
        drag(main, header.findViewById(R.id.userImage), 0); // Photostream, Favorites, Photos of
        // Every cell must belong to the owner, and there must be at least one, so that an empty
        // grid cannot pass.
        assertTrue(Start.waitFor(() -> !Start.cells(main.getStreamView()).isEmpty()
                && Start.cells(main.getStreamView()).stream().allMatch(c -> owner.equals(c.getPhoto().getOwner().getId())), 20000));
        assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Dropbox photos show in their stream: the thumbnail pipe ends
        File camera = new File(dropbox, "Camera Uploads");
        camera.mkdirs();
        // The uploaded photo is copied under the folder name the stream reads, so the Dropbox
        // stream has one file to show.
        Files.copy(up.toPath(), new File(camera, "a.jpg").toPath());
        PhotoListTask.startDropbox(main);
        assertTrue(Start.waitFor(() -> cell(main.getStreamView()) != null && cell(main.getStreamView()).getPhoto().isDropbox(), 20000));
    }

    @Test
    public void aPhotoSwipedSidewaysStartsNoDrag() throws Exception {
        InflikrActivity main = open();
        View from = cell(main.getStreamView());
        int[] at = new int[2];
        from.getLocationInWindow(at);
        View window = from.getRootView();
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 40 px sideways move within 50 ms, before the drag delay runs out, must give the
        // gesture to the grid's swipe instead of starting a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.dropable).getVisibility());
        // The finger is lifted so that the gesture is closed and does not carry over into the next
        // test.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 40, y, 0));
    }

    @Test
    public void uploadWhileDropboxIsNotConnectedShowsTheError() throws Exception {
        InflikrActivity main = open();
        // setUp reset the manager without a connection, so the upload returns false and the
        // failure is shown to the user.
        assertFalse(DropboxManager.getInstance().uploadPhoto(main, cell(main.getStreamView()).getPhoto()));
        assertToast("Dropbox upload failed: This app wasn't authenticated properly.");
    }
}
