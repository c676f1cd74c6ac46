/*
 * Lets the user pick a Flickr relationship with a user and submits it. doWork shows one of two
 * choice dialogs and returns at once. runInBackground then blocks on a one-count latch until a
 * listener stores the choice in action, or a cancel or a failed show releases it. It then calls
 * the contacts interface. deliverResult turns the JSON reply into local flag updates and a
 * message. The latch and action are the state shared between the UI listeners and the background
 * thread, so action must be written before the latch is released.
 */
package kr.dratelio.load;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.WindowManager;

import com.googlecode.lantevel.FlickrException;
import com.googlecode.lantevel.RequestContext;
import com.googlecode.lantevel.people.User;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ContactActions extends InflikrTask {

	/**
	 * A sentinel compared by identity in handleResponse. It marks a choice equal to the current
	 * relationship, or no choice at all, so no request and no message are made.
	 */
	private static final JSONObject noChange = new JSONObject();
	private User contact;
	/**
	 * Released once, by a click, a cancel or a failed show. updateContact waits on it without a
	 * timeout, so while the dialog stays open the background thread waits.
	 */
	CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Written by a dialog listener on the UI thread just before it counts the latch down, then
	 * read by the background and result steps.
	 */
	RelationAction action;

	private ContactActions(InflikrActivity activity, User contact) {
		super(activity);
		this.contact = contact;
		// This stays null until a listener sets it. updateContact treats null, a dialog that was
		// dismissed or failed to show, as no change.
		this.action = null;
	}
	
	@Override
	protected String getName() {
		return "InflikrManageContactsTask";
	}
	
	@Override
	protected void doWork() {
		// A user with any existing relationship gets the four-item dialog, which includes
		// Unfollow; others get the three-item Add as dialog. Item order must match the which
		// indices used in the two listeners.
		if (contact.isRevContact() || contact.isRevFriend() || contact.isRevFamily()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Edit relationship")
		    	.setItems(new String[] { "Contact", "Friend", "Family", "Unfollow" }, new RelationDialogListener(this))
		    	.setOnCancelListener(dialog -> latch.countDown());
			try {
				builder.create().show();
			} catch (WindowManager.BadTokenException e) {
				// The activity is gone
				AppLogger.logWarning("InflikrManageContactsTask", "Unable to show dialog, app gone");
				// Releasing here ends the background wait with action still null, which
				// updateContact treats as no change.
				latch.countDown();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Add as")
				.setItems(new String[] { "Contact", "Friend", "Family" }, new ContactDialogListener(this))
				.setOnCancelListener(dialog -> latch.countDown());
			try {
				builder.create().show();
			} catch (WindowManager.BadTokenException e) {
				// The activity is gone
				AppLogger.logWarning("InflikrManageContactsTask", "Unable to show dialog, app gone");
				latch.countDown();
			}
		}
		
		// Runs right after the dialog is shown, not after a choice; the waiting happens in
		// updateContact.
		super.doWork();
	}
	
	// Background: submit data to Flickr
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Object runInBackground(Object[] params) {
		// Copies the Object array into a String array for the varargs call. start passes an empty
		// array, and updateContact reads none of it.
		return updateContact(java.util.Arrays.copyOf(params, params.length, String[].class));
	}
	
	protected JSONObject updateContact(String... params) {
		JSONObject res = null;
		
		try {
			// Wait for the user's choice in the dialog
			latch.await();
			// Null means the dialog was cancelled or never shown.
			if (action == null)
				return noChange;
			
			// Attaches OAuth to the request context only when signed in.
			if (InflikrApp.isSignedIn()) {
				RequestContext.getRequestContext().setOAuth(InflikrApp.getOAuth(null));
			}
			
			// Each relation case returns noChange if the user already has that flag, calls add if
			// the user has no relationship yet, and calls edit otherwise. The first boolean is
			// true only for Family and the second only for Friend. For example, Friend on a
			// current contact calls edit(contact, false, true).
			switch (action) {
			case None:
				// Removes regardless of current flags; None is offered only by the relation
				// dialog, to users who already have a relationship.
				res = InflikrApp.getFlickr().getContactsInterface().remove(contact);
				InflikrApp.sendEvent("inflikr", "button", "removecontact", null);
				break;
				
			case Contact:
				if (contact.isRevContact()) 
					res = noChange;
				else if (!contact.isRevContact() && !contact.isRevFamily() && !contact.isRevFriend())
					res = InflikrApp.getFlickr().getContactsInterface().add(contact, false, false);
				else
					res = InflikrApp.getFlickr().getContactsInterface().edit(contact, false, false);
				break;
				
			case Friend:
				if (contact.isRevFriend()) 
					res = noChange;
				else if (!contact.isRevContact() && !contact.isRevFamily() && !contact.isRevFriend())
					res = InflikrApp.getFlickr().getContactsInterface().add(contact, false, true);
				else
					res = InflikrApp.getFlickr().getContactsInterface().edit(contact, false, true);
				break;
				
			case Family:
				if (contact.isRevFamily()) 
					res = noChange;
				else if (!contact.isRevContact() && !contact.isRevFamily() && !contact.isRevFriend())
					res = InflikrApp.getFlickr().getContactsInterface().add(contact, true, false);
				else
					res = InflikrApp.getFlickr().getContactsInterface().edit(contact, true, false);
				break;

			default:
				break;
			}
			
		} catch (Throwable e) {
			// Any failure, an interrupted wait included, is reported and leaves res null, which
			// handleResponse shows as an unexpected error.
			InflikrApp.reportError(e);
		}
		return res;
	}
	
	// Foreground: inform the user the state
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void deliverResult(Object res) {
		handleResponse((JSONObject) res);
	}
		
	@SuppressLint("DefaultLocale")
	protected void handleResponse(JSONObject res) {
		try {
			// Identity comparison: only the sentinel itself matches, not another empty JSON
			// object.
			if (res == noChange) {
				// The relationship was already as chosen
			} else if (res == null) {
				InflikrApp.showMessage(R.string.unexpectedError, Level.INFO, res);
				InflikrApp.reportError(new FlickrException("flag(" + (action) + ") = " + res));					
			} else {
				AppLogger.logDebug("InflikrManageContactsTask", "res=" + res);
				
				// getString throws if stat is missing, and the outer catch reports it.
				if ("ok".equals(res.getString("stat"))) {
					InflikrApp.sendEvent("inflikr", "button", "relationship", null);
					
					// Local flags change only after an ok reply, and they stay exclusive: exactly
					// one flag is set, or none after a removal.
					switch (action) {
					case None:
						contact.setRevContact(false);
						contact.setRevFamily(false);
						contact.setRevFriend(false);
						InflikrApp.showMessage(R.string.contactRemoved, Level.INFO, contact.getUsername());
						break;
					case Contact:
						contact.setRevContact(true);
						contact.setRevFamily(false);
						contact.setRevFriend(false);
						InflikrApp.showMessage(R.string.contactContact, Level.INFO, contact.getUsername());
						break;
					case Friend:
						contact.setRevContact(false);
						contact.setRevFamily(false);
						contact.setRevFriend(true);
						InflikrApp.showMessage(R.string.contactFriend, Level.INFO, contact.getUsername());
						break;
					case Family:
						contact.setRevContact(false);
						contact.setRevFamily(true);
						contact.setRevFriend(false);
						InflikrApp.showMessage(R.string.contactFamily, Level.INFO, contact.getUsername());
						break;
					default:
						break;
					}					
				} else {
					InflikrApp.showMessage(R.string.unexpectedError, Level.INFO, res);
					InflikrApp.reportError(new FlickrException("flag(" + (action) + ") = " + res));
				}
			}
		} catch (Exception e) {
			InflikrApp.reportError(e);
		}
	}
	
	/**
	 * The empty String array becomes the params of runInBackground.
	 */
	public static void start(InflikrActivity activity, User contact) {
		new ContactActions(activity, contact).execute(new String[0]);		
	}
}
