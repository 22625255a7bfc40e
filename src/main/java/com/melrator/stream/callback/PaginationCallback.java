/*
 * Contract used by a paging scroll listener: four event notifications, plus hasMore and isLoading
 * queries that decide whether a load may start.
 */
package com.melrator.stream.callback;

public interface PaginationCallback {
    void onRefreshing(boolean refreshing);
    void onScrollOffset(int offset);
    void onAtTopChanged(boolean atTop);
    void onLoadMore();
    boolean hasMore();
    boolean isLoading();
}
