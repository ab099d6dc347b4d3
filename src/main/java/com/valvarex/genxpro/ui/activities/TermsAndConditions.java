/*
 * Shows one of two panels, either the terms panel with a continue button or a vehicle-number form,
 * and drives a registration step request from each. The choice comes from the new-provider flag in
 * PrefHelper. Continue posts step "1". Confirm checks that the vehicle field is not empty and
 * posts step "2" with its text. Each reply comes back to onTaskCompleted, which stores the
 * server's is_new_provider value and shows the vehicle form. When that value is "2", it opens
 * MainActivity and closes this screen. Two links open a full-screen dialog whose WebView loads the
 * terms or privacy page.
 */
package com.valvarex.genxpro.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;

import java.util.HashMap;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TermsAndConditions extends AppCompatActivity implements AsyncTaskCompleteListener
{

    TextView terms;
    Button contin;
    /**
     * Only one of these two panels is visible after onCreate. onCreate picks one from the stored
     * flag, and every successful reply switches to the vehicle panel.
     */
    LinearLayout layout_vechice_no, layout_conditions;
    Button confirm;
    EditText vech_no;


    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_terms_and_conditions);

        terms=findViewById(R.id.terms);
        layout_vechice_no = findViewById(R.id.layout_vechicle_no);
        layout_conditions = findViewById(R.id.conditions);
        confirm=findViewById(R.id.confirm);
        vech_no=findViewById(R.id.vech_no);



        // A stored flag of "0", compared case-insensitively, shows the terms panel. Any other
        // value goes straight to the vehicle-number form.
        if(PrefHelper.getInstance().getNewProvider().equalsIgnoreCase("0"))
        {
            layout_conditions.setVisibility(View.VISIBLE);
            layout_vechice_no.setVisibility(View.GONE);
        }
        else
        {
            layout_conditions.setVisibility(View.GONE);
            layout_vechice_no.setVisibility(View.VISIBLE);
        }


        contin=findViewById(R.id.contin);
        contin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Step "1" sends no vehicle number, because registration_process adds one only for
                // step "2".
                registration_process("1","");
            }
        });

        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view )
            {
                // The icon's bounds are set to its own size because setError with a Drawable draws
                // the icon at its bounds, and it needs them set beforehand.
                Drawable errorImg = getResources().getDrawable(R.drawable.error);
                if (errorImg != null) {
                    errorImg.setBounds(0, 0,errorImg.getIntrinsicWidth(), errorImg.getIntrinsicHeight());
                }

                vech_no.getText().toString();
                // Only an empty field is rejected. Input made only of spaces passes and is sent
                // unchanged.
                if(vech_no.getText().toString().equalsIgnoreCase(""))
                {
                    vech_no.setError(getResources().getString(R.string.invalid_vechicle_no),errorImg);
                }
                else
                {
                    registration_process("2",vech_no.getText().toString());
                }
            }
        });

        TextView terms_condi=findViewById(R.id.terms_condi);
        TextView privacy_policy=findViewById(R.id.privacy_policy);

        terms_condi.setOnClickListener((view) -> {
            termsAndConditions();

        });
        privacy_policy.setOnClickListener((view) -> {
        privacyPolicy();

        });



    }


    /**
     * Each call builds a new Dialog, and the back frame cancels only that dialog. Setting a plain
     * WebViewClient keeps links that are followed inside the WebView instead of handing them to a
     * browser.
     */
    public void termsAndConditions() {
        Dialog dialog = new Dialog(this, R.style.AppTheme_NoTitleBar_Main);
        dialog.setContentView(R.layout.web_dialog);

        FrameLayout back=dialog.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                dialog.cancel();
            }
        });

        TextView header=dialog.findViewById(R.id.header);
        header.setText("Terms and Conditions");
        WebView webView = dialog.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://app.example/static/page/terms");
        dialog.show();
    }

    /**
     * Works the same way as termsAndConditions, except for the header text and the page it loads.
     */
    public void privacyPolicy() {
        Dialog dialog = new Dialog(this, R.style.AppTheme_NoTitleBar_Main);
        dialog.setContentView(R.layout.web_dialog);

        FrameLayout back=dialog.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                dialog.cancel();
            }
        });

        TextView header=dialog.findViewById(R.id.header);
        header.setText("Privacy Policy");
        WebView webView = dialog.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://app.example/static/page/privacy");
        dialog.show();
    }


    /**
     * Sends the stored id and token with the step. This activity is passed as the listener, so the
     * reply arrives in onTaskCompleted under REGISTRATION_PROCESS_CODE.
     */
    public void registration_process(String step,String vech_number)
    {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("url",util.API.REGISTRATION_PROCESS);
        requestParams.put("id", PrefHelper.getInstance().getId());
        requestParams.put("token", PrefHelper.getInstance().getToken());
        requestParams.put("step", step);

        if(step.equalsIgnoreCase("2"))
        {
            requestParams.put("vehicle_number", vech_number);

        }

        new HttpRequester(this, util.POST, requestParams, util.API_CODE.REGISTRATION_PROCESS_CODE, this);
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
            case util.API_CODE.REGISTRATION_PROCESS_CODE:
            {
                try
                {
                    JSONObject object = new JSONObject(response);
                    // Only the exact string "true" counts as success. A missing key yields an
                    // empty string, and the reply goes to errorHandling.
                    if(object.optString("success").equals("true"))
                    {
                        // getJSONObject throws when data is missing, and the catch below handles
                        // that.
                        JSONObject jsonObject = object.getJSONObject("data");


                        jsonObject.optString("is_new_provider");

                        // The stored flag is overwritten with the server's value, so the panel
                        // chosen in onCreate follows it the next time this screen is created.
                        PrefHelper.getInstance().setNewProvider(jsonObject.optString("is_new_provider"));

                        layout_conditions.setVisibility(View.GONE);
                        layout_vechice_no.setVisibility(View.VISIBLE);

                        // Only a value of "2" leaves this screen. REORDER_TO_FRONT brings an
                        // existing MainActivity forward, the first-login flag is set, and finish
                        // keeps Back from returning here.
                        if(PrefHelper.getInstance().getNewProvider().equalsIgnoreCase("2"))
                        {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PrefHelper.getInstance().putFirstTimeLogin(true);
                            startActivity(intent);
                            finish();
                        }
                    }
                    else
                    {
                        util.errorHandling(getApplicationContext(),object);
                    }
                }
                catch ( Exception e )
                {
                    // Malformed JSON or a missing data object ends here. The error is only logged
                    // and the screen stays as it was.
                    e.printStackTrace();
                }
            }

        }
    }
}
