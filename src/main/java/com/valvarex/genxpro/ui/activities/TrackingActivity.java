/*
 * Drives the provider's side of an active trip: a map with the route and a pulsing overlay at the
 * provider's position, one button that steps the job through its statuses, and the invoice and
 * rating panels that follow. The request details live in PrefHelper. A Handler poll every 3
 * seconds asks the server for the request status, writes the reply back into preferences and
 * updates the panels from it. Every call to the app's server goes through HttpRequester with this
 * activity as listener and a request code, and onTaskCompleted dispatches each reply on that code.
 * Fused location fixes move the provider marker, are reverse geocoded and sent to the server, and
 * the first fix after a map clear asks the directions library for a new route.
 */
package com.valvarex.genxpro.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.constant.TransportMode;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.Services.GpsTracker;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TrackingActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        LocationListener, AsyncTaskCompleteListener, DirectionCallback,
        NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {

    /**
     * Provider status values, compared with pro_status; the button set up in setJobStatus walks
     * them in the order 1, 2, 3, 4 and then 5.
     */
    private static final String PROVIDER_ACCEPTED = "1";

    private static final String PROVIDER_ARRIVED = "3";
    private static final String PROVIDER_STARTED_FROM_LOCATION = "2";

    private static final String PROVIDER_SERVICE_STARTED = "4";
    /**
     * PAYMENT_RECEIVED can share "4" with PROVIDER_SERVICE_STARTED because it is compared only
     * with request_status, never with pro_status; WAITING_FOR_PAYMENT ("3") and REQUEST_RATING
     * ("5") are request status values in the same way.
     */
    private static final String PAYMENT_RECEIVED = "4";

    private static final String PROVIDER_SERVICE_COMPLETED = "5";
    private static final String REQUEST_RATING = "5";

    private static final String USER_RATING = "6";
    private static final String WAITING_FOR_PAYMENT = "3";

    private static final String TRIP_IN_PROGRESS = "2";

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult does not check
     * the code, so the prompt from getCurrentLocation, sent with code 500, is handled the same
     * way.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1058;
    String address;
    private GoogleApiClient googleApiClient;
    float lat, lng;
    /**
     * True until the first location fix has zoomed the camera to the provider; after that, fixes
     * only move the marker.
     */
    public boolean firstTime = true;
    Location location;
    TextView name, phone, mobile, d_address, mobile_header, name_header, cancel, chat, time, date, base_fee, tax_fee, amount;
    private Location lastKnownLocation;
    CircleImageView profile_image, image;
    Button provider_status, submit_rating;
    LocationRequest request;
    LinearLayout directions, current_direction, rating_layout;
    double curr_lat, curr_long;
    MaterialRatingBar rating, rating_user;
    Marker  currentMarker;
    float s_lat, s_long, d_lat, d_long;
    Route route;
    LatLng start, end, source, destination,origin,desti;
    MarkerOptions user_marker, destination_marker, pro_marker;
    EditText review;
    FrameLayout invoice;
    NavigationView navigationView;
    FloatingActionButton navigate;
    ImageView call;
    ImageView give_compliment;
    String total, request_status, pro_status, comments;
    CircleImageView profile;
    Button payment;
    Polyline line;
    TextView total_price;
    LottieAnimationView rating_loader;
    /**
     * Null means the marker has to be added again; it is reset whenever the map is cleared, and
     * the next fix in onLocationChanged re-creates it and asks for a fresh route.
     */
    private Marker providerMarker;
    /**
     * Holds the latest overlay pulse so onDirectionSuccess can end it before another starts at the
     * new position.
     */
    AnimatorSet animatorSet;
    private GoogleMap mMap;
    /**
     * Full set of route points that animatePolyLine copies into blackPolyLine a slice at a time.
     */
    private List<LatLng> listLatLng = new ArrayList<>();
    private boolean isTripStarted = false;
    /**
     * Attached by animatePolyLine; every callback is empty, so the end of that animation triggers
     * nothing.
     */
    Animator.AnimatorListener polyLineAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
    private boolean dropoffDialogShown;
    private boolean mLocationPermissionGranted = false;
    private Polyline blackPolyLine;
    private Polyline greyPolyLine;
    private Polyline providerToSourceLine;
    private Polyline sourceToDestinationLine;
    private List<Polyline> polylines;
    private boolean sourceRendered = false;
    /**
     * Route end markers from the last onDirectionSuccess, removed there before the next route adds
     * its own.
     */
    private Marker sourceMarker;
    private Marker destinationMarker;
    private Handler handler;
    /**
     * One poll step: it sends a request status check, then reposts itself 3000 ms later, so once
     * started it repeats until stopCheckingStatus removes it. The Handler belongs to the main
     * thread, so a poll step and its removal never run at the same time.
     */
    Runnable statusCheck = new Runnable() {
        @Override
        public void run() {
            request_status_check();
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Created on the main thread before onResume posts statusCheck to it; stopCheckingStatus
        // needs this same instance to remove the pending run.
        handler = new Handler();
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The activity also gets drawer events, which onDrawerOpened and onDrawerSlide use to
        // refresh the header and the menu.
        drawer.setDrawerListener(this);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        LinearLayout navigation = headerView.findViewById(R.id.navigation_header);
        image = headerView.findViewById(R.id.circle_image_view);
        name_header = headerView.findViewById(R.id.name);
        mobile_header = headerView.findViewById(R.id.mobile);
        rating_loader = findViewById(R.id.rating_loader);

        // The header shows the signed-in provider's picture, first name and mobile as saved in
        // preferences; onDrawerOpened reloads them later.
        Glide.with(getApplicationContext()).load(PrefHelper.getInstance().getPicture()).into(image);
        name_header.setText(PrefHelper.getInstance().getFirst_name());
        mobile_header.setText(PrefHelper.getInstance().getMobile());

        navigation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
                Intent profile = new Intent(getApplicationContext(), Profile.class);
                startActivity(profile);
            }
        });

        name = findViewById(R.id.name);
        rating = findViewById(R.id.ratings);
        profile_image = findViewById(R.id.profile_image);
        provider_status = findViewById(R.id.provider_status);
        // request_status and pro_status (read below) are the values saved by the last poll, and
        // the starting layout of the payment, invoice and rating panels is chosen from this pair.
        request_status = PrefHelper.getInstance().getRequest_status();
        name.setText(PrefHelper.getInstance().getUser_first_name() + " " + PrefHelper.getInstance().getLast_name());
        call = findViewById(R.id.call);
        review = findViewById(R.id.review_note);
        review.setVisibility(View.GONE);
        chat = findViewById(R.id.chat);
        cancel = findViewById(R.id.cancel);
        rating_user = findViewById(R.id.rating_user);
        rating_layout = findViewById(R.id.rating_frame);
        d_address = findViewById(R.id.d_address);
        give_compliment = findViewById(R.id.give_compliment);
        invoice = findViewById(R.id.invoice);
        phone = findViewById(R.id.phone);
        profile = findViewById(R.id.profile_image);
        navigate = findViewById(R.id.navigate);
        String user_rating = PrefHelper.getInstance().getuser_rating();
        // A saved value such as "4.5" shows four and a half stars on the user's rating bar; an
        // empty string leaves the bar at its layout default.
        if (!user_rating.equalsIgnoreCase("") && !user_rating.equalsIgnoreCase(null)) {
            float rating_value = Float.parseFloat(user_rating);
            rating_user.setRating(rating_value);
        }

        String s_lat1 = PrefHelper.getInstance().gets_Latitude();
        String s_long1 = PrefHelper.getInstance().gets_longitude();
        String d_lat1 = PrefHelper.getInstance().getd_latitude();
        String d_long1 = PrefHelper.getInstance().getd_longitude();

        // The four coordinates are parsed only when all are present; if any one is empty, all four
        // keep their default 0, which requestDirection and the navigate button then use.
        if (!s_lat1.equalsIgnoreCase("") && !s_long1.equalsIgnoreCase("")
                && !d_lat1.equalsIgnoreCase("") && !d_long1.equalsIgnoreCase("")) {
            s_lat = Float.parseFloat(s_lat1);
            s_long = Float.parseFloat(s_long1);
            d_lat = Float.parseFloat(d_lat1);
            d_long = Float.parseFloat(d_long1);
        }

        // The compliment button swaps itself for the review box, so a comment can be typed for
        // ratings below five stars too.
        give_compliment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                give_compliment.setVisibility(View.GONE);
                review.setVisibility(View.VISIBLE);

            }
        });

        pro_status = PrefHelper.getInstance().getProvider_status();

        // Runs before the map exists, so its map clear is skipped here; it only sets the button
        // label and hides cancel for the later statuses.
        setJobStatus();

        payment = findViewById(R.id.payment_received);
        total_price = findViewById(R.id.total);

        // Only a completed job changes the payment button: waiting for payment disables it,
        // payment received enables it, and any other pair keeps the layout's default text and
        // state.
        if ((request_status.equals(WAITING_FOR_PAYMENT)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
            payment.setText("Waiting For User Payment");
            payment.setEnabled(false);
        } else if ((request_status.equals(PAYMENT_RECEIVED)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
            payment.setText("Payment Received");
            payment.setEnabled(true);
        }

        // The tap confirms a cash payment; on success onTaskCompleted swaps the invoice for the
        // rating panel.
        payment.setOnClickListener(v -> {
            cod_confirmation();
        });

        d_address.setText(PrefHelper.getInstance().getd_address());

        cancel.setOnClickListener(v -> {
            cancelRequest();
        });

        // The chat screen gets the user's first name and the current request id from preferences.
        chat.setOnClickListener(v -> {
            Intent chat = new Intent(getApplicationContext(), Chat.class);
            chat.putExtra("user_name", PrefHelper.getInstance().getUser_first_name());
            chat.putExtra("request_id", PrefHelper.getInstance().getrequest_id());
            startActivity(chat);
        });

        call.setOnClickListener(v -> {
            String number = PrefHelper.getInstance().getUserPhone();
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse("tel:" + number));
            startActivity(call);
        });

        submit_rating = findViewById(R.id.submit_rating);

        Drawable error_drawable = getResources().getDrawable(R.drawable.error);
        if (error_drawable != null) {
            error_drawable.setBounds(0, 0, error_drawable.getIntrinsicWidth(), error_drawable.getIntrinsicHeight());
        }

        comments = review.getText().toString();

        submit_rating.setOnClickListener(view -> {

                    // The review text and the stars given on the ratings bar are read on each tap.
                    // Math.round on a float rounds halves up, so 3.5 becomes 4 and 3.4 becomes 3.
                    comments = review.getText().toString();
                    user_rating(Math.round(rating.getRating()));


        });
        // Before arrival (statuses 1 and 2) the maps app routes from the last fix to the pickup;
        // from arrival on it routes from pickup to drop-off. Before the first fix curr_lat and
        // curr_long are still 0.
        navigate.setOnClickListener(view -> {
            if (pro_status.equalsIgnoreCase(PROVIDER_ACCEPTED) || pro_status.equalsIgnoreCase(PROVIDER_STARTED_FROM_LOCATION)) {
                showDirection(curr_lat, curr_long, s_lat, s_long);
            } else {
                showDirection(s_lat, s_long, d_lat, d_long);
            }
        });
        rating.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // The field is read through TrackingActivity.this because the listener parameter
                // named rating hides it. Only exactly five stars opens the review box and the
                // loader animation; anything lower brings the compliment button back and hides
                // both.
                if (TrackingActivity.this.rating.getRating() == 5.0)
                {
                    give_compliment.setVisibility(View.GONE);
                    review.setVisibility(View.VISIBLE);
                    rating_loader.setVisibility(View.VISIBLE);

                } else {
                    give_compliment.setVisibility(View.VISIBLE);
                    review.setVisibility(View.GONE);
                    rating_loader.setVisibility(View.GONE);
                }

            }
        });

        Glide.with(getApplicationContext()).load(PrefHelper.getInstance().getUser_picture()).into(profile);
        provider_status.setOnClickListener(v -> {
            // The status is read from preferences again on each tap, since the poll may have
            // changed it after onCreate. The button stays disabled for 3000 ms until
            // ProviderButtonReenableTask turns it back on, so taps within that time send nothing.
            pro_status = PrefHelper.getInstance().getProvider_status();
            provider_status.setEnabled(false);
            Timer timer = new Timer();
            timer.schedule(new ProviderButtonReenableTask(this), 3000);

            // Each status sends the call for the next step: 1 sends started-from-location, 2
            // arrived, 3 started and 4 completed. Status 5 or any other value sends nothing,
            // though the button is still disabled for 3 seconds.
            if (pro_status.equals(PROVIDER_ACCEPTED)) {
                provider_started_from_loc();
            } else if (pro_status.equals(PROVIDER_STARTED_FROM_LOCATION)) {
                provider_arrived();
                cancel.setVisibility(View.GONE);
            } else if (pro_status.equals(PROVIDER_ARRIVED)) {
                provider_started();
                cancel.setVisibility(View.GONE);
            } else if (pro_status.equals(PROVIDER_SERVICE_STARTED)) {
                provider_Completed();
                cancel.setVisibility(View.GONE);
            }
        });

        // The same status pairs pick the starting panel: the invoice for a completed job that
        // awaits or has received payment, and the rating panel, slid up, once the request asks for
        // a rating. Each of these hides cancel.
        if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(WAITING_FOR_PAYMENT))) {
            invoice.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            if (mMap != null) {
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        } else if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(PAYMENT_RECEIVED))) {
            invoice.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            if (mMap != null) {
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        } else if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(REQUEST_RATING))) {
            rating_layout.setVisibility(View.VISIBLE);
            rating_layout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
            invoice.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            if (mMap != null) {
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        }


        // The map arrives later in onMapReady, which also calls requestDirection.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The sign-in options are added to the same client so signOutGoogle can revoke access
        // through it. enableAutoManage ties the client to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API).build();

        // onConnected, reached after this connect, starts location updates and asks for the map
        // again.
        googleApiClient.connect();
        hideItem();
    }

    /**
     * upcoming_trips is always hidden; change_pass only when preferences mark the login as social.
     */
    private void hideItem() {
        Menu nav = navigationView.getMenu();
        nav.findItem(R.id.upcoming_trips).setVisible(false);
        if (PrefHelper.getInstance().getSocialLogin()) {
            nav.findItem(R.id.change_pass).setVisible(false);
        }

    }

    //Alert Dialog box for cancelling the request
    @SuppressLint("NewApi")
    public void cancelRequest() {
        // The confirmation dialog uses the app theme with a transparent window background, and
        // only its inner layout slides up.
        Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_confirm);
        LinearLayout confirm_layout = dialog.findViewById(R.id.confirm_layout);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        confirm_layout.startAnimation(animation);

        TextView confirmation_text = dialog.findViewById(R.id.confirmation);
        confirmation_text.setText(getString(R.string.cancel_dialog));
        // The version check keeps the Animatable2 callback API behind a guard, and @SuppressLint
        // silences the lint warning for it. Each time the vector animation ends it is started
        // again, so the progress line loops while the dialog is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ImageView progressBar = dialog.findViewById(R.id.iv_line);
            progressBar.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.progress_bar));

            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) progressBar.getBackground();
            avd.start();
            avd.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    avd.start();
                }
            });
        }

        TextView accept = dialog.findViewById(R.id.accept);
        // Accept sends the cancel call but leaves the dialog open; a successful reply finishes the
        // activity in onTaskCompleted.
        accept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel_request(PrefHelper.getInstance().getrequest_id());
            }
        });

        TextView cancel = dialog.findViewById(R.id.cancel);
        // Declining closes the dialog and sends nothing, so the request stays as it is.
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                confirm_layout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    //To cancel the request
    public void cancel_request(String id) {

        // Sends the given request id with the provider's id and token; onTaskCompleted handles the
        // reply under CANCEL_REQUEST_CODE. An exception while building or sending is only printed.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.CANCEL_REQUEST);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", id);
            new HttpRequester(this, util.POST, input, util.API_CODE.CANCEL_REQUEST_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Fits the camera to the route's bounding box with no padding, so the route ends can sit on
     * the screen edge.
     */
    private void setCameraWithCoordinationBounds(Route route) {
        LatLng southwest = route.getBound().getSouthwestCoordination().getCoordination();
        LatLng northeast = route.getBound().getNortheastCoordination().getCoordination();
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }

    /**
     * Opens the trip in the Google Maps app with start and destination coordinates and the stored
     * pickup and drop-off addresses as labels. setPackage pins the intent to that app, so
     * startActivity throws ActivityNotFoundException where it is not installed.
     */
    public void showDirection(double s_lat, double s_lng, double d_lat, double d_lng) {

        // Locale.ENGLISH keeps the decimal point as '.', since some default locales would write
        // 12,5 and break the coordinates. Addresses are encoded, so an '&' or '#' in one stays in it.
        String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)", s_lat, s_lng, Uri.encode(PrefHelper.getInstance().gets_address()), d_lat, d_lng, Uri.encode(PrefHelper.getInstance().getd_address()));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    //Sends the logout request to the server
    public void logout() {
        // After a successful reply onTaskCompleted also ends any Google or Facebook session
        // according to the stored login type and opens the login screen.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.LOGOUT);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(this, util.POST, input, util.API_CODE.LOGOUT_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the rounded star count and the comments field as it stood at the last submit tap, for
     * the current request; on success onTaskCompleted returns to MainActivity.
     */
    public void user_rating(int rating) {
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.USER_RATING);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            input.put("comments", comments);
            input.put("rating", String.valueOf(rating));
            new HttpRequester(this, util.POST, input, util.API_CODE.USER_RATING_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the label for the next step from the saved provider status: 1 shows "Start", 2 "Arrived
     * To Location", 3 "Start Trip" and 4 "Trip Completed". Any other value, 5 included, leaves the
     * label unchanged, and statuses 3 and 4 also hide cancel.
     */
    private void setJobStatus() {

        // The cleared map loses the provider marker too, so the next fix adds it again.
        if (mMap != null) mMap.clear();
        providerMarker = null;
        pro_status = PrefHelper.getInstance().getProvider_status();

        if (pro_status.equals(PROVIDER_ACCEPTED)) {
            provider_status.setText("Start");
        } else if (pro_status.equals(PROVIDER_STARTED_FROM_LOCATION)) {
            provider_status.setText("Arrived To Location");
        } else if (pro_status.equals(PROVIDER_ARRIVED)) {
            cancel.setVisibility(View.GONE);

            isTripStarted = true;
            provider_status.setText("Start Trip");
        } else if (pro_status.equals(PROVIDER_SERVICE_STARTED)) {
            cancel.setVisibility(View.GONE);

            provider_status.setText("Trip Completed");
        }
    }

    /**
     * Sets mLocationPermissionGranted only when the permission is already held; otherwise it shows
     * the prompt, and the answer goes to onRequestPermissionsResult, which does not touch the
     * flag.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // requestDirection draws on this map when its reply reaches onDirectionSuccess, so mMap
        // has to be set before the request goes out.
        mMap = googleMap;
        requestDirection();
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                this, R.raw.map_styling));
        // The my-location layer is turned on only if permission is already held; otherwise the
        // prompt is shown, and the layer stays off until onMapReady runs again, which a grant
        // brings about through onConnected.
        checkPermission();
        if (mLocationPermissionGranted) {
            mMap.setMyLocationEnabled(true);
        } else {
            checkPermission();
        }

    }

    // Invoice for the provider after service completed
    public void invoice_details(String base_price, String tax_price, String time_price, String total_price) {
        // Builds the invoice dialog from four price strings already formatted, shown as given. The
        // payment button follows the same status rule as in onCreate; a tap confirms the cash
        // payment and closes the dialog, while touches outside it do not close it.
        View views = this.getLayoutInflater().inflate(R.layout.layout_invoice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(views);
        Button payment_received = views.findViewById(R.id.payment_received);

        TextView final_base_price = views.findViewById(R.id.base_price);
        TextView final_tax_price = views.findViewById(R.id.tax_price);
        TextView final_time_price = views.findViewById(R.id.time_price);
        TextView final_total_price = views.findViewById(R.id.total);

        final_base_price.setText(base_price);
        final_tax_price.setText(tax_price);
        final_time_price.setText(time_price);
        final_total_price.setText(total_price);

        if ((request_status.equals(WAITING_FOR_PAYMENT)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
            payment_received.setText("Waiting For User Payment");
            payment_received.setEnabled(false);
        } else if ((request_status.equals(PAYMENT_RECEIVED)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
            payment_received.setText("Payment Received");
            payment_received.setEnabled(true);

        }
        AlertDialog dialog = builder.create();

        payment_received.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cod_confirmation();
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Tells the server that payment was received for the current request; on success the invoice
     * is hidden and the rating panel shown.
     */
    public void cod_confirmation() {
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.COD_CONFIRMATION);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            new HttpRequester(this, util.POST, input, util.API_CODE.COD_CONFIRMATION_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * One poll of the request status, sending only the provider's id and token; the reply updates
     * preferences and panels in onTaskCompleted.
     */
    public void request_status_check() {
        try {

            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.REQUEST_STATUS_CHECK);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(this, util.POST, input, util.API_CODE.REQUEST_STATUS_CHECK_CODE, this);
            Log.d("id", PrefHelper.getInstance().getId());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calligraphy wraps the base context so fonts set in layouts and styles are applied as views
     * inflate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Starts location updates through the location services
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asking for the map again here makes onMapReady run after every connection, which
        // requests the route again and retries the my-location layer.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Updates come about every 3 seconds and never faster than every 2 seconds, at balanced
        // power accuracy; each one goes to onLocationChanged.
        request = LocationRequest.create();
        request.setInterval(3000);
        request.setFastestInterval(2000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Updates start only if permission is already granted. A later grant runs this again from
        // onRequestPermissionsResult.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, request, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // connect() on a connected client does nothing, so a grant starts the updates and the
        // my-location layer here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && googleApiClient != null && googleApiClient.isConnected()) onConnected(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // connect does nothing on a client already connected or connecting, so this only
        // reconnects after onStop. Polling then restarts, and its first check comes 3 seconds
        // later.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        startCheckingStatus();
    }

    @Override
    protected void onStop() {
        // Polling stops while the screen is not visible and onResume starts it again, just as the
        // client is disconnected here and reconnected there.
        super.onStop();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        stopCheckingStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        stopCheckingStatus();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    //Marker for provider movement
    @Override
    public void onLocationChanged(Location location) {

        // A null location is ignored.
        if (location != null) {
            this.location = location;
            curr_lat = location.getLatitude();
            curr_long = location.getLongitude();
            final LatLng providerLocation = new LatLng(curr_lat, curr_long);
            // The camera zooms to level 15 on the provider only for the first fix of this activity
            // instance.
            if (firstTime) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(providerLocation, 15));
                firstTime = false;
            }
            // With no marker on the map, one is added only when MainActivity has its provider
            // bitmap ready, and a new route is requested either way, so while that bitmap is
            // missing each fix asks for a route again. Later fixes just move the existing marker.
            if (providerMarker == null) {
                if (MainActivity.providerMarker != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(providerLocation);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MainActivity.providerMarker));
                    providerMarker = mMap.addMarker(markerOptions);
                    providerMarker.setTitle("Provider location");
                }
                requestDirection();

            } else {
                providerMarker.setPosition(providerLocation);
            }

            try {
                // Reverse geocoding keeps the top match and joins feature name, sublocality,
                // locality, admin area and country with the separators shown. If the lookup fails
                // or finds nothing, address keeps its last value, which is null before any
                // success.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (!addresses.isEmpty()) {
                    if (addresses.size() > 0) {
                        address = addresses.get(0).getFeatureName() + ", " + addresses.get(0).getSubLocality() + " ," + addresses.get(0).getLocality() + "," + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every fix is sent to the server, with or without a geocoded address.
            updatelocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
    }

    /**
     * The server's reply is only logged; a failed update is not sent again, and the next fix sends
     * a new one.
     */
    public void updatelocation(String latitude, String longitude) {

        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.UPDATE_LOCATION);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("latitude", latitude);
            input.put("longitude", longitude);
            input.put("address", address);

            new HttpRequester(this, util.POST, input, util.API_CODE.UPDATE_LOCATION_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //To Get the current Location of the provider
    private void getCurrentLocation() {
        // Reads one position from GpsTracker and stops it at once; without the permission it shows
        // the prompt with request code 500 and leaves curr_lat and curr_long unchanged.
        try {
            GpsTracker gpsTracker = new GpsTracker(this);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsTracker.isCanGetLocation()) {
                    curr_lat = gpsTracker.getLatitude();
                    curr_long = gpsTracker.getLongitude();
                    gpsTracker.stopUsingTracking();
                }

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void requestDirection() {

        // Status 1 routes from the last fix to the pickup; every other status, an unknown value
        // included, routes from pickup to drop-off. The reply arrives in onDirectionSuccess, or in
        // onDirectionFailure, which only logs.
        if (pro_status.equalsIgnoreCase(PROVIDER_ACCEPTED)) {
            origin = new LatLng(curr_lat,curr_long);
            LatLng desti = new LatLng(s_lat,s_long);
            GoogleDirection.withServerKey(getString(R.string.directions_api))
                    .from(origin)
                    .to(desti)
                    .transportMode(TransportMode.DRIVING)
                    .execute(this);
        } else  {
            origin = new LatLng(s_lat, s_long);
            destination = new LatLng(d_lat, d_long);
            GoogleDirection.withServerKey(getString(R.string.directions_api))
                    .from(origin)
                    .to(destination)
                    .transportMode(TransportMode.DRIVING)
                    .execute(this);
        }
    }


    // Tells the server that the provider has started towards the pickup location
    public void provider_started_from_loc() {
        // Asks the server for the step after status 1; like the three methods below, it sends only
        // the provider's id, token and the current request id.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.PROVIDER_STARTED_FROM_LOCATION);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            new HttpRequester(this, util.POST, input, util.API_CODE.PROVIDER_STARTED_FROM_LOCATION_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // For getting response from server for Arrived status
    public void provider_arrived() {
        // Asks the server for the step after status 2; on success the route is redrawn from pickup
        // to drop-off.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.PROVIDER_ARRIVED);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            new HttpRequester(this, util.POST, input, util.API_CODE.PROVIDER_ARRIVED_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Service Started Status
    public void provider_started() {
        // Asks the server for the step after status 3; its reply hides cancel even when it reports
        // an error.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.PROVIDER_STARTED);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            new HttpRequester(this, util.POST, input, util.API_CODE.PROVIDER_STARTED_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Service Completed Status
    public void provider_Completed() {
        // Asks the server for the step after status 4; on success the invoice slides up.
        try {
            HashMap<String, String> input = new HashMap<>();
            input.put("url", util.API.PROVIDER_COMPLETED);
            input.put("id", PrefHelper.getInstance().getId());
            input.put("token", PrefHelper.getInstance().getToken());
            input.put("request_id", PrefHelper.getInstance().getrequest_id());
            new HttpRequester(this, util.POST, input, util.API_CODE.PROVIDER_COMPLETED_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signOutGoogle() {
        // Revokes the app's access for the Google account through the same client; the outcome is
        // only logged.
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.d("GOOGLESTATUS", status.toString());
                    }
                });
    }

    //Logout for facebook login
    public void logoutfromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // Deleting /me/permissions/ withdraws the app's permissions on Facebook, and the local
        // logOut runs in the callback whatever the response says.
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        LoginManager.getInstance().logOut();
                    }
                }).executeAsync();
    }

    @Override
    public void onTaskCompleted(String result, int requestCode) {
        // Dispatches each server reply on the request code it was sent with; a code not listed
        // here is ignored. Every branch parses the reply as JSON and treats success as the string
        // "true", and a parse error is only printed.
        switch (requestCode) {

            case util.API_CODE.LOGOUT_CODE:
                util.appLog("RESPONSE", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On success the first-time-login flag is cleared, any Google or Facebook
                    // session is ended according to login_by, and the login screen replaces this
                    // one; failures go to util.errorHandling.
                    if (jsonObject.optString("success").equals("true")) {
                        util.showToast(this, jsonObject.optString("message"));
                        PrefHelper.getInstance().putFirstTimeLogin(false);
                        if (PrefHelper.getInstance().getLogin_by().equalsIgnoreCase("google")) {
                            signOutGoogle();

                        } else if (PrefHelper.getInstance().getLogin_by().equalsIgnoreCase("facebook")) {
                            logoutfromFacebook();
                        }

                        startActivity(new Intent(getApplicationContext(), login.class));
                        finish();


                    } else {
                        util.errorHandling(getApplicationContext(), jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Location updates need no reaction; a success is only logged.
            case util.API_CODE.UPDATE_LOCATION_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        Log.d("RESPONSE", result);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }

                break;
            case util.API_CODE.REQUEST_STATUS_CHECK_CODE:
                util.appLog("RESPONSE", result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        JSONArray data = object.optJSONArray("data");
                        // isNull(0) from org.json is true both for an empty array and for a JSON
                        // null first entry, so either counts as no active request. Each entry is
                        // copied into preferences field by field, so with several entries the last
                        // one's values remain.
                        if (!data.isNull(0)) {
                            Log.e("response", result);

                            for (int k = 0; k < data.length(); k++) {
                                JSONObject response = data.getJSONObject(k);
                                PrefHelper.getInstance().setRequest_id(response.optString("request_id"));
                                PrefHelper.getInstance().setUserId(response.optString("user_id"));
                                PrefHelper.getInstance().setUser_first_name(response.optString("user_first_name"));
                                PrefHelper.getInstance().setUserPicture(response.optString("user_picture"));
                                PrefHelper.getInstance().setUserPhone(response.optString("user_mobile"));
                                PrefHelper.getInstance().setRequest_type(response.optString("request_type"));
                                PrefHelper.getInstance().setRequest_status(response.optString("request_status"));
                                PrefHelper.getInstance().setProvider_status(response.optString("provider_status"));
                                PrefHelper.getInstance().set_s_latitiude(response.optString("s_latitude"));
                                PrefHelper.getInstance().sets_longitude(response.optString("s_longitude"));
                                PrefHelper.getInstance().setd_longitude(response.optString("d_longitude"));
                                PrefHelper.getInstance().setd_latitude(response.optString("d_latitude"));
                                PrefHelper.getInstance().sets_address(response.optString("s_address"));
                                PrefHelper.getInstance().setd_address(response.optString("d_address"));
                                PrefHelper.getInstance().setuser_rating(response.optString("user_rating"));
                                PrefHelper.getInstance().setCurrency(response.optString("currency"));
                                PrefHelper.getInstance().setRequestEndedTime(response.optString("request_ended_time"));


                            }

                        } else {
                            // With no request left while the provider is still at status 1 or 2,
                            // the request counts as cancelled and the provider goes back to
                            // MainActivity with the trip flag cleared; at later statuses the
                            // screen stays. pro_status here still holds the value from before this
                            // reply, since it is read again only below.
                            if (pro_status.equalsIgnoreCase(PROVIDER_ACCEPTED) || pro_status.equalsIgnoreCase(PROVIDER_STARTED_FROM_LOCATION)) {
                                util.showToast(this, "The Request as been cancelled");
                                rating_layout.setVisibility(View.GONE);
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                PrefHelper.getInstance().setonTrip(false);
                                finish();
                            }
                        }

                        // Each invoice entry overwrites the total and the last one is shown with
                        // the currency prefix, so currency "$" and total "25" display "$25".
                        JSONArray invoiceArray = object.optJSONArray("invoice");
                        for (int k = 0; k < invoiceArray.length(); k++) {
                            JSONObject invoice_details = invoiceArray.getJSONObject(k);
                            total = invoice_details.optString("total");
                            PrefHelper.getInstance().setTotal(invoice_details.optString("total"));
                            total_price.setText(PrefHelper.getInstance().getCurrency() + total);
                        }
                        // The panels follow the statuses just saved: the invoice for a completed
                        // job that awaits or has received payment, and the rating panel when the
                        // request asks for a rating. The rating panel animates in only when
                        // hidden, so later polls in that state do not replay the slide.
                        pro_status = PrefHelper.getInstance().getProvider_status();
                        request_status = PrefHelper.getInstance().getRequest_status();

                        if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(WAITING_FOR_PAYMENT))) {
                            invoice.setVisibility(View.VISIBLE);
                            cancel.setVisibility(View.GONE);
                        } else if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(PAYMENT_RECEIVED))) {
                            invoice.setVisibility(View.VISIBLE);
                            cancel.setVisibility(View.GONE);
                        } else if ((pro_status.equals(PROVIDER_SERVICE_COMPLETED) && request_status.equals(REQUEST_RATING))) {
                            if (rating_layout.getVisibility() == View.GONE) {
                                rating_layout.setVisibility(View.VISIBLE);
                                rating_layout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                            }
                            invoice.setVisibility(View.GONE);
                            cancel.setVisibility(View.GONE);
                            if (mMap != null) {
                                mMap.getUiSettings().setAllGesturesEnabled(false);
                            }

                        }
                        // The payment button follows the same rule as in onCreate: disabled while
                        // payment is awaited, enabled once it is received.
                        if ((request_status.equals(WAITING_FOR_PAYMENT)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
                            payment.setText("Waiting For User Payment");
                            payment.setEnabled(false);
                            cancel.setVisibility(View.GONE);
                        } else if ((request_status.equals(PAYMENT_RECEIVED)) && (pro_status.equals(PROVIDER_SERVICE_COMPLETED))) {
                            payment.setText("Payment Received");
                            payment.setEnabled(true);
                            cancel.setVisibility(View.GONE);
                        }
                    } else {
                        // On failure polling stops and the error is shown; error codes 1000, 1002,
                        // 1003 and 1004 also send the provider to SplashScreen with the
                        // first-time-login flag cleared, while other codes leave the screen up
                        // with polling stopped until onResume.
                        stopCheckingStatus();
                        util.showToast(this, object.optString("error"));
                        if (object.optInt("error_code") == 1004 || object.optInt("error_code") == 1003 || object.optInt("error_code") == 1002 || object.optInt("error_code") == 1000) {
                            Intent backtofirst = new Intent(getApplicationContext(), SplashScreen.class);
                            PrefHelper.getInstance().putFirstTimeLogin(false);
                            startActivity(backtofirst);
                            finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.PROVIDER_STARTED_FROM_LOCATION_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    // pro_status is not changed here; the next button tap reads it from
                    // preferences, which the poll writes. On failure recreate rebuilds the screen
                    // from the saved status.
                    if (object.optString("success").equals("true")) {
                        requestDirection();
                        util.showToast(this, object.optString("message"));
                        provider_status.setText("Arrived To Location");

                    } else {
                        util.showToast(this, object.optString("error"));
                        recreate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.PROVIDER_ARRIVED_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        if (mMap != null) {
                            // Cleared before rerouting so the pickup route does not stay under the
                            // new trip route. The next fix adds the provider marker again.
                            mMap.clear();
                            providerMarker = null;
                        }
                        isTripStarted = true;
                        // pro_status still holds 2, as read at the tap, so requestDirection takes
                        // the pickup to drop-off branch for the new route.
                        requestDirection();
                        provider_status.setText("Start Trip");
                    } else {
                        util.showToast(this, object.optString("error"));
                        recreate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.PROVIDER_STARTED_CODE:
                try {
                    // Cancel is hidden before the reply is checked, so a failed reply hides it as
                    // well before recreate rebuilds the layout.
                    cancel.setVisibility(View.GONE);
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        provider_status.setText("Trip Completed");
                        requestDirection();
                    } else {
                        util.showToast(this, object.optString("error"));
                        recreate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.PROVIDER_COMPLETED_CODE:
                try {
                    cancel.setVisibility(View.GONE);
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));

                        // total_price in the invoice is filled by the next poll from the reply's
                        // invoice array.
                        invoice.setVisibility(View.VISIBLE);
                        invoice.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                    } else {
                        util.showToast(this, object.optString("error"));
                        recreate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.CANCEL_REQUEST_CODE:
                util.appLog("RESPONSE", result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optString("success").equals("true")) {
                        // Polling stops before leaving so no status check fires after the request
                        // is gone; the trip flag is cleared and MainActivity replaces this screen.
                        stopCheckingStatus();
                        util.showToast(this, object.optString("message"));
                        PrefHelper.getInstance().setonTrip(false);
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.USER_RATING_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    // A successful rating ends the trip on this device: the trip flag is cleared
                    // and MainActivity opens. On failure only the error is shown and the panel
                    // stays, so the rating can be sent again.
                    if (object.optString("success").equals("true")) {
                        Log.d("rating", object.optString("message"));
                        util.showToast(this, object.optString("message"));
                        Intent main_page = new Intent(getApplicationContext(), MainActivity.class);
                        PrefHelper.getInstance().setonTrip(false);
                        startActivity(main_page);
                        finish();
                    } else {
                        util.showToast(this, object.optString("error"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.COD_CONFIRMATION_CODE:
                try {
                    JSONObject object = new JSONObject(result);
                    // A failed confirmation shows nothing and the invoice stays up, so the button
                    // can be tapped again.
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        invoice.setVisibility(View.GONE);
                        rating_layout.setVisibility(View.VISIBLE);
                        rating_layout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    //Trip map for user pikup to drop location
    @Override
    public void onDirectionSuccess(Direction direction, String rawBody) {
        if (direction.isOK()) {
            route = direction.getRouteList().get(0);
            ArrayList<LatLng> directionPositionList = route.getLegList().get(0).getDirectionPoint();

            if (sourceMarker != null) {
                sourceMarker.remove();
            }
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            line = mMap.addPolyline(DirectionConverter.createPolyline(getApplicationContext(), directionPositionList, 3, Color.BLACK));
            List<LatLng> points = line.getPoints();
            source = points.get(0); desti = points.get(points.size() - 1);

            //To check if source marker and destination marker is avilable or not for accept status
            if (MainActivity.userMarker != null && MainActivity.destinationMarker != null) {
                // This block runs only when MainActivity has both marker bitmaps. At status 1 only
                // the start of the line gets a marker, with the user icon; at other statuses both
                // ends get one.
                if(pro_status.equalsIgnoreCase(PROVIDER_ACCEPTED)){
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(source);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MainActivity.userMarker));
                    sourceMarker = mMap.addMarker(markerOptions);
                }else{
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(source);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MainActivity.userMarker));
                    sourceMarker = mMap.addMarker(markerOptions);

                    MarkerOptions markerOptionsdes = new MarkerOptions();
                    markerOptionsdes.position(desti);
                    markerOptionsdes.icon(BitmapDescriptorFactory.fromBitmap(MainActivity.destinationMarker));
                    destinationMarker =  mMap.addMarker(markerOptionsdes);
                }

            }

            // The previous pulse is ended before a new overlay starts pulsing at the last fix, and
            // then the camera fits the new route.
            if (animatorSet != null) {
                animatorSet.end();
            }
            addOverlay(new LatLng(curr_lat, curr_long));
            setCameraWithCoordinationBounds(route);
            Log.d("POLY","Line added");

        }

    }

    @Override
    public void onDirectionFailure(Throwable t) {
        Log.d("POLY","failed");
    }

    private void animatePolyLine() {

        // Grows blackPolyLine over one second: at each animated value v from 0 to 100 it should
        // hold v * n / 100 of the n route points, and only the missing slice is appended. With 250
        // points, at v = 40 the line reaches 100 points, and at v = 100 all 250.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                List<LatLng> latLngList = blackPolyLine.getPoints();

                int initialPointSize = latLngList.size();
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                int newPoints = (animatedValue * listLatLng.size()) / 100;

                if (initialPointSize < newPoints) {
                    latLngList.addAll(listLatLng.subList(initialPointSize, newPoints));
                    blackPolyLine.setPoints(latLngList);
                }
            }
        });
        animator.addListener(polyLineAnimationListener);
        animator.start();
    }

    /**
     * Reuses the drawable's own bitmap when it has one; otherwise it draws the drawable into a new
     * ARGB_8888 bitmap of its intrinsic size, so a 48 by 48 vector gives 48 by 48. A drawable
     * reporting a size of 0 or less gets a 1 by 1 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Adds a half transparent overlay 100 metres wide centred on the given point, above the route
     * at z index 3, then starts its pulse. Context.getDrawable needs Lollipop, so below it no
     * overlay is added.
     */
    public void addOverlay(LatLng center) {
        GroundOverlay overlay = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                    .position(center, 100f)
                    .transparency(0.5f)
                    .zIndex(3)
                    .image(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getDrawable(R.drawable.map_overlay)))));
        }
        startOverlayAnimation(overlay);
    }

    private void startOverlayAnimation(final GroundOverlay groundOverlay) {

        // Both animators run linearly for the set's 3000 ms and restart forever: the width grows
        // from 0 to 100 metres, the height following the image's aspect, while transparency rises
        // from 0 to 1, so the circle fades out as it widens. In RESTART mode each cycle begins
        // again at width 0 and fully opaque.
        animatorSet = new AnimatorSet();

        ValueAnimator fadeIn = ValueAnimator.ofFloat(0, 1.0f);
        fadeIn.setRepeatCount(ValueAnimator.INFINITE);
        fadeIn.setRepeatMode(ValueAnimator.RESTART);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float curValue = (Float) valueAnimator.getAnimatedValue();
                groundOverlay.setTransparency(curValue);
            }
        });

        ValueAnimator heightAnimator = ValueAnimator.ofInt(0, 100);
        heightAnimator.setRepeatCount(ValueAnimator.INFINITE);
        heightAnimator.setRepeatMode(ValueAnimator.RESTART);
        heightAnimator.setInterpolator(new LinearInterpolator());
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer curValue = (Integer) valueAnimator.getAnimatedValue();
                groundOverlay.setDimensions(curValue);
            }
        });

        animatorSet.setDuration(3000);
        animatorSet.playTogether(heightAnimator, fadeIn);
        animatorSet.start();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Home rebuilds this screen; every other item stops polling before opening its screen, and
        // logout stops it before the server call. Each selection closes the drawer and returns
        // true, which marks the item as handled.
        if (id == R.id.home) {
            recreate();
        } else if (id == R.id.dashboard) {
            stopCheckingStatus();
            Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(dashboard);
        } else if (id == R.id.profile) {
            stopCheckingStatus();
            Intent profile = new Intent(getApplicationContext(), Profile.class);
            startActivity(profile);
        } else if (id == R.id.my_trips) {
            stopCheckingStatus();
            Intent trips = new Intent(getApplicationContext(), MyTripsActivity.class);
            startActivity(trips);
        } else if (id == R.id.services_list) {
            stopCheckingStatus();
            Intent list = new Intent(getApplicationContext(), Services_List.class);
            startActivity(list);
        } else if (id == R.id.upcoming_trips) {
            stopCheckingStatus();
            Intent upcoming = new Intent(getApplicationContext(), UpcomingTripsActivity.class);
            startActivity(upcoming);
        } else if (id == R.id.change_pass) {
            stopCheckingStatus();
            Intent change_pass = new Intent(getApplicationContext(), ChangePassword.class);
            startActivity(change_pass);
        } else if (id == R.id.logout) {
            stopCheckingStatus();
            logout();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void startStatusCheck() {
        // The first check runs 3000 ms after the call, and statusCheck then keeps rescheduling itself.
        handler.postDelayed(statusCheck, 3000);
    }

    private void startCheckingStatus() {
        startStatusCheck();
    }

    /**
     * Removes the pending poll; since statusCheck reposts itself only at the end of a run,
     * removing it between runs ends the chain.
     */
    private void stopCheckingStatus() {
        if (handler != null) {
            handler.removeCallbacks(statusCheck);
        }
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // Reloads the header picture on every slide event and removes services_list from the menu,
        // which does nothing once the item is gone.
        Glide.with(this).load(PrefHelper.getInstance().getPicture()).into(image);
        navigationView.getMenu().removeItem(R.id.services_list);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // The header is refreshed from preferences on each opening, so a change made in Profile
        // shows without restarting this screen.
        Glide.with(getApplicationContext()).load(PrefHelper.getInstance().getPicture()).into(image);
        name_header.setText(PrefHelper.getInstance().getFirst_name());
        mobile_header.setText(PrefHelper.getInstance().getMobile());
        navigationView.getMenu().removeItem(R.id.services_list);

    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
