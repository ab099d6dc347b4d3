// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Bound;
import com.akexorcist.googledirection.model.Coordination;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;

/** Builder from GoogleDirection.withServerKey: from, to, transportMode, then execute. */
public final class DirectionRequest {

    /** Straight-line segments in the made-up route, so it has SEGMENTS + 1 points. */
    private static final int SEGMENTS = 4;

    private LatLng origin;
    private LatLng destination;

    public DirectionRequest from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public DirectionRequest to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /** Every route is a straight line, whatever the mode. */
    public DirectionRequest transportMode(String transportMode) {
        return this;
    }

    /**
     * Posts the answer to the main Looper. With both ends set it is a success: one route of one
     * leg running straight from origin to destination, with evenly spaced points between them.
     * A missing end gives onDirectionFailure.
     */
    public void execute(final DirectionCallback callback) {
        final LatLng from = origin;
        final LatLng to = destination;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (from == null || to == null) {
                    callback.onDirectionFailure(
                            new IllegalStateException("origin and destination are both required"));
                    return;
                }
                callback.onDirectionSuccess(straightLine(from, to), "{\"status\":\"OK\"}");
            }
        });
    }

    private static Direction straightLine(LatLng from, LatLng to) {
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(from);
        for (int i = 1; i < SEGMENTS; i++) {
            double f = (double) i / SEGMENTS;
            points.add(new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                    from.longitude + (to.longitude - from.longitude) * f));
        }
        points.add(to);

        Bound bound = new Bound(
                new Coordination(new LatLng(Math.min(from.latitude, to.latitude),
                        Math.min(from.longitude, to.longitude))),
                new Coordination(new LatLng(Math.max(from.latitude, to.latitude),
                        Math.max(from.longitude, to.longitude))));
        Route route = new Route(Collections.singletonList(new Leg(points)), bound);
        return new Direction("OK", Collections.singletonList(route));
    }
}
