/*
 * Checks the dashboard, trip history and upcoming trips screens against the backend. Each test
 * signs in a provider through home, which puts it online. It then fills the server with finished
 * trips from tripDone, which makes the calls of a whole trip in order, or with scheduled rides.
 * Screens are opened from home's drawer or built directly, and their RecyclerViews are laid out at
 * a fixed size so that rows have view holders; row taps open details dialogs found through
 * ShadowDialog. Paging is driven by scrolling in small steps and idling the main looper until a
 * loading row, a null entry in the adapter's list, appears or the page arrives.
 */
package com.valvarex.genxpro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvarex.genxpro.ui.Adapter.DashboardAdapter;
import com.valvarex.genxpro.ui.Adapter.MyTripsAdapter;
import com.valvarex.genxpro.ui.Adapter.UpcomingDetailsAdapter;
import com.valvarex.genxpro.ui.activities.Chat;
import com.valvarex.genxpro.ui.activities.DashboardActivity;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.MyTripsActivity;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.ui.activities.UpcomingTripsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, the trip history and the upcoming trips, each with a trip's details. */
public class TripsTest extends AppTest {

    /**
     * Set by home and read by call and tripDone, so home must run first in each test.
     */
    private Map<String, String> provider;

    /** Signs in a new provider, puts it online and returns home. */
    private MainActivity home() throws Exception {
        String email = signedIn();
        provider = backend.provider(email);
        // Puts the provider online on the server directly; call fails the test unless the reply's
        // success is "true".
        call("availablity/update");
        return next(MainActivity.class);
    }

    /**
     * Prepends this provider's id and token to the given name-value pairs: call("x", "request_id",
     * "7") posts id, its id, token, its token, request_id, 7. Unlike the call in RideTest, it
     * asserts success, so a refused step stops the test where it happens.
     */
    private JSONObject call(String path, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        all[0] = "id"; all[1] = provider.get("id"); all[2] = "token"; all[3] = provider.get("token");
        System.arraycopy(fields, 0, all, 4, fields.length);
        JSONObject reply = post("providerApi/" + path, all);
        assertEquals("true", reply.optString("success"));
        return reply;
    }

    /** A ride the rider asked for and the provider drove, was paid for and rated. */
    private String tripDone(String rider) throws Exception {
        // requestRide returns the ride's id, which each later call passes as request_id.
        String id = backend.requestRide(provider.get("id"), rider, 12.9716, 77.5946, "MG Road", 12.9352, 77.6245, "Koramangala");
        // The provider's steps in trip order. Each call asserts success, so if the server refused
        // an out-of-order step the test would fail here.
        for (String step : new String[]{"accept", "provider_started", "provider_arrived", "service_started", "service_completed"})
            call("requests_" + step, "request_id", id);
        // The rider pays before the provider confirms the cash, then the provider rates the rider
        // 4.
        backend.riderPays(id);
        call("requests_cod_confirmation", "request_id", id);
        call("requests_rate_user", "request_id", id, "rating", "4", "comments", "ok");
        return id;
    }

    /**
     * Selects the drawer item directly, without opening the drawer, and returns the activity that
     * the selection started.
     */
    private static <T extends Activity> T fromDrawer(MainActivity home, int item, Class<T> type) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return next(type);
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * scrollToPosition only takes effect on the next layout, so the layout follows it. A holder
     * then exists even for a row below the first screen, such as position 10.
     */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        return laidOut(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The details dialog that a tap on the list's first row opens. */
    private static Dialog firstRowDetails(RecyclerView rv) throws Exception {
        // The dialog shown before the tap is kept so that an earlier details dialog is not taken
        // for the new one. The wait is for a different dialog that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        row(rv, 0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The form that the details dialogs use for dates, such as "Tuesday, 05-03-2024"; trips made
     * during the test start today.
     */
    private static String today() {
        return new SimpleDateFormat("EEEE, dd-MM-yyyy", Locale.getDefault()).format(new Date());
    }

    /** Today's earnings and trips, the totals, today's list, a trip's details (10) and a return to the screen. */
    @Test
    public void dashboardShowsTodayAndATripsDetails() throws Exception {
        MainActivity home = home();
        // Two finished trips, both made today, for the totals and the list.
        tripDone("Rita");
        tripDone("Sam");
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.dashboard));
        // Built from the started intent with a controller, so that the test can pause and resume
        // it later.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        DashboardActivity dashboard = screen.get();
        waitFor(() -> ((TextView) dashboard.findViewById(R.id.total_trips)).getText().toString().equals("2"));
        // Today's count is shown with a trailing space.
        assertEquals("2 ", ((TextView) dashboard.findViewById(R.id.today_trips)).getText().toString());
        double earned = call("dashboard").getJSONObject("data").getDouble("today_earnings");
        // Only the whole part of today's earnings is compared: 123.45 from the server must show as
        // text starting with "$ 123".
        assertTrue(((TextView) dashboard.findViewById(R.id.today_earnings)).getText().toString().startsWith("$ " + (int) earned));
        assertTrue(screen(dashboard).contains("Sedan"));
        RecyclerView rv = laidOut(dashboard.findViewById(R.id.trips_recycle));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, dashboard.findViewById(R.id.no_data).getVisibility());
        // The first row's details show its pickup, its status and today's date.
        Dialog details = firstRowDetails(rv);
        assertEquals("MG Road", text(details, R.id.from_address));
        assertEquals("Completed", text(details, R.id.cancel_status));
        assertEquals(today(), text(details, R.id.date));
        details.dismiss();
        // Pauses and resumes the screen; once the reply comes, the list must still hold 2 rows,
        // not more.
        screen.pause().resume();
        // Until the reply comes, the list shows no more rows than it holds, or is due to be laid out again.
        assertTrue(rv.isLayoutRequested() || rv.getChildCount() <= rv.getAdapter().getItemCount());
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
    }

    /** The first page (9), the next page at the end of the list (26), pull to refresh and a trip's details (10). */
    @Test
    public void myTripsPagesRefreshesAndShowsDetails() throws Exception {
        MainActivity home = home();
        // Eleven trips: the first page holds the ten newest, so the trip made first is the
        // eleventh and comes only with the next page.
        String oldest = tripDone("Rita");
        for (int i = 0; i < 10; i++) tripDone("Sam");
        MyTripsActivity trips = fromDrawer(home, R.id.my_trips, MyTripsActivity.class);
        RecyclerView rv = trips.findViewById(R.id.mytrips_recycler);
        MyTripsAdapter adapter = (MyTripsAdapter) rv.getAdapter();
        waitFor(() -> adapter.getItemCount() == 10);
        laidOut(rv);
        // Scrolls 40 pixels at a time, at most 200 times, idling the looper after each step so
        // that the list's posted work runs. It stops once the count leaves 10, when the loading
        // row or the next page arrives.
        for (int i = 0; i < 200 && adapter.getItemCount() == 10; i++) {
            rv.scrollBy(0, 40);
            shadowOf(trips.getMainLooper()).idle();
        }
        // Position 10 holds null while the page loads and holds the trip once the page arrives.
        waitFor(() -> adapter.getItemCount() == 11 && adapter.getVideos().get(10) != null);
        assertEquals(oldest, adapter.getVideos().get(10).getRequest_id());
        assertEquals("Completed", ((TextView) row(rv, 10).findViewById(R.id.cancel_status)).getText().toString());
        assertEquals("Cash", ((TextView) row(rv, 10).findViewById(R.id.payment_mode)).getText().toString());
        // A trip made after the first page loaded. The refresh drops the second page and puts this
        // trip first among ten rows.
        String newest = tripDone("Tom");
        trips.onRefresh();
        waitFor(() -> adapter.getItemCount() == 10 && adapter.getVideos().get(0).getRequest_id().equals(newest));
        Dialog details = firstRowDetails(rv);
        assertEquals("Koramangala", text(details, R.id.to_address));
        assertEquals("Completed", text(details, R.id.cancel_status));
        assertEquals(today(), text(details, R.id.date));
    }

    /** The upcoming trips (13), a trip's details (10), chat for that ride, and cancel (15). */
    @Test
    public void upcomingTripsShowDetailsChatAndCancel() throws Exception {
        home();
        // Two rides scheduled a day apart; the list puts Uma's first, and the chat message goes to
        // the ride held in later.
        String later = backend.scheduleRide(provider.get("id"), "Uma", 12.9716, 77.5946, "MG Road", 12.9352, 77.6245, "Airport", "25-12-2030 09:30:00");
        backend.scheduleRide(provider.get("id"), "Vic", 12.9716, 77.5946, "MG Road", 12.9352, 77.6245, "Airport", "26-12-2030 09:30:00");
        backend.riderSays(later, "Flight lands at 9");
        Application app = RuntimeEnvironment.getApplication();
        // Built directly with an explicit intent rather than from the drawer.
        UpcomingTripsActivity upcoming = Robolectric.buildActivity(UpcomingTripsActivity.class, new Intent(app, UpcomingTripsActivity.class)).setup().get();
        RecyclerView rv = upcoming.findViewById(R.id.upcoming_recycler);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        Dialog details = firstRowDetails(rv);
        assertEquals("Uma", text(details, R.id.name));
        assertEquals("25-12-2030 09:30:00", text(details, R.id.time));
        assertEquals("Airport", text(details, R.id.to_address));

        details.findViewById(R.id.chat).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The chat tap only starts an intent, so the chat screen is built from it here and
        // destroyed once its history and title are checked.
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, intent).setup();
        waitFor(() -> screen(chat.get()).contains("Flight lands at 9"));
        assertEquals("Uma", ((TextView) chat.get().findViewById(R.id.title)).getText().toString());
        chat.destroy();

        // Cancels from the same details dialog; the server then marks the ride cancelled.
        details.findViewById(R.id.cancel_upcoming).performClick();
        waitFor(() -> "Scheduled ride cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cancelled", backend.tripState(later));
    }

    /** With no trips each screen shows its no-data text instead of the list. */
    @Test
    public void emptyRepliesShowTheNoDataTexts() throws Exception {
        MainActivity home = home();
        // A provider with no trips: each screen must hide its list and show its no-data text once
        // the empty reply arrives.
        DashboardActivity dashboard = fromDrawer(home, R.id.dashboard, DashboardActivity.class);
        waitFor(() -> dashboard.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.trips_recycle).getVisibility());
        assertEquals("0 ", ((TextView) dashboard.findViewById(R.id.today_trips)).getText().toString());
        MyTripsActivity trips = fromDrawer(home, R.id.my_trips, MyTripsActivity.class);
        waitFor(() -> trips.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, trips.findViewById(R.id.mytrips_recycler).getVisibility());
        // Built without an intent; Robolectric supplies a default one.
        UpcomingTripsActivity upcoming = Robolectric.buildActivity(UpcomingTripsActivity.class).setup().get();
        waitFor(() -> upcoming.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, upcoming.findViewById(R.id.upcoming_recycler).getVisibility());
    }

    /** Scrolling to the end of the upcoming trips loads each further page (27). */
    @Test
    public void upcomingTripsPageOnScroll() throws Exception {
        home();
        // 21 rides make pages of 10, 10 and 1, so two further pages must load.
        for (int i = 0; i < 21; i++)
            backend.scheduleRide(provider.get("id"), "Uma", 12.9716, 77.5946, "MG Road", 12.9352, 77.6245, "Airport", "25-12-2030 09:30:00");
        UpcomingTripsActivity upcoming = Robolectric.buildActivity(UpcomingTripsActivity.class).setup().get();
        RecyclerView rv = upcoming.findViewById(R.id.upcoming_recycler);
        UpcomingDetailsAdapter adapter = (UpcomingDetailsAdapter) rv.getAdapter();
        waitFor(() -> adapter.getItemCount() == 10);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 300); // a short screen, so that the rows scroll
        // Keeps scrolling, with a short sleep for replies, until all 21 rows are in and no loading
        // row is left, giving up after 400 steps.
        for (int i = 0; i < 400 && (adapter.getItemCount() < 21 || adapter.getVideos().contains(null)); i++) {
            rv.scrollBy(0, 40);
            Thread.sleep(10);
            shadowOf(upcoming.getMainLooper()).idle();
        }
        assertEquals(21, adapter.getItemCount());
        assertFalse(adapter.getVideos().contains(null));
    }

    /** A full last page asks for the next one (skip 10), gets none, and keeps its 10 rows without the loading row. */
    @Test
    public void pagingEndsAfterAFullLastPage() throws Exception {
        MainActivity home = home();
        // Exactly ten trips fill the first page, so reaching the end still asks for more.
        for (int i = 0; i < 10; i++) tripDone("Rita");
        MyTripsActivity trips = fromDrawer(home, R.id.my_trips, MyTripsActivity.class);
        RecyclerView rv = trips.findViewById(R.id.mytrips_recycler);
        MyTripsAdapter adapter = (MyTripsAdapter) rv.getAdapter();
        waitFor(() -> adapter.getItemCount() == 10);
        laidOut(rv);
        boolean footer = false;
        // Scrolls until the loading row appears, which shows that the next page was asked for.
        for (int i = 0; i < 200 && !footer; i++) {
            rv.scrollBy(0, 40);
            shadowOf(trips.getMainLooper()).idle();
            footer = adapter.getVideos().contains(null);
        }
        assertTrue(footer);
        // The empty next page removes the loading row and adds nothing.
        waitFor(() -> !adapter.getVideos().contains(null));
        assertEquals(10, adapter.getItemCount());
    }

    /**
     * A trip's (10) request_started_time "dd-MM-yyyy HH:mm:ss" is shown as its weekday
     * and date; details without an invoice open too.
     */
    @Test
    public void detailsReadTheStartDateAsDayMonthYear() throws Exception {
        // Only created, not set up, since the adapter's tripDetails is called with fixed values
        // rather than a server reply.
        MyTripsAdapter trips = (MyTripsAdapter) ((RecyclerView) Robolectric.buildActivity(MyTripsActivity.class).create().get()
                .findViewById(R.id.mytrips_recycler)).getAdapter();
        // 05-03-2024 is read as day, month, year, which gives Tuesday; read month first it would
        // be 3 May, a Friday.
        trips.tripDetails("Rita", "", "A", "B", "05-03-2024 10:20:30", "", "4", "1 km", "9", "5 min", "", "$", "7", "9", "8", "1", "Cancelled");
        assertEquals("Tuesday, 05-03-2024", text(ShadowDialog.getLatestDialog(), R.id.date));
        assertEquals("Cancelled", text(ShadowDialog.getLatestDialog(), R.id.cancel_status));
        DashboardAdapter today = (DashboardAdapter) ((RecyclerView) Robolectric.buildActivity(DashboardActivity.class).create().get()
                .findViewById(R.id.trips_recycle)).getAdapter();
        // The last second of the year still falls on its own day: Sunday, 31-12-2023.
        today.tripDetails("Rita", "", "A", "B", "31-12-2023 23:59:59", "", "4", "1 km", "9", "5 min", "", "$", "7", "9", "8", "1", "Completed");
        assertEquals("Sunday, 31-12-2023", text(ShadowDialog.getLatestDialog(), R.id.date));
        // A details reply passed straight in with the code 10, whose data holds no invoice; the
        // dialog must still open and show its status.
        today.onTaskCompleted(new JSONObject().put("success", "true").put("data", new JSONObject()
                .put("request_started_time", "01-01-2024 08:00:00").put("status_display_text", "Cancelled")).toString(), 10);
        assertEquals("Cancelled", text(ShadowDialog.getLatestDialog(), R.id.cancel_status));
    }

    /** A refused cancel shows the server's reason; a list fetch with a replaced token ends the session. */
    @Test
    public void failedRepliesShowTheReasonOrEndTheSession() throws Exception {
        MainActivity home = home();
        String ride = backend.scheduleRide(provider.get("id"), "Uma", 12.9716, 77.5946, "MG Road", 12.9352, 77.6245, "Airport", "25-12-2030 09:30:00");
        Application app = RuntimeEnvironment.getApplication();
        UpcomingTripsActivity upcoming = Robolectric.buildActivity(UpcomingTripsActivity.class).setup().get();
        RecyclerView rv = upcoming.findViewById(R.id.upcoming_recycler);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Details of the one scheduled ride, which the rider then cancels on the server.
        Dialog details = firstRowDetails(rv);
        backend.riderCancels(ride);
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        details.findViewById(R.id.cancel_upcoming).performClick();
        waitFor(() -> "This request can't be cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // The refused cancel shows the server's reason and starts no screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Signing in again replaces the token, so the trip history's first fetch is refused and
        // the app goes to the splash screen with the server's message.
        post("providerApi/login", "email", provider.get("email"), "password", "secret1");
        fromDrawer(home, R.id.my_trips, MyTripsActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Invalid token, please sign in again", ShadowToast.getTextOfLatestToast());
    }
}
