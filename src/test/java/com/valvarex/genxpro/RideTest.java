package com.valvarex.genxpro;

import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.TrackingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Home and the trip screen, with the stand-in playing the rider. */
public abstract class RideTest extends AppTest {

    protected String email, rideId;

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets replies still on their way land in this test rather than the next one. */
    @After
    public void settle() throws Exception {
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A signed-in provider's home, gone online with its switch. */
    protected MainActivity onlineHome() throws Exception {
        email = signedIn();
        MainActivity home = next(MainActivity.class);
        home.findViewById(R.id.frame_layout).performClick();
        waitFor(() -> "1".equals(backend.provider(email).get("is_available")));
        idle(3);
        waitFor(() -> text(home.findViewById(R.id.go_online)).equals("Go Offline"));
        return home;
    }

    protected String ride() {
        return rideId = backend.requestRide(backend.provider(email).get("id"), "Alice", 12.97, 77.59, "MG Road", 12.93, 77.62, "Koramangala");
    }

    /** The showing dialog that holds the view, once it is there. */
    protected static Dialog dialog(int viewId) throws Exception {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    /** The ride offer that the next poll brings. */
    protected static Dialog offer() throws Exception {
        idle(3);
        return dialog(R.id.barTimer);
    }

    /** A ride accepted from its offer on home, on the trip screen that home's status poll hands over to. */
    protected TrackingActivity trip() throws Exception {
        MainActivity home = onlineHome();
        ride();
        offer().findViewById(R.id.accept).performClick();
        waitFor(() -> "active".equals(backend.tripState(rideId)));
        TrackingActivity trip = handedOver(home);
        idle(3);
        return trip;
    }

    /** The trip screen that home's status poll hands over to, once it has stored the trip. */
    protected static TrackingActivity handedOver(MainActivity home) throws Exception {
        idle(3);
        waitFor(home::isFinishing);
        return next(TrackingActivity.class);
    }

    /** A form POST as this provider, as the app sends it. */
    protected JSONObject call(String path, String... fields) throws Exception {
        Map<String, String> p = backend.provider(email);
        String[] all = new String[fields.length + 4];
        all[0] = "id"; all[1] = p.get("id"); all[2] = "token"; all[3] = p.get("token");
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post("providerApi/" + path, all);
    }

    protected static GoogleMap map(AppCompatActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    protected static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Hands a fix to the screen as Play services would, and waits for its upload. */
    protected void fix(com.google.android.gms.location.LocationListener screen, double lat, double lng) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        screen.onLocationChanged(location);
        waitFor(() -> String.valueOf(lat).equals(backend.provider(email).get("latitude"))
                && String.valueOf(lng).equals(backend.provider(email).get("longitude")));
    }
}
