// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection.model;

public final class Bound {

    private final Coordination southwest;
    private final Coordination northeast;

    public Bound(Coordination southwest, Coordination northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public Coordination getSouthwestCoordination() {
        return southwest;
    }

    public Coordination getNortheastCoordination() {
        return northeast;
    }
}
