/*
 * Lays out photos as justified rows for portrait and landscape at the same time. It keeps a main
 * list in added order and, for each orientation, a list holding the first photo of each row. Each
 * added photo is cached, given a fallback medium size, and passed through layoutPhoto once per
 * PhotoRow. There it waits in the row's pending list until the pending photos are wide enough;
 * they are then linked left/right and next/prev and scaled to fill the row width exactly. Photos
 * with no usable size go into a fixed square grid instead, and the paging fields serve the
 * PagedList interface.
 */
package kr.dratelio.layout2;

import android.content.res.Configuration;

import com.googlecode.lantevel.PagedList;
import com.googlecode.lantevel.photos.Photo;
import com.googlecode.lantevel.photos.Size;
import com.googlecode.lantevel.util.BuddyIconable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import kr.dratelio.InflikrApp;
import kr.dratelio.activity.InflikrActivity;
import kr.dratelio.cache.PhotoCache;

/**
 * Photo list laid out in rows for two orientations. The end method must be
 * called to ensure that pending photos are flushed into properly laid out
 * rows.
 */
public class PhotoList extends SwitchableList<Photo> implements PagedList {

	private int total;
	private int perPage;
	private int pages;
	private int page;
	private PhotoRow portraitRow = new PhotoRow(Configuration.ORIENTATION_PORTRAIT);
	private PhotoRow landscapeRow = new PhotoRow(Configuration.ORIENTATION_LANDSCAPE);
	/**
	 * While this is false, layoutPhoto places every photo in the square grid instead of a
	 * justified row.
	 */
	private boolean layoutReady;
	public static final Size blankSize = new Size();
	private Properties options;

	private boolean dirty;

	private boolean exhausted;

	private boolean loading;

	// A new list loads its first images at once; the adapter clears this after the first read.
	private boolean loadImmediately = true;

	/**
	 * Height below which the pending photos of a row are committed.
	 */
	private final float ratioLimit;

	/**
	 * Height every photo is first scaled to before its row is justified.
	 */
	private final float rowHeight;

	/**
	 * Sizes the rows from the screen only when the app context is an InflikrActivity. Otherwise
	 * rowSize stays 0, portrait columns stay 2 and desiredHeight stays 1000.
	 */
	private PhotoList(Properties options) {
		float gapPercent = 0.2f; // between 0% and <100%
		this.options = options;

		portraitRow.columns = 2;

		float desiredHeight = 1000; // random number when context does not exist
		
		if (InflikrApp.getContext() instanceof InflikrActivity) {
			float density = InflikrApp.getDensity();
			// Screens with density above 4.0 get three portrait columns.
			if (density > 4.0f) {
				portraitRow.columns = 3;
			}	
			setOrientation(InflikrApp.getOrientation());
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Landscape columns scale with the screen's aspect. For example, 2 columns on a
				// 1080 by 2160 screen give 2*2160/1080 = 4; the integer division drops any
				// remainder.
				landscapeRow.columns =  portraitRow.columns * InflikrApp.getScreenSize().y / InflikrApp.getScreenSize().x;
				// Each row's rowSize is the screen extent along that orientation, so portrait rows
				// use the short side whichever way the device is held.
				portraitRow.rowSize = InflikrApp.getScreenSize().x;
				landscapeRow.rowSize = InflikrApp.getScreenSize().y;

				// desiredHeight is the width of one column, for example 1080/2 = 540.
				desiredHeight = portraitRow.rowSize / portraitRow.columns;
			} else {
				landscapeRow.columns =  portraitRow.columns * InflikrApp.getScreenSize().x / InflikrApp.getScreenSize().y;
				portraitRow.rowSize = InflikrApp.getScreenSize().y;
				landscapeRow.rowSize = InflikrApp.getScreenSize().x;

				desiredHeight = portraitRow.rowSize / portraitRow.columns;
			}
			setOrientation(InflikrApp.getOrientation());
		}

		// With gapPercent 0.2 both values are 80% of desiredHeight, for example 540 gives 432.
		ratioLimit = desiredHeight - desiredHeight * gapPercent; // amount of gap to be
														// filled... experiment!
		rowHeight = desiredHeight - desiredHeight * gapPercent; // amount of gap to be filled... experiment!
		// floor instead of round to fill gap

		blankSize.setWidth((int) (portraitRow.rowSize / portraitRow.columns));
		// blankSize is static, so each new list resizes the one placeholder every list shares.
		// layoutPhoto recognizes the placeholder by identity.
		blankSize.setHeight((int) (portraitRow.rowSize / portraitRow.columns));
		layoutReady = true;

		// New lists start in the row view rather than the flat view.
		setFlat(false);
	}

	public static PhotoList create(Properties options) {
		return new PhotoList(options);
	}

	@Override
	protected void reset() {
		portraitRow.reset();
		landscapeRow.reset();
	}

	public boolean isLoadImmediately() {
		return loadImmediately;
	}

	public void setLoadImmediately(boolean value) {
		loadImmediately = value;
	}

	public void setLayoutReady(boolean value) {
		layoutReady = value;
	}

	/**
	 * Returns false only for a repeated id while duplicates are disallowed. The id is recorded
	 * only after the photo has been laid out in both orientations.
	 */
	public boolean addPhoto(Photo photo) {
		boolean added = true;
		if (!allowDuplicates && seenIds.contains(photo.getId())) {
			added = false;
		} else {
			PhotoCache.savePhoto(photo, options);
			// Add new required fields
			photo.setComputedWith(portraitRow.orientation, portraitRow.rowSize);
			photo.setComputedWith(landscapeRow.orientation, landscapeRow.rowSize);

			// Clears links left by an earlier layout, because randomize re-adds the same photo
			// objects.
			photo.setLeft(Configuration.ORIENTATION_PORTRAIT, null);
			photo.setLeft(Configuration.ORIENTATION_LANDSCAPE, null);
			photo.setRight(Configuration.ORIENTATION_PORTRAIT, null);
			photo.setRight(Configuration.ORIENTATION_LANDSCAPE, null);
			photo.setNext(null);
			photo.setPrev(null);
			// Position is the landscape row's index before this photo is laid out.
			photo.setPosition(landscapeRow.index);

			// Falls back to the small size, then the original size, then the shared blankSize,
			// which layoutPhoto treats as a grid square.
			if (photo.getMediumSize() == null) {
				if (photo.getSmallSize() != null) {
					photo.setMediumSize(photo.getSmallSize());
				} else if (photo.getOriginalSize() != null) {
					photo.setMediumSize(photo.getOriginalSize());
				} else {
					photo.setMediumSize(blankSize);
				}
			}

			getMainList().add(photo);
			// The portrait row feeds the horizontal list and the landscape row the vertical list,
			// matching the choice SwitchableList.setOrientation makes.
			layoutPhoto(photo, getHorizontalList(), portraitRow);
			layoutPhoto(photo, getVerticalList(), landscapeRow);
			if (!allowDuplicates) {
				seenIds.add(photo.getId());
			}
		}
		return added;
	}

	/**
	 * Returns true on every path and throws IllegalArgumentException when the photo has no medium
	 * size. Grid photos are placed at once, while sized photos may stay pending until a later call
	 * or end().
	 */
	public boolean layoutPhoto(Photo photo, List<Photo> targetList, PhotoRow row) {
		if (photo.getMediumSize() == null) {
			throw new IllegalArgumentException("must have a medium size");
		}

		// Empty size is sometimes returned instead of proper one
		boolean forceEnd = photo.getMediumSize() == blankSize || !layoutReady;
		// Photos without a usable size, or added before layout is ready, are placed as blankSize
		// squares in a fixed grid. A new row starts at every multiple of columns, e.g. indices 0,
		// 2, 4 for two columns, and after pending photos, which are first committed as a row.
		if (forceEnd) {
			photo.setWidth(row.orientation, blankSize.getWidth());
			photo.setHeight(row.orientation, blankSize.getHeight());
			try {
				// A photo appended to a grid row is linked but not added to targetList; only
				// photos that start a row are added.
				if (row.index % row.columns != 0 && row.pendingPhotos.isEmpty()) { // not the first element
					return appendToRow(photo, targetList, row);
				} else {
					flushRow(row, targetList);
					return startRow(photo, targetList, row);
				}
			} finally {
				// index is advanced in finally so it counts every photo placed in this row,
				// including the photo that starts a row.
				row.index++;
			}
		} else {
			try {
				// Scales to rowHeight while keeping the aspect. For example, a 600 by 400 medium
				// size with rowHeight 432 gets width 648.
				float ratio = rowHeight / photo.getMediumSize().getHeight();
				photo.setWidth(row.orientation, ratio * photo.getMediumSize().getWidth());
				photo.setHeight(row.orientation, rowHeight);

				row.pendingPhotos.add(photo);

				float aspectSum = 0;
				Iterator<Photo> iterator = row.pendingPhotos.iterator();
				while (iterator.hasNext()) {
					Photo p = iterator.next();
					aspectSum += p.getWidth(row.orientation, InflikrApp.getScreenSize().x) / p.getHeight(row.orientation, InflikrApp.getScreenSize().x);
				}

				// rowSize / aspectSum is the height the pending photos would need for their widths to
				// sum to rowSize. The row is committed once that drops below ratioLimit. Example:
				// rowSize 1080, rowHeight 432, two 3:2 photos: 1080/1.5 = 720 keeps waiting;
				// 1080/3 = 360 commits. Widths 648+648 are then scaled by 1080/1296 to 540 each,
				// heights to 360.
				if ((aspectSum == 0 ? Float.MAX_VALUE : row.rowSize / aspectSum) < ratioLimit) {
					// Links the pending photos in order, with the first one starting the row, and
					// sums their widths for the scaling below.
					ListIterator<Photo> listIterator = row.pendingPhotos.listIterator();
					Photo first = listIterator.next();
					float rowWidth = first.getWidth(row.orientation, InflikrApp.getScreenSize().x);
					// handle first one...
					startRow(first, targetList, row);

					while (listIterator.hasNext()) {
						Photo next = listIterator.next();
						appendToRow(next, targetList, row);
						rowWidth += next.getWidth(row.orientation, InflikrApp.getScreenSize().x);
					}

					// Scales the row to exactly rowSize, with heights scaled by the same factor so
					// each photo keeps its aspect.
					float scalar = row.rowSize / rowWidth;
					float filledSize = 0;

					for (Photo p : row.pendingPhotos) {
						p.setWidth(row.orientation, scalar * p.getWidth(row.orientation, InflikrApp.getScreenSize().x));
						p.setHeight(row.orientation, scalar * p.getHeight(row.orientation, InflikrApp.getScreenSize().x));
						filledSize += p.getWidth(row.orientation, InflikrApp.getScreenSize().x);
					}

					// Clearing the pending list lets the next photo begin a new row.
					row.pendingPhotos.clear();
				}

			} finally {
				row.index++;
			}

			return true;
		}
	}

	/**
	 * Links the photo to the right of the row's last photo, or of its first photo when this is the
	 * second one, and makes it the new last photo. A row must already have been started, and
	 * targetList is left unchanged.
	 */
	public boolean appendToRow(Photo photo, List<Photo> targetList, PhotoRow row) {
		if (row.lastPhoto != null) {
			row.lastPhoto.setRight(row.orientation, photo);
			photo.setLeft(row.orientation, row.lastPhoto);
			row.lastPhoto.setNext(photo);
			photo.setPrev(row.lastPhoto);
		} else {
			row.firstPhoto.setRight(row.orientation, photo);
			photo.setLeft(row.orientation, row.firstPhoto);
			row.firstPhoto.setNext(photo);
			photo.setPrev(row.firstPhoto);
		}
		row.lastPhoto = photo;

		return true;
	}

	/**
	 * Chains the new row's first photo after the previous row's last photo, or after its lone
	 * first photo. It then clears lastPhoto so the next append links to this photo, and adds the
	 * photo to targetList, so that list holds one photo per row.
	 */
	public boolean startRow(Photo photo, List<Photo> targetList, PhotoRow row) {
		if (row.lastPhoto != null) {
			row.lastPhoto.setNext(photo);
			photo.setPrev(row.lastPhoto);
		} else if (row.firstPhoto != null && photo != null) {
			row.firstPhoto.setNext(photo);
			photo.setPrev(row.firstPhoto);
		}
		row.firstPhoto = photo;
		row.lastPhoto = null;

		targetList.add(photo);
		return true;
	}

	@Override
	public void end() {
		flushRow(portraitRow, getHorizontalList());
		flushRow(landscapeRow, getVerticalList());
	}

	/**
	 * Does the same commit as layoutPhoto but without the width check, so a short final row is
	 * stretched to rowSize. For example, one 648 by 432 photo at rowSize 1080 becomes 1080 by 720;
	 * nothing happens when no photos are pending.
	 */
	public void flushRow(PhotoRow row, List<Photo> targetList) {
		if (row.pendingPhotos.size() > 0) {

			ListIterator<Photo> listIterator = row.pendingPhotos.listIterator();

			// handle first one
			Photo first = listIterator.next();
			float rowWidth = first.getWidth(row.orientation, InflikrApp.getScreenSize().x);
			startRow(first, targetList, row);

			while (listIterator.hasNext()) {
				Photo next = listIterator.next();
				appendToRow(next, targetList, row);
				rowWidth += next.getWidth(row.orientation, InflikrApp.getScreenSize().x);
			}

			float scalar = row.rowSize / rowWidth;
			float filledSize = 0;

			for (Photo p : row.pendingPhotos) {
				p.setWidth(row.orientation, scalar * p.getWidth(row.orientation, InflikrApp.getScreenSize().x));
				p.setHeight(row.orientation, scalar * p.getHeight(row.orientation, InflikrApp.getScreenSize().x));
				filledSize += p.getWidth(row.orientation, InflikrApp.getScreenSize().x);
			}

			row.pendingPhotos.clear();
		}
	}

	@Override
	public int getPage() {
		return page;
	}

	@Override
	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public void setPage(String page) {
		if (page != null && page.length() != 0) {
			this.setPage(Integer.parseInt(page));
		}
	}

	@Override
	public int getPages() {
		return pages;
	}

	@Override
	public void setPages(int pages) {
		this.pages = pages;
	}

	@Override
	public void setPages(String pages) {
		if (pages != null && pages.length() != 0) {
			this.setPages(Integer.parseInt(pages));
		}
	}

	@Override
	public int getPerPage() {
		return perPage;
	}

	@Override
	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	@Override
	public void setPerPage(String perPage) {
		if (perPage != null && perPage.length() != 0) {
			this.setPerPage(Integer.parseInt(perPage));
		}
	}

	@Override
	public int getTotal() {
		return total;
	}

	@Override
	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public void setTotal(String total) {
		if (total != null && total.length() != 0) {
			this.setTotal(Integer.parseInt(total));
		}
	}

	@Override
	public void add(int location, Photo object) {
		insertPhoto(location, object);
	}

	@Override
	public boolean add(Photo object) {
		return addPhoto(object);
	}

	public void insertPhoto(int location, Photo object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends Photo> collection) {
		if (collection instanceof PhotoList) {
			// already have layout
			((PhotoList) collection).setFlat(true);
			super.addAll(collection);
		}
		for (Photo photo : collection) {
			addPhoto(photo);
		}
		return true;
	}

	@Override
	public boolean addAll(int location, Collection<? extends Photo> collection) {
		throw new UnsupportedOperationException();
	}

	public int getPhotoCount() {
		return getMainList().size();
	}

	public boolean isLayoutReady() {
		return layoutReady;
	}

	private BuddyIconable buddyIconable;

	public void setBuddyIconable(BuddyIconable buddyIconable) {
		this.buddyIconable = buddyIconable;
	}

	/**
	 * The deep flag has no effect here.
	 */
	public BuddyIconable findBuddyIconable(boolean deep) {
		return buddyIconable;
	}

	/**
	 * A flat list hides its buddy icon source, unlike findBuddyIconable.
	 */
	public BuddyIconable getBuddyIconable() {
		return isFlat() ? null : buddyIconable;
	}

	public boolean hasPhotos() {
		// Also counts pending photos of the portrait row, which are not yet in the horizontal list.
		return super.size() != 0 || (portraitRow != null && portraitRow.pendingPhotos.size() != 0);
	}

	public boolean isExhausted() {
		return this.exhausted;
	}

	public void setExhausted(boolean exhausted) {
		this.exhausted = exhausted;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	private long timestamp;

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	// Set on the lists the API client builds for a tracked request.
	private boolean tracked;

	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return this.dirty;
	}

}
