/*
 * validate checks the fields locally, login sends the form through HttpRequester with this
 * activity as listener, and onTaskCompleted handles the reply. On success it copies each profile
 * field of data, plus the optional icon configuration, into PrefHelper before opening the next
 * screen. The routing then reads is_new_provider back from PrefHelper. The progress dialog shown
 * by login is removed at the start of every reply, and HttpRequester's error path removes it too.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.HashMap;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Log in by e-mail and password (task 2). A provider whose registration steps are not done goes
 * on to TermsAndConditions, every other one to MainActivity.
 */
public class login extends AppCompatActivity implements AsyncTaskCompleteListener {

    EditText email, password;
    TextInputLayout signPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        signPassword = findViewById(R.id.signPass);
        // Touching the field turns the visibility toggle back on after validate switched it off to
        // show an error. Returning false lets the touch go on to normal focus and cursor handling.
        password.setOnTouchListener((v, event) -> {
            signPassword.setPasswordVisibilityToggleEnabled(true);
            return false;
        });
        Button login = findViewById(R.id.login);
        login.setOnClickListener(v -> validate());
        TextView sign_up = findViewById(R.id.sign_up);
        sign_up.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
            finish();
        });
    }

    public boolean validate() {
        final String email = this.email.getText().toString();
        final String password = this.password.getText().toString();
        Drawable drawable = getResources().getDrawable(R.drawable.error);
        if (drawable != null) {
            // setError draws its icon only if the drawable has bounds, so they are set to its
            // natural size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.email.setError(getResources().getString(R.string.invalid_email), drawable);
            return false;
        } else if (password.isEmpty() || password.length() < 6) {
            this.password.setError(getResources().getString(R.string.invalid_password), drawable);
            // Hiding the toggle keeps the end of the field free for the error icon until the next
            // touch restores it.
            signPassword.setPasswordVisibilityToggleEnabled(false);
            return false;
        }
        login(email, password);
        return true;
    }

    public void login(String email, String password) {
        // When offline, only a toast is shown; no dialog opens and no request is made.
        if (util.isConnected(this)) {
            util.showDialog(this, false);
            HashMap<String, String> map = new HashMap<>();
            map.put(util.Param.URL, util.API.LOGIN);
            map.put(util.Param.EMAIL, email);
            map.put(util.Param.PASSWORD, password);
            map.put(util.Param.LOGIN_BY, "manual");
            // If the stored device token is null, formFields drops it and the form is sent without
            // it.
            map.put(util.Param.DEVICE_TOKEN, PrefHelper.getInstance().getDeviceToken());
            map.put(util.Param.DEVICE_TYPE, "android");
            new HttpRequester(this, util.POST, map, util.API_CODE.LOGIN_CODE, this);
        } else {
            util.showToast(this, getString(R.string.nointernet));
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // The dialog is removed before the service-code check, so it disappears even on an
        // unexpected reply.
        util.removeDialog();
        if (serviceCode != util.API_CODE.LOGIN_CODE) return;
        util.appLog("RESPONSE", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optString returns an empty string when success is missing, so such a reply is
            // treated as a failure.
            if (!jsonObject.optString(util.SUCCESS).equals(util.TRUE)) {
                util.errorHandling(getApplicationContext(), jsonObject);
                return;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            PrefHelper pref = PrefHelper.getInstance();
            pref.setId(data.optString("provider_id"));
            pref.setFirst_name(data.optString("first_name"));
            pref.setLast_name(data.optString("last_name"));
            pref.setEmail(data.optString("email"));
            pref.setPicture(data.optString("picture"));
            pref.setMobile(data.optString("mobile"));
            pref.setToken(data.optString("token"));
            pref.setSocial_Unique_id(data.optString("social_unique_id"));
            pref.setLogin_by(data.optString("login_by"));
            pref.setIs_Avaliable(data.optString("is_available"));
            pref.setProvider_status(data.optString("provider_status"));
            pref.setPush_notification_status(data.optString("push_notification_status"));
            pref.setEmail_notification_status(data.optString("email_notification_status"));
            pref.setIs_verified(data.optString("is_verified"));
            // Marks the session as a manual login, separate from any social sign-in.
            pref.setSocialLogin(false);
            pref.setNewProvider(data.optString("is_new_provider"));
            // The configurations block is optional. When it is absent, the stored icons keep their
            // earlier values.
            JSONObject configurations = jsonObject.optJSONObject("configurations");
            if (configurations != null) {
                pref.setUserIcon(configurations.optString("icon_for_user"));
                pref.setProviderIcon(configurations.optString("icon_for_provider"));
                pref.setDestinationIcon(configurations.optString("icon_for_destination"));
            }
            Intent intent;
            // Only the value "2" goes to MainActivity and sets the first-time-login flag. Any
            // other value, including the empty string from a missing key, goes to
            // TermsAndConditions.
            if (pref.getNewProvider().equals("2")) {
                pref.putFirstTimeLogin(true);
                intent = new Intent(getApplicationContext(), MainActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), TermsAndConditions.class);
            }
            // The new task with clear-top, together with finish, keeps Back from returning to this
            // login screen.
            startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies Calligraphy's font settings to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
