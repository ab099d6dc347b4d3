/*
 * Lists the provider's upcoming trips in a RecyclerView, with pull-to-refresh and paged loading.
 * Each time the screen resumes, and on each pull, upcoming_trips posts a first-page request with
 * skip 0. Paging works through the scroll listener, which calls showLoading near the end of the
 * list, and through onLoadMore, which posts a request whose skip is derived from the adapter
 * count. Both replies come back to onTaskCompleted and are told apart by service code. The
 * first-page branch rebuilds trips_details and hands it to the adapter. The further-page branch
 * builds a separate list and appends it, and it toggles the adapter's loading state around the
 * append. Both branches switch between the list and the empty message.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.myTripsModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.networking.OnLoadMoreListener;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.UpcomingDetailsAdapter;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UpcomingTripsActivity extends AppCompatActivity implements AsyncTaskCompleteListener, OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener
{


    RecyclerView upcoming_recycler;
    /**
     * Holds only the first page. It is cleared before each first-page request and refilled from
     * the reply. Further pages go directly to the adapter and never enter this list.
     */
    ArrayList<myTripsModel> trips_details = new ArrayList<>();
    UpcomingDetailsAdapter upcomingDetailsAdapter;
    TextView nodata;
    CoordinatorLayout rootlayout;
    SwipeRefreshLayout swipe;


    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_upcoming_trips);

        FrameLayout back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nodata=findViewById(R.id.nodata);
        rootlayout=findViewById(R.id.rootlayout);
        swipe=findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        upcoming_recycler=findViewById(R.id.upcoming_recycler);
        upcoming_recycler.setHasFixedSize( true );
        upcoming_recycler.setNestedScrollingEnabled(false);
        upcoming_recycler.setLayoutManager( new LinearLayoutManager(getApplicationContext()) );
        upcoming_recycler.setItemAnimator( new DefaultItemAnimator() );

        upcomingDetailsAdapter = new UpcomingDetailsAdapter(this, rootlayout, this);
        upcoming_recycler.setAdapter(upcomingDetailsAdapter);

        upcoming_recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Reacts when the last fully visible row is second from the end of the adapter's
                // count. For example, with 10 items that is position 8. Because the test is
                // equality, it runs only while that exact row is the last fully visible one.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == upcomingDetailsAdapter.getItemCount() - 2) {
                    upcomingDetailsAdapter.showLoading();
                }
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Posting to the SwipeRefreshLayout delays the work until the view is attached, so
        // setRefreshing(true) actually shows the spinner. onResume runs on every return to this
        // screen, so the list reloads each time.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                trips_details.clear();
                swipe.setRefreshing(true);

                upcoming_trips();
            }
        });
    }

    /**
     * Requests the first page with skip "0". Without a connection it only shows a toast and sends
     * no request.
     */
    public void upcoming_trips()
    {
        try
        {
            if (util.isConnected(this))
            {
                // Cleared here as well because onRefresh calls this method without going through
                // onResume, and the list must start empty for the reply to rebuild it.
                trips_details.clear();
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("url", util.API.UPCOMING_TRIPS);
                requestParams.put("id", PrefHelper.getInstance().getId());
                requestParams.put("token", PrefHelper.getInstance().getToken());
                requestParams.put("skip", "0");

                                /* Run Service Layer using HttpRequester Class
                                    @params activityContext, request method, request parameters, service code, AsyncTaskCompleteListener*/
                new HttpRequester(this, util.POST, requestParams, util.API_CODE.UPCOMING_TRIPS_CODE, this);
            } else 
            {
                util.showToast(this, getString(R.string.nointernet));
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }



    /* Calligraphy Font Library */
    @Override
    protected void attachBaseContext ( Context newBase )
    {
        super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
    }

    @Override
    public void onTaskCompleted ( String response, int serviceCode )
    {
        switch (serviceCode)
        {
            case util.API_CODE.UPCOMING_TRIPS_CODE:
            {
                // The spinner is stopped before parsing, so error replies and parse failures clear
                // it too.
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.optString("success").equals("true"))
                    {
                        // optJSONArray returns null when data is missing or is not an array.
                        // length() then throws, and the catch shows the empty message.
                        JSONArray object_response = object.optJSONArray("data");
                        myTripsModel myTripsModel;
                        Log.e("response",response);
                        for(int i=0;i<object_response.length();i++)
                        {
                            JSONObject response_obj = object_response.getJSONObject(i);
                            myTripsModel = new myTripsModel();
                            myTripsModel.setRequest_id(response_obj.optString("request_id"));
                            myTripsModel.setRequest_type(response_obj.optString("request_type"));
                            myTripsModel.setS_address(response_obj.optString("s_address"));
                            myTripsModel.setD_address(response_obj.optString("d_address"));
                            myTripsModel.setRequest_later_time(response_obj.optString("request_later_time"));
                            myTripsModel.setRequest_create_time(response_obj.optString("request_created_time"));
                            myTripsModel.setUser_id(response_obj.optString("user_id"));
                            myTripsModel.setUsername(response_obj.optString("username"));
                            myTripsModel.setUser_first_name(response_obj.optString("user_first_name"));
                            myTripsModel.setUser_last_name(response_obj.optString("user_last_name"));
                            myTripsModel.setProvider_id(response_obj.optString("provider_id"));
                            myTripsModel.setProvider_user_name(response_obj.optString("provider_username"));
                            myTripsModel.setProvider_first_name(response_obj.optString("provider_first_name"));
                            myTripsModel.setProvider_last_nam(response_obj.optString("provider_last_name"));
                            myTripsModel.setProvider_picture(response_obj.optString("provider_picture"));
                            myTripsModel.setCurrency(response_obj.optString("currency"));
                            myTripsModel.setTotal(response_obj.optString("total"));
                            myTripsModel.setUser_rating(response_obj.optString("user_rating"));
                            myTripsModel.setTotal_time(response_obj.optString("total_time"));
                            myTripsModel.setTotal_distance(response_obj.optString("total_distance"));
                            trips_details.add(myTripsModel);
                        }
                        // addVideos receives the whole first-page list rebuilt from this reply.
                        upcomingDetailsAdapter.addVideos(trips_details);

                        // An empty data array hides the list and shows the empty message.
                        if (trips_details.isEmpty()) {
                            nodata.setVisibility(View.VISIBLE);
                            upcoming_recycler.setVisibility(View.GONE);
                        } else {
                            nodata.setVisibility(View.GONE);
                            upcoming_recycler.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        util.errorHandling(getApplicationContext(),object);
                    }
                } catch ( Exception e )
                {
                    // A parse failure shows the empty message but leaves the list's visibility as
                    // it was.
                    nodata.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }
            break;
            // Further pages are parsed into a separate list that is appended to the adapter.
            // trips_details is not touched here, so the visibility check below still reflects the
            // first page.
            case util.API_CODE.UPCOMING_TRIPS_LOAD_CODE:
            {
                try
                {
                    JSONObject object = new JSONObject( response );
                    if(object.optString("success").equals("true"))
                    {
                        JSONArray object_response = object.optJSONArray("data");
                        myTripsModel myTripsModel;
                        List<myTripsModel> videos = new ArrayList<>();
                        Log.e("response",response);
                        for(int i=0;i<object_response.length();i++)
                        {
                            JSONObject response_obj = object_response.getJSONObject(i);
                            myTripsModel = new myTripsModel();
                            myTripsModel.setRequest_id(response_obj.optString("request_id"));
                            myTripsModel.setRequest_type(response_obj.optString("request_type"));
                            myTripsModel.setS_address(response_obj.optString("s_address"));
                            myTripsModel.setD_address(response_obj.optString("d_address"));
                            myTripsModel.setRequest_later_time(response_obj.optString("request_later_time"));
                            myTripsModel.setRequest_create_time(response_obj.optString("request_created_time"));
                            myTripsModel.setUser_id(response_obj.optString("user_id"));
                            myTripsModel.setUsername(response_obj.optString("username"));
                            myTripsModel.setUser_first_name(response_obj.optString("user_first_name"));
                            myTripsModel.setUser_last_name(response_obj.optString("user_last_name"));
                            myTripsModel.setProvider_id(response_obj.optString("provider_id"));
                            myTripsModel.setProvider_user_name(response_obj.optString("provider_username"));
                            myTripsModel.setProvider_first_name(response_obj.optString("provider_first_name"));
                            myTripsModel.setProvider_last_nam(response_obj.optString("provider_last_name"));
                            myTripsModel.setProvider_picture(response_obj.optString("provider_picture"));
                            myTripsModel.setCurrency(response_obj.optString("currency"));
                            myTripsModel.setTotal(response_obj.optString("total"));
                            myTripsModel.setUser_rating(response_obj.optString("user_rating"));
                            myTripsModel.setTotal_time(response_obj.optString("total_time"));
                            myTripsModel.setTotal_distance(response_obj.optString("total_distance"));
                            videos.add(myTripsModel);
                        }

                        if (trips_details.isEmpty()) {
                            nodata.setVisibility(View.VISIBLE);
                            upcoming_recycler.setVisibility(View.GONE);
                        } else {
                            nodata.setVisibility(View.GONE);
                            upcoming_recycler.setVisibility(View.VISIBLE);
                        }

                        // The loading state from showLoading is dismissed before the new rows are
                        // appended. setLoading(true) is called only after they are in.
                        upcomingDetailsAdapter.dismissLoading();
                        upcomingDetailsAdapter.addVideosMore(videos);
                        upcomingDetailsAdapter.setLoading(true);
                    }
                    else
                    {
                        util.errorHandling(getApplicationContext(),object);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onLoadMore()
    {
        try
        {
            // Shows the loading state before the request, and the further-page branch of
            // onTaskCompleted dismisses it.
            upcomingDetailsAdapter.showLoading();
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("url", util.API.UPCOMING_TRIPS);
            requestParams.put("id", PrefHelper.getInstance().getId());
            requestParams.put("token", PrefHelper.getInstance().getToken());
            // Skip is the adapter count minus one. For example, if getItemCount returns 21, skip
            // is "20".
            requestParams.put("skip",String.valueOf(upcomingDetailsAdapter.getItemCount()-1));
            // Replies with service code 27 are handled by the further-page branch of
            // onTaskCompleted.
            new HttpRequester(this, util.POST, requestParams, util.API_CODE.UPCOMING_TRIPS_LOAD_CODE, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Posting lets the refresh callback return first. The spinner is switched off at once, and
        // upcoming_trips reloads the first page without turning it back on.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
                upcoming_trips();
            }
        });

    }
}
