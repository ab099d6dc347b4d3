// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps.model;

/** Made by GoogleMap.addGroundOverlay; remove() runs the map's removal action. */
public final class GroundOverlay {

    private final Runnable onRemove;
    private final LatLng position;
    private final float zIndex;
    private final BitmapDescriptor image;
    private float width;
    private float transparency;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.position = options.getLocation();
        this.width = options.getWidth();
        this.transparency = options.getTransparency();
        this.zIndex = options.getZIndex();
        this.image = options.getImage();
        this.onRemove = onRemove;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    /** Width in metres. */
    public void setDimensions(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public void remove() {
        onRemove.run();
    }
}
