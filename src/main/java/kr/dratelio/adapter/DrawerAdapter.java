/*
 * Builds the navigation drawer's two menus and turns taps on them into photo loads, side-menu
 * opens, purchases and other actions. Menu rows are kept in static sorted maps keyed by a
 * four-digit index plus a title. loadMainMenu and loadSideMenu rebuild those maps, flatten them
 * into parallel title and icon arrays, and then notify whichever list is already attached. Each
 * adapter instance picks the main or side arrays by its gravity, and the constructor records its
 * list in a static field so the loaders can refresh it. onItemClick dispatches on the clicked
 * row's tag and records selectedPosition, which getView later uses to mark that row selected
 * again.
 */
package kr.dratelio.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.googlecode.lantevel.commons.Institution;
import com.googlecode.lantevel.contacts.Contact;
import com.googlecode.lantevel.groups.Group;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photosets.Photoset;
import com.googlecode.lantevel.util.BuddyIconable;
import com.googlecode.lantevel.util.BuddyIconableList;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.view.InflikrMenuItemView;

/**
 * Menu adapter for drawer
 *
 */
public class DrawerAdapter extends BaseAdapter implements
		ListView.OnItemClickListener {

	/** Menu entries keyed by a four-digit sort index followed by the title */
	private final static SortedMap<String, Integer> mainItems = new TreeMap<String, Integer>();
	/**
	 * Side-menu rows. Key 1000 holds the selected menu's title and keys from 1001 hold buddy names
	 * in list order; every value is -1, so side rows pass -1 as their icon.
	 */
	private final static SortedMap<String, Integer> sideItems = new TreeMap<String, Integer>();
	/**
	 * Maps a buddy name to its object so getView can find the object from a row title. It is
	 * rebuilt only when loadSideMenu receives a non-null list.
	 */
	private final static Map<String, BuddyIconable> buddyIcons = new HashMap<String, BuddyIconable>();
	/**
	 * Main-list row to mark selected again after it is rebound, or -1 for none. It is static, so
	 * every adapter instance and SelectionResetRunnable share it.
	 */
	static int selectedPosition = -1;

	/**
	 * Set by whichever constructor receives Gravity.LEFT. loadMainMenu notifies its adapter, and
	 * getView compares the parent against it.
	 */
	public static ListView mainList;
	/**
	 * Set by a constructor given any gravity other than Gravity.LEFT.
	 */
	private static ListView sideList;
	/**
	 * Titles with the four-digit prefix removed. Index n pairs with mainIcons index n because both
	 * arrays are read from the same TreeMap in key order.
	 */
	private static String[] mainTitles;
	private static Integer[] mainIcons;
	/**
	 * Side-menu counterparts of the two arrays above, built the same way by loadSideMenu.
	 */
	private static String[] sideTitles;
	private static Integer[] sideIcons;
	/**
	 * Last group or photoset load started from a side row. While it is RUNNING, taps on buddy rows
	 * are ignored.
	 */
	private static AsyncTask<String, Void, kr.dratelio.layout2.PhotoList> loadTask;

	/**
	 * Load side menu
	 *
	 * @param connectedActivity
	 * @param selectedMenu
	 * @param buddyIconables
	 */
	public static void loadSideMenu(final InflikrActivity connectedActivity,
			final String selectedMenu, final BuddyIconableList buddyIconables) {
		// Cleared on every call, while buddyIcons is cleared only when a list is given. A null
		// list therefore shows just the header row but keeps the old name lookups.
		sideItems.clear();
		// The header row sorts first. With selectedMenu "Groups" the key is "1000Groups" and the
		// shown title becomes "Groups".
		sideItems.put("1000" + selectedMenu, -1);
		if (buddyIconables != null) {
			buddyIcons.clear();
			// Buddies get consecutive keys 1001, 1002 and so on, so they keep list order. Two
			// buddies with the same name still get two rows, but buddyIcons keeps only the later
			// one for that name.
			int i = 1001;
			for (final BuddyIconable buddy : buddyIconables) {
				sideItems.put(i + buddy.getName(), -1);
				buddyIcons.put(buddy.getName(), buddy);
				i++;
			}
		}
		sideTitles = sideItems.keySet().toArray(
				new String[sideItems.keySet().size()]);
		// strip the four-digit sort prefix
		for (int i = 0; i < sideTitles.length; i++) {
			// Taking exactly four characters is correct only while every index stays four digits,
			// that is below 10000.
			sideTitles[i] = sideTitles[i].substring(4);
		}
		sideIcons = sideItems.values().toArray(
				new Integer[sideItems.values().size()]);
		// Only an adapter already attached to the side list is refreshed. sideMode becomes true
		// only when selectedMenu equals "side", ignoring case, and false otherwise.
		if (sideList != null && sideList.getAdapter() != null) {
			((BaseAdapter) sideList.getAdapter()).notifyDataSetChanged();
			((DrawerAdapter) sideList.getAdapter()).sideMode = selectedMenu
					.equalsIgnoreCase("side");
		}

	}

	/**
	 * Load main menu with special item
	 *
	 * @param connectedActivity
	 */
	public static void loadMainMenu(final InflikrActivity connectedActivity) {
		// A null activity leaves the previous arrays and any attached list untouched.
		if (connectedActivity == null) {
			return;
		}
		// Both branches below rebuild from an empty map, so no entry of the signed-in menu carries
		// over into the signed-out one.
		mainItems.clear();
		if (connectedActivity != null
				&& kr.dratelio.InflikrApp.isAuthenticated()) {
			if (kr.dratelio.InflikrApp.isPro(
					connectedActivity, null)) {
				final int newCount = kr.dratelio.InflikrApp
						.getNewActivityCount();
				// For a pro user with 3 new activities, the first row is the bold new-activity
				// label formatted with "3". With no new activities it is the plain activity label.
				if (kr.dratelio.InflikrApp.getNewActivityCount() > 0) {
					mainItems
							.put("1000<b>"
									+ connectedActivity.getString(
											R.string.activityNew,
											"" + newCount) + "</b>",
									R.string.icon_rss_sign);
				} else {
					mainItems.put(
							"1000"
									+ connectedActivity
											.getString(R.string.activity),
							R.string.icon_rss_sign);
				}
			} else {
				// Non-pro users still get a first row, but with the pro-offer label, which
				// onItemClick turns into a purchase.
				mainItems.put("1000"
						+ connectedActivity
								.getString(R.string.activityForPro),
						R.string.icon_rss_sign);
			}
			mainItems.put(
					"1001" + connectedActivity.getString(R.string.me),
					R.string.icon_user);
			mainItems.put("1002"
					+ connectedActivity.getString(R.string.favorites),
					R.string.icon_star);
			mainItems
					.put("1003" + connectedActivity.getString(R.string.popular),
							R.string.icon_sitemap);
			mainItems.put(
					"1004" + connectedActivity.getString(R.string.contacts),
					R.string.icon_group);

			mainItems.put(
					"1005"
							+ connectedActivity
									.getString(R.string.mycollections),
					R.string.icon_book);
			mainItems.put(
					"1006" + connectedActivity.getString(R.string.mycontacts),
					R.string.icon_group);
			mainItems.put(
					"1007" + connectedActivity.getString(R.string.mygroups),
					R.string.icon_th_large);

			// Key "1008" has no title, so after the prefix is stripped its title is empty. getView
			// draws such a row as a 2 dp white divider, and its icon is -1.
			mainItems.put("1008", -1);

			mainItems.put(
					"1009" + connectedActivity.getString(R.string.search),
					R.string.icon_search);
			mainItems.put("1010"
					+ connectedActivity.getString(R.string.explore),
					R.string.icon_road);
			mainItems.put(
					"1011" + connectedActivity.getString(R.string.recent),
					R.string.icon_time);
			mainItems.put("1012"
					+ connectedActivity.getString(R.string.nearMyPlace),
					R.string.icon_location_arrow);
			mainItems.put(
					"1013" + connectedActivity.getString(R.string.commons),
					R.string.icon_camera_retro);
			// From here on entries are optional, so i hands out the next free index and is
			// incremented after each put, which keeps the keys contiguous. With the billing offer
			// shown, the two purchase rows take 1015 and 1016 and the next entry takes 1017.
			int i = 1014;

			mainItems.put(i + "", -1);
			i++;
			// The two purchase entries appear only when a billing helper exists and the user is
			// not pro.
			if (connectedActivity.getBillingHelper() != null
					&& !kr.dratelio.InflikrApp.isPro(
							connectedActivity, null)) {
				mainItems.put(i
						+ connectedActivity.getString(R.string.goProSettings),
						R.string.icon_cog);
				i++;
				mainItems.put(
						i + connectedActivity.getString(R.string.goPro),
						R.string.icon_thumbs_up);
				i++;
			}
			if ("playstore".equals(kr.dratelio.InflikrApp.getStore())) {
				mainItems.put(
						i + connectedActivity.getString(R.string.muzei),
						R.string.icon_picture);
				i++;
			}

			if (kr.dratelio.AppRater.shouldShowRateDialog()
					&& kr.dratelio.InflikrApp.isRateEnabled()) {
				mainItems.put(
						i + connectedActivity.getString(R.string.rateMe),
						R.string.icon_heart);
				i++;
			}

			// The Twitter entry is added only if the prompt is due and getApplicationInfo finds
			// the package. A NameNotFoundException skips both the put and the increment, so no
			// index is left unused.
			if (kr.dratelio.AppRater.shouldShowTwitterPrompt()) {
				try {
					connectedActivity.getPackageManager()
							.getApplicationInfo("com.twitter.android", 0);
					mainItems
							.put(i
									+ ""
									+ connectedActivity
											.getString(R.string.tweetMe),
									R.string.icon_twitter);
					i++;
				} catch (final PackageManager.NameNotFoundException e) {
					// Twitter app not installed
				}
			}

			// Same pattern as the Twitter entry: the entry is added only when the package is
			// installed.
			if (kr.dratelio.AppRater.shouldShowPlusPrompt()) {
				try {
					connectedActivity.getPackageManager()
							.getApplicationInfo("com.google.android.apps.plus",
									0);
					mainItems.put(
							i + ""
									+ connectedActivity
											.getString(R.string.plusMe),
							R.string.icon_google_plus);
					i++;
				} catch (final PackageManager.NameNotFoundException e) {
					// Google+ app not installed
				}
			}

			if (kr.dratelio.InflikrApp.isPro(
					connectedActivity, null)) {
				mainItems.put(
						i + connectedActivity.getString(R.string.settings),
						R.string.icon_cog);
				i++;
			}
			// The sign-out entry is always added, with the username in parentheses when a user is
			// known. It is the last entry in the signed-in menu.
			if (kr.dratelio.InflikrApp.getUser() != null) {
				mainItems.put(
						i + connectedActivity.getString(R.string.signOut)
								+ " ("
								+ kr.dratelio.InflikrApp.getUser()
										.getUsername() + ")",
						R.string.icon_signout);
				i++;
			} else {
				mainItems.put(
						i + connectedActivity.getString(R.string.signOut),
						R.string.icon_signout);
				i++;
			}

			// Because every key has a four-digit prefix, string order in the TreeMap matches
			// numeric order. For example, "1009…" sorts before "1010…".
			mainTitles = mainItems.keySet().toArray(
					new String[mainItems.keySet().size()]);
			for (int i2 = 0; i2 < mainTitles.length; i2++) {
				mainTitles[i2] = mainTitles[i2].substring(4);
			}
			mainIcons = mainItems.values().toArray(
					new Integer[mainItems.values().size()]);
		} else {
			// Signed-out menu: sign-in, the browsing entries, a divider at 1006, then the same
			// optional purchase, muzei and settings entries as the signed-in menu.
			mainItems.put(
					"1000" + connectedActivity.getString(R.string.signIn),
					R.string.icon_user);
			mainItems.put(
					"1001" + connectedActivity.getString(R.string.search),
					R.string.icon_search);
			mainItems.put(
					"1002" + connectedActivity.getString(R.string.explore),
					R.string.icon_road);
			mainItems.put(
					"1003" + connectedActivity.getString(R.string.recent),
					R.string.icon_time);
			mainItems.put("1004"
					+ connectedActivity.getString(R.string.nearMyPlace),
					R.string.icon_location_arrow);
			mainItems.put(
					"1005" + connectedActivity.getString(R.string.commons),
					R.string.icon_camera_retro);

			int i = 1006;
			mainItems.put(i + "", -1);
			i++;
			if (connectedActivity.getBillingHelper() != null
					&& !kr.dratelio.InflikrApp.isPro(
							connectedActivity, null)) {
				mainItems.put(i + connectedActivity.getString(R.string.goProSettings),
						R.string.icon_cog);
				i++;
				mainItems.put(i + connectedActivity.getString(R.string.goPro),
						R.string.icon_thumbs_up);
				i++;
			}
			if ("playstore".equals(kr.dratelio.InflikrApp.getStore())) {
				mainItems.put(
						i + connectedActivity.getString(R.string.muzei),
						R.string.icon_picture);
				i++;
			}
			if (kr.dratelio.InflikrApp.isPro(
					connectedActivity, null)) {
				mainItems.put(
						i + connectedActivity.getString(R.string.settings),
						R.string.icon_cog);
				i++;
			}
			mainTitles = mainItems.keySet().toArray(
					new String[mainItems.keySet().size()]);
			for (int i2 = 0; i2 < mainTitles.length; i2++) {
				mainTitles[i2] = mainTitles[i2].substring(4);
			}
			mainIcons = mainItems.values().toArray(
					new Integer[mainItems.values().size()]);
		}
		// Only an adapter already attached to the main list is notified. Otherwise the new arrays
		// are read when an adapter first attaches.
		if (mainList != null && mainList.getAdapter() != null) {
			((BaseAdapter) mainList.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Cleared first, so only the branches below that open a photo stream set it again. Every
		// other tap leaves no row remembered.
		selectedPosition = -1;
		final InflikrActivity connectedActivity = (InflikrActivity) view
				.getContext();
		// Tested first, so none of the string tests further down run on a null tag.
		if (view.getTag() == null) {
			// do nothing
		} else if (view.getTag() instanceof Contact) {
			// Buddy taps are ignored while the last group or photoset load is still RUNNING. The
			// contact, institution and user branches make this check too, but they start loads
			// through static helpers that do not assign loadTask.
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			final Contact contact = (Contact) view.getTag();
			// Buddy rows close the right-hand drawer. The menu entries below close drawerList
			// instead.
			drawerLayout.closeDrawer(Gravity.RIGHT);
			kr.dratelio.load.PhotoListTask.startContact(connectedActivity, contact);
			view.setSelected(true);
		} else if (view.getTag() instanceof Institution) {
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			final Institution institution = (Institution) view.getTag();
			drawerLayout.closeDrawer(Gravity.RIGHT);
			kr.dratelio.load.PhotoListTask.startInstitution(connectedActivity,
					institution);
			view.setSelected(true);
		} else if (view.getTag() instanceof User) {
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			final User user = (User) view.getTag();
			drawerLayout.closeDrawer(Gravity.RIGHT);
			kr.dratelio.load.PhotoListTask.startUserStream(connectedActivity, user);
			view.setSelected(true);
		} else if (view.getTag() instanceof Group) {
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			final Group group = (Group) view.getTag();
			drawerLayout.closeDrawer(Gravity.RIGHT);
			// Passes the source name, the group id and the group name. The returned task is kept
			// for the RUNNING check above.
			loadTask = new kr.dratelio.load.PhotoListTask(connectedActivity,
					group.getName()).execute(kr.dratelio.load.PhotoSource.s_group
					.toString(), group.getId(), group.getName());
			view.setSelected(true);
		} else if (view.getTag() instanceof Photoset) {
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			final Photoset photoSet = (Photoset) view.getTag();
			drawerLayout.closeDrawer(Gravity.RIGHT);
			// A photoset load also passes the owner's id, between the set id and the name.
			loadTask = new kr.dratelio.load.PhotoListTask(connectedActivity,
					photoSet.getName()).execute(
					kr.dratelio.load.PhotoSource.s_set.toString(),
					photoSet.getId(), photoSet.getOwner().getId(),
					photoSet.getName());
			view.setSelected(true);
		} else if (connectedActivity.getString(R.string.activityForPro)
				.equals(view.getTag())) {
			// Tested before the activity contains-test below, so a tag equal to this label always
			// starts a purchase here.
			drawerLayout.closeDrawer(drawerList);
			((InflikrActivity) view.getContext())
					.purchase("inflikr_pro");
		} else if (view.getTag() != null
				&& view.getTag().toString()
						.contains(connectedActivity.getString(R.string.activity))) {
			// The unread counter is zeroed before the stream loads. The menu label changes only
			// when loadMainMenu next runs.
			kr.dratelio.InflikrApp.setNewActivityCount(0);
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startActivityStream(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.me).equals(view.getTag())
				|| connectedActivity.getString(R.string.signIn).equals(
						view.getTag())) {
			// The me and sign-in entries share this branch, and both start the startMe load.
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startMe(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.contacts).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startContacts(connectedActivity);
			// Unlike the other stream entries, this one also marks the row checked in the main
			// list.
			mainList.setItemChecked(position, true);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.mycontacts).equals(
				view.getTag())) {
			((InflikrActivity) view.getContext()).openSideMenu();
			// The mycontacts, commons, mygroups and mycollections branches open the side drawer,
			// close this one and start a load. They leave selectedPosition at -1.
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.LoadPeopleListTask.loadMyContacts(connectedActivity);
		} else if (connectedActivity.getString(R.string.commons).equals(
				view.getTag())) {
			((InflikrActivity) view.getContext()).openSideMenu();
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.LoadPeopleListTask
					.loadCommons(connectedActivity);
		} else if (connectedActivity.getString(R.string.device).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startGallery(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.dropbox).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startDropbox(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.mygroups).equals(
				view.getTag())) {
			((InflikrActivity) view.getContext()).openSideMenu();
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.LoadGroupListTask
					.loadMyGroups(connectedActivity);
		} else if (connectedActivity.getString(R.string.mycollections).equals(
				view.getTag())) {
			((InflikrActivity) view.getContext()).openSideMenu();
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.CollectionsLoadTask
					.loadMyCollections(connectedActivity);
		} else if (connectedActivity.getString(R.string.favorites).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startFavorites(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.popular).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startPopular(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.search).equals(
				view.getTag())) {
			// The lightbox is hidden now, and ActionRunnable shows the search view 500 ms later on
			// the main handler.
			kr.dratelio.view.InflikrLightboxView.getInstance().hide();
			kr.dratelio.cache2.ViewUtils.getMainHandler().postDelayed(
					new ActionRunnable(this, view), 500);
			drawerLayout.closeDrawer(drawerList);
		} else if (connectedActivity.getString(R.string.explore).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startExplore(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.recent).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startRecent(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (connectedActivity.getString(R.string.nearMyPlace).equals(
				view.getTag())) {
			drawerLayout.closeDrawer(drawerList);
			kr.dratelio.load.PhotoListTask.startNearMyPlace(connectedActivity);
			view.setSelected(true);
			selectedPosition = position;
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.tweetMe))) {
			// From this branch on, tags are cast to String and matched with contains rather than
			// equals. A tag holding a label plus extra text, like the sign-out title with its
			// username, still matches, and the first test that matches wins. The tweet, rate and
			// plus branches then rebuild the main menu, so loadMainMenu rechecks each prompt.
			kr.dratelio.AppRater
					.shareOnTwitter((InflikrActivity) view.getContext());
			drawerLayout.closeDrawer(drawerList);
			loadMainMenu((InflikrActivity) view.getContext());
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.rateMe))) {
			kr.dratelio.AppRater.rateNow((InflikrActivity) view.getContext());
			drawerLayout.closeDrawer(drawerList);
			loadMainMenu((InflikrActivity) view.getContext());
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.plusMe))) {
			kr.dratelio.AppRater.shareOnGooglePlus((InflikrActivity) view
					.getContext());
			drawerLayout.closeDrawer(drawerList);
			loadMainMenu((InflikrActivity) view.getContext());
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.goPro))
				|| ((String) view.getTag()).contains(connectedActivity
						.getString(R.string.goProSettings))) {
			((InflikrActivity) view.getContext())
					.purchase("inflikr_pro");
			// Both purchase labels lead to the same purchase call.
			drawerLayout.closeDrawer(drawerList);
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.settings))) {
			((InflikrActivity) view.getContext()).openSettings();
			drawerLayout.closeDrawer(drawerList);
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.muzei))) {
			kr.dratelio.muzei.InflikrMuzeiSettings
					.openMuzei(connectedActivity);
			drawerLayout.closeDrawer(drawerList);
		} else if (((String) view.getTag()).contains(connectedActivity
				.getString(R.string.signOut))) {
			// The session is disconnected before explore is loaded; explore is also offered in the
			// signed-out menu.
			kr.dratelio.InflikrApp.disconnect();
			kr.dratelio.load.PhotoListTask.startExplore(connectedActivity);
			drawerLayout.closeDrawer(drawerList);
		}
		// Logs the final value, -1 when the tapped entry set none.
		AppLogger.logDebug("InflikrDrawerMenuAdapter", "Set select to "
				+ selectedPosition);
	}

	private DrawerLayout drawerLayout;
	/** Gravity of the drawer this adapter fills: LEFT for the main menu, RIGHT for the side menu */
	public int menuType;
	/**
	 * True only after loadSideMenu was called with "side" while this adapter was attached to the
	 * side list.
	 */
	private boolean sideMode;
	/**
	 * Created on the first getView call and reused for every later row.
	 */
	private LayoutParams wrapParams;
	private LayoutParams dividerParams;
	private ListView drawerList;

	/**
	 * Stores the list in the static mainList for Gravity.LEFT and in sideList for any other
	 * gravity. A later adapter for the same side replaces the earlier one there.
	 */
	public DrawerAdapter(final DrawerLayout drawerLayout, final ListView list,
			final int type) {
		this.drawerList = list;
		this.menuType = type;
		if (this.menuType == Gravity.LEFT) {
			mainList = list;
		} else {
			sideList = list;
		}
		this.drawerLayout = drawerLayout;
	}

	/**
	 * Expects loadMainMenu or loadSideMenu to have filled this adapter's arrays before the list
	 * asks for rows.
	 */
	@Override
	public int getCount() {
		return menuType == Gravity.LEFT ? mainTitles.length
				: sideTitles.length;
	}

	@Override
	public Object getItem(final int position) {
		return menuType == Gravity.LEFT ? mainTitles[position]
				: sideTitles[position];
	}

	/**
	 * Ids are title hash codes, so rows with equal titles share an id. The two dividers at 1008
	 * and 1014 in the signed-in menu are an example.
	 */
	@Override
	public long getItemId(final int position) {
		return menuType == Gravity.LEFT ? mainTitles[position]
				.hashCode() : sideTitles[position].hashCode();
	}

	@Override
	public View getView(final int position, final View cellView,
			final ViewGroup parent) {
		View convertView = cellView;
		if (dividerParams == null) {
			// Dividers are 2 dp high and normal rows wrap their content.
			dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) kr.dratelio.cache2.ViewUtils.dpToPx(2.0f));
			wrapParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// Only fresh rows are inflated and bound. Recycled rows keep their earlier binding,
		// including the right-side flag.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) parent
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.menu_item, parent, false);
			((InflikrMenuItemView) convertView).bindMenuItem(this,
					menuType == Gravity.RIGHT);
		}
		String[] titles = mainTitles;
		Integer[] icons = mainIcons;
		if (menuType == Gravity.RIGHT) {
			titles = sideTitles;
			icons = sideIcons;
		}
		// An empty title marks a divider. It gets the 2 dp height and a white background instead
		// of the menu_item drawable.
		if (titles[position].equals("")) {
			convertView.setLayoutParams(dividerParams);
		} else {
			convertView.setLayoutParams(wrapParams);
		}
		if (titles[position].equals("")) {
			convertView.setBackgroundColor(Color.WHITE);
		} else {
			convertView.setBackgroundResource(R.drawable.menu_item);
		}
		((InflikrMenuItemView) convertView).setText(titles[position].replace(
				"TOTO", ""));
		((InflikrMenuItemView) convertView).setIcon(icons[position]);
		// A row finds its buddy by its displayed title, and a title with no match yields null.
		// Only a match replaces the view's tag.
		final BuddyIconable buddyIconable = buddyIcons.get(titles[position]);
		((InflikrMenuItemView) convertView).setBuddyIconable(buddyIconable);
		if (buddyIconable != null) {
			convertView.setTag(buddyIconable);
			// Groups and photosets show their photo count, and a contact is passed to the view
			// whole.
			if (buddyIconable instanceof Group) {
				final Group group = (Group) buddyIconable;
				((InflikrMenuItemView) convertView).setItemCount(group
						.getPhotoCount());
			} else if (buddyIconable instanceof Photoset) {
				final Photoset photoset = (Photoset) buddyIconable;
				((InflikrMenuItemView) convertView).setItemCount(photoset
						.getPhotoCount());
			} else if (buddyIconable instanceof Contact) {
				final Contact contact = (Contact) buddyIconable;
				((InflikrMenuItemView) convertView).setContact(contact);
			}
		}
		// When this main-list row is the remembered selection, the reselect is posted to the main
		// handler instead of being done now.
		if (selectedPosition == position && parent == mainList) {
			kr.dratelio.cache2.ViewUtils.getMainHandler().post(
					new SelectionResetRunnable(this, convertView));
		}
		return convertView;
	}

	/**
	 * Lets other classes set which main-list row getView marks selected again, or clear it with
	 * -1.
	 */
	public static void setSelectedPosition(final int selectedPosition) {
		DrawerAdapter.selectedPosition = selectedPosition;
	}

	public boolean isSideMode() {
		return sideMode;
	}
}
