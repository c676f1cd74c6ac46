/*
 * Saves a photo into the device's public pictures folder through the system DownloadManager. The
 * first run sets up the download directory and manager kept as shared fields in ImageDownloader;
 * later runs reuse them. If a file named after the photo id already exists, the user gets a
 * message instead of a second download. Any exception is logged and shown to the user with its
 * message.
 */
package kr.dratelio.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.googlecode.lantevel.photos.Photo;

import java.io.File;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

final class PhotoDownloadTask implements Runnable {

    final Photo photo;
    final Context context;

    PhotoDownloadTask(Photo photo, Context context) {
        this.photo = photo;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Only the manager is tested, but the directory is set in the same block, so both are
            // set up together.
            if (ImageDownloader.downloadManager == null) {
                ImageDownloader.downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                        "/Inflikr");
                if (!ImageDownloader.downloadDir.exists()) {
                    ImageDownloader.downloadDir.mkdirs();
                }
                ImageDownloader.downloadManager = (DownloadManager)InflikrApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            }
            // The existence check uses the same id-based name that the download request writes to.
            File target = new File(ImageDownloader.downloadDir, photo.getId() + ".jpg");
            if (!target.exists()) {
                // Download
                ImageSize size = InflikrApp.adjustSize(context, ImageSize.Large);
                ImageRequest2 imageRequest = ImageRequest2.forPhoto(photo, size, ImageQuality.Lower);
                imageRequest = ImageDownloader.resolveOriginal(imageRequest);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageRequest.getUrl()));
                // Allows Wi-Fi and mobile data but not roaming, hides the entry from the downloads
                // list, shows a notification and lets the media scanner index the file.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setVisibleInDownloadsUi(false).setTitle(photo.getTitle())
                        .setDescription("Downloaded via Inflikr")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Inflikr/" + photo.getId() + ".jpg")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE).allowScanningByMediaScanner();
                // enqueue only hands the job to the system service; the file is written later,
                // outside this task.
                ImageDownloader.downloadManager.enqueue(request);
                InflikrApp.sendEvent("inflikr", "button", "download", null);
            } else {
                InflikrApp.showMessage(R.string.downloadGallery, Level.INFO);
            }
        } catch (Exception e) {
            InflikrApp.logException(e);
            InflikrApp.showMessage(R.string.freeText, Level.INFO, "Oops, " + e.getMessage());
        }
    }
}
