/*
 * Draws a live list of image downloads, one row per photo, from the events of ImageDownloader.
 * init registers the view as a listener, and onDetachedFromWindow unregisters it. Each callback
 * skips requests whose initial size ranks below minimumSize and hands the work to the main thread
 * as a runnable, delayed by 500 ms for completion, error and failure. failures and requestsByPhoto
 * hold the state that onMeasure and onDraw read.
 */
package kr.dratelio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.googlecode.lantevel.photos.Photo;

import java.util.HashMap;
import java.util.Map;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.DownloadListener;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;

public class InflikrDownloadMonitorView extends LinearLayout implements DownloadListener {

	private TextPaint titlePaint;
	private TextPaint subtitlePaint;
	private Paint linePaint;

	static final Throwable placeholderError = new Throwable();

	/**
	 * Requests that failed, checked in onDraw to print "Failed" instead of the byte count.
	 */
	Map<ImageRequest2, Throwable> failures = new HashMap<>();
	/**
	 * At most one request per photo, drawn in map order.
	 */
	Map<Photo, ImageRequest2> requestsByPhoto = new HashMap<>();

	/** requests with a smaller initial size are not shown */
	private ImageSize minimumSize = ImageSize.Thumbnail;

	public InflikrDownloadMonitorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InflikrDownloadMonitorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InflikrDownloadMonitorView(Context context) {
		super(context);
		init();
	}

	private void init() {
		AppLogger.logDebug("InflikrDownloadMonitorView", "init");
		ImageDownloader.addListener(this);
		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.density = InflikrApp.getDensity();

		titlePaint.setColor(InflikrApp.getAccentColor());
		titlePaint.setStrokeWidth(6);
		titlePaint.setTextSize(30.0f);
		titlePaint.setTypeface(InflikrApp.getTextTypeface());

		subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		subtitlePaint.density = InflikrApp.getDensity();
		subtitlePaint.setColor(InflikrApp.getSecondaryColor());
		subtitlePaint.setStrokeWidth(6);
		subtitlePaint.setTextSize(30.0f);
		subtitlePaint.setTypeface(InflikrApp.getTextTypeface());

		linePaint = new Paint();
		linePaint.setColor(InflikrApp.getAccentColor());
		linePaint.setStrokeWidth(2);

		setWillNotDraw(false);
	}

	/**
	 * The downloader holds its listeners statically, and init adds this one: a monitor stops
	 * listening once it leaves its screen.
	 */
	@Override
	protected void onDetachedFromWindow() {
		ImageDownloader.removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		AppLogger.logDebug("InflikrDownloadMonitorView", "InflikrDownloadMonitorView got event");

		return false;
	}

	/** One row per photo: its title, the bytes read (or the failure) and the progress line under them. Requests
	 * of a URL (no photo, no size) share the null key and get no row. */
	private int rowHeight() {
		// Title spacing plus subtitle spacing plus four times the 2 px line stroke, so 8 px of
		// room for the progress line.
		return (int) (titlePaint.getFontSpacing() + subtitlePaint.getFontSpacing() + 4 * linePaint.getStrokeWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is one row per photo key. For example, 3 entries including the null key give 2
		// rows.
		setMeasuredDimension(getMeasuredWidth(), (requestsByPhoto.size() - (requestsByPhoto.containsKey(null) ? 1 : 0)) * rowHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Subtracting ascent, which is negative, puts each text baseline just below the row top.
		float top = 0;
		for (ImageRequest2 req : requestsByPhoto.values()) {
			if (req.getPhoto() == null) {
				continue;
			}
			canvas.drawText(req.getPhoto().getTitle(), 0, top - titlePaint.ascent(), titlePaint);
			// Integer division in kilobytes. For example, 153600 of 307200 bytes reads "150 / 300
			// KB".
			String read = req.getBytesRead() / 1024 + " / " + req.getTotalSize() / 1024 + " KB";
			canvas.drawText(failures.containsKey(req) ? "Failed" : read, 0, top + titlePaint.getFontSpacing() - subtitlePaint.ascent(), subtitlePaint);
			float line = top + rowHeight() - 2 * linePaint.getStrokeWidth();
			// The line's length is the width times the percent. For example, a 1080 px width at
			// 50% draws a 540 px line, 4 px above the row's bottom.
			canvas.drawLine(0, line, getWidth() * req.getProgressPercent() / 100f, line, linePaint);
			top += rowHeight();
		}
	}

	@Override
	public void onProgress(ImageRequest2 req) {
		// Unlike the other callbacks, onProgress skips requests whose initial size is null.
		if (req.getInitialSize() != null && req.getInitialSize().ordinal() >= minimumSize.ordinal()) {
			ViewUtils.getMainHandler().post(new ShowDownloadRunnable(this, req));
		}
	}

	@Override
	public void onComplete(ImageRequest2 req) {
		if (req.getInitialSize() != null && req.getInitialSize().ordinal() < minimumSize.ordinal()) {
			return;
		}
		// mark the request as completely read
		req.addBytesRead((int) (req.getTotalSize() - req.getBytesRead()));
		ViewUtils.getMainHandler().post(new UpdateProgressRunnable(this));

		ViewUtils.getMainHandler().postDelayed(new HideDownloadRunnable(this, req), 500);
	}

	@Override
	public void onError(ImageRequest2 req, Throwable e) {
		if (req.getInitialSize() != null && req.getInitialSize().ordinal() < minimumSize.ordinal()) {
			return;
		}
		ViewUtils.getMainHandler().postDelayed(new FailureRunnable(this, req), 500);
	}

	@Override
	public void onFailure(ImageRequest2 req, Throwable e) {
		if (req.getInitialSize() != null && req.getInitialSize().ordinal() < minimumSize.ordinal()) {
			return;
		}

		ViewUtils.getMainHandler().postDelayed(new AbortRunnable(this, req), 500);
	}

	@Override
	public void onStart(ImageRequest2 req) {
		if (req.getInitialSize() != null && req.getInitialSize().ordinal() < minimumSize.ordinal()) {
			return;
		}
		ViewUtils.getMainHandler().post(new QueueRunnable(this, req));
	}
}
