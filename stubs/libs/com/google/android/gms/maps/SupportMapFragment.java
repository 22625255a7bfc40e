// Stand-in for Google Play Services 8.4 maps (com.google.android.gms.maps) written for this project
// (called members only). No map tiles: a plain view that shows and records the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/** Holds a GoogleMap and shows it as a plain view: a grid, the camera target and its coordinates. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** The map; unlike the real one it is there before the view is, so it is never null. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapStandInView view = new MapStandInView(inflater.getContext(), map);
        map.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    private static final class MapStandInView extends View {
        private static final int[] BACKGROUNDS = {
                Color.rgb(238, 238, 238), Color.rgb(214, 232, 200), Color.rgb(70, 90, 70),
                Color.rgb(226, 216, 190), Color.rgb(90, 110, 90)};
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float touchX;
        private float touchY;

        MapStandInView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapStandInView.this.map.click(pointAt(touchX, touchY));
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            return super.onTouchEvent(event);
        }

        /** The point under a pixel, on a plain world map 256 dp wide at zoom 0. */
        private LatLng pointAt(float x, float y) {
            CameraPosition camera = map.getCameraPosition();
            // Latitude here moves by the same number of degrees per pixel as longitude, and tilt
            // and bearing are ignored, unlike Google Maps, whose Mercator projection stretches
            // latitude away from the equator and whose clicks follow a rotated or tilted camera.
            double degreesPerPixel = 360.0 / (256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom));
            return new LatLng(camera.target.latitude - (y - getHeight() / 2f) * degreesPerPixel,
                    camera.target.longitude + (x - getWidth() / 2f) * degreesPerPixel);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int type = map.getMapType();
            // MAP_TYPE_NONE still gets a grey background, grid and target here, where Google Maps
            // shows an empty map with no tiles.
            canvas.drawColor(BACKGROUNDS[type >= 0 && type < BACKGROUNDS.length ? type : 0]);
            float density = getResources().getDisplayMetrics().density;
            paint.setColor(Color.argb(60, 0, 0, 0));
            for (float x = 0; x < getWidth(); x += 48 * density) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (float y = 0; y < getHeight(); y += 48 * density) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            CameraPosition camera = map.getCameraPosition();
            paint.setColor(Color.rgb(211, 47, 47));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 8 * density, paint);
            paint.setColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? Color.WHITE : Color.BLACK);
            paint.setTextSize(12 * density);
            canvas.drawText(String.format(Locale.US, "%.4f, %.4f  zoom %.0f", camera.target.latitude,
                    camera.target.longitude, camera.zoom), 8 * density, getHeight() - 8 * density, paint);
        }
    }
}
