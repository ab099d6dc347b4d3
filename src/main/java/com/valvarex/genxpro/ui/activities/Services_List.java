/*
 * Lists the services available to the user, loaded from the server each time the screen resumes or
 * is pulled to refresh. service_data is the single list shared with ServicesAdapter: onResume
 * clears it and notifies the adapter, services posts the request, and onTaskCompleted refills the
 * list and switches between the list and a no-data message. onRefresh only calls onResume, so a
 * pull and a resume take the same path.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.Services;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.ServicesAdapter;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as both the network reply listener and the pull-to-refresh listener for its own screen.
 */
public class Services_List extends AppCompatActivity implements AsyncTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener {
    RecyclerView services_list;
    FrameLayout back;
    TextView no_services;
    /**
     * The same list instance is handed to the adapter, so it is changed in place and never
     * replaced, and the adapter is notified after each change.
     */
    ArrayList<Services> service_data = new ArrayList<>();
    ServicesAdapter servicesAdapter;
    SwipeRefreshLayout swipe;
    LottieAnimationView services_loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services__list);
        back=findViewById(R.id.back);
        back.setOnClickListener(view -> finish());
        no_services=findViewById(R.id.services_no_data);
        services_loading=findViewById(R.id.services_loading);
        swipe=findViewById(R.id.swipe);
        swipe.setOnRefreshListener(Services_List.this);
        services_list=findViewById(R.id.services_list);
        services_list.setHasFixedSize(true);
        services_list.setNestedScrollingEnabled(false);
        services_list.setLayoutManager(new LinearLayoutManager(this));
        services_list.setItemAnimator(new DefaultItemAnimator());
        servicesAdapter=new ServicesAdapter(this,service_data);
        services_list.setAdapter(servicesAdapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before the request empties the screen while the reply is pending.
        service_data.clear();
        servicesAdapter.notifyDataSetChanged();
        services();
    }

    public void services() {
        try {
            if (util.isConnected(Services_List.this)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("url", util.API.SERVICES_LIST);
                map.put("id", PrefHelper.getInstance().getId());
                map.put("token", PrefHelper.getInstance().getToken());
                // The reply arrives in onTaskCompleted under SERIVCES_CODE.
                new HttpRequester(Services_List.this, util.POST, map, util.API_CODE.SERIVCES_CODE, Services_List.this);
            } else {
                // No request is sent, so the refresh spinner is stopped here instead of in
                // onTaskCompleted.
                swipe.setRefreshing(false);
                util.showToast(Services_List.this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onTaskCompleted(String result, int task) {
        switch (task) {
            case util.API_CODE.SERIVCES_CODE:
                try {
                    // The spinner is stopped for every reply to this task, successful or not.
                    if (swipe.isRefreshing()) {
                        swipe.setRefreshing(false);
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the exact lowercase string "true" counts as success here; any other
                    // reply goes to util.errorHandling.
                    if (jsonObject.optString("success").equals("true")) {
                        services_loading.setVisibility(View.GONE);
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        Log.e("response",result);
                        // optJSONArray returns null when "data" is missing or is not an array.
                        // length() then throws, and the catch shows the no-data text. The list is
                        // emptied here too, so two replies in flight do not both append.
                        service_data.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Services services = new Services();
                            services.setId(obj.optString("id"));
                            services.setName(obj.optString("name"));
                            services.setDescription(obj.optString("description"));
                            services.setPicture(obj.optString("picture"));
                            services.setIs_selected_service(obj.optString("is_selected_service"));
                            service_data.add(services);
                        }
                        // For example, a "data" array of [] leaves the list empty, so the no-data
                        // text replaces the list and the loading animation.
                        if (service_data.isEmpty()) {
                            no_services.setVisibility(View.VISIBLE);
                            services_list.setVisibility(View.GONE);
                            services_loading.setVisibility(View.GONE);
                        } else {
                            no_services.setVisibility(View.GONE);
                            services_list.setVisibility(View.VISIBLE);
                        }
                        servicesAdapter.notifyDataSetChanged();
                    } else {
                        util.errorHandling(getApplicationContext(), jsonObject);
                    }
                } catch (Exception e) {
                    // A reply that fails to parse shows the no-data text without changing the
                    // list's own visibility.
                    no_services.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        onResume();
    }
}
