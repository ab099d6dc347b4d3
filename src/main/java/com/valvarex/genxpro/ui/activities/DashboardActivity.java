/*
 * Shows a provider's dashboard: today's earnings, trip counts, total balance and a list of today's
 * trips. onCreate binds the views and attaches an adapter to a list that is then only cleared and
 * refilled in place. Each onResume empties that list and posts a dashboard request with the stored
 * id and token. The reply arrives in onTaskCompleted, which fills the text views and the list, or
 * passes a failed reply to util.errorHandling.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.DashBoardModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.DashboardAdapter;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DashboardActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    RecyclerView trips_recycle;
    /**
     * The same list object goes to the adapter in onCreate and is never reassigned, so each change
     * here is followed by notifyDataSetChanged.
     */
    ArrayList<DashBoardModel> dashboard_data = new ArrayList<>();
    DashboardAdapter adapter;
    TextView today_earnings;
    TextView today_trips;
    TextView total_trips;
    TextView balance_per;
    TextView trip_percentage;
    TextView nodata;
    FrameLayout back;
    LottieAnimationView loader;
    TextView total_balance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        trips_recycle = findViewById(R.id.trips_recycle);
        back=findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        nodata=findViewById(R.id.no_data);
        today_earnings=findViewById(R.id.today_earnings);
        today_trips=findViewById(R.id.today_trips);
        total_trips=findViewById(R.id.total_trips);
        loader=findViewById(R.id.services_loading);
        total_balance=findViewById(R.id.total_balance);


        trips_recycle.setHasFixedSize(true);
        trips_recycle.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager grid = new LinearLayoutManager(this);
        trips_recycle.setLayoutManager(grid);
        trips_recycle.setItemAnimator(new DefaultItemAnimator());
        adapter = new DashboardAdapter(DashboardActivity.this, dashboard_data);
        trips_recycle.setAdapter(adapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Emptied on every return to the screen so old trips are not shown while the new request
        // is pending.
        dashboard_data.clear();
        adapter.notifyDataSetChanged();
        provider_dashboard();
    }

    public void provider_dashboard()
    {
        // Hidden again in onTaskCompleted once the dashboard reply arrives.
        loader.setVisibility(View.VISIBLE);
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("url", util.API.DASHBOARD);
        postDataParams.put("id", PrefHelper.getInstance().getId());
        postDataParams.put("token", PrefHelper.getInstance().getToken());
        // 32 is the request code for the dashboard response
        new HttpRequester(this, util.POST, postDataParams, util.API_CODE.DASHBOARD_CODE, this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        if(requestCode == util.API_CODE.DASHBOARD_CODE)
        {
            try {
                // Hidden before parsing, so a malformed reply or a missing "data" object still
                // removes the spinner before the exception is caught.
                loader.setVisibility(View.INVISIBLE);
                JSONObject object=new JSONObject(response);
                // optString gives an empty string when "success" is absent, so such a reply takes
                // the error branch.
                String success=object.optString("success");
                if(success.equals("true"))
                {
                    JSONObject data=object.getJSONObject("data");
                    // Stored before the amount lines, which read the currency back through
                    // getCurrency.
                    PrefHelper.getInstance().setCurrency(data.optString("currency"));
                    // The amounts are shown as sent, fraction included; a missing key shows nothing.
                    today_earnings.setText(PrefHelper.getInstance().getCurrency()+" "+data.optString("today_earnings"));
                    // optInt yields 0 when the count is missing or not numeric, so the view shows
                    // "0 " rather than failing.
                    today_trips.setText(String.valueOf(data.optInt("today_trips_count"))+" ");
                    total_trips.setText(String.valueOf(data.optInt("total_trips_count")));
                    total_balance.setText(PrefHelper.getInstance().getCurrency()+" "+data.optString("total_earnings"));
                    // If "today_trips" is missing, array is null and no trip is added. The list is
                    // emptied here too, so a reply to an earlier resume does not add its trips twice.
                    JSONArray array=data.optJSONArray("today_trips");
                    dashboard_data.clear();
                    for(int i=0;array!=null && i<array.length();i++)
                    {
                        JSONObject o=array.getJSONObject(i);
                        DashBoardModel model=new DashBoardModel();
                        model.setDate(o.optString("date"));
                        model.setService_type(o.optString("service_type"));
                        model.setTotal(o.optString("total"));
                        // The row's price is the provider's commission, not the trip total.
                        model.setPrice(o.optString("provider_commission"));
                        model.setRequest_id(o.optString("request_id"));
                        dashboard_data.add(model);

                    }
                    adapter.notifyDataSetChanged();
                    // An empty list, whether from an empty array or no array, hides the list and
                    // shows the no-data text instead.
                    if (dashboard_data.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        trips_recycle.setVisibility(View.GONE);
                    } else {
                        trips_recycle.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                    }


                }
                else
                {
                    util.errorHandling(getApplicationContext(),object);
                }
            }
            catch (Exception e)
            {
                // Only logged; views already updated before the failure keep their new values.
                e.printStackTrace();
            }
        }
    }
}
