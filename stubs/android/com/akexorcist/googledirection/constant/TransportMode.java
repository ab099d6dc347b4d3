// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection.constant;

public final class TransportMode {

    public static final String DRIVING = "driving";
}
