/*
 * Opens the signed-in provider's Profile from home's drawer and checks it end to end. It covers
 * the shown values, the refresh from the server, a field error, the picture chooser and cropper, a
 * successful update and the full-size picture dialog. openProfile keeps the ActivityController so
 * the test can reach the screen the update recreates. Picture results are fed back with
 * receiveResult in the order the screen starts its activities, chooser then cropper. The uploaded
 * bytes are then fetched from the server to compare with PNG.
 */
package com.valvarex.genxpro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.Profile;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The provider's profile, shown, refreshed and updated with a new picture. */
public class ProfileTest extends AppTest {

    /**
     * Bytes written as the cropped file and later compared byte for byte with what the server
     * returns from the stored picture URL, so the upload must send them unchanged.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 13, 'I', 'D', 'A', 'T',
            0x78, (byte) 0x9c, 0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 5, 0, 1, (byte) 0xff,
            (byte) 0x89, (byte) 0x99, 0x3d, 0x1d, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', 0x60, (byte) 0x82};

    /** Opens Profile from home's drawer, keeping its controller so a recreated screen can be read. */
    private ActivityController<Profile> openProfile() throws Exception {
        // signedIn leaves MainActivity queued; next creates it, so the following started intent is
        // the one the drawer's profile item sends.
        signedIn();
        MainActivity home = next(MainActivity.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.profile));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity because controller.get() yields a
        // new instance after recreation, which the update check waits for.
        return Robolectric.buildActivity(Profile.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Show and refresh (4), edit with a field error, dismiss the picture chooser, then
     * update (5) a two-letter first name with a picked and cropped picture.
     */
    @Test
    public void showsRefreshesAndUpdatesWithPicture() throws Exception {
        ActivityController<Profile> controller = openProfile();
        Profile profile = controller.get();
        assertEquals("Driver", text(profile, R.id.first_name));
        // The name shows at once, but the vehicle number is set only after the refresh reply,
        // hence the wait.
        waitFor(() -> text(profile, R.id.vech_no).equals("KA01"));

        profile.findViewById(R.id.edit_profile_icon).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_details).getVisibility());
        EditText first = profile.findViewById(R.id.edit_first_name);
        // An empty first name must stop the update with the error icon, the right-hand drawable,
        // on that field.
        first.setText("");
        profile.findViewById(R.id.update).performClick();
        assertNotNull(first.getCompoundDrawables()[2]);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        while (shadowOf(app).getNextStartedActivity() != null) ; // home's permission request
        // The first pick is cancelled: with RESULT_CANCELED the screen must start no cropper, so
        // nothing is queued.
        profile.findViewById(R.id.imageView).performClick();
        shadowOf(profile).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        profile.findViewById(R.id.imageView).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked content URI must lead straight to UCropActivity.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        // The crop result points at a file the test writes itself in the app's cache.
        File cropped = new File(app.getCacheDir(), "cropped.png");
        Files.write(cropped.toPath(), PNG);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));

        // A two-letter first name must now pass, and the update sends the new phone, vehicle
        // number and picture.
        first.setText("Al");
        ((EditText) profile.findViewById(R.id.phone_edit)).setText("5550199");
        ((EditText) profile.findViewById(R.id.vech_numb)).setText("KA02 7777");
        profile.findViewById(R.id.update).performClick();
        // A successful update recreates the Profile, so the controller's activity changes; updated
        // then reads the values shown after that.
        waitFor(() -> controller.get() != profile);
        Profile updated = controller.get();
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Al", text(updated, R.id.first_name));
        assertEquals("5550199", text(updated, R.id.phone));
        assertEquals("KA02 7777", text(updated, R.id.vech_no));
        Map<String, String> stored = backend.provider(text(updated, R.id.email));
        assertEquals("Al", stored.get("first_name"));
        // The backend keeps the picture as an http URL under uploads ending in .png, and reading
        // it back must give exactly PNG.
        assertTrue(stored.get("picture"), stored.get("picture").matches("http://.*/uploads/.*\\.png"));
        try (InputStream in = new URL(stored.get("picture")).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }

        // Tapping the picture opens a dialog holding edit_image; back_icon must close it.
        updated.findViewById(R.id.image_profile).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing() && full.findViewById(R.id.edit_image) != null);
        full.findViewById(R.id.back_icon).performClick();
        assertFalse(full.isShowing());
    }
}
