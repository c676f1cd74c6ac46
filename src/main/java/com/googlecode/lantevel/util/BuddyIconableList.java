/*
 * A list of search results holding BuddyIconable items. getGroupsArray copies the items into a
 * Group-typed array, and add passes straight through to the parent list.
 */
package com.googlecode.lantevel.util;

import com.googlecode.lantevel.SearchResultList;
import com.googlecode.lantevel.groups.Group;

public class BuddyIconableList extends SearchResultList<BuddyIconable> 
{
	private static final long serialVersionUID = 3344960036515265775L;

	public BuddyIconable[] getGroupsArray() 
	{
		return toArray(new Group[this.size()]);
	}

	@Override
	public boolean add(BuddyIconable object) 
	{
		return super.add(object);
	}
}
