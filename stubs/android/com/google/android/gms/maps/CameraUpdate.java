// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps;

/** Made by CameraUpdateFactory; the stand-in keeps no camera, so it holds nothing. */
public final class CameraUpdate {
}
