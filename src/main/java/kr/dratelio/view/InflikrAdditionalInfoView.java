/*
 * A scrolling details panel for one photo: date, license, title and description, tags, camera and
 * EXIF values, and location. Child views are bound in onAttachedToWindow only when the app context
 * exists, and setPhoto relies on them, so it runs after attach; loadLocation reads the photo that
 * setPhoto stored. HtmlSpannedLoadTask renders the description and GeoCoderTask handles the place,
 * while fillExif shows EXIF rows from a photo's loaded EXIF list. markStart and logTiming share
 * lastTime to log how long each phase takes.
 */
package kr.dratelio.view;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.googlecode.lantevel.photos.Exif;
import com.googlecode.lantevel.photos.Photo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.dragdrop.DragAndDropListener;
import kr.dratelio.layout.FlowLayoutParams;
import kr.dratelio.layout.InflikrFlowLayout;
import kr.dratelio.load.LoadExifTask;

public class InflikrAdditionalInfoView extends NoScrollOnEdgeScrollView {

    TextView descriptionText;
    View descriptionSeparator;

    private TextView cameraName;
    private TextView cameraIcon;
    TextView locationName;
    TextView locationIcon;
    View locationSeparator;
    View location;
    private TextView dateIcon;
    private TextView dateTaken;
    private View date;
    private TextView license;

    private View exif;
    private TextView aperture;
    private TextView focal;
    private TextView iso;
    private TextView shutter;
    private TextView lens;
    TextView proTeaser;
    TextView moreCamera;
    TextView moreLocation;
    TableLayout exifTable;
    private View cameraSeparator;
    private InflikrFlowLayout tagsLayout;
    private View tagsSeparator;
    private TextView tagIcon;
    Marker marker;
    private ImageView toucheIcon;
    private View toucheContainer;

    /**
     * Maps a photo's license id string to its display name; an id not listed here hides the
     * license line in setPhoto.
     */
    public static Map<String, String> licenseNames = new HashMap<String, String>();

    static {
        licenseNames.put("0", "All Rights Reserved");
        licenseNames.put("1", "Attribution-NonCommercial-ShareAlike License");
        licenseNames.put("2", "Attribution-NonCommercial License");
        licenseNames.put("3", "Attribution-NonCommercial-NoDerivs License");
        licenseNames.put("4", "Attribution License");
        licenseNames.put("5", "Attribution-ShareAlike License");
        licenseNames.put("6", "Attribution-NoDerivs License");
        licenseNames.put("7", "No known copyright restrictions");
        licenseNames.put("8", "United States Government Work");
    }

    private float displayY;

    private LayoutInflater inflater;

    View locationMap;
    TextView proLocationTeaser;

    private int unsetValue = -100;
    Photo photo;
    private long lastTime;

    public InflikrAdditionalInfoView(Context context) {
        super(context);
        init();
    }

    public InflikrAdditionalInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InflikrAdditionalInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Walks the tree depth-first and gives every TextView, including subclasses such as EditText,
     * the default typeface; other leaf views are skipped.
     */
    public static void applyTypeface(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypeface((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(InflikrApp.getDefaultTypeface());
            }
        }
    }

    /**
     * The lookups and icon setup run only when InflikrApp has a context; otherwise the fields stay
     * null.
     */
    @Override
    protected void onAttachedToWindow() {
        if (InflikrApp.getContext() != null) {
            descriptionText = (TextView) findViewById(R.id.description);
            descriptionSeparator = findViewById(R.id.descriptionSeparator);
            cameraName = (TextView) findViewById(R.id.cameraName);
            cameraIcon = (TextView) findViewById(R.id.cameraIcon);
            locationName = (TextView) findViewById(R.id.locationName);
            locationIcon = (TextView) findViewById(R.id.locationIcon);
            locationSeparator = findViewById(R.id.locationSeparator);
            location = findViewById(R.id.location);
            dateIcon = (TextView) findViewById(R.id.dateIcon);
            dateTaken = (TextView) findViewById(R.id.dateTaken);
            date = findViewById(R.id.date);
            license = (TextView) findViewById(R.id.license);

            exif = findViewById(R.id.exif);
            aperture = (TextView) findViewById(R.id.aperture);
            focal = (TextView) findViewById(R.id.focal);
            shutter = (TextView) findViewById(R.id.shutter);
            iso = (TextView) findViewById(R.id.iso);
            lens = (TextView) findViewById(R.id.lens);
            proTeaser = (TextView) findViewById(R.id.proTeaser);
            moreCamera = (TextView) findViewById(R.id.moreCamera);
            moreLocation = (TextView) findViewById(R.id.moreLocation);
            exifTable = (TableLayout) findViewById(R.id.exifTable);
            cameraSeparator = findViewById(R.id.cameraSeparator);
            tagsLayout = (InflikrFlowLayout) findViewById(R.id.tags);
            tagsSeparator = findViewById(R.id.tagsSeparator);
            tagIcon = (TextView) findViewById(R.id.tagIcon);
            locationMap = findViewById(R.id.locationMap);
            proLocationTeaser = (TextView) findViewById(R.id.proLocationTeaser);
            proLocationTeaser.setOnClickListener(new ProPopupOpenClickListener(this));
            proTeaser.setOnClickListener(new ProPopupShowClickListener(this));
            toucheIcon = (ImageView) findViewById(R.id.touche);
            toucheContainer = findViewById(R.id.toucheContainer);


            applyTypeface(this);

            // The icon views get the icon typeface after applyTypeface, so the default typeface
            // does not overwrite it.
            cameraIcon.setTypeface(InflikrApp.getIconTypeface());
            cameraIcon.setText(R.string.icon_camera);
            locationIcon.setTypeface(InflikrApp.getIconTypeface());
            locationIcon.setText(R.string.icon_location_arrow);
            dateIcon.setTypeface(InflikrApp.getIconTypeface());
            dateIcon.setText(R.string.icon_calendar);
            tagIcon.setTypeface(InflikrApp.getIconTypeface());
            tagIcon.setText(R.string.icon_tag);


            proLocationTeaser.setTypeface(InflikrApp.getDefaultTypeface());
            proTeaser.setTypeface(InflikrApp.getDefaultTypeface());
            moreCamera.setTypeface(InflikrApp.getIconTypeface());
            moreLocation.setTypeface(InflikrApp.getIconTypeface());

            toucheIcon.setOnTouchListener(new DragAndDropListener());
            // The touch container is hidden when the app says so; setPhoto also hides it for every
            // photo.
            if (InflikrApp.isToucheHidden()) {
                toucheContainer.setVisibility(GONE);
            } else {
                toucheIcon.setOnTouchListener(new DragAndDropListener());
            }
        }
        super.onAttachedToWindow();
    }

    /** Looks up only the description views HtmlSpannedLoadTask fills; safe off the UI thread. */
    void prepareViews() {
        descriptionText = (TextView) findViewById(R.id.description);
        descriptionSeparator = findViewById(R.id.descriptionSeparator);
    }

    /**
     * Turns off the over-scroll glow and keeps the inflater for building tag chips in setPhoto.
     */
    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        inflater = (LayoutInflater) getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Resets and refills each section for a new photo. Everything runs inside the outer try, so
     * one failure is logged and leaves the later sections as they were, while the location teaser
     * is hidden in any case.
     */
    public void setPhoto(Photo photo) {

        try {


            this.photo = photo;

            toucheContainer.setVisibility(GONE);

            // Uses the user's medium date format, falling back to a fixed month/day/year pattern
            // if none is returned.
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            }

            // The date falls back from taken to posted to added; with none of them, the whole date
            // row is hidden.
            Date date = this.photo.getDateTaken();

            if (date == null) {
                date = this.photo.getDatePosted();
            }

            if (date == null) {
                date = this.photo.getDateAdded();
            }

            if (date != null) {
                dateTaken.setText(dateFormat.format(date));
                ((View) dateTaken.getParent()).setVisibility(VISIBLE);
            } else {
                ((View) dateTaken.getParent()).setVisibility(GONE);
            }

            // Only a license id found in licenseNames is shown: "4" shows Attribution License,
            // while an unknown id hides the line.
            if (this.photo.getLicense() != null && null != licenseNames.get(this.photo.getLicense())) {
                license.setText(licenseNames.get(this.photo.getLicense()));
                license.setVisibility(VISIBLE);
            } else {
                license.setVisibility(GONE);
            }


            // The title is bolded and followed by a blank line, the description is appended as is,
            // and the result is trimmed. An empty result hides the description and its separator;
            // otherwise HtmlSpannedLoadTask renders it asynchronously.
            descriptionText.setMovementMethod(null);
            String description = "";
            if (this.photo.getTitle() != null && !this.photo.getTitle().trim().isEmpty()) {
                description += "<b>" + this.photo.getTitle().trim() + "</b>\n\n";
            }
            if (this.photo.getDescription() != null && !this.photo.getDescription().trim().isEmpty()) {
                description += this.photo.getDescription();
            }

            description = description.trim();

            if (description == null || "".equals(description)) {
                descriptionText.setVisibility(GONE);
                descriptionSeparator.setVisibility(GONE);
            } else {
                new HtmlSpannedLoadTask(this, getContext(), description).execute();
            }

            // The first child is kept across photos and all earlier tag chips are removed, so the
            // chip count starts at one.
            View firstChild = tagsLayout.getChildAt(0);


            tagsLayout.removeAllViews();
            tagsLayout.addView(firstChild);

            logTiming("addDetails : 1.5");

            // The tags section shows only for a non-empty hashtag array, and is hidden again below
            // if no chip survives filtering.
            if (this.photo.getHashtags() != null && this.photo.getHashtags().length != 0) {
                tagsLayout.setVisibility(VISIBLE);
                tagsSeparator.setVisibility(VISIBLE);

                for (int i = 0; i < this.photo.getHashtags().length; i++) {
                    // Null tags and any tag containing a colon are skipped.
                    if (this.photo.getHashtags()[i] != null && !this.photo.getHashtags()[i].contains(":")) {
                        TextView tag = (TextView) inflater.inflate(R.layout.tag, null);

                        if (tag != null) {
                            tag.setTypeface(InflikrApp.getDefaultTypeface());

                            // Chip text is white from API 17 up and black below it; each chip is
                            // 35dp tall and has a TextCopyClickListener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                tag.setTextColor(Color.WHITE);
                            } else {
                                tag.setTextColor(Color.BLACK);
                            }

                            tag.setLayoutParams(new FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) ViewUtils.dpToPx(35)));
                            tagsLayout.addView(tag);
                            tag.setOnClickListener(new TextCopyClickListener(this));
                            tag.setText(this.photo.getHashtags()[i]);
                        }

                    }
                }

                // A count of one means every tag was skipped, for example when the only tag is
                // "a:b", so the section is hidden as if there were no tags.
                if (tagsLayout.getChildCount() == 1) {
                    tagsLayout.setVisibility(GONE);
                    tagsSeparator.setVisibility(GONE);
                }

            } else {
                tagsLayout.setVisibility(GONE);
                tagsSeparator.setVisibility(GONE);
            }

            // All EXIF rows and the pro teaser row start hidden; fillExif later reveals only the
            // rows it has values for.
            try {
                ((View) focal.getParent()).setVisibility(GONE);
                ((View) shutter.getParent()).setVisibility(GONE);
                ((View) aperture.getParent()).setVisibility(GONE);
                ((View) iso.getParent()).setVisibility(GONE);
                ((View) lens.getParent()).setVisibility(GONE);
                ((View) proTeaser.getParent()).setVisibility(GONE);
            } catch (NullPointerException npe) {
                InflikrApp.logException(npe);
            }

            // The table and caret stay hidden unless a camera name exists.
            exifTable.setVisibility(GONE);
            moreCamera.setVisibility(GONE);

            if (this.photo.getCamera() != null) {
                exif.setVisibility(VISIBLE);
                cameraSeparator.setVisibility(VISIBLE);
                cameraIcon.setVisibility(VISIBLE);
                cameraName.setVisibility(VISIBLE);
                cameraName.setText(this.photo.getCamera());

                // The caret starts pointing right. An owner with private EXIF, or a photo already
                // marked noExif or deniedExif, gets a blank caret and no click handler; otherwise
                // the row's parent gets an ExifToggleClickListener.
                moreCamera.setVisibility(VISIBLE);
                moreCamera.setText(R.string.icon_caret_right);

                if ((this.photo.getOwner() != null && this.photo.getOwner().isExitPrivate())
                        || this.photo.getExif() == LoadExifTask.noExif
                        || this.photo.getExif() == LoadExifTask.deniedExif) {
                    moreCamera.setText("");
                    ((View) moreCamera.getParent()).setOnClickListener(null);
                } else {
                    if (moreCamera.getParent() instanceof View) {
                        ((View) moreCamera.getParent()).setOnClickListener(new ExifToggleClickListener(this));
                    }
                }

            } else {
                exif.setVisibility(GONE);
                cameraSeparator.setVisibility(GONE);
                cameraIcon.setVisibility(GONE);
                cameraName.setVisibility(GONE);
            }
        } catch (Exception e) {
            InflikrApp.logException(e);
        }

        proLocationTeaser.setVisibility(GONE);
    }

    /**
     * The guard reads the photo stored by setPhoto, while GeoCoderTask receives the argument.
     * Without geo data or a geocoder, every location view is hidden.
     */
    public void loadLocation(Photo photo) {
        markStart();

        if (this.photo.getGeoData() != null && InflikrApp.getGeocoder() != null) {
            new GeoCoderTask(this, getContext(), photo).execute();
        } else {
            location.setVisibility(GONE);
            locationIcon.setVisibility(GONE);
            locationSeparator.setVisibility(GONE);
            moreLocation.setVisibility(GONE);
            locationMap.setVisibility(GONE);
            location.setVisibility(GONE);
        }

        logTiming("addDetails : 5");
    }

    /**
     * markStart sets the reference time. Each logTiming call logs the time since the last mark or
     * log and then moves the mark: a mark at 1000ms and a log at 1040 prints 40ms, and a next log
     * at 1100 prints 60ms.
     */
    final void markStart() {
        lastTime = System.currentTimeMillis();
    }

    final void logTiming(String phase) {
        long newMillis = System.currentTimeMillis();
        AppLogger.logDebug("InflikrAdditionalInfoView", "Time for " + phase + " : " + (newMillis - lastTime) + "ms");
        lastTime = newMillis;
    }

    /**
     * Shows the row of each recognised tag with its raw value: Lens (unless its raw value is
     * "----"), FNumber, FocalLength, ExposureTime and ISO. Other tags are ignored.
     */
    final void fillExif(Photo p) {
        if (p.getExif() != null) {
            boolean hasExif = false;

            for (Exif e : p.getExif()) {
                if (e.getTag().equals("Lens") && !"----".equals(e.getRaw())) {
                    hasExif = true;
                    lens.setText(e.getRaw());
                    ((View) lens.getParent()).setVisibility(VISIBLE);
                } else if (e.getTag().equals("FNumber")) {
                    hasExif = true;
                    aperture.setText(e.getRaw());
                    ((View) aperture.getParent()).setVisibility(VISIBLE);
                } else if (e.getTag().equals("FocalLength")) {
                    hasExif = true;
                    focal.setText(e.getRaw());
                    ((View) focal.getParent()).setVisibility(VISIBLE);
                } else if (e.getTag().equals("ExposureTime")) {
                    hasExif = true;
                    shutter.setText(e.getRaw());
                    ((View) shutter.getParent()).setVisibility(VISIBLE);
                } else if (e.getTag().equals("ISO")) {
                    hasExif = true;
                    iso.setText(e.getRaw());
                    ((View) iso.getParent()).setVisibility(VISIBLE);
                }

            }

            // With any value shown, the caret points down and the table appears. With none, the
            // caret is blanked, its handler is removed and the photo is marked noExif, so the next
            // setPhoto for it turns off the toggle straight away.
            if (hasExif) {
                moreCamera.setText(R.string.icon_caret_down);
                exifTable.setVisibility(VISIBLE);
            } else {
                moreCamera.setText("");
                ((View) moreCamera.getParent()).setOnClickListener(null);
                p.setExif(LoadExifTask.noExif);
            }
        } else {
            // A null EXIF list blanks the caret and removes its handler but does not mark the
            // photo.
            moreCamera.setText("");
            ((View) moreCamera.getParent()).setOnClickListener(null);
        }
    }

    public void setDisplayY(float y) {
        displayY = y;
    }

    /**
     * Null when the layout's location view is not a MapView.
     */
    public MapView getMapView() {
        return locationMap instanceof MapView ? (MapView) locationMap : null;
    }
}
