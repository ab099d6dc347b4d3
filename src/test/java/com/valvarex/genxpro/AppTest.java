package com.valvarex.genxpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.login;
import com.valvarex.genxpro.utils.PrefHelper;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, which lives outside the sandbox so
 * that one server serves the whole run.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("backend").build();
        }
    }

    protected Backend backend;

    @Before
    public void freshApp() throws Exception {
        backend = Shared.backend();
        // PrefHelper keeps the first application's preferences; each test gets its own.
        Field helper = PrefHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        PrefHelper.initPrefHelper(RuntimeEnvironment.getApplication());
    }

    /** Posts form fields (name, value, ...) to the stand-in, as the app or the rider would. */
    protected static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(util.HOST_URL + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static int providers;

    /**
     * Registers a new provider with its registration steps done, then signs it in through the
     * login screen, which goes on to home; returns its e-mail (password "secret1").
     */
    protected static String signedIn() throws Exception {
        String email = "driver" + (++providers) + "." + System.nanoTime() + "@test.example";
        JSONObject data = post("providerApi/register", "email", email, "password", "secret1", "first_name", "Driver",
                "last_name", "Test", "mobile", "5550100", "login_by", "manual", "device_token", "t", "device_type", "android")
                .getJSONObject("data");
        String id = data.getString("provider_id"), token = data.getString("token");
        post("providerApi/registeration_process", "id", id, "token", token, "step", "1");
        post("providerApi/registeration_process", "id", id, "token", token, "step", "2", "vehicle_number", "KA01");
        login screen = Robolectric.setupActivity(login.class);
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);
        return email;
    }

    /** Runs the main thread until the condition holds; server replies come from other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** The activity that the app asked to start last, created as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do { // permission requests are started activities too
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no activity started", intent);
        } while (intent.getComponent() == null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every shown text of the screen, one per line. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
