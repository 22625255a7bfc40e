// Stand-in for RotateLayout (com.github.rongi.rotate_layout.layout) written for this project
// (called members only): a frame for its content (the real one also turns the content).
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotateLayout extends FrameLayout {
    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
