/*
 * Hosts a three-page pager for streams, reels and users under a toolbar, a tab strip, a filter
 * spinner and a floating action button, and keeps them in step. A page change refills the spinner
 * with that page's choices and restores its saved index from AppPreferences. It also fades the
 * pager background between two grays, toggles the fab and dims the unselected tab icons. Spinner
 * picks and tab reselects post refresh events on the Otto bus. The host must be both an
 * AppCompatActivity and a MainActivity, which supplies the drawer layout. Bus registration lasts
 * from onResume to onPause, and streamCount survives recreation in the saved-instance bundle.
 */
package com.melrator.stream.Main;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrator.stream.Adapter.MainPagerAdapter;
import com.melrator.stream.Bus.Otto.Events.RefreshClipsListEvent;
import com.melrator.stream.Bus.Otto.Events.RefreshStreamListEvent;
import com.melrator.stream.Bus.Otto.Events.RefreshUsersListEvent;
import com.melrator.stream.Bus.Otto.Events.SnackbarEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Event.EventDialogFragment;
import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Model.Event;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.callback2.AppBarProvider;
import com.melrator.stream.callback2.DrawerProvider;
import com.squareup.otto.Subscribe;

public class MainFragment extends TrackingFragment implements AppBarProvider {

    /**
     * These fields are filled by MainFragment$$ViewBinder during ButterKnife.bind and need package
     * visibility so it can assign them.
     */
    @Bind(R.id.main_content) CoordinatorLayout coordinatorLayout;
    @Bind(R.id.appbar) AppBarLayout appBarLayout;
    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.fab) FloatingActionButton fab;
    @Bind(R.id.container) ViewPager viewPager;
    @Bind(R.id.sliding_tabs) TabLayout tabLayout;
    @Bind(R.id.spinner_nav) Spinner spinner;
    private MainPagerAdapter pagerAdapter;
    private ValueAnimator colorAnimator;
    private Snackbar snackbar;
    /**
     * Pager page indexes. tabIcons and tabTitles follow the same order.
     */
    private final int tabStream = 0, tabClip = 1, tabUsers = 2;
    /**
     * currentTab holds the last page reported by onPageSelected. streamCount is the latest value
     * given to onStreamCountChanged and is shown in the first stream spinner entry.
     */
    private int currentTab = 0, streamCount = 0;
    /**
     * The last play time set on colorAnimator, from 0 to 100 ms. It is kept so the animator is
     * only seeked when the level changes.
     */
    long animationTime = 0;
    private String[] streamChoices, userChoices, reelChoices;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * The host activity seen as a DrawerProvider. It is set in onAttach and cleared in onDetach.
     */
    private DrawerProvider mainActivity;
    private int[] tabIcons = {
            R.drawable.ic_stream_tab_36dp,
            R.drawable.ic_clip_tab_36dp,
            R.drawable.ic_people_white_36dp
    };

    /**
     * Each title starts with a space. setupTabs applies titles to the tabs only in landscape.
     */
    private String[] tabTitles = {" Stre.ams", " Reels", " Users"};
    AppCompatActivity activity;
    ActionBarDrawerToggle drawerToggle;

    @OnClick(R.id.fab)
    void fabOnClick() {
        // Logged-out users get the login/signup dialog instead. Logged-in users open
        // CaptureActivity, with the extra screen=reel only on the reels tab; any other tab starts
        // a plain capture.
        if(!AppPreferences.isUserLoggedIn()) {
            LoginSignupDialogFragment.newInstance().show(getFragmentManager(), LoginSignupDialogFragment.class.getName());
        } else {
            if(tabLayout.getSelectedTabPosition() == tabClip) {
                Intent clipIntent = new Intent(activity, CaptureActivity.class);
                clipIntent.putExtra("screen", "reel");
                startActivity(clipIntent);
            } else {
                Intent streamIntent = new Intent(activity, CaptureActivity.class);
                startActivity(streamIntent);
            }
        }
    }

    public MainFragment() {
        // Required empty public constructor
    }

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    /* Lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the count here, before the view exists, lets onResume show it in the spinner
        // again.
        if(savedInstanceState != null) {
            streamCount = savedInstanceState.getInt("streamCount", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Binding must come before any view field is used. activity is already set, because
        // onAttach runs before onCreateView.
        ButterKnife.bind(this, rootView);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        // Color Animator for Pager
        Integer colorFrom = ContextCompat.getColor(activity, R.color.materialLightGrayBG);
        Integer colorTo = ContextCompat.getColor(activity, R.color.materialDarkGrayBG);
        // The animator is never started. onPageScrolled seeks it with setCurrentPlayTime, so play
        // time 0 of the 100 ms duration gives the light gray and 100 gives the dark gray.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimator.setDuration(100);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                viewPager.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });

        // The toggle links the host's drawer to the toolbar's navigation button. syncState makes
        // the button match the drawer's open state.
        drawerToggle = new ActionBarDrawerToggle(activity, mainActivity.getDrawerLayout(), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mainActivity.getDrawerLayout().setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 pages on each side keeps all three pages alive instead of rebuilding them
        // on swipe.
        viewPager.setOffscreenPageLimit(3);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // This listener takes the place of the one set by setupWithViewPager, so onTabSelected
        // moves the pager itself.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab of the page already shown posts that page's refresh event. The
                // currentTab check requires that onPageSelected has already recorded that page.
                if(tab.getPosition() == tabStream && currentTab == 0)
                    OttoBusProvider.getInstance().post(new RefreshStreamListEvent(true));
                else if(tab.getPosition() == tabClip && currentTab == 1)
                    OttoBusProvider.getInstance().post(new RefreshClipsListEvent());
                else if(tab.getPosition() == tabUsers && currentTab == 2)
                    OttoBusProvider.getInstance().post(new RefreshUsersListEvent());
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                hideKeyboard();
                // Worked example: swiping from page 0 toward page 1 at offset 0.37 gives level 37.
                // Any position above 0 means the left page is page 1 or later, so the level is
                // pinned at 100 and the background stays dark.
                long newLevel = (long)(positionOffset*100.0);
                if(position > 0) newLevel = 100;
                // onPageScrolled fires on every scroll frame, so equal levels are skipped to avoid
                // repeated seeks.
                if(animationTime != newLevel) {
                    animationTime = newLevel;
                    colorAnimator.setCurrentPlayTime(animationTime);
                }
            }

            @Override
            public void onPageSelected(int position) {

                currentTab = position;

                // loadTabChoices only appends, so without this clear the new page's choices would
                // follow the previous page's entries.
                spinnerAdapter.clear();
                // Each page reopens on the filter last saved for it. The resulting onItemSelected
                // sees the same index as the saved one and does nothing.
                loadTabChoices(position, AppPreferences.getSpinnerIndex(position), false);

                // Only the stream page shows a count, so the count is put back into its freshly
                // loaded first choice.
                if(position == 0) {
                    onStreamCountChanged(streamCount);
                }
                if(position == 2) {
                    fab.hide();
                } else {
                    if(!fab.isShown()) {
                        fab.show();
                    }
                }
                if(position == tabStream) {
                    OttoBusProvider.getInstance().post(new RefreshStreamListEvent());
                }
                // The selected tab's icon is fully opaque (255) and the others are dimmed to 180.
                for(int i=0; i<3; i++) {
                    if(position == i) {
                        tabLayout.getTabAt(i).getIcon().setAlpha(255);
                    } else {
                        tabLayout.getTabAt(i).getIcon().setAlpha(180);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setupTabs();

        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // The first choices come from the pager's current page, which need not be 0 when the view
        // is rebuilt.
        loadTabChoices(viewPager.getCurrentItem(), AppPreferences.getSpinnerIndex(viewPager.getCurrentItem()), false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int viewPagerItem = viewPager.getCurrentItem();
                // oldPosition is the saved filter for the visible page. An equal index, as after
                // setSelection in loadTabChoices, causes no action.
                int oldPosition = AppPreferences.getSpinnerIndex(viewPagerItem);

                if(oldPosition != i) {
                    // Logged out, only the first filter is allowed on the streams and reels pages,
                    // while the users page allows any. Resetting to 0 without saving leaves the
                    // stored index as it was.
                    if(!AppPreferences.isUserLoggedIn() && i != 0 && viewPager.getCurrentItem() != 2) {
                        spinner.setSelection(0, false);
                        LoginSignupDialogFragment.newInstance().show(getFragmentManager(), LoginSignupDialogFragment.class.getName());
                    } else {
                        // The new index is stored before the page's refresh event is posted. The
                        // stream event is built with true, as on tab reselect.
                        AppPreferences.saveSpinnerIndex(viewPagerItem, i);

                        if(viewPagerItem == 0)
                            OttoBusProvider.getInstance().post(new RefreshStreamListEvent(true));

                        else if(viewPagerItem == 1)
                            OttoBusProvider.getInstance().post(new RefreshClipsListEvent());

                        else if(viewPagerItem == 2)
                            OttoBusProvider.getInstance().post(new RefreshUsersListEvent());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts must succeed. Any other context gets a ClassCastException that names it.
        try {
            activity = (AppCompatActivity) context;
            mainActivity = (MainActivity) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AppCompatActivity and MainActivity");
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus callbacks such as snackbarEvent and receiveEvent only arrive between this call and
        // onPause.
        OttoBusProvider.register(this);

        // Update streams count in spinner
        onStreamCountChanged(streamCount);

        // Checked into event
        if(AppPreferences.isInEvent()) {
            // The check-in snackbar appears on every resume while AppPreferences reports the user
            // is in an event. The Info action is left off in landscape.
            snackbar = Snackbar.make(coordinatorLayout, "Checked in at event!", Snackbar.LENGTH_LONG);
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                snackbar.setAction("Info", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventDialogFragment.newInstance().show(activity.getSupportFragmentManager(), EventDialogFragment.class.getName());
                    }
                });
            }
            snackbar.show();

            // The event dialog also opens on its own when AppPreferences allows it.
            if(AppPreferences.shouldShowEvent()) {
                EventDialogFragment.newInstance().show(activity.getSupportFragmentManager(), EventDialogFragment.class.getName());
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("streamCount", streamCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
        // The snackbar is dismissed and dropped so it is not left showing once the fragment is
        // paused.
        if(snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The drawer listener is removed before the activity references are dropped, so the drawer
        // stops calling this fragment's toggle.
        mainActivity.getDrawerLayout().setDrawerListener(null);
        drawerToggle = null;
        mainActivity = null;
        activity = null;
    }

    /* Events */
    @Subscribe
    public void snackbarEvent(SnackbarEvent snackbarEvent) {
        // Messages are ignored unless the fragment is visible. A snackbar already showing is
        // dismissed before the new one takes its place.
        if(isVisible()) {
            if(snackbar != null) {
                snackbar.dismiss();
            }
            snackbar = Snackbar.make(coordinatorLayout, snackbarEvent.getMessage(), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Subscribe
    public void receiveEvent(Event event) {
        if(isVisible()) {
            // A posted Event repeats the check-in snackbar from onResume, but only while the
            // fragment is visible.
            snackbar = Snackbar.make(coordinatorLayout, "Checked in at event!", Snackbar.LENGTH_LONG);
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                snackbar.setAction("Info", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventDialogFragment.newInstance().show(activity.getSupportFragmentManager(), EventDialogFragment.class.getName());
                    }
                });
            }
            snackbar.show();
        }

        // The dialog check is separate from the snackbar block and needs visibility as well.
        if(AppPreferences.shouldShowEvent() && isVisible()) {
            EventDialogFragment.newInstance().show(activity.getSupportFragmentManager(), EventDialogFragment.class.getName());
        }
    }

    private void setupTabs() {
        // Expects exactly three tabs, one for each pager page, as created by setupWithViewPager.
        for(int i=0; i<3; i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
            if(currentTab == i) {
                tabLayout.getTabAt(i).getIcon().setAlpha(255);
            } else {
                tabLayout.getTabAt(i).getIcon().setAlpha(180);
            }
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                tabLayout.getTabAt(i).setText(tabTitles[i]);
        }
        // When the view is rebuilt while currentTab already points past the first page, the
        // background jumps straight to the dark end instead of waiting for a scroll.
        if(currentTab > 0) {
            animationTime = 100;
            colorAnimator.setCurrentPlayTime(animationTime);
        }
    }

    /* Callback2s */
    @Override
    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    @Override
    public void onStreamCountChanged(int count) {
        streamCount = count;
        // viewPager is null until onCreateView binds it, so earlier calls only store the count.
        if(viewPager != null && viewPager.getCurrentItem() == 0) {
            if(streamCount == 0) {
                if(spinner.getSelectedItem().toString().startsWith("All Stre.ams")) {
                    streamChoices[0] = "All Stre.ams";
                    spinnerAdapter.clear();
                    spinnerAdapter.addAll(streamChoices);
                }
            } else {
                if(spinner.getSelectedItem().toString().startsWith("All Stre.ams")) {
                    String countString = "(" + streamCount + ")";
                    streamChoices[0] = "All Stre.ams " + countString;
                    spinnerAdapter.clear();
                    spinnerAdapter.addAll(streamChoices);
                }
            }
        }
    }

    @Override
    public void resetStreamFilter(int selection) {
        // The selection argument is not used, and the spinner always returns to its first choice.
        // The resulting onItemSelected saves index 0 if it differs from the stored one.
        spinner.setSelection(0, false);
    }

    private void loadTabChoices(int tab, int itemIndex, boolean animate) {

        // Appends the page's string array to spinnerAdapter and keeps it in that page's field;
        // onStreamCountChanged edits streamChoices in place. An index outside 0 to 2 adds nothing,
        // and animate goes straight to setSelection.
        if(tab == tabStream) {
            streamChoices = getResources().getStringArray(R.array.stream_tab_choices);
            spinnerAdapter.addAll(streamChoices);
        } else if(tab == tabClip) {
            reelChoices = getResources().getStringArray(R.array.reel_tab_choices);
            spinnerAdapter.addAll(reelChoices);
        } else if(tab == tabUsers) {
            userChoices = getResources().getStringArray(R.array.leaderboard_tab_choices);
            spinnerAdapter.addAll(userChoices);
        }
        spinner.setSelection(itemIndex, animate);
    }

    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        // Does nothing when no view in the activity has focus. Otherwise it hides the soft
        // keyboard for the focused view's window, on every scroll frame.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
