/*
 * Lets the implementer expose its DrawerLayout to callers.
 */
package com.melrator.stream.callback2;

import android.support.v4.widget.DrawerLayout;

public interface DrawerProvider {
    DrawerLayout getDrawerLayout();
}
