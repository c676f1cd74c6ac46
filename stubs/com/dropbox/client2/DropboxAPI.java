// Stand-in for the shut-down Dropbox v1 client library (com.dropbox.client2).
// The account's files live in a folder on this machine: the system property "dropbox.root",
// by default <java.io.tmpdir>/dropbox. Dropbox paths such as "/Camera Uploads/a.jpg" are taken
// relative to that folder.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Serves the v1 calls from files on this machine rather than from the Dropbox servers: each call
 * first resolves its path through file, which throws DropboxUnlinkedException while the session
 * holds no token pair, then reads, writes or lists that file.
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private File file(String path) throws DropboxUnlinkedException {
		if (session.getAccessTokenPair() == null) {
			throw new DropboxUnlinkedException();
		}
		return new File(System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()), path);
	}

	public Account accountInfo() throws DropboxException {
		file("/");
		// Unlike the real service, the display name here is the local user.name property, and no
		// other account details are filled in.
		return new Account(System.getProperty("user.name"));
	}

	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length,
			final ProgressListener listener) throws DropboxException {
		final File target = file(path);
		return new UploadRequest() {
			@Override
			public Entry upload() throws DropboxException {
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					final byte[] buffer = new byte[8192];
					long done = 0;
					long last = 0;
					for (int n; (n = is.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						if (listener != null && System.currentTimeMillis() - last >= listener.progressInterval()) {
							last = System.currentTimeMillis();
							listener.onProgress(done, length);
						}
					}
				} catch (IOException e) {
					throw new DropboxIOException(e);
				}
				if (listener != null) {
					listener.onProgress(target.length(), length);
				}
				return new Entry(path, target);
			}
		};
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		final File dir = file(path);
		if (!dir.exists()) {
			throw new DropboxServerException(404, "Not Found");
		}
		final Entry entry = new Entry(path, dir);
		if (dir.isDirectory() && list) {
			final File[] files = dir.listFiles();
			Arrays.sort(files);
			if (files.length > fileLimit) {
				throw new DropboxServerException(406, "Not Acceptable");
			}
			final StringBuilder state = new StringBuilder();
			entry.contents = new ArrayList<Entry>();
			for (final File f : files) {
				entry.contents.add(new Entry(entry.path + "/" + f.getName(), f));
				state.append(f.getName()).append(f.lastModified()).append(f.length());
			}
			entry.hash = Integer.toHexString(state.toString().hashCode());
			if (entry.hash.equals(hash)) {
				throw new DropboxServerException(304, "Not Modified");
			}
		}
		return entry;
	}

	public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format, ProgressListener listener)
			throws DropboxException {
		try {
			final BufferedImage image = ImageIO.read(file(path));
			if (image == null) {
				throw new DropboxServerException(415, "Unsupported Media Type");
			}
			final double scale = Math.min(1, Math.min((double) size.width / image.getWidth(), (double) size.height / image.getHeight()));
			final BufferedImage thumb = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
					Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			thumb.createGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(thumb, format.name(), bytes);
			bytes.writeTo(os);
			if (listener != null) {
				listener.onProgress(bytes.size(), bytes.size());
			}
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
	}

	public static class Account {
		public final String displayName;

		Account(String displayName) {
			this.displayName = displayName;
		}
	}

	public interface UploadRequest {
		Entry upload() throws DropboxException;
	}

	public static class Entry {
		public List<Entry> contents;
		public String hash;
		public String path;
		public String modified;

		Entry(String path, File file) {
			final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			this.modified = format.format(new Date(file.lastModified()));
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public enum ThumbFormat {
		JPEG
	}

	public enum ThumbSize {
		ICON_256x256(256, 256), BESTFIT_320x240(320, 240), BESTFIT_480x320(480, 320), BESTFIT_640x480(640, 480),
		BESTFIT_960x640(960, 640), BESTFIT_1024x768(1024, 768);

		final int width;
		final int height;

		ThumbSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
