/*
 * Adds or removes a photo from the signed-in user's Flickr favorites. toggleFavorite picks the
 * direction from the photo's current flag, shows the message at once and starts a task, on a
 * shared bounded pool where the platform allows it. doWork sets the local flag from the action,
 * sendFavoriteChange makes the request and updates the flag and count, and finishFavorite shows a
 * permission warning when needed and refreshes the lightbox.
 */
package kr.dratelio.load;

import android.annotation.SuppressLint;
import android.content.Context;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import kr.dratelio.R;
import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.view.InflikrLightboxView;

public class FavoriteTask extends InflikrTask
{

	/**
	 * True only when an add request carried OAuth credentials; finishFavorite shows the permission
	 * warning only in that case.
	 */
	private boolean oauthUsed;
	private FlickrException favoriteError;
	private Photo photo;
	private String photoId;
	private String action;

	/**
	 * Shared by all favorite tasks: a fixed thread count equal to the processor count and a queue
	 * of 50; tasks beyond that go to the rejection handler.
	 */
	private static Executor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
		Runtime.getRuntime().availableProcessors(),
		10,
		TimeUnit.SECONDS,
		new LinkedBlockingQueue<>(50),
		new NamedThreadFactory("p"), new RejectedTaskHandler("InflikrLoadProfileTask"));

	@Override
	protected Object
	runInBackground(Object[] params)
	{
		return sendFavoriteChange(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void
	deliverResult(Object result)
	{
		finishFavorite((Void) result);
	}

	@Override
	protected String
	getName()
	{
		return "InflikrMyFavoritesTask";
	}

	@Override
	public boolean
	needsConnection()
	{
		return false;
	}

	public FavoriteTask(Context context, Photo photo, String photoId, String action)
	{
		super(context);
		this.photo = photo;
		this.photoId = photoId;
		this.action = action;
	}

	/**
	 * Returns 1 when an add is started, -1 for a remove and 0 when nothing is sent: a missing
	 * photo, owner or user, or, while OAuth is connected, a photo the user owns. The message shows
	 * before the request ends, so it does not confirm success.
	 */
	public static int toggleFavorite(Context context, Photo photo)
	{

		int result = 0;

		if (photo != null && photo.getOwner() != null && InflikrApp.getUser() != null)
			{
			if (InflikrApp.isOAuthConnected() && photo.getOwner().getId().equals(InflikrApp.getUser().getId()))
				{
				if (context instanceof InflikrActivity)
					InflikrApp.showMessage(R.string.favMyPhoto, Level.INFO);
				}
			else
				{
				if (photo.isFavorite())
					{
					if (context instanceof InflikrActivity)
						InflikrApp.showMessage(R.string.favRemoved, Level.INFO);

					removeFavorite(context, photo.getId(), photo);
					result = -1;
					}
				else
					{
					if (context instanceof InflikrActivity)
						InflikrApp.showMessage(R.string.favAdded, Level.WARNING);

					InflikrApp.sendEvent("inflikr", "button", "favorite", null);
					addFavorite(context, photo.getId(), photo);
					result = 1;
					}
				}
			}

		return result;

	}

	@SuppressLint("NewApi")
	private static void addFavorite(Context context, String photoId, Photo photo)
	{
		// From Honeycomb on the shared executor is used; older versions fall back to execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
			FavoriteTask task = new FavoriteTask(context, photo, photoId, "add");
			task.executeOnExecutor(executor, new String[0]);
			}
		else
			{
			FavoriteTask task = new FavoriteTask(context, photo, photoId, "add");
			task.execute(new String[0]);
			}
	}

	@SuppressLint("NewApi")
	private static void removeFavorite(Context context, String photoId, Photo photo)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
			FavoriteTask task = new FavoriteTask(context, photo, photoId, "remove");
			task.executeOnExecutor(executor, new String[0]);
			}
		else
			{
			FavoriteTask task = new FavoriteTask(context, photo, photoId, "remove");
			task.execute(new String[0]);
			}
	}

	@Override
	protected void
	doWork()
	{
		// Sets the flag from the action alone, without the server's reply, and refreshes the
		// lightbox for activity contexts.
		photo.setFavorite(action == "add");

		if (context instanceof InflikrActivity)
			InflikrLightboxView.getInstance().refresh();
	}

	protected Void
	sendFavoriteChange(String... params)
	{
		try
			{
			try
				{
				if (action == "add")
					{
					if (InflikrApp.isOAuthConnected())
						{
						RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
						oauthUsed = true;
						}

					InflikrApp.getFlickr().getFavoritesInterface().add(photoId);
					photo.setFavorite(true);
					// A count of -1 is left unchanged; otherwise it moves by one, so 5 becomes 6
					// after an add.
					int favorites = photo.getFavorites();
					if (favorites != -1)
						photo.setFavorites(++favorites);
					}
				else if (action == "remove")
					{
					if (InflikrApp.isOAuthConnected())
						RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));

					InflikrApp.getFlickr().getFavoritesInterface().remove(photoId);
					photo.setFavorite(false);
					int favorites = photo.getFavorites();
					if (favorites != -1)
						photo.setFavorites(--favorites);
					}
				}
			catch (FlickrException e)
				{
				favoriteError = e;

				// Errors meaning the photo is already in the wanted state, or a permission
				// refusal, stay in favoriteError but are neither logged nor reported.
				if ((e.getErrorMessage() != null && e.getErrorMessage().contains("Photo not in favorites"))
					|| (e.getErrorMessage() != null && e.getErrorMessage().contains("Photo is already in favorites")) || (e.getErrorMessage() != null && e.getErrorMessage().contains("Insufficient permission")))
					// ignored
					;
				else
					{
					AppLogger.logThrowable("InflikrProfileTask", e);
					InflikrApp.reportError(e);
					}
				}
			catch (IOException e)
				{
				InflikrApp.handleNetworkError(e);
				}
			catch (Exception e)
				{
				AppLogger.logThrowable("InflikrProfileTask", e);
				InflikrApp.reportError(e);
				}
			}
		catch (Throwable e)
			{
			InflikrApp.reportError(e);
			}
		return null;
	}

	protected void
	finishFavorite(Void param)
	{
		// Other errors show nothing here; the lightbox is refreshed in every case so it shows
		// whatever flag the background step left.
		if (oauthUsed && favoriteError != null && favoriteError.getErrorMessage() != null
			&& favoriteError.getErrorMessage().contains("Insufficient permission"))
			if (context instanceof InflikrActivity)
				InflikrApp.showMessage(R.string.favPermissions, Level.WARNING);

		if (context instanceof InflikrActivity)
			InflikrLightboxView.getInstance().refresh();
	}

}
