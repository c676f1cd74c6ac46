// Stand-in for the photo-service client library: a page of activity items.
package com.googlecode.lantevel.activity;

import com.googlecode.lantevel.SearchResultList;

public class ItemList extends SearchResultList<Item> {
    private static final long serialVersionUID = 1L;
}
