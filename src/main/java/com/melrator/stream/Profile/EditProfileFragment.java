/*
 * Shows the signed-in user's profile in an editable form, filled from the user stored in
 * AppPreferences, and sends edits or a new profile photo to the user API. The save menu action
 * builds a fresh User from the five text fields and passes it with the stored user to mergeUsers;
 * UpdateProfileCallback then saves the returned user or shows the error. Tapping the photo area
 * starts an image pick whose result returns through onActivityResult, goes to a square crop, is
 * rotated by its EXIF tag, written as PNG to the cache and uploaded, and UploadPhotoCallback then
 * refreshes the cached picture URL and the image view.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Camera.CameraUtils;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.UploadPhotoResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class EditProfileFragment extends TrackingFragment
{

    /**
     * Host activity cast in onAttach. onCreateView, the dialogs, the toasts and both callbacks
     * read it, so attachment has to happen before the view is built.
     */
    private AppCompatActivity activity;
    private AppCompatEditText usernameField;
    private AppCompatEditText fullNameField;
    private AppCompatEditText emailField;
    private AppCompatEditText bioField;
    private AppCompatEditText locationField;
    private ImageView profileImage;

    /**
     * Stored user read in onCreateView. It fills the form, picks which password button is shown,
     * is the second argument to mergeUsers and the owner passed to uploadAvatar. A successful
     * upload writes the new picture URL into it.
     */
    private User user;
    /**
     * Picture URL from the last successful upload, kept without the random query suffix that is
     * added for display.
     */
    private String profilePicUrl;

    private ProgressDialog loadingDialog;
    /**
     * Replaced by a new dialog each time a save or upload starts, so the callback for that request
     * hides the dialog that request showed.
     */
    private ProgressDialog savingDialog;
    private Button deleteAccountButton;
    private LinearLayout profilePhotoArea;
    private RelativeLayout addPasswordArea;
    private Button changePasswordButton;
    private Button addPasswordButton;

    /**
     * Creates the fragment with an empty argument bundle; nothing is read back from it.
     */
    public static EditProfileFragment newInstance()
    {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public EditProfileFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.activity_edit_profile,
                                         container, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);

        // When the layout has a toolbar it becomes the action bar, and its up arrow is labelled
        // "Cancel"; pressing it arrives as android.R.id.home in onOptionsItemSelected, which calls
        // onBackPressed and so leaves without saving.
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Cancel");
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(FormatUtils.dpToPx(4.0F, activity));
        }

        // Needed for onCreateOptionsMenu to run, which is what adds the save action.
        setHasOptionsMenu(true);

        Context context = inflater.getContext();

        loadingDialog = DialogHelper.createProgressDialog(context,
                                                          "Getting profile data...");
        loadingDialog.setCanceledOnTouchOutside(false);
        savingDialog = DialogHelper.createProgressDialog(context,
                                                         "Saving profile data");
        savingDialog.setCanceledOnTouchOutside(false);

        // The form is filled from the locally stored user, not from a network request.
        user = AppPreferences.getUser();

        usernameField = (AppCompatEditText)rootView.findViewById(R.id.value_username);
        fullNameField = (AppCompatEditText)rootView.findViewById(R.id.value_fullname);
        emailField = (AppCompatEditText)rootView.findViewById(R.id.value_email);
        bioField = (AppCompatEditText)rootView.findViewById(R.id.value_bio);
        locationField = (AppCompatEditText)rootView.findViewById(R.id.value_location);
        profileImage = (ImageView)rootView.findViewById(R.id.profile_pic);
        profilePhotoArea = (LinearLayout)rootView.findViewById(R.id.profile_photo_area);
        deleteAccountButton = (Button)rootView.findViewById(R.id.delete_account);

        deleteAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DeleteAccountDialogFragment dialogFragment = DeleteAccountDialogFragment
                        .newInstance();
                dialogFragment.show(activity.getSupportFragmentManager(),
                                 "DeleteAccountDialogFragment");
            }
        });

        profilePhotoArea.setOnClickListener(new PhotoPickClickListener());
        addPasswordArea = (RelativeLayout)rootView.findViewById(R.id.add_password);

        changePasswordButton = (Button)rootView.findViewById(R.id.label_change_password);
        addPasswordButton = (Button)rootView.findViewById(R.id.label_password);

        usernameField.setText(user.getUsername());
        fullNameField.setText(user.getDisplayName());
        emailField.setText(user.getEmail());
        // A null bio shows as empty; newlines are removed, so "Hi\nthere" is shown as "Hithere".
        String bio = "";

        if (user.getAboutMe() != null) {
            bio = user.getAboutMe().replaceAll("\n", "");
        }

        bioField.setText(bio);
        locationField.setText(user.getLocation());

        // getHasPassword returns a Boolean, so null is checked first; null and false both go to
        // the add-password branch. Both branches show the same area but reveal a different button.
        if (user.getHasPassword() != null && user.getHasPassword()) {
            addPasswordArea.setVisibility(View.VISIBLE);
            changePasswordButton.setVisibility(View.VISIBLE);

            changePasswordButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    // The password screen is added over this one in R.id.container and put on the
                    // back stack, so pressing back returns to this form.
                    transaction.add(R.id.container, changePasswordFragment);
                    transaction.addToBackStack("ChangePasswordFragment");
                    transaction.commit();
                }
            });
        } else {
            addPasswordArea.setVisibility(View.VISIBLE);
            addPasswordButton.setVisibility(View.VISIBLE);

            addPasswordButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AddPasswordFragment addPasswordFragment = new AddPasswordFragment();
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.add(R.id.container, addPasswordFragment);
                    transaction.addToBackStack("AddPasswordFragment");
                    transaction.commit();
                }
            });
        }

        // The display URL is seeded from the user only when none is cached yet; after an upload it
        // holds the suffixed URL set by UploadPhotoCallback, which this load then reuses.
        if (AppPreferences.getLoggedInProfilePic() == null) {
            AppPreferences.setLoggedInProfilePic(user.getProfilePicUrl());
        }

        // Loads asynchronously, shows the default icon until the image arrives, and cuts the
        // result to a circle.
        Picasso.with(context)
                .load(AppPreferences.getLoggedInProfilePic())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(profileImage);

        return rootView;
    }

    /**
     * Hides the soft keyboard only when some view has focus, since the window token is taken from
     * the focused view.
     */
    private void hideKeyboard()
    {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow()
                                                               .getCurrentFocus()
                                                               .getWindowToken(),
                                                       0);
        }
    }

    /**
     * Builds a new User holding only the five editable text fields, with every other field left
     * unset; that is why mergeUsers also receives the stored user.
     */
    private User buildUserFromForm()
    {
        User user = new User();
        user.setUsername(usernameField.getText().toString());
        user.setDisplayName(fullNameField.getText().toString());
        user.setEmail(emailField.getText().toString());
        user.setAboutMe(bioField.getText().toString());
        user.setLocation(locationField.getText().toString());

        return user;
    }

    /**
     * Called only after a successful upload: closes the saving dialog and warns that the new
     * picture may show up with a delay.
     */
    protected void showUploadSuccess()
    {
        DialogHelper.hideProgressDialog(savingDialog);
        Toast.makeText(activity,
                       "Photo uploaded successfully. It may take a few minutes to " +
                               "appear",
                       Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        Log.v("Request Code", "" + requestCode);
        switch (requestCode) {
            // Image picked
            case 9162:
                if (resultCode == Activity.RESULT_OK) {
                    // Beginning crop
                    Uri outputUri = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
                    Uri selectedImage = result.getData();

                    // Square 1:1 crop of at most 256 by 256 pixels; passing this fragment and 6709
                    // routes the crop result back into this method's second case.
                    com.soundcloud.android.crop.Crop.of(selectedImage, outputUri)
                            .asSquare()
                            .withMaxSize(256, 256)
                            .withAspect(1, 1)
                            .start((Context)activity, (Fragment)this, 6709);
                }
                break;
            // Image cropped
            case 6709:
                if (resultCode == Activity.RESULT_OK) {
                    // Handling what we have after cropping (completed)
                    Uri croppedUri = com.soundcloud.android.crop.Crop.getOutput(result);

                    Bitmap bitmap = null;

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(),
                                                                   croppedUri);

                        // The EXIF orientation of the cropped file is turned into degrees; a
                        // missing tag reads as ORIENTATION_NORMAL, and when the angle is 0 the
                        // decoded bitmap is used unchanged.
                        ExifInterface exifReader = new ExifInterface(croppedUri.getPath());
                        int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                                     ExifInterface.ORIENTATION_NORMAL);
                        int rotationAmount = CameraUtils.exifOrientationToDegrees(orientation);

                        Bitmap rotatedBitmap = bitmap;

                        if (rotationAmount != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationAmount);
                            // Draws a rotated copy of the whole bitmap; a 90 or 270 degree turn
                            // swaps width and height, and the last argument asks for filtered
                            // resampling.
                            rotatedBitmap = Bitmap.createBitmap(bitmap,
                                                                0,
                                                                0,
                                                                bitmap.getWidth(),
                                                                bitmap.getHeight(),
                                                                matrix,
                                                                true);
                        }

                        // The upload file is the fixed cache file "profile_pic", replaced on each
                        // upload.
                        File photoFile = new File(activity.getCacheDir(),
                                                  "profile_pic");

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 0 does not lower image quality.
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                        byte[] bitmapdata = bos.toByteArray();

                        // Write errors are logged and rethrown, so they reach the outer catch,
                        // which shows "Image cropping failed" and skips the upload.
                        try {
                            FileOutputStream fos = new FileOutputStream(photoFile);
                            try {
                                fos.write(bitmapdata);
                            } finally {
                                fos.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }

                        // Both bitmaps are released once their bytes are in the file, since only
                        // the file is used from here on. With no rotation both names point to the
                        // same bitmap.
                        if (rotatedBitmap != null) { rotatedBitmap.recycle(); }
                        if (bitmap != null) { bitmap.recycle(); }

                        try {
                            try {
                                // A failure to create or show the dialog is ignored so the upload
                                // still starts.
                                savingDialog = DialogHelper.createProgressDialog(activity,
                                                                                 "Saving profile data");
                                savingDialog.setCanceledOnTouchOutside(false);
                                savingDialog.show();
                            } catch (Exception ignore) {
                            }

                            UserApi userService = new UserApiImpl();
                            // The outcome arrives through UploadPhotoCallback; an ApiException
                            // thrown while starting the request instead closes the dialog and
                            // shows an error dialog here.
                            userService.uploadAvatar(user,
                                                     photoFile,
                                                     activity,
                                                     new UploadPhotoCallback());
                        } catch (ApiException exception) {
                            DialogHelper.hideProgressDialog(savingDialog);
                            DialogHelper.createAlertDialog(activity,
                                                           "Error",
                                                           "An error occurring contacting stream-api.",
                                                           new DismissClickListener())
                                    .show();
                        }
                    } catch (Exception e) {
                        // Reached by any other failure in decoding, reading EXIF, rotating or
                        // writing the file.
                        Toast.makeText(activity, "Image cropping failed", Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == 404) {
                    // Cropping reported an error
                    Toast.makeText(activity,
                                   com.soundcloud.android.crop.Crop.getError(result).getMessage(),
                                   Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_edit_profile, menu);
        // The menu supplies the save action handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            // Save the profile details
            case R.id.edit_profile_action_save:
                // This local user holds the form values and hides the field; this.user below is
                // the stored user used as the merge base.
                User user = buildUserFromForm();
                try {
                    try {
                        // Same dialog pattern as the upload path: a fresh dialog per request, with
                        // a failure to show it ignored.
                        savingDialog = DialogHelper.createProgressDialog(activity,
                                                                         "Saving profile data");
                        savingDialog.setCanceledOnTouchOutside(false);
                        savingDialog.show();
                    } catch (Exception ignore) {
                    }

                    UserApi userService = new UserApiImpl();
                    userService.mergeUsers(user,
                                           this.user,
                                           activity,
                                           new UpdateProfileCallback());
                } catch (ApiException exception) {
                    DialogHelper.hideProgressDialog(savingDialog);
                    AlertDialog.Builder error = DialogHelper.createAlertDialog(activity,
                                                                   "Error",
                                                                   "An error occurring contacting stream-api.",
                                                                   new DismissClickListener());
                    error.show();
                }

                // The keyboard is hidden once the save was started or failed to start.
                hideKeyboard();
                return true;
            case android.R.id.home:
                activity.onBackPressed();
                return true;

            default:
                // Items not handled here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must be a AppCompatActivity; any other activity fails this cast when the fragment is
        // attached.
        this.activity = (AppCompatActivity)activity;
    }

    /**
     * Receives the upload result. castOrThrow either returns it as UploadPhotoResponse or throws
     * ApiException, in which case the dialog is closed, the message is logged and shown, and
     * nothing is updated.
     */
    private class UploadPhotoCallback
            implements ValueConsumer<ApiBase>
    {
        @Override
        public void accept(ApiBase result)
        {

            UploadPhotoResponse uploadPhotoResponse;

            try {
                uploadPhotoResponse = AuthResponseFactory
                        .castOrThrow(result,
                                     UploadPhotoResponse.class);
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(savingDialog);
                AlertDialog.Builder builder = DialogHelper
                        .createAlertDialog(activity,
                                           "Error",
                                           e.getMessage(),
                                           new DismissClickListener());
                builder.show();
                return;
            }

            // The new URL goes into preferences and into the stored user object.
            profilePicUrl = uploadPhotoResponse.getUser()
                    .getProfilePicUrl();
            AppPreferences.setProfilePicUrl(profilePicUrl);
            user.setProfilePicUrl(profilePicUrl);

            // A random number from 0 to 9999 is appended as a query string, for example url?4821,
            // so the displayed URL differs from the previous one and the image loader does not
            // reuse a copy cached under the old URL. The same number can come up again by chance.
            Random r = new Random();
            int randomNumber = r.nextInt(10000);
            AppPreferences.setLoggedInProfilePic(profilePicUrl + "?" + Integer
                    .toString(randomNumber));

            Picasso.with(activity)
                    .load(AppPreferences.getLoggedInProfilePic())
                    .placeholder(R.drawable.icon_profile_default)
                    .transform(new CircleTransform())
                    .into(profileImage);

            // Closes the saving dialog only after the new picture has been queued for display.
            showUploadSuccess();
        }
    }

    /**
     * Handles the result of mergeUsers. A UserUpdateResponse replaces the stored user, so the next
     * time the form opens it shows the saved values; an ApiException from castOrThrow is logged
     * and its message shown. The saving dialog is closed in both paths.
     */
    private class UpdateProfileCallback
            implements ValueConsumer<ApiBase>
    {
        @Override
        public void accept(ApiBase result)
        {
            UserUpdateResponse userUpdateResponse;

            try {
                userUpdateResponse = AuthResponseFactory
                        .castOrThrow(result,
                                     UserUpdateResponse.class);

                AppPreferences.saveUser(userUpdateResponse.getUser());
                DialogHelper.hideProgressDialog(savingDialog);
                Toast.makeText(activity, "User profile updated", Toast.LENGTH_SHORT).show();
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(savingDialog);
                AlertDialog.Builder builder = DialogHelper
                        .createAlertDialog(activity,
                                           "Error",
                                           e.getMessage(),
                                           new DismissClickListener());
                builder.show();
            }
        }
    }

    /**
     * Starts the pick with request code 9162, leading into onActivityResult. When the "always
     * finish activities" setting reads 1 (a missing value counts as 0), it shows a dialog saying
     * photo upload will not work instead of starting the pick.
     */
    class PhotoPickClickListener
            implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {

            if (Settings.System
                    .getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
                // If don't keep activities is turned on
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error Occurred");
                builder.setMessage("If \"Don't keep activities\" is turned on in the " +
                                  "developer options, photo uploading will not work.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                com.soundcloud.android.crop.Crop.pickImage(activity, EditProfileFragment.this, 9162);
            }
        }
    }
}
