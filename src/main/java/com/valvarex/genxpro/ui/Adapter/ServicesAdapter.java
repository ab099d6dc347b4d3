/*
 * Shows the provider's service types as rows and lets one be chosen, ticking it and sending the
 * choice to the server. onBindViewHolder ticks any row whose selection flag is "1" and records it
 * both as lastClicked, the row currently shown ticked, and as errorHolder, the last row the server
 * accepted. Tapping another row moves the tick at once through service_update and posts
 * update_services. onTaskCompleted then either promotes that row to errorHolder or, on a refused
 * or unreadable reply, moves the tick back to errorHolder.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.Services;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.Services_List;
import com.valvarex.genxpro.utils.PrefHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> implements AsyncTaskCompleteListener {


    Services_List context;
    ArrayList<Services> data;
    int selected_position = -1;
    public boolean is_default;
    ViewHolder lastClicked = null;
    int lastCheckedPos;
    ViewHolder holder;
    ViewHolder errorHolder = null;
    private LayoutInflater inflater;


    public ServicesAdapter(Services_List context, ArrayList<Services> data) {

        this.context = context;

        this.data = data;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.layout_services, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {


        // Any exception while binding is printed and swallowed, so a bad service leaves the row
        // showing its previous content and click listener.
        try {

            Services service = data.get(position);

            // Integer.parseInt throws for text such as "" or "abc", which sends control to the
            // catch before any view is touched.
            int id = Integer.parseInt(service.getId());

            String is_selected_service = service.getIs_selected_service();

            int c = Integer.parseInt(service.getIs_selected_service());

            holder.title.setText(service.getName());

            holder.description.setText(service.getDescription());

            Glide.with(context).load(service.getPicture()).into(holder.service_image);


            // Example: a flag of "1" gives a primary-coloured title and a visible tick; "0" gives
            // a grey title, no tick and an unselected layout.
            if (is_selected_service.equalsIgnoreCase("1")) {

                // The pre-selected row becomes both the row the next tap clears and the row a
                // failed update falls back to.
                lastClicked = holder;

                errorHolder = holder;

                holder.layout.setSelected(true);

                holder.title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                holder.check.setVisibility(View.VISIBLE);
            } else {

                holder.layout.setSelected(true);

                holder.title.setTextColor(ContextCompat.getColor(context, R.color.grey));

                holder.check.setVisibility(View.GONE);

                holder.layout.setSelected(false);
            }


            holder.layout.setOnClickListener(view -> {

                // A tap is ignored only when some row is already recorded and this row shows the
                // tick. Example: with B ticked, tapping B does nothing, while tapping A posts A's
                // id and moves the tick from B to A before any reply arrives.
                if (lastClicked != null && holder.check.getVisibility() == View.VISIBLE) {

                    return;
                } else {

                    update_services(service.getId());

                    service_update(holder);


                }
            });


        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    @Override
    public int getItemCount() {

        return data.size();
    }


    /**
     * Posts the chosen service type id with the stored user id and token. The endpoint travels in
     * the map under "url", and the reply is routed to onTaskCompleted by UPDATE_SERVICE_CODE.
     */
    public void update_services(String id) {

        try {

            HashMap<String, String> params = new HashMap<>();

            params.put("url", util.API.UPDATE_SERVICE);

            params.put("id", PrefHelper.getInstance().getId());

            params.put("token", PrefHelper.getInstance().getToken());

            params.put("service_type_id", id);

            new HttpRequester(context, util.POST, params, util.API_CODE.UPDATE_SERVICE_CODE, this);

        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    @Override
    public void onTaskCompleted(String response, int task_code) {

        // Only replies tagged with the update code are handled, and util.removeDialog runs first
        // whatever the outcome.
        if (task_code == util.API_CODE.UPDATE_SERVICE_CODE) {

            util.removeDialog();

            try {

                JSONObject jsonObject = new JSONObject(response);

                // Success needs the "success" value to be exactly "true"; a missing key gives ""
                // and counts as a failure.
                if (jsonObject.optString("success").equals("true")) {

                    util.showToast(context, jsonObject.optString("message"));

                    // The accepted row is now the one a later failure falls back to.
                    errorHolder = lastClicked;

                } else {

                    util.errorHandling(context, jsonObject);

                    // Clears the optimistically ticked row and re-ticks the last accepted one;
                    // when nothing has been accepted yet, only the clearing happens.
                    service_update(errorHolder);

                    // Needed for the null case, where service_update returns without changing
                    // lastClicked.
                    lastClicked = errorHolder;
                }


            } catch (Exception e) {

                e.printStackTrace();

                // A reply that is not valid JSON reverts the tick the same way a refused update
                // does.
                service_update(errorHolder);

                lastClicked = errorHolder;

            }


        }


    }

    /**
     * Clears the previous row's colour, tick and selection before marking the given row, then
     * makes it lastClicked. A null row (no service accepted yet) only clears the previous one.
     */
    public void service_update(ViewHolder holder) {

        if (lastClicked != null) {

            lastClicked.title.setTextColor(ContextCompat.getColor(context, R.color.grey));

            lastClicked.check.setVisibility(View.GONE);

            lastClicked.layout.setSelected(false);


        }

        if (holder == null) return;

        holder.title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        holder.check.setVisibility(View.VISIBLE);

        lastClicked = holder;

    }


    /**
     * Looks up each row's views once; check is the tick image whose visibility marks the chosen
     * service.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, description;
        CircleImageView service_image;
        ImageView check;
        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);

            layout = itemView.findViewById(R.id.layout);

            description = itemView.findViewById(R.id.description);

            service_image = itemView.findViewById(R.id.service_image);

            check = itemView.findViewById(R.id.tick_blue);

        }
    }
}
