/*
 * Picks one provider at construction: GPS when it is enabled, otherwise the network provider,
 * otherwise none, and canGetLocation records whether one was found. Only when a provider exists
 * and fine-location permission is granted does it seed location from the last known fix and
 * register itself for updates. From then on onLocationChanged overwrites the single location
 * field, and both coordinate getters read that field. They return 0 until some fix has arrived.
 */
package com.valvarex.genxpro.Services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Reads the device position from LocationManager, preferring GPS over the network provider.
 * Updates keep arriving until stopUsingTracking is called.
 */
public class GpsTracker implements LocationListener {

    /**
     * An update is delivered at most once per second, and only after the device has moved at least
     * 10 metres.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation;
    private Location location;

    public GpsTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        // This reflects only whether a provider is enabled. Without the permission it is still
        // true, but no fix is read and no updates are registered.
        canGetLocation = provider != null;
        if (canGetLocation && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
        }
    }

    public boolean isCanGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // With no fix yet, for example on a fresh device with no last known location, this yields
        // 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void stopUsingTracking() {
        // Unregisters this listener. After this, location keeps the last fix it received.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the whole fix, so latitude and longitude always come from the same reading.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
