/*
 * Pairs one activity event with its item so entries sort by the event's date added, and holds a
 * bitmap that the stream manager may attach later.
 */
package kr.dratelio.layout2;

import android.graphics.Bitmap;

import com.googlecode.lantevel.activity.Event;
import com.googlecode.lantevel.activity.Item;

public class ActivityEntry implements Comparable {

	private Event event;

	private Item item;

	@Override
	public int compareTo(Object another) {
		return compareByDate((ActivityEntry) another);
	}

	public ActivityEntry(Event event, Item item) {
		this.event = event;
		this.item = item;
	}

	public Event getEvent() {
		return event;
	}

	/**
	 * Earlier dates sort first, so Collections.sort puts entries oldest to newest.
	 */
	public int compareByDate(ActivityEntry another) {
		return event.getDateadded().compareTo(another.event.getDateadded());
	}

	private Bitmap bitmap;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
