/*
 * Keeps the signed-in user's session in a private SharedPreferences file and fetches other users'
 * profiles from a web API. The login overloads write the session fields and set the logged-in
 * flag, the update methods overwrite single fields, getUserDetails and getUserAsModel read them
 * back, and logoutUser blanks them, wipes local chat tables and opens LoginActivity. All writes go
 * through one Editor created in the constructor, so pending puts are written by whichever commit
 * or apply comes next. fetchData reads the stored id and token from the same file to authenticate
 * its request, so a login session should exist before it is called.
 */
package com.ixlebex.idolinkz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.DataSources;
import com.ixlebex.idolinkz.model.UserModel;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every instance opens the same named preferences file, so managers built from different contexts
 * read and write one shared stored session.
 */
public class UserSessionManager {

    /**
     * Base address that each Retrofit built by initializeRetrofit resolves API paths against.
     */
    private final String url = "https://beta.fanlink.example";

    /**
     * Starts an asynchronous profile request for userID and reports a UserModel or an error text
     * through callback. The method returns before either outcome is delivered.
     */
    public void fetchData(String userID, final Activity context, final FetchDataCallback callback) {
        // A fresh Retrofit is built on every call and stored in the retrofit field, replacing any
        // earlier one.
        initializeRetrofit();
        APIService sendService = retrofit.create(APIService.class);
        // The stored id and token go along as credentials. Both read as null if no session was
        // ever written, and as empty strings after logoutUser.
        Call<ResponseBody> profileResults = sendService.getUserProfile(userID, pref.getString(KEY_ID, null), pref.getString(KEY_USER_TOKEN, null));

        profileResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // string() reads the whole body in one pass. An IOException here is caught
                    // below.
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    // The expected envelope is a boolean status, a string message and, on success,
                    // a data object. A missing status or message throws JSONException, which takes
                    // the data-integrity path.
                    boolean success = jsonObj.getBoolean("status");
                    String message = jsonObj.getString("message");
                    if (success) {
                        Profile currentProfile = new Profile();
                        // getJSONObject throws if data is absent or is not an object, which also
                        // leads to the data-integrity error.
                        JSONObject data = jsonObj.getJSONObject("data");

                        currentProfile.userId = Helper.getStringFromJSON(data, "user_id");
                        currentProfile.profilePicture = Helper.getStringFromJSON(data, "profile_picture");
                        currentProfile.coverPicture = Helper.getStringFromJSON(data, "cover_picture");
                        currentProfile.firstName = Helper.getStringFromJSON(data, "firstname");
                        currentProfile.lastName = Helper.getStringFromJSON(data, "lastname");
                        currentProfile.title = Helper.getStringFromJSON(data, "title");
                        currentProfile.relationship = Helper.getStringFromJSON(data, "relationship");
                        currentProfile.gender = Helper.getStringFromJSON(data, "gender");
                        currentProfile.street = Helper.getStringFromJSON(data, "street");
                        currentProfile.zip = Helper.getStringFromJSON(data, "zip");
                        currentProfile.city = Helper.getStringFromJSON(data, "city");
                        currentProfile.country = Helper.getStringFromJSON(data, "country");
                        currentProfile.state = Helper.getStringFromJSON(data, "state");
                        // Only an integer value of exactly 1 hides the year. For example, 1 gives
                        // true, while 0 or 2 give false.
                        currentProfile.hideBirthYear = Helper.getIntegerFromJSON(data, "birthday_hide_year") == 1;
                        currentProfile.birthday = Helper.getStringFromJSON(data, "birthday");
                        currentProfile.about = Helper.getStringFromJSON(data, "about");
                        currentProfile.phonePrivate = Helper.getStringFromJSON(data, "phone_private");
                        currentProfile.phoneWork = Helper.getStringFromJSON(data, "phone_work");
                        currentProfile.mobile = Helper.getStringFromJSON(data, "mobile");
                        currentProfile.fax = Helper.getStringFromJSON(data, "fax");
                        currentProfile.imSkype = Helper.getStringFromJSON(data, "im_skype");
                        currentProfile.imMsn = Helper.getStringFromJSON(data, "im_msn");
                        currentProfile.imIcq = Helper.getStringFromJSON(data, "im_icq");
                        currentProfile.friendStatus = Helper.getStringFromJSON(data, "friend_status");
                        currentProfile.guid = Helper.getStringFromJSON(data, "guid");

                        // Only part of the parsed profile reaches the caller. Address, phone,
                        // messenger and birthday fields stay in the local Profile and are dropped,
                        // and the nickname comes from the title field.
                        UserModel userData = new UserModel();
                        userData.setId(currentProfile.userId);
                        userData.setImageUrl(currentProfile.profilePicture);
                        userData.setCoverUrl(currentProfile.coverPicture);
                        userData.setFirstName(currentProfile.firstName);
                        userData.setLastName(currentProfile.lastName);
                        userData.setRelationShip(currentProfile.relationship);
                        userData.setNickname(currentProfile.title);
                        userData.setAbout(currentProfile.about);
                        userData.setGender(currentProfile.gender);
                        userData.setCity(currentProfile.city);
                        userData.setFriendStatus(currentProfile.friendStatus);
                        userData.setGuid(currentProfile.guid);

                        // A null callback is allowed, in which case the result is discarded.
                        if (callback != null) {
                            callback.onSuccess(userData);
                        }
                    } else {
                        if (callback != null) {
                            // When status is false, the server's message is passed to the caller
                            // unchanged.
                            callback.onFailed(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // context must still be usable when the response arrives, because the
                        // error text is loaded from its resources.
                        callback.onFailed(context.getResources().getString(R.string.error_data_integrity));
                    }
                } catch (IOException e) {
                    // If the body cannot be read, only the stack trace is printed; the callback
                    // gets neither onSuccess nor onFailed.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (callback != null) {
                    // On a transport-level failure the caller gets the generic connection error
                    // string, not the exception itself.
                    callback.onFailed(context.getResources().getString(R.string.error_connect));
                }
            }
        });
    }

    /**
     * Receives the outcome of fetchData. One method is called per request, except when the
     * response body cannot be read.
     */
    public interface FetchDataCallback {
        public void onSuccess(UserModel user);

        public void onFailed(String errorMsg);
    }

    private void initializeRetrofit() {
        // Responses are declared as ResponseBody, so the body reaches fetchData as raw text. It is
        // then parsed by hand with org.json rather than by the Gson converter.
        retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build();
    }

    /**
     * Holds the fields parsed from one profile response only during the success callback. It is
     * never stored or returned.
     */
    private class Profile {
        private String userId; // userID
        private String guid; // GUID

        private String coverPicture; // PROFILE COVER IMAGE
        private String profilePicture; // PROFILE IMAGE
        private String firstName;
        private String lastName;
        private String relationship;

        private String title; // Nickname
        private String gender; // Gender
        private String birthday;
        private boolean hideBirthYear;
        private String imSkype; // Skype
        private String imMsn; // Msn
        private String imIcq; // ICQ
        private String about; // AboutMe

        private String street;
        private String city; // City / Town
        private String zip;
        private String country; // Country
        private String state;

        private String phonePrivate;
        private String phoneWork;
        private String mobile;
        private String fax;
        private String friendStatus;
    }

    /**
     * These keys name the stored session values. The same strings are also the map keys returned
     * by getUserDetails, so renaming one changes both the stored file and what callers look up.
     */
    public static final String KEY_USER_TOKEN = "token";
    public static final String KEY_ID = "id";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_ABOUT = "about";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_IMAGE_PROFILE = "image_profile";
    public static final String KEY_COVER_IMAGE = "cover_image";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_URL = "url";
    public static final String KEY_CITY = "city";
    public static final String KEY_VIP = "vip";
    public static final String KEY_RANK = "rank";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_POINT = "point";
    public static final String KEY_GROUP = "group";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_IDOL_LIST = "idol_list";
    public static final String KEY_GUID = "guid"; // GUID

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "CRqKpyGjQg";

    // All Shared Preferences Keys
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";

    /**
     * Stored next to the login flag. It is reset to false on logout and read back with a false
     * default.
     */
    private static final String IS_SUPERADMIN = "IsSuperAdmin";

    /**
     * Set by initializeRetrofit on each fetchData call, and null until the first fetch.
     */
    Retrofit retrofit;

    // Constructor
    public UserSessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, 0); // 0 = PRIVATE MODE
        // One Editor is kept for the object's whole life. Every put below accumulates in it until
        // the next commit or apply writes them.
        editor = pref.edit();
    }

    /**
     * Create login session
     */
    public void createUserLoginSession(boolean isSuperAdmin, String id, String image_profile, String display_name, String username, String nickname, String about, String group_id, String gender, String url, String city, String vip, String rank, String level, String group, String avatar, String point) {
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGIN, true);

        // This overload stores no token, guid or idol list. Those keys keep whatever an earlier
        // login or update left, including the empty strings written by logoutUser.
        editor.putBoolean(IS_SUPERADMIN, isSuperAdmin);

        // Storing user details in pref
        editor.putString(KEY_ID, id);
        editor.putString(KEY_IMAGE_PROFILE, image_profile);
        editor.putString(KEY_DISPLAY_NAME, display_name);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_NICKNAME, nickname);
        editor.putString(KEY_ABOUT, about);
        editor.putString(KEY_GROUP_ID, group_id);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_URL, url);
        editor.putString(KEY_CITY, city);
        editor.putString(KEY_VIP, vip);
        editor.putString(KEY_RANK, rank);
        editor.putString(KEY_LEVEL, level);
        editor.putString(KEY_GROUP, group);
        editor.putString(KEY_AVATAR, avatar);
        editor.putString(KEY_POINT, point);

        // commit changes
        editor.commit();
    }

    /**
     * Unlike the string overload, this one also stores the token, guid and idol list, which
     * fetchData and getUserAsModel read back. The cover image is not written here.
     */
    public void createUserLoginSession(UserModel newUser) {
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGIN, true);

        editor.putBoolean(IS_SUPERADMIN, newUser.isSuperAdmin());

        // Storing user details in pref
        editor.putString(KEY_ID, newUser.getId());
        // The token saved here is the one fetchData sends with each profile request.
        editor.putString(KEY_USER_TOKEN, newUser.getToken());
        editor.putString(KEY_GUID, newUser.getGuid());
        editor.putString(KEY_IMAGE_PROFILE, newUser.getImageUrl());
        editor.putString(KEY_DISPLAY_NAME, newUser.getDisplayName());
        editor.putString(KEY_USERNAME, newUser.getUsername());
        editor.putString(KEY_NICKNAME, newUser.getNickname());
        editor.putString(KEY_ABOUT, newUser.getAbout());
        editor.putString(KEY_GROUP_ID, newUser.getGroupId());
        editor.putString(KEY_GENDER, newUser.getGender());
        editor.putString(KEY_URL, newUser.getUrl());
        editor.putString(KEY_CITY, newUser.getCity());
        editor.putString(KEY_VIP, newUser.getVip());
        editor.putString(KEY_RANK, newUser.getRank());
        editor.putString(KEY_LEVEL, newUser.getLevel());
        editor.putString(KEY_GROUP, newUser.getGroup());
        editor.putString(KEY_AVATAR, newUser.getAvatar());
        editor.putString(KEY_POINT, newUser.getPoint());
        editor.putString(KEY_IDOL_LIST, newUser.getIdolList());

        // commit changes
        editor.commit();
    }

    /**
     * Update user login session with the given profile details.
     */
    public void updateUserLoginSession(String id, String image_profile, String display_name, String username, String nickname, String about, String group_id, String gender, String url, String city, String vip, String rank, String level, String group, String avatar, String point) {

        // Storing user details in pref
        editor.putString(KEY_ID, id);
        // The login flag, admin flag, token, guid and idol list are left untouched. This refreshes
        // the details of an existing session without starting or ending one.
        editor.putString(KEY_IMAGE_PROFILE, image_profile);
        editor.putString(KEY_DISPLAY_NAME, display_name);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_NICKNAME, nickname);
        editor.putString(KEY_ABOUT, about);
        editor.putString(KEY_GROUP_ID, group_id);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_URL, url);
        editor.putString(KEY_CITY, city);
        editor.putString(KEY_VIP, vip);
        editor.putString(KEY_RANK, rank);
        editor.putString(KEY_LEVEL, level);
        editor.putString(KEY_GROUP, group);
        editor.putString(KEY_AVATAR, avatar);
        editor.putString(KEY_POINT, point);

        // commit changes
        editor.apply();
    }

    /**
     * The single-field updates use apply. The in-memory value changes at once for later reads
     * through pref, while the disk write happens in the background.
     */
    public void updateRank(String rank) {
        editor.putString(KEY_RANK, rank);
        // commit changes
        editor.apply();
    }

    /**
     * The avatar is kept under its own key, separate from the profile image that
     * updateUserImageProfile sets.
     */
    public void updateAvatar(String avatar) {
        editor.putString(KEY_AVATAR, avatar);
        // commit changes
        editor.apply();
    }

    public void updateLevel(String level) {
        editor.putString(KEY_LEVEL, level);
        // commit changes
        editor.apply();
    }

    public void updatePoint(String point) {
        editor.putString(KEY_POINT, point);
        // commit changes
        editor.apply();
    }

    /**
     * The idol list is read by getUserAsModel but is not included in getUserDetails.
     */
    public void updateIdolList(String idolList) {
        editor.putString(KEY_IDOL_LIST, idolList);
        // commit changes
        editor.apply();
    }

    public void updateUserImageProfile(String userImage) {
        editor.putString(KEY_IMAGE_PROFILE, userImage);
        // commit changes
        editor.apply();
    }

    public void updateUserCoverImage(String userImage) {
        // The cover image key is never set at login; logout clears it.
        editor.putString(KEY_COVER_IMAGE, userImage);
        // commit changes
        editor.apply();
    }

    public void updateGender(String gender) {
        editor.putString(KEY_GENDER, gender);
        // commit changes
        editor.apply();
    }

    public void updateNickName(String nickname) {
        editor.putString(KEY_NICKNAME, nickname);
        // commit changes
        editor.apply();
    }

    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     */
    public boolean hasNoUserData() {
        // A return of true means no session exists and LoginActivity has already been started, so
        // callers should stop their own setup.
        boolean returnVal = false;
        // Check login status
        if (!this.isUserLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required because _context may not be an Activity, and starting an
            // activity from a non-Activity context needs this flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Add new Flag to start new Activity
            _context.startActivity(i);

            returnVal = true;
        }
        return returnVal;
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // The literal string here matches IS_SUPERADMIN, and the value is "true" or "false",
        // defaulting to "false" when never stored.
        user.put("IsSuperAdmin", String.valueOf(pref.getBoolean(IS_SUPERADMIN, false)));

        // Keys that were never written map to null; after logoutUser they map to empty strings
        // instead. The guid and idol list are not included in this map.
        user.put(KEY_ID, pref.getString(KEY_ID, null));

        user.put(KEY_USER_TOKEN, pref.getString(KEY_USER_TOKEN, null));
        user.put(KEY_IMAGE_PROFILE, pref.getString(KEY_IMAGE_PROFILE, null));
        user.put(KEY_DISPLAY_NAME, pref.getString(KEY_DISPLAY_NAME, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_NICKNAME, pref.getString(KEY_NICKNAME, null));
        user.put(KEY_ABOUT, pref.getString(KEY_ABOUT, null));
        user.put(KEY_GROUP_ID, pref.getString(KEY_GROUP_ID, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_URL, pref.getString(KEY_URL, null));
        user.put(KEY_CITY, pref.getString(KEY_CITY, null));
        user.put(KEY_VIP, pref.getString(KEY_VIP, null));
        user.put(KEY_RANK, pref.getString(KEY_RANK, null));
        user.put(KEY_LEVEL, pref.getString(KEY_LEVEL, null));
        user.put(KEY_GROUP, pref.getString(KEY_GROUP, null));
        user.put(KEY_AVATAR, pref.getString(KEY_AVATAR, null));
        user.put(KEY_POINT, pref.getString(KEY_POINT, null));
        // The cover image appears here although neither login overload stores it. It is null until
        // updateUserCoverImage or logoutUser writes it.
        user.put(KEY_COVER_IMAGE, pref.getString(KEY_COVER_IMAGE, null));
        // return user
        return user;

    }

    public UserModel getUserAsModel() {
        UserModel user = new UserModel();

        // Builds a model from the same stored keys as getUserDetails, plus the guid and idol list.
        user.setIsSuperAdmin(pref.getBoolean(IS_SUPERADMIN, false));

        user.setId(pref.getString(KEY_ID, null));
        user.setToken(pref.getString(KEY_USER_TOKEN, null));
        user.setGuid(pref.getString(KEY_GUID, null));
        user.setImageUrl(pref.getString(KEY_IMAGE_PROFILE, null));
        user.setDisplayName(pref.getString(KEY_DISPLAY_NAME, null));
        user.setUsername(pref.getString(KEY_USERNAME, null));
        user.setNickname(pref.getString(KEY_NICKNAME, null));
        user.setAbout(pref.getString(KEY_ABOUT, null));
        user.setGroupId(pref.getString(KEY_GROUP_ID, null));
        user.setGender(pref.getString(KEY_GENDER, null));
        user.setUrl(pref.getString(KEY_URL, null));
        user.setCity(pref.getString(KEY_CITY, null));
        user.setVip(pref.getString(KEY_VIP, null));
        user.setRank(pref.getString(KEY_RANK, null));
        user.setLevel(pref.getString(KEY_LEVEL, null));
        user.setGroup(pref.getString(KEY_GROUP, null));
        user.setAvatar(pref.getString(KEY_AVATAR, null));
        user.setPoint(pref.getString(KEY_POINT, null));
        user.setIdolList(pref.getString(KEY_IDOL_LIST, null));
        // The cover URL defaults to an empty string, whereas every other field here defaults to
        // null.
        user.setCoverUrl(pref.getString(KEY_COVER_IMAGE, ""));
        // return user
        return user;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {

        // Delete all chat records
        DataSources ds = new DataSources(_context);
        // Local chat tables are cleared between open and close, before the session keys are
        // blanked.
        ds.open();
        ds.deleteAllPrivateChat();
        ds.deleteAllPrivateMessage();
        ds.close();

        // Storing user not login
        editor.putBoolean(IS_USER_LOGIN, false);

        // The admin flag is reset together with the login flag, so a later login cannot inherit
        // it.
        editor.putBoolean(IS_SUPERADMIN, false);

        // Clearing user details in pref
        editor.putString(KEY_ID, "");

        // Keys are overwritten with empty strings rather than removed, so later reads return ""
        // instead of the null default.
        editor.putString(KEY_USER_TOKEN, "");
        editor.putString(KEY_GUID, "");
        editor.putString(KEY_IMAGE_PROFILE, "");
        editor.putString(KEY_COVER_IMAGE, "");
        editor.putString(KEY_DISPLAY_NAME, "");
        editor.putString(KEY_USERNAME, "");
        editor.putString(KEY_NICKNAME, "");
        editor.putString(KEY_ABOUT, "");
        editor.putString(KEY_GROUP_ID, "");
        editor.putString(KEY_GENDER, "");
        editor.putString(KEY_URL, "");
        editor.putString(KEY_CITY, "");
        editor.putString(KEY_VIP, "");
        editor.putString(KEY_RANK, "");
        editor.putString(KEY_LEVEL, "");
        editor.putString(KEY_GROUP, "");
        editor.putString(KEY_AVATAR, "");
        editor.putString(KEY_POINT, "");
        // The idol list is blanked here as well, although only the UserModel login overload and
        // updateIdolList ever set it.
        editor.putString(KEY_IDOL_LIST, "");

        // commit changes
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities and starting in a new task
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Starting Login Activity
        _context.startActivity(i);

    }

    public void logoutFB(Activity activity) {
        // Ends only the Facebook SDK's login; the app's own stored session stays until logoutUser
        // is called.
        LoginManager.getInstance().logOut();
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isUserLoggedIn() {
        // Reads the flag set by the login overloads and cleared by logoutUser. It is false when
        // the file has never been written.
        return pref.getBoolean(IS_USER_LOGIN, false);
    }
}
