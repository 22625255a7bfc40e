/*
 * Draws one outlined circle per adapter page and a filled circle at the current position.
 * setViewPager registers the view as the pager's page-change listener. The callbacks store
 * currentPage and pageOffset and invalidate, and onDraw turns those two values into an x position.
 * With no pager or no adapter the count is 0, so onMeasure asks for padding only and onDraw draws
 * nothing.
 */
package com.melrator.stream.Tour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of the pager, the current page's filled. With snap on, the filled circle
 * jumps when a page is selected; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private boolean snap;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels: at density 2 the radius is 8 px and the outline stroke
        // 2 px.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setStrokeWidth(radius / 4);
        pagePaint.setColor(Color.LTGRAY);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each page gets a slot four radii wide, so 5 pages at radius 8 ask for 160 px plus
        // padding. Three radii of height leave room for the stroke.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 4 * radius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float spacing = 4 * radius;
        // Centres the row and puts the first centre half a slot in: width 200, 5 pages and spacing
        // 32 give (200 - 160) / 2 + 16 = 36, then centres at 36, 68, 100, 132 and 164.
        float left = (getWidth() - count * spacing) / 2 + spacing / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, pagePaint);
        }
        // Without snap the fill slides between circles: page 1 with offset 0.5 gives position 1.5,
        // so the centre is 36 + 1.5 * 32 = 84.
        float position = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + position * spacing, cy, radius, fillPaint);
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // In snap mode scroll progress is ignored, so the fill moves only when onPageSelected
        // reports a page.
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
