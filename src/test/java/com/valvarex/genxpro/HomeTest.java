package com.valvarex.genxpro;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.utils.PrefHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends RideTest {

    /** Go online and offline from home; home shows the state when it comes back. */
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

    /** The rider's ride is offered on home with a countdown; Accept opens the trip. */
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

    /** Location fixes on home upload the position and place, then move, the provider's marker. */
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

    /** The status poll hands home over to the trip screen for a trip accepted elsewhere. */
    @Test
    public void pollHandsOverAnActiveTrip() throws Exception {
        MainActivity home = onlineHome();
        ride();
        call("requests_accept", "request_id", rideId);
        String trip = screen(handedOver(home));
        assertTrue(trip, trip.contains("Alice") && trip.contains("Koramangala"));
    }

    /**
     * The countdown runs; an offer closes at its end, or when the stand-in stops listing it;
     * the next offer runs its own countdown.
     */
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
        ride();
        Dialog next = offer();
        idle(55);
        assertTrue(next.isShowing());
    }

    /** An offer whose rider has no rating yet shows without stars. */
    @Test
    public void offerWithoutRating() throws Exception {
        MainActivity home = onlineHome();
        home.onTaskCompleted(new JSONObject().put("success", "true").put("data", new JSONArray().put(new JSONObject()
                .put("request_id", "1").put("user_first_name", "Zoe").put("user_rating", "").put("time_left_to_respond", 30))).toString(), 14);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(0f, ((MaterialRatingBar) offer.findViewById(R.id.rating)).getRating(), 0);
    }

    /** An Accept that the server refuses (the rider cancelled first) leaves home polling for offers. */
    @Test
    public void refusedAcceptStaysHome() throws Exception {
        MainActivity home = onlineHome();
        ride();
        Dialog offer = offer();
        backend.riderCancels(rideId);
        offer.findViewById(R.id.accept).performClick();
        waitFor(() -> "This request is no longer available".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefHelper.getInstance().getonTrip());
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
        ride();
        offer();
    }

    /** Home polls once every 3 s, however often the drawer's Home item restarts it. */
    @Test
    public void homeItemKeepsOnePoll() throws Exception {
        MainActivity home = onlineHome();
        MenuItem item = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.home);
        home.onNavigationItemSelected(item);
        home.onNavigationItemSelected(item);
        int before;
        do { // until the polls already on their way have landed
            before = backend.calls("incoming_request");
            Thread.sleep(300);
        } while (before != backend.calls("incoming_request"));
        idle(3);
        int counted = before;
        waitFor(() -> backend.calls("incoming_request") > counted);
        Thread.sleep(300);
        assertEquals(counted + 1, backend.calls("incoming_request"));
    }

    /** Reject tells the stand-in and stays home. */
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
