/*
 * Shared helpers and constants for a ride-service provider app. It holds server addresses,
 * endpoint paths with numeric request codes and request parameter keys, plus static helpers for
 * connectivity checks, permission checks, dialogs, toasts, map marker icons and server error
 * responses. One progress dialog lives in a static field, so showDialog and removeDialog act on
 * the same instance wherever they are called. HOST_URL feeds BASE_URL, and BASE_URL feeds nearly
 * every endpoint in API, so a change to the host moves all of them at once.
 */
package com.valvarex.genxpro.repository;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.utils.PrefHelper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Calendar;

import org.json.JSONObject;

public class util {
    public static final String PREF_NAME = "uber";

    public static int GET = 0;
    public static int POST = 1;

    public static final int MAX_RETRY = 3;
    public static final int TIMEOUT = 20000;
    public static final float DEFAULT_BACKOFF_MULT = 1;

    public static final String SUCCESS = "success";
    public static final String TRUE = "true";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String START = "Start";
    public static final String WAITING_FOR_USER_PAYMENT = "Waiting For User Payment";
    public static final String TRIP_COMPLETED = "Trip Completed";
    public static final String TRIP_START = "Start Trip";
    public static final String ARRIVED_TO_LOCATION = "Arrived To Location";
    public static final String RECEIVED_PAYMENT = "Payment Received";

    /**
     * hasPermissionGranted and shouldShowPermissionRationale both walk this array, so adding an
     * entry changes both results.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * The system properties genxpro.host_url and genxpro.socket_url, when set, point the app at
     * another server (such as one on this machine); without them these addresses stay as written.
     */
    public static final String HOST_URL = System.getProperty("genxpro.host_url", "https://ride.example/");
    /**
     * Built by plain concatenation with no separator added, so an override of genxpro.host_url
     * must end with a slash or every endpoint path is glued onto the host name.
     */
    public static final String BASE_URL = HOST_URL +"providerApi/";
    /**
     * Read separately from HOST_URL, so overriding only the host leaves the socket connection
     * pointed at the default server.
     */
    public static final String SOCKET_URL = System.getProperty("genxpro.socket_url", "https://ride.example:3000");
    /**
     * Static, so only one progress dialog is tracked for the whole app, and it keeps a reference
     * to the Context it was built with until it is replaced.
     */
    public static Dialog progressDialog;

    /**
     * Returns false for a null context instead of throwing, and also false when there is no active
     * network at all.
     */
    public static boolean isConnected(Context mContext) {
        boolean isConnected = false;
        if (mContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // isConnectedOrConnecting also covers a network that is still coming up, so this
            // returns true before data can actually flow.
            isConnected = ((activeNetworkInfo != null) && (activeNetworkInfo
                    .isConnected() || activeNetworkInfo.isConnectedOrConnecting()));
        }
        return isConnected;
    }

    /**
     * All listed permissions must be granted, and the loop returns false at the first one that is
     * not; an empty array would give true.
     */
    public static boolean hasPermissionGranted(Context context){
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any listed permission should show a rationale.
     */
    public static boolean shouldShowPermissionRationale(Activity context){
        for (String permission : permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(context, permission)){
                return true;
            }
        }
        return false;
    }

    /**
     * The message is a string resource id, not text. The dialog cannot be dismissed by back or an
     * outside tap, so the user must pick one of the two buttons.
     */
    public static void showNetworkAlert(final Context context,int message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,R.style.AppTheme_Dialog);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system mobile network operator screen rather than general network
                // settings, and the current screen stays open underneath.
                Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only an Activity can be finished, so with any other Context, Cancel just closes
                // the dialog and the caller stays on screen.
                if(context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Rasterises a vector drawable into a map marker icon tinted with a resolved ARGB colour, not
     * a colour resource id. The bitmap takes the drawable's intrinsic pixel size, so a 24x24
     * drawable gives a 24x24 icon.
     */
    public static BitmapDescriptor vectorToBitmap(Context context,@DrawableRes int id,@ColorInt int color) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
        // ARGB_8888 keeps the alpha channel, so the area around the shape stays transparent on the
        // map.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into a zero-sized area and the
        // bitmap stays empty.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The tint is applied before drawing so it ends up in the pixels that are copied into the
        // descriptor.
        DrawableCompat.setTint(vectorDrawable,color);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Logs at debug level under the caller's tag.
     */
    public static void appLog(String tag, String message) {
        Log.d(tag, message);
    }


    /**
     * Does nothing when no dialog has been created yet or the current one is already hidden.
     */
    public static void removeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Each call dismisses a dialog that is still showing, then builds a new one in the shared
     * progressDialog, so one removeDialog always leaves no spinner behind.
     */
    public static void showDialog(Context mContext,boolean isCancel) {
        removeDialog();
        // A fresh Dialog is bound to the given Context each time, so the spinner appears over
        // whichever screen called last.
        progressDialog = new Dialog(mContext,R.style.AppTheme_NoTitleBar_Main);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stretches the window to the full screen so the progress layout covers the screen beneath
        // it.
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressDialog.setContentView(R.layout.dialog_progress);
        // When isCancel is false, back and outside taps are ignored and only removeDialog can
        // close the spinner.
        progressDialog.setCancelable(isCancel);
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * A null context is skipped silently, so callbacks that arrive after a screen is gone show
     * nothing.
     */
    public static void showToast(Context context, String message) {
        if(context != null)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a name as "IMG_" plus the current time in milliseconds plus ".jpg"; two calls within
     * the same millisecond return the same name.
     */
    public static String getUniqueImageFileName() {
        return "IMG_" + Calendar.getInstance().getTimeInMillis() + ".jpg";

    }

    @ColorInt
    public static int color(Context context,@ColorRes int resource) {
        return ContextCompat.getColor(context, resource);
    }

    /**
     * Endpoint addresses, all built from BASE_URL except CONFIG_DATA. SOCIAL_LOGIN and REGISTER
     * resolve to the same path, so social and email sign-up hit one endpoint.
     */
    public static class API{

        public static final String REGISTER = BASE_URL + "register";
        public static final String LOGIN = BASE_URL + "login";
        public static final String FORGOT_PASSWORD = BASE_URL + "forgot_password";
        public static final String PROFILE = BASE_URL + "profile";
        public static final String UPDATE_PROFILE = BASE_URL + "update_profile";
        public static final String CHANGE_PASSWORD = BASE_URL + "change_password";
        public static final String LOGOUT = BASE_URL + "logout";
        public static final String DELETE_ACCOUNT = BASE_URL + "delete_account";
        public static final String REQUEST_HISTORY = BASE_URL + "requests_history";
        public static final String REQUEST_VIEW = BASE_URL + "requests_view";
        public static final String UPDATE_LOCATION = BASE_URL + "location/update";
        public static final String SOCIAL_LOGIN = BASE_URL + "register";
        public static final String UPCOMING_TRIPS = BASE_URL + "requests_upcoming";
        public static final String INCOMING_REQUESTS = BASE_URL + "incoming_request";
        public static final String CANCEL_REQUEST = BASE_URL + "requests_cancel";
        public static final String REQUEST_STATUS_CHECK = BASE_URL + "requests_status_check";
        public static final String REQUEST_ACCEPT = BASE_URL + "requests_accept";
        public static final String REQUEST_REJECT = BASE_URL + "requests_reject";
        public static final String PROVIDER_STARTED_FROM_LOCATION = BASE_URL  + "requests_provider_started";
        public static final String PROVIDER_ARRIVED = BASE_URL + "requests_provider_arrived";
        public static final String PROVIDER_STARTED = BASE_URL + "requests_service_started";
        public static final String PROVIDER_COMPLETED = BASE_URL + "requests_service_completed";
        public static final String USER_RATING = BASE_URL + "requests_rate_user";
        public static final String SERVICES_LIST = BASE_URL + "services";
        public static final String DASHBOARD = BASE_URL + "dashboard";
        public static final String CHAT_HISTORY = BASE_URL + "requests_chat_history";
        public static final String UPDATE_SERVICE = BASE_URL + "services/update";
        public static final String AVAILABILITY_STATUS = BASE_URL + "availablity/update";
        public static final String COD_CONFIRMATION = BASE_URL + "requests_cod_confirmation";

        /**
         * Uses HOST_URL directly, so this path sits outside the providerApi prefix that the other
         * endpoints share.
         */
        public static final String CONFIG_DATA = HOST_URL + "project/configurations";
        public static final String REGISTRATION_PROCESS = BASE_URL + "registeration_process";

    }

    /**
     * Request codes numbered 1 to 34 with no repeats, so each request can be told apart by its
     * code; a new code should take an unused number. Declared as an inner class, yet its
     * compile-time constants can still be read through util.API_CODE without an instance.
     */
    public class API_CODE{
        public static final int REGISTER_CODE = 1;
        public static final int LOGIN_CODE = 2;
        public static final int FORGOT_PASSWORD_CODE = 3;
        public static final int PROFILE_CODE = 4;
        public static final int UPDATE_CODE = 5;
        public static final int CHANGE_PASSWORD_CODE = 6;
        public static final int LOGOUT_CODE = 7;
        public static final int DELETE_CODE = 8;
        public static final int REQUEST_HISTORY_CODE = 9;
        public static final int REQUEST_VIEW_CODE = 10;
        public static final int UPDATE_LOCATION_CODE = 11;
        public static final int SOCIAL_LOGIN_CODE = 12;
        public static final int UPCOMING_TRIPS_CODE = 13;
        public static final int INCOMING_REQUESTS_CODE = 14;
        public static final int CANCEL_REQUEST_CODE = 15;
        public static final int REQUEST_STATUS_CHECK_CODE = 16;
        public static final int REQUEST_ACCEPT_CODE = 17;
        public static final int REQUEST_REJECT_CODE = 18;
        public static final int PROVIDER_STARTED_FROM_LOCATION_CODE = 19;
        public static final int PROVIDER_ARRIVED_CODE = 20;
        public static final int PROVIDER_STARTED_CODE = 21;
        public static final int PROVIDER_COMPLETED_CODE = 22;
        public static final int USER_RATING_CODE = 23;
        public static final int COD_CONFIRMATION_CODE = 24;
        public static final int AVAILABILITY_STATUS_CODE = 25;
        public static final int MY_TRIP_LOAD_CODE = 26;
        public static final int UPCOMING_TRIPS_LOAD_CODE = 27;
        public static final int SERIVCES_CODE = 28;
        public static final int UPDATE_SERVICE_CODE = 29;
        public static final int CHAT_HISTORY_CODE = 30;
        public static final int AVALABILITY = 31;
        public static final int DASHBOARD_CODE = 32;
        public static final int REGISTRATION_PROCESS_CODE = 33;
        public static final int CONFIG_DATA_CODE = 34;

    }

    /**
     * Request parameter keys. NEW_PASSWORD and PASSWORD map to the same key, so a request that
     * sets both keeps a single value.
     */
    public class Param{
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        /**
         * Matches PASSWORD's key, so a new password is sent under the same name as a login
         * password.
         */
        public static final String NEW_PASSWORD = "password";
        public static final String CONFIRM_PASSWORD = "password_confirmation";
        public static final String OLD_PASSWORD = "old_password";
        public static final String TOKEN = "token";
        public static final String DEVICE_TOKEN = "device_token";
        public static final String DEVICE_TYPE = "device_type";
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String PICTURE = "picture";
        public static final String MOBILE = "mobile";
        public static final String ADDRESS = "address";
        public static final String SOCIAL_UNIQUE_ID = "social_unique_id";
        public static final String LOGIN_BY = "login_by";
        public static final String REQUEST_ID = "request_id";
        public static final String PROVIDER_ID = "provider_id";
        public static final String SKIP = "skip";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String VECHICLE_NO = "vehicle_number";
        public static final String URL = "url";
        public static final String COMMENTS = "comments";
        public static final String RATING = "rating";
        public static final String SERVICE_TYPE_ID = "service_type_id";
        public static final String STEP = "step";

    }

    /**
     * Always toasts the response's "error" text, which is empty when that field is absent. optInt
     * yields 0 for a missing or non-numeric error_code, so such responses only toast and never log
     * the user out.
     */
    public static void errorHandling(Context context, JSONObject response) {
        showToast(context, response.optString("error"));
        // These error codes end the session and send the user back to the splash screen
        if(response.optInt("error_code") == 1004 || response.optInt("error_code") == 1003 || response.optInt("error_code") == 1002 || response.optInt("error_code") == 1000 || response.optInt("error_code") == 1005 || response.optInt("error_code") == 1001){
            Intent logoutIntent = new Intent(context, SplashScreen.class);
            // Reset before the splash screen starts, so the flag already holds false when the next
            // screen reads it.
            PrefHelper.getInstance().putFirstTimeLogin(false);
            // NEW_TASK together with CLEAR_TASK removes every screen in the current task, so back
            // cannot return to the logged-in screens, and it lets a non-Activity context start the
            // splash screen.
            logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(logoutIntent);
        }
    }

}
