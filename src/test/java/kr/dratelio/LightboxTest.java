package kr.dratelio;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightboxTest {
    InflikrActivity main;

    @Before
    public void setUp() throws Exception {
        Start.host();
        
    }

    InflikrActivity open() throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.skipFlickr).performClick();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        InflikrActivity m = Robolectric.buildActivity(InflikrActivity.class, next).setup().get();
        Start.waitFor(() -> m.getStreamAdapter() != null && m.getStreamAdapter().getCount() > 0, 20000);
        m.closeDrawer();
        View drawer = m.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 60; i++) { drawer.computeScroll(); ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); }
        return m;
    }

    static InflikrSingleImageView cell(View v, int[] n) {
        if (v instanceof InflikrSingleImageView && ((InflikrSingleImageView) v).getPhoto() != null && n[0]-- == 0)
            return (InflikrSingleImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                InflikrSingleImageView c = cell(((ViewGroup) v).getChildAt(i), n);
                if (c != null) return c;
            }
        return null;
    }

    /** Lets time pass on the main looper (springs, animators) while the app's threads work. */
    static void pump(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    static boolean until(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            if (done.getAsBoolean()) return true;
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    static long clock = 1000000;
    static void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        android.view.MotionEvent e = android.view.MotionEvent.obtain(clock, clock, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void swipe(View v, float fromX, float toX) {
        float y = v.getHeight() / 3f;
        long t0 = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(t0, t0, 0, fromX, y, 0);
        v.dispatchTouchEvent(e);
        for (int i = 1; i <= 5; i++) {
            e = android.view.MotionEvent.obtain(t0, t0 + i * 10, 2, fromX + (toX - fromX) * i / 5, y, 0);
            v.dispatchTouchEvent(e);
        }
        e = android.view.MotionEvent.obtain(t0, t0 + 60, 1, toX, y, 0);
        v.dispatchTouchEvent(e);
    }

    static void doubleTap(View v, float x, float y) {
        long t0 = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, 0, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 50, 1, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0 + 120, t0 + 120, 0, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t0 + 120, t0 + 170, 1, x, y, 0));
    }

    @Test
    public void explore() throws Exception {
        Thread dog = new Thread(() -> { try { Thread.sleep(240000); } catch (InterruptedException e) { return; }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + en.getKey().getName() + " " + en.getKey().getState()); for (StackTraceElement el : en.getValue()) System.out.println("    at " + el); } });
        dog.setDaemon(true); dog.start();
        main = open();
        InflikrSingleImageView c = cell(main.getStreamView(), new int[] {0});
        System.out.println("CELL " + c + " photo " + c.getPhoto().getId() + " " + c.getPhoto().getTitle());
        c.performClick();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        Start.waitFor(() -> false, 3000);
        System.out.println("LB photo " + lb.getPhoto() + " vis " + lb.getVisibility() + " center " + lb.getCenterBitmap());
        Start.snap(main, "/tmp/build-lightbox/lb1.png");
        com.googlecode.lantevel.photos.Photo first = lb.getPhoto();
        System.out.println("first " + first.getId() + " next " + (first.getNext() == null ? null : first.getNext().getId()) + " prev " + first.getPrev() + " orig " + first.getOriginalSize() + " w " + lb.getWidth());
        swipe(lb, lb.getWidth() * 0.9f, lb.getWidth() * 0.1f);
        pump(2000);
        System.out.println("after swipe left " + lb.getPhoto().getId());
        Start.snap(main, "/tmp/build-lightbox/lb2.png");
        swipe(lb, lb.getWidth() * 0.1f, lb.getWidth() * 0.9f);
        pump(2000);
        System.out.println("after swipe right " + lb.getPhoto().getId());
        android.graphics.Bitmap before = lb.getCenterBitmap();
        System.out.println("bitmap before " + before.getWidth() + "x" + before.getHeight() + " scale " + lb.getCurrentScale());
        doubleTap(lb, lb.getWidth() / 2f, lb.getHeight() / 2f);
        pump(3000);
        until(() -> false, 3000);
        System.out.println("bitmap after " + lb.getCenterBitmap().getWidth() + "x" + lb.getCenterBitmap().getHeight() + " scale " + lb.getCurrentScale());
        Start.snap(main, "/tmp/build-lightbox/lb3.png");
        for (String f : new String[]{"originalRequested","originalLoading","tileBitmaps","originalRequest"}) { java.lang.reflect.Field fl = InflikrLightboxView.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("FIELD " + f + "=" + fl.get(lb)); }
        for (String f : main.getCacheDir().list()) System.out.println("CACHE " + f);
        main.onBackPressed();
        pump(2000);
        System.out.println("after back " + lb.getVisibility() + " showing " + lb.isShowing());
        Start.snap(main, "/tmp/build-lightbox/lb4.png");
    }
}
