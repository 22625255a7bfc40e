/*
 * Shows a stream's position on a full-screen Google Map, along with the stream's location text.
 * The Stream arrives as the serializable "stream" intent extra. onCreate sets up the toolbar and
 * the text. onResume centers the camera on the stream's latitude and longitude, which are stored
 * as strings and parsed to doubles. setupMap fetches the map from the stream_map fragment only
 * while the field is still null, so calling it from both onCreate and onResume does the lookup
 * just once after the map becomes available.
 */
package com.melrator.stream.Feed;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.R;

public class FullscreenMapActivity extends AppCompatActivity {

    private GoogleMap map;
    private final static LatLng DEFAULT_LOCATION = new LatLng(39.8282, -98.5795);

    private Stream stream;

    private TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_map);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stream = (Stream) extras.getSerializable("stream");
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Stre.am Location");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        locationText = (TextView) findViewById(R.id.location_tv);

        setupMap();

        if (stream.getStreamLocation() != null) {
            locationText.setText(stream.getStreamLocation());
        } else {
            locationText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupMap();

        // Both coordinates are parsed again on every resume. A string that is not a number makes
        // parseDouble throw NumberFormatException.
        LatLng streamerLocation = new LatLng(Double.parseDouble(stream.getLatitude()), Double.parseDouble(stream.getLongitude()));

        // Camera centered on the stream's location
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(streamerLocation)
                .zoom(12.0F)
                .tilt(30.0F)
                .build();
        // The camera moves only once the map exists. setupMap is tried again just above, so a map
        // that was not ready in onCreate can still be used here.
        if (map != null) {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }


    private void setupMap() {
        if (map == null) {
            // getMap can return null when the map is not ready, which is why the result is checked
            // and the lookup is repeated on later calls.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.stream_map)).getMap();
            if (map != null) {
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Map taps are consumed with no action.
                        return;
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stream_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar acts like Back and finishes this activity.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
