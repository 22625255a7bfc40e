/*
 * Fills LicenseFragment's expandableListView with the view whose id is license_list_view when
 * ButterKnife.bind is called on the fragment, and clears it on unbind.
 */
package com.melrator.stream.Settings;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class LicenseFragment$$ViewBinder<T extends LicenseFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails if the inflated layout has no view with this id.
        view = finder.findRequiredView(source, R.id.license_list_view, "field 'expandableListView'");
        target.expandableListView = finder.castView(view, R.id.license_list_view, "field 'expandableListView'");
    }

    @Override public void unbind(T target) {
        target.expandableListView = null;
    }
}
