/*
 * Shows a paged RecyclerView list of past trips with a trailing loading row, which is marked by a
 * null entry in the adapter-owned list. The caller fills the list with addVideos. When it wants
 * the next page, showLoading appends the null footer and calls the OnLoadMoreListener once. The
 * caller then needs to call dismissLoading, addVideosMore and setLoading(true), in that order,
 * before another load can start. Tapping a trip card fetches and shows its details in a dialog,
 * following the same request, parse and dialog path as DashboardAdapter.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.myTripsModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.networking.OnLoadMoreListener;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.MyTripsActivity;
import com.valvarex.genxpro.utils.PrefHelper;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class MyTripsAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {

    List<myTripsModel> data;
    MyTripsActivity context;
    OnLoadMoreListener listener;
    /**
     * View-type codes: HISTORY marks a real trip and LOADING marks the null footer entry.
     */
    public static final int HISTORY = 1, LOADING = 2;
    /**
     * Acts as a gate: true means a load may start. It starts true, showLoading clears it, and only
     * setLoading(true) reopens it.
     */
    private boolean isLoading;
    private LayoutInflater inflater;
    CoordinatorLayout root_layout;

    public MyTripsAdapter(MyTripsActivity context, CoordinatorLayout root_layout, OnLoadMoreListener listener) {
        this.context = context;
        isLoading = true;
        this.root_layout = root_layout;
        data = new ArrayList<>();
        this.listener = listener;
        inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than these two returns null, but getItemViewType only ever yields
        // LOADING or HISTORY.
        if (viewType == LOADING) {
            View view = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == HISTORY) {
            View view = inflater.inflate(R.layout.mytrips_layout, parent, false);
            return new MyTripsAdapter.ViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // The holder class decides the branch: trip rows are filled in, while footer rows only
        // start their indicator.
        if (holder instanceof ViewHolder) {
            final ViewHolder v = (ViewHolder) holder;
            final myTripsModel trip = data.get(position);
            // Float.parseFloat throws on a rating that isn't numeric, such as an empty string, and
            // the exception escapes onBindViewHolder.
            Float rating = Float.parseFloat(trip.getUser_rating());

            // The listener is set on every bind and captures the final trip, so a recycled card
            // opens the trip it now shows.
            v.my_trip_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String request_id = trip.getRequest_id();
                    single_history(request_id);
                }
            });

            // Unlike the dialog, the list puts a space after the currency, e.g. "$ 12.50".
            v.amount.setText(PrefHelper.getInstance().getCurrency() + " " + trip.getTotal());
            v.date.setText(trip.getRequest_create_time());
            v.cancel_status.setText(trip.getStatusDisplayText());

            if (trip.getStatusDisplayText().equalsIgnoreCase("Completed")) {
                v.cancel_status.setTextColor(context.getResources().getColor(R.color.green));

            } else {
                v.cancel_status.setTextColor(context.getResources().getColor(R.color.red));
            }

            Glide.with(context).load(trip.getRequest_map_image()).into(v.map_image);

            v.payment_mode.setText(trip.getPayment_mode());


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder v = (LoadingViewHolder) holder;
            // Runs on each bind of the footer, so a recycled loading row animates in again.
            v.indicatorView.smoothToShow();

        }
    }

    /**
     * Ids are positions, so an item's id changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the loading footer; every non-null entry is a trip.
        return data.get(position) != null ? HISTORY : LOADING;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Does nothing unless the gate is open and both data and listener are non-null. Closing the
     * gate before posting means repeated calls queue only one footer.
     */
    public void showLoading() {
        if (isLoading && data != null && listener != null) {
            isLoading = false;
            // Posting defers the insert to a later turn of the current thread's message loop,
            // outside the calling callback. RecyclerView rejects change notifications made while
            // it is scrolling or computing a layout. The Handler binds to the calling thread's
            // Looper, so this must be called from a thread that has one.
            new Handler().post(new Runnable() {
                public void run() {

                    // Appends the footer and reports its index, e.g. with 10 trips the null lands
                    // at index 9 after insertion, and 9 is notified.
                    data.add(null);
                    notifyItemInserted(data.size() - 1);
                    // The listener is called only after the footer is in the list, so the caller's
                    // load runs with the loading row already present.
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes whatever the last element is, so it must be called only while the null footer is
     * last, or a real trip is dropped. With 11 entries, index 10 is removed, size becomes 10, and
     * notifyItemRemoved(10) reports the removed row's old position.
     */
    public void dismissLoading() {
        if (data != null && data.size() > 0) {
            data.remove(data.size() - 1);
            notifyItemRemoved(data.size());
        }
    }

    /**
     * Replaces every entry, including any footer, and refreshes the whole list.
     */
    public void addVideos(List<myTripsModel> videos) {
        data.clear();
        data.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * startIndex is the old size, e.g. 10 entries plus 5 new ones notifies positions 10 to 14. A
     * footer still in the list would end up mid-list and render as a loading row.
     */
    public void addVideosMore(List<myTripsModel> videos) {
        int startIndex = data.size();
        data.addAll(videos);
        notifyItemRangeInserted(startIndex, videos.size());
    }

    /**
     * Returns the live list, so changes made through it bypass the adapter's notifications.
     */
    public List<myTripsModel> getVideos() {
        return data;
    }

    /**
     * Posts the request-view call with the stored id and token; this adapter is the listener, and
     * onTaskCompleted handles the REQUEST_VIEW_CODE reply.
     */
    public void single_history(String request_id) {
        try {

            HashMap<String, String> map = new HashMap<>();
            map.put("url", util.API.REQUEST_VIEW);
            map.put("id", PrefHelper.getInstance().getId());
            map.put("token", PrefHelper.getInstance().getToken());
            map.put("request_id", request_id);
            new HttpRequester(context, util.POST, map, util.API_CODE.REQUEST_VIEW_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        // Only REQUEST_VIEW_CODE replies are handled; any exception in parsing or building the
        // dialog is printed and no dialog is shown.
        if (requestCode == util.API_CODE.REQUEST_VIEW_CODE) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // optString turns a JSON boolean true into "true", so a boolean or string success
                // both pass the case-insensitive check.
                if (jsonObject.optString("success").equalsIgnoreCase("true")) {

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
                    String status_display_text = response_data.optString("status_display_text");

                    JSONObject invoice = response_data.optJSONObject("provider_invoice");
                    if (invoice == null) invoice = new JSONObject();


                    String currency = invoice.optString("currency");
                    String provider_commission = invoice.optString("provider_commission");
                    String total1 = invoice.optString("total");
                    String service_fare = invoice.optString("service_fare");
                    String tax_price = invoice.optString("tax_price");


                    tripDetails(userFirstName, userPicture, s_address, d_address, requestStartedTime, requestEndedTime, userRating, totalDistance,
                            total, totalTime, request_map_image, currency, provider_commission, total1, service_fare, tax_price, status_display_text);


                } else {
                    util.errorHandling(context, jsonObject);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills and shows the full-screen trip dialog. Money fields use the preference currency,
     * deductions get a leading "-", and both earnings views show the provider commission. Throws
     * ParseException when the start date does not match dd-MM-yyyy.
     */
    public void tripDetails(String userFirstName, String userPicture, String s_address, String d_address, String requestStartedTime, String requestEndedTime, String userRating, String totalDistance, String total, String totalTime, String request_map_image, String currency, String provider_commission, String total1, String service_fare, String tax_price, String status_display_text) throws ParseException {

        final Dialog dialog = new Dialog(context, R.style.AppTheme_NoTitleBar_Main);
        // FEATURE_NO_TITLE has to be requested before setContentView to take effect.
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
        fare.setText(PrefHelper.getInstance().getCurrency() + total1);
        distance.setText(totalDistance);
        time_taken.setText(totalTime);
        yourEarnings.setText(PrefHelper.getInstance().getCurrency() + provider_commission);
        earnings.setText(PrefHelper.getInstance().getCurrency() + provider_commission);
        uber_fare.setText("-"+PrefHelper.getInstance().getCurrency() + service_fare);
        tax.setText("-"+PrefHelper.getInstance().getCurrency() + tax_price);

        // The text is the same in both branches; only the colour differs, green for "Completed" in
        // any case and red otherwise.
        if (status_display_text.equalsIgnoreCase("Completed")) {
            cancel_status.setText(status_display_text);
            cancel_status.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            cancel_status.setText(status_display_text);
            cancel_status.setTextColor(context.getResources().getColor(R.color.red));
        }

        // Whitespace split: the first token is the date and a second token must exist, otherwise
        // NoSuchElementException reaches the caller's catch.
        StringTokenizer st2 = new StringTokenizer(requestStartedTime);
        String dataInputPartOne = st2.nextToken();
        // the time part is required but not shown
        st2.nextToken();

        SimpleDateFormat sdf = null;

        String pattern;

        pattern = "dd-MM-yyyy";// input pattern
        String pattern1 = "EEEE"; //out put pattern
        sdf = new SimpleDateFormat(pattern);
        // The lenient default parser rolls out-of-range values over. EEEE gives the full weekday
        // in the default locale, and the label reads "<weekday>, <original date text>".
        Date date1 = sdf.parse(dataInputPartOne);
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(pattern1);
        String day = simpleDateformat.format(date1);
        date.setText(day + ", " + dataInputPartOne);


        Glide.with(context).load(request_map_image).into(map_trip_pic);

        dialog.show();


    }

    /**
     * Looks up a trip row's views once at creation so binding only assigns values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView map_image;
        TextView amount, date, cancel_status, payment_mode;
        LinearLayout my_trip_card;

        public ViewHolder(View itemView) {
            super(itemView);
            map_image = itemView.findViewById(R.id.image_view);
            amount = itemView.findViewById(R.id.amount);
            date = itemView.findViewById(R.id.date);
            my_trip_card = itemView.findViewById(R.id.my_trip_card);
            payment_mode = itemView.findViewById(R.id.payment_mode);
            cancel_status = itemView.findViewById(R.id.cancel_status);
        }
    }

    /**
     * Holds the footer row's progress indicator, which onBindViewHolder animates in.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.progress);
        }
    }
}
