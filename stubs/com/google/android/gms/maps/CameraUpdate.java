// Stand-in for the Maps SDK's CameraUpdate: a move of the camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> mMove;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        mMove = move;
    }
}
