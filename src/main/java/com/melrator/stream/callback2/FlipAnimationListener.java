/*
 * Drives a two-sided flip from a ValueAnimator's fraction. During the first half it rotates the
 * front view from 0 to -90 degrees and shrinks it. During the second half it rotates the back view
 * from 90 degrees down to 0 and grows it back. Visibility swaps once, when the fraction crosses
 * 0.5, and the flipped flag records which side is showing.
 */
package com.melrator.stream.callback2;

import android.animation.ValueAnimator;
import android.view.View;

public class FlipAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    private final View frontView;
    private final View backView;

    private boolean flipped;

    public FlipAnimationListener(View frontView, View backView) {
        this.frontView = frontView;
        this.backView = backView;
        // The back starts hidden, so only the front shows before the first update.
        this.backView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float value = animation.getAnimatedFraction();
        // This parabola has its minimum at mid-animation: fraction 0 or 1 gives 0.625 + 1.5 * 0.25
        // = 1.0, and fraction 0.5 gives 0.625.
        final float scaleValue = 0.625f + (1.5f * (value - 0.5f) * (value - 0.5f));

        if (value <= 0.5f) {
            frontView.setRotationX(-180 * value);
            frontView.setScaleX(scaleValue);
            frontView.setScaleY(scaleValue);
            // Visibility is touched only when the side changes, not on every frame.
            if (flipped) {
                setFlipped(false);
            }
        } else {
            backView.setRotationX(180 * (1.0f - value));
            backView.setScaleX(scaleValue);
            backView.setScaleY(scaleValue);
            if (! flipped) {
                setFlipped(true);
            }
        }
    }

    private void setFlipped(boolean flipped) {
        this.flipped = flipped;
        frontView.setVisibility(flipped ? View.GONE : View.VISIBLE);
        backView.setVisibility(flipped ? View.VISIBLE : View.GONE);
    }
}
