/*
 * Portrait splash screen shown before the main activity. onCreate loads a background photo from
 * assets and places four buttons at absolute positions derived from the screen height. When the
 * app reports that the splash should be skipped, it hides the three action buttons and opens
 * InflikrActivity after 500 ms. onClick starts the OAuth launch task for the connect button.
 * Either skip button opens InflikrActivity with a fade and finishes this screen; skip-forever
 * records that choice first.
 */
package kr.dratelio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.load.OAuthLaunchTask;
import kr.dratelio.load.PhotoSource;

public class InflikrSplashActivity
        extends Activity
        implements View.OnClickListener {
    /**
     * The buttons are kept as fields so onClick can tell which one was pressed by comparing
     * references.
     */
    private Button welcomeButton;
    private Button connectButton;
    private Button skipButton;
    private Button skipForeverButton;

    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The app context is set first, before any InflikrApp or RemoteConfig call below.
        InflikrApp.setContext(this);
        // the config is fetched while no main screen exists
        RemoteConfig.reloadConfig();
        setContentView(R.layout.activity_inflikr_splash);
        ImageView imageView = (ImageView) this.findViewById(R.id.fullscreen_content);
        try {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // If the asset cannot be opened, the IOException is swallowed and the image view stays
            // as inflated from the layout.
            InputStream stream = this.getAssets().open("images/splashphotos.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
        }
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // Before API 13, Display.getSize does not exist, so width and height come from the older
        // getters instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        } else {
            display.getSize(screenSize);
        }
        // The integer division runs before the float conversion. A 1920 px tall screen gives y =
        // 320, and a 1000 px screen gives 166 rather than 166.67.
        float y = screenSize.y / 6;

        welcomeButton = (Button) this.findViewById(R.id.welcomeToInflickr);
        welcomeButton.setTypeface(InflikrApp.getTypeface(this));
        welcomeButton.setTextColor(Color.WHITE);
        welcomeButton.setBackgroundColor(InflikrApp.getPrimaryColor());
        welcomeButton.setX(ViewUtils.dpToPx(25));
        welcomeButton.setY(y);

        // In the skip case the welcome text is replaced with the app name; otherwise it keeps the
        // layout's text.
        if (InflikrApp.shouldSkipSplash() || InflikrApp.isSplashDisabled()) {
            welcomeButton.setText("Inflikr");
        }

        // Each following button sits one 80 dp step below the previous one. With y = 320 and
        // dpToPx(80) returning 240, connect lands at 560 and skip at 800.
        y += ViewUtils.dpToPx(80);
        connectButton = (Button) this.findViewById(R.id.connectFlickr);
        connectButton.setTypeface(InflikrApp.getTypeface(this));
        connectButton.setTextColor(Color.WHITE);
        connectButton.setBackgroundColor(InflikrApp.getAccentColor());
        connectButton.setX(ViewUtils.dpToPx(25));
        connectButton.setY(y);
        connectButton.setOnClickListener(this);

        y += ViewUtils.dpToPx(80);
        skipButton = (Button) this.findViewById(R.id.skipFlickr);
        skipButton.setTypeface(InflikrApp.getTypeface(this));
        skipButton.setTextColor(Color.WHITE);
        skipButton.setBackgroundColor(InflikrApp.getAccentColor());
        skipButton.setX(ViewUtils.dpToPx(25));
        skipButton.setY(y);
        skipButton.setOnClickListener(this);

        // The skip-forever link is placed relative to the bottom instead, with its top one 80 dp
        // step above the screen's lower edge.
        y = screenSize.y - ViewUtils.dpToPx(80);
        skipForeverButton = (Button) this.findViewById(R.id.skipForeverFlickr);
        skipForeverButton.setTypeface(InflikrApp.getTypeface(this));
        skipForeverButton.setTextColor(Color.BLACK);
        skipForeverButton.setBackgroundColor(Color.TRANSPARENT);
        skipForeverButton.setX(ViewUtils.dpToPx(25));
        skipForeverButton.setY(y);
        // The existing paint flags are kept, and only the underline flag is added.
        skipForeverButton.setPaintFlags(skipForeverButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skipForeverButton.setOnClickListener(this);

        // If it is obvious that the user does not want a splash, simply don't show it
        if (InflikrApp.shouldSkipSplash() || InflikrApp.isSplashDisabled()) {
            connectButton.setVisibility(View.INVISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
            skipForeverButton.setVisibility(View.INVISIBLE);
            // The welcome button stays visible, showing the app name during the 500 ms before
            // LaunchMainRunnable opens the main screen and finishes this one.
            ViewUtils.getMainHandler().postDelayed(new LaunchMainRunnable(this), 500);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity with the stored buttons, so a click from any other view
        // does nothing. The connect button passes the contacts photo-source name to
        // OAuthLaunchTask and does not finish this activity.
        if (view == connectButton) {
            (new OAuthLaunchTask(this)).execute(PhotoSource.s_contacts.toString());
        } else if (view == skipButton) {
            // NO_ANIMATION drops the system transition, and the fade pair is then applied instead.
            // finish removes the splash so Back does not return to it.
            Intent intent = new Intent(this, InflikrActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            this.finish();
        } else if (view == skipForeverButton) {
            // The skip-forever choice is recorded first; the remaining steps repeat the plain skip
            // path.
            InflikrApp.setSkipSplashForever();
            Intent intent = new Intent(this, InflikrActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            this.finish();
        }
    }
}
