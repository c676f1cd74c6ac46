// Stand-in for the photo-service client library: a page of photos with the service's paging numbers.
package com.googlecode.lantevel;

import com.googlecode.lantevel.photos.Photo;

/** Bound to Photo so that the app's PhotoList, a List<Photo> implementing it raw, has the same add(Photo). */
public interface PagedList<T extends Photo> {
    boolean add(T object);

    int getPage();

    void setPage(int page);

    void setPage(String page);

    int getPages();

    void setPages(int pages);

    void setPages(String pages);

    int getPerPage();

    void setPerPage(int perPage);

    void setPerPage(String perPage);

    int getTotal();

    void setTotal(int total);

    void setTotal(String total);
}
