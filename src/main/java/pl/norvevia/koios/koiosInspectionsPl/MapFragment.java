/*
 * Shows a map with one marker for each point id in Global.GPSPointList and a marker at the last
 * known device location, which the camera follows. The map arrives asynchronously, so both update
 * methods return early while googleMap is null; once it arrives, onMapReady draws both, but only
 * if a location permission is granted. After that, broadcasts received while the fragment is
 * resumed redraw the points or the position. The fragment forwards its lifecycle calls to the
 * MapView, which needs them to draw and free resources.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.ReceiverConst;

public class MapFragment extends Fragment {

    MapView mMapView;
    private GoogleMap googleMap;

    private Context appCtx;

    /**
     * The single current-position marker, removed and re-added on each position update so only one
     * is on the map.
     */
    Marker FCurrent;
    /**
     * Markers drawn for the points, kept so the next point update can remove them from the map
     * before redrawing.
     */
    ArrayList<Marker> FMarkers = new ArrayList<>();

    private final BroadcastReceiver mPointsNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            prUpdatePointPosition();
        }
    };

    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            prUpdatePosition();
        }
    };

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate and return the layout
        View v = inflater.inflate(R.layout.fragment_map, container,
                false);
        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand, and onCreate must run before getMapAsync.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();// needed to get the map to display immediately


        try {
            Activity activity = getActivity();
            if (activity != null) {
                // appCtx is set only here and is used later by onMapReady for the permission
                // checks.
                appCtx = activity.getApplicationContext();
                MapsInitializer.initialize(appCtx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                // The map is stored before the permission check, so broadcast-driven updates still
                // draw markers even when onMapReady returns early.
                googleMap = gMap;


                // The early return happens only when neither fine nor coarse location is granted;
                // it skips the my-location layer and the first drawing.
                if (ActivityCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }


                googleMap.setMyLocationEnabled(true);
                prUpdatePointPosition();
                prUpdatePosition();
            }
        });

        TextView headerBackground = v.findViewById(R.id.txtHeaderMap);
        // An empty style string keeps the layout's own colour; any other value is parsed as a
        // colour string such as "#FF0000".
        if(!Global.styles.mobileColor.equals("")){
            headerBackground.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if(!Global.styles.mobileTextColor.equals("")){
            headerBackground.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }

        return v;
    }

    private void prUpdatePointPosition() {

        if (googleMap == null) {
            return;
        }


        // Each marker is taken from the front, removed from the map and then from the list, until
        // the list is empty.
        while (FMarkers.size() > 0) {
            FMarkers.get(0).remove();
            FMarkers.remove(0);
        }

        // One cursor is opened per point id. An id with no row draws nothing, so FMarkers can end
        // up shorter than GPSPointList; each marker gets an empty title and an "obiekt - nazwa"
        // snippet.
        for (int i = 0; i < Global.GPSPointList.size(); i++) {

            Cursor cursor = Global.dataSource.get_posterunek(Global.GPSPointList.get(i));
            if (cursor.moveToFirst()) {
                String obiekt = cursor.getString(cursor.getColumnIndex("obiekt"));
                String nazwa = cursor.getString(cursor.getColumnIndex("nazwa"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));

                String snippet = obiekt + " - " + nazwa;
                Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("").snippet(snippet));
                FMarkers.add(m);
            }

            // The cursor is closed whether or not a row was found.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    private void prUpdatePosition() {

        // the location broadcast may arrive before the map is ready
        if (googleMap == null) {
            return;
        }

        // With no fix yet, both the camera and the current marker stay as they are.
        if (Global.LastGPSLocation != null) {

            LatLng latLng = new LatLng(Global.LastGPSLocation.getLatitude(), Global.LastGPSLocation.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng).zoom(16).build();

            // Each fix re-centres the camera at zoom 16.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            if (FCurrent != null) {
                FCurrent.remove();
            }
            FCurrent = googleMap.addMarker(new MarkerOptions().position(latLng));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        Activity activity = getActivity();
        if (activity != null) {
            // The receivers are registered only while the fragment is resumed and are unregistered
            // in onPause under the same activity check, so registrations stay paired.
            activity.registerReceiver(mNotificationReceiver, new IntentFilter(ReceiverConst.GPS_REFRESH));
            activity.registerReceiver(mPointsNotificationReceiver, new IntentFilter("GPS_POINTS_REFRESH"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }

        Activity activity = getActivity();
        if ( activity != null) {
            activity.unregisterReceiver(mNotificationReceiver);
            activity.unregisterReceiver(mPointsNotificationReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }
}
