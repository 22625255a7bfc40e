/*
 * Draws a horizontal divider drawable under each visible RecyclerView child, spanning the list
 * between its left and right padding. Because it draws in onDrawOver, the line is painted on top
 * of the item views, and no space is reserved for it through item offsets.
 */
package com.melrator.stream.Views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melrator.stream.R;

public class InsetDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public InsetDividerDecoration(Resources resources) {
        divider = resources.getDrawable(R.drawable.listview_inset_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starting below the bottom margin keeps the line out of the child's own margin area.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
