/*
 * Shows one inspection object on a map: its position and labels come from the intent extras, its
 * labels appear in a text view, and the map is requested asynchronously. Once the map is ready, a
 * marker goes on the object. If a last GPS location is known, the user's position gets a second
 * marker and the camera frames both points; otherwise the camera centres on the object.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosFragmentActivity;

/**
 * Shows where the object of a planned inspection is (OBJECT_LAT / OBJECT_LON, boxed Doubles) and,
 * when a GPS fix is known, where the user is, with the camera framing both. Nothing is returned.
 */
public class MapRouteActivity extends KoiosFragmentActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate and read in onMapReady, which relies on getMapAsync being called only after
     * these fields are filled.
     */
    private LatLng objectPosition;
    private String objectName;
    private String postName;
    private String objectAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_route);

        // Missing coordinate extras default to 0, so the position is then (0, 0).
        objectPosition = new LatLng(getIntent().getDoubleExtra("OBJECT_LAT", 0), getIntent().getDoubleExtra("OBJECT_LON", 0));
        objectName = getIntent().getStringExtra("OBJECT_NAME");
        postName = getIntent().getStringExtra("POST_NAME");
        objectAddress = getIntent().getStringExtra("OBJECT_ADDRESS");

        TextView textViewObjectInfo = findViewById(R.id.textViewObjectInfo);
        textViewObjectInfo.setText(objectName + "\n" + postName + "\n" + objectAddress);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Registers this activity as the callback; onMapReady runs once the map object is
        // available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // The snippet puts the post name and the address on separate lines under the object's
        // title.
        gMap.addMarker(new MarkerOptions().position(objectPosition).title(objectName).snippet(postName + "\n" + objectAddress));

        // The user's marker and the two-point framing are used only when a last GPS location
        // exists.
        if (Global.LastGPSLocation != null) {
            LatLng userPosition = new LatLng(Global.LastGPSLocation.getLatitude(), Global.LastGPSLocation.getLongitude());
            gMap.addMarker(new MarkerOptions().position(userPosition).title(getString(R.string.map_route_your_position)));
            // The bounds are the smallest box holding both points, whichever of them lies further
            // north or east.
            LatLngBounds bounds = new LatLngBounds.Builder().include(objectPosition).include(userPosition).build();
            try {
                // Leaves 150 pixels of padding on each side, so neither marker sits at the map's
                // edge.
                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
            } catch (Exception e) {
                // The map has no size yet: centre on the object instead.
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(objectPosition, 15));
            }
        } else {
            // With no GPS location, the camera centres on the object at zoom level 15, the same
            // view the fallback uses.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(objectPosition, 15));
        }
    }
}
