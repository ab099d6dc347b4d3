/*
 * Checks the services list that a signed-in provider opens from home's drawer. Each test lays the
 * list's RecyclerView out at a fixed size so that every row has a view holder, then reads which
 * rows show the blue tick. Taps on rows change the choice. Signing in again through the server
 * first replaces the provider's token, so the app's next update is refused, and the test checks
 * that the tick moves back.
 */
package com.valvarex.genxpro;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.Services_List;
import com.valvarex.genxpro.ui.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The services list and the choice of one. */
public class ServicesTest extends AppTest {

    /**
     * Measures and lays the list out at exactly 1080 by 1920 pixels. A RecyclerView binds no view
     * holders until a layout pass, so without this findViewHolderForAdapterPosition would return
     * null.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Opens the services list from home's drawer, once its three services are laid out. */
    private static Services_List openList(MainActivity home) throws Exception {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.services_list));
        Services_List services = next(Services_List.class);
        RecyclerView rv = services.findViewById(R.id.services_list);
        // Waits for the reply's three rows before laying out, since laying out an empty adapter
        // would bind nothing.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        laidOut(rv);
        return services;
    }

    /** The positions whose tick shows, as "0" or "02". */
    private static String marked(RecyclerView rv) {
        // Appends each ticked position in order: ticks on rows 0 and 2 give "02", and no tick
        // gives an empty string. Every row must already have a holder, which the tall layout gives
        // for three rows.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tick_blue).getVisibility() == View.VISIBLE) out.append(i);
        return out.toString();
    }

    /** The list (28) marks the chosen service; a choice (29) moves the mark, a rejected one moves it back. */
    @Test
    public void choosesAServiceAndUndoesARejectedChoice() throws Exception {
        String email = signedIn();
        Map<String, String> provider = backend.provider(email);
        // Service type 2 is set on the server before the list opens, and it shows as position 1.
        post("providerApi/services/update", "id", provider.get("id"), "token", provider.get("token"), "service_type_id", "2");
        RecyclerView rv = openList(next(MainActivity.class)).findViewById(R.id.services_list);
        assertEquals("1", marked(rv));
        assertEquals("Sedan", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());

        // The tick moves to the tapped row before any reply, and the server then holds type 3 for
        // position 2.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("2", marked(rv));
        waitFor(() -> "Service changed to Mini".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", backend.provider(email).get("service_type_id"));

        // Signing in again replaces the token, so the tap below is sent with a stale one.
        post("providerApi/login", "email", email, "password", "secret1");
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("0", marked(rv));
        // The tick first jumps to row 0, then returns to row 2 once the refusal arrives, and the
        // app starts the splash screen.
        waitFor(() -> marked(rv).equals("2"));
        assertEquals("3", backend.provider(email).get("service_type_id"));
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
    }

    /** A refresh (28) drops the shown rows at once; with no service chosen, a rejected first choice leaves no mark. */
    @Test
    public void refreshesAndUndoesARejectedFirstChoice() throws Exception {
        String email = signedIn();
        Services_List services = openList(next(MainActivity.class));
        RecyclerView rv = services.findViewById(R.id.services_list);
        // The refresh empties the list at once, before any reply, so a layout right after it binds
        // no rows.
        services.onRefresh();
        assertEquals(0, laidOut(rv).getChildCount());
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("", marked(laidOut(rv)));

        post("providerApi/login", "email", email, "password", "secret1");
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("1", marked(rv));
        waitFor(() -> marked(rv).isEmpty());
        // A provider who never chose a service holds an empty type on the server.
        assertEquals("", backend.provider(email).get("service_type_id"));
    }
}
