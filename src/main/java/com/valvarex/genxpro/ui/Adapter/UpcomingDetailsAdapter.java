/*
 * Pages a list of upcoming trips, using a null entry at the end of the list as a loading footer.
 * showLoading appends that footer and asks the listener for the next page. dismissLoading removes
 * the last entry, addVideosMore appends a page, and addVideos replaces the whole list. Tapping a
 * trip posts a request for its details, and onTaskCompleted builds a dialog from the reply. That
 * dialog's cancel button posts a cancel request whose reply also returns to onTaskCompleted.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.myTripsModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.networking.OnLoadMoreListener;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.Chat;
import com.valvarex.genxpro.ui.activities.UpcomingTripsActivity;
import com.valvarex.genxpro.utils.PrefHelper;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONObject;

public class UpcomingDetailsAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener{

    /**
     * View-type codes from getItemViewType: a real trip is UPCOMING and a null entry is LOADING.
     */
    public static final int UPCOMING = 1;

    public static final int LOADING = 2;

    /**
     * Gate for showLoading. When true, the next call adds a footer and requests a page;
     * showLoading then sets it false until setLoading(true) reopens it. It starts true, so the
     * first call goes through.
     */
    private boolean isLoading = true;

    UpcomingTripsActivity context;

    OnLoadMoreListener listener;

    CoordinatorLayout root_layout;

    private LayoutInflater inflater;

    List<myTripsModel> data;

    public UpcomingDetailsAdapter(UpcomingTripsActivity context, CoordinatorLayout root_layout, OnLoadMoreListener listener) {

        this.context = context;


        this.root_layout=root_layout;

        data = new ArrayList<>();

        this.listener = listener;

        inflater= (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @NonNull

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        RecyclerView.ViewHolder holder = null;

        View view = null;

        // Example: a position holding null has type 2 and gets the loading layout with its
        // progress indicator; any trip has type 1 and gets layout_mytrips.
        if (i == LOADING) {

            view = inflater.inflate(R.layout.loading, viewGroup, false);

            return new LoadingViewHolder(view);

        }

        else if (i == UPCOMING) {

            view = inflater.inflate(R.layout.layout_mytrips, viewGroup, false);

            holder = new ViewHolder(view);

            return holder;

        }



        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {

        // Trip rows bind nothing but a click listener. The request id is captured at bind time, so
        // the click targets the trip this holder was last bound to.
        if (holder instanceof ViewHolder) {

            final String request_id = data.get(i).getRequest_id();

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The details arrive later in onTaskCompleted under REQUEST_VIEW_CODE.
                    single_history(request_id);
                }
            });

        }

        else if (holder instanceof LoadingViewHolder) {

            ((LoadingViewHolder) holder).indicatorView.smoothToShow();

        }


    }

    @Override
    public int getItemCount() {

        return (data == null) ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry marks the footer: with three trips and a footer, positions 0 to 2 are
        // UPCOMING and 3 is LOADING.
        return data.get(position) != null ? UPCOMING : LOADING;
    }

    public void setLoading(boolean loading) {

        isLoading = loading;
    }

    /**
     * Does nothing unless the gate is open and both a list and a listener exist. The footer insert
     * and onLoadMore run in a Runnable posted to a Handler on the calling thread's looper, so they
     * happen after the current call returns.
     */
    public void showLoading() {
        if (isLoading && data != null && listener != null) {

            isLoading = false;

            new Handler().post(new Runnable() {

                public void run() {

                    data.add(null);

                    // The footer's index is the last index after the add, e.g. 3 when three trips
                    // were present.
                    notifyItemInserted(data.size() - 1);

                    listener.onLoadMore();
                }
            });


        }
    }

    /**
     * Removes the last entry whichever it is; right after showLoading, that is the null footer.
     * notifyItemRemoved gets the new size, which equals the removed index: with 4 entries, index 3
     * is removed and 3 is notified.
     */
    public void dismissLoading() {
        if (data != null && data.size() > 0) {

            data.remove(data.size() - 1);

            notifyItemRemoved(data.size());
        }
    }

    /**
     * Replaces the whole list and redraws every row; a footer, if present, is dropped too.
     */
    public void addVideos(List<myTripsModel> myTrips) {

        data.clear();

        data.addAll(myTrips);

        notifyDataSetChanged();

    }

    /**
     * Appends after the current end. Example: with 10 entries and a page of 5, inserts are
     * notified at positions 10 to 14.
     */
    public void addVideosMore(List<myTripsModel> myTrips) {

        int scrollPosition = data.size();

        data.addAll(myTrips);

        notifyItemRangeInserted(scrollPosition, myTrips.size());

    }

    /**
     * Returns the adapter's own list rather than a copy, so edits made through it bypass the
     * notify calls.
     */
    public List<myTripsModel> getVideos() {

        return data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        public ViewHolder(View view) {

            super(view);


        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever entries before it are added or
        // removed.
        return position;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {

            super(itemView);

            indicatorView = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Posts the trip's request id with the stored user id and token to the cancel endpoint. The
     * reply comes back to onTaskCompleted under CANCEL_REQUEST_CODE.
     */
    public void cancel_request(String id)
    {

        try {


            HashMap<String, String> params = new HashMap<>();

            params.put("url", util.API.CANCEL_REQUEST);

            params.put("id", PrefHelper.getInstance().getId());

            params.put("token", PrefHelper.getInstance().getToken());

            params.put("request_id", id);

            new HttpRequester(context, util.POST, params, util.API_CODE.CANCEL_REQUEST_CODE, this);


        } catch (Exception e) {

            e.printStackTrace();
        }
    }



    /**
     * Same request shape as cancel_request, aimed at the request-view endpoint.
     */
    public void single_history(String id) {

        try {


            HashMap<String, String> params = new HashMap<>();

            params.put("url", util.API.REQUEST_VIEW);

            params.put("id", PrefHelper.getInstance().getId());

            params.put("token", PrefHelper.getInstance().getToken());

            params.put("request_id", id);

            new HttpRequester(context, util.POST, params, util.API_CODE.REQUEST_VIEW_CODE, this);


        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    @Override
    public void onTaskCompleted(String response, int task_code) {

        // The two codes are checked independently. A reply counts as successful when "success" is
        // "true" in any letter case.
        if (task_code == util.API_CODE.REQUEST_VIEW_CODE) {

            try {

                JSONObject jsonObject = new JSONObject(response);


                if (jsonObject.optString("success").equalsIgnoreCase("true")) {

                    // getJSONObject throws when "data" is missing or not an object; control then
                    // lands in the catch and no dialog is shown.
                    JSONObject requestData = jsonObject.getJSONObject("data");


                    // optString gives "" for any missing field, so the dialog still opens with
                    // that field blank.
                    String request_id = requestData.optString("request_id");

                    String user_first_name = requestData.optString("user_first_name");

                    String user_picture=requestData.optString("user_picture");

                    String sourceAddress=requestData.optString("s_address");

                    String destinationAddress=requestData.optString("d_address");

                    String laterTime=requestData.optString("request_later_time");

                    String rating=requestData.optString("user_rating");

                    String mapImage=requestData.optString("request_map_image");

                    tripDetails(request_id,user_first_name,user_picture,sourceAddress,destinationAddress,laterTime,rating,mapImage);


                }


                else
                {

                    util.errorHandling(context,jsonObject);


                }

            }

            catch (Exception e) {

                e.printStackTrace();

            }



        }


        if (task_code == util.API_CODE.CANCEL_REQUEST_CODE)
        {


            try {

                JSONObject jsonObject = new JSONObject(response);


                if (jsonObject.optString("success").equalsIgnoreCase("true")) {


                        // A successful cancel only shows the server's message; the list and the
                        // open dialog are left as they are.
                        util.showToast(context,jsonObject.optString("message"));

                }


                else
                {

                    util.errorHandling(context,jsonObject);

                }

            }

            catch (Exception e) {

                e.printStackTrace();

            }

        }


    }

    /**
     * Opens a full-screen dialog for one trip, filling its text, rating and both images from the
     * reply, and wires cancel and chat to this trip's request id.
     */
    public void tripDetails(String request_id, String user_first_name, String user_picture, String sourceAddress, String destinationAddress, String laterTime, String rating, String request_map_image)
    {

        Dialog dialog = new Dialog(context, R.style.AppTheme_NoTitleBar_Main);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.layout_trip_details);

        FrameLayout back=dialog.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();


            }
        });

        MaterialRatingBar rating1=dialog.findViewById(R.id.rating);

        TextView name=dialog.findViewById(R.id.name);

        TextView fromAddress=dialog.findViewById(R.id.from_address);

        TextView toAddress=dialog.findViewById(R.id.to_address);

        TextView time=dialog.findViewById(R.id.time);

        Button cancel=dialog.findViewById(R.id.cancel_upcoming);

        Button chat=dialog.findViewById(R.id.chat);

        // optString yields "" for a missing rating, which shows no stars; parseFloat throws on
        // any other non-numeric text, and the dialog is then never shown.
        float ratings=rating.isEmpty() ? 0 : Float.parseFloat(rating);

        rating1.setRating(ratings);

        name.setText(user_first_name);

        fromAddress.setText(sourceAddress);

        toAddress.setText(destinationAddress);

        time.setText(laterTime);

        CircleImageView profile_image=dialog.findViewById(R.id.profile_image);

        ImageView mapImage=dialog.findViewById(R.id.map_image);

        Glide.with(context).load(user_picture).into(profile_image);

        Glide.with(context).load(request_map_image).into(mapImage);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Posts the cancel and leaves the dialog open; a second tap posts another cancel.
                cancel_request(request_id);

            }
        });

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context,Chat.class);

                // Chat receives the rider's first name under "user_name" and the ride under "request_id".
                intent.putExtra("user_name",user_first_name);

                intent.putExtra("request_id",request_id);

                context.startActivity(intent);


            }
        });

        dialog.show();
    }



}
