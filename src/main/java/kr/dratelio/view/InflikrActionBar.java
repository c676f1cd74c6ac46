/*
 * A top bar that shows either a plain title or a person's name with their buddy icon, and that can
 * be shown or hidden. Child views are looked up in onAttachedToWindow, so setTitle and
 * setBuddyIconable need the bar attached first; getSearchField and getFake look their views up on
 * demand instead. When a buddy icon is not cached, the request goes to ImageDownloader with this
 * bar as its target, and the bitmap is not set here.
 */
package kr.dratelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;

public class InflikrActionBar extends LinearLayout {

    private ImageView icon;
    private AutoCompleteTextView searchField;
    private EditText fakeField;
    private ImageView switchViewIcon;
    private ImageView moreButton;

    /**
     * Null while a plain title is shown; otherwise holds the subject passed to setBuddyIconable.
     */
    BuddyIconable buddyIconable;

    public InflikrActionBar(Context context) {
        super(context);
    }

    public InflikrActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InflikrActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the children, then gives the more button the menu listener and the switch icon the
     * back listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        icon = (ImageView) findViewById(R.id.mainIcon);
        searchField = (AutoCompleteTextView) findViewById(R.id.inflikr_textfield);
        switchViewIcon = (ImageView) findViewById(R.id.switch_view);
        moreButton = (ImageView) findViewById(R.id.more);
        fakeField = (EditText) findViewById(R.id.fake);

        searchField.setTypeface(InflikrApp.getDefaultTypeface());

        moreButton.setOnClickListener(new ActionBarMenuClickListener(this));
        switchViewIcon.setOnClickListener(new ActionBarBackClickListener(this));

    }

    /**
     * Shows the bar only when neither the loading overlay nor the lightbox is up, and returns true
     * only if visibility actually changed. On show, focus is requested on the fake field when it
     * exists.
     */
    public boolean showBar() {
        boolean changed = false;
        if (getVisibility() != View.VISIBLE) {
            if (!InflikrLoadingOverlayView.getInstance(getContext()).isShown() &&
                    !InflikrLightboxView.getInstance().isShowing()) {
                setVisibility(View.VISIBLE);
                if (fakeField != null) {
                    fakeField.requestFocus();
                }
                changed = true;
            }
        }

        return changed;
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space; returns false when the bar is
     * already invisible.
     */
    public boolean hideBar() {
        boolean changed = false;
        if (getVisibility() != INVISIBLE) {
            setVisibility(INVISIBLE);
            changed = true;
        }
        return changed;
    }

    /**
     * Title mode clears the buddy subject and hides the more button while still tagging it with
     * the title. It shows the app icon with a home click listener.
     */
    public void setTitle(String title) {
        showBar();

        buddyIconable = null;

        searchField.setText(title);
        moreButton.setVisibility(GONE);

        moreButton.setTag(title);
        switchViewIcon.setVisibility(VISIBLE);
        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon));
        icon.setOnClickListener(new ActionBarHomeClickListener(this));
    }

    /**
     * In person mode the more button carries the subject as its tag. A User gets a large-square
     * image request; any other subject gets its buddy icon request.
     */
    public void setBuddyIconable(BuddyIconable buddyIconable) {
        showBar();
        this.buddyIconable = buddyIconable;

        searchField.setText(buddyIconable.getName());
        switchViewIcon.setVisibility(VISIBLE);
        moreButton.setVisibility(VISIBLE);
        moreButton.setTag(buddyIconable);
        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon));
        ImageRequest2 request;

        if (buddyIconable instanceof User) {
            request = ImageRequest2.forUser((User) buddyIconable, ImageSize.LargeSquare);
        } else {
            request = ImageRequest2.forBuddyIcon(buddyIconable);
        }

        // make sure the shared icon cache is set up
        InflikrBuddyIconView.initResources(getContext());
        // On a cache hit with a bitmap, the icon becomes a circular crop at once and gets the up
        // listener. On a miss, the app icon set above stays and the request is queued instead.
        LoadResult cachedIcon = InflikrBuddyIconView.buddyCache.get(request.getCacheKey(), true, true);

        if (cachedIcon == null || cachedIcon.getBitmap() == null) {
            ImageDownloader.enqueue(ImageRequest.obtain(this, InflikrBuddyIconView.buddyCache, request, buddyIconable));
        } else {
            icon.setImageBitmap(ViewUtils.makeCircular(cachedIcon.getBitmap()));
            icon.setOnClickListener(new ActionBarUpClickListener(this));
        }


    }

    public BuddyIconable getBuddyIconable() {
        return buddyIconable;
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * Looks the view up on demand, so callers before attach still get it.
     */
    public TextView getSearchField() {
        if (searchField == null) {
            searchField = (AutoCompleteTextView) findViewById(R.id.inflikr_textfield);
        }
        return searchField;
    }

    public View getFake() {
        if (fakeField == null) {
            fakeField = (EditText) findViewById(R.id.fake);
        }

        return fakeField;
    }
}
