/*
 * Builds the settings screen for the wallpaper art source: a refresh-interval seek bar backed by
 * intervalMillis, a Wi-Fi checkbox, a category spinner with a details picker for users, sets and
 * groups, and a sign-in button. onCreate reads the saved preferences, loads categories from
 * PhotoDbHelper and restores the saved choice before attaching the listeners. Those listeners
 * share its package-visible views and selection fields. Choices go to the default
 * SharedPreferences, and the art source service is started with a reload or reschedule action.
 */
package kr.dratelio.muzei;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache.Category;
import kr.dratelio.cache.PhotoDbHelper;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.load.OAuthTokenTask;
import kr.dratelio.view.CustomSpinner;

/**
 * Settings activity for the Dratelio.kr Muzei art source.
 */
public class InflikrMuzeiSettings extends FragmentActivity {
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(new font.support.core.util.FontContextWrapper(newBase));
  }

  /**
   * Maps each seek bar index, 0 to 23, to a refresh interval in milliseconds, rising from ten
   * minutes to thirty days; the index, not the duration, is what gets stored.
   */
  static final SparseArray<Long> intervalMillis = new SparseArray<Long>();

  static {
    intervalMillis.put(0, 10 * DateUtils.MINUTE_IN_MILLIS);
    intervalMillis.put(1, 30 * DateUtils.MINUTE_IN_MILLIS);
    intervalMillis.put(2, DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(3, 2 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(4, 3 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(5, 4 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(6, 5 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(7, 6 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(8, 7 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(9, 8 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(10, 9 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(11, 10 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(12, 11 * DateUtils.HOUR_IN_MILLIS);
    intervalMillis.put(13, 12 * DateUtils.HOUR_IN_MILLIS);
    // The default index points at the one-day entry put just below; a blank static final may be
    // assigned in the initializer ahead of its declaration.
    defaultIntervalIndex = 14;
    intervalMillis.put(14, DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(15, 2 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(16, 3 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(17, 4 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(18, 5 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(19, 6 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(20, DateUtils.WEEK_IN_MILLIS);
    intervalMillis.put(21, 2 * DateUtils.WEEK_IN_MILLIS);
    intervalMillis.put(22, 18 * DateUtils.DAY_IN_MILLIS);
    intervalMillis.put(23, 30 * DateUtils.DAY_IN_MILLIS);
  }

  static final int defaultIntervalIndex;

  private LinearLayout configLayout;
  private SeekBar intervalSeekBar;
  private CheckBox wifiCheckBox;
  TextView intervalLabel;

  Button connectButton;
  private CustomSpinner categorySpinner;
  AutoCompleteTextView detailsView;

  TextView labelView;

  /**
   * The Category currently chosen and saved; null when a user, set or group category is picked but
   * no item in it yet.
   */
  Category selectedItem;
  /**
   * Label of the spinner's current category; only CategorySelectedListener writes it, so it stays
   * null until the first selection event.
   */
  String selectedCategory;
  /**
   * Set when onCreate restores a saved spinner position, so that CategorySelectedListener does not
   * clear that choice on the next event.
   */
  boolean reselecting;

  /**
   * Holds the first Category loadCategories meets for each label; the spinner never shows the
   * others directly.
   */
  ArrayList<Category> categoryItems = new ArrayList<Category>();
  ArrayList<String> categoryNames;

  final Set<String> itemNames = new HashSet<String>();
  /**
   * Finds a Category by the same key saveCategory stores, so onCreate can restore the saved
   * choice; a later category with an equal key replaces an earlier one.
   */
  final Map<String, Category> itemsByKey = new HashMap<String, Category>();

  /**
   * The three picker lists, rebuilt by each loadCategories and sorted by Category's own ordering.
   */
  private ArrayList<Category> userItems;

  private ArrayList<Category> groupItems;

  private ArrayList<Category> setItems;

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus while the spinner reports itself open means its popup has gone, so the
    // spinner is told it closed.
    if (categorySpinner != null  &&  categorySpinner.isOpened() && hasFocus) {
      categorySpinner.notifyClosed();
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    AppLogger.logDebug("InflikrMuzeiSettings", "onNewIntent");
    super.onNewIntent(intent);
    // Handles sign-in callbacks that arrive while this activity already exists.
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    // Runs on every resume; a handled sign-in callback is dropped, so a later resume does not
    // send it through handleIntent again.
    AppLogger.logDebug("InflikrMuzeiSettings", "onNewIntent");
    super.onResume();
    if (handleIntent(getIntent())) {
      setIntent(null);
    }
  }

  /**
   * Returns true only for an intent with the inflikrmuzei scheme, after starting an OAuthTokenTask
   * with it; a null intent or any other scheme is only logged.
   */
  private boolean handleIntent(final Intent intent) {
    boolean handled = false;
    if (intent != null) {
      final String scheme = intent.getScheme();
      if ("inflikrmuzei".equals(scheme)) {
        AppLogger.logDebug("InflikrMuzeiSettings", "get auth token from " + intent);
        new OAuthTokenTask(this, intent).execute();
        handled = true;
      } else {
        AppLogger.logDebug("InflikrMuzeiSettings", "scheme not managed : " + scheme);
      }
    } else {
      AppLogger.logDebug("InflikrMuzeiSettings", "no intent");
    }
    return handled;
  }

  public void refreshAccountState() {
    if (InflikrApp.getContext() == null) {
      InflikrApp.setContext(this);
    }
    InflikrApp.setMuzeiMode(true);
    // With no signed-in user, the connect button is shown and the label hidden; with one, only the
    // button is hidden and the label keeps its state.
    if (InflikrApp.getUser() == null) {
      connectButton.setVisibility(View.VISIBLE);
      labelView.setVisibility(View.GONE);
    } else {
      connectButton.setVisibility(View.GONE);
    }
  }

  public void showConnecting() {
    if (InflikrApp.getContext() == null) {
      InflikrApp.setContext(this);
    }
    InflikrApp.setMuzeiMode(true);
    connectButton.setVisibility(View.GONE);
    // The label serves as a status line while sign-in is in progress, in place of the button.
    labelView.setText(R.string.connectingWithYourAccount);
    labelView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(final Bundle icicle) {
    AppLogger.logDebug("InflikrMuzeiSettings", "onCreate with " + icicle);
    // Passing null instead of icicle means no saved state is restored; the screen is rebuilt from
    // preferences each time.
    super.onCreate(null);
    font.support.core.util.FontUtils.setDefaultFont("fonts/RobotoCondensed-Light.ttf");
    setContentView(R.layout.muzei_settings);

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Without a saved category, a fixed default key is used and looked up in itemsByKey like a
    // saved one; the default interval index is 14, one day.
    String categoryKey = preferences.getString("muzei_category", "s_explore:null:null:null");
    int interval = preferences.getInt("muzei_interval", defaultIntervalIndex);

    configLayout = (LinearLayout) findViewById(R.id.muzei_config);
    intervalSeekBar = (SeekBar) findViewById(R.id.muzei_interval);
    wifiCheckBox = (CheckBox) findViewById(R.id.muzei_wifi);
    intervalLabel = (TextView) findViewById(R.id.muzei_config_label);
    intervalLabel.setText("Refresh every " + ViewUtils.formatDuration(intervalMillis.get(interval)));

    connectButton = (Button) findViewById(R.id.muzei_connect);
    connectButton.setTextColor(Color.WHITE);
    connectButton.setOnClickListener(new ConnectClickListener(this));
    intervalSeekBar.setMax(intervalMillis.size() - 1);
    // Progress is set before the listener is attached, so restoring it does not trigger a
    // reschedule.
    intervalSeekBar.setProgress(interval);
    intervalSeekBar.setOnSeekBarChangeListener(new IntervalSeekListener(this, preferences));

    // Here the listener comes first, so setChecked with the stored value writes it back whenever
    // it differs from the layout's initial state.
    wifiCheckBox.setOnCheckedChangeListener(new WifiCheckListener(this, preferences));
    wifiCheckBox.setChecked(preferences.getBoolean("muzei_wifi", true));
    
    categorySpinner = (CustomSpinner) findViewById(R.id.muzei_type);
    categorySpinner.setSpinnerEventsListener(new CategorySpinnerListener(this));
    detailsView = (AutoCompleteTextView) findViewById(R.id.muzei_details);
    detailsView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf"));
    labelView = (TextView) findViewById(R.id.muzei_label);
    // Categories must be loaded before itemsByKey and categoryNames are used below.
    loadCategories();
    labelView.setVisibility(View.GONE);
    detailsView.setVisibility(View.GONE);
    AppLogger.logDebug("InflikrMuzeiSettings", "Category saved is " + categoryKey);
    reselecting = false;
    // A key with no matching category leaves selectedItem null, so nothing is restored.
    selectedItem = itemsByKey.get(categoryKey);
    // Restore the saved category in the spinner and its detail choice
    if (selectedItem != null) {
      AppLogger.logDebug("InflikrMuzeiSettings", "Reselect " + selectedItem.label + " -> " + selectedItem.key);
      // Finds the spinner position whose label matches the saved category; only the first match is
      // selected.
      for (int i = 0; i < categoryNames.size(); i++) {
        AppLogger.logDebug("InflikrMuzeiSettings", "Match with " + categoryNames.get(i) + " ?");
        if (selectedItem.label.equals(categoryNames.get(i))) {
          categorySpinner.setSelection(i);
          AppLogger.logDebug("InflikrMuzeiSettings", "Reselect " + i);
          reselecting = true;
          break;
        }
      }
      // Each picker category fills the details view through its show method, then hides it behind
      // the label showing the saved name, so tapping the label reopens a picker that is already
      // filled.
      if ("User's photostream".equals(selectedItem.label)) {
        showUserPicker();
        labelView.setText(selectedItem.name);
        labelView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.GONE);
        detailsView.setText(selectedItem.name);
      } else if ("My sets".equals(selectedItem.label)) {
        showSetPicker();
        labelView.setText(selectedItem.name);
        labelView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.GONE);
        detailsView.setText(selectedItem.name);
      } else if ("My groups".equals(selectedItem.label)) {
        showGroupPicker();
        labelView.setText(selectedItem.name);
        labelView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.GONE);
        detailsView.setText(selectedItem.name);
      }
    }
    // Attached after the restore; any selection event it then receives for the restored position
    // finds reselecting set.
    categorySpinner.setOnItemSelectedListener(new CategorySelectedListener(this, preferences));
    labelView.setOnClickListener(new LabelClickListener(this));

    detailsView.setSelectAllOnFocus(true);
    detailsView.setOnItemClickListener(new SuggestionClickListener(this, preferences));
    detailsView.addTextChangedListener(new DetailsTextWatcher(this));
    detailsView.setOnEditorActionListener(new TagEditorActionListener(this, preferences));

    final Window window = getWindow();
    window.setBackgroundDrawableResource(android.R.color.transparent);
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

    // Runs last because it needs connectButton and labelView, and with no user it hides the label
    // restored above.
    refreshAccountState();
  }

  public void showGroupPicker() {
    // Each call builds a fresh adapter over the current groupItems and fills the text with the
    // chosen name, or empty when nothing is chosen; the user and set pickers work the same way.
    detailsView.setVisibility(View.VISIBLE);
    final GroupAdapter adapter = new GroupAdapter(this, this, android.R.layout.simple_list_item_1, groupItems);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    detailsView.setAdapter(adapter);
    detailsView.setText(selectedItem != null ? selectedItem.name : "");
    detailsView.setHint("Choose a group");
  }

  public void showUserPicker() {
    detailsView.setVisibility(View.VISIBLE);
    final UserAdapter adapter = new UserAdapter(this, this, android.R.layout.simple_list_item_1, userItems);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    detailsView.setAdapter(adapter);
    detailsView.setText(selectedItem != null ? selectedItem.name : "");
    detailsView.setHint("Choose a user");
  }

  public void showSetPicker() {
    detailsView.setVisibility(View.VISIBLE);
    final SetAdapter adapter = new SetAdapter(this, this, android.R.layout.simple_list_item_1, setItems);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    detailsView.setAdapter(adapter);
    detailsView.setText(selectedItem != null ? selectedItem.name : "");
    detailsView.setHint("Choose a set");
  }

  public void loadCategories() {
    // categorySet keeps the distinct labels; its add returns false for a repeat, so only the first
    // Category of each label enters categoryItems.
    final Set<String> categorySet = new HashSet<String>();
    categoryItems.clear();
    itemNames.clear();
    groupItems = new ArrayList<Category>();
    setItems = new ArrayList<Category>();
    userItems = new ArrayList<Category>();
    final List<Category> refreshedItems = PhotoDbHelper.getCategories();
    for (Category category : refreshedItems) {
      // Categories without a label are skipped entirely, including from itemsByKey.
      if (category.label != null) {
        if (categorySet.add(category.label)) {
          categoryItems.add(category);
        }
        // Example: two categories labeled My sets, named A and B, give one spinner entry holding
        // the first, two itemsByKey entries, and both in setItems.
        itemsByKey.put(PhotoDbHelper.categoryKey(category.type, category.id, category.userId, category.name), category);
        if ("User's photostream".equals(category.label)) {
          // Unnamed categories in the picker groups stay out of the picker lists and itemNames.
          if (category.name != null) {
            userItems.add(category);
            itemNames.add(category.name);
          }
        } else if ("My sets".equals(category.label)) {
          if (category.name != null) {
            setItems.add(category);
            itemNames.add(category.name);
          }
        } else if ("My groups".equals(category.label)) {
          if (category.name != null) {
            groupItems.add(category);
            itemNames.add(category.name);
          }
        }
      }
    }
    // Spinner positions come from the sorted names; categoryItems, one entry a label, is sorted by
    // label too, so a spinner position is also the position of its category.
    categoryNames = new ArrayList<String>(categorySet);
    Collections.sort(categoryNames);
    Collections.sort(categoryItems, (a, b) -> a.label.compareTo(b.label));
    Collections.sort(groupItems);
    Collections.sort(setItems);
    Collections.sort(userItems);

    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    categorySpinner.setAdapter(adapter);

  }

  public void saveCategory(final SharedPreferences preferences, final Category selectedItem) {
    // A null choice is ignored: nothing is stored and no reload is sent.
    if (selectedItem != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      AppLogger.logDebug("InflikrMuzeiSettings", "Saving " + PhotoDbHelper.categoryKey(selectedItem.type, selectedItem.id, selectedItem.userId, selectedItem.name));
      editor.putString("muzei_category", PhotoDbHelper.categoryKey(selectedItem.type, selectedItem.id, selectedItem.userId, selectedItem.name));
      // commit writes synchronously, so the new key is stored before the reload request starts the
      // art source service.
      editor.commit();
      Intent intent = new Intent("kr.dratelio.muzei.InflikrMuzeiArtSource.ACTION_RELOAD");
      intent.setClass(this, InflikrMuzeiArtSource.class);
      startService(intent);
    }
  }

  public static void openMuzei(Context context) {
    // The calling activity is notified before the install check, whether or not the target app is
    // present.
    if (context instanceof InflikrActivity) {
      ((InflikrActivity) context).onOpenMuzei();
    }
    try {
      // getApplicationInfo throws NameNotFoundException when the package is absent, which leads to
      // the install dialog below instead of the launch.
      context.getPackageManager().getApplicationInfo("net.nurik.roman.muzei", 0);
      context.startActivity(new Intent().setComponent(ComponentName.unflattenFromString("net.nurik.roman.muzei/com.google.android.apps.muzei.MuzeiActivity")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
      InflikrApp.onMuzeiOpened();
      InflikrApp.sendEvent("inflikr", "button", "muzei.settings", null);
    } catch (PackageManager.NameNotFoundException e) {
      // not installed
      new AlertDialog.Builder(context)
          .setCancelable(true)
          .setTitle(R.string.muzeiInstallTitle)
          .setMessage(R.string.muzeiInstallText)
          .setPositiveButton("Install", new InstallDialogListener(context))
          .create()
          .show();
    }
  }


}
