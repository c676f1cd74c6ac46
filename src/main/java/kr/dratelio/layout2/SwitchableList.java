/*
 * Presents a List that forwards reads and removals to one of three backing lists: all photos in
 * added order, or the horizontal or vertical row list chosen by orientation. Subclasses fill those
 * lists through getMainList, getHorizontalList and getVerticalList and implement reset and end.
 * randomize and unrandomize rebuild the layout by resetting, re-adding each element through add,
 * and then calling end. The base add and addAll store nothing, so elements only get in through
 * subclass overrides.
 */
package kr.dratelio.layout2;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import kr.dratelio.cache2.AppLogger;

public abstract class SwitchableList<E> implements List<E> {

	/**
	 * Copy of the main list taken by randomize; it is non-null only while the list is randomized.
	 */
	private ArrayList<E> originalOrder;
	private List<E> allPhotos = new ArrayList<E>();
	private List<E> horizontalList = new ArrayList<E>();
	private List<E> verticalList = new ArrayList<E>();
	/**
	 * Compared by identity with the three lists to tell which view is active.
	 */
	private List<E> activeList = horizontalList; // default to *something*
	protected boolean allowDuplicates;
	/**
	 * Ids of added elements, which subclasses use to reject duplicates unless allowDuplicates is
	 * set.
	 */
	protected final Set<String> seenIds = new HashSet<String>();
	protected int orientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean randomized = false;
	/**
	 * Resets the layout state before the photos are added again.
	 */
	protected abstract void reset();

	/**
	 * Finishes the assignment of the photo layout.
	 */
	public abstract void end();

	/**
	 * Switches between the horizontal and vertical views only when the list is not flat. A flat
	 * list keeps showing all photos but remembers the orientation for a later setFlat(false).
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		if (activeList != allPhotos) {
			this.activeList = (this.orientation == Configuration.ORIENTATION_PORTRAIT ? horizontalList : verticalList);
		}
	}

	public void setFlat(boolean flat) {
		this.activeList = (flat ? allPhotos : (orientation == Configuration.ORIENTATION_PORTRAIT ? horizontalList : verticalList));
	}

	public List<E> getAllPhotos() {
		return allPhotos;
	}

	protected List<E> getMainList() {
		return allPhotos;
	}

	protected List<E> getVerticalList() {
		return verticalList;
	}

	protected List<E> getHorizontalList() {
		return horizontalList;
	}

	public boolean isFlat() {
		return activeList == allPhotos;
	}

	@Override
	public boolean add(E object) {
		return false;
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		return false;
	}

	@Override
	public void clear() {
		allPhotos.clear();
		horizontalList.clear();
		verticalList.clear();
		seenIds.clear();
		if (randomized) {
			originalOrder.clear();
		}
	}

	@Override
	public boolean contains(Object object) {
		return activeList.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return activeList.containsAll(collection);
	}

	@Override
	public boolean equals(Object object) {
		return activeList.equals(object);
	}

	@Override
	public E get(int location) {
		return activeList.get(location);
	}

	@Override
	public int hashCode() {
		return activeList.hashCode();
	}

	@Override
	public int indexOf(Object object) {
		return activeList.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return activeList.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return activeList.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return activeList.lastIndexOf(object);
	}

	@Override
	public ListIterator<E> listIterator() {
		return activeList.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		return activeList.listIterator(location);
	}

	@Override
	public E remove(int location) {
		return activeList.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		return activeList.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return activeList.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return activeList.retainAll(collection);
	}

	@Override
	public E set(int location, E object) {
		return activeList.set(location, object);
	}

	@Override
	public int size() {
		return activeList.size();
	}

	@Override
	public List<E> subList(int start, int end) {
		return activeList.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return activeList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return activeList.toArray(array);
	}

	/**
	 * Shuffles the main list in place and then rebuilds from it: a new empty allPhotos, cleared
	 * row lists and ids, the subclass reset, each element re-added in shuffled order, and end. A
	 * second call does nothing until unrandomize, and each call logs a stack trace at error level.
	 */
	public void randomize() {
		if (!randomized) {
			AppLogger.logError("InflikrSwitchableList", "Randomize", new Throwable());
			originalOrder = new ArrayList<E>(getMainList()); // backup in case unrandomized
			List<E> shuffled = getMainList();
			Collections.shuffle(shuffled);

			// re-add items; a flat view follows allPhotos to its new list
			boolean flat = isFlat();
			allPhotos = new ArrayList<E>();
			setFlat(flat);
			verticalList.clear();
			horizontalList.clear();
			seenIds.clear();
			reset();
			for (E e : shuffled) {
				add(e);
			}
			end();
			randomized = true;
		} else {
			AppLogger.logDebug("InflikrSwitchableList", "Cannot randomize");
		}
	}

	/**
	 * Rebuilds from the copy saved by randomize. This restores the order before shuffling, plus
	 * anything addAll appended while the list was randomized.
	 */
	public void unrandomize() {
		if (randomized) {
			AppLogger.logDebug("InflikrSwitchableList", "Unrandomize");
			boolean flat = isFlat();
			allPhotos = new ArrayList<E>();
			setFlat(flat);
			verticalList.clear();
			horizontalList.clear();
			seenIds.clear();
			reset();
			for (E e : originalOrder) {
				add(e);
			}
			end();
			originalOrder = null;
			randomized = false;
		} else {
			AppLogger.logDebug("InflikrSwitchableList", "Cannot unrandomize");
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		if (randomized) {
			originalOrder.addAll(collection); // shuffle next time
			((SwitchableList) collection).randomize(); // shuffle new items
		}
		return true;
	}

	/**
	 * Indexes the main list whatever view is active, unlike get.
	 */
	public E getPhotoAt(int index) {
		return allPhotos.get(index);
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

}
