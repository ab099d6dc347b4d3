// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection;

public final class GoogleDirection {

    /** The key is not used: no server is asked. */
    public static DirectionRequest withServerKey(String serverKey) {
        return new DirectionRequest();
    }
}
