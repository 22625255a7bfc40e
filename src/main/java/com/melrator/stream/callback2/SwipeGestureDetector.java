/*
 * Turns a fling into one of four swipe directions, using the angle from its start point to its end
 * point. It then passes that direction to onSwipe, which subclasses can override. The default
 * onSwipe only logs the direction and returns false, leaving the fling unconsumed.
 */
package com.melrator.stream.callback2;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public enum SwipeDirection {
        up,
        down,
        left,
        right;

        public static SwipeDirection fromAngle(double angle) {
            // Ranges are half-open, so exactly 45 is up, 225 is down and 315 is right. Anything
            // unmatched, from 135 up to 225, falls through to left.
            if(isInRange(angle, 45, 135)) {
                return up;
            }
            else if(isInRange(angle, 0,45) || isInRange(angle, 315, 360)) {
                return right;
            }
            else if(isInRange(angle, 225, 315)) {
                return down;
            }
            else {
                return left;
            }
        }

        private static boolean isInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float x1 = e1.getX();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float y2 = e2.getY();

        SwipeDirection direction = getSwipeDirection(x1, y1, x2, y2);
        return onSwipe(direction);
    }

    public boolean onSwipe(SwipeDirection direction) {
        Log.v("direction", direction.name());
        return false;
    }

    public SwipeDirection getSwipeDirection(float x1, float y1, float x2, float y2) {
        double angle = calculateAngle(x1, y1, x2, y2);
        return SwipeDirection.fromAngle(angle);
    }

    public double calculateAngle(float x1, float y1, float x2, float y2) {
        // Screen y grows downward, so y1 - y2 turns it to math orientation. Adding PI, then 180
        // degrees, then taking mod 360 gives 0 to 360, with 0 pointing right. A fling straight up
        // gives PI/2 + PI = 270, and (270 + 180) % 360 = 90, which is up.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }
}
