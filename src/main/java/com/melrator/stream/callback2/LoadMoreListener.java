/*
 * Declares one callback carrying whether the list is at its bottom.
 */
package com.melrator.stream.callback2;

public interface LoadMoreListener {
    void onAtBottomChanged(boolean atBottom);
}
