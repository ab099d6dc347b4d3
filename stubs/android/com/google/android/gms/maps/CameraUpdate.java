// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera target, and a zoom or null to keep the current zoom. Made by CameraUpdateFactory. */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
