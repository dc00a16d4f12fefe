// Stand-in for the Maps SDK's CameraUpdateFactory: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(current -> new CameraPosition(current.target, current.zoom + 1));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(current.target, zoom));
    }

    /** Centres the bounds; the zoom that fits them needs the map's size on screen, so it stays. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate(current -> new CameraPosition(bounds.getCenter(), current.zoom));
    }
}
