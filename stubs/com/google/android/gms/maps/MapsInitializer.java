// Stand-in for the Maps SDK's MapsInitializer: the stand-in map needs no loading, so there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
