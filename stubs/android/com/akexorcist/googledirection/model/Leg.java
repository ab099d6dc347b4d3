// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Leg {

    private final List<LatLng> points;

    public Leg(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /** A fresh copy of the leg's points, in order. */
    public ArrayList<LatLng> getDirectionPoint() {
        return new ArrayList<>(points);
    }
}
