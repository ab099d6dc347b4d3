// Stand-in for the Google Maps SDK (not served for android.support): keeps map state in memory; draws nothing.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;

public final class MapStyleOptions {

    /**
     * Opens the raw resource, so that a missing id throws Resources.NotFoundException as the SDK
     * does; the style itself is not kept, as nothing is drawn.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int rawId) {
        try {
            context.getResources().openRawResource(rawId).close();
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + rawId + ": " + e);
        }
        return new MapStyleOptions();
    }
}
