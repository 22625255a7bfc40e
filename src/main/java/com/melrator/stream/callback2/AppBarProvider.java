package com.melrator.stream.callback2;

import android.support.design.widget.AppBarLayout;

/**
 * Exposes the AppBarLayout and receives the stream count and stream filter resets.
 */
public interface AppBarProvider {
    AppBarLayout getAppBarLayout();
    void onStreamCountChanged(int count);
    void resetStreamFilter(int selection);
}
