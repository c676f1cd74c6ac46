/*
 * Orders photosets for display by the SortOrder given at construction. compare casts both items to
 * BuddyIconable and delegates; the sort order matters only when both are Photosets. A null first
 * item yields -1 even if the second is also null, and a non-null first with a null second yields
 * 1.
 */
package kr.dratelio.load;

import com.googlecode.lantevel.photosets.Photoset;
import com.googlecode.lantevel.util.BuddyIconable;

import java.util.Comparator;

public class PhotosetComparator implements Comparator {
	SortOrder sortOrder;

	@Override
	public int compare(Object p1, Object p2) {
		return this.comparePhotosets((BuddyIconable)p1, (BuddyIconable)p2);
	}

	public PhotosetComparator(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}	
	
	public int comparePhotosets(BuddyIconable p1, BuddyIconable p2) {
		// Stays -1 when p1 is null, including when p2 is null too.
		int result = -1;
		if (p1 != null) {
			if (p2 == null) {
				result = 1;
			} else {
				if (p1 instanceof Photoset && p2 instanceof Photoset) {
					Photoset ps1 = (Photoset)p1;
					Photoset ps2 = (Photoset)p2;
					
					if (sortOrder == SortOrder.Flickr) {
						// Ascending Flickr order by subtraction; for example, orders 3 and 7 give
						// -4, so 3 comes first.
						result = ps1.getFlickrOrder() - ps2.getFlickrOrder();						
					} else if (sortOrder == SortOrder.Alpha) {
						// Names are compared by reference first, so only the same string or two
						// nulls give 0 directly. A null name sorts first, and other names compare
						// case-insensitively by lower-casing.
						if (ps1.getName() == ps2.getName())
							result = 0;
						else if (ps1.getName() == null)
							result = -1;
						else if (ps2.getName() == null)
							result = 1;
						else
							result = ps1.getName().toLowerCase().compareTo(ps2.getName().toLowerCase());
					} else if (sortOrder == SortOrder.LastUpdated) {
						// Most recently updated first, since the final compareTo swaps its
						// operands; a null date sorts last.
						if (ps1.getDateUpdated() == ps2.getDateUpdated())
							result = 0;						
						else if (ps1.getDateUpdated() == null)
							result = 1;
						else if (ps2.getDateUpdated() == null)
							result = -1;
						else
							result = ps2.getDateUpdated().compareTo(ps1.getDateUpdated());
					} else if (sortOrder == SortOrder.Oldest) {
						// Oldest creation date first, with null dates sorting first.
						if (ps1.getDateCreated() == ps2.getDateCreated())
							result = 0;	
						else if (ps1.getDateCreated() == null)
							result = -1;
						else if (ps2.getDateCreated() == null)
							result = 1;
						else
							result = ps1.getDateCreated().compareTo(ps2.getDateCreated());
					} else if (sortOrder == SortOrder.MostRecent) {
						// Newest creation date first, with null dates sorting last.
						if (ps1.getDateCreated() == ps2.getDateCreated())
							result = 0;
						else if (ps1.getDateCreated() == null)
							result = 1;										
						else if (ps2.getDateCreated() == null)
							result = -1;
						else
							result = ps2.getDateCreated().compareTo(ps1.getDateCreated());
					} else if (sortOrder == SortOrder.ItemCount) {
						// Descending photo count; for example, counts 20 and 5 give -15, so the
						// set with 20 comes first.
						result = ps2.getPhotoCount() - ps1.getPhotoCount();
					} else {
						// A null sort order reaches here and always yields 1.
						result = 1;
					}				
				} else {
					// Any pair where either item is not a Photoset compares as equal.
					result = 0;
				}
			}
		}
		return result;
	}
}
