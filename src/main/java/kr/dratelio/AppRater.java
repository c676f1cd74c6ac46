/*
 * Drives the rate-and-share prompt. rateNow opens the store listing, and shareOnTwitter and
 * shareOnGooglePlus launch share intents. After a launch, each writes a flag into the private
 * "apprater" preferences. The three should-show checks read those same flags, and the two share
 * prompts also wait until the stored launch_count passes the remotely configured threshold. The
 * rated flag's key includes the current store name, so each store keeps its own flag.
 */
package kr.dratelio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.plus.PlusShare;

import java.util.logging.Level;

import kr.dratelio.activity.InflikrActivity;

public class AppRater 
{
	/**
	 * Any exception, including a store app that cannot be found, is reported and skips both the
	 * flag write and the prompt dismissal.
	 */
	public static void rateNow(InflikrActivity activity)
	{
		try
		{
			if (activity == null)
				return;

			SharedPreferences.Editor editor = InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
			// Any store value other than "playstore", including null, selects the Amazon store
			// link; equals is called on the literal, so a null store does not throw.
			String link = "playstore".equals(InflikrApp.getStore()) ? "market://details?id=kr.dratelio" : "amzn://apps/android?asin=AMAZON_APP_ASIN";

			InflikrApp.sendEvent("inflikr", "button", "rate.ratenow", null);
			// The store is launched first, so if the launch fails the rated flag stays unset and
			// the prompt stays.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			if (editor != null) {
				// The key carries the store name, e.g. "playstore.hasbeenrated", which is the same
				// key shouldShowRateDialog reads.
				editor.putBoolean(InflikrApp.getStore()+".hasbeenrated", true);
				editor.commit();
			}

			activity.dismissRatePrompt();
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
		}
	}

	public static void shareOnTwitter(InflikrActivity activity)
	{

		if (activity == null)
			return;

		try {
			SharedPreferences.Editor editor = InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();

			// The prompt is dismissed before the launch. If the launch fails, the prompt still
			// closes, but tweetme.dontshowagain stays unset and the Twitter prompt can be offered
			// again.
			activity.dismissRatePrompt();
			Intent tweetIntent = new Intent();
			tweetIntent.setAction(Intent.ACTION_SEND);
			tweetIntent.putExtra(Intent.EXTRA_TEXT, RemoteConfig.getTweetText());
			tweetIntent.setType("text/plain");
			// Pinning the package means a device without that app raises
			// ActivityNotFoundException, which is answered with the launch-problem message instead
			// of a crash report.
			tweetIntent.setPackage("com.twitter.android");
			activity.startActivity (tweetIntent);

			InflikrApp.sendEvent("inflikr", "button", "rate.tweetme", null);

			if (editor != null) {
				editor.putBoolean("tweetme.dontshowagain", true);
				editor.commit();
			}
		} catch (ActivityNotFoundException e) {
			InflikrApp.showMessage(R.string.twitterLaunchProblem, Level.INFO);
		} catch (Exception e) {
			InflikrApp.reportException(e);
		}
	}

	public static void shareOnGooglePlus(InflikrActivity activity) {

		if (activity == null)
			return;

		try {
			SharedPreferences.Editor editor = InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();

			activity.dismissRatePrompt();

			Intent plusOneIntent = new PlusShare.Builder(activity)
			.setType("text/plain")
			.setText(RemoteConfig.getPlusText())
			.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=kr.dratelio&referrer=utm_source%3Dgoogle+%26utm_medium%3Dweb"))
			.getIntent();


			InflikrApp.sendEvent("inflikr", "button", "rate.google+me", null);
			// The share is launched with request code 0, and before the flag write, so a failed
			// launch leaves plusme.dontshowagain unset.
			activity.startActivityForResult(plusOneIntent, 0);


			if (editor != null) {
				editor.putBoolean("plusme.dontshowagain", true);
				editor.commit();
			}
		} catch (ActivityNotFoundException e) {
			InflikrApp.showMessage(R.string.gplusLaunchProblem, Level.INFO);
		} catch (Exception e) {
			InflikrApp.reportException(e);
		}
	}

	public static boolean shouldShowRateDialog() {
		try 
		{
			// True until rateNow writes the store-specific rated flag; any failure returns false,
			// so the dialog stays hidden.
			return !InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE)
					.getBoolean(InflikrApp.getStore()+".hasbeenrated", false);
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
			return false;
		}
	}

	public static boolean shouldShowTwitterPrompt() {
		try 
		{
			SharedPreferences prefs = InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE);

			// Both conditions must hold, and the count must be strictly above the threshold: with
			// the default of 20, a launch_count of 21 shows the prompt and 20 does not.
			return !prefs.getBoolean("tweetme.dontshowagain", false)
					&& prefs.getLong("launch_count", 0L) > RemoteConfig.getLaunchThreshold();
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
			return false;
		}
	}

	public static boolean shouldShowPlusPrompt() {
		try 
		{
			SharedPreferences prefs = InflikrApp.getContext().getSharedPreferences("apprater", Context.MODE_PRIVATE);

			// Same rule as the Twitter prompt, but with its own plusme.dontshowagain flag.
			return !prefs.getBoolean("plusme.dontshowagain", false)
					&& prefs.getLong("launch_count", 0L) > RemoteConfig.getLaunchThreshold();
		}
		catch (Exception ex)
		{
			InflikrApp.reportException(ex);
			return false;
		}
	}
}
