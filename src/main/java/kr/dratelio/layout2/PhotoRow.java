/*
 * Holds the layout position for one orientation: row width and column count, the current row's
 * first and last linked photos, the photos waiting for a row, and how many photos have been
 * placed.
 */
package kr.dratelio.layout2;

import com.googlecode.lantevel.photos.Photo;

import java.util.LinkedList;
import java.util.List;

class PhotoRow {

	float rowSize;
	int columns;
	Photo firstPhoto = null;
	Photo lastPhoto = null;
	List<Photo> pendingPhotos = new LinkedList<Photo>();
	int index = 0;
	int orientation;

	public PhotoRow(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return columns + " on " + rowSize;
	}

	public void reset() {
		index = 0;
		pendingPhotos.clear();
		firstPhoto = null;
		lastPhoto = null;
	}
}
