/*
 * A profile editing screen that loads the signed-in user's profile from the server into a form,
 * lets the user pick new profile and cover images from the gallery, and saves everything after a
 * confirmation dialog. Saving is a chain: the text fields are posted first; on success the profile
 * photo is uploaded if one was picked, then the cover. The flags photoChanged, coverChanged and
 * photoHasChanged, together with photoProfileUrl, carry state between the gallery result, the
 * upload callbacks and the back press. The back press reports photoHasChanged and photoProfileUrl
 * to the caller through the result intent. Every network callback switches to the UI thread before
 * it touches views. A shared overlay is shown while a request runs and hidden when it answers.
 */
package com.ixlebex.idolinkz;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.ui.BaseIdolinkz;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseIdolinkz {
    private ImageView userImage, coverProfile;
    private EditText firstName, lastName, title, city, about;

    private RadioGroup genderRadioGroup;

    private Spinner relationShipSpinner;
    private ArrayList<String> relationshipOptions;

    private RelativeLayout loadingView;
    private View screenOverlay;
    private TextView loadingMessage;

    private View photoChangeBtn;
    private View coverChangeBtn;
    private UserSessionManager session;
    /**
     * Set when a new profile photo is picked in onActivityResult. It is cleared as soon as the
     * photo upload reaches onSuccess, whatever the server answered, so a rejected photo is not
     * sent again on the next save unless it is picked again.
     */
    private boolean photoChanged;
    /**
     * coverChanged is set when a cover is picked and is cleared only after a successful cover
     * upload. photoHasChanged becomes true only once a photo upload succeeds; it decides the
     * result code in onBackPressed.
     */
    private boolean coverChanged, photoHasChanged;
    /**
     * Starts empty. It takes the URL from the loaded profile, then the URL returned by a
     * successful photo upload, and is handed back to the caller as photo_url.
     */
    private String photoProfileUrl;
    private Toolbar toolbar;

    // bound with ButterKnife
    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Returns the field filled in by ButterKnife.bind in init, so it is null if called before init
     * has run.
     */
    @Override
    public Toolbar getToolbar()
    {
        return mToolbar;
    }

    /**
     * Request codes passed to the gallery picker. onActivityResult uses them to tell which image
     * view the picked image belongs to.
     */
    private static final int GET_IMAGE_PHOTO = 10;
    private static final int GET_IMAGE_COVER = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_redesign);
        init();
    }

    /**
     * Order matters here. The session must exist before loadUserData reads the user id. Every view
     * its callback writes to is looked up before that call, and the layout was already set in
     * onCreate.
     */
    private void init() {

        session = new UserSessionManager(getApplicationContext());
        photoChanged = false;
        coverChanged = false;
        photoHasChanged = false;
        photoProfileUrl = "";


        // Must run before setSupportActionBar, because mToolbar stays null until it is bound.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        setTitle("Edit Profile");

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        // The overlay starts hidden; loadUserData shows it again at the end of init.
        loadingView.setVisibility(View.GONE);
        screenOverlay = findViewById(R.id.screenOverlay);
        screenOverlay.setVisibility(View.GONE);
        loadingMessage = (TextView) findViewById(R.id.loadingMessage);

        userImage = (ImageView) findViewById(R.id.userImage);
        coverProfile = (ImageView) findViewById(R.id.coverImage);

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back to onActivityResult under GET_IMAGE_PHOTO.
                Helper.openGalleryFromActivity(EditProfileActivity.this,GET_IMAGE_PHOTO);
            }
        });

        coverProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker as the profile photo, but tagged GET_IMAGE_COVER so the result lands
                // in the cover image.
                Helper.openGalleryFromActivity(EditProfileActivity.this,GET_IMAGE_COVER) ;
            }
        });

        firstName = (EditText) findViewById(R.id.editFirstName);
        lastName = (EditText) findViewById(R.id.editLastName);
        title = (EditText) findViewById(R.id.editTitle);

        genderRadioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
        relationShipSpinner = (Spinner) findViewById(R.id.spinnerRelationShip);

        // The order of these entries matters. loadUserData selects the spinner entry by its index
        // in this list, and updateAccount sends the selected text in lowercase, e.g. "Married"
        // becomes "married".
        relationshipOptions = new ArrayList<String>();
        relationshipOptions.add("Single");
        relationshipOptions.add("Married");

        ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, relationshipOptions);
        relationShipSpinner.setAdapter(relationshipAdapter);

        city = (EditText) findViewById(R.id.editCity);
        about = (EditText) findViewById(R.id.editAbout);

        ImageView btnSaveData = (ImageView) findViewById(R.id.btnSaving);
        btnSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the positive button starts updateAccount. The negative button has a null
                // listener, so it just closes the dialog.
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle("Update Profile")
                        .setMessage("Do you really want to save your profile data?\nAll message will be erased")
                        .setIcon(0)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                updateAccount();
                            }})
                        .setNegativeButton(android.R.string.no, null).show();


            }
        });

        // Called last because its success callback writes into the views looked up above.
        loadUserData();

    }

    /**
     * Shows the overlay and fetches the profile for the session's user id. On success it refreshes
     * the stored session values and fills the form. On failure it hides the overlay and shows the
     * callback's message. Both paths run on the UI thread.
     */
    private void loadUserData() {
        showOverlay(true, "Loading...");
        session.fetchData(
                session.getUserAsModel().getId(),
                EditProfileActivity.this,
                new UserSessionManager.FetchDataCallback() {
                    public void onSuccess(final UserModel userData) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The session copy is only overwritten with non-null values, and
                                // gender and cover only when they are non-empty.
                                if (userData.getImageUrl() != null) {
                                    session.updateUserImageProfile(userData.getImageUrl());
                                }

                                if (userData.getNickname() != null) {
                                    session.updateNickName(userData.getNickname());
                                }

                                if (userData.getGender() != null && userData.getGender().length() > 0) {
                                    session.updateGender(userData.getGender());
                                }
                                if (userData.getCoverUrl() != null && userData.getCoverUrl().length() > 0) {
                                    session.updateUserCoverImage(userData.getCoverUrl());
                                }
                                showOverlay(false, "");
                                // Both images are loaded even when their URLs are null or empty;
                                // Helper.loadImageFromUrl receives whatever the server sent.
                                Helper.loadImageFromUrl(userImage, userData.getImageUrl());
                                Helper.loadImageFromUrl(coverProfile, userData.getCoverUrl());

                                // Taken as is, even if null, and returned on back press unless a
                                // later photo upload replaces it.
                                photoProfileUrl = userData.getImageUrl();

                                // A null gender is turned into "" because a switch on a null
                                // String throws NullPointerException. Matching is case-sensitive,
                                // so only exactly "female" checks radioF; "", "Male" or any other
                                // value checks radioM.
                                switch (userData.getGender() != null ? userData.getGender() : "") {
                                    case "male":
                                        genderRadioGroup.check(R.id.radioM);
                                        break;
                                    case "female":
                                        genderRadioGroup.check(R.id.radioF);
                                        break;
                                    default:
                                        genderRadioGroup.check(R.id.radioM);
                                        break;
                                }

                                // Compares case-insensitively, so a stored "married" selects index
                                // 1. If nothing matches, including a null relationship
                                // (equalsIgnoreCase(null) is false), the spinner keeps its current
                                // selection.
                                for (int index = 0; index < relationshipOptions.size(); index++) {
                                    if (relationshipOptions.get(index).equalsIgnoreCase(userData.getRelationShip())) {
                                        relationShipSpinner.setSelection(index);
                                        break;
                                    }
                                }

                                firstName.setText(userData.getFirstName());
                                lastName.setText(userData.getLastName());

                                city.setText(userData.getCity());

                                // The title field shows the nickname, and its text is later sent
                                // as user_edit[title].
                                title.setText(userData.getNickname());
                                about.setText(userData.getAbout());

                            }
                        });
                    }

                    public void onFailed(String message) {
                        // Copied into a final local so the anonymous Runnable below can capture
                        // it.
                        final String infoMessage = message;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, infoMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Posts the form fields with the session's id and token. If the JSON reply has status true,
     * the chain continues: photo upload if one was picked (which then uploads the cover itself),
     * otherwise cover upload if one was picked, otherwise a success toast. If status is false, the
     * server's message is shown. A reply that isn't valid JSON is only printed.
     */
    private void updateAccount() {
        showOverlay(true, "Updating Profile...");
        Connection conn = new Connection(EditProfileActivity.this,
                new ConnectionInterface() {



                    @Override
                    public void callBackOnSuccess(Object result, int status) {
                        final String jsonString = ((String) result);
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The overlay is hidden before parsing, so a JSONException
                                    // still leaves the screen usable.
                                    showOverlay(false, "");
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) { // kalau success upload photo dan cover terlebih dahulu.
                                        // The photo goes first, and uploadPhoto starts the cover
                                        // upload itself on success. That way the cover is uploaded
                                        // only once, in either branch.
                                        if (photoChanged) {
                                            uploadPhoto();
                                        } else {
                                            if (coverChanged) {
                                                uploadCover();
                                            }
                                            else
                                            {
                                                Toast.makeText(EditProfileActivity.this, "profile updated successfully", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        String message = jsonObj.getString("message");
                                        Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFailed(Object result, int status) {
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, "Failed on update profile", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object result, int status) {


                    }

                    @Override
                    public void callBackOnConnect(Object result, int status) {

                    }

                    @Override
                    public void callBackBegin(Object result, int status) {

                    }

                    @Override
                    public void showPopUpMessage(String title,
                                                 String message,
                                                 View.OnClickListener listenerOk) {

                    }
                },
                Helper.baseUrl + Helper.urlEditAccount,
                false,
                0,
                "Update profile...");

        // user_id and token come from the stored session. The form values go under user_edit[...]
        // keys.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("token", session.getUserAsModel().getToken());
        params.put("user_edit[firstname]", firstName.getText().toString());
        params.put("user_edit[lastname]", lastName.getText().toString());
        params.put("user_edit[title]", title.getText().toString());
        // Any checked id other than radioM sends "female", including -1 when no button is checked
        // (for example when the profile load failed).
        params.put("user_edit[gender]", (genderRadioGroup.getCheckedRadioButtonId() == R.id.radioM ? "male" : "female"));
        // The list always holds two entries, so there is always a selected item to lowercase.
        params.put("user_edit[relationship]", relationShipSpinner.getSelectedItem().toString().toLowerCase());
        params.put("user_edit[city]", city.getText().toString());
        params.put("user_edit[about]", about.getText().toString());

        // Asynchronous. This method returns at once, and the overlay stays up until one of the
        // callbacks above hides it.
        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);

    }

    /**
     * Posts the session's id and token to the deactivation URL. If the reply has status true, the
     * user is logged out through the session; otherwise the server's message is shown. The overlay
     * is hidden before the reply is parsed.
     */
    private void deactivateAccount() {
        showOverlay(true, "Deactivating Account...");
        Connection conn = new Connection(EditProfileActivity.this,
                new ConnectionInterface() {



                    @Override
                    public void callBackOnSuccess(Object result, int status) {
                        final String jsonString = ((String) result);
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showOverlay(false, "");
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {
                                        session.logoutUser();
                                    } else {
                                        String message = jsonObj.getString("message");
                                        Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFailed(Object result, int status) {
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, "Failed on deactivating account", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object result, int status) {


                    }

                    @Override
                    public void callBackOnConnect(Object result, int status) {

                    }

                    @Override
                    public void callBackBegin(Object result, int status) {

                    }

                    @Override
                    public void showPopUpMessage(String title,
                                                 String message,
                                                 View.OnClickListener listenerOk) {

                    }
                },
                Helper.baseUrl + Helper.urlDeactivate,
                false,
                0,
                "Deactivating account...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("token", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);

    }

    /**
     * Signs out on the server using USERNAME and TOKEN keys, unlike the lowercase keys of the
     * other requests. On status true it clears the session and cancels every notification this app
     * is still showing.
     */
    private void logoutAccount() {
        showOverlay(true, "Signing out...");
        Connection conn = new Connection(EditProfileActivity.this,
                new ConnectionInterface() {



                    @Override
                    public void callBackOnSuccess(Object result, int status) {
                        final String jsonString = ((String) result);
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showOverlay(false, "");
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {
                                        session.logoutUser();
                                        NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                        nMgr.cancelAll();

                                    } else {
                                        String message = jsonObj.getString("message");
                                        Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFailed(Object result, int status) {
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, "Failed on logout account", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object result, int status) {


                    }

                    @Override
                    public void callBackOnConnect(Object result, int status) {

                    }

                    @Override
                    public void callBackBegin(Object result, int status) {

                    }

                    @Override
                    public void showPopUpMessage(String title,
                                                 String message,
                                                 View.OnClickListener listenerOk) {

                    }
                },
                Helper.baseUrl + Helper.urlLogout,
                false,
                0,
                "Signing out...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("USERNAME", session.getUserAsModel().getUsername());
        params.put("TOKEN", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);

    }

    /**
     * Uploads the bitmap currently shown in userImage. The cast requires a BitmapDrawable, which
     * onActivityResult provides through setImageBitmap. The file name combines timestamp, user id
     * and username: seconds 1000, id 7 and username u give "1000_7_u_photo.png".
     */
    private void uploadPhoto() {
        // method upload photo..
        Bitmap image = ((BitmapDrawable)(userImage.getDrawable())).getBitmap();
        // Whole seconds, not milliseconds: 1234567 ms becomes 1234.
        Long tsLong = System.currentTimeMillis() / 1000L;
        String timestamp = tsLong.toString();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("token", session.getUserAsModel().getToken());
        Helper.uploadImage(image, timestamp+"_"+session.getUserAsModel().getId()+"_"+session.getUserAsModel().getUsername()+"_photo.png", "profilefiles[]", "PpUpload", params, new Helper.UploadImageCallback() {
            @Override
            public void onSuccess(final String result) {
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false, "");
                        // Cleared before the reply is parsed, so even a rejected upload stops this
                        // photo from being resent.
                        photoChanged = false;
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            boolean success = jsonObj.getBoolean("success");
                            String pesan =jsonObj.getString("message");
                            if (success) {
                                photoHasChanged = true;
                                JSONObject fileData = jsonObj.getJSONObject("files");
                                // Replaces the URL loaded earlier; onBackPressed hands it back to
                                // the caller.
                                photoProfileUrl = fileData.getString("url"); // new url untuk result.
                                // Continues the save chain. The cover is uploaded only after the
                                // photo succeeded, and only if one was picked.
                                if (coverChanged) { // in case cover changed.
                                    uploadCover();
                                }
                                else
                                {
                                    Toast.makeText(EditProfileActivity.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(EditProfileActivity.this, "Failed to upload profile image: "+pesan, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(EditProfileActivity.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onFailed(String result,final String message) {
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false, "");
                        Toast.makeText(EditProfileActivity.this, (message.length() != 0) ? message : "Profile updated successfully" , Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void preExecute() {
                // Runs before the upload starts, so the overlay covers the screen for the whole
                // transfer.
                showOverlay(true, "Uploading profile image...");
            }
        });
    }

    /**
     * Mirrors uploadPhoto with a "_cover.png" name, the coverfiles[] field and its own tag. It
     * ends the save chain, so every outcome hides the overlay.
     */
    private void uploadCover() {

        Bitmap image = ((BitmapDrawable)coverProfile.getDrawable()).getBitmap();
        Long tsLong = System.currentTimeMillis() / 1000L;
        String timestamp = tsLong.toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("token", session.getUserAsModel().getToken());

        Helper.uploadImage(image, timestamp+"_"+session.getUserAsModel().getId()+"_"+session.getUserAsModel().getUsername()+"_cover.png", "coverfiles[]", "CoverPictureUpload", params, new Helper.UploadImageCallback() {
            @Override
            public void onSuccess(final String result) {
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            boolean success = jsonObj.getBoolean("success");
                            if (success) {
                                // The flag is only cleared on success, so a failed cover stays
                                // pending for the next save.
                                coverChanged = false;
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                showOverlay(false, "");
                                Toast.makeText(EditProfileActivity.this, "Failed to upload cover image", Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            showOverlay(false, "");
                            Toast.makeText(EditProfileActivity.this, "Failed to upload cover image", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void onFailed(String result,final String message) {
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false, "");
                        Toast.makeText(EditProfileActivity.this, (message.length() != 0) ? message : "Failed to upload cover image" , Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void preExecute() {
                showOverlay(true, "Uploading cover image...");
            }
        });

    }

    /**
     * Overlay and loading panel always switch together. The message is set even when hiding, and
     * callers pass "" then.
     */
    private void showOverlay(boolean show, String message) {
        int visibility = show ? View.VISIBLE : View.GONE;
        screenOverlay.setVisibility(visibility);
        loadingView.setVisibility(visibility);
        loadingMessage.setText(message);
    }

    /**
     * Both branches use data.getData() whenever the result is RESULT_OK. Each flag is set only if
     * Helper.getBitmapFromUri returned a bitmap, so a failed decode leaves the old image and flag
     * unchanged. The cover bitmap is shown as decoded. The profile photo is first re-encoded and
     * then resized.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_IMAGE_COVER && resultCode == RESULT_OK) {


            Uri selectedImageUri = data.getData();
            Bitmap imageBitmap = Helper.getBitmapFromUri(this, selectedImageUri);

            if (imageBitmap != null) {
                coverProfile.setImageBitmap(imageBitmap);
                coverChanged = true;
            }
        } else if (requestCode == GET_IMAGE_PHOTO && resultCode == RESULT_OK) {

            Uri selectedImageUri = data.getData();
            Bitmap imageBitmap = Helper.getBitmapFromUri(this, selectedImageUri);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (imageBitmap != null) {
                // Re-encodes as JPEG at quality 60 and decodes it again, so the shown photo
                // carries the lossy compression.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
                byte[] byteArray = bytes.toByteArray();
                Bitmap output = BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);

                long imageSizeInByteLong = Bitmap.createScaledBitmap(output, 500, 500, false).getByteCount();
                // Scales to a fixed 500x500 with filtering off and no regard for aspect ratio: a
                // 1000x500 image becomes 500x500, squashed horizontally.
                Bitmap resized = Bitmap.createScaledBitmap(output, 500, 500, false);

                userImage.setImageBitmap(resized);
                photoChanged = true;
            }
        }
    }

    /**
     * Both extras are always set. The result code is RESULT_OK only when a photo upload succeeded,
     * otherwise RESULT_CANCELED; photo_url then holds the URL loaded with the profile.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("photo_changed", photoHasChanged);
        returnIntent.putExtra("photo_url", photoProfileUrl);

        if (photoHasChanged) {
            setResult(RESULT_OK,returnIntent);
        }
        else {
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
