// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps.model;

/** Made by BitmapDescriptorFactory; keeps no image, as nothing draws it. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
