/*
 * Supplies the three pages of a swipeable main screen: position 0 builds a stream list, 1 a reel
 * list and 2 a leaderboard, each through its fragment's newInstance factory. getCount fixes the
 * page count at 3, and every page title is an empty string.
 */
package com.melrator.stream.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melrator.stream.Main.LeaderboardFragment;
import com.melrator.stream.Main.ReelListFragment;
import com.melrator.stream.Main.StreamListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0–2; getCount keeps the pager from asking for those.
        Fragment fragment = null;

        switch (position) {
            case 0: // Streams
                fragment = StreamListFragment.newInstance();
                break;
            case 1: // Reels
                fragment = ReelListFragment.newInstance();
                break;
            case 2: // Leaderboard
                fragment = LeaderboardFragment.newInstance();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
