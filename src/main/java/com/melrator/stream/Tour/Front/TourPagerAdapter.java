/*
 * Feeds the tour pager one TourPageFragment per localized text. The constructor loads four strings
 * into the static texts array and takes the page count from its length; getItem pairs the text and
 * the drawable at the same index.
 */
package com.melrator.stream.Tour.Front;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melrator.stream.R;

class TourPagerAdapter extends FragmentPagerAdapter {
    /**
     * Static, so each new adapter overwrites it for every instance.
     */
    protected static String[] texts = null;
    protected static String[] labels = null;
    /**
     * Indexed in step with texts, so it needs at least as many entries as texts has.
     */
    protected static final int[] icons = new int[] {
            R.drawable.tour_screen_01,
            R.drawable.tour_screen_02,
            R.drawable.tour_screen_03,
            R.drawable.tour_screen_04
    };

    private int pageCount;
    private Context context;

    public TourPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
        texts = new String[] {
            context.getResources().getString(R.string.tour_front_content_1),
            context.getResources().getString(R.string.tour_front_content_2),
            context.getResources().getString(R.string.tour_front_content_3),
            context.getResources().getString(R.string.tour_front_content_4)
        };

        this.pageCount = texts.length;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount limits positions to 0..pageCount-1, so the modulo leaves them unchanged; a
        // position of 5 would wrap to index 1.
        return TourPageFragment.newInstance(texts[position % pageCount], icons[position % pageCount]);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
