// Stand-in for FloatingExpandableActionButton (com.tylerjroach.floatingexpandableactionbutton)
// written for this project (called members only).
package com.tylerjroach.floatingexpandableactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/** A column of the floating action buttons it holds, kept to the end side. */
public class FloatingActionsMenu extends LinearLayout {

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }
}
