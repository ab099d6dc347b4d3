package com.valvarex.genxpro;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valvarex.genxpro.ui.activities.Chat;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.ui.activities.TrackingActivity;
import com.valvarex.genxpro.utils.PrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends RideTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the trip button once it is enabled again and the poll has stored the server's step, as the app runs. */
    private void step(TrackingActivity trip, String next) throws Exception {
        Button button = trip.findViewById(R.id.provider_status);
        waitFor(() -> button.isEnabled() && PrefHelper.getInstance().getProvider_status().equals(backend.providerStatus(rideId)));
        button.performClick();
        waitFor(() -> text(button).equals(next));
        idle(3);
    }

    /** The last step, Trip Completed, which brings up the invoice panel. */
    private void complete(TrackingActivity trip) throws Exception {
        Button button = trip.findViewById(R.id.provider_status);
        waitFor(() -> button.isEnabled() && PrefHelper.getInstance().getProvider_status().equals("4"));
        button.performClick();
        waitFor(() -> trip.findViewById(R.id.invoice).isShown());
    }

    /** On the trip screen location fixes upload the position and place, then move, the provider's marker, also after arrival. */
    @Test
    public void fixesMoveTheMarker() throws Exception {
        TrackingActivity trip = trip();
        trip.onConnected(null);
        waitFor(() -> MainActivity.providerMarker != null);
        fix(trip, 12.95, 77.6);
        GoogleMap map = map(trip);
        Marker me = marker(map, "Provider location");
        assertEquals(12.95, me.getPosition().latitude, 1e-9);
        fix(trip, 12.96, 77.61);
        assertEquals(12.96, me.getPosition().latitude, 1e-9);
        assertEquals(me, marker(map, "Provider location"));
        step(trip, "Arrived To Location");
        step(trip, "Start Trip");
        fix(trip, 12.97, 77.62);
        assertEquals(12.97, marker(map, "Provider location").getPosition().latitude, 1e-9);
    }

    /** The trip screen goes back home when the rider cancels before arrival. */
    @Test
    public void riderCancelsBeforeArrival() throws Exception {
        TrackingActivity trip = trip();
        backend.riderCancels(rideId);
        idle(3);
        waitFor(trip::isFinishing);
        next(MainActivity.class);
        assertEquals(false, PrefHelper.getInstance().getonTrip());
    }

    /** Start, Arrived To Location, Start Trip, Trip Completed; the route; Navigate and Call. */
    @Test
    public void stepsThroughTheTrip() throws Exception {
        TrackingActivity trip = trip();
        GoogleMap map = map(trip);
        step(trip, "Arrived To Location");
        assertEquals("2", backend.providerStatus(rideId));
        step(trip, "Start Trip");
        assertEquals(1, map.getPolylines().size());
        step(trip, "Trip Completed");
        assertEquals("4", backend.providerStatus(rideId));
        trip.findViewById(R.id.navigate).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertTrue(maps.getDataString(), maps.getDataString().matches(".*saddr=12\\.9[67]\\d*,77\\.5\\d*\\(MG%20Road\\)&daddr=12\\.93\\d*,77\\.6\\d* \\(Koramangala\\)"));
        trip.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550000001", dial.getDataString());
        complete(trip);
        assertEquals("5", backend.providerStatus(rideId));
    }

    /** The invoice's total; the rider pays; Payment Received; the rider's rating ends the trip. */
    @Test
    public void paymentAndRatingEndTheTrip() throws Exception {
        TrackingActivity trip = trip();
        step(trip, "Arrived To Location");
        step(trip, "Start Trip");
        step(trip, "Trip Completed");
        complete(trip);
        String total = call("requests_status_check").getJSONArray("invoice").getJSONObject(0).getString("total");
        Button payment = trip.findViewById(R.id.payment_received);
        idle(3);
        waitFor(() -> text(trip.findViewById(R.id.total)).equals("$" + total) && text(payment).equals("Waiting For User Payment"));
        backend.riderPays(rideId);
        idle(3);
        waitFor(() -> payment.isEnabled() && text(payment).equals("Payment Received"));
        payment.performClick();
        waitFor(() -> trip.findViewById(R.id.rating_frame).isShown());
        ((MaterialRatingBar) trip.findViewById(R.id.ratings)).setRating(3);
        trip.findViewById(R.id.submit_rating).performClick();
        waitFor(trip::isFinishing);
        next(MainActivity.class);
        assertEquals("completed", backend.tripState(rideId));
        assertEquals("3.0", call("requests_view", "request_id", rideId).getJSONObject("data").getString("user_rating"));
    }

    /** Cancel the trip before arrival, confirmed in the dialog; back home. */
    @Test
    public void cancelsBeforeArrival() throws Exception {
        TrackingActivity trip = trip();
        trip.findViewById(R.id.cancel).performClick();
        dialog(R.id.confirmation).findViewById(R.id.accept).performClick();
        waitFor(trip::isFinishing);
        next(MainActivity.class);
        assertEquals("cancelled", backend.tripState(rideId));
    }

    /** Chat from the trip screen: the history, the rider's live message, and a sent message. */
    @Test
    public void chatsWithTheRider() throws Exception {
        TrackingActivity trip = trip();
        backend.riderSays(rideId, "I am at the gate");
        trip.findViewById(R.id.chat).performClick();
        Chat chat = next(Chat.class);
        assertEquals("Alice", text(chat.findViewById(R.id.title)));
        ListView list = chat.findViewById(R.id.chat_list);
        waitFor(() -> list.getAdapter().getCount() == 1 && joined());
        backend.riderSays(rideId, "Thanks");
        waitFor(() -> list.getAdapter().getCount() == 2);
        ((TextView) chat.findViewById(R.id.message)).setText("On my way");
        chat.findViewById(R.id.send).performClick();
        waitFor(() -> backend.chatMessages(rideId).contains("provider: On my way"));
        String shown = screen(chat);
        assertTrue(shown, shown.contains("I am at the gate\nThanks\nOn my way"));
    }

    /** Whether the app's socket has joined the trip's room on the stand-in's socket server. */
    private boolean joined() throws Exception {
        Field io = backend.getClass().getDeclaredField("io");
        io.setAccessible(true);
        Object server = io.get(backend);
        Object room = server.getClass().getMethod("getRoomOperations", String.class).invoke(server, rideId);
        return !((Collection<?>) room.getClass().getMethod("getClients").invoke(room)).isEmpty();
    }

    /** A step the server is already past (stored step not yet refreshed) is refused and its error shown. */
    @Test
    public void stepOutOfOrderIsRefused() throws Exception {
        TrackingActivity trip = trip();
        call("requests_provider_started", "request_id", rideId);
        Button button = trip.findViewById(R.id.provider_status);
        button.performClick();
        assertTrue(!button.isEnabled());
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Step out of order"));
        assertEquals("2", backend.providerStatus(rideId));
    }

    /** A poll answered with an ended session (the provider signed in elsewhere) leaves the trip for the splash screen. */
    @Test
    public void pollEndsAnEndedSession() throws Exception {
        TrackingActivity trip = trip();
        JSONObject again = post("providerApi/login", "email", email, "password", "secret1");
        assertEquals("true", again.getString("success"));
        idle(3);
        waitFor(trip::isFinishing);
        next(SplashScreen.class);
        assertEquals(false, PrefHelper.getInstance().getFirstTimeLogin());
    }
}
