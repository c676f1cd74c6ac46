package kr.dratelio.storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.people.User;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.Size;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.activity.InflikrSettingActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.view.LoadResult;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Manages the dropbox access.
 *
 */
public class DropboxManager extends Service {
	/**
	 * The date format provider.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMATS = new DateFormatProvider();
	/**
	 * Executor for blocking input streams.
	 */
	private static Executor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), //
			Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300), //
			new NamedThreadFactory("db-data"), new RejectedTaskHandler("InflikrDropboxManager.getData"));
	/**
	 * Singleton instance.
	 */
	private static final DropboxManager instance = new DropboxManager();

	/**
	 * @return the instance
	 */
	public static DropboxManager getInstance() {
		// Every access ensures the API exists, rebuilding it after reset has set it to null.
		instance.init();
		return instance;
	}

	/**
	 * The API key.
	 */
	private static String apiKey;
	/**
	 * The API secret.
	 */
	private static String apiSecret;
	/**
	 * Notification manager.
	 */
	NotificationManager notificationManager;
	/**
	 * The dropbox API.
	 */
	DropboxAPI<AndroidAuthSession> dropboxApi;

	/**
	 * The metadata.
	 */
	private Entry metadata;
	/**
	 * The notification ID counter.
	 */
	private AtomicInteger notificationCounter = new AtomicInteger(0);
	/**
	 * Indicates if we have authenticated.
	 */
	private boolean authenticated;

	/**
	 * Initializes the {@link #dropboxApi}.
	 */
	private void init() {
		// Only the first call, or the first after reset, creates a session; stored tokens are read
		// at that point.
		if (dropboxApi == null) {
			final AndroidAuthSession session = createSession();
			dropboxApi = new DropboxAPI<>(session);
		}
	}

	/**
	 * Create a session.
	 * @return the created session
	 */
	public AndroidAuthSession createSession() {
		// Key and secret are read from resources once and then kept statically for all later
		// sessions.
		if (apiKey == null) {
			apiKey = InflikrApp.getContext().getString(R.string.db_apiKey);
			apiSecret = InflikrApp.getContext().getString(R.string.db_apiSecret);
		}
		// We create a new AuthSession so that we can use the Dropbox API.
		final AppKeyPair appKeys = new AppKeyPair(apiKey, apiSecret);
		final String[] stored = loadStoredKeys();
		AndroidAuthSession session;
		// Stored tokens mark the manager authenticated without contacting the server; a revoked
		// token is found only on a later 401.
		if (stored != null) {
			final AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);

			session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
			authenticated = true;
		} else {
			session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
		}
		return session;
	}

	/**
	 * Start the authentication process.
	 * @param main the original main activity
	 * @param sender the sender setting activity
	 */
	public void startAuthentication(final InflikrActivity main, final InflikrSettingActivity sender) {
		init();
		if (!authenticated) {
			if (main != null) {
				main.onAuthenticationStart();
			}
			// Authentication runs in the browser or app and resumes through completeAuthentication
			// when the activity is shown again.
			dropboxApi.getSession().startAuthentication(sender);
		}
	}

	/**
	 * Complete authentication.
	 * @param sender the sender activity
	 * @return the user name
	 */
	public String completeAuthentication(final Activity sender) {
		init();
		final AndroidAuthSession session = dropboxApi.getSession();

		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				// also store key
				final AccessTokenPair pair = session.getAccessTokenPair();
				// Tokens are persisted before the account lookup, so a later failure still leaves
				// the user linked.
				storeKeys(pair.key, pair.secret);

				authenticated = true;

				return dropboxApi.accountInfo().displayName;
			} catch (final IllegalStateException e) {
				InflikrApp.showMessage(R.string.dbOAuthError, Level.WARNING, e.getLocalizedMessage());
				AppLogger.logError("InflikrDropboxManager", "Error authenticating", e);
			} catch (final DropboxException e) {
				InflikrApp.showMessage(R.string.dbOAuthError, Level.WARNING, e.getLocalizedMessage());
				AppLogger.logError("InflikrDropboxManager", "Error authenticating", e);
			}
		}
		// Null means the flow did not succeed or the account lookup failed.
		return null;
	}

	/**
	 * The Dropbox access type.
	 */
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * @return gets the HTTP client
	 */
	public static HttpClient getHttpClient() {
		// Each call creates a new client that the caller must close; uploadPhoto does this in its
		// finally block.
		final HttpClient client = AndroidHttpClient.newInstance("inflikr", InflikrApp.getContext());
		final HttpParams params = client.getParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// Connect and read timeouts are both 60000 ms, that is 60 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		return client;
	}

	/**
	 * Uploads the photo to dropbox.
	 * @param main the original main activity
	 * @param photo the photo
	 * @return true if successful
	 */
	public boolean uploadPhoto(final InflikrActivity main, final Photo photo) {
		init();
		UploadRequest upload = null;
		String errorMsg = null;
		HttpClient client = null;
		try {
			// Each upload gets its own notification id so concurrent uploads keep separate
			// progress bars.
			final int notifId = notificationCounter.incrementAndGet();

			// The notification manager is stored in a field because the progress listener and the
			// cancel task read it later.
			notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(main);
			notifBuilder.setContentTitle("Inflikr").setContentText("Upload to Dropbox...").setSmallIcon(R.drawable.icon);

			final ImageRequest2 request = ImageDownloader.resolveOriginal(ImageRequest2.forPhoto(photo,
					InflikrApp.adaptSize(main, ImageSize.Large), ImageQuality.Lower));
			client = DropboxManager.getHttpClient();
			final HttpResponse response = client.execute(new HttpGet(request.getUrl()));
			// The Dropbox path is derived from the photo id, so uploading the same photo again
			// overwrites the earlier file.
			final String filePath = "/Inflikr/" + photo.getId() + ".jpg";

			final InputStream inputStream = response.getEntity().getContent();
			notificationManager.notify(notifId, notifBuilder.build());

			upload = dropboxApi.putFileOverwriteRequest(filePath, //
					inputStream, response.getEntity().getContentLength(), //
					new UploadProgressListener(this, notifBuilder, notifId));

			// Track the API call
			InflikrApp.sendEvent("dropbox_api", "/putFileOverwriteRequest", null, null);

			if (upload != null) {
				upload.upload();

				// Track the API call
				InflikrApp.sendEvent("dropbox_api", "/upload", null, null);

				notifBuilder.setContentText("Upload to Dropbox complete").setProgress(0, 0, false);
				notificationManager.notify(notifId, notifBuilder.build());

				// cancel the notification after 5 seconds
				ViewUtils.getMainHandler().postDelayed(new CancelNotificationTask(this, notifId), 5000);

				InflikrApp.sendEvent("inflikr", "button", "dropbox", null);
				AppLogger.logDebug("InflikrDropboxManager", "Dropbox uploaded");
				return true;
			}

		} catch (final DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			errorMsg = "This app wasn't authenticated properly.";
			InflikrApp.reportException(e);
		} catch (final DropboxFileSizeException e) {
			// File size too big to upload via the API
			errorMsg = "This file is too big to upload";
			InflikrApp.reportException(e);
		} catch (final DropboxPartialFileException e) {
			// We canceled the operation
			errorMsg = "Upload canceled";
			InflikrApp.reportException(e);
		} catch (final DropboxServerException e) {
			// Server-side exception.
			InflikrApp.reportException(e);
			// 401 clears the stored tokens so the next attempt reauthenticates; 401 and 507 leave
			// errorMsg null, so no upload error message is shown for them.
			if (e.error == 401) {
				// Unauthorized, so we should unlink them.
				clearStoredKeys();
			} else if (e.error == 507) {
				// Over quota
				InflikrApp.showMessage(R.string.dbOverQuotas, Level.WARNING);
			} else {
				// Prefer the user-facing error message
				errorMsg = e.body.userError == null ? e.body.error : e.body.userError;
			}
		} catch (final DropboxIOException e) {
			// Network error. Try again
			errorMsg = "Network error.  Try again.";
		} catch (final DropboxParseException e) {
			// Dropbox returned invalid data.
			InflikrApp.reportException(e);
			errorMsg = "Dropbox error.  Try again.";
		} catch (final DropboxException e) {
			// Unknown error
			InflikrApp.reportException(e);
			errorMsg = "Unknown error.  Try again.";
		} catch (final ClientProtocolException e) {
			InflikrApp.reportException(e);
			errorMsg = "Unknown error.  Try again.";
		} catch (final IOException e) {
			// Plain I/O failures are not reported, unlike the protocol error above.
			errorMsg = "Unknown error.  Try again.";
		} finally {
			// Close the temporary HTTP client.
			if (client instanceof AndroidHttpClient) {
				((AndroidHttpClient) client).close();
			}
		}
		// A null upload request with no exception also falls through to false without any message.
		if (errorMsg != null) {
			// Error handling
			AppLogger.logDebug("InflikrDropboxManager", "Dropbox error : " + upload);
			InflikrApp.showMessage(R.string.dbUploadError, Level.WARNING, errorMsg);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Empty
		return null;
	}

	/**
	 * @return true if authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * @return the stored access key and secret, or null if none
	 */
	private static String[] loadStoredKeys() {

		// Both values must be present; one without the other counts as no stored login.
		final SharedPreferences prefs = InflikrApp.getContext().getSharedPreferences("dbprefs", Context.MODE_PRIVATE);
		final String key = prefs.getString("key", null);
		final String secret = prefs.getString("secret", null);

		if (key != null && secret != null) {
			return new String[] { key, secret };
		} else {
			return null;
		}
	}

	/**
	 * Clears the stored access key and secret.
	 */
	@SuppressLint("CommitPrefEdits")
	private void clearStoredKeys() {
		// Only the flag and preferences are cleared; the current API session keeps its tokens
		// until reset drops it.
		authenticated = false;
		final SharedPreferences prefs = InflikrApp.getContext().getSharedPreferences("dbprefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.remove("key");
		edit.remove("secret");
		// commit writes synchronously so the cleared state is on disk before returning.
		edit.commit();
	}

	/**
	 * Stores the access key and secret.
	 */
	@SuppressLint("CommitPrefEdits")
	private void storeKeys(final String key, final String secret) {
		// Save the access key for later
		final SharedPreferences prefs = InflikrApp.getContext().getSharedPreferences("dbprefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("key", key);
		edit.putString("secret", secret);
		// commit writes synchronously so a restart right after linking still finds the tokens.
		edit.commit();
	}

	/**
	 * Clears the stored keys and the API.
	 * @param main the context
	 */
	public void reset(final Context main) {
		clearStoredKeys();
		// Dropping the API forces init to build a fresh, unauthenticated session on next use.
		dropboxApi = null;
	}

	/**
	 * List the Camera Uploads contents.
	 * @param list the list
	 * @param user the photo owner user
	 */
	public void listCameraUploads(final PagedList<Photo> list, final User user) {
		AppLogger.logDebug("InflikrDropboxManager", "Listing Camera Uploads ");
		try {
			user.setUsername(dropboxApi.accountInfo().displayName);
			try {
				metadata = null;
				// The field is nulled first, so no hash is ever sent and the listing is always
				// fully fetched; at most 25000 entries are returned.
				metadata = dropboxApi.metadata("/Camera Uploads", 25000, metadata == null ? null : metadata.hash, true, null);

				// Track the API call
				InflikrApp.sendEvent("dropbox_api", "/metadata", null, null);
			} catch (final DropboxServerException ex) {
				// A "Not Modified" reply leaves metadata null and the loop below then throws,
				// which the outer catch does not cover.
				if (!"Not Modified".equals(ex.reason)) {
					throw ex;
				}
			}
			for (final Entry e : metadata.contents) {
				final Photo p = new Photo();
				p.setId(e.path.replace(" ", "").replace("/", "_"));
				p.setDropbox(true);
				p.setOwner(user);
				p.setTitle(e.fileName());
				// Dropbox dates end in a " +0000" offset; it is stripped to fit the pattern, which
				// reads the date in UTC.
				final String dateTaken = e.modified.replace(" +0000", "");
				try {
					p.setDateTaken(DATE_FORMATS.get().parse(dateTaken));
				} catch (final ParseException ex) {
					AppLogger.logError("InflikrDropboxManager", "Cannot parse date", ex);
				}
				// A 10x10 placeholder size is set because real dimensions are not known from the
				// listing.
				p.setMediumSize(new Size());
				p.getMediumSize().setWidth(10);
				p.getMediumSize().setHeight(10);
				p.setUrl(e.path);
				list.add(p);
			}
			AppLogger.logDebug("InflikrDropboxManager", "Got " + metadata.contents);
		} catch (final DropboxException ex) {
			InflikrApp.showMessage(R.string.dbListError, Level.WARNING, ex.getLocalizedMessage());
			AppLogger.logError("InflikrDropboxManager", "Error listing Camera Uploads", ex);
		}
	}

	/**
	 * Load the image from dropbox (slow operation)
	 * @param request the request
	 * @return the cached icon
	 */
	public LoadResult loadBitmap(final ImageRequest2 request) {
		final PipedInputStream pis = new PipedInputStream();
		try {
			// The pipe lets the worker write the thumbnail while this thread decodes; both ends
			// must run on different threads or the pipe blocks.
			final PipedOutputStream pout = new PipedOutputStream(pis);
			request.setTotalSize(0L);
			ImageDownloader.fireStart(request);
			executor.execute(new ImageStreamTask(this, request, pout));
			// Blocks until the writer closes or fails; a failed download yields a null bitmap
			// rather than an exception.
			final Bitmap bmp = BitmapFactory.decodeStream(pis);
			ImageDownloader.fireComplete(request);
			return new LoadResult(request, bmp, 0L);
		} catch (final Throwable t) {
			ImageDownloader.fireError(request, t);
			AppLogger.logError("InflikrDropboxManager", "getBitmap error : " + t, t);
		} finally {
			IOUtils.closeQuietly(pis);
		}
		return null;
	}
}
