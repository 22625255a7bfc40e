package com.melrator.stream.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton whose android:foreground drawable (a pressed highlight) is drawn over the image
 * and follows the button's state.
 */
public class ForegroundImageButton extends ImageButton {

    public ForegroundImageButton(Context context) {
        super(context);
    }

    public ForegroundImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForegroundImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
