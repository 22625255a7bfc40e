package com.melrator.stream.callback2;

import android.support.design.widget.AppBarLayout;

/**
 * Exposes the AppBarLayout and receives its vertical offset and expanded scroll range.
 */
public interface AppBarProvider {
    AppBarLayout getAppBarLayout();
    void onAppBarOffset(int verticalOffset);
    void onAppBarExpanded(int scrollRange);
}
