/*
 * Renders a user's profile header: avatar, user name, real name, location, photo count,
 * description and four action buttons. setBuddyIconable hands the buddy's id to a HeaderIconLoader
 * run on InflikrBuddyIconView's executor, while bindBuddy fills the header at once when the buddy
 * is already a User. Child views are looked up lazily: setColor calls initViews on first use and
 * fetches the buttons on each call, which is why every bind path calls setColor first. The view's
 * tag holds the bound user so a second bind of the same object is skipped. As a HighlightTarget it
 * reports the avatar's screen rectangle and keeps a highlighted flag between getUserRect and
 * restoreAfterHighlight.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.dragdrop.DragAndDropListener;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.load.PeopleLoadTask;

/**
 * renders the user headline
 * 
 */
public class InflikrListHeaderView extends LinearLayout implements HighlightTarget
{

    /**
     * The user last bound by bindUser; the same object is also stored as the view tag.
     */
    User                 user;
    private TextView     detailsText;
    private TextView     locationText;
    private TextView     nameText;
    private TextView     realNameText;
    private TextView     overviewText;
    Button               photostreamButton;
    Button               favoritesButton;
    ImageView            userImage;
    private Button       userSetsButton;
    private Button       followButton;
    /**
     * Set by getUserRect and cleared by restoreAfterHighlight; each change triggers a redraw.
     */
    private boolean      highlighted;

    public InflikrListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public InflikrListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrListHeaderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // the avatar is dragged onto the user's actions
        setOnTouchListener(new DragAndDropListener());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * The argument is not read: every text view and button is set to white whatever is passed.
     * Needs the inflated layout to contain all the ids looked up here.
     */
    public void setColor(int previousColor) {
        // adjust color
        if (detailsText == null) {
            // Text views are looked up once, on the first call.
            initViews();
        }
        {
            detailsText.setTextColor(Color.WHITE);
            locationText.setTextColor(Color.WHITE);
            nameText.setTextColor(Color.WHITE);
            overviewText.setTextColor(Color.WHITE);
            realNameText.setTextColor(Color.WHITE);

            // Buttons are fetched again on every call, so after any setColor they are non-null for
            // bindUser to use.
            photostreamButton = (Button) findViewById(R.id.button1);
            photostreamButton.setTypeface(InflikrApp.getTextTypeface());
            photostreamButton.setTextColor(Color.WHITE);
            favoritesButton = (Button) findViewById(R.id.button2);
            favoritesButton.setTypeface(InflikrApp.getTextTypeface());
            favoritesButton.setTextColor(Color.WHITE);
            followButton = (Button) findViewById(R.id.button3);
            followButton.setTypeface(InflikrApp.getTextTypeface());
            followButton.setTextColor(Color.WHITE);
            userSetsButton = (Button) findViewById(R.id.userSets);
            userSetsButton.setTypeface(InflikrApp.getTextTypeface());
            userSetsButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * looks up the text views and the user image
     */
    private void initViews() {
        // Every text view gets the app's text typeface; the avatar ImageView is only looked up.
        detailsText = (TextView) findViewById(R.id.userDetails);
        detailsText.setTypeface(InflikrApp.getTextTypeface());
        locationText = (TextView) findViewById(R.id.userLocation);
        locationText.setTypeface(InflikrApp.getTextTypeface());
        nameText = (TextView) findViewById(R.id.userName);
        nameText.setTypeface(InflikrApp.getTextTypeface());
        overviewText = (TextView) findViewById(R.id.userOverview);
        overviewText.setTypeface(InflikrApp.getTextTypeface());
        realNameText = (TextView) findViewById(R.id.realName);
        realNameText.setTypeface(InflikrApp.getTextTypeface());
        userImage = (ImageView) findViewById(R.id.userImage);
    }

    /**
     * bind a buddy to this header view; the user is loaded first, since a buddy taken from a photo
     * list (a photo's owner) carries no profile
     * 
     * @param buddy
     */
    public void setBuddyIconable(BuddyIconable buddy) {
        // setColor runs first so the child views exist before the loader can bind into them.
        setColor(Color.BLACK);
        PeopleLoadTask load = new HeaderIconLoader(this, getContext());
        // The context must be an InflikrActivity, or this cast throws. initResources is called
        // before buddyExecutor is read, the same order bindUser keeps before reading buddyCache.
        InflikrBuddyIconView.initResources((InflikrActivity) getContext());
        load.executeOnExecutor(InflikrBuddyIconView.buddyExecutor, buddy.getId());
    }

    /**
     * @param buddy
     * @param ps
     * @return true if the buddy is a user and was bound
     */
    public boolean bindBuddy(BuddyIconable buddy, PhotoList ps) {
        // A buddy that is not a User returns false and leaves the header only recoloured.
        setColor(Color.BLACK);
        boolean result = false;
        if (buddy instanceof User) {
            // its a user
            bindUser((User) buddy, ps);
            result = true;
        }
        return result;
    }

    /**
     * binds a User (person) object to this header view
     * 
     * @param buddy
     * @param ps
     */
    private void bindUser(User buddy, PhotoList ps) {
        // The spinner is hidden and the container shown before the tag check, so even a repeated
        // bind of the same user clears the loading state.
        this.findViewById(R.id.headerProgress).setVisibility(View.GONE);
        this.findViewById(R.id.headerContainer).setVisibility(View.VISIBLE);
        setColor(Color.BLACK);
        // Reference comparison: rebinding the very same User object skips all work below; the tag
        // is set further down.
        if (getTag() != buddy) {
            if (detailsText == null) {
                initViews();
            }
            photostreamButton.setVisibility(VISIBLE);
            favoritesButton.setVisibility(VISIBLE);
            userSetsButton.setVisibility(VISIBLE);
            // Reference comparison with the signed-in user: on one's own profile the follow button
            // is hidden but keeps its space.
            if (buddy == InflikrApp.getUser()) {
                followButton.setVisibility(INVISIBLE);
            }
            else {
                followButton.setVisibility(VISIBLE);
            }
            // Label choice: an exhausted list labels the first button photostream (otherwise
            // favorites), and a dirty list labels the second photostream (otherwise "photo of").
            if (ps != null) {
                photostreamButton.setText(getContext().getString(
                        ps != null && ps.isExhausted() ? R.string.userPhotostream : R.string.userFavorites));
                favoritesButton.setText(getContext().getString(ps != null && ps.isDirty() ? R.string.userPhotostream
                        : R.string.userPhotoOf));
            }
            else {
                // Without a photo list only the photostream and follow buttons stay visible.
                photostreamButton.setText(getContext().getString(R.string.userPhotostream));
                favoritesButton.setVisibility(INVISIBLE);
                userSetsButton.setVisibility(INVISIBLE);
            }
            // Not-following is shown in white on the black theme, otherwise in the foreground
            // colour; any other relation uses the accent colour.
            int res = ViewUtils.getRelationStringRes(buddy);
            followButton.setText(getContext().getString(res));
            if (res == R.string.userNotFollowing) {
                followButton.setTextColor((InflikrApp.getTheme() == Color.BLACK ? Color.WHITE : InflikrApp.getForegroundColor()));
            }
            else {
                followButton.setTextColor(InflikrApp.getAccentColor());
            }
            // Each bind installs fresh listeners holding this view and the buddy, replacing those
            // of an earlier user.
            photostreamButton.setOnClickListener(new HeaderFavoritesClickListener(this, buddy));
            favoritesButton.setOnClickListener(new HeaderPhotosClickListener(this, buddy));
            followButton.setOnClickListener(new HeaderContactClickListener(this, buddy));
            userSetsButton.setOnClickListener(new HeaderUserClickListener(this, buddy));
            // 0 gives "no photo", 1 gives "1 photo", 5 gives "5 photos".
            String photoString = buddy.getPhotosCount() == 0 ? "no photo" : buddy.getPhotosCount() + " photo"
                    + (buddy.getPhotosCount() > 1 ? "s" : "");
            // Falls back to the timezone when no location is set.
            String location = buddy.getLocation() != null ? buddy.getLocation() : buddy.getTimezone();
            // The real name is shown only when non-blank and different from the user name ignoring
            // case, so user name "ann" with real name "ANN" leaves it empty.
            if (buddy.getRealName() != null && !"".equals(buddy.getRealName().trim())
                    && !buddy.getUsername().toUpperCase().equals(buddy.getRealName().toUpperCase())) {
                realNameText.setText(fitText(buddy.getRealName(), realNameText, 20));
            }
            else {
                realNameText.setText("");
            }
            // User and tag are stored before the texts are filled, so the skip check above already
            // applies to later binds.
            this.user = buddy;
            setTag(buddy);
            String usernameString = fitText(buddy.getUsername(), nameText, 20);
            nameText.setText("" + usernameString);
            locationText.setText(fitText(location, locationText, 30));
            overviewText.setText(photoString + (buddy.isPro() ? " | Pro" : ""));
            // Newlines become <br/> because Html.fromHtml collapses plain line breaks; a blank
            // description hides the details view entirely.
            if (buddy.getDescription() != null && !"".equals(buddy.getDescription().trim())) {
                detailsText.setVisibility(VISIBLE);
                detailsText.setText(Html.fromHtml(buddy.getDescription().replaceAll("\n", "<br/>")));
            }
            else {
                detailsText.setText("\nNo description");
                detailsText.setVisibility(GONE);
            }
            // A cached avatar is made circular and shown at once; on a miss a download is enqueued
            // with a callback that holds this view, the cache and the request.
            ImageRequest2 r = ImageRequest2.forUser(buddy, ImageSize.LargeSquare);
            InflikrBuddyIconView.initResources((InflikrActivity) getContext());
            final LoadResult cachedIcon = InflikrBuddyIconView.buddyCache.get(r.getCacheKey(), true, true);
            if (cachedIcon != null && cachedIcon.getBitmap() != null) {
                userImage.setImageBitmap(ViewUtils.makeCircular(cachedIcon.getBitmap()));
            }
            else {
                ImageDownloader.enqueue(new HeaderUserIconCallback(this, InflikrBuddyIconView.buddyCache, r, buddy,
                        buddy));
            }
        }
    }

    /**
     * Measures the trimmed string with the view's text size; if wider than a third of the screen
     * width and longer than numChars, it keeps the first numChars characters plus "...". Example:
     * screen 1080 px gives a 360 px limit; a 25-character name measuring 400 px with numChars 20
     * becomes 20 characters plus "...". Wide strings of numChars or fewer and null pass through
     * unchanged.
     */
    private String fitText(String s, TextView view, int numChars) {
        if (s != null) {
            Rect textRect = new Rect();
            TextPaint paint = new TextPaint();
            paint.setTextSize(view.getTextSize());
            paint.getTextBounds(s, 0, s.trim().length(), textRect);
            if ((float) Math.ceil(textRect.width()) > InflikrApp.getScreenSize().x / 3) {
                if (s.length() > numChars) {
                    s = s.substring(0, numChars) + "...";
                }
            }
        }
        return s;
    }

    /**
     * Returns null when the avatar view is not yet looked up or holds no BitmapDrawable.
     */
    public Bitmap getUserImage() {
        Bitmap response = null;
        if (userImage != null) {
            final Drawable drawable = userImage.getDrawable();
             if (drawable instanceof BitmapDrawable) {
                 response = ((BitmapDrawable) drawable).getBitmap();
             }
        }
        return response;
    }

    /**
     * Window coordinates shifted up by the status bar height. Calling this also marks the header
     * highlighted until restoreAfterHighlight. userImage must already be looked up.
     */
    @Override
    public RectF getUserRect() {
        // Example: avatar at window (40, 300), 120x120, status bar 75 gives top 225, left 40,
        // bottom 345, right 160.
        RectF position = new RectF();
        final int[] pos = new int[2];
        userImage.getLocationInWindow(pos);
        position.top = pos[1] - InflikrApp.getStatusBarHeight();
        position.left = pos[0];
        position.bottom = position.top + userImage.getHeight();
        position.right = position.left + userImage.getWidth();
        this.highlighted = true;
        this.invalidate();
        return position;
    }

    @Override
    public RectF getPhotoRect() {
        // The header has no photo, so an empty rectangle is returned.
        return new RectF();
    }

    @Override
    public void restoreAfterHighlight() {
        // Clears the flag set by getUserRect and redraws.
        this.highlighted = false;
        this.invalidate();
    }
}
