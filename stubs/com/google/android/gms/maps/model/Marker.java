// Stand-in for the Maps SDK's Marker: a marker on a GoogleMap, made by GoogleMap.addMarker from a copy of its options.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> mMap;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final boolean mVisible;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker: map is the map's list of markers. */
    public Marker(Collection<Marker> map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mVisible = options.mVisible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMap.remove(this);
    }
}
