// Stand-in for FloatingExpandableActionButton (com.tylerjroach.floatingexpandableactionbutton)
// written for this project (called members only).
package com.tylerjroach.floatingexpandableactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round image button. Its colour tells its states apart: dark grey normal, green selected,
 * darker when pressed, light grey disabled (unless the layout gives it a background).
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{-android.R.attr.state_enabled}, circle("#BDBDBD"));
            states.addState(new int[]{android.R.attr.state_pressed}, circle("#212121"));
            states.addState(new int[]{android.R.attr.state_selected}, circle("#2E7D32"));
            states.addState(new int[]{}, circle("#424242"));
            setBackground(states);
        }
    }

    private static GradientDrawable circle(String color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(color));
        return circle;
    }
}
