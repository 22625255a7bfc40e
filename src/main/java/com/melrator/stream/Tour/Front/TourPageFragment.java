/*
 * Displays one tour page: an image from a drawable id and a line of text, both given to
 * newInstance. Because newInstance sets plain fields instead of arguments, onSaveInstanceState
 * writes them into the bundle and onCreate reads them back, so a page the system recreates keeps
 * its content instead of showing the defaults.
 */
package com.melrator.stream.Tour.Front;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrator.stream.R;

public final class TourPageFragment extends Fragment {
	private String content = "???";
	private View rootView;
    private int icon = 0;

	public static TourPageFragment newInstance(String content, int icon) {
		TourPageFragment fragment = new TourPageFragment();
        fragment.icon = icon;
		fragment.content = content;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a bundle saved by this class holds KEY_CONTENT; the icon is read alongside it
		// because onSaveInstanceState writes both together.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			content = savedInstanceState.getString(KEY_CONTENT);
            icon = savedInstanceState.getInt(KEY_ICON);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view kept from an earlier call may still sit in its old parent; it is removed from
		// there first so it can be returned again if the inflation below fails.
		if (rootView  != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try {
			rootView = inflater.inflate(R.layout.fragment_tour_front, container, false);
		}
		catch (InflateException e) {
			// keep the previous view if inflation fails
		}
        ImageView image = (ImageView) rootView.findViewById(R.id.tour_front_image);
        Drawable background = getResources().getDrawable(icon);
        image.setImageDrawable(background);

        TextView text = (TextView) rootView.findViewById(R.id.tour_front_content);
		text.setText(content);
        // The size is read as sp and scales with the screen density: at density 2.0 this asks for
        // 12sp.
        text.setTextSize(6 * getResources().getDisplayMetrics().density);
		return rootView;
	}

	private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String KEY_ICON = "TestFragment:Icon";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, content);
		outState.putInt(KEY_ICON, icon);
	}
}
