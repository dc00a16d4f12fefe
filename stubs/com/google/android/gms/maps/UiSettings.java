// Stand-in for the Maps SDK's UiSettings: which of the map's own controls show.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMapToolbarEnabled = true;
    private boolean mZoomControlsEnabled;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
