/*
 * Completes the Flickr OAuth sign-in from the callback intent and routes the app to the screen the
 * user started from. completeOAuth reads the query that doWork stores, so doWork must run first;
 * doWork also shows a connecting state. completeOAuth exchanges the token for credentials, fills
 * the group, collection and contact caches and returns the starting button, or null with the cause
 * in errorMessage. handleResult starts loading and opens the matching photo source or Muzei
 * settings, or shows the error, and for activities always reloads the main menu.
 */
package kr.dratelio.load;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.googlecode.lantevel.FlickrException;

import java.io.IOException;
import java.util.logging.Level;

import kr.dratelio.R;
import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.adapter.DrawerAdapter;
import kr.dratelio.cache.PhotoCache;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.muzei.InflikrMuzeiSettings;
import kr.dratelio.view.InflikrLoadingOverlayView;

public class OAuthTokenTask extends InflikrTask
{

	private final Intent intent;
	/**
	 * Set when the token exchange fails, and shown by handleResult with the error message.
	 */
	private String errorMessage;

	@Override
	protected Object
	runInBackground(Object[] params)
	{
		return completeOAuth(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void
	deliverResult(Object result)
	{
		handleResult((String) result);
	}

	@Override
	public boolean
	needsConnection()
	{
		return false;
	}

	@Override
	protected boolean
	requiresConnection()
	{
		return false;
	}

	public OAuthTokenTask(Context context, Intent intent)
	{
		super(context);
		this.intent = intent;
	}

	private String query;

	@Override
	protected void
	doWork()
	{
		query = intent.getData().getQuery();

		if (context instanceof InflikrActivity)
			{
			((View) ((InflikrActivity) context).getStreamView().getParent()).setVisibility(View.GONE);
			InflikrLoadingOverlayView.getInstance(context).showLoading(true, R.string.connectingWithYourAccount);
			}
		else if (context instanceof InflikrMuzeiSettings)
			((InflikrMuzeiSettings) context).showConnecting();
	}

	protected String
	completeOAuth(String... params)
	{
		String button = null;
		try
			{
			// Expects exactly three name=value pairs in the order button, token, verifier, taking
			// the text after each first '='; for "b=me&t=X&v=Y" the button is "me". Any other
			// count returns null.
			String[] newParams = query.split("&");
			if (newParams != null && newParams.length == 3)
				{
				button = newParams[0].substring(newParams[0].indexOf("=") + 1);
				String oauthToken = newParams[1].substring(newParams[1].indexOf("=") + 1);
				String oauthVerifier = newParams[2].substring(newParams[2].indexOf("=") + 1);

				AppLogger.logDebug("InflikrOAuthGetTokenTask", "button=" + button);
				AppLogger.logDebug("InflikrOAuthGetTokenTask", "oauthToken=" + oauthToken);
				AppLogger.logDebug("InflikrOAuthGetTokenTask", "oauthVerifier=<hidden>");

				String requrestTokenSecret = InflikrApp.getRequestTokenSecret();
				AppLogger.logDebug("InflikrOAuthGetTokenTask", "requrestTokenSecret=" + (requrestTokenSecret != null ? "<hidden>" : "null"));

				// Without a request token secret stored by the launch step no exchange is tried
				// and null is returned.
				if (requrestTokenSecret != null)
					{
					InflikrApp.setRequestToken(oauthToken);

					try
						{
						InflikrApp.getOAuth(oauthVerifier);

						if (InflikrApp.getUser() != null)
							{
							InflikrApp.sendEvent("inflikr", "connect", null, null);

							// Only the caches are filled, here on this background thread: the lists show
							// in the side drawer when the user opens them from the menu.
							LoadGroupListTask groupsLoader = new LoadGroupListTask(context);
							groupsLoader.loadGroups("<mygroups>");

							CollectionsLoadTask collectionsLoader = new CollectionsLoadTask(context, InflikrApp.getUser());
							collectionsLoader.loadList("<mycollections>");

							LoadPeopleListTask contactsLoader = new LoadPeopleListTask(context);
							contactsLoader.loadContacts("<mycontacts>");

							PhotoCache.getOrCreate(context).triggerSave();
							}
						// The button is returned even when no user is loaded afterwards, so
						// handleResult still routes.
						return button;
						}
					catch (IOException e)
						{
						errorMessage = e.getMessage();
						AppLogger.logThrowable("InflikrActivity", e);
						// A failed exchange disconnects and falls through to return null.
						InflikrApp.disconnect();
						}
					catch (FlickrException e)
						{
						errorMessage = e.getMessage();
						AppLogger.logThrowable("InflikrActivity", e);
						InflikrApp.disconnect();
						}
					}
				}
			}
		catch (Throwable e)
			{
			InflikrApp.disconnect();
			InflikrApp.reportError(e);
			}
		return null;
	}

	@Override
	protected String
	getName()
	{
		return "InflikrOAuthGetTokenTask";
	}

	/**
	 * Button value that sends the flow to Muzei category selection instead of a photo source.
	 */
	static final String NEED_CATEGORY_SELECTION = "muzei";

	protected void
	handleResult(String result)
	{

		try
			{
			if (context instanceof InflikrActivity)
				{
				InflikrLoadingOverlayView.getInstance(context).hide();
				((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

			if (result != null)
				{
				LoadActivityTask.startLoadIfReady(context);

				if (NEED_CATEGORY_SELECTION.equals(result))
					{
					// Inside the Muzei settings screen the refresh waits 2000 ms on the main
					// handler; anywhere else that screen is opened.
					if (context instanceof InflikrMuzeiSettings)
						ViewUtils.getMainHandler().postDelayed(new MuzeiDelayedRefresh(this), 2000);
					else
						{
						Intent intent = new Intent(context, InflikrMuzeiSettings.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						context.startActivity(intent);
						}
					}
				else if (PhotoSource.s_contacts.matches(result))
					{
					// Each photo-source branch casts the context to InflikrActivity and marks the
					// matching drawer entry, here position 4.
					PhotoListTask.startContacts((InflikrActivity) context);
					DrawerAdapter.setSelectedPosition(4);
					}
				else if (PhotoSource.s_me.matches(result))
					{
					DrawerAdapter.setSelectedPosition(1);
					PhotoListTask.startMe((InflikrActivity) context);
					}
				else if (PhotoSource.s_popular.matches(result))
					{
					DrawerAdapter.setSelectedPosition(3);
					PhotoListTask.startPopular((InflikrActivity) context);
					}
				else if (PhotoSource.s_favorites.matches(result))
					{
					DrawerAdapter.setSelectedPosition(2);
					PhotoListTask.startFavorites((InflikrActivity) context);
					}
				}
			else
				{
				// On failure an activity opens Explore; any other context is taken to be the Muzei
				// settings screen.
				InflikrApp.showMessage(R.string.flickrOAuthTokenError, Level.WARNING, errorMessage);
				if (context instanceof InflikrActivity)
					PhotoListTask.startExplore((InflikrActivity) context);
				else
					((InflikrMuzeiSettings) context).refreshAccountState();
				}
			}
		finally
			{
			// Runs even if routing threw, so the menu reflects the new account state.
			if (context instanceof InflikrActivity)
				DrawerAdapter.loadMainMenu((InflikrActivity) context);
			}

	}
}
