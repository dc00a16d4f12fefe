// Stand-in for the Maps SDK's GoogleMap: keeps markers, camera and the app's listeners; longClick and clickMarker are the user's part.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mMove.apply(mCameraPosition);
    }

    /** Arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The user presses long on the map at latLng. */
    public void longClick(LatLng latLng) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(latLng);
        }
    }

    /**
     * The user taps a marker. Returns the app's answer; unless the app answered true, the map does
     * its own part: the camera centres on the marker and its info window opens.
     */
    public boolean clickMarker(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        mCameraPosition = new CameraPosition(marker.getPosition(), mCameraPosition.zoom);
        marker.showInfoWindow();
        return false;
    }
}
