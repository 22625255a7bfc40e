// Stand-in for AndroidOpenSourceLicenseDisplay (com.tylerjroach.licensedisplaylibrary) written for
// this project (called members only).
package com.tylerjroach.licensedisplaylibrary.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Fills an ExpandableListView: a row per library that opens on its copyright and licence text. */
public class LibraryList {

    private LibraryList(LibraryListBuilder builder) {
        builder.expandableListView.setAdapter(new LicenseAdapter(builder.context, builder.libraries));
    }

    public static class LibraryListBuilder {
        private final Context context;
        private final ExpandableListView expandableListView;
        private final List<Library> libraries = new ArrayList<>();

        public LibraryListBuilder(Context context, ExpandableListView expandableListView) {
            this.context = context;
            this.expandableListView = expandableListView;
        }

        public LibraryListBuilder addLibrary(Library library) {
            libraries.add(library);
            return this;
        }

        public LibraryList build() {
            return new LibraryList(this);
        }
    }

    private static final class LicenseAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final List<Library> libraries;

        LicenseAdapter(Context context, List<Library> libraries) {
            this.context = context;
            this.libraries = libraries;
        }

        @Override
        public int getGroupCount() {
            return libraries.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return libraries.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return libraries.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Library library = libraries.get(groupPosition);
            TextView view = textView(convertView, 16);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setText(library.name + "\n" + library.link);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Library library = libraries.get(groupPosition);
            TextView view = textView(convertView, 12);
            String license = readAsset(library.licenseAssetFileName);
            view.setText(library.copyrightNotice != null ? library.copyrightNotice + "\n\n" + license : license);
            return view;
        }

        private TextView textView(View convertView, int textSizeSp) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(textSizeSp);
            return view;
        }

        private String readAsset(String fileName) {
            try (InputStream in = context.getAssets().open(fileName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "Licence text not found: " + fileName;
            }
        }
    }
}
