/*
 * Looks up seven views in the source by resource id and stores each, cast to its widget type, in
 * the matching field of a MainFragment. bind also puts a debouncing click listener on the fab view
 * that calls the fragment's fabOnClick. unbind sets the same seven fields back to null.
 */
package com.melrator.stream.Main;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class MainFragment$$ViewBinder<T extends MainFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;

        // The quoted description names the field, and the method where there is one, in the error
        // raised when the id is missing from the layout or the view is not of the cast type. Every
        // pair below follows this look-up-then-cast pattern.
        view = (View) finder.findRequiredView(source, R.id.main_content, "field 'coordinatorLayout'");
        target.coordinatorLayout = (CoordinatorLayout) finder.castView(view, R.id.main_content, "field 'coordinatorLayout'");

        view = (View) finder.findRequiredView(source, R.id.appbar, "field 'appBarLayout'");
        target.appBarLayout = (AppBarLayout) finder.castView(view, R.id.appbar, "field 'appBarLayout'");

        view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
        target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");

        view = (View) finder.findRequiredView(source, R.id.fab, "field 'fab' and method 'fabOnClick'");
        target.fab = (FloatingActionButton) finder.castView(view, R.id.fab, "field 'fab'");
        // The listener goes on the same view object that was just cast into fab.
        // DebouncingOnClickListener filters out rapid repeat clicks, so a double tap does not call
        // fabOnClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.fabOnClick();
            }
        });

        view = (View) finder.findRequiredView(source, R.id.container, "field 'viewPager'");
        target.viewPager = (ViewPager) finder.castView(view, R.id.container, "field 'viewPager'");

        view = (View) finder.findRequiredView(source, R.id.sliding_tabs, "field 'tabLayout'");
        target.tabLayout = (TabLayout) finder.castView(view, R.id.sliding_tabs, "field 'tabLayout'");

        view = (View) finder.findRequiredView(source, R.id.spinner_nav, "field 'spinner'");
        target.spinner = (Spinner) finder.castView(view, R.id.spinner_nav, "field 'spinner'");
    }

    @Override
    public void unbind(T target) {
        target.coordinatorLayout = null;
        target.appBarLayout = null;
        target.toolbar = null;
        target.fab = null;
        target.viewPager = null;
        target.tabLayout = null;
        target.spinner = null;
    }
}
