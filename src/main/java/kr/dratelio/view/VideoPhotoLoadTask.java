/*
 * Loads a photo's details through PhotoLoadTask and, on delivery, prepares the video view's player
 * for the photo's video. Nothing happens if the view now holds another photo or the photo has no
 * video URL. Otherwise the player gets the music stream type, the parsed URL as its data source,
 * and an asynchronous prepare.
 */
package kr.dratelio.view;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.load.PhotoLoadTask;

class VideoPhotoLoadTask extends PhotoLoadTask {
	final InflikrVideoView videoView;

	VideoPhotoLoadTask(InflikrVideoView videoView, Context context, Photo photo) {
		super(context, photo);
		this.videoView = videoView;
	}

	@Override
	protected void deliverResult(Object result) {
		loadVideoPhoto((Photo) result);
	}

	protected void loadVideoPhoto(Photo result) {
		if (result == this.videoView.photo) {
			if (result.getVideoUrl() != null) {
				AppLogger.logDebug("InflikrLoadPhotoTask", "Prepare for video, set url to " + result.getVideoUrl());
				try {
					this.videoView.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					this.videoView.mediaPlayer.setDataSource(this.videoView.controller.getContext(), Uri
							.parse(this.videoView.photo.getVideoUrl()));
					this.videoView.mediaPlayer.prepareAsync();
					AppLogger.logDebug("InflikrLoadPhotoTask", "preparing");
				} catch (IOException e) {
					InflikrApp.reportError(e);
				}
			}
		}
	}
}
