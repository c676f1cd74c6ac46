/*
 * Holds the shared downloader returned by getInstance, built when this class first loads.
 */
package kr.dratelio.download;

class DownloaderHolder {

    static OkHttpDownloader downloader = new OkHttpDownloader();
}
