package kr.dratelio;

import android.app.DownloadManager;
import android.content.Context;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSplashActivity;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrSingleImageView;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    @Before
    public void setUp() throws Exception {
        Start.host();
    }

    static InflikrActivity open() throws Exception {
        InflikrSplashActivity splash = Robolectric.buildActivity(InflikrSplashActivity.class).setup().get();
        splash.findViewById(R.id.skipFlickr).performClick();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        InflikrActivity m = Robolectric.buildActivity(InflikrActivity.class, next).setup().get();
        Start.waitFor(() -> m.getStreamAdapter() != null && m.getStreamAdapter().getCount() > 0, 20000);
        m.closeDrawer();
        View drawer = m.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 60; i++) { drawer.computeScroll(); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); }
        return m;
    }

    static InflikrSingleImageView cell(View v) {
        if (v instanceof InflikrSingleImageView && ((InflikrSingleImageView) v).getPhoto() != null && ((InflikrSingleImageView) v).getBitmap() != null)
            return (InflikrSingleImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                InflikrSingleImageView c = cell(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void explore() throws Exception {
        InflikrActivity main = open();
        Start.waitFor(() -> cell(main.getStreamView()) != null, 20000);
        InflikrSingleImageView c = cell(main.getStreamView());
        System.out.println("CELL photo " + c.getPhoto().getId());
        c.performClick();
        InflikrLightboxView lb = InflikrLightboxView.getInstance();
        boolean[] seen = new boolean[1];
        View monitor0 = main.findViewById(R.id.downloadMonitor);
        for (int i = 0; i < 40; i++) { long t0 = android.os.SystemClock.uptimeMillis(); long r0 = System.currentTimeMillis(); Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("IDLE " + t0 + " -> " + android.os.SystemClock.uptimeMillis() + " real " + (System.currentTimeMillis() - r0) + " mon " + monitor0.getVisibility()); Thread.sleep(50); }
        Start.waitFor(() -> { System.out.println("POLL " + android.os.SystemClock.uptimeMillis() + " " + monitor0.getVisibility()); if (monitor0.getVisibility() == View.VISIBLE) seen[0] = true; return lb.getCenterBitmap() != null; }, 20000);
        System.out.println("MONITOR seen " + seen[0] + " clock " + android.os.SystemClock.uptimeMillis());
        System.out.println("LB photo " + lb.getPhoto().getId() + " vis " + lb.getVisibility() + " center " + lb.getCenterBitmap());
        View monitor = main.findViewById(R.id.downloadMonitor);
        System.out.println("MONITOR vis " + monitor.getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Start.snap(main, "/tmp/build-download/lb0.png");
        int[] at = new int[2];
        lb.getLocationOnScreen(at);
        android.graphics.RectF pr = lb.getPhotoRect();
        System.out.println("LB at " + at[0] + "," + at[1] + " size " + lb.getWidth() + "x" + lb.getHeight() + " photoRect " + pr + " centerRect " + lb.getCenterBitmapRect());
        float x = at[0] + lb.getWidth() / 2f, y = at[1] + lb.getHeight() / 3f;
        long down = android.os.SystemClock.uptimeMillis();
        main.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        View drop = main.findViewById(R.id.dropable);
        System.out.println("DROP vis " + drop.getVisibility() + " anim " + drop.getAnimation() + " detail " + main.findViewById(R.id.photoDetail).getVisibility());
        for (int i = 0; i < 20; i++) { Start.snap(main, "/tmp/build-download/f.png"); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); }
        System.out.println("DROP vis " + drop.getVisibility() + " anim " + drop.getAnimation() + " " + drop.getWidth() + "x" + drop.getHeight());
        Start.snap(main, "/tmp/build-download/drag.png");
        int[] dat = new int[2];
        drop.getLocationOnScreen(dat);
        float tx = dat[0] + drop.getWidth() / 4f, ty = dat[1] + drop.getHeight() * 0.2f;
        long t = android.os.SystemClock.uptimeMillis();
        main.dispatchTouchEvent(android.view.MotionEvent.obtain(down, t, android.view.MotionEvent.ACTION_MOVE, tx, ty, 0));
        Start.snap(main, "/tmp/build-download/drag2.png");
        { android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(drop.getWidth(), drop.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
          drop.draw(new android.graphics.Canvas(bm)); java.util.Set<Integer> cols = new java.util.HashSet<>(); for (int yy = 0; yy < bm.getHeight(); yy += 5) for (int xx = 0; xx < bm.getWidth(); xx += 5) cols.add(bm.getPixel(xx, yy));
          System.out.println("DROP colors " + cols.size() + " ended " + drop.getAnimation().hasEnded() + " " + Integer.toHexString(bm.getPixel(80, 94)) + " " + Integer.toHexString(bm.getPixel(5, 5)));
          android.graphics.Bitmap sm = android.graphics.Bitmap.createBitmap(drop.getWidth(), drop.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
          main.getWindow().getDecorView().draw(new android.graphics.Canvas(sm));  ViewGroup sys = (ViewGroup) main.findViewById(R.id.systemView); for (int k = 0; k < sys.getChildCount(); k++) { View ch = sys.getChildAt(k); System.out.println("CHILD " + ch + " vis " + ch.getVisibility() + " alpha " + ch.getAlpha() + " anim " + ch.getAnimation()); } System.out.println("DECOR px " + Integer.toHexString(sm.getPixel(80, 94)) + " " + Integer.toHexString(sm.getPixel(5, 5))); }
        main.dispatchTouchEvent(android.view.MotionEvent.obtain(down, t + 10, android.view.MotionEvent.ACTION_UP, tx, ty, 0));
        System.out.println("DROP after up vis " + drop.getVisibility());
        ShadowDownloadManager sdm = Shadows.shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        Start.waitFor(() -> sdm.getRequestCount() > 0, 10000);
        System.out.println("REQ " + sdm.getRequestCount());
        if (sdm.getRequestCount() > 0) {
            ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(sdm.getRequest(0) != null ? sdm.getRequest(0) : sdm.getRequest(1));
            System.out.println("REQ uri " + r.getUri() + " dest " + r.getDestination() + " vis " + r.getNotificationVisibility());
        }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Start.snap(main, "/tmp/build-download/lb.png");
    }
}
