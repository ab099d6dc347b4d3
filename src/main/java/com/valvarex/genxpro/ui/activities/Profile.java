/*
 * Shows the signed-in user's profile from values cached in PrefHelper, and lets the user switch to
 * an edit form, choose or shoot a new picture, crop it and send the changes to the server. The
 * read-only panel and the edit panel share one screen, and their visibility is swapped by the edit
 * icon and swapped back by onBackPressed. A new picture goes through getImageFromLocal (permission
 * check), loadImage (source chooser), onActivityResult, beginCrop and handleCropResult, which
 * leaves its file path in imagePath for edit_profile to upload with the form fields. onResume
 * refetches the profile, and onTaskCompleted writes each server reply back into PrefHelper.
 */
package com.valvarex.genxpro.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valvarex.genxpro.R;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;
import com.valvarex.genxpro.repository.MultiPartRequester;
import com.valvarex.genxpro.repository.util;
import com.valvarex.genxpro.utils.PrefHelper;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements AsyncTaskCompleteListener so that HttpRequester and MultiPartRequester both report
 * back through onTaskCompleted, where the task code tells the profile reply from the update reply.
 */
public class Profile extends AppCompatActivity implements AsyncTaskCompleteListener {
    /**
     * profile and profile_details make up the read-only view, and edit_image and edit_details make
     * up the edit form; the click handlers and onBackPressed show one pair and hide the other.
     */
    LinearLayout edit_details,profile_details;
    TextView first_name,last_name,email,phone,vech_no;
    FrameLayout edit_image,profile,back,edit_profile_icon;
    ImageView image,image_profile;
    EditText edit_first_name,edit_last_name,edit_email,edit_phone,vech_numb;
    /**
     * Request code for the source chooser; onActivityResult relies on it differing from
     * UCrop.REQUEST_CROP to tell a picked picture from a cropped one.
     */
    private static final int IMAGE_REQUEST_CODE = 100;
    /**
     * Path of the most recently cropped picture; it keeps its initial value until a crop returns
     * an output, and edit_profile sends it as "picture".
     */
    private String imagePath="";
    /**
     * Camera output target, set by loadImage before the chooser opens; onActivityResult reads
     * imageUri back when the result came from the camera, so it must be set before that result
     * arrives.
     */
    private Uri imageUri;
    private File imageFile;
    /**
     * Destination of the current crop, named from the current time in milliseconds so that each
     * crop gets its own file.
     */
    private File cropImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        first_name=findViewById(R.id.first_name);
        last_name=findViewById(R.id.last_name);
        email=findViewById(R.id.email);
        phone=findViewById(R.id.phone);
        image_profile=findViewById(R.id.image_profile);
        edit_image=findViewById(R.id.edit_image);
        edit_details=findViewById(R.id.edit_details);
        profile=findViewById(R.id.profile);
        profile_details=findViewById(R.id.profile_details);
        back=findViewById(R.id.edit_back);
        vech_no=findViewById(R.id.vech_no);
        vech_numb=findViewById(R.id.vech_numb);
        // This listener stays on the edit_back view even though the back field is reassigned
        // below; it goes through onBackPressed, so leaving the edit form returns to the read-only
        // panel instead of closing the screen.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        first_name.setText(PrefHelper.getInstance().getFirst_name());
        last_name.setText(PrefHelper.getInstance().getLast_name());
        email.setText(PrefHelper.getInstance().getEmail());
        phone.setText(PrefHelper.getInstance().getMobile());
        vech_no.setText(PrefHelper.getInstance().getVechicleNumb());
        Glide.with(getApplicationContext()).
                load(PrefHelper.getInstance().getPicture())
                .into(image_profile);
        // The edit icon hides the read-only pair and shows the edit pair.
        edit_profile_icon=findViewById(R.id.edit_profile_icon);
        edit_profile_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profile.setVisibility(View.GONE);
                profile_details.setVisibility(View.GONE);
                edit_image.setVisibility(View.VISIBLE);
                edit_details.setVisibility(View.VISIBLE);
            }
        });
        image_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fullimage();
            }
        });
        // The field now points to the other back button, which calls finish and closes the screen
        // outright without passing through onBackPressed.
        back=findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        image=findViewById(R.id.imageView);
        edit_first_name=findViewById(R.id.edit_first_name);
        edit_last_name=findViewById(R.id.edit_last_name);
        edit_phone=findViewById(R.id.phone_edit);
        edit_email=findViewById(R.id.email_edit);
        Glide.with(getApplicationContext()).
                load(PrefHelper.getInstance().getPicture())
                .into(image);
        // Tapping the editable picture starts the permission check and then the picture source
        // chooser.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getImageFromLocal();
            }
        });
        edit_first_name.setText(PrefHelper.getInstance().getFirst_name());
        edit_last_name.setText(PrefHelper.getInstance().getLast_name());
        edit_email.setText(PrefHelper.getInstance().getEmail());
        // The email is shown but cannot be changed, yet it is still validated and sent with the
        // update.
        edit_email.setEnabled(false);
        edit_phone.setText(PrefHelper.getInstance().getMobile());
        vech_numb.setText(PrefHelper.getInstance().getVechicleNumb());
        Button edit_update=findViewById(R.id.update);
        edit_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String first_name=edit_first_name.getText().toString(),
                        last_name=edit_last_name.getText().toString(),
                        email=edit_email.getText().toString(),
                        mobile=edit_phone.getText().toString(),
                        vehicle_number=vech_numb.getText().toString();
                // setError with a drawable shows it only if its bounds are set, so the bounds are
                // set to its own intrinsic size first.
                Drawable errorDrawable = getResources().getDrawable(R.drawable.ic_info_black_24dp);
                if (errorDrawable != null) {
                    errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                }
                // Checks run in order and only the first failing field gets an error, so one tap
                // reports at most one problem. For example, an empty first name fails here even
                // if every other field is valid.
                if(first_name.length() < 1) {
                    edit_first_name.setError(getResources().getString(R.string.invalid_first_name),errorDrawable);
                }else if(last_name.length() < 1){
                    edit_last_name.setError(getResources().getString(R.string.invalid_last_name),errorDrawable);
                }else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    edit_email.setError(getResources().getString(R.string.invalid_email),errorDrawable);
                }else if(mobile.length() < 4 || mobile.length() > 16) {
                    edit_phone.setError(getResources().getString(R.string.invalid_phone),errorDrawable);
                }else if(vehicle_number.length() < 4) {
                    vech_numb.setError(getResources().getString(R.string.invalid_vechicle_no),errorDrawable);
                } else {
                    // Email comes first here to match the parameter order of edit_profile.
                    edit_profile(email,first_name,last_name,mobile,vehicle_number);
                }
            }
        });
    }
    /**
     * Builds a chooser whose main entry is a gallery picker (ACTION_GET_CONTENT for any image
     * type) and whose extra entries are explicit capture intents, one for each camera app found,
     * each told through EXTRA_OUTPUT to write to imageUri.
     */
    private void loadImage() {
        File outputDirPath;
        File outputDir = new File(
                Environment.getExternalStorageDirectory() + File.separator + "Uber"
                        + File.separator);
        // mkdirs also creates any missing parent directories, and its boolean result is not
        // checked.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        outputDirPath = outputDir;
        String str = util.getUniqueImageFileName();
        imageFile = new File(outputDirPath, str);
        imageUri = Uri.fromFile(imageFile);
        List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own explicit intent, so each shows as a separate entry in
        // the chooser.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // EXTRA_INITIAL_INTENTS adds the camera entries to the chooser alongside the gallery
        // options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, IMAGE_REQUEST_CODE);
    }
    @Override
    public void onBackPressed() {
        if (edit_details.getVisibility()== View.VISIBLE) {
            profile.setVisibility(View.VISIBLE);
            profile_details.setVisibility(View.VISIBLE);
            edit_image.setVisibility(View.GONE);
            edit_details.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // A dismissed chooser picked nothing, so there is nothing to crop.
                if (resultCode != RESULT_OK) break;
                // No data or a capture action means the camera wrote the picture to imageUri
                boolean isImageFromCamera = true;
                if (data == null) {
                    isImageFromCamera = true;
                } else {
                    String action = data.getAction();
                    // A gallery pick carries its picture in data.getData(); a capture action or no
                    // picture there means the camera wrote it to imageUri.
                    isImageFromCamera = data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
                }
                Uri resultUri;
                // A camera capture is read from imageUri, which loadImage set before launching the
                // chooser, while a gallery pick uses the Uri it returned.
                if (isImageFromCamera) {
                    resultUri =  imageUri;
                } else {
                    resultUri = data.getData();
                }
                // Both sources go through the square crop before the picture is used.
                beginCrop(resultUri);
                break;
            case UCrop.REQUEST_CROP:
                // A failed crop comes back under the crop request with UCrop.RESULT_ERROR.
                if (resultCode == UCrop.RESULT_ERROR) handleCropError(data);
                else handleCropResult(data);
                break;
            case UCrop.RESULT_ERROR:
                handleCropError(data);
                break;
        }
    }
    /**
     * Starts UCrop on the source picture with a fixed 1:1 aspect ratio and an output file in
     * external storage; the result returns to onActivityResult under UCrop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        cropImageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "uber" + File.separator,
                "CROP" + Calendar.getInstance().getTimeInMillis() + ".jpg");
        Uri destination = Uri.fromFile(cropImageFile);
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        // UCrop takes one gesture setting for each of its three tabs, given here in tab order.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
        options.setShowCropFrame(true);
        options.setCropGridColor(util.color(this, R.color.grey));
        options.setToolbarColor(util.color(this, R.color.colorPrimary));
        options.setStatusBarColor(util.color(this, R.color.colorPrimary));
        UCrop.of(source, destination)
                .withAspectRatio(1, 1)
                .withOptions(options)
                .start(this);
    }
    /**
     * Shows the cropped picture in the edit panel and records its path for the next update.
     */
    private void handleCropResult(@NonNull Intent result) {
        if (result != null) {
            Uri resultUri = UCrop.getOutput(result);
            if (resultUri != null) {
                // This is the only place imagePath changes, so an update sends a new picture only
                // after a crop has returned an output Uri.
                imagePath = getRealPathFromURI(resultUri);
                // The background is cleared so that the cropped picture replaces whatever
                // placeholder the view had.
                image.setBackground(null);
                Glide.with(getApplicationContext()).
                        load(imagePath)
                        .into(image);
            }
        }
    }
    /**
     * Turns a Uri into a file path: when the resolver returns no cursor, for example for a file
     * Uri such as the crop destination, the Uri's own path is used; otherwise the DATA column of
     * the first row is read and the cursor is closed.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }
    /**
     * Only logs the crop error, so the preview and imagePath keep their previous values.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e("CROPERROR", "handleCropError: ", cropError);
        }
    }
    /**
     * Sends the form fields together with the id, token and device token from PrefHelper and the
     * cropped picture path as a multipart request; the reply comes back to onTaskCompleted under
     * UPDATE_CODE, and when offline only a toast is shown.
     */
    public void edit_profile(String email,String first_name,String last_name,String mobile,String vehicle_number) {
        try {
            if (util.isConnected(Profile.this)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("url", util.API.UPDATE_PROFILE);
                map.put("id", PrefHelper.getInstance().getId());
                map.put("token",PrefHelper.getInstance().getToken());
                map.put("email", email);
                map.put("first_name", first_name);
                map.put("last_name", last_name);
                map.put("mobile", mobile);
                map.put("vehicle_number", vehicle_number);
                map.put("picture", imagePath);
                map.put("device_token",PrefHelper.getInstance().getDeviceToken());
                new MultiPartRequester(Profile.this, map, util.API_CODE.UPDATE_CODE, Profile.this);
            } else {
                util.showToast(Profile.this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the picture chooser directly if storage write access is already granted; otherwise it
     * requests that access with code 200, and onRequestPermissionsResult continues the flow.
     */
    public void getImageFromLocal() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        } else {
            loadImage();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            boolean ok = false;
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                }
            }
            if (!ok) {
                new AlertDialog.Builder(Profile.this, R.style.AppTheme_Dialog)
                        .setMessage("Please allow the permissions required to attach the picture")
                        .setPositiveButton("ASK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getImageFromLocal();
                            }
                        })
                        .setNegativeButton("Don't ASK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            } else {
                loadImage();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        profileDetails();
    }
    /**
     * Requests the current profile for the cached id and token; the reply is handled in
     * onTaskCompleted under PROFILE_CODE.
     */
    public void profileDetails() {
        try {
            if (util.isConnected(Profile.this)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("url", util.API.PROFILE);
                map.put("id", PrefHelper.getInstance().getId());
                map.put("token",PrefHelper.getInstance().getToken());
                new HttpRequester(Profile.this, util.POST, map, util.API_CODE.PROFILE_CODE, Profile.this);
            } else {
                util.showToast(Profile.this, getString(R.string.nointernet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the cached picture in a full-screen dialog that the back icon closes.
     */
    public void fullimage() {
        final Dialog dialog = new Dialog(Profile.this, R.style.AppTheme_NoTitleBar_Main);
        dialog.setContentView(R.layout.layout_fullimage);
        ImageView image = dialog.findViewById(R.id.edit_image);
        Glide.with(getApplicationContext()).
                load(PrefHelper.getInstance().getPicture())
                .into(image);
        FrameLayout edit_back = dialog.findViewById(R.id.back_icon);
        edit_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public void onTaskCompleted(String result, int task) {
        switch (task) {
            case util.API_CODE.PROFILE_CODE:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.optString("success").equalsIgnoreCase("true")) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        PrefHelper.getInstance().setId(obj.optString("provider_id"));
                        PrefHelper.getInstance().setFirst_name(obj.optString("first_name"));
                        PrefHelper.getInstance().setLast_name(obj.optString("last_name"));
                        PrefHelper.getInstance().setEmail(obj.optString("email"));
                        PrefHelper.getInstance().setPicture(obj.optString("picture"));
                        PrefHelper.getInstance().setMobile(obj.optString("mobile"));
                        PrefHelper.getInstance().setVechicle_Numb(obj.optString("vehicle_number"));
                        // Of the on-screen fields, only the vehicle number is refreshed from the
                        // profile reply; the other texts keep the values set in onCreate.
                        vech_no.setText(PrefHelper.getInstance().getVechicleNumb());
                    } else {
                        util.errorHandling(getApplicationContext(),jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case util.API_CODE.UPDATE_CODE:
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.optString("success").equalsIgnoreCase("true")) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        PrefHelper.getInstance().setId(obj.optString("provider_id"));
                        PrefHelper.getInstance().setFirst_name(obj.optString("first_name"));
                        PrefHelper.getInstance().setLast_name(obj.optString("last_name"));
                        PrefHelper.getInstance().setEmail(obj.optString("email"));
                        PrefHelper.getInstance().setPicture(obj.optString("picture"));
                        PrefHelper.getInstance().setMobile(obj.optString("mobile"));
                        PrefHelper.getInstance().setVechicle_Numb(obj.optString("vehicle_number"));
                        Toast.makeText(this,"Updated Successfully",Toast.LENGTH_SHORT).show();
                        // recreate runs onCreate again, so both panels reload from the updated
                        // cache and the screen goes back to the panel it starts with.
                        recreate();
                    } else {
                        util.errorHandling(getApplicationContext(),jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
