/*
 * Animates a view inside a RelativeLayout by rewriting its layout height or width on each frame
 * and requesting a new layout. The constructor captures the current size, resets the chosen
 * dimension and makes the view visible. applyTransformation then scales the captured size by the
 * interpolated time. Types 0 and 3 grow from zero, while types 1 and 2 shrink toward zero and end
 * by hiding the view.
 */
package com.melrator.stream.Views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ResizeAnimation extends Animation {

    private RelativeLayout.LayoutParams layoutParams;
    private View target;
    private int startHeight;
    private int startWidth;
    private int animationType;

    public ResizeAnimation(View v, int duration, int animationType) {
        setDuration(duration);
        target = v;
        // These sizes are read at construction, and a view that has not been laid out yet reports
        // zero. The setters let callers replace them before the animation starts.
        startHeight = target.getHeight();
        startWidth = target.getWidth();
        layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        this.animationType = animationType;

        if (this.animationType == 0) {
            layoutParams.height = 0;
        } else if (this.animationType == 1) {
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else if (this.animationType == 3) {
            layoutParams.width = 0;
        } else if (this.animationType == 2) {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        v.setVisibility(View.VISIBLE);
    }

    public void setStartHeight(int startHeight) {
        this.startHeight = startHeight;
    }

    public void setStartWidth(int startWidth) {
        this.startWidth = startWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1f) {
            if (animationType == 0) {
                // Example for type 0 with startHeight 400: at time 0.25 the height is 100, and at
                // 0.5 it is 200.
                layoutParams.height = (int) (startHeight * interpolatedTime);
            } else if (animationType == 1) {
                layoutParams.height = (int) (startHeight * (1 - interpolatedTime));
            } else if (animationType == 3) {
                layoutParams.width = (int) (startWidth * interpolatedTime);
            } else if (animationType == 2) {
                layoutParams.width = (int) (startWidth * (1 - interpolatedTime));
            }
            target.requestLayout();
        } else {
            // On the final frame, a growing height switches to MATCH_PARENT, while a growing width
            // returns to the captured start width.
            if (animationType == 0) {
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                target.requestLayout();
            } else if (animationType == 1) {
                target.setVisibility(View.GONE);
            } else if (animationType == 3) {
                layoutParams.width = startWidth;
                target.requestLayout();
            } else if (animationType == 2) {
                target.setVisibility(View.GONE);
            }
        }
    }
}
