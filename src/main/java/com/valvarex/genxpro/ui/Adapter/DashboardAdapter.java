/*
 * Binds dashboard entries into RecyclerView rows, showing the date, the service type and a
 * currency-prefixed total. Tapping a row's trip-detail area asks the server for that request's
 * details. single_history posts to the request-view API with the stored id and token and passes
 * this adapter as the listener. onTaskCompleted parses the reply, and tripDetails fills and shows
 * a full-screen dialog from it. Any failure along that path is printed and no dialog appears.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.DashBoardModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.DashboardActivity;
import com.valvarex.genxpro.utils.PrefHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> implements AsyncTaskCompleteListener {

    /**
     * The activity doubles as the Context for the inflater, the dialog, Glide, HttpRequester and
     * util.errorHandling.
     */
    DashboardActivity context;
    /**
     * Held by reference, so the caller's list and this adapter see the same items.
     */
    ArrayList<DashBoardModel> data;
    private LayoutInflater inflater;

    public DashboardAdapter(DashboardActivity context, ArrayList<DashBoardModel> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public DashboardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_dasdboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final DashBoardModel dash = data.get(position);
        holder.date.setText(dash.getDate());
        holder.service_type.setText(dash.getService_type());
        // The currency from preferences is joined with no space, e.g. "$" + "12.50" gives
        // "$12.50".
        holder.amount.setText(PrefHelper.getInstance().getCurrency() + dash.getTotal());

        // The listener is set again on every bind and captures the final dash, so a recycled row
        // always opens the item it currently shows.
        holder.trip_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                single_history(dash.getRequest_id());
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        // Replies tagged with any other request code are ignored.
        if (requestCode == util.API_CODE.REQUEST_VIEW_CODE) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // success is compared as a string, ignoring case; optString turns a JSON boolean
                // true into "true", so both forms pass.
                if (jsonObject.optString("success").equalsIgnoreCase("true")) {

                    // getJSONObject throws when "data" is absent, and the catch below then
                    // swallows it, so no dialog is shown.
                    JSONObject response_data = jsonObject.getJSONObject("data");

                    String userFirstName = response_data.optString("user_first_name");
                    String userPicture = response_data.optString("user_picture");
                    String s_address = response_data.optString("s_address");
                    String d_address = response_data.optString("d_address");
                    String requestStartedTime = response_data.optString("request_started_time");
                    String requestEndedTime = response_data.optString("request_ended_time");
                    String userRating = response_data.optString("user_rating");
                    String totalDistance = response_data.optString("total_distance");
                    String totalTime = response_data.optString("total_time");
                    String total = response_data.optString("total");
                    String request_map_image = response_data.optString("request_map_image");


                    // optString returns "" for absent keys, so missing invoice fields, or a missing
                    // invoice, show as a bare currency prefix.
                    JSONObject invoice = response_data.optJSONObject("provider_invoice");
                    if (invoice == null) invoice = new JSONObject();

                    String currency = invoice.optString("currency");
                    String provider_commission = invoice.optString("provider_commission");
                    String total1 = invoice.optString("total");
                    String service_fare = invoice.optString("service_fare");
                    String tax_price = invoice.optString("tax_price");
                    String status_display_text = response_data.optString("status_display_text");

                    // tripDetails can throw on the start-time parsing; that is caught below as
                    // well, leaving the dialog unshown.
                    tripDetails(userFirstName, userPicture, s_address, d_address, requestStartedTime, requestEndedTime, userRating, totalDistance,
                            total, totalTime, request_map_image, currency, provider_commission, total1, service_fare, tax_price, status_display_text);

                } else {
                    // Failed replies are handed to util.errorHandling along with the activity.
                    util.errorHandling(context, jsonObject);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the POST parameters: "url" carries the endpoint, and id and token come from
     * PrefHelper. this is passed as the listener, and onTaskCompleted only acts on replies tagged
     * with REQUEST_VIEW_CODE.
     */
    public void single_history(String request_id) {
        try {

            HashMap<String, String> map = new HashMap<>();
            map.put("url", util.API.REQUEST_VIEW);
            map.put("id", PrefHelper.getInstance().getId());
            map.put("token", PrefHelper.getInstance().getToken());
            map.put("request_id", request_id);
            // The HttpRequester instance is not kept; its results are expected back only through
            // the listener argument.
            new HttpRequester(context, util.POST, map, util.API_CODE.REQUEST_VIEW_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and shows the trip-detail dialog from the parsed strings. Money fields are prefixed
     * with the currency from preferences, not the invoice currency, and the dialog's date line is
     * built from requestStartedTime. Throws ParseException when that date part does not match
     * dd-MM-yyyy.
     */
    public void tripDetails(String userFirstName, String userPicture, String s_address, String d_address, String requestStartedTime, String requestEndedTime, String userRating, String totalDistance, String total, String totalTime, String request_map_image, String currency, String provider_commission, String total1, String service_fare, String tax_price, String status_display_text) throws ParseException {

        // Uses the no-title-bar app theme and also requests FEATURE_NO_TITLE before
        // setContentView, which must come first for the feature to take effect.
        final Dialog dialog = new Dialog(context, R.style.AppTheme_NoTitleBar_Main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_mytrips_detail);

        FrameLayout back = dialog.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ImageView map_trip_pic = dialog.findViewById(R.id.map);
        TextView date = dialog.findViewById(R.id.date);
        TextView earnings = dialog.findViewById(R.id.earnings);
        TextView fare = dialog.findViewById(R.id.fare);
        TextView uber_fare = dialog.findViewById(R.id.uber_fare);
        TextView yourEarnings = dialog.findViewById(R.id.your_earnings);

        TextView from_address = dialog.findViewById(R.id.from_address);
        TextView to_address = dialog.findViewById(R.id.to_address);
        TextView distance = dialog.findViewById(R.id.distance);
        TextView time_taken = dialog.findViewById(R.id.time_taken);
        TextView tax = dialog.findViewById(R.id.tax);
        TextView cancel_status = dialog.findViewById(R.id.cancel_status);


        from_address.setText(s_address);
        to_address.setText(d_address);
        // The fare shows the invoice total (total1), not the top-level total. Both earnings views
        // show the provider commission.
        fare.setText(PrefHelper.getInstance().getCurrency() + total1);
        distance.setText(totalDistance);
        time_taken.setText(totalTime);
        yourEarnings.setText(PrefHelper.getInstance().getCurrency() + provider_commission);
        earnings.setText(PrefHelper.getInstance().getCurrency() + provider_commission);
        // Deductions get a leading minus, e.g. "-" + "$" + "2.00" gives "-$2.00".
        uber_fare.setText("-" + PrefHelper.getInstance().getCurrency() + service_fare);
        tax.setText("-" + PrefHelper.getInstance().getCurrency() + tax_price);


        // "completed" in any letter case is green; every other status, including an empty one, is
        // red.
        if (status_display_text.equalsIgnoreCase("completed")) {
            cancel_status.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            cancel_status.setTextColor(ContextCompat.getColor(context, R.color.red));
        }
        cancel_status.setText(status_display_text);


        // StringTokenizer splits on whitespace, so a value of the form "<date> <time>" yields the
        // date first. If either token is missing, nextToken throws NoSuchElementException, which
        // the caller's catch swallows.
        StringTokenizer st2 = new StringTokenizer(requestStartedTime);
        String dataInputPartOne = st2.nextToken();
        // the time part is required but not shown
        st2.nextToken();

        SimpleDateFormat sdf = null;

        String pattern;

        pattern = "dd-MM-yyyy";// input pattern
        String pattern1 = "EEEE"; //out put pattern
        sdf = new SimpleDateFormat(pattern);
        // SimpleDateFormat is lenient by default, so out-of-range day or month numbers roll over
        // instead of failing. EEEE then gives the full weekday name in the default locale, and the
        // label reads "<weekday>, <original date text>".
        Date date1 = sdf.parse(dataInputPartOne);
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(pattern1);
        String day = simpleDateformat.format(date1);
        date.setText(day + ", " + dataInputPartOne);


        Glide.with(context).load(request_map_image).into(map_trip_pic);

        dialog.show();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView date, amount, service_type;
        FrameLayout trip_detail;

        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            service_type = itemView.findViewById(R.id.service_type);
            amount = itemView.findViewById(R.id.amount);
            trip_detail = itemView.findViewById(R.id.trip_detail);
        }
    }
}
