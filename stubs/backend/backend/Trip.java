// Backend stand-in: one ride (an offer, a scheduled ride or a trip), its fare, invoice and chat.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;

final class Trip {
    enum State { OFFERED, LAPSED, REJECTED, SCHEDULED, ACTIVE, COMPLETED, CANCELLED }

    static final int OFFER_SECONDS = 60;
    static final double TAX_RATE = 0.10, PROVIDER_SHARE = 0.80;
    static final String CURRENCY = "$", DATE = "dd-MM-yyyy HH:mm:ss";

    final String id, providerId, userId, userFirstName, sAddress, dAddress, laterTime;
    final String serviceName;
    final double sLat, sLng, dLat, dLng, baseFare, perKm;
    final long createdAt = System.currentTimeMillis();
    final List<String[]> messages = new ArrayList<>(); // {sender, text, created_at}
    State state;
    boolean assigned;             // accepted or scheduled: the provider's own trip, shown in history when it ends
    String requestStatus = "1", providerStatus = "0", comments = "", cancelledBy = "";
    long acceptedAt, serviceStartedAt, endedAt;
    double rating = -1;

    Trip(String id, String providerId, String userId, String userFirstName, double sLat, double sLng, String sAddress,
         double dLat, double dLng, String dAddress, String laterTime, String[] service) {
        this.id = id; this.providerId = providerId; this.userId = userId; this.userFirstName = userFirstName;
        this.sLat = sLat; this.sLng = sLng; this.sAddress = sAddress; this.dLat = dLat; this.dLng = dLng; this.dAddress = dAddress;
        this.laterTime = laterTime == null ? "" : laterTime;
        this.serviceName = service[1]; this.baseFare = Double.parseDouble(service[3]); this.perKm = Double.parseDouble(service[4]);
    }

    int timeLeft() { return (int) (OFFER_SECONDS - (System.currentTimeMillis() - createdAt) / 1000); }
    boolean invoiced() { return endedAt > 0 && state != State.CANCELLED; }
    boolean beforeArrival() { return state == State.ACTIVE && ("1".equals(providerStatus) || "2".equals(providerStatus)); }

    double km() {
        double r = 6371.0, p1 = Math.toRadians(sLat), p2 = Math.toRadians(dLat);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(dLng - sLng) / 2), 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
    double serviceFare() { return round(baseFare + perKm * km()); }
    double tax() { return round(serviceFare() * TAX_RATE); }
    double total() { return round(serviceFare() + tax()); }
    double commission() { return round(serviceFare() * PROVIDER_SHARE); }
    long minutes() { return invoiced() ? Math.max(1, Math.round((endedAt - serviceStartedAt) / 60000.0)) : 0; }

    String totalText() { return invoiced() ? money(total()) : money(0); }
    String distanceText() { return String.format(Locale.US, "%.2f km", invoiced() ? km() : 0.0); }
    String timeText() { return minutes() + " min"; }
    String statusText() {
        switch (state) {
            case COMPLETED: return "Completed";
            case CANCELLED: return "Cancelled";
            case SCHEDULED: return "Scheduled";
            case ACTIVE: return "In progress";
            default: return "Requested";
        }
    }

    /** {total, service_fare, tax_price, provider_commission, currency}: zeros until the trip is completed. */
    org.json.JSONObject invoiceEntry() {
        boolean done = invoiced();
        return Web.obj("total", money(done ? total() : 0), "service_fare", money(done ? serviceFare() : 0),
                "tax_price", money(done ? tax() : 0), "provider_commission", money(done ? commission() : 0),
                "base_price", money(done ? baseFare : 0), "distance", distanceText(), "currency", CURRENCY);
    }

    JSONArray invoice() {
        JSONArray a = new JSONArray();
        if (invoiced()) a.put(invoiceEntry());
        return a;
    }

    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static String time(long ms) { return ms <= 0 ? "" : new SimpleDateFormat(DATE, Locale.US).format(new Date(ms)); }
}
