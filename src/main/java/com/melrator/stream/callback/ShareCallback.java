/*
 * Declares one notification that hands a ShareMessage to the implementer.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.ShareMessage;

public interface ShareCallback {
    void onShare(ShareMessage shareMessage);
}
