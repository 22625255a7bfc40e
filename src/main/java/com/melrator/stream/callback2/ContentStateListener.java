/*
 * Declares two parameterless notifications, one for content being shown and one for it being
 * hidden.
 */
package com.melrator.stream.callback2;

public interface ContentStateListener {

    void onContentShown();
    void onContentHidden();
}
