/*
 * Orderings PhotosetComparator applies to photosets, each handled by its own branch.
 */
package kr.dratelio.load;

public enum SortOrder {
	Flickr, MostRecent, Oldest, LastUpdated, Alpha, ItemCount
}
