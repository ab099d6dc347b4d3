/*
 * Drives the provider app's account screens under Robolectric against the shared backend. Each
 * test types into fields and clicks, then uses waitFor and next from AppTest. Those let server
 * replies land and create whichever activity the app started. The tests then check the records the
 * backend holds and the values PrefHelper saved. The register and post helpers set a provider up
 * directly on the backend without the UI. Started-activity intents queue on the application
 * shadow, so tests read them in order, and each test makes fresh e-mails because one backend
 * serves the whole run.
 */
package com.valvarex.genxpro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.SignUpActivity;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.ui.activities.TermsAndConditions;
import com.valvarex.genxpro.ui.activities.login;
import com.valvarex.genxpro.utils.PrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, social sign-in, log in, registration steps and session end. */
public class AccountTest extends AppTest {

    /**
     * Sign-up fields in the order the rows of signUpFieldChecks index them, 0 for first name up to
     * 4 for password; type and the error loops pair each id with the text or expected index at the
     * same position.
     */
    private static final int[] SIGN_UP_FIELDS = {R.id.first_name, R.id.last_name, R.id.email, R.id.phone, R.id.password};

    private static String newEmail(String name) {
        return name + "." + System.nanoTime() + "@test.example";
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app as the launcher would, with the package's launch intent, after granting every
     * permission in util.permissions so the splash screen runs with them already held; setup takes
     * it through create, start and resume.
     */
    private static SplashScreen launch() {
        shadowOf(app()).grantPermissions(util.permissions);
        return Robolectric.buildActivity(SplashScreen.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
    }

    /**
     * Pairs ids[i] with texts[i]; texts must be at least as long as ids and extra entries are
     * ignored, which lets signUpFieldChecks pass a row whose sixth entry is the expected error
     * index.
     */
    private static void type(Activity activity, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) ((TextView) activity.findViewById(ids[i])).setText(texts[i]);
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable; the tests take a non-null one as
     * the error icon shown on that field.
     */
    private static boolean errorIcon(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCompoundDrawables()[2] != null;
    }

    /**
     * Creates a manual provider straight on the backend, bypassing the sign-up screen; its
     * password secret1 is what logIn types later, and no registration step is posted here.
     */
    private static void register(String email) throws Exception {
        post("providerApi/register", "email", email, "password", "secret1", "first_name", "Rita", "last_name", "Roe",
                "mobile", "5550111", "login_by", "manual", "device_token", "t", "device_type", "android");
    }

    /**
     * Fills and submits the login screen but does not wait; callers waitFor isFinishing before
     * next, since the server reply arrives on another thread.
     */
    private static login logIn(String email, String password) {
        login screen = Robolectric.setupActivity(login.class);
        type(screen, new int[]{R.id.email, R.id.password}, email, password);
        screen.findViewById(R.id.login).performClick();
        return screen;
    }

    /**
     * Feeds SignUpActivity a Google result without the Google sign-in UI: the object
     * GoogleSignInAccount.zaa returns for the JSON goes under the googleSignInAccount extra, and
     * onActivityResult, protected in Activity, is invoked reflectively with request code 1000 and
     * RESULT_OK.
     */
    private static void googleReturns(SignUpActivity screen, String json) throws Exception {
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json));
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(screen, 1000, Activity.RESULT_OK, data);
    }

    /** Sign up by e-mail from the start screen, a field error first, then TermsAndConditions. */
    @Test
    public void signUpByEmail() throws Exception {
        launch().findViewById(R.id.sign_up).performClick();
        SignUpActivity signUp = next(SignUpActivity.class);
        String email = newEmail("sam");
        // The first submit has an e-mail without an @, so the email field must show its error icon
        // and nothing may be started; only the second submit, with a valid address, reaches the
        // server.
        type(signUp, SIGN_UP_FIELDS, "Samuel", "Stone", "sam.example", "5550122", "secret1");
        signUp.findViewById(R.id.sign_up).performClick();
        assertTrue(errorIcon(signUp, R.id.email));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        ((TextView) signUp.findViewById(R.id.email)).setText(email);
        signUp.findViewById(R.id.sign_up).performClick();
        // isFinishing turns true only once the server reply has been handled on the main looper,
        // so waiting on it orders the later next and backend reads after the sign-up.
        waitFor(signUp::isFinishing);
        TermsAndConditions terms = next(TermsAndConditions.class);
        Map<String, String> stored = backend.provider(email);
        assertEquals("Samuel", stored.get("first_name"));
        assertEquals("5550122", stored.get("mobile"));
        // The saved token must be the one the backend issued for this provider.
        assertEquals(stored.get("token"), PrefHelper.getInstance().getToken());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.conditions).getVisibility());
    }

    /**
     * Google and Facebook hand over their accounts; a second Google sign-in signs the same
     * provider in, on to the vehicle number once the terms are accepted.
     */
    @Test
    public void socialSignUpAndSignIn() throws Exception {
        String gmail = newEmail("gina"), fbmail = newEmail("fred");
        // A fresh id and e-mail keep this Google account new to the backend; the same JSON string
        // is reused for the later sign-in, so both resolve to one provider.
        String google = "{\"id\":\"g" + System.nanoTime() + "\",\"email\":\"" + gmail + "\",\"displayName\":\"Gina\","
                + "\"familyName\":\"Gale\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"x\"}";
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        googleReturns(signUp, google);
        waitFor(signUp::isFinishing);
        // A new Google account goes straight to MainActivity, and the saved flags mark a
        // first-time social login.
        next(MainActivity.class);
        Map<String, String> gina = backend.provider(gmail);
        assertEquals("google", gina.get("login_by"));
        assertEquals("Gale", gina.get("last_name"));
        assertTrue(PrefHelper.getInstance().getFirstTimeLogin());
        assertTrue(PrefHelper.getInstance().getSocialLogin());

        signUp = Robolectric.setupActivity(SignUpActivity.class);
        // Facebook sign-in is called directly, with an empty last name and a picture URL on the
        // app's own host.
        signUp.facebook_login(fbmail, "Fred", "", util.HOST_URL + "icons/user.png", "f" + System.nanoTime(), "facebook");
        waitFor(signUp::isFinishing);
        next(MainActivity.class);
        assertEquals("facebook", backend.provider(fbmail).get("login_by"));
        assertEquals(backend.provider(fbmail).get("id"), PrefHelper.getInstance().getId());

        // With step 1 posted for gina on the server, the repeated Google sign-in must land on
        // TermsAndConditions with the vehicle-number layout showing; the saved id must stay gina's
        // and the token must match whatever the backend now holds.
        post("providerApi/registeration_process", "id", gina.get("id"), "token", gina.get("token"), "step", "1");
        signUp = Robolectric.setupActivity(SignUpActivity.class);
        googleReturns(signUp, google);
        waitFor(signUp::isFinishing);
        assertEquals(View.VISIBLE, next(TermsAndConditions.class).findViewById(R.id.layout_vechicle_no).getVisibility());
        assertEquals(gina.get("id"), PrefHelper.getInstance().getId());
        assertEquals(backend.provider(gmail).get("token"), PrefHelper.getInstance().getToken());
    }

    /** Log in from the start screen; a wrong password, sent twice, shows the server's error and no spinner. */
    @Test
    public void logIn() throws Exception {
        String email = newEmail("lee");
        // Both registration steps are done on the server, so the correct password leads to
        // MainActivity rather than TermsAndConditions.
        register(email);
        String id = backend.provider(email).get("id"), token = backend.provider(email).get("token");
        post("providerApi/registeration_process", "id", id, "token", token, "step", "1");
        post("providerApi/registeration_process", "id", id, "token", token, "step", "2", "vehicle_number", "KA02");
        launch().findViewById(R.id.login).performClick();
        login screen = next(login.class);
        type(screen, new int[]{R.id.email, R.id.password}, email, "wrong11");
        // Two clicks in a row make a double submit: after the error toast the screen must stay
        // open, every dialog it showed must be closed and no activity may be queued.
        screen.findViewById(R.id.login).performClick();
        screen.findViewById(R.id.login).performClick();
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        for (Dialog spinner : ShadowDialog.getShownDialogs()) assertFalse(spinner.isShowing());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        ((TextView) screen.findViewById(R.id.password)).setText("secret1");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);
        next(MainActivity.class);
        assertEquals(backend.provider(email).get("token"), PrefHelper.getInstance().getToken());
        assertTrue(PrefHelper.getInstance().getFirstTimeLogin());
    }

    /** Registration steps: the terms page, accept the terms, the vehicle number, then home. */
    @Test
    public void registrationSteps() throws Exception {
        String email = newEmail("ray");
        // Registered with no step posted, so logging in opens TermsAndConditions.
        register(email);
        login screen = logIn(email, "secret1");
        waitFor(screen::isFinishing);
        TermsAndConditions terms = next(TermsAndConditions.class);
        terms.findViewById(R.id.terms_condi).performClick();
        // terms_condi shows the terms in a dialog headed Terms and Conditions; back must close it
        // and leave the screen in place.
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals("Terms and Conditions", ((TextView) page.findViewById(R.id.header)).getText().toString());
        page.findViewById(R.id.back).performClick();
        assertFalse(page.isShowing());

        // Accepting swaps the conditions section for the vehicle-number layout once the server has
        // set is_new_provider to 1; confirming a vehicle number then sets it to 2 and opens home.
        terms.findViewById(R.id.contin).performClick();
        waitFor(() -> terms.findViewById(R.id.layout_vechicle_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, terms.findViewById(R.id.conditions).getVisibility());
        assertEquals("1", backend.provider(email).get("is_new_provider"));
        ((EditText) terms.findViewById(R.id.vech_no)).setText("KA05 MX 1234");
        terms.findViewById(R.id.confirm).performClick();
        waitFor(terms::isFinishing);
        next(MainActivity.class);
        assertEquals("KA05 MX 1234", backend.provider(email).get("vehicle_number"));
        assertEquals("2", backend.provider(email).get("is_new_provider"));
        assertTrue(PrefHelper.getInstance().getFirstTimeLogin());
    }

    /** Home with a token the server no longer accepts goes back to SplashScreen, signed out. */
    @Test
    public void sessionEnd() throws Exception {
        signedIn();
        // Logging out on the server invalidates the token PrefHelper still holds, so the
        // MainActivity created next must meet the server's error.
        post("providerApi/logout", "id", PrefHelper.getInstance().getId(), "token", PrefHelper.getInstance().getToken());
        next(MainActivity.class);
        // filterEquals compares action, data, type, component and categories but not extras or
        // flags, so any intent for SplashScreen counts; peek leaves it queued.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null
                && shadowOf(app()).peekNextStartedActivity().filterEquals(new Intent(app(), SplashScreen.class)));
        assertEquals("Invalid token, please sign in again", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefHelper.getInstance().getFirstTimeLogin());
    }

    /** Sign-up field checks stop at the first bad field, in order; only valid fields are sent. */
    @Test
    public void signUpFieldChecks() throws Exception {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        String email = newEmail("ann");
        // Each row holds the five field texts, then the index of the only field expected to show
        // an error; e.g. phone 123 (3 digits) and 12345678901234567 (17 digits) fail at 3, while
        // 1234 passes and password 12345 then fails at 4.
        String[][] cases = {
                {"", "", "ann", "12", "12345", "0"},
                {"Ann", "", "ann", "12", "12345", "1"},
                {"Anna", "Lee", "ann@", "12", "12345", "2"},
                {"Anna", "Lee", email, "123", "12345", "3"},
                {"Anna", "Lee", email, "12345678901234567", "12345", "3"},
                {"Anna", "Lee", email, "1234", "12345", "4"}};
        for (String[] c : cases) {
            // Errors from the previous row are cleared first; otherwise a field that passes now
            // would still show last row's icon.
            for (int id : SIGN_UP_FIELDS) ((EditText) signUp.findViewById(id)).setError(null);
            type(signUp, SIGN_UP_FIELDS, c);
            signUp.findViewById(R.id.sign_up).performClick();
            for (int i = 0; i < SIGN_UP_FIELDS.length; i++) {
                assertEquals(c[0] + "/" + c[3] + " field " + i, i == Integer.parseInt(c[5]), errorIcon(signUp, SIGN_UP_FIELDS[i]));
            }
        }
        // A 16-digit phone and the password secret pass every check, so this submit reaches the
        // server, which must store the phone as typed.
        type(signUp, SIGN_UP_FIELDS, "Anna", "Lee", email, "1234567890123456", "secret");
        signUp.findViewById(R.id.sign_up).performClick();
        waitFor(signUp::isFinishing);
        assertEquals("1234567890123456", backend.provider(email).get("mobile"));
    }

    /** Error codes 1000-1005 restart the app at SplashScreen signed out; other codes keep the screen. */
    @Test
    public void errorCodes() throws Exception {
        // ends is true only from 1000 to 1005: 1000 and 1005 restart the app, while 999, 1006 and
        // the low codes must only toast.
        for (int code : new int[]{101, 102, 999, 1000, 1001, 1002, 1003, 1004, 1005, 1006}) {
            // First-time login is set true before every call, so a false afterwards shows the
            // handler itself cleared it.
            PrefHelper.getInstance().putFirstTimeLogin(true);
            util.errorHandling(app(), new JSONObject().put("success", "false").put("error", "e" + code).put("error_code", code));
            assertEquals("e" + code, ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity removes the intent it returns, so each code sees only what
            // its own call started.
            Intent started = shadowOf(app()).getNextStartedActivity();
            boolean ends = code >= 1000 && code <= 1005;
            assertEquals("code " + code, ends, started != null);
            assertEquals("code " + code, ends, !PrefHelper.getInstance().getFirstTimeLogin());
            if (ends) {
                assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
                // The flags must be exactly CLEAR_TASK with NEW_TASK, so SplashScreen starts in a
                // new task with earlier screens gone.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
            }
        }
    }
}
