package com.melrator.stream.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.p;

import com.melrator.stream.Main.LeaderboardFragment;
import com.melrator.stream.Main.ReelListFragment;
import com.melrator.stream.Main.StreamListFragment;

public class MainPagerAdapter extends p {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 to 2 each build a new fragment. Any other position leaves the result null.
     */
    @Override
    public Fragment a(int position) {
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
    public int b() {
        return 3;
    }

    /**
     * Every position gets an empty string.
     */
    @Override
    public CharSequence c(int position) {
        return "";
    }
}
