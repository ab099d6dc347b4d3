/*
 * Runs a service provider's home screen: a map that tracks the device with a provider icon, a
 * navigation drawer, an online/offline control and two server polls that run every 3 seconds.
 * Every server call builds an HttpRequester with a task code and this activity as listener, and
 * onTaskCompleted dispatches the replies by that code. The incoming-request poll shows an offer
 * dialog with a countdown. After an accept, the status poll stores the trip details in PrefHelper
 * and opens TrackingActivity once the provider and request statuses qualify. Location flows from
 * GoogleApiClient's onConnected into fused updates, and each fix moves the marker, posts the
 * position and geocodes an address. onResume starts both polls and onStop removes them, while
 * PrefHelper holds the session id and token, the onTrip flag and the availability value.
 */
package com.valvarex.genxpro.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.Adapter.UpcomingAdapter;
import com.valvarex.genxpro.utils.ConfigParser;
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
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own listener for navigation, map, drawer, Play services connection, fused
 * location and HTTP replies, so every asynchronous result comes back into one of the methods below
 * on this instance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, DrawerLayout.DrawerListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener, AsyncTaskCompleteListener {
    TextView mobile, name, go_online;
    CircleImageView profile_image;
    ImageView mapOverlay;
    NavigationView navigationView;
    /**
     * The offer dialog currently built by request(). request() checks it to avoid stacking
     * dialogs, and the incoming-requests handler cancels it when the server list comes back empty.
     */
    AlertDialog dialog;
    private GoogleApiClient googleApiClient;
    /**
     * Last fix delivered to onLocationChanged.
     */
    Location location;
    /**
     * Copies of the provider and request status taken from the last status reply that held a
     * current request.
     */
    String pro_status, request_status;
    AVLoadingIndicatorView progress;
    LocationRequest request;
    Marker currentMarker;
    /**
     * Countdown of the offer now on screen; request() cancels the previous one before it starts a
     * new one.
     */
    CountDownTimer countDownTimer;
    FrameLayout frameLayout;
    /**
     * Code for the enable-location resolution. onActivityResult passes that result only to the
     * superclass.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * The provider icon marker on the map; null until displayMyCarOnMap first adds it, after which
     * it is only moved.
     */
    Marker providerOnMap;

    /*Maintains the status of the provider*/
    private static final String PROVIDER_STARTED_FROM_LOCATION = "2",
            PROVIDER_ARRIVED = "3",
            PROVIDER_SERVICE_STARTED = "4",
            PROVIDER_SERVICE_COMPLETED = "5",
            REQUEST_RATING = "5",
            PROVIDER_ACCEPTED = "1",
            WAITING_FOR_PAYMENT = "3",
            IN_PROGRESS = "2",
            PAYMENT_COMPLETED_BY_USER = "3",
            USER_RATING = "6",
            PAYMENT_RECEIVED = "4",
            RATING = "5";
    /**
     * Request code used by checkPermission. onRequestPermissionsResult matches only PERMISSIONS,
     * so replies under this code go straight to the superclass and nothing here reacts to them.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1058;
    /**
     * Latest fix as a map position; null until the first onLocationChanged, and displayMyCarOnMap
     * returns early while it is null.
     */
    private LatLng userLatLng;
    /**
     * Static, so once the provider icon has loaded it stays true for later instances of this
     * activity in the same process, along with the static providerMarker.
     */
    private static boolean providerLoaded = false;
    private static final String online = "1";
    /**
     * Last is_available value from the server; "1" makes the button offer "Go Offline", anything
     * else "Go Online". onPause copies it into preferences.
     */
    String avalibility_status;
    private GoogleMap mMap;
    /**
     * Lets the camera zoom to the first drawn position once per instance; later fixes move the
     * marker without moving the camera.
     */
    private boolean firstTime = true;
    /**
     * Created in onCreate on the main thread, so both polling runnables run there and their
     * requests start from the main thread.
     */
    private Handler handler;
    /**
     * Reposts itself every 3000 ms until stopCheckingUpcomingRequests removes it. Every start call
     * replaces the pending post, so one loop runs. removeCallbacks drops all pending posts of this
     * runnable at once.
     */
    Runnable requestCheck = new Runnable() {
        @Override
        public void run() {
            incoming_request();
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Status poll built like requestCheck. Every 3000 ms it asks for the current request.
     * startStatusCheck replaces its pending post and stopCheckingStatus removes it; the status
     * handler calls the latter once a current request is found.
     */
    Runnable statusCheck = new Runnable() {
        @Override
        public void run() {
            request_status_check();
            handler.postDelayed(this, 3000);
        }
    };

    private LocationManager mLocationManager;
    /**
     * Request code for the util.permissions set, and the only code onRequestPermissionsResult
     * handles itself.
     */
    public static final int PERMISSIONS = 500;
    UpcomingAdapter upcomingAdapter;
    Bitmap bmp, pro_marker;
    /**
     * Filled by the Glide callbacks started in onCreate, each scaled to 80 x 80. They stay null
     * until their load succeeds, and being static they outlive this instance.
     */
    public static Bitmap userMarker, destinationMarker, providerMarker;
    /**
     * address holds the last geocoded text for the device position and is sent with each location
     * update; it stays null until a geocode succeeds.
     */
    String address, comments;
    int time_to_respond;
    /**
     * Set only by checkPermission and never reset to false in this class.
     */
    private boolean mLocationPermissionGranted = false;

    /**
     * Draws the source into a new ARGB_8888 bitmap of the requested size, with separate x and y
     * scales, so the aspect ratio is not kept. A 160 x 120 icon scaled to 80 x 80 gets scaleX 0.5
     * and scaleY about 0.667.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        // The float cast avoids integer division: with ints, 80 / 160 would be 0 and the drawn
        // image would collapse to nothing.
        float scaleX = newWidth / (float) bitmap.getWidth();
        float scaleY = newHeight / (float) bitmap.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY);

        // The canvas writes into scaledBitmap, and the matrix maps the whole source into its
        // bounds; the source bitmap itself is not changed.
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(bitmap, scaleMatrix, new Paint());

        return scaledBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // The config request and the three icon loads start first and are asynchronous. The icons
        // fill the static markers later, and the provider icon also tries to draw its marker when
        // it arrives.
        getConfigDataFromWeb();
        getUserIconFromWeb();
        getProviderIconFromWeb();
        getDestinationIconFromWeb();
        // When preferences flag a trip, control passes to TrackingActivity. finish() does not end
        // onCreate, so the setup below still runs for this instance, and the progress view is
        // shown at the end of this method.
        if (PrefHelper.getInstance().getonTrip()) {
            Intent i = new Intent(getApplicationContext(), TrackingActivity.class);
            startActivity(i);
            finish();
        }
        mapOverlay = findViewById(R.id.map_overlay);
        progress = findViewById(R.id.progress);
        // The overlay covers the map until onMapReady hides it.
        mapOverlay.setVisibility(View.VISIBLE);
        handler = new Handler();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("Home");
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.toolbar_style);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // addDrawerListener keeps the toggle's icon animation, and setDrawerListener registers
        // this activity as well, so onDrawerSlide runs alongside the toggle.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        drawer.setDrawerListener(this);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        LinearLayout layout = headerView.findViewById(R.id.navigation_header);
        profile_image = headerView.findViewById(R.id.circle_image_view);
        name = headerView.findViewById(R.id.name);
        mobile = headerView.findViewById(R.id.mobile);
        // Header fields are filled from preferences here and refreshed again in onDrawerSlide.
        Glide.with(this).load(PrefHelper.getInstance().getPicture()).into(profile_image);
        name.setText(PrefHelper.getInstance().getFirst_name());
        mobile.setText(PrefHelper.getInstance().getMobile());
        // Closes the drawer first so it is not left open behind the Profile screen.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawers();
                Intent i = new Intent(MainActivity.this, Profile.class);
                startActivity(i);
            }
        });


        // The adapter gets a fixed list of six strings; nothing in this class fills it from the
        // server.
        ArrayList<String> names = new ArrayList<>();
        names.add("Alex");
        names.add("Sam Alex Alex");
        names.add("Robin");
        names.add("Alex");
        names.add("Sam");
        names.add("Robin");

        RecyclerView upcoming_recycler = findViewById(R.id.upcoming_recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter the list's own size,
        // which lets it skip a relayout; the layout manager lays items out horizontally.
        upcoming_recycler.setHasFixedSize(true);
        upcoming_recycler.setNestedScrollingEnabled(false);
        upcoming_recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        upcoming_recycler.setItemAnimator(new DefaultItemAnimator());
        upcomingAdapter = new UpcomingAdapter(MainActivity.this, names);
        upcoming_recycler.setAdapter(upcomingAdapter);

        go_online = findViewById(R.id.go_online);
        frameLayout = findViewById(R.id.frame_layout);
        // Each tap sends one availability request. The label changes only when the reply arrives,
        // so repeated taps send repeated requests.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_avaliablity();
            }
        });

        // The id token request uses the client id from resources; signOutGoogle later revokes
        // access through the same client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client to this activity's lifecycle and sends unresolved
        // failures to onConnectionFailed; onResume and onStop also connect and disconnect it
        // directly. LocationServices.API on this client serves the fused updates registered in
        // onConnected.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)
                .build();
        // A successful connection leads to onConnected, which requests the map and starts location
        // updates.
        googleApiClient.connect();

        // The result of this request arrives in onRequestPermissionsResult under code PERMISSIONS.
        if (!util.hasPermissionGranted(this)) {
            requestPermissions();
        }
        // Runs whatever the permission state is, and through hideItem it also trims the drawer
        // menu.
        displayLocationSettingsRequest(getApplicationContext());
        if (PrefHelper.getInstance().getonTrip()) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses its own short-lived client just for the settings check, disconnected once it answers.
     * The 10 s / 5 s intervals only describe what is being checked; the real updates use the
     * request built in onConnected.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setAlwaysShow(true) asks Play services to offer the enable-location dialog whenever the
        // settings need a change.
        builder.setAlwaysShow(true);
        final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client served only this check.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is acted on, and every other status code passes with no
                // action. The outcome of the resolution dialog returns to onActivityResult under
                // REQUEST_CHECK_SETTINGS.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Ask the user to turn on location services
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
        // Hides the drawer items each time the check starts, independent of its result.
        hideItem();
    }


    /**
     * Both branches issue the same request for util.permissions under PERMISSIONS, so the
     * rationale check does not change what is asked.
     */
    private void requestPermissions() {
        if (util.shouldShowPermissionRationale(this)) {
            ActivityCompat.requestPermissions(this, util.permissions, PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(this, util.permissions, PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS: {
                // One denied entry is enough to show the error dialog and stop. An empty
                // grantResults, as Android delivers for an interrupted request, passes the loop
                // and reaches the connected check.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showErrorDialog();
                        return;
                    }
                }
                // connect() on a connected client does nothing, so a grant starts the updates and
                // the my-location layer here.
                if (googleApiClient != null && googleApiClient.isConnected()) onConnected(null);
                return;
            }
        }
        // Codes other than PERMISSIONS, including PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, end
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * GRANT asks again through requestPermissions, so each denial can bring this dialog back.
     * IGNORE only closes it, and location updates stay unregistered until a later grant.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage("Can't work the application without granting the permissions")
                .setPositiveButton("GRANT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Sends the provider's id and token to the availability endpoint. The AVAILABILITY_STATUS_CODE
     * case of onTaskCompleted handles the reply: it stores is_available, sets the button label and
     * toasts the server's message.
     */
    public void check_avaliablity() {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.AVAILABILITY_STATUS);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.AVAILABILITY_STATUS_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current availability without a toast. The request goes to the request-status URL
     * but carries the AVALABILITY code, so onTaskCompleted only reads is_available from the reply
     * and sets the label.
     */
    public void avaliability() {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.REQUEST_STATUS_CHECK);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.AVALABILITY, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnecting here pairs with the disconnect in onStop. Each resume fetches availability
        // once and restarts both polls, whose first runs come 3000 ms later.
        if (googleApiClient != null) googleApiClient.connect();
        Log.d("token", PrefHelper.getInstance().getId());
        avaliability();
        startCheckingStatus();
        startCheckingUpcomingRequests();
    }

    /**
     * With both polls removed, no requests are sent and no offer dialogs appear while the activity
     * is stopped; onResume starts them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient != null) googleApiClient.disconnect();
        stopCheckingUpcomingRequests();
        stopCheckingStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates can only be removed on a connected client, so this step is skipped if onStop has
        // already disconnected it. The poll removals repeat those in onStop.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        stopCheckingUpcomingRequests();
        stopCheckingStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Copies the last availability value received into preferences; the field is still null if
        // no availability reply has arrived yet.
        PrefHelper.getInstance().setAvaiablity(avalibility_status);
    }

    /**
     * Run every 3000 ms by statusCheck. The REQUEST_STATUS_CHECK_CODE case handles the reply: it
     * stores the trip details and can open TrackingActivity.
     */
    public void request_status_check() {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.REQUEST_STATUS_CHECK);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.REQUEST_STATUS_CHECK_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run every 3000 ms by requestCheck. The INCOMING_REQUESTS_CODE case handles the reply and may
     * show the offer dialog through request().
     */
    public void incoming_request() {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.INCOMING_REQUESTS);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.INCOMING_REQUESTS_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * submit() loads into no view, so the bitmap arrives only through the listener, and returning
     * false lets Glide continue its normal handling. On failure userMarker keeps its previous
     * value, which is null on a first run.
     */
    private void getUserIconFromWeb() {
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(PrefHelper.getInstance().getUserIcon())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        userMarker = scaleBitmap(resource, 80, 80);
                        return false;
                    }
                }).submit();
    }

    /**
     * Besides storing the scaled icon, sets providerLoaded and calls displayMyCarOnMap, so the
     * marker appears as soon as the icon arrives if a fix already exists.
     */
    private void getProviderIconFromWeb() {
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(PrefHelper.getInstance().getProviderIcon())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        providerMarker = scaleBitmap(resource, 80, 80);
                        providerLoaded = true;
                        displayMyCarOnMap();
                        return false;
                    }
                }).submit();
    }

    /**
     * Nothing in this class reads destinationMarker after it is set here.
     */
    private void getDestinationIconFromWeb() {
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(PrefHelper.getInstance().getDestinationIcon())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        destinationMarker = scaleBitmap(resource, 80, 80);
                        return false;
                    }
                }).submit();
    }

    /**
     * Draws the provider icon at the device position. Nothing is drawn until the provider icon and
     * a first fix both exist; whichever arrives last triggers the draw. If the
     * map is not ready yet, the exception is caught, providerOnMap stays null, and the next fix
     * tries again.
     */
    private void displayMyCarOnMap() {
        try {
            if (!providerLoaded || userLatLng == null) return;
            // The marker is created once per instance and then only moved, so repeated fixes never
            // add extra markers.
            if (providerOnMap == null) {
                Log.d("ICON", "added");
                MarkerOptions options = new MarkerOptions();
                options.position(userLatLng);
                options.title(getString(R.string.my_location));
                options.icon(BitmapDescriptorFactory.fromBitmap(providerMarker));
                providerOnMap = mMap.addMarker(options);
                if (firstTime) {
                    firstTime = false;
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng,
                            15.0f));
                }
            } else {
                providerOnMap.setPosition(userLatLng);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the incoming-request dialog. While one is showing, later polls are ignored, so the 3 s
     * loop never stacks dialogs. An empty ratings value (a rider with no rating) shows no stars; any
     * other non-numeric value throws here, and the task 14 handler catches it, so no dialog appears.
     */
    public void request(final String requestId, String img, String username, String ratings, String time, String address, String requestType, int time_left_to_respond) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View requestView = getLayoutInflater().inflate(R.layout.layout_request, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setView(requestView);
        final ProgressBar barTimer = requestView.findViewById(R.id.barTimer);
        final TextView textView = requestView.findViewById(R.id.textView);
        Button acceptButton = requestView.findViewById(R.id.accept);
        Button rejectButton = requestView.findViewById(R.id.cancel);
        CircleImageView person = requestView.findViewById(R.id.profile_image);
        TextView user_name = requestView.findViewById(R.id.name);
        TextView tv_time = requestView.findViewById(R.id.time);
        TextView tv_address = requestView.findViewById(R.id.address);
        MaterialRatingBar rating = requestView.findViewById(R.id.rating);
        user_name.setText(username);
        tv_time.setText(time);
        // A ratings value of "4.5", for example, fills four and a half stars.
        rating.setRating(ratings.isEmpty() ? 0 : Float.valueOf(ratings));
        tv_address.setText(address);
        // The avatar loads asynchronously, so the dialog can appear before the picture does.
        Glide.with(getApplicationContext()).load(img).into(person);
        // Neither Back nor an outside touch closes the dialog. Only the two buttons, the end of
        // the countdown or an empty poll reply remove it.
        alertDialog.setCancelable(false);
        dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        // The screen stays with the progress view shown. The status poll (task 16) stores the
        // trip's details and then moves to TrackingActivity. The accept reply (task 17) arrives
        // asynchronously and sets onTrip again on success, or undoes these steps on a refusal.
        acceptButton.setOnClickListener(v -> {
            accept_request(requestId);
            stopCheckingUpcomingRequests();
            PrefHelper.getInstance().setonTrip(true);
            progress.setVisibility(View.VISIBLE);
            dialog.dismiss();

        });
        // After sending the rejection, the activity is relaunched with CLEAR_TOP and recreated, so
        // the home screen is rebuilt and its onResume starts the polls again. The reply is handled
        // under REQUEST_REJECT_CODE.
        rejectButton.setOnClickListener(v -> {
            reject_request(requestId);
            Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startCheckingUpcomingRequests();
            startActivity(i);
            recreate();
            dialog.dismiss();

        });
        // Counts time_left_to_respond seconds in 1 s ticks, with the bar showing whole seconds
        // left. The text shows seconds modulo time_left_to_respond. With 30 s, a reading of 30
        // prints "00", then 29 prints "29". An earlier offer's countdown is stopped, so it cannot
        // close this dialog.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(time_left_to_respond * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the value, so 29600 ms left shows as 29 seconds.
                final long secondsUntilFinished = millisUntilFinished / 1000;
                barTimer.setProgress((int) secondsUntilFinished);
                textView.setText(String.format("%02d", secondsUntilFinished%time_left_to_respond));
            }

            @Override
            public void onFinish() {
                // Both branches close the dialog; if the last tick left other text, the text is
                // first forced to "00". No rejection is sent here, so an unanswered offer is only
                // closed on this device.
                try {
                    if (textView.getText().equals("00")) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    } else {
                        textView.setText("00");
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the first Back; only with the drawer closed does Back leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Ends the session on the server first. The Google or Facebook sign-out and the move to
     * SplashScreen happen only in the LOGOUT_CODE reply, and only when success is "true".
     */
    public void logout() {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.LOGOUT);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.LOGOUT_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home) {
            // Calling onResume directly re-fetches availability and restarts each polling
            // runnable.
            onResume();
        } else if (id == R.id.dashboard) {
            Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(dashboard);
        } else if (id == R.id.profile) {
            Intent profile = new Intent(getApplicationContext(), Profile.class);
            startActivity(profile);
        } else if (id == R.id.my_trips) {
            Intent pastTrips = new Intent(getApplicationContext(), MyTripsActivity.class);
            startActivity(pastTrips);
        } else if (id == R.id.services_list) {
            Intent servicesList = new Intent(getApplicationContext(), Services_List.class);
            startActivity(servicesList);
        } else if (id == R.id.upcoming_trips) {
            Intent upcomingTrips = new Intent(getApplicationContext(), UpcomingTripsActivity.class);
            startActivity(upcomingTrips);
        } else if (id == R.id.change_pass) {
            // CLEAR_TOP removes any activities above an existing ChangePassword in the task before
            // it is shown; this is the only drawer launch that carries flags.
            Intent changePass = new Intent(getApplicationContext(), ChangePassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(changePass);
        } else if (id == R.id.logout) {
            // The first-time-login flag is cleared before the request is sent, so it stays cleared
            // even when the logout fails.
            PrefHelper.getInstance().putFirstTimeLogin(false);
            logout();

        } else if (id == R.id.delete_account) {
            showDeleteAccountDialog();
        }

        // Every item ends here: the drawer closes, and returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    private void hideItem() {
        Menu nav_Menu = navigationView.getMenu();
        // upcoming_trips is hidden for every user, while change_pass is hidden only when
        // preferences record a social login.
        nav_Menu.findItem(R.id.upcoming_trips).setVisible(false);
        if (PrefHelper.getInstance().getSocialLogin()) {
            nav_Menu.findItem(R.id.change_pass).setVisible(false);
        }
    }

    /**
     * The steps run in order: this dialog, then a confirmation, then the request. The password is
     * read only when Delete is tapped and is passed unchanged, empty or not, to
     * delete_confirmation.
     */
    private void showDeleteAccountDialog() {
        Dialog d = new Dialog(this, R.style.AppTheme_NoTitleBar_MainGrey);
        d.setContentView(R.layout.delete_account);
        Button del = d.findViewById(R.id.delete);
        EditText password = d.findViewById(R.id.password);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pass = password.getText().toString();
                delete_confirmation(pass);
            }
        });
        d.show();
    }


    /**
     * Sends the password with the id and token. The DELETE_CODE reply opens the login screen on
     * success or passes the error object to util.errorHandling.
     */
    public void deleteAccount(String pass) {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.DELETE_ACCOUNT);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            postData.put("password", pass);
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.DELETE_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Each Delete tap builds a new confirmation dialog. Accept sends the request without
     * dismissing either dialog, and cancel closes only this confirmation, which leaves the
     * password dialog open.
     */
    public void delete_confirmation(String pass) {
        View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        TextView confirmation = view.findViewById(R.id.confirmation);
        TextView accept = view.findViewById(R.id.accept);
        TextView cancel = view.findViewById(R.id.cancel);
        confirmation.setText(getResources().getString(R.string.delete_confirm));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(pass);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_styling));
        mapOverlay.setVisibility(View.GONE);
        // onConnected calls getMapAsync on each connection and again after a permission grant, so
        // this can run more than once for the same map. When fine location is missing, the else
        // branch calls checkPermission a second time, which requests it again under
        // PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
        checkPermission();
        if (mLocationPermissionGranted) {
            mMap.setMyLocationEnabled(true);
        } else {
            checkPermission();
        }

    }

    /**
     * The map is requested only after the client connects, so the map and location updates both
     * start from here. Updates are registered only if fine location is already granted. A grant
     * that comes later runs this again from onRequestPermissionsResult.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The map fragment comes from the layout; if it is missing, no map callback is requested,
        // but location updates still start.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (supportMapFragment != null) supportMapFragment.getMapAsync(this);
        request = LocationRequest.create();
        // Asks for fixes every 3000 ms and never faster than every 2000 ms. Each fix also posts to
        // the server through onLocationChanged, so these intervals also set the upload rate.
        request.setInterval(3000);
        request.setFastestInterval(2000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
        }
    }

    /**
     * Posts the coordinates as decimal strings together with the last geocoded address.
     * onLocationChanged calls this before it geocodes the new fix, so the address sent belongs to
     * the previous fix and is null on the very first update.
     */
    public void updatelocation(String latitude, String longitude) {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.UPDATE_LOCATION);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            postData.put("latitude", latitude);
            postData.put("longitude", longitude);
            postData.put("address", address);
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.UPDATE_LOCATION_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getIconFromWeb(String profilePic) {
        Glide.with(this)
                .asBitmap()
                .load(profilePic)

                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        pro_marker = resource;
                        // Returning true tells Glide the listener has handled the result, so the
                        // target is not notified; pro_marker receives the unscaled bitmap.
                        return true;
                    }


                }).submit();
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            this.location = location;
            Log.d("CASE", "LOADED");
            userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            displayMyCarOnMap();
            updatelocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            try {
                // Geocoder.getFromLocation blocks until it answers, and it runs inside this
                // callback. Failures such as an IOException when the service is unreachable are
                // caught and leave address unchanged.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (!addresses.isEmpty()) {
                    if (addresses.size() > 0) {
                        // The parts are joined as "feature, sublocality ,locality,adminArea,
                        // country", and a missing part prints as the word null, so a result with
                        // no sublocality gives "12, null ,Town,Region, Country".
                        address = addresses.get(0).getFeatureName() + ", " + addresses.get(0).getSubLocality() + " ," + addresses.get(0).getLocality() + "," + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only sets the flag when fine location is already granted; otherwise it starts a request, and
     * nothing here sets the flag when that request is granted.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Sends the offer's request_id; the reply is handled under REQUEST_ACCEPT_CODE.
     */
    public void accept_request(String request) {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.REQUEST_ACCEPT);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            postData.put("request_id", request);
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.REQUEST_ACCEPT_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the offer's request_id; the REQUEST_REJECT_CODE case toasts the server message or
     * hands the error object to util.errorHandling.
     */
    public void reject_request(String request) {
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("url", util.API.REQUEST_REJECT);
            postData.put("id", PrefHelper.getInstance().getId());
            postData.put("token", PrefHelper.getInstance().getToken());
            postData.put("request_id", request);
            new HttpRequester(MainActivity.this, util.POST, postData, util.API_CODE.REQUEST_REJECT_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logoutfromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // A Graph API DELETE on /me/permissions revokes the app's permissions for the current
        // token. The local LoginManager logout runs in the callback whatever the response was.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    private void signOutGoogle() {
        // Revokes the Google account's access through the activity's client; the result is only
        // logged.
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.d("GOOGLESTATUS", status.toString());
                    }
                });
    }

    private void getConfigDataFromWeb() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("url", util.API.CONFIG_DATA);
        // Sent with getUserId, where the other requests use getId. The CONFIG_DATA_CODE reply is
        // only parsed and logged.
        postData.put("id", PrefHelper.getInstance().getUserId());
        postData.put("token", PrefHelper.getInstance().getToken());
        new HttpRequester(this, util.POST, postData, util.API_CODE.CONFIG_DATA_CODE, this);
    }

    @Override
    public void onTaskCompleted(String response, int task) {
        // Each case first parses the reply. "success" is read with optString, so both a JSON true
        // and the string "true" match, while a missing key gives "" and counts as a failure. Parse
        // errors are caught per case.
        switch (task) {
            // availability toggled by the provider
            case util.API_CODE.AVAILABILITY_STATUS_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        PrefHelper.getInstance().setAvaiablity(object.optString("is_available"));
                        avalibility_status = object.optString("is_available");
                        // Any value other than "1", including an empty or missing is_available,
                        // shows "Go Online".
                        if (avalibility_status.equals("1")) {
                            go_online.setText("Go Offline");
                            util.showToast(this, object.optString("message"));
                        } else {
                            go_online.setText("Go Online");
                            util.showToast(this, object.optString("message"));
                        }

                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // current availability
            case util.API_CODE.AVALABILITY:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        PrefHelper.getInstance().setAvaiablity(object.optString("is_available"));
                        avalibility_status = object.optString("is_available");
                        if (avalibility_status.equals("1")) {
                            go_online.setText("Go Offline");
                        } else {
                            go_online.setText("Go Online");
                        }


                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // location update
            case util.API_CODE.UPDATE_LOCATION_CODE:
                util.appLog("RESPONSE", response);
                try {
                    // The success flag is parsed but its result is not kept, so a failed update
                    // changes nothing on screen.
                    new JSONObject(response).optString("success").equals("true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // incoming request polling
            case util.API_CODE.INCOMING_REQUESTS_CODE:
                util.appLog("RESPONSE_IC", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // Only the first entry of data is offered; later entries are ignored on
                        // this poll.
                        if (data.length() != 0) {
                            JSONObject object = data.getJSONObject(0);
                            String requestId = object.optString("request_id");
                            String requestType = object.optString("request_type");
                            String requestStarted = object.optString("request_started_time");
                            String userFirstName = object.optString("user_first_name");
                            String userPicture = object.optString("user_picture");
                            String user_rating = object.optString("user_rating");
                            // optInt gives 0 for a missing or non-numeric value, and the > 0 check
                            // then shows nothing.
                            int time_left_to_respond = object.optInt("time_left_to_respond");
                            String address = object.optString("s_address");
                            if (time_left_to_respond > 0) {
                                request(requestId, userPicture, userFirstName, user_rating, requestStarted, address, requestType, time_left_to_respond);
                            }

                        } else {
                            // An empty list closes any offer dialog still showing, so an offer
                            // that stops appearing in the server's list disappears within one
                            // poll.
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // status of the current request
            case util.API_CODE.REQUEST_STATUS_CHECK_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        JSONArray data = object.optJSONArray("data");
                        // org.json's isNull also returns true for an index past the end, so an
                        // empty data array skips this block and only the availability below is
                        // updated.
                        if (!data.isNull(0)) {
                            Log.e("response", response);
                            JSONObject currentRequest = data.getJSONObject(0);
                            // Finding a current request stops this status poll and restarts the
                            // incoming-request poll, then copies every trip field into
                            // preferences.
                            stopCheckingStatus();
                            startCheckingUpcomingRequests();
                            PrefHelper.getInstance().setRequest_id(currentRequest.optString("request_id"));
                            PrefHelper.getInstance().setUser_first_name(currentRequest.optString("user_first_name"));
                            PrefHelper.getInstance().setUserPicture(currentRequest.optString("user_picture"));
                            PrefHelper.getInstance().setRequest_type(currentRequest.optString("request_type"));
                            PrefHelper.getInstance().setRequest_status(currentRequest.optString("request_status"));
                            PrefHelper.getInstance().setProvider_status(currentRequest.optString("provider_status"));
                            PrefHelper.getInstance().set_s_latitiude(currentRequest.optString("s_latitude"));
                            PrefHelper.getInstance().sets_longitude(currentRequest.optString("s_longitude"));
                            PrefHelper.getInstance().setd_longitude(currentRequest.optString("d_longitude"));
                            PrefHelper.getInstance().setd_latitude(currentRequest.optString("d_latitude"));
                            PrefHelper.getInstance().sets_address(currentRequest.optString("s_address"));
                            PrefHelper.getInstance().setd_address(currentRequest.optString("d_address"));
                            PrefHelper.getInstance().setuser_rating(currentRequest.optString("user_rating"));
                            PrefHelper.getInstance().setServiceTypeName(currentRequest.optString("service_type_name"));
                            PrefHelper.getInstance().setTotal(currentRequest.optString("total"));
                            pro_status = PrefHelper.getInstance().getProvider_status();
                            request_status = PrefHelper.getInstance().getRequest_status();
                            // Only provider statuses 1 to 5 combined with request statuses 2 to 5
                            // move on. With provider_status "2" and request_status "1", for
                            // example, the data is stored but the screen stays, and the status
                            // poll, already stopped, does not run again until onResume restarts
                            // it.
                            if ((pro_status.equals("1") || pro_status.equals("2") || pro_status.equals("3") || pro_status.equals("4") || pro_status.equals("5")) && (request_status.equals("2") || request_status.equals("3") || request_status.equals("4") || request_status.equals("3") || request_status.equals("5"))) {
                                Intent i = new Intent(getApplicationContext(), TrackingActivity.class);
                                startActivity(i);
                                // finish() returns normally, so the next line still hides the
                                // progress view on the closing instance.
                                finish();
                                progress.setVisibility(View.GONE);
                            }
                        }
                        // is_available is read from the top level of the reply whether or not a
                        // current request exists.
                        PrefHelper.getInstance().setAvaiablity(object.optString("is_available"));
                        avalibility_status = object.optString("is_available");
                        if (PrefHelper.getInstance().getAvability().equalsIgnoreCase("1")) {
                            go_online.setText("Go Offline");
                        } else {
                            go_online.setText("Go Online");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // request accepted
            case util.API_CODE.REQUEST_ACCEPT_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        // onTrip is already true from the accept tap; this sets it again and
                        // leaves the progress view showing until the status poll moves on.
                        PrefHelper.getInstance().setonTrip(true);
                        util.removeDialog();
                    } else {
                        // A refused accept leaves no trip, so home goes back to polling requests.
                        PrefHelper.getInstance().setonTrip(false);
                        progress.setVisibility(View.GONE);
                        startCheckingUpcomingRequests();
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // request rejected
            case util.API_CODE.REQUEST_REJECT_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // logout
            case util.API_CODE.LOGOUT_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        PrefHelper.getInstance().putFirstTimeLogin(false);
                        // login_by is compared without regard to case, so "Google" and "google"
                        // both revoke Google access; any other login method gets only the server
                        // logout.
                        if (PrefHelper.getInstance().getLogin_by().equalsIgnoreCase("google")) {
                            signOutGoogle();
                        } else if (PrefHelper.getInstance().getLogin_by().equalsIgnoreCase("facebook")) {
                            logoutfromFacebook();
                        }
                        Intent i = new Intent(getApplicationContext(), SplashScreen.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the splash
                        // screen cannot return to this signed-out home screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // account deleted
            case util.API_CODE.DELETE_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {
                        util.showToast(this, object.optString("message"));
                        // login starts without flags and this activity is not finished, so this
                        // activity stays in the back stack beneath the login screen.
                        Intent i = new Intent(getApplicationContext(), login.class);
                        startActivity(i);
                    } else {
                        util.errorHandling(getApplicationContext(), object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // app configuration
            case util.API_CODE.CONFIG_DATA_CODE: {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        // The parsed config from the data object is logged, followed by the result
                        // of the same call with null.
                        Log.d("CONFIG", String.valueOf(ConfigParser.getConfig(jsonObject.optJSONObject("data"))));
                        Log.d("CONFIG", String.valueOf(ConfigParser.getConfig(null)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void startCheckRegTimer() {
        handler.removeCallbacks(requestCheck);
        // The first run waits 3000 ms, so starting the poll sends no request at once.
        handler.postDelayed(requestCheck, 3000);
    }

    private void startCheckingUpcomingRequests() {
        startCheckRegTimer();
    }

    private void stopCheckingUpcomingRequests() {
        // The null check lets this run even when onCreate has not yet created the handler.
        if (handler != null)
            handler.removeCallbacks(requestCheck);
    }

    public void startStatusCheck() {
        // Uses the same remove-then-post pattern as startCheckRegTimer, so repeated onResume calls
        // keep a single status loop.
        handler.removeCallbacks(statusCheck);
        handler.postDelayed(statusCheck, 3000);
    }

    private void startCheckingStatus() {
        startStatusCheck();
    }

    private void stopCheckingStatus() {
        if (handler != null)
            handler.removeCallbacks(statusCheck);
    }

    @Override
    public void onConnectionFailed(@NonNull com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDrawerSlide(@NonNull View view, float v) {
        // Fires many times during each drag. Each time it reloads the picture with Glide and
        // resets both texts from preferences, so profile edits made elsewhere show the next time
        // the drawer moves.
        Glide.with(this).load(PrefHelper.getInstance().getPicture()).into(profile_image);
        name.setText(PrefHelper.getInstance().getFirst_name());
        mobile.setText(PrefHelper.getInstance().getMobile());
    }

    @Override
    public void onDrawerOpened(@NonNull View view) {

    }

    @Override
    public void onDrawerClosed(@NonNull View view) {

    }

    @Override
    public void onDrawerStateChanged(int i) {

    }
}
