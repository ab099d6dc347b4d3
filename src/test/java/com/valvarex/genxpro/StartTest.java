/*
 * Starts the app as a launcher would and follows its first screens. launch asks the package
 * manager for the manifest's launcher intent, builds SplashScreen from it through its whole setup,
 * and prints what the screen shows. The tests then tap its buttons or, with a stored sign-in,
 * follow the timed splash to home.
 */
package com.valvarex.genxpro;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;

import com.google.android.gms.maps.SupportMapFragment;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.SignUpActivity;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.ui.activities.login;
import com.valvarex.genxpro.ui.activities.splash;
import com.valvarex.genxpro.utils.PrefHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its manifest and leads to log in, sign up or home. */
public class StartTest extends AppTest {

    /**
     * getLaunchIntentForPackage returns null when no activity is declared as the launcher, and the
     * assertion turns that into a failure.
     */
    private SplashScreen launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        SplashScreen splashScreen = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        System.out.println("The start screen shows:\n" + screen(splashScreen));
        return splashScreen;
    }

    @Test
    public void startsAtLogInOrSignUp() {
        // The manifest's application class is the one Robolectric creates.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        SplashScreen splashScreen = launch();
        // The splash screen asks for exactly util.permissions, in the same order.
        assertArrayEquals(util.permissions, shadowOf(splashScreen).getLastRequestedPermission().requestedPermissions);
        ((Button) splashScreen.findViewById(R.id.login)).performClick();
        next(login.class);
        // A fresh launch is needed, since the first splash has already moved on to log in.
        launch().findViewById(R.id.sign_up).performClick();
        next(SignUpActivity.class);
    }

    /** A signed-in provider sees the splash, then home; leaving the splash early opens nothing. */
    @Test
    public void signedInProviderGoesHome() {
        // Stores a signed-in state, which sends the splash to home rather than to log in.
        PrefHelper.getInstance().putFirstTimeLogin(true);
        // The first splash is left with back and destroyed, then three seconds of main-looper time
        // pass. Nothing starts, so the delayed hand-over does not outlive the screen.
        ActivityController<splash> left = Robolectric.buildActivity(splash.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        launch();
        splash splash = next(splash.class);
        // After two seconds nothing has started, and one more second brings home. The hand-over is
        // therefore due after more than two and at most three seconds.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity home = next(MainActivity.class);
        // Home hosts the map fragment, and its drawer offers the profile item.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.nav_view));
        assertNotNull(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.profile));
    }
}
