package kr.dratelio.storage;

import com.dropbox.client2.DropboxAPI.ThumbFormat;
import com.dropbox.client2.exception.DropboxException;

import java.io.PipedOutputStream;

import org.apache.commons.io.IOUtils;

import kr.dratelio.cache2.AppLogger;
import kr.dratelio.download.ImageRequest2;

/**
 * Task to stream an image from dropbox.
 *
 */
class ImageStreamTask implements Runnable {
	/**
	 * The associated dropbox manager.
	 */
	final DropboxManager manager;
	/**
	 * The request.
	 */
	final ImageRequest2 request;
	/**
	 * The output stream.
	 */
	final PipedOutputStream outputStream;

	/**
	 * Constructor.
	 * @param manager the manager
	 * @param request the request
	 * @param outputStream the output stream
	 */
	ImageStreamTask(final DropboxManager manager, final ImageRequest2 request, final PipedOutputStream outputStream) {
		super();
		this.manager = manager;
		this.request = request;
		this.outputStream = outputStream;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			// Writes JPEG thumbnail bytes into the pipe read by loadBitmap; closing it ends the
			// reader's stream, since the pool thread lives on.
			manager.dropboxApi.getThumbnail(request.getPhoto().getUrl(), outputStream, //
					request.getDropboxSize(), ThumbFormat.JPEG, new ProgressReporter(this));
		} catch (final DropboxException e) {
			AppLogger.logError("InflikrDropboxManager", "getData error : " + e, e);
		} catch (final Throwable e) {
			// All failures are only logged; the reading side then decodes no bitmap.
			AppLogger.logError("InflikrDropboxManager", "getData error : " + e, e);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

}
