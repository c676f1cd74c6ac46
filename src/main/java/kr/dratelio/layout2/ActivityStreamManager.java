/*
 * Keeps one shared list of activity entries and picks out the ones the caller has not yet been
 * told about. collectNewEntries walks every event of every item, skips events not after the latest
 * date already stored, and stores the rest. Of those, events newer than the caller's last-notified
 * time are also returned, and photo items get a small thumbnail downloaded before the entry is
 * returned. The stored list and the latest stored date last across calls, so passing the same
 * items again adds nothing.
 */
package kr.dratelio.layout2;

import android.util.Log;

import com.googlecode.lantevel.activity.Event;
import com.googlecode.lantevel.activity.Item;
import com.googlecode.lantevel.activity.ItemList;
import com.googlecode.lantevel.photos.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kr.dratelio.InflikrApp;
import kr.dratelio.download.ImageDownloader;
import kr.dratelio.download.ImageQuality;
import kr.dratelio.download.ImageRequest2;
import kr.dratelio.download.ImageSize;
import kr.dratelio.view.LoadResult;

public class ActivityStreamManager {

	/**
	 * Created when the class loads, so every caller shares one stored list and one latest date.
	 */
	private static ActivityStreamManager instance = new ActivityStreamManager();

	private final List<ActivityEntry> storedEntries = new ArrayList<ActivityEntry>();
	private Date lastStoredDate = null;

	public static ActivityStreamManager getInstance() {
		return instance;
	}

	public List<ActivityEntry> collectNewEntries(ItemList items, long lastNotifiedDate) {
		// The field is only updated after the loop, so every event in this call is filtered
		// against the date from the previous call.
		Date updatedLastStoredDate = lastStoredDate;
		final List<ActivityEntry> newEntries = new LinkedList<ActivityEntry>();

		boolean added = false;

		for (Item item : items) {
			Log.i("InflikrActivityStream", "Checking " + item.getType() + " " + item.getTitle() + " " + item.getEvents().size() + " event(s)");
			for (Event event : item.getEvents()) {
				// Do not add events which are not newer than events
				// stored.
				if (lastStoredDate != null && !event.getDateadded().after(lastStoredDate))
					continue;
				
				ActivityEntry entry = new ActivityEntry(event, item);
				
				// lastNotifiedDate is in epoch milliseconds. An event at exactly that time counts
				// as old but is still stored below, so later calls skip it.
				if (event.getDateadded().getTime() > lastNotifiedDate) {
					if ("photo".equals(item.getType())) {
						// The downloader reports failure through this holder instead of throwing.
						// After an error the entry has no bitmap but is still returned and stored.
						ThreadLocal<Throwable> exception = new ThreadLocal<Throwable>();
						Photo bitmapPhoto = new Photo();
						bitmapPhoto.setId(item.getId());
						bitmapPhoto.setServer(item.getServer());
						bitmapPhoto.setFarm(item.getFarm());
						bitmapPhoto.setSecret(item.getSecret());
						LoadResult icon = ImageDownloader.loadImage(ImageRequest2.forPhoto(bitmapPhoto,
								ImageSize.Small, ImageQuality.Greater), exception);
						if (exception.get() != null) {
							InflikrApp.reportError(exception.get());
						} else if (icon != null) {
							entry.setBitmap(icon.getBitmap());
						} else {
							Log.i("InflikrActivityStream", "No bitmap for " + item.getId());
						}
					}
					Log.i("InflikrActivityStream", " - new: " + item.getId() + " " + event.getUsername() + " " + event.getType() + " " + event.getValue() + " "
							+ event.getDateadded() + " vs " + new Date(lastNotifiedDate));
					newEntries.add(entry);
				} else {
					Log.i("InflikrActivityStream", " - old: " + item.getId() + " " + event.getUsername() + " " + event.getType() + " " + event.getValue() + " "
							+ event.getDateadded() + " vs " + new Date(lastNotifiedDate));
				}

				storedEntries.add(entry);
				added = true;
				// Keeps the maximum date. For example, events dated 10:00, 12:00 and 11:00 leave
				// 12:00, so the next call skips anything at or before 12:00.
				if (updatedLastStoredDate == null || (updatedLastStoredDate != null && updatedLastStoredDate.before(entry.getEvent().getDateadded()))) {
					updatedLastStoredDate = entry.getEvent().getDateadded();
				}
			}
		}

		lastStoredDate = updatedLastStoredDate;
		Log.i("InflikrActivityStream", storedEntries.size() + " event(s) stored (last stored from " + lastStoredDate + ", last notified " + new Date(lastNotifiedDate) + ")");
		// Both lists end up oldest first. Sorting is skipped when this call stored nothing.
		if (added) {
			Collections.sort(storedEntries);
			Collections.sort(newEntries);
		}
		return newEntries;
	}
	
}
