// Stand-in for the photo-service client library: a plain list that is one page of results (users, groups, sets...).
package com.googlecode.lantevel;

import java.util.ArrayList;

public class SearchResultList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;
    private int page;
    private int pages;
    private int perPage;
    private int total;

    private static int parse(String value, int current) {
        return value == null || value.length() == 0 ? current : Integer.parseInt(value);
    }

    public int getPage() { return page; }

    public void setPage(int page) { this.page = page; }

    public void setPage(String page) { this.page = parse(page, this.page); }

    public int getPages() { return pages; }

    public void setPages(int pages) { this.pages = pages; }

    public void setPages(String pages) { this.pages = parse(pages, this.pages); }

    public int getPerPage() { return perPage; }

    public void setPerPage(int perPage) { this.perPage = perPage; }

    public void setPerPage(String perPage) { this.perPage = parse(perPage, this.perPage); }

    public int getTotal() { return total; }

    public void setTotal(int total) { this.total = total; }

    public void setTotal(String total) { this.total = parse(total, this.total); }
}
