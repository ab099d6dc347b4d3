/*
 * Each test begins with a signed-in provider and drives real views by clicks under Robolectric. It
 * waits with waitFor for the asynchronous server reply, then checks both the app state in
 * PrefHelper and the server's record for the provider. changePassword and logOut also confirm the
 * server's view by logging in again or by calling an endpoint with the old credentials.
 */
package com.valvarex.genxpro;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.text.InputType;
import android.widget.TextView;

import com.valvarex.genxpro.ui.activities.ChangePassword;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.SplashScreen;
import com.valvarex.genxpro.ui.activities.login;
import com.valvarex.genxpro.utils.ConfigParser;
import com.valvarex.genxpro.utils.PrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, log out, delete the account and the configuration fetch on home. */
public class AccountSettingsTest extends AppTest {

    /**
     * Fires the menu item as if it were tapped, without opening the drawer first.
     */
    private static void drawer(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private static boolean started(Class<?> type) {
        // Peeking does not consume the recorded intent, so a later step can still pick up that
        // activity.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return last != null && last.getComponent() != null && type.getName().equals(last.getComponent().getClassName());
    }

    /**
     * Returns the screen so the caller can check whether it finished or can retry with another
     * password.
     */
    private static login logIn(String email, String password) {
        login screen = next(login.class);
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        return screen;
    }

    /** Change the password from the drawer (text password fields), confirm, then only the new one logs in. */
    @Test
    public void changePassword() throws Exception {
        String email = signedIn();
        drawer(next(MainActivity.class), R.id.change_pass);
        ChangePassword change = next(ChangePassword.class);
        // The mask keeps only the class bits, so a password variation still passes. For example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD masks down to TYPE_CLASS_TEXT.
        for (int field : new int[]{R.id.old_pass, R.id.new_pass, R.id.confirm_pass})
            assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) change.findViewById(field)).getInputType() & InputType.TYPE_MASK_CLASS);
        ((TextView) change.findViewById(R.id.old_pass)).setText("secret1");
        ((TextView) change.findViewById(R.id.new_pass)).setText("newpass2");
        ((TextView) change.findViewById(R.id.confirm_pass)).setText("newpass2");
        change.findViewById(R.id.change_pass).performClick();
        // The change is confirmed through a dialog, and its accept button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        waitFor(change::isFinishing);
        assertEquals("newpass2", backend.provider(email).get("password"));
        assertFalse(PrefHelper.getInstance().getFirstTimeLogin());

        login screen = logIn(email, "secret1");
        // After the change, the old password is refused and the server's message shows up as a
        // toast.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        ((TextView) screen.findViewById(R.id.password)).setText("newpass2");
        screen.findViewById(R.id.login).performClick();
        waitFor(screen::isFinishing);
        next(MainActivity.class);
        // After logging in with the new password, the stored token must equal the server's current
        // one.
        assertEquals(backend.provider(email).get("token"), PrefHelper.getInstance().getToken());
    }

    /** Log out from the home drawer: back at SplashScreen, signed out here and on the server. */
    @Test
    public void logOut() throws Exception {
        signedIn();
        // The id and token are captured before logout so they can be replayed against the server
        // afterwards.
        String id = PrefHelper.getInstance().getId(), token = PrefHelper.getInstance().getToken();
        MainActivity home = next(MainActivity.class);
        drawer(home, R.id.logout);
        waitFor(home::isFinishing);
        next(SplashScreen.class);
        assertFalse(PrefHelper.getInstance().getFirstTimeLogin());
        // The old credentials must now be refused, with error_code 1002.
        assertEquals("1002", post("providerApi/profile", "id", id, "token", token).optString("error_code"));
    }

    /** Delete the account from the home drawer with the password and a confirmation, then login opens. */
    @Test
    public void deleteAccount() throws Exception {
        String email = signedIn();
        drawer(next(MainActivity.class), R.id.delete_account);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.password)).setText("secret1");
        ask.findViewById(R.id.delete).performClick();
        // Deleting takes two dialogs: the password prompt, then a separate confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.accept).performClick();
        // The test waits until the login activity has been started, checked by peeking at the
        // started intent.
        waitFor(() -> started(login.class));
        next(login.class);
        // The provider's record is gone from the server.
        assertNull(backend.provider(email));
    }

    /** Home fetches the app configuration, which ConfigParser then holds. */
    @Test
    public void configurationOnHome() throws Exception {
        signedIn();
        // getConfig(null) returns the kept map itself, so clearing it empties the shared state and
        // the check below can only pass after a fresh fetch.
        Map<String, String> config = ConfigParser.getConfig(null);
        config.clear();
        next(MainActivity.class);
        waitFor(() -> !ConfigParser.getConfig(null).isEmpty());
        JSONObject data = post("project/configurations").getJSONObject("data");
        // Requires the same key count and the same value for every key as the server's
        // configuration.
        assertEquals(data.length(), ConfigParser.getConfig(null).size());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, data.optString(key), ConfigParser.getConfig(null).get(key));
        }
    }
}
