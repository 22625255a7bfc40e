/*
 * RecyclerView view holder that only wraps the given item view, with no fields or binding.
 */
package com.melrator.stream.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class StreamViewHolder extends RecyclerView.ViewHolder {

    public StreamViewHolder(View view) {
        super(view);
    }
}
