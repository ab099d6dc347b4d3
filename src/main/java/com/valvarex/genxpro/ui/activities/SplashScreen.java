/*
 * Entry screen that stores the device's ANDROID_ID as the device token and then decides where to
 * go. When PrefHelper's first-time-login flag is set, it goes straight on to the `splash`
 * activity. Otherwise it offers login and sign-up buttons and asks for util.permissions if they
 * are missing. If any permission is denied, a dialog lets the user ask again or carry on without
 * it.
 */
package com.valvarex.genxpro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreen extends AppCompatActivity {
    Button login;
    Button signup;
    /**
     * Request code that ties onRequestPermissionsResult back to the request made in
     * requestPermissions.
     */
    public static final int PERMISSIONS = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        String device_id = Settings.Secure.getString(
                getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Runs on every launch, before the branch below, so SignUpActivity always finds a device
        // token in PrefHelper.
        PrefHelper.getInstance().setDeviceToken(device_id);
        // Returns before any view is looked up, so a returning user never sees the buttons or the
        // permission prompt.
        if (PrefHelper.getInstance().getFirstTimeLogin()) {
            startActivity(new Intent(this, splash.class));
            finish();
            return;
        }
        login = findViewById(R.id.login);
        login.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(),
                    login.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        signup = findViewById(R.id.sign_up);
        signup.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), SignUpActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        if (!util.hasPermissionGranted(this))
            requestPermissions();
    }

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
                // Stops at the first denied permission, so the dialog appears once however many
                // were refused. An empty grantResults array shows no dialog.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showErrorDialog();
                        break;
                    }
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.AppTheme_Dialog);

        builder.setMessage("Can't work the application without granting the permissions")
                .setPositiveButton("GRANT",
                        (dialog, which) -> requestPermissions())
                .setNegativeButton("IGNORE",
                        (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
