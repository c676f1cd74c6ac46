/*
 * A Runnable that shows a message as a long custom toast, inflated from the toasted layout and
 * styled with the app's theme colour and typeface in white text. It calls cancelToast first and
 * stores the new toast in InflikrApp.currentToast.
 */
package kr.dratelio;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ToastShower implements Runnable {

	final String message;
	final Context context;

	ToastShower(Context context, String message)
	{
		this.context = context;
		this.message = message;
	}

	@Override
	public 
	void run() 
	{
		// The previous toast is cancelled before the new one is built.
		InflikrApp.cancelToast();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.toasted, null, false);

		TextView text = (TextView) layout
				.findViewById(R.id.toast);


		text.setBackgroundColor(InflikrApp.getThemeColor());
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setTypeface(InflikrApp.getTypeface());

		// setAlpha exists only from Honeycomb on, so older devices show the toast fully opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			 text.setAlpha(0.8f);
		     layout.setAlpha(0.8f);
		}

		if (context != null)
		{
			InflikrApp.currentToast = new Toast(context);
			InflikrApp.currentToast.setDuration(Toast.LENGTH_LONG);
			InflikrApp.currentToast.setView(layout);
			InflikrApp.currentToast.show();
		}
	}
}
