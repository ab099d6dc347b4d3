/*
 * Runs the provider sign-up screen in three ways: a manual form, Facebook login, and Google
 * sign-in. Each way builds a parameter map and posts it through HttpRequester, with this activity
 * as the listener. The form goes to the register API, and both social logins go to the social
 * login API. The reply comes back in onTaskCompleted, keyed by the task code. A successful reply
 * copies the returned profile into PrefHelper and moves on to the terms screen or the main screen.
 * The Facebook callback only fires because onActivityResult forwards other request codes to
 * callbackManager.
 */
package com.valvarex.genxpro.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarex.genxpro.AppController;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Receives HTTP results through AsyncTaskCompleteListener. Google sign-in connection failures
 * arrive through OnConnectionFailedListener and are not acted on.
 */
public class SignUpActivity extends AppCompatActivity implements AsyncTaskCompleteListener,GoogleApiClient.OnConnectionFailedListener {

    EditText first_name, last_name, email, phone, password;
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from
     * everything else, which goes to Facebook.
     */
    private static final int GOOGLE_SIGN_IN = 1000;
    TextInputLayout signPassword;
    Button sign_up;
    ImageView facebook, google;
    /**
     * Must be fed every activity result that is not the Google one, or FacebookCallback.onSuccess
     * is never called.
     */
    CallbackManager callbackManager;
    TextView login;
    /**
     * Built with enableAutoManage in onCreate, so this activity connects and disconnects it with
     * its lifecycle.
     */
    GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        first_name = findViewById(R.id.first_name);
        last_name = findViewById(R.id.last_name);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        signPassword = findViewById(R.id.signPass);
        password.setTransformationMethod(new PasswordTransformationMethod());
        facebook = findViewById(R.id.facebook);
        google = findViewById(R.id.google);
        sign_up = findViewById(R.id.sign_up);
        // Form submission goes through validate, which only calls signup once every field passes.
        sign_up.setOnClickListener(v -> validate());

        // Initialises the Facebook SDK and creates callbackManager before any Facebook login can
        // start, because the callback is registered against it further down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(AppController.getInstance());
        callbackManager = CallbackManager.Factory.create();

        // Requests the account email along with the default profile, so handleSignInResult can
        // read getEmail().
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the `login` activity class and finishes this one, so Back does not return
                // to sign-up.
                final Intent intent = new Intent(getApplicationContext(), login.class);
                startActivity(intent);
                finish();
            }
        });
        password = findViewById(R.id.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
        password.setTransformationMethod(passwordTransformationMethod);
        // validate turns the visibility toggle off when the password fails. Touching the field
        // turns it back on and clears the error. Returning false lets the touch go on to normal
        // focus and cursor handling.
        password.setOnTouchListener((v, event) -> {
            signPassword.setPasswordVisibilityToggleEnabled(true);
            password.setError(null);
            return false;
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(SignUpActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
        // Clears any Facebook session from earlier, so the current access token checked in
        // onSuccess comes from the login the user just made.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // A successful Facebook login is followed by a Graph "me" request. The profile
                    // it returns is what gets sent to the server, not the LoginResult itself.
                    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                            Log.d("FacebookObject", "" + jsonObject);
                            try {
                                String social_unique_id, image;
                                social_unique_id = jsonObject.getString("id");
                                // The profile picture URL is built from the Facebook user id with
                                // type=large. new URL only checks the syntax, and a
                                // MalformedURLException is caught as an IOException.
                                String profilePicUrl = "https://graph.facebook.com/" + social_unique_id + "/picture?type=large";
                                image = new URL(profilePicUrl).toString();
                                // getString throws JSONException when "email" is missing, for
                                // example when the user declined the email permission. In that
                                // case the exception is printed and no social login request is
                                // sent.
                                facebook_login(jsonObject.getString("email"), jsonObject.getString("name"), "", image, social_unique_id, "facebook");

                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    Bundle bundle = new Bundle();
                    // Asks the Graph API for these fields only. The callback above reads just id,
                    // email and name from them.
                    bundle.putString("fields", "id,name,link,email,picture");
                    request.setParameters(bundle);
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });

        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in intent is only launched when Play Services reports SUCCESS.
                // Otherwise the check may have shown an error dialog and the tap does nothing
                // more.
                if (isGooglePlayServicesAvailable()) {
                    Intent mGoogleAPIClientIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(mGoogleAPIClientIntent, GOOGLE_SIGN_IN);
                }
            }
        });
    }

    /**
     * @return whether or not Google Play Services is available.
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int isAvailable = api.isGooglePlayServicesAvailable(this.getApplicationContext());

        if (isAvailable != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(isAvailable)) {
                // The error dialog uses request code 2404, so its result reaches the default
                // branch of onActivityResult and is passed to callbackManager.
                Dialog dialog = api.getErrorDialog(this, isAvailable, 2404);
                dialog.show();
            }

            return false;
        }

        return true;
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one field shows an error
     * at a time. The first name and last name need at least one character. The email must match
     * Patterns.EMAIL_ADDRESS. The phone must be 4 to 16 characters: "123" fails and "1234" passes.
     * The password needs at least 6 characters. Returns true only when signup was called.
     */
    public boolean validate() {
        final String fname = first_name.getText().toString();
        final String lname = last_name.getText().toString();
        final String email = this.email.getText().toString();
        final String phone = this.phone.getText().toString();
        final String password = this.password.getText().toString();

        // The error icon's bounds are set to its intrinsic size because setError with a Drawable
        // draws it at its bounds.
        Drawable drawable = getResources().getDrawable(R.drawable.error);

        boolean valid = true;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        if (fname.isEmpty() || fname.length() < 1) {
            first_name.setError(getResources().getString(R.string.invalid_first_name), drawable);
            valid = false;
        } else if (lname.isEmpty() || lname.length() < 1) {
            last_name.setError(getResources().getString(R.string.invalid_last_name), drawable);
            valid = false;
        } else if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.email.setError(getResources().getString(R.string.invalid_email), drawable);
            valid = false;
        } else if (phone.isEmpty() || phone.length() < 4 || phone.length() > 16) {
            this.phone.setError(getResources().getString(R.string.invalid_phone), drawable);

            valid = false;
        } else if (password.isEmpty() || password.length() < 6)
        {
            this.password.setError(getResources().getString(R.string.invalid_password), drawable);
            signPassword.setPasswordVisibilityToggleEnabled(false);
            valid = false;
        } else {
            signup(fname, lname, email, password, phone);
        }

        return valid;

    }

    /**
     * Only when util.isConnected succeeds does it show the progress dialog and post the register
     * request with task code REGISTER_CODE. Otherwise it shows the no-internet toast. device_token
     * is the value SplashScreen stores from ANDROID_ID. The progress dialog is closed by
     * util.removeDialog at the start of onTaskCompleted.
     */
    public void signup(String fname, String lname, String email, String password, String phone) {
        try {

            if (util.isConnected(this)) {
                util.showDialog(this, false);
                HashMap<String, String> map = new HashMap<>();
                // HttpRequester takes the endpoint from the "url" entry of the same map that
                // carries the form fields.
                map.put("url", util.API.REGISTER);
                map.put("email", email);
                map.put("password", password);
                map.put("first_name", fname);
                map.put("last_name", lname);
                map.put("mobile", phone);
                map.put("login_by", "manual");
                map.put("device_token", PrefHelper.getInstance().getDeviceToken());
                map.put("device_type", "android");
                new HttpRequester(this, util.POST, map, util.API_CODE.REGISTER_CODE, this);
            } else {
                util.showToast(this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the Facebook profile to the social login API with task code SOCIAL_LOGIN_CODE. Unlike
     * signup, it neither checks connectivity nor shows the progress dialog.
     */
    public void facebook_login(String email, String name, String last_name, String profile_image, final String social_unique_id, String login_by) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("url", util.API.SOCIAL_LOGIN);
            map.put("social_unique_id", social_unique_id);
            map.put("email", email);
            map.put("first_name", name);
            map.put("last_name", name);
            map.put("picture", profile_image);
            map.put("mobile", "");
            map.put("login_by", "facebook");
            map.put("device_type", "android");
            map.put("device_token", PrefHelper.getInstance().getDeviceToken());
            new HttpRequester(this, util.POST, map, util.API_CODE.SOCIAL_LOGIN_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the Google account to the same social login API as Facebook, with login_by "google". A
     * missing photo URL is sent as an empty string. Any exception while reading the account, such
     * as a null account, is caught and printed, and then no request is made.
     */
    public void handleSignInResult(GoogleSignInResult result) {


        try {
            GoogleSignInAccount acct = result.getSignInAccount();

            acct.getId();
            HashMap<String, String> map = new HashMap<>();
            map.put("url", util.API.SOCIAL_LOGIN);
            map.put("social_unique_id", acct.getId());
            map.put("email", acct.getEmail());
            map.put("first_name", acct.getDisplayName());
            map.put("last_name", acct.getFamilyName());
            map.put("picture", acct.getPhotoUrl() == null ? "" : acct.getPhotoUrl().toString());
            map.put("mobile", "");
            map.put("login_by", "google");
            map.put("device_type", "android");
            map.put("device_token", PrefHelper.getInstance().getDeviceToken());
            new HttpRequester(this, util.POST, map, util.API_CODE.SOCIAL_LOGIN_CODE, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GOOGLE_SIGN_IN:
                // Only a RESULT_OK Google result is handled. A cancelled Google sign-in is dropped
                // and is not passed to Facebook.
                if (resultCode == RESULT_OK)
                    handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
                break;
            default:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public void onTaskCompleted(String response, int task) {
        // Closes the progress dialog before either result is parsed, whichever task finished.
        util.removeDialog();
        switch (task) {
            case util.API_CODE.REGISTER_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns "" when "success" is missing, so a reply without it takes
                    // the failure branch.
                    if (jsonObject.optString("success").equals("true")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        PrefHelper.getInstance().setId(data.optString("provider_id"));
                        PrefHelper.getInstance().setFirst_name(data.optString("first_name"));
                        PrefHelper.getInstance().setLast_name(data.optString("last_name"));
                        PrefHelper.getInstance().setEmail(data.optString("email"));
                        PrefHelper.getInstance().setPicture(data.optString("picture"));
                        PrefHelper.getInstance().setMobile(data.optString("mobile"));
                        PrefHelper.getInstance().setToken(data.optString("token"));
                        PrefHelper.getInstance().setSocial_Unique_id(data.optString("social_unique_id"));
                        PrefHelper.getInstance().setLogin_by(data.optString("login_by"));
                        PrefHelper.getInstance().setIs_Avaliable(data.optString("is_available"));
                        PrefHelper.getInstance().setProvider_status(data.optString("provider_status"));
                        PrefHelper.getInstance().setPush_notification_status(data.optString("push_notification_status"));
                        PrefHelper.getInstance().setEmail_notification_status(data.optString("email_notification_status"));
                        PrefHelper.getInstance().setIs_verified(data.optString("is_verified"));
                        PrefHelper.getInstance().setNewProvider(data.optString("is_new_provider"));
                        // An is_new_provider value of "2" sets the first-time-login flag that
                        // SplashScreen checks on its next start.
                        if (PrefHelper.getInstance().getNewProvider().equalsIgnoreCase("2"))
                            PrefHelper.getInstance().putFirstTimeLogin(true);
                        PrefHelper.getInstance().setSocialLogin(false);
                        toTermsActivity();


                    } else {
                        util.errorHandling(getApplicationContext(), jsonObject);
                    }
                    // The icon settings are read after the success or failure branch, even when
                    // the success branch has already started the next screen. If "configurations"
                    // or one of its keys is missing, the exception is caught here, after the
                    // profile has already been saved.
                    JSONObject configurations = jsonObject.getJSONObject("configurations");
                    PrefHelper.getInstance().setUserIcon(configurations.getString("icon_for_user"));
                    PrefHelper.getInstance().setProviderIcon(configurations.getString("icon_for_provider"));
                    PrefHelper.getInstance().setDestinationIcon(configurations.getString("icon_for_destination"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case util.API_CODE.SOCIAL_LOGIN_CODE:
                util.appLog("RESPONSE", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        PrefHelper.getInstance().setId(data.optString("provider_id"));
                        PrefHelper.getInstance().setFirst_name(data.optString("first_name"));
                        PrefHelper.getInstance().setLast_name(data.optString("last_name"));
                        PrefHelper.getInstance().setEmail(data.optString("email"));
                        PrefHelper.getInstance().setPicture(data.optString("picture"));
                        PrefHelper.getInstance().setMobile(data.optString("mobile"));
                        PrefHelper.getInstance().setToken(data.optString("token"));
                        PrefHelper.getInstance().setSocial_Unique_id(data.optString("social_unique_id"));
                        PrefHelper.getInstance().setLogin_by(data.optString("login_by"));
                        PrefHelper.getInstance().setIs_Avaliable(data.optString("is_available"));
                        PrefHelper.getInstance().setProvider_status(data.optString("provider_status"));
                        PrefHelper.getInstance().setPush_notification_status(data.optString("push_notification_status"));
                        PrefHelper.getInstance().setEmail_notification_status(data.optString("email_notification_status"));
                        PrefHelper.getInstance().setIs_verified(data.optString("is_verified"));
                        PrefHelper.getInstance().setNewProvider(data.optString("is_new_provider"));

                        if (PrefHelper.getInstance().getNewProvider().equalsIgnoreCase("2"))
                            PrefHelper.getInstance().putFirstTimeLogin(true);
                        PrefHelper.getInstance().setSocialLogin(true);
                        // A new provider ("1") must go through the terms screen. Any other value
                        // goes straight to the main screen.
                        if (PrefHelper.getInstance().getNewProvider().equalsIgnoreCase("1"))
                            toTermsActivity();
                        else
                            toMainActivityAfterSignUp();
                    } else {
                        // A failed social login shows the server's "error" text. A failed
                        // registration instead goes through util.errorHandling.
                        util.showToast(this, jsonObject.optString("error"));
                    }
                    JSONObject configurations = jsonObject.getJSONObject("configurations");
                    PrefHelper.getInstance().setUserIcon(configurations.getString("icon_for_user"));
                    PrefHelper.getInstance().setProviderIcon(configurations.getString("icon_for_provider"));
                    PrefHelper.getInstance().setDestinationIcon(configurations.getString("icon_for_destination"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The flags plus finish() leave the terms screen on a fresh stack, without this activity under
     * it.
     */
    private void toTermsActivity() {
        final Intent intent = new Intent(this.getApplicationContext(), TermsAndConditions.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void toMainActivityAfterSignUp() {
        final Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Marks the first-time login once the main screen has been started, so the next launch of
        // SplashScreen skips straight past the login choice.
        PrefHelper.getInstance().putFirstTimeLogin(true);
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
