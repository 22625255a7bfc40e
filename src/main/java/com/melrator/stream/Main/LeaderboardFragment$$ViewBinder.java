package com.melrator.stream.Main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

/**
 * Binds the views of a LeaderboardFragment by their IDs.
 *
 * @param <T> the fragment type being bound
 */
public class LeaderboardFragment$$ViewBinder<T extends LeaderboardFragment> implements ButterKnife.ViewBinder<T> {

    /**
     * Looks up the views by their IDs and assigns them to the target's fields.
     *
     * @param finder looks up views inside the source
     * @param target the fragment whose fields are assigned
     * @param source the object within which the views are located
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Each lookup is required, so a layout missing any of these ids fails binding with an
        // error naming the field in the quoted string. The cast checks that the view has the
        // expected type.
        View view = (View) finder.findRequiredView(source, R.id.usersList, "field 'userRecyclerView'");
        target.userRecyclerView = (RecyclerView) finder.castView(view, R.id.usersList, "field 'userRecyclerView'");

        view = (View) finder.findRequiredView(source, R.id.list_empty, "field 'empty'");
        target.empty = (TextView) finder.castView(view, R.id.list_empty, "field 'empty'");

        view = (View) finder.findRequiredView(source, R.id.progress, "field 'progress'");
        target.progress = (ProgressBar) finder.castView(view, R.id.progress, "field 'progress'");

        view = (View) finder.findRequiredView(source, R.id.paging, "field 'paging'");
        target.paging = (ProgressBar) finder.castView(view, R.id.paging, "field 'paging'");
    }

    /**
     * Clears the bound view fields.
     *
     * @param target the fragment whose fields are cleared
     */
    @Override
    public void unbind(T target) {
        // Only the four bound views are cleared. Other fragment state is left for the fragment's
        // own lifecycle methods.
        target.userRecyclerView = null;
        target.empty = null;
        target.progress = null;
        target.paging = null;
    }
}
