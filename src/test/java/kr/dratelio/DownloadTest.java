package kr.dratelio;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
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
import kr.dratelio.load.PhotoListTask;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

import static org.junit.Assert.*;

/** Issue 11: download a photo, the download monitor, drag and drop, Dropbox upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    File dropbox;

    @Before
    public void setUp() throws Exception {
        Start.host();
        try {
            android.graphics.BitmapFactory.decodeFile(File.createTempFile("warm", ".jpg").getPath());
        } catch (RuntimeException e) {
            System.out.println("WARM " + e);
        }
        dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.root", dropbox.getPath());
        DropboxManager.getInstance().reset(RuntimeEnvironment_app());
    }

    static Context RuntimeEnvironment_app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static InflikrActivity open() throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.skipFlickr).performClick();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        InflikrActivity m = Robolectric.buildActivity(InflikrActivity.class, next).setup().get();
        assertTrue(Start.waitFor(() -> cell(m.getStreamView()) != null, 20000));
        m.closeDrawer();
        View drawer = m.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        return m;
    }

    static InflikrSingleImageView cell(View v) {
        if (v instanceof InflikrSingleImageView && ((InflikrSingleImageView) v).getPhoto() != null && ((InflikrSingleImageView) v).getBitmap() != null)
            return (InflikrSingleImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                InflikrSingleImageView c = cell(((ViewGroup) v).getChildAt(i));
                if (c != null)
                    return c;
            }
        return null;
    }

    /** Taps the first photo of the grid and waits for the lightbox to show it. */
    static InflikrLightboxView lightbox(InflikrActivity main) throws Exception {
        cell(main.getStreamView()).performClick();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        assertTrue(Start.waitFor(() -> lb.getCenterBitmap() != null, 20000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return lb;
    }

    /** Long-presses the lightbox photo, drags it onto action zone i of n and lifts the finger there. */
    static void drag(InflikrActivity main, int i, int n) {
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 230, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        View drop = main.findViewById(R.id.dropable);
        assertEquals(View.VISIBLE, drop.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.photoDetail).getVisibility());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        float x = drop.getWidth() * (i + 0.5f) / n, y = drop.getHeight() * 0.2f;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(down, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.INVISIBLE, drop.getVisibility());
    }

    /** Connects Dropbox from the settings, as the user does: tick the box, approve, come back. */
    static void connectDropbox(InflikrActivity main) throws Exception {
        main.openSettings();
        ActivityController<InflikrSettingActivity> c = Robolectric.buildActivity(InflikrSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        CheckBoxPreference box = (CheckBoxPreference) c.get().findPreference("flickr_dropbox");
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        c.pause().resume();
        assertTrue(Start.waitFor(() -> box.isChecked(), 10000));
        c.pause().stop().destroy();
    }

    @Test
    public void probeDropboxStream() throws Exception {
        InflikrActivity main = open();
        connectDropbox(main);
        File cam = new File(dropbox, "Camera Uploads");
        cam.mkdirs();
        try (InputStream in = new URL(InflikrLightboxView.class.getName().isEmpty() ? "" : "http://farm8.staticflickr.com/4261/9024_13a8df456e_b.jpg").openStream()) {
            Files.copy(in, new File(cam, "a.jpg").toPath());
        }
        PhotoListTask.startDropbox(main);
        boolean ok = Start.waitFor(() -> main.getStreamAdapter() != null && cell(main.getStreamView()) != null && cell(main.getStreamView()).getPhoto().isDropbox(), 30000);
        System.out.println("PROBE dropbox thumb shown " + ok + " auth " + DropboxManager.getInstance().isAuthenticated() + " count " + main.getStreamAdapter().getCount() + " src " + InflikrApp.getCurrentSource());
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getName().startsWith("inflikr")) {
                System.out.println("PROBE thread " + e.getKey().getName());
                for (StackTraceElement st : e.getValue()) if (!st.getClassName().contains("LambdaForm") && !st.getClassName().contains("invoke")) System.out.println("PROBE    " + st);
            }
    }
}
