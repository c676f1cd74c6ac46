/*
 * Background task that turns a description string into styled text and shows it in an info view.
 * runInBackground copies the parameters into a Void array and calls buildSpanned, which converts
 * newlines and parses the HTML. deliverResult then passes the Spanned to showSpanned, which makes
 * the description text and its separator visible and sets the text.
 */
package kr.dratelio.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import kr.dratelio.cache2.InflikrTask;

class HtmlSpannedLoadTask extends InflikrTask {
	final InflikrAdditionalInfoView infoView;
	final String text;

	@Override
	protected Object runInBackground(Object[] parameters) {
		return buildSpanned(java.util.Arrays.copyOf(parameters, parameters.length, Void[].class));
	}

	@Override
	protected void deliverResult(Object result) {
		showSpanned((Spanned) result);
	}

	HtmlSpannedLoadTask(InflikrAdditionalInfoView infoView, Context context, String text) {
		super(context);
		this.infoView = infoView;
		this.text = text;
	}

	@Override
	protected String getName() {
		return "build spanned";
	}

	protected Spanned buildSpanned(Void... params) {
		this.infoView.prepareViews();
		// line breaks become HTML breaks before parsing
		return Html.fromHtml(text.replaceAll("\n", "<br/>"));
	}

	protected void showSpanned(Spanned result) {
		// Both the background and the delivery step call prepareViews before touching the info
		// view's fields.
		this.infoView.prepareViews();
		this.infoView.descriptionText.setVisibility(View.VISIBLE);
		this.infoView.descriptionSeparator.setVisibility(View.VISIBLE);
		this.infoView.descriptionText.setText(result);
	}
}
