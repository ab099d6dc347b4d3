/*
 * Collects the old, new and confirmation passwords, checks them on the device, asks the user to
 * confirm in a dialog, and then posts them to the change-password endpoint. A button click runs
 * validate, which opens change_confirmation only when all three fields pass. Accepting the dialog
 * calls changePassword, which builds the request and hands it to HttpRequester with this activity
 * as the listener. The reply comes back through onTaskCompleted, which sends the user to the login
 * screen on success. The three fields, their TextInputLayout wrappers and the progress indicator
 * are shared by all of these steps.
 */
package com.valvarex.genxpro.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Change Password
 */
public class ChangePassword extends AppCompatActivity implements AsyncTaskCompleteListener{

    /**
     * Each field's text is read only in validate and passed on as plain strings from there.
     */
    EditText old_password; //Input Old Password
    EditText new_password; //Input New Password
    EditText confirm_pass; //Input Confirmation Password
    /**
     * validate turns off a wrapper's eye toggle when its field fails, and the touch listeners in
     * onCreate turn it back on.
     */
    TextInputLayout oldPass,newPass,conPass; //Wrapper for old, new and confirm password's hint value
    Drawable error_icon; //Icon for errors
    Button change_pass; //Change Password Button
    /**
     * Shown when changePassword starts; hidden when there is no connection, when a change-password
     * reply is handled, or when parsing that reply throws.
     */
    AVLoadingIndicatorView progress; //Custom progress indicators

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the activity_change_password layout as the content view.
        setContentView(R.layout.activity_change_password);
        error_icon = getResources().getDrawable(R.drawable.ic_info_black_24dp); 
        FrameLayout back = findViewById(R.id.back);
        progress = findViewById(R.id.progress);

        //Back button listener: finish the current activity
        back.setOnClickListener(v -> finish());

        old_password = findViewById(R.id.old_pass);
        new_password = findViewById(R.id.new_pass);
        confirm_pass = findViewById(R.id.confirm_pass);

        //Wrapper for TextInputLayout for old, new and confirm password
        oldPass=findViewById(R.id.oldPass);
        newPass=findViewById(R.id.newPass);
        conPass=findViewById(R.id.conPass);

        //Set hint to input with asterisk field
        old_password.setTransformationMethod(new PasswordTransformationMethod());
        new_password.setTransformationMethod(new PasswordTransformationMethod());
        confirm_pass.setTransformationMethod(new PasswordTransformationMethod());


        change_pass = findViewById(R.id.change_pass);

        //Change Password button listener: validate the data, if not valid display warnings, else proceed further
        change_pass.setOnClickListener(v -> validate());

        //Set input type and transformation method of every input to password
        old_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        old_password.setTransformationMethod(new PasswordTransformationMethod());

        // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD marks the field as a
        // password for the keyboard, and the transformation method masks the typed characters.
        new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new_password.setTransformationMethod(new PasswordTransformationMethod());

        confirm_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm_pass.setTransformationMethod(new PasswordTransformationMethod());

        /*Input 'Old Password' Touch Listener:
         * On Touch, Enable password visibility toggle (eye) for password field and remove error*/
        old_password.setOnTouchListener((v,event) -> {
            // Restores the eye toggle that validate turns off on error and clears the error text;
            // returning false lets the touch reach the EditText, so focus and the cursor still
            // work.
            oldPass.setPasswordVisibilityToggleEnabled(true);
            old_password.setError(null);
            return false;
        });

        /*Input 'New Password' Touch Listener:
         * On Touch, Enable password visibility toggle (eye) for password field and remove error*/
        new_password.setOnTouchListener((v, event) -> {
            newPass.setPasswordVisibilityToggleEnabled(true);
            new_password.setError(null);
            return false;
        });

        /*Confirm password Touch Listener:
         * On Touch, Enable password visibility toggle (eye) for password field and remove error*/
        confirm_pass.setOnTouchListener((v, event) -> {
            conPass.setPasswordVisibilityToggleEnabled(true);
            confirm_pass.setError(null);
            return false;
        });
    }


    //Validating Password
    public boolean validate() {
        // The checks are chained with else-if, so they stop at the first failing field and only
        // one error shows at a time. For example, an old password "abc" (3 characters) gets an
        // error and the new password is not checked. The method returns true only when the
        // confirmation dialog was opened, and the click listener ignores the result.
        boolean valid = true;
        String oldPass = old_password.getText().toString();
        String newPass = new_password.getText().toString();
        String conPass = confirm_pass.getText().toString();
        // setError with an icon needs the drawable's bounds already set, so they are set to the
        // icon's intrinsic size before any error is shown.
        Drawable error_icon =  getResources().getDrawable(R.drawable.ic_info_black_24dp);

        if (error_icon != null) {
            error_icon.setBounds(0, 0, error_icon.getIntrinsicWidth(), error_icon.getIntrinsicHeight());
        }

        // Passwords need at least 6 characters; an empty string also fails the length test.
        if (oldPass.isEmpty() || oldPass.length() < 6) {
            old_password.setError(getResources().getString(R.string.invalid_password), error_icon);
            valid = false;
            this.oldPass.setPasswordVisibilityToggleEnabled(false);
        } else if (newPass.isEmpty() || newPass.length() < 6) {
            new_password.setError(getResources().getString(R.string.invalid_password), error_icon);
            valid = false;
            this.newPass.setPasswordVisibilityToggleEnabled(false);
        } else if (conPass.isEmpty() || !conPass.equals(newPass)) {
            confirm_pass.setError(getResources().getString(R.string.change_password), error_icon);
            valid = false;
            this.conPass.setPasswordVisibilityToggleEnabled(false);
        } else {
            // Nothing is sent here; the request starts only when the user accepts the dialog.
            change_confirmation(oldPass,newPass,conPass);
        }

        return valid;
    }

    //Change Password API
    public void changePassword(String oldPassword, String newPassword, String confirmPassword) {
        // The indicator appears before the connectivity check and is hidden again when
        // util.isConnected reports no connection.
        progress.setVisibility(View.VISIBLE);

        try {
            if (util.isConnected(ChangePassword.this)) {
                HashMap<String, String> request = new HashMap<>();
                // The map carries the endpoint URL together with the form fields. The stored id
                // and token from PrefHelper go with the three passwords. The service code lets
                // onTaskCompleted recognise this reply, and this activity is passed as the
                // listener that receives it.
                request.put("url", util.API.CHANGE_PASSWORD);
                request.put("id", PrefHelper.getInstance().getId());
                request.put("token", PrefHelper.getInstance().getToken());
                request.put("old_password", oldPassword);
                request.put("password", newPassword);
                request.put("password_confirmation", confirmPassword);
                new HttpRequester(this, util.POST, request, util.API_CODE.CHANGE_PASSWORD_CODE, this);
            } else {
                progress.setVisibility(View.GONE);
                util.showToast(this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Override method to:
     * Finish current activity*/
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    //On Change Password button clicking triggered this confirmation dialog and perform further operations
    public void change_confirmation(final String oldPassword, final String newPassword, final String confirmPassword) {
        try {
            // A dialog using the app theme, whose window background is made transparent below so
            // only the dialog_confirm layout is visible; confirm_layout slides up when it opens.
            final Dialog dialog = new Dialog(this, R.style.AppTheme);
            dialog.setContentView(R.layout.dialog_confirm);
            LinearLayout linearLayout = dialog.findViewById(R.id.confirm_layout);
            Animation bottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

            linearLayout.startAnimation(bottomAnimation);
            TextView title = dialog.findViewById(R.id.title);
            title.setText(getString(R.string.changePassword_dialog));

            final ImageView ivLine = dialog.findViewById(R.id.iv_line);

            // On API 24 and above, iv_line gets the progress_bar drawable as an
            // AnimatedVectorDrawable, and the end callback restarts it so it plays in a loop while
            // the dialog is open.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ivLine.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.progress_bar));
                final AnimatedVectorDrawable avd = (AnimatedVectorDrawable) ivLine.getBackground();
                avd.start();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    avd.registerAnimationCallback(new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            avd.start();
                        }
                    });
                }
            }

            // Touches outside the dialog do not close it, so the accept and cancel buttons are the
            // ways to respond on screen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {

                // Starts the request, then closes the dialog; the progress indicator stays visible
                // until the reply arrives.
                @Override
                public void onClick(View v) {

                    //Initiating the server request for change password.
                    changePassword(oldPassword,newPassword,confirmPassword);

                    //Close the confirmation dialog.
                    dialog.dismiss();

                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling sends nothing and leaves the typed passwords in their fields.
                    dialog.cancel();
                }
            });
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Set the new font to the whole activity
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {

        //Request- ChangePassword
        if (serviceCode == util.API_CODE.CHANGE_PASSWORD_CODE) {
            util.appLog("RESPONSE",response);

            try {
                JSONObject jsonObj = new JSONObject(response);

                //Check whether the response contains Success or Error

                //Success
                if (jsonObj.optString("success").equals("true")) {
                    progress.setVisibility(View.GONE);

                    //Display Message
                    util.showToast(ChangePassword.this,jsonObj.optString("message"));


                    // CLEAR_TASK together with NEW_TASK removes the activities already in the
                    // task, so the login screen becomes the only one and Back cannot return here.
                    Intent intent = new Intent(getApplicationContext(), login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // The first-time-login flag is cleared after a successful change.
                    PrefHelper.getInstance().putFirstTimeLogin(false);
                    finish();

                }
                //Error
                else {
                    progress.setVisibility(View.GONE);

                    //Display error message
                    util.errorHandling(getApplicationContext(), jsonObj);
                    // toggleSoftInput shows the keyboard if it is hidden and hides it if it is
                    // shown, so the user can correct the fields after the error message.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                }
            } catch (Exception e) {
                // A reply that is not valid JSON throws here; the indicator is hidden and the
                // trace is logged, with no message shown to the user.
                progress.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }

    }
}
