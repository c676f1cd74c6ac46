/*
 * A drawer menu entry with a glyph icon, a one-line text and, for entries that show images, a
 * bitmap and a count label drawn by hand in onDraw. bindMenuItem must run first: it finds the
 * child views, styles them and creates the label paint that later calls use. setBuddyIconable
 * resets the drawn state and enqueues an icon download through a MenuItemIconCallback for
 * photosets, contacts, groups and institutions. setIcon, setContact and setItemCount adjust the
 * glyph and the label.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.lantevel.commons.Institution;
import com.googlecode.lantevel.contacts.Contact;
import com.googlecode.lantevel.groups.Group;
import com.googlecode.lantevel.photosets.Photoset;
import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;

/**
 * a drawer menu entry with an icon, a text and an optional image
 * 
 */
public class InflikrMenuItemView extends LinearLayout {

    private TextView iconView;
    private TextView textView;
    Bitmap iconBitmap;
    /**
     * 40 dp square inset 2.5 dp, created on the first non-null buddy; onDraw draws nothing before
     * then.
     */
    private RectF iconRect;
    private DrawerAdapter menuItem;
    /**
     * Text size converted back from pixels to sp, so passing it to setTextSize reproduces the
     * original size: 36 px at a scaled density of 2 gives 18.
     */
    private float iconTextSize;
    private boolean showsImage;
    BuddyIconable buddy;
    private String countLabel;
    private Paint labelPaint;

    public InflikrMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InflikrMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InflikrMenuItemView(Context context) {
        super(context);
    }

    /**
     * initializes the menu item view
     * 
     * @param item
     * @param showsImage
     */
    public void bindMenuItem(DrawerAdapter item, boolean showsImage) {
        // Padding values are raw pixels, not dp.
        this.menuItem = item;
        this.showsImage = showsImage;
        iconView = (TextView) findViewById(R.id.menuIcon);
        iconView.setTextColor(Color.WHITE);
        iconView.setBackgroundColor(Color.TRANSPARENT);
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        iconView.setPadding(6, 0, 0, 0);
        iconView.setShadowLayer(2, 2, 2, InflikrApp.getShadowColor());
        iconView.setWidth((int) ViewUtils.dpToPx(45));
        iconTextSize = iconView.getTextSize() / InflikrApp.getScaledDensity();

        textView = (TextView) findViewById(R.id.menuText);
        textView.setTypeface(InflikrApp.getTextTypeface());
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        textView.setPadding(6, 0, 0, 0);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Left-type entries use the icon typeface so their icon text renders as a glyph; the
        // orientation is horizontal in both branches.
        if (this.menuItem.menuType == Gravity.LEFT) {
            setOrientation(HORIZONTAL);
            iconView.setTypeface(InflikrApp.getIconTypeface());
        }
        else {
            setOrientation(HORIZONTAL);
            iconView.setTypeface(InflikrApp.getTextTypeface());
        }
        // Paint for the count label drawn in onDraw: accent colour, 12.5 dp.
        labelPaint = new TextPaint();
        labelPaint.setColor(InflikrApp.getAccentColor());
        labelPaint.setTextSize(ViewUtils.dpToPx(12.5f));
        labelPaint.setTypeface(InflikrApp.getTextTypeface());
    }

    public void setText(String text) {
        // The text is read as HTML; the tag keeps the raw string.
        this.textView.setText(Html.fromHtml(text));
        setTag(text);
    }

    /**
     * binds the menu item to a buddy icon (photoset, group, etc)
     * 
     * @param buddy photoset, group, etc
     */
    public void setBuddyIconable(BuddyIconable buddy) {
        // Label and bitmap are cleared and a redraw requested first, so the previous entry's icon
        // is not shown while the new one loads; a null buddy only clears.
        this.countLabel = null;
        this.iconBitmap = null;
        this.buddy = buddy;
        invalidate();
        if (buddy != null) {
            ImageRequest2 req = null;
            if (iconRect == null) {
                iconRect = new RectF(ViewUtils.dpToPx(2.5f), ViewUtils.dpToPx(2.5f), ViewUtils.dpToPx(42.5f), ViewUtils.dpToPx(42.5f));
            }
            // Photosets use their primary photo as a small square; contacts, groups and
            // institutions use the buddy icon URL for their id with cache key "user" plus id.
            // Other types get no request.
            if (this.buddy instanceof Photoset) {
                req = ImageRequest2.forPhoto(((Photoset) this.buddy).getPrimaryPhoto(), ImageSize.SmallSquare, ImageQuality.Exact);
            }
            else if (this.buddy instanceof Contact) {
                req = ImageRequest2.forUrl("http://www.flickr.com/buddyicons/" + this.buddy.getId() + ".jpg", "user" + this.buddy.getId());
            }
            else if (this.buddy instanceof Group) {
                req = ImageRequest2.forUrl("http://www.flickr.com/buddyicons/" + this.buddy.getId() + ".jpg", "user" + this.buddy.getId());
            }
            else if (this.buddy instanceof Institution) {
                req = ImageRequest2.forUrl("http://www.flickr.com/buddyicons/" + this.buddy.getId() + ".jpg", "user" + this.buddy.getId());
            }
            if (req != null) {
                InflikrBuddyIconView.initResources((InflikrActivity) getContext());
                ImageDownloader.enqueue(new MenuItemIconCallback(this, InflikrBuddyIconView.buddyCache, req, buddy, buddy));
            }
        }
    }

    /**
     * sets the icon (text string character) for the menu item
     * 
     * @param r
     */
    public void setIcon(int r) {
        // -1 means no icon and clears the glyph.
        if (r != -1) {
            iconView.setText(r);
        }
        else {
            iconView.setText("");
        }
        // Entries without an image get a narrower 30 dp icon column.
        if (!this.showsImage) {
            // implies header
            iconView.setWidth((int) ViewUtils.dpToPx(30));
        }
        iconView.setTextSize(iconTextSize);
        textView.setTextSize(iconTextSize);
        iconView.setGravity(Gravity.CENTER);
    }

    public void setContact(Contact contact) {
        // Family wins over friend; neither gives an empty, non-null label.
        this.countLabel =  (contact.isFamily() ? "family" : (contact.isFriend() ? "friend" : ""));
        this.invalidate();
    }

    public void setItemCount(int count) {
        iconView.setText("");
        // 0 gives "0 photo", 1 gives "1 photo", 3 gives "3 photos"; the glyph is cleared.
        this.countLabel = count + " photo" + (count > 1 ? "s" : "");
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        // Fields are copied to locals before use. Example, if dpToPx doubles: the rectangle is 5
        // to 85 px with centre 45, so the label starts at x 100 with baseline 86.
        try {
            Bitmap bmp = this.iconBitmap;
            RectF r = this.iconRect;
            String txt = this.countLabel;
            if (showsImage && r != null) {
                if (txt != null) {
                    c.drawText(txt, r.right + ViewUtils.dpToPx(7.5f), r.centerY() + ViewUtils.dpToPx(20.5f), labelPaint);
                }
                if (bmp != null) {
                    // A null source rectangle scales the whole bitmap into the icon rectangle.
                    c.drawBitmap(bmp, null, r, null);
                }
            }
        }
        catch (Exception e) {
            // A drawing error is logged instead of propagating out of onDraw.
            InflikrApp.logException(e);
        }
    }

}
