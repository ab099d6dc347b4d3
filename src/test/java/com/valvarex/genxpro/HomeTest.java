package com.valvarex.genxpro;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valvarex.genxpro.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends RideTest {

    /** Job 6: go online and offline from home; home shows the state when it comes back. */
    @Test
    public void goesOnlineAndOffline() throws Exception {
        onlineHome();
        assertEquals("1", backend.provider(email).get("is_available"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(again.findViewById(R.id.go_online)).equals("Go Offline"));
        again.findViewById(R.id.frame_layout).performClick();
        waitFor(() -> text(again.findViewById(R.id.go_online)).equals("Go Online"));
        assertEquals("0", backend.provider(email).get("is_available"));
    }

    /** Job 7: the rider's ride is offered on home with a countdown; Accept opens the trip. */
    @Test
    public void acceptsAnOffer() throws Exception {
        MainActivity home = onlineHome();
        ride();
        Dialog offer = offer();
        assertEquals("Alice", text(offer.findViewById(R.id.name)));
        assertEquals("MG Road", text(offer.findViewById(R.id.address)));
        assertEquals(5f, ((MaterialRatingBar) offer.findViewById(R.id.rating)).getRating(), 0);
        idle(1);
        assertTrue(Integer.parseInt(text(offer.findViewById(R.id.textView))) > 50);
        offer.findViewById(R.id.accept).performClick();
        waitFor(() -> "active".equals(backend.tripState(rideId)));
        String trip = screen(handedOver(home));
        assertTrue(trip, trip.contains("Alice") && trip.contains("Koramangala"));
    }

    /** Job 8: location fixes on home upload the position and place, then move, the provider's marker. */
    @Test
    public void fixesMoveTheMarker() throws Exception {
        email = signedIn();
        MainActivity home = next(MainActivity.class);
        home.onConnected(null);
        waitFor(() -> MainActivity.providerMarker != null && MainActivity.userMarker != null);
        fix(home, 12.97, 77.59);
        GoogleMap map = map(home);
        Marker me = marker(map, home.getString(R.string.my_location));
        assertEquals(12.97, me.getPosition().latitude, 1e-9);
        fix(home, 12.98, 77.6);
        assertEquals(1, map.getMarkers().size());
        assertEquals(77.6, me.getPosition().longitude, 1e-9);
    }

    /** Job 9: the status poll hands home over to the trip screen for a trip accepted elsewhere. */
    @Test
    public void pollHandsOverAnActiveTrip() throws Exception {
        MainActivity home = onlineHome();
        ride();
        call("requests_accept", "request_id", rideId);
        String trip = screen(handedOver(home));
        assertTrue(trip, trip.contains("Alice") && trip.contains("Koramangala"));
    }

    /** Job 7: the countdown runs; an offer closes at its end, or when the stand-in stops listing it. */
    @Test
    public void offerCountsDownAndLapses() throws Exception {
        onlineHome();
        ride();
        Dialog offer = offer();
        idle(1);
        int left = Integer.parseInt(text(offer.findViewById(R.id.textView)));
        idle(10);
        assertEquals(left - 10, Integer.parseInt(text(offer.findViewById(R.id.textView))));
        idle(50);
        assertFalse(offer.isShowing());
        Dialog again = offer();
        backend.riderCancels(rideId);
        idle(3);
        waitFor(() -> !again.isShowing());
    }

    /** Job 7: Reject tells the stand-in and stays home. */
    @Test
    public void rejectStaysHome() throws Exception {
        onlineHome();
        ride();
        Dialog offer = offer();
        offer.findViewById(R.id.cancel).performClick();
        assertFalse(offer.isShowing());
        waitFor(() -> "rejected".equals(backend.tripState(rideId)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
