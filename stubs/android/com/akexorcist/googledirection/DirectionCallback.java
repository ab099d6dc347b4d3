// Stand-in for the GoogleDirection library (not served by any Maven registry): answers every request with a straight-line route; no network.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
    void onDirectionSuccess(Direction direction, String rawBody);

    void onDirectionFailure(Throwable t);
}
