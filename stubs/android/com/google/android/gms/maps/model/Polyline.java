// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Made by GoogleMap.addPolyline; remove() runs the map's removal action. */
public final class Polyline {

    private final Runnable onRemove;
    private List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.points = options.getPoints();
        this.width = options.getWidth();
        this.color = options.getColor();
        this.onRemove = onRemove;
    }

    /** A copy: changing it does not change the line until setPoints is called. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        onRemove.run();
    }
}
