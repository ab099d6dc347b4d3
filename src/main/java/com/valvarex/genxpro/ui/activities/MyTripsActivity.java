/*
 * Shows the stored user's trip history as a paged list. onCreate wires the back button, the
 * pull-to-refresh view and a RecyclerView backed by MyTripsAdapter, and onResume or a pull-down
 * calls mytrips to request the first page. onTaskCompleted receives the HTTP replies and branches
 * on the request code: the first-page code fills trips_details and hands it to the adapter, while
 * the load-more code appends a separate list. onLoadMore asks for the next page, using the
 * adapter's item count as the skip offset. The id and token sent with each request come from the
 * PrefHelper singleton.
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
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.myTripsModel;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.networking.OnLoadMoreListener;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.MyTripsAdapter;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyTripsActivity extends AppCompatActivity implements AsyncTaskCompleteListener, OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    MainActivity activity;
    RecyclerView mytripsrecycler;
    /**
     * Holds only the rows parsed from a first-page reply; rows from later pages go to the adapter
     * in their own list and are never added here.
     */
    ArrayList<myTripsModel> trips_details = new ArrayList<>();
    LottieAnimationView my_trips_ainimation;
    TextView nodata;
    MyTripsAdapter myTripsAdapter;
    private CoordinatorLayout rootLayout;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trips);
        rootLayout = findViewById(R.id.rootlayout);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nodata = findViewById(R.id.no_data);
        swipe = findViewById(R.id.swipe);
        // The no-data text starts hidden and is shown only when a first-page reply parses to no
        // rows or fails to parse.
        nodata.setVisibility(View.GONE);
        my_trips_ainimation = findViewById(R.id.my_trips_laoding);

        swipe.setOnRefreshListener(this);

        mytripsrecycler = findViewById(R.id.mytrips_recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // and turning off nested scrolling keeps its scrolls from being shared with an enclosing
        // scrolling parent.
        mytripsrecycler.setHasFixedSize(true);
        mytripsrecycler.setNestedScrollingEnabled(false);
        mytripsrecycler.setLayoutManager(new LinearLayoutManager(activity));
        mytripsrecycler.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the activity as context, the root layout and the activity itself, which
        // implements both OnLoadMoreListener and AsyncTaskCompleteListener.
        myTripsAdapter = new MyTripsAdapter(MyTripsActivity.this, rootLayout, this);
        mytripsrecycler.setAdapter(myTripsAdapter);
        mytripsrecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the second-to-last row becomes fully visible. With 12 items, that is
                // position 10. The check runs on every scroll event, so showLoading can be called
                // repeatedly while that row stays in view.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == myTripsAdapter.getItemCount() - 2) {
                    myTripsAdapter.showLoading();
                }
            }
        });
    }

    // The coordinates are not used; the returned map always shows the same fixed route.
    public static String getGoogleMapThumbnail(double lati, double longi, double lati2, double longi2) {
        // Logs the stored user and provider icons, using the user icon as the log tag.
        Log.e(PrefHelper.getInstance().getUserIcon(), PrefHelper.getInstance().getProviderIcon());
        // Builds a Static Maps request for a 500x300 PNG roadmap at zoom 11, with start and end
        // markers, a list of style rules and a black path of weight 3 between the two marker
        // points.
        String url = "https://maps.googleapis.com/maps/api/staticmap?&zoom=11&format=png&sensor=false&size=500x300&maptype=roadmap" +
                "&markers=icon:http://app.example/assets/img/marker-start.png%7C12.770380,77.616608" +
                "&markers=icon:http://app.example/assets/img/marker-end.png%7C12.839939,77.677002" +
                "&style=feature%3Aall%7Celement%3Aall%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aall%7Celement%3Ageometry.fill%7Ccolor%3A0xdee3e6%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aadministrative.country%7Celement%3Alabels.text.stroke%7Ccolor%3A0xffffff%7C" +
                "&style=feature%3Aadministrative.locality%7Celement%3Alabels.text.stroke%7Ccolor%3A0xffffff%7C" +
                "&style=feature%3Aadministrative.neighborhood%7Celement%3Alabels.text.fill%7Ccolor%3A0x7492a8%7C" +
                "&style=feature%3Aadministrative.province%7Celement%3Alabels.text.fill%7Ccolor%3A0x7492a8%7C" +
                "&style=feature%3Aadministrative.province%7Celement%3Alabels.text.stroke%7Ccolor%3A0xffffff%7C" +
                "&style=feature%3Alandscape%7Celement%3Alabels.text%7Ccolor%3A0x5c737e%7C" +
                "&style=feature%3Apoi.park%7Celement%3Ageometry.fill%7Ccolor%3A0xaddf84%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aroad.arterial%7Celement%3Ageometry.fill%7Ccolor%3A0xffffff%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aroad.highway%7Celement%3Ageometry.fill%7Ccolor%3A0xc0ced3%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aroad.highway%7Celement%3Ageometry.stroke%7Ccolor%3A0xa4b6bd%7Cvisibility%3Aon%7C" +
                "&style=feature%3Aroad.highway.controlled_access%7Celement%3Alabels.text.fill%7Ccolor%3A0x5c737e%7C" +
                "&style=feature%3Aroad.local%7Celement%3Ageometry.fill%7Ccolor%3A0xffffff%7Cvisibility%3Aon%7C" +
                "&style=feature%3Awater%7Celement%3Ageometry.fill%7Ccolor%3A0xa4cae6%7Cvisibility%3Aon%7C&path=color:0x000000|weight:3|12.770380,77.616608|12.839939,77.677002" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY";
        return url;
    }

    /**
     * Loads the first page (skip "0") into an emptied trips_details, and the code 9 branch
     * rebuilds the list from that empty state. With no connection, a toast is shown and the
     * refresh spinner and loading animation stop. Exceptions are printed and otherwise dropped.
     */
    public void mytrips() {
        try {
            trips_details.clear();
            if (util.isConnected(MyTripsActivity.this)) {
                trips_details.clear();
                HashMap<String, String> param = new HashMap<>();
                // The history endpoint, the stored id and token, and a skip of "0" make up the
                // first-page request. onLoadMore sends the same fields with a non-zero skip.
                param.put("url", util.API.REQUEST_HISTORY);
                param.put("id", PrefHelper.getInstance().getId());
                param.put("token", PrefHelper.getInstance().getToken());
                param.put("skip", "0");
                // The request code passed here is the one onTaskCompleted switches on to treat the
                // reply as a first page. The requester object itself is not kept.
                new HttpRequester(MyTripsActivity.this, util.POST, param, util.API_CODE.REQUEST_HISTORY_CODE, MyTripsActivity.this);
            } else {
                swipe.setRefreshing(false);
                my_trips_ainimation.setVisibility(View.GONE);
                util.showToast(MyTripsActivity.this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the swipe view runs the load on the main thread after onResume returns, so
        // the refresh spinner is set on a view that is attached. Because this runs on every
        // resume, returning to the screen always reloads the first page.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is switched on here and switched off when the first-page reply
                // arrives in onTaskCompleted, or in mytrips when there is no connection.
                swipe.setRefreshing(true);
                trips_details.clear();
                mytrips();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its context wrapper apply custom fonts
        // to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        switch (requestCode) {
            case util.API_CODE.REQUEST_HISTORY_CODE:
                // A first-page reply always ends the pull-to-refresh spinner, whether or not it
                // succeeds.
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    my_trips_ainimation.setVisibility(View.GONE);
                    JSONObject object = new JSONObject(response);
                    // optString turns a boolean true into "true", so this check accepts both a
                    // JSON boolean and the string "true". Any other value, or a missing key, goes
                    // to errorHandling.
                    if (object.optString("success").equals("true")) {
                        JSONArray jarr = object.optJSONArray("data");
                        Log.e("response", response);
                        mytripsrecycler.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                        // If the reply has no "data" array, optJSONArray returns null and length()
                        // throws. The catch below then shows the no-data text.
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject json = jarr.getJSONObject(i);
                            myTripsModel details = new myTripsModel();

                            details.setRequest_id(json.optString("request_id"));
                            details.setRequest_type(json.optString("request_type"));
                            details.setS_address(json.optString("s_address"));
                            details.setD_address(json.optString("d_address"));
                            details.setRequest_map_image(json.optString("request_map_image"));
                            details.setRequest_later_time(json.optString("request_later_time"));
                            details.setRequest_create_time(json.optString("request_created_time"));
                            details.setUser_id(json.optString("user_id"));
                            details.setUsername(json.optString("username"));
                            details.setUser_first_name(json.optString("user_first_name"));
                            details.setUser_last_name(json.optString("user_last_name"));
                            details.setProvider_id(json.optString("provider_id"));
                            details.setProvider_user_name(json.optString("provider_username"));
                            details.setProvider_first_name(json.optString("provider_first_name"));
                            details.setProvider_last_nam(json.optString("provider_last_name"));
                            details.setProvider_picture(json.optString("provider_picture"));
                            details.setCurrency(json.optString("currency"));
                            details.setTotal(json.optString("total"));
                            details.setUser_rating(json.optString("user_rating"));
                            details.setTotal_time(json.optString("total_time"));
                            details.setTotal_distance(json.optString("total_distance"));
                            details.setPayment_mode(json.optString("payment_mode"));
                            details.setStatusDisplayText(json.optString("status_display_text"));
                            trips_details.add(details);
                            // The stored currency is overwritten for each row, so the last row's
                            // value is kept. An empty page leaves the stored value unchanged.
                            PrefHelper.getInstance().setCurrency(json.optString("currency"));

                        }

                        // The whole first-page list goes to the adapter before the empty check. An
                        // empty page therefore still reaches the adapter, and the no-data text
                        // replaces the list.
                        myTripsAdapter.addVideos(trips_details);
                        if (trips_details.isEmpty()) {
                            nodata.setVisibility(View.VISIBLE);
                            mytripsrecycler.setVisibility(View.GONE);
                            my_trips_ainimation.setVisibility(View.GONE);
                        } else {
                            nodata.setVisibility(View.GONE);
                            mytripsrecycler.setVisibility(View.VISIBLE);

                        }
                    } else {
                        // A reply without success is passed to util.errorHandling with the parsed
                        // object. The list and no-data visibility are left as they were.
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    // A parse failure shows the no-data text but does not hide the RecyclerView,
                    // so both can be visible at once.
                    nodata.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                break;
            case util.API_CODE.MY_TRIP_LOAD_CODE:
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        JSONArray jarr = object.optJSONArray("data");
                        // Later pages are collected in a fresh list and appended through
                        // addVideosMore, which leaves trips_details holding only the first page.
                        List<myTripsModel> tripsModels = new ArrayList<>();
                        Log.e("response", response);
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject json = jarr.getJSONObject(i);
                            myTripsModel model = new myTripsModel();
                            // Rows from later pages carry the same fields as the first page's.
                            model.setRequest_id(json.optString("request_id"));
                            model.setRequest_type(json.optString("request_type"));
                            model.setS_address(json.optString("s_address"));
                            model.setD_address(json.optString("d_address"));
                            model.setRequest_map_image(json.optString("request_map_image"));
                            model.setRequest_later_time(json.optString("request_later_time"));
                            model.setRequest_create_time(json.optString("request_created_time"));
                            model.setUser_id(json.optString("user_id"));
                            model.setUsername(json.optString("username"));
                            model.setUser_first_name(json.optString("user_first_name"));
                            model.setUser_last_name(json.optString("user_last_name"));
                            model.setProvider_id(json.optString("provider_id"));
                            model.setProvider_user_name(json.optString("provider_username"));
                            model.setProvider_first_name(json.optString("provider_first_name"));
                            model.setProvider_last_nam(json.optString("provider_last_name"));
                            model.setProvider_picture(json.optString("provider_picture"));
                            model.setCurrency(json.optString("currency"));
                            model.setTotal(json.optString("total"));
                            model.setUser_rating(json.optString("user_rating"));
                            model.setTotal_time(json.optString("total_time"));
                            model.setTotal_distance(json.optString("total_distance"));
                            model.setPayment_mode(json.optString("payment_mode"));
                            model.setStatusDisplayText(json.optString("status_display_text"));
                            tripsModels.add(model);

                        }
                        // The loading row is dismissed before the new rows are appended.
                        // setLoading(true) is then called on the adapter only after a successful
                        // page.
                        myTripsAdapter.dismissLoading();
                        myTripsAdapter.addVideosMore(tripsModels);
                        myTripsAdapter.setLoading(true);
                    } else {
                        // On a failed later page, the list stays visible and the no-data text
                        // stays hidden, so the rows already loaded remain on screen; the loading
                        // row goes.
                        myTripsAdapter.dismissLoading();
                        nodata.setVisibility(View.GONE);
                        mytripsrecycler.setVisibility(View.VISIBLE);
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    // A reply that fails to parse also removes the loading row, but appends
                    // nothing and leaves the views as they were.
                    myTripsAdapter.dismissLoading();
                    e.printStackTrace();
                }
                break;
        }


    }

    @Override
    public void onLoadMore() {
        try {
            // Calls showLoading on the adapter before the request is sent, so the item count read
            // below is taken after that call.
            myTripsAdapter.showLoading();
            HashMap<String, String> param = new HashMap<>();
            param.put("url", util.API.REQUEST_HISTORY);
            param.put("id", PrefHelper.getInstance().getId());
            param.put("token", PrefHelper.getInstance().getToken());
            // The skip offset is the adapter's item count minus one. With 11 items reported, the
            // request asks the server to skip "10".
            param.put("skip", String.valueOf(myTripsAdapter.getItemCount() - 1));
            // MY_TRIP_LOAD_CODE routes the reply to the append branch of onTaskCompleted rather
            // than the first-page branch.
            new HttpRequester(MyTripsActivity.this, util.POST, param, util.API_CODE.MY_TRIP_LOAD_CODE, MyTripsActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // The Handler is bound to the looper of the thread calling onRefresh, which for a
        // SwipeRefreshLayout callback is the main thread. The reload therefore runs after the
        // current callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The pull-down spinner is stopped at once here, unlike onResume, which keeps it
                // spinning until the reply arrives. mytrips then reloads from page one.
                swipe.setRefreshing(false);
                trips_details.clear();
                mytrips();
            }
        });
    }
}
