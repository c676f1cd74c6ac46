/*
 * Fetches a page of photos for one source on a background thread and hands it to the activity's
 * stream list. A static start method or loadForSource builds the params, whose first entry names
 * the source. doWork cancels the stream shown before, runInBackground fetches or, for a clone,
 * reuses the list, and deliverResult installs a new adapter or appends a page. The static current,
 * latest and saved scroll fields are shared by every task: current is the stream on screen, latest
 * the task that delivered its last page, so a clone can resume from it. fetchPhotos runs the same
 * fetch synchronously, with no list on screen.
 */
package kr.dratelio.load;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.commons.Institution;
import com.googlecode.lantevel.contacts.Contact;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.util.BuddyIconable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrRequestTracker;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.ActivityItemAdapter;
import kr.dratelio.adapter.AdapterFactory;
import kr.dratelio.adapter.BasePhotoAdapter;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.layout2.PhotoList;
import kr.dratelio.storage.DeviceManager;
import kr.dratelio.storage.DropboxManager;
import kr.dratelio.view.InflikrLightboxView;
import kr.dratelio.view.InflikrLoadingOverlayView;

import org.json.JSONException;

/**
 * Loads a photo stream (params[0] is the PhotoSource) into the main list: a first page, a further
 * page of the same stream, or a clone of the stream already loaded.
 */
public class PhotoListTask extends InflikrTask<String, Void, PhotoList> {

    /**
     * The 'pseudo' user owning the Dropbox Camera Uploads photos.
     */
    public static final User dropboxUser = User.getUser("dropbox");

    /**
     * Extra fields requested with every service stream call; the set is unmodifiable, so
     * defaultExtras can hand the same set to any caller.
     */
    private static final Set<String> EXTRAS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "description", "license", "date_upload", "date_taken", "owner_name", "icon_server", "original_format",
            "geo", "tags", "o_dims", "views", "media", "url_s", "url_m", "url_h", "url_k", "url_o")));
    private static final IsoDateFormatHolder isoDate = new IsoDateFormatHolder();
    /**
     * One day in milliseconds, 86,400,000, used to step explore back one day at a time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The stream shown (or being loaded) in the main list, and its last loaded page. */
    private static PhotoListTask current = null;
    /**
     * Task that delivered the most recent page of the current stream; loadForSource follows it so
     * the page number and explore day carry on.
     */
    private static PhotoListTask latest = null;
    /**
     * Saved first visible row and its top offset; only a clone restores them, and any other full
     * load resets them to zero.
     */
    private static int scrollPosition = 0;
    private static float scrollTop = 0;

    /**
     * The execute arguments: index 0 names the source and the rest depend on it; runInBackground
     * or fetchPhotos sets them.
     */
    String[] params;
    PhotoSource sourceType;
    /**
     * Top offset to restore for a cloned list, taken from the saved scroll; it stays zero for
     * other loads.
     */
    float scrollOffset = 0;

    private final String title;
    /** A search shows its result even when empty, instead of falling back to another stream. */
    private final boolean search;
    /**
     * Initial shows the loading overlay, LoadMore appends to the shown list, and Clone reuses a
     * list already fetched.
     */
    private LoadMode mode = LoadMode.Initial;
    /**
     * First task of a chain of further pages; LoadMore tasks share it, so deliverResult can
     * compare the chain with current and mark the end of explore on it.
     */
    private PhotoListTask initialTask = this;
    /**
     * Pages are numbered from 1; pages stays 0 until a fetch returns photos, and an empty fetch
     * sets it back to 0.
     */
    private int page = 1;
    private int pages = 0;
    private int perPage = 50;
    /** Day shown by explore, null for the latest; a further page past its last goes one day back. */
    private Date exploreDate = null;
    private PhotoList photos;

    /**
     * A plain stream, titled by its source or owner, whose empty result may fall back to another
     * stream.
     */
    public PhotoListTask(InflikrActivity activity, String title) {
        this(activity, title, false);
    }

    /**
     * The query text becomes the title; search true keeps an empty result on screen.
     */
    public PhotoListTask(InflikrActivity activity, CharSequence query, boolean search) {
        super(activity);
        this.title = query == null ? null : query.toString();
        this.search = search;
    }

    /**
     * For fetchPhotos only (Muzei); such a task is never executed.
     */
    public PhotoListTask(Context context) {
        super(context);
        this.title = null;
        this.search = false;
    }

    @Override
    protected String getName() {
        return "InflikrLoadPhotoListTask";
    }

    @Override
    protected String getTimingCategory() {
        // Uses the source set by runInBackground or fetchPhotos; before either runs it reads
        // "null".
        return String.valueOf(sourceType);
    }

    public static Set<String> defaultExtras() {
        return EXTRAS;
    }

    public int getPerPage() {
        return perPage;
    }

    /**
     * Explore does not end with the last page of a day: it goes on with the day before, until a
     * day has no photos.
     */
    public boolean isExploring() {
        // Reads pages, which runInBackground sets to 0 on an empty page and deliverResult copies
        // to the first task, so an empty day makes this false.
        return sourceType == PhotoSource.s_explore && pages > 0;
    }

    public static void saveScroll(int firstVisiblePosition, float topY) {
        scrollPosition = firstVisiblePosition;
        scrollTop = topY;
    }

    public static void cancelCurrent() {
        // Does nothing when no stream has been started.
        if (current != null) {
            AppLogger.logDebug("InflikrLoadPhotoListTask", "Cancel " + current.sourceType);
            current.cancel();
        }
    }

    /**
     * Shows InflikrApp's current source again. When that stream is already loaded, its list is
     * reused at the saved scroll position.
     */
    public static void loadForSource(InflikrActivity activity) {
        PhotoSource source = InflikrApp.getCurrentSource();
        if (source == null) {
            source = PhotoSource.s_explore;
        }
        // A clone needs a loaded list for the same source and a task that delivered a page;
        // otherwise the source is loaded again from page 1.
        if (current != null && current.photos != null && current.sourceType == source && latest != null) {
            // Following latest rather than current copies the last page's explore day and page
            // count, and page is set to latest's so the next further page continues after it; the
            // clone's runInBackground returns the list without fetching.
            PhotoListTask clone = latest.follow(activity, LoadMode.Clone);
            clone.photos = current.photos;
            clone.page = latest.page;
            clone.execute(current.params);
        } else {
            start(activity, null, source);
        }
    }

    /**
     * Starts the next page of this stream and returns its task.
     */
    public PhotoListTask loadMore(InflikrActivity activity) {
        // The follower copies source, title, explore day and page count, then asks for the page
        // after this one.
        PhotoListTask next = follow(activity, LoadMode.LoadMore);
        next.page = page + 1;
        // When explore has shown the last page of its day, the next load moves one day back and
        // starts at page 1. E.g. page 3 of 3 on day D gives day D minus one, page 1; with a null
        // date (the latest day) it gives now minus two days.
        if (isExploring() && page >= pages) {
            next.exploreDate = new Date((exploreDate == null ? System.currentTimeMillis() - DAY : exploreDate.getTime()) - DAY);
            next.page = 1;
        }
        // The params are reused as they stand, so the next task fetches the same stream.
        next.execute(params);
        return next;
    }

    private PhotoListTask follow(InflikrActivity activity, LoadMode loadMode) {
        PhotoListTask next = new PhotoListTask(activity, title, search);
        next.mode = loadMode;
        // A further page keeps the chain's first task; a clone starts a new chain with itself.
        next.initialTask = loadMode == LoadMode.LoadMore ? initialTask : next;
        next.sourceType = sourceType;
        next.exploreDate = exploreDate;
        // Copying pages lets isExploring answer before the follower's own fetch.
        next.pages = pages;
        return next;
    }

    public static void startExplore(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_explore);
    }

    public static void startRecent(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_recent);
    }

    public static void startNearMyPlace(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_nearmyplace);
    }

    public static void startMe(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_me);
    }

    public static void startContacts(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_contacts);
    }

    public static void startFavorites(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_favorites);
    }

    public static void startPopular(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_popular);
    }

    public static void startActivityStream(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_activity);
    }

    public static void startGallery(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_gallery);
    }

    public static void startDropbox(InflikrActivity activity) {
        start(activity, null, PhotoSource.s_dropbox);
    }

    public static void startSearch(InflikrActivity activity, String text) {
        // Search skips start and its sign-in check; the third entry is the media mode, and only
        // "Video" asks for videos.
        new PhotoListTask(activity, text, true).execute(PhotoSource.s_search.toString(), text, "Photo");
    }

    public static void startContact(InflikrActivity activity, Contact contact) {
        start(activity, contact.getName(), PhotoSource.s_user, contact.getId(), contact.getName());
    }

    public static void startInstitution(InflikrActivity activity, Institution institution) {
        start(activity, institution.getName(), PhotoSource.s_user, institution.getId(), institution.getName());
    }

    public static void startUserStream(InflikrActivity activity, User user) {
        start(activity, user.getName(), PhotoSource.s_user, user.getId(), user.getName());
    }

    public static void startUserFavorites(InflikrActivity activity, User user) {
        start(activity, user.getName(), PhotoSource.s_userFavorites, user.getId(), user.getName());
    }

    public static void startUserPhotoOf(InflikrActivity activity, User user) {
        start(activity, user.getName(), PhotoSource.s_userPhotoOf, user.getId(), user.getName());
    }

    private static void start(InflikrActivity activity, String title, PhotoSource source, String... args) {
        if (source == PhotoSource.s_activity) {
            // the stream is read from the activity saved by LoadActivityTask, so make sure one runs
            LoadActivityTask.startLoadIfReady(activity);
        }
        // Only these four sources need an account; every other source loads while signed out.
        if (!InflikrApp.isAuthenticated() && (source == PhotoSource.s_me || source == PhotoSource.s_contacts
                || source == PhotoSource.s_favorites || source == PhotoSource.s_popular)) {
            // an own stream needs the account: sign in, and the callback's button opens the stream
            new OAuthLaunchTask(activity).execute(source.toString());
            return;
        }
        // Puts the source before the caller's args, e.g. a user stream becomes {source, user id,
        // user name}; with no args the array has a single entry, which deliverResult treats as a
        // top-level source.
        String[] all = new String[args.length + 1];
        all[0] = source.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        new PhotoListTask(activity, title).execute(all);
    }

    /**
     * Loads the first page of a Muzei category ("source:user:tags:type", the parts of a
     * PhotoDbHelper.categoryKey) into the photo cache, on the calling thread.
     */
    public void fetchPhotos(String source, String user, String tags, String type) {
        // Fills params in the layout that listId, ownerId and listName read; e.g. a set gives
        // {source, user, tags, type}, so the list id is user, the owner is tags and the name is
        // type.
        sourceType = sourceOf(source);
        if (sourceType == PhotoSource.s_group) {
            params = new String[] { source, user, type };
        } else if (sourceType == PhotoSource.s_set) {
            params = new String[] { source, user, tags, type };
        } else if (isUserSource()) {
            params = new String[] { source, user, type };
        } else if (sourceType == PhotoSource.s_search) {
            params = new String[] { source, type, "Photo" };
        } else {
            params = new String[] { source };
        }
        // Errors are reported, not thrown, and the category set by fetch is cleared whatever
        // happens.
        try {
            applyOAuth();
            fetch();
        } catch (Throwable t) {
            InflikrApp.reportError(t);
        } finally {
            InflikrRequestTracker.clearCategory();
        }
    }

    @Override
    protected void doWork() {
        // Runs on the UI thread before the load: a new stream replaces the current one
        if (mode != LoadMode.LoadMore) {
            // A further page belongs to the shown stream, so only the other modes replace current
            // and cancel the task it held.
            if (current != null && current != this) {
                current.cancel();
            }
            current = this;
            if (mode == LoadMode.Initial) {
                // a stream started from the lightbox (a tag, the owner's photos) shows in its place
                if (InflikrLightboxView.getInstance() != null && InflikrLightboxView.getInstance().isShowing()) {
                    InflikrLightboxView.getInstance().hide();
                }
                // A clone shows its list at once, so only an initial load shows the overlay;
                // deliverResult hides it.
                InflikrLoadingOverlayView.getInstance(context).showLoading(true, -1);
            }
        }
    }

    @Override
    protected PhotoList runInBackground(String... args) {
        // Source and params come from the execute args, so a task learns its stream only here.
        params = args;
        sourceType = sourceOf(args[0]);
        // A clone was given its list by loadForSource and skips both the fetch and the timing.
        if (mode == LoadMode.Clone) {
            return photos;
        }
        enableTiming();
        try {
            applyOAuth();
            PhotoList list = fetch();
            // 0 pages marks an empty result, which isExploring reads as the end of explore.
            pages = list.hasPhotos() ? list.getPages() : 0;
            return list;
        } catch (IOException e) {
            // null shows the "not connected" overlay
            InflikrApp.reportNetworkError(e);
            return null;
        } catch (Throwable t) {
            // an empty list leads to the fallback stream
            InflikrApp.reportError(t);
            return PhotoList.create(null);
        } finally {
            // Runs after every outcome, so a later request is not saved under this stream's
            // category.
            InflikrRequestTracker.clearCategory();
        }
    }

    private void applyOAuth() throws IOException, FlickrException {
        // When signed out, nothing is set on the request context.
        if (InflikrApp.isAuthenticated()) {
            RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
        }
    }

    private PhotoList fetch() throws IOException, FlickrException, JSONException, InterruptedException {
        PhotoList list;
        switch (sourceType) {
        // Local and Dropbox streams return before the cache category is set, so they are not saved
        // as a category.
        case s_gallery:
        case s_device:
            return DeviceManager.getInstance().getPhotoList();
        case s_dropbox:
            // Page 1 of 1, so deliverResult ends the list after it.
            list = singlePage();
            if (DropboxManager.getInstance().isAuthenticated()) {
                // Camera uploads are added only while the Dropbox account is signed in; otherwise
                // the list stays empty.
                DropboxManager.getInstance().listCameraUploads(list, dropboxUser);
            }
            return list;
        case s_activity:
            if (InflikrApp.getUser() != null) {
                // Waits for the activity load only when InflikrApp has a user.
                LoadActivityTask.awaitActivityReady();
            }
            list = singlePage();
            // one photo for each activity row, so a row finds its photo at its own position
            list.setAllowDuplicates(true);
            PhotoCache.getOrCreate(context).processActivity(list);
            return list;
        default:
            break;
        }
        // photos of a service stream are saved in the photo cache under this category
        InflikrRequestTracker.setCategory(sourceType.name(), listId(), ownerId(), listName());
        User me = InflikrApp.getUser();
        // Starts at one; the else branch counts it down at once, so the await below can block only
        // when the person loader was given the latch.
        CountDownLatch personLoaded = new CountDownLatch(1);
        List<Object> people = Collections.synchronizedList(new ArrayList<Object>());
        // Only an initial load of a user stream shown in an activity reads the header user;
        // further pages and Muzei fetches skip it.
        if (isUserSource() && mode == LoadMode.Initial && context instanceof InflikrActivity) {
            // the header user is read in parallel with the photos
            ApiExecutors.apiExecutor.execute(new PersonInfoLoader(this, people, personLoaded));
        } else {
            personLoaded.countDown();
        }
        // Criteria for the location, own popular and text searches.
        Map<String, String> criteria = new HashMap<String, String>();
        switch (sourceType) {
        case s_explore:
            // A null date asks for the latest explore day; otherwise the day is formatted by
            // isoDate.
            list = (PhotoList) InflikrApp.getFlickr().getInterestingnessInterface().getList(exploreDate == null ? null : isoDate.get().format(exploreDate), EXTRAS, perPage, page);
            break;
        case s_recent:
            list = (PhotoList) InflikrApp.getFlickr().getPhotosInterface().getRecent(EXTRAS, perPage, page);
            break;
        case s_nearmyplace:
            // With no known location the result is an empty list rather than an error.
            Location here = lastLocation();
            if (here == null) {
                return PhotoList.create(null);
            }
            criteria.put("lat", String.valueOf(here.getLatitude()));
            criteria.put("lon", String.valueOf(here.getLongitude()));
            criteria.put("radius", "5");
            list = (PhotoList) InflikrApp.getFlickr().getPhotosInterface().search(criteria, EXTRAS, perPage, page);
            break;
        case s_me:
            if (me == null) {
                return PhotoList.create(null);
            }
            list = (PhotoList) InflikrApp.getFlickr().getPeopleInterface().getPhotos(me, EXTRAS, perPage, page);
            break;
        case s_contacts:
            list = (PhotoList) InflikrApp.getFlickr().getPhotosInterface().getContactsPhotos(perPage, EXTRAS);
            break;
        case s_favorites:
            if (me == null) {
                return PhotoList.create(null);
            }
            list = (PhotoList) InflikrApp.getFlickr().getFavoritesInterface().getList(me.getId(), EXTRAS, perPage, page);
            break;
        case s_popular:
            if (me == null) {
                return PhotoList.create(null);
            }
            criteria.put("user_id", me.getId());
            // Own photos, most interesting first.
            criteria.put("sort", "interestingness-desc");
            list = (PhotoList) InflikrApp.getFlickr().getPhotosInterface().search(criteria, EXTRAS, perPage, page);
            break;
        case s_user:
            // params[1] is the user id set by start or fetchPhotos.
            list = (PhotoList) InflikrApp.getFlickr().getPeopleInterface().getPhotos(User.getUser(params[1]), EXTRAS, perPage, page);
            break;
        case s_userFavorites:
            list = (PhotoList) InflikrApp.getFlickr().getFavoritesInterface().getList(params[1], EXTRAS, perPage, page);
            // the list header then offers the photostream instead of the favorites
            list.setExhausted(true);
            break;
        case s_userPhotoOf:
            list = (PhotoList) InflikrApp.getFlickr().getPeopleInterface().getPhotosOf(User.getUser(params[1]), EXTRAS, perPage, page);
            // the list header then offers the photostream instead of the photos of
            list.setDirty(true);
            break;
        case s_group:
            list = (PhotoList) InflikrApp.getFlickr().getPoolsInterface().getPhotos(params[1], EXTRAS, perPage, page);
            break;
        case s_set:
            list = (PhotoList) InflikrApp.getFlickr().getPhotosetsInterface().getPhotos(params[1], EXTRAS, perPage, page);
            break;
        case s_search:
            criteria.put("text", params[1]);
            // params[2] is the mode: only "Video" searches videos, and a missing or any other
            // entry searches photos.
            criteria.put("media", "Video".equals(params.length > 2 ? params[2] : null) ? "videos" : "photos");
            criteria.put("sort", "relevance");
            list = (PhotoList) InflikrApp.getFlickr().getPhotosInterface().search(criteria, EXTRAS, perPage, page);
            break;
        default:
            // no service stream behind the other sources
            return PhotoList.create(null);
        }
        // Waits for the header user when a loader was started (at once otherwise), so the first
        // entry in people can be attached.
        personLoaded.await();
        if (!people.isEmpty()) {
            // Only the first loaded entry becomes the list's buddy iconable.
            list.setBuddyIconable((BuddyIconable) people.get(0));
        }
        return list;
    }

    private PhotoList singlePage() {
        PhotoList list = PhotoList.create(null);
        list.setPage(1);
        list.setPages(1);
        return list;
    }

    private Location lastLocation() {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tries the network provider's last fix, then the passive one; if both are empty the
        // result is null.
        Location here = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return here != null ? here : locations.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    private boolean isUserSource() {
        return sourceType == PhotoSource.s_user || sourceType == PhotoSource.s_userFavorites || sourceType == PhotoSource.s_userPhotoOf;
    }

    // Category parts: s_group (src, groupId, name), s_set (src, setId, ownerId, name), user
    // streams (src, userId, name), search (src, text, mode). A user stream is stored as
    // PhotoDbHelper.saveBuddyIconables stores a contact: list id = user id, no owner.
    private String listId() {
        // Sources without an id, such as explore or me, get a null list id and owner, and their
        // listName reads arg(2), which is null for a one-entry params.
        return sourceType == PhotoSource.s_group || sourceType == PhotoSource.s_set || isUserSource() ? arg(1) : null;
    }

    private String ownerId() {
        return sourceType == PhotoSource.s_set ? arg(2) : null;
    }

    private String listName() {
        return sourceType == PhotoSource.s_set ? arg(3) : sourceType == PhotoSource.s_search ? arg(1) : arg(2);
    }

    private String arg(int i) {
        // An index out of range gives null, so short params never throw here.
        return params.length > i ? params[i] : null;
    }

    private static PhotoSource sourceOf(String name) {
        // The first source whose matches accepts the name wins; with no match the result is null.
        for (PhotoSource source : PhotoSource.values()) {
            if (source.matches(name)) {
                return source;
            }
        }
        return null;
    }

    @Override
    protected void deliverResult(PhotoList result) {
        InflikrActivity activity = (InflikrActivity) context;
        AbsListView view = activity.getStreamView();
        if (mode == LoadMode.LoadMore) {
            BasePhotoAdapter adapter = activity.getStreamAdapter();
            if (adapter != null) {
                // A page counts as latest only while its chain is still the shown stream, so a
                // late page of a replaced stream cannot move loadForSource's clone point.
                if (result != null && initialTask == current) {
                    latest = this;
                }
                // An explore page whose day had no photos has pages 0 after runInBackground.
                if (result != null && sourceType == PhotoSource.s_explore && pages == 0) {
                    // a day without photos ends explore, so the last row is laid out
                    initialTask.pages = 0;
                }
                // The adapter also gets the chain's first task; a null result after a network
                // error is passed on as it is.
                adapter.appendPhotos(result, initialTask);
                adapter.notifyDataSetChanged();
                // Starts from full opacity, so the appended rows do not fade; the listener gets
                // this task, the view and the adapter's photo set.
                animate(view, new LoadMoreAnimationListener(this, view, adapter.getPhotoSet()), 1f);
            }
            // Further pages never touch the overlay, which only initial loads show.
            return;
        }
        if (result == null) {
            InflikrLoadingOverlayView.getInstance(context).showLoading(false, R.string.notConnectedCannotLoad);
            return;
        }
        // Explore is left out since the fallback chain ends there; a clone or a search keeps its
        // empty list.
        if (!result.hasPhotos() && mode == LoadMode.Initial && sourceType != PhotoSource.s_explore && !search) {
            // nothing to show: contacts go on with me, me with favorites, the others with explore
            ViewUtils.getMainHandler().post(new PhotoListFallback(this));
            return;
        }
        photos = result;
        // A full load resets the clone point to itself.
        latest = this;
        // Marks the list complete once its last page has arrived, e.g. page 2 of 2; explore stays
        // open because it goes on with the previous day.
        if (result.getPage() >= result.getPages() && !isExploring()) {
            result.end();
        }
        // Keeps the flat or grid layout of the adapter being replaced.
        boolean flat = view.getAdapter() instanceof BasePhotoAdapter && ((BasePhotoAdapter) view.getAdapter()).isFlat();
        view.setAdapter(AdapterFactory.createAdapter(result, this, this, flat));
        // the activity rows are shown over the grid of their photos
        activity.getActivityView().setVisibility(sourceType == PhotoSource.s_activity ? View.VISIBLE : View.GONE);
        if (sourceType == PhotoSource.s_activity) {
            ((ActivityItemAdapter) activity.getActivityView().getAdapter()).refreshCursor(activity);
        }
        // A clone returns to the saved row and offset; any other load starts at the top and clears
        // the saved scroll.
        if (mode == LoadMode.Clone) {
            view.setSelection(scrollPosition);
            scrollOffset = scrollTop;
        } else {
            saveScroll(0, 0);
        }
        // Fades the new list in from transparent over 300 ms.
        animate(view, new ScrollAnimationListener(this, view), 0f);
        // A stream with a user header shows that user in the action bar; any other stream shows
        // the given title or the source's default.
        BuddyIconable buddy = result.findBuddyIconable(true);
        if (buddy != null) {
            activity.getActionBarView().setBuddyIconable(buddy);
        } else {
            activity.getActionBarView().setTitle(title != null ? title : activity.getString(titleRes()));
        }
        // Only sources started without args become InflikrApp's current source, so loadForSource
        // never reopens a user, search or group stream.
        if (params.length == 1) {
            InflikrApp.setCurrentSource(sourceType);
        }
        InflikrLoadingOverlayView.getInstance(context).hide();
    }

    private void animate(AbsListView view, Animation.AnimationListener listener, float fromAlpha) {
        Animation animation = new AlphaAnimation(fromAlpha, 1f);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Default action bar titles for sources started without args; any other source shows the app
     * name when no title was given.
     */
    private int titleRes() {
        switch (sourceType) {
        case s_explore:
            return R.string.explore;
        case s_recent:
            return R.string.recent;
        case s_nearmyplace:
            return R.string.nearMyPlace;
        case s_me:
            return R.string.me;
        case s_contacts:
            return R.string.contacts;
        case s_favorites:
            return R.string.favorites;
        case s_popular:
            return R.string.popular;
        case s_activity:
            return R.string.activity;
        case s_dropbox:
            return R.string.dropbox;
        case s_gallery:
        case s_device:
            return R.string.device;
        default:
            return R.string.app_name;
        }
    }
}
