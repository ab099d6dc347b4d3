// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps.model;

/** Made by GoogleMap.addGroundOverlay; keeps nothing, as nothing reads it back. */
public final class GroundOverlay {

    public void setTransparency(float transparency) {
    }

    /** Width in metres. */
    public void setDimensions(float width) {
    }
}
