package com.valvarex.genxpro.ui.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.valvarex.genxpro.R;

/**
 * Shows the splash layout for SPLASH_TIME_OUT milliseconds (3000, three seconds), then opens
 * MainActivity.
 */
public class splash extends AppCompatActivity {
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_splash);


        // The Handler is created on the main thread, so run executes there. onDestroy removes the
        // callback, so it does not fire once the splash was left earlier.
        handler.postDelayed(new Runnable()
        {


            @Override
            public void run()
            {
                // This method will be executed once the timer is over
                // Start your app main activity
                try
                {
                    Intent i = new Intent( getApplicationContext(), MainActivity.class );
                    // The same animation is used for entering and leaving.
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(
                            getApplicationContext(), R.anim.splash_animation, R.anim.splash_animation);
                    startActivity(i, options.toBundle());
                    finish();

                } catch ( Exception e )
                {
                    e.printStackTrace();

                    // Fallback start without the custom animation.
                    Intent i = new Intent( getApplicationContext(), MainActivity.class );
                    startActivity(i);
                    finish();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
