/*
 * Lets the user pick a location on a map and returns it to the calling activity. An optional start
 * position arrives in the "Latitude" and "Longitude" extras, and exactly (0, 0) counts as no
 * position. When the map is ready and a location permission is granted, the start position is
 * marked and the camera is centred on the last GPS fix, or on the start position if there is no
 * fix. A long press moves the marker there, then finishes the activity with RESULT_OK and the
 * chosen coordinates.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosFragmentActivity;

public class MapIncidentActivity extends KoiosFragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    private SupportMapFragment mapFragment;
    private Context appCtx;
    private TextView textViewInfo;

    private CustomResources customResources;
    private Marker positionMarker;
    private MarkerOptions positionMarkerOptions;
    /**
     * Null when the extras are missing or both are 0.
     */
    private LatLng incidentPositon;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_incident);

        Intent intent = getIntent();
        if (intent != null) {
            double latitude = intent.getDoubleExtra("Latitude", 0);
            double longitude = intent.getDoubleExtra("Longitude", 0);
            // Missing extras default to 0, so no position is set; latitude 0 with longitude 21
            // still counts as a position because only both being zero is rejected.
            if(latitude != 0 || longitude != 0)
                incidentPositon = new LatLng(latitude, longitude);
        }


        customResources = CustomResources.getInstance(this);

        textViewInfo = findViewById(R.id.textViewInfo);


        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        appCtx = this;
        // This activity is the callback, so onMapReady below receives the map.
        mapFragment.getMapAsync((OnMapReadyCallback) this);

    }


    @Override
    public void onMapReady(GoogleMap gMap) {

        mMap = gMap;

        // Without fine or coarse permission this returns before the long-click listener is set, so
        // the user cannot pick a point and no result is set here.
        if (ActivityCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        mMap.setMyLocationEnabled(true);


        if(incidentPositon != null) {
            setMarker(incidentPositon, false);
        }

        // A last GPS fix takes priority over the incident position as the camera target, both at
        // zoom 19; the incident marker is drawn either way.
        if (Global.LastGPSLocation != null) {

            LatLng latLng = new LatLng(Global.LastGPSLocation.getLatitude(), Global.LastGPSLocation.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng).zoom(19).build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }else if(incidentPositon != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(incidentPositon).zoom(19).build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                setMarker(latLng, true);
            }
        });
    }

    /**
     * The marker is created on the first call, with positionMarkerOptions being null as the sign
     * of this; every later call only moves the existing marker.
     */
    private void setMarker(LatLng position, boolean finishAfter) {
        if (positionMarkerOptions == null) {
            positionMarkerOptions = new MarkerOptions();
            positionMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker());
            positionMarkerOptions.position(position);

            positionMarker = mMap.addMarker(positionMarkerOptions);
        } else {
            positionMarker.setPosition(position);
        }


        if(finishAfter) {
            // The result is set and the activity finished 500 ms later on the main looper. It
            // carries the pressed position under the same extra keys onCreate reads.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                        final Intent intent = new Intent();
                        intent.putExtra("Latitude", position.latitude);
                        intent.putExtra("Longitude", position.longitude);
                        setResult(RESULT_OK, intent);
                        finish();

                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards each lifecycle call to the map fragment when it was found.
        if ( mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mapFragment != null) {
            mapFragment.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if ( mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }
}
