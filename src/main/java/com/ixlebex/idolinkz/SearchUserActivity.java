/*
 * Lets the signed-in user look up another account by the exact name typed, then send, accept or
 * cancel a friend request, or follow that account. A search posts the typed name with the
 * session's id and token. It parses the JSON reply into a UserModel, stores it in userData and
 * fills the result card. The add and follow buttons read userData only when clicked. Each
 * relationship call, on success, rewrites the matching field of userData, relabels or hides its
 * button, and posts an EventNotifyGuid carrying the target's guid on the Otto bus. Every
 * visibility change goes through runOnUiThread so the network callbacks can call it.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.model.UserModel;
import com.google.inject.Inject;
import com.squareup.otto.Bus;

import info.hoang8f.widget.FButton;

import java.util.HashMap;

import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;

/**
 * Holds at most one search result at a time. userData is replaced by every successful search and
 * is the only record the add and follow buttons act on, so their labels and their actions always
 * follow the same status string.
 */
public class SearchUserActivity extends RoboActionBarActivity {

    // Model
    private UserModel userData;

    // Guice
    @Inject
    private Bus mBus;

    // Global
    private UserSessionManager session;

    private Toolbar toolbar;
    private EditText searchEditText;
    /**
     * Progress cover for a running search. Shown before the request starts and hidden again by
     * success, failure, finish or a thrown exception.
     */
    private View searchOverlay;
    /**
     * Shown only after populateSearchResultWithUserData returns true. Hidden at the start of every
     * search and on any lookup the server rejects.
     */
    private View searchResult;
    private TextView userName;
    private ImageView userImage;
    private ImageView genderImage;
    /**
     * One button serves three actions: add, accept and cancel. Its label and visibility mirror
     * userData's friend status, and fireAddButtonWithUserData picks the request from that same
     * status.
     */
    private FButton addButton;
    /**
     * Visible only while the found user is not subscribed. Nothing here reverses a follow, so once
     * hidden it stays hidden for that result.
     */
    private FButton followButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        // Must run after setContentView, because every findViewById in init needs the inflated
        // layout.
        init();
    }

    private void init() {
        // Source of the user id and token sent with every request from this screen.
        session = new UserSessionManager(getApplicationContext());

        ((TextView)findViewById(R.id.toolbarTitle)).setText("Search User");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar can return it,
        // which is what lets the up arrow be enabled.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Routes the up arrow through onBackPressed, so it also hides the keyboard before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Search Button
        Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reads searchEditText at click time. The field is assigned a few lines below in
                // init, and no click can arrive before init returns. Empty text sends nothing. The
                // text is not trimmed, so a lone space passes this check and is sent as the name.
                if (searchEditText.getText().toString().length() > 0) {
                    hideKeyboard();
                    searchAction();
                }

            }
        });

        // Search Keyboard
        searchEditText = (EditText) findViewById(R.id.editSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                boolean retVal = false;

                // Only the keyboard's search key triggers a lookup. It returns true even when the
                // text is empty, so that press is consumed and does nothing. Any other action id
                // returns false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (searchEditText.getText().toString().length() > 0) {
                        hideKeyboard();
                        searchAction();
                    }

                    retVal = true;

                }

                return retVal;

            }
        });

        // Search Overlay
        searchOverlay = findViewById(R.id.searchOverlay);
        // Both the overlay and the result card start hidden. Nothing is shown until the first
        // search begins.
        searchOverlay.setVisibility(View.GONE);

        // Search Result
        searchResult = findViewById(R.id.searchResult);
        searchResult.setVisibility(View.GONE);

        // User Image
        userImage = (ImageView) findViewById(R.id.userImage);

        // Username
        userName = (TextView) findViewById(R.id.username);

        // Gender Image
        genderImage = (ImageView) findViewById(R.id.genderImage);

        // Add Button
        addButton = (FButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current userData, which is null before any successful search. In that
                // case fireAddButtonWithUserData does nothing.
                fireAddButtonWithUserData(userData);
            }
        });

        // Follow Button
        followButton = (FButton) findViewById(R.id.followButton);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null userData this shows the "not found" toast instead of sending a
                // request.
                followUserWithUserData(userData);
            }
        });

    }

    private void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token. If nothing has focus,
        // the call is skipped and the keyboard stays as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void searchAction() {
        // Sends the raw field text, with case and surrounding spaces kept as typed.
        searchUser(searchEditText.getText().toString());
    }

    private void searchUser(String username) {

        try {
            // The overlay is shown and the old card hidden before the request. hideSearchResult
            // also resets the picture to the logo, so a new result without an image URL never
            // shows the previous user's photo.
            showSearchOverlay();
            hideSearchResult();

            // The search passes false and an empty message and shows its own overlay. The friend
            // and follow calls below pass true with a status text.
            Connection connection = new Connection(this, new ConnectionInterface() {

                @Override
                public void callBackBegin(Object value, int request) {

                }

                @Override
                public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                }

                @Override
                public void callBackOnConnect(Object value, int request) {

                }

                @Override
                public void callBackOnSuccess(Object value, int request) {

                    // Hidden first, so the overlay is gone on every success path, including a
                    // reply that fails to parse.
                    hideSearchOverlay();

                    try {
                        String jsonString = (String) value;
                        // Expected reply: an object with a string "message", a boolean "status"
                        // and, on success, a "data" object. "message" is read before "status", so
                        // a reply without it throws into the catch even when the status is true.
                        JSONObject json = new JSONObject(jsonString);
                        String message = json.getString("message");

                        // Every key read from data is required. A missing key makes getString or
                        // getBoolean throw, which ends in the generic toast while the card stays
                        // hidden from the start of the search.
                        if (json.getBoolean("status")) {
                            JSONObject data = json.getJSONObject("data");

                            UserModel user = new UserModel();
                            user.setId(data.getString("id"));
                            user.setUsername(data.getString("username"));
                            user.setNickname(data.getString("nickname"));
                            user.setDisplayName(data.getString("display_name"));
                            user.setGender(data.getString("gender"));
                            user.setImageUrl(data.getString("image_profile"));
                            // friend_status later drives both the add button's label and the
                            // request it sends. is_subscribe decides whether the follow button
                            // shows.
                            user.setFriendStatus(data.getString("friend_status"));
                            user.setIsSubscribe(data.getBoolean("is_subscribe"));
                            user.setGuid(data.getString("guid"));

                            // populate search result data
                            if (populateSearchResultWithUserData(user)) {
                                // For example, a reply with friend_status "WAITING" and
                                // is_subscribe false fills the card with an "Accept" button and a
                                // visible follow button. The card is then revealed.
                                showSearchResult();
                            } else {
                                hideSearchResult();
                                Toast.makeText(SearchUserActivity.this, "Search failed.\nError populating data.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideSearchResult();
                            // status false: the server's own message is shown as the toast and the
                            // card stays hidden.
                            Toast.makeText(SearchUserActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(SearchUserActivity.this, "Search failed.\nError occurred.", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void callBackOnFailed(Object value, int request) {

                    // On a connection failure both the card and the overlay are hidden, leaving
                    // only the toast.
                    hideSearchResult();
                    hideSearchOverlay();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SearchUserActivity.this, "Search failed.\nConnection error.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void callBackOnFinish(Object value, int request) {
                    // Also clears the overlay on finish, so hiding it does not depend on the
                    // success or failure callback having run.
                    hideSearchOverlay();
                }

            }, "https://api.host.example/index.php?r=api/searchUserByUsername", false, 0, "");

            HashMap<String, String> params = new HashMap<>();
            // Every request from this screen carries the signed-in user's id and token. The search
            // adds user_name, and the relationship calls add target_id.
            params.put("user_id", session.getUserAsModel().getId());
            params.put("token", session.getUserAsModel().getToken());
            params.put("user_name", username);
            connection.asyncConnectRequest(params, RestClient.RequestMethod.POST);

        } catch (Exception ex) {
            // A failure while building or starting the request clears the overlay and only logs.
            // No toast is shown for this path.
            hideSearchOverlay();
            ex.printStackTrace();
        }

    }

    private void showSearchOverlay() {

        // The null check covers calls made before init has assigned the field. The change itself
        // is posted to the UI thread so callbacks can use it.
        if (searchOverlay != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    searchOverlay.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    private void hideSearchOverlay() {

        if (searchOverlay != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    searchOverlay.setVisibility(View.GONE);
                }
            });
        }

    }

    private void showSearchResult() {

        // Same guard as the overlay. The card appears only after its contents were filled.
        if (searchResult != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    searchResult.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    private void hideSearchResult() {

        if (searchResult != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Resets the picture along with hiding, so the next result starts from the
                    // logo rather than the last user's image.
                    userImage.setImageResource(R.drawable.logo);
                    searchResult.setVisibility(View.GONE);
                }
            });
        }

    }

    private boolean populateSearchResultWithUserData(UserModel user) {

        boolean retVal = false;
        // userData is stored before any view is filled, even when null. The buttons therefore act
        // on this user even if filling fails part way.
        userData = user;

        try {
            if (userData != null) {
                // Success is assumed once the user is non-null. Any exception while filling the
                // views turns the result back to false, and searchUser then hides the card.
                retVal = true;

                // username
                if (userData.getNickname() != null) {
                    // The card shows the nickname, not the searched username. A null nickname
                    // leaves the previous result's text in place.
                    userName.setText(userData.getNickname());
                }

                // userImage
                if (userData.getImageUrl() != null && userData.getImageUrl().length() > 0) {
                    // Glide loads the URL asynchronously and falls back to circle_container if it
                    // fails. A null or empty URL skips the load and keeps the logo set by
                    // hideSearchResult.
                    Glide.with(this) .load(userData.getImageUrl()).error(R.drawable.circle_container).into(userImage);
                }

                // genderImage
                populateGenderImageWithGenderString(userData.getGender());

                // addButton
                populateAddButtonBasedOnFriendStatus(userData.getFriendStatus());

                // followButton
                populateFollowButtonWithSubscribeData(userData.isSubscribe());
            }
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }

        return retVal;

    }

    /**
     * Match is case-insensitive: "Female" or "FEMALE" gives the female icon and "male" gives the
     * male icon. Null or any other string, such as "other", hides the icon.
     */
    private void populateGenderImageWithGenderString(String gender) {

        if (gender != null) {
            // Visibility is set directly, while the icon itself is posted through runOnUiThread in
            // setFemaleIcon and setMaleIcon.
            genderImage.setVisibility(View.VISIBLE);
            if (gender.equalsIgnoreCase("female")) {
                setFemaleIcon();
            } else if (gender.equalsIgnoreCase("male")) {
                setMaleIcon();
            } else {// if no known gender attached
                genderImage.setVisibility(View.GONE);
            }
        } else {// if no gender attached
            genderImage.setVisibility(View.GONE);
        }

    }

    private void setFemaleIcon() {
        runOnUiThread(new Runnable() {
            public void run() {
                genderImage.setImageResource(R.drawable.icon_female);
            }
        });
    }

    private void setMaleIcon() {
        runOnUiThread(new Runnable() {
            public void run() {
                genderImage.setImageResource(R.drawable.icon_male);
            }
        });
    }

    /**
     * Maps status to button: WAITING shows "Accept", FRIEND hides it, REQUESTED shows "Cancel
     * Request", and BLOCKED, NOT_YET or any unknown value shows "Add". A null status hides the
     * button. Matching ignores case, so "friend" hides it too.
     */
    private void populateAddButtonBasedOnFriendStatus(String friendStatus) {

        if (friendStatus != null) {
            // Made visible up front, so the REQUESTED branch, which only changes the text, still
            // shows a button left hidden by a previous FRIEND result.
            addButton.setVisibility(View.VISIBLE);
            if (friendStatus.equalsIgnoreCase("WAITING")) {// incoming request, user can accept
                addButton.setVisibility(View.VISIBLE);
                addButton.setText("Accept");
            } else if (friendStatus.equalsIgnoreCase("FRIEND")) {// if FRIEND hide button
                // The button disappears for a FRIEND status, so this activity offers no action
                // once two users are friends.
                addButton.setVisibility(View.GONE);
            } else if (friendStatus.equalsIgnoreCase("BLOCKED")) {
                // show add friend button
                addButton.setVisibility(View.VISIBLE);
                // A BLOCKED status is offered the same "Add" label as NOT_YET, and a click sends a
                // friend-add request.
                addButton.setText("Add");
            } else if (friendStatus.equalsIgnoreCase("REQUESTED")) {// if requested, user can cancel
                // request
                addButton.setText("Cancel Request");
            } else if (friendStatus.equalsIgnoreCase("NOT_YET")) {// if NOT_YET
                addButton.setVisibility(View.VISIBLE);
                addButton.setText("Add");
            } else {// unknown status, show add button
                addButton.setVisibility(View.VISIBLE);
                addButton.setText("Add");
            }
        } else {// if no status, hide button
            addButton.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses the request from the same status the label came from: WAITING accepts, REQUESTED
     * cancels, and everything else sends an add. FRIEND has no branch of its own, but its button
     * is hidden, so it is not clicked.
     */
    private void fireAddButtonWithUserData(UserModel userData) {

        // A null userData or a null status does nothing, matching the hidden button for a missing
        // status.
        if (userData != null && userData.getFriendStatus() != null) {
            if (userData.getFriendStatus().equalsIgnoreCase("WAITING")) {// incoming request
                acceptFriendRequestWithUserData(userData);
            } else if (userData.getFriendStatus().equalsIgnoreCase("BLOCKED")) {
                addFriendWithUserData(userData);
            } else if (userData.getFriendStatus().equalsIgnoreCase("REQUESTED")) {// if requested, user can
                // cancel request
                cancelFriendRequestWithUserData(userData);
            } else if (userData.getFriendStatus().equalsIgnoreCase("NOT_YET")) {// if NOT_YET
                addFriendWithUserData(userData);
            } else {// unknown status, send friend request
                addFriendWithUserData(userData);
            }
        }

    }

    /**
     * A subscribed user gets no follow button. Both branches post to the UI thread, so this can
     * run from a callback.
     */
    private void populateFollowButtonWithSubscribeData(boolean isSubscribe) {

        if (isSubscribe) {
            runOnUiThread(new Runnable() {
                public void run() {
                    followButton.setVisibility(View.GONE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    followButton.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    // Friend Relation
    private void addFriendWithUserData(UserModel user) {

        // Sends a friend-add request for the given user. Status changes are applied to the
        // activity's userData, which is the object the add button passed in.
        try {
            if (user != null) {
                Connection connection = new Connection(this, new ConnectionInterface() {

                    @Override
                    public void callBackBegin(Object value, int request) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void callBackOnConnect(Object value, int request) {

                    }

                    @Override
                    public void callBackOnSuccess(Object value, int request) {

                        try {
                            String jsonString = (String) value;
                            JSONObject json = new JSONObject(jsonString);
                            String message = json.getString("message");

                            if (json.getBoolean("status")) {
                                Toast.makeText(SearchUserActivity.this, "Friend request sent", Toast.LENGTH_LONG).show();
                                // Status moves to REQUESTED, so the next click on the same button
                                // routes to cancelFriendRequestWithUserData. For example, NOT_YET
                                // becomes REQUESTED and the label becomes "Cancel Request".
                                userData.setFriendStatus("REQUESTED");

                                // notify user
                                notifyUserWithGUID(userData.getGuid());

                                // change function of button
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addButton.setText("Cancel Request");
                                    }
                                });
                            } else {
                                // status false leaves userData and the label unchanged and shows
                                // the server's message.
                                Toast.makeText(SearchUserActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(SearchUserActivity.this, "Failed to sent friend request.\nError occurred.", Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void callBackOnFailed(Object value, int request) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SearchUserActivity.this, "Failed to sent friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void callBackOnFinish(Object value, int request) {

                    }

                }, "https://api.host.example/index.php?r=api/friendAdd", true, 0, "Sending friend request...");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", session.getUserAsModel().getId());
                params.put("token", session.getUserAsModel().getToken());
                // target_id is the found user's id, taken from the search reply's "id".
                params.put("target_id", user.getId());
                connection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } else {
                // Reached only when the user is null, so no request is sent.
                Toast.makeText(this, "Can not add friend.\ndataOpenIdolChatRoom not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Can not add friend.\nError occurred.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Accepts an incoming request from the given user, using the same reply handling as the add
     * request.
     */
    private void acceptFriendRequestWithUserData(UserModel user) {

        try {
            if (user != null) {
                Connection connection = new Connection(this, new ConnectionInterface() {

                    @Override
                    public void callBackBegin(Object value, int request) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void callBackOnConnect(Object value, int request) {

                    }

                    @Override
                    public void callBackOnSuccess(Object value, int request) {

                        try {
                            String jsonString = (String) value;
                            JSONObject json = new JSONObject(jsonString);
                            String message = json.getString("message");

                            if (json.getBoolean("status")) {
                                Toast.makeText(SearchUserActivity.this, "Friend request accepted", Toast.LENGTH_LONG).show();
                                // Status moves to FRIEND and the button is hidden, which matches
                                // what populateAddButtonBasedOnFriendStatus shows for FRIEND on a
                                // later search.
                                userData.setFriendStatus("FRIEND");

                                // notify user
                                notifyUserWithGUID(userData.getGuid());

                                // change function of button
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addButton.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // A rejected accept leaves the status at WAITING, so the button
                                // still reads "Accept" and can be pressed again.
                                Toast.makeText(SearchUserActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(SearchUserActivity.this, "Failed to sent friend request.\nError occurred.", Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void callBackOnFailed(Object value, int request) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SearchUserActivity.this, "Failed to accept friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void callBackOnFinish(Object value, int request) {

                    }

                }, "https://api.host.example/index.php?r=api/friendAccept", true, 0, "Accepting friend request...");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", session.getUserAsModel().getId());
                params.put("token", session.getUserAsModel().getToken());
                params.put("target_id", user.getId());
                connection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } else {
                Toast.makeText(this, "Can not accept friend request.\ndataOpenIdolChatRoom not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Can not accept friend request.\nError occurred.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Withdraws this user's own pending request to the given user.
     */
    private void cancelFriendRequestWithUserData(UserModel user) {

        try {
            if (user != null) {
                Connection connection = new Connection(this, new ConnectionInterface() {

                    @Override
                    public void callBackBegin(Object value, int request) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void callBackOnConnect(Object value, int request) {

                    }

                    @Override
                    public void callBackOnSuccess(Object value, int request) {

                        try {
                            String jsonString = (String) value;
                            JSONObject json = new JSONObject(jsonString);
                            String message = json.getString("message");

                            if (json.getBoolean("status")) {
                                Toast.makeText(SearchUserActivity.this, "Friend request cancelled.", Toast.LENGTH_LONG).show();
                                // Status returns to NOT_YET, so the next click sends a fresh add
                                // request. For example, REQUESTED becomes NOT_YET and the label
                                // becomes "Add" again.
                                userData.setFriendStatus("NOT_YET");

                                // notify user
                                notifyUserWithGUID(userData.getGuid());

                                // change function of button
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addButton.setText("Add");
                                    }
                                });
                            } else {
                                // A rejected cancel keeps REQUESTED, so the button still reads
                                // "Cancel Request".
                                Toast.makeText(SearchUserActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(SearchUserActivity.this, "Can not cancel friend request.\nError occurred.", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void callBackOnFailed(Object value, int request) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SearchUserActivity.this, "Failed to cancel friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void callBackOnFinish(Object value, int request) {

                    }

                }, "https://api.host.example/index.php?r=api/friendCancelRequest", true, 0, "Cancel friend request...");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", session.getUserAsModel().getId());
                params.put("token", session.getUserAsModel().getToken());
                params.put("target_id", user.getId());
                connection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } else {
                Toast.makeText(this, "Can not cancel friend request.\ndataOpenIdolChatRoom not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Can not cancel friend request.\nError occurred.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Subscribes to the given user. Only the follow button calls this, and only while is_subscribe
     * was false.
     */
    private void followUserWithUserData(UserModel user) {

        try {
            if (user != null) {
                Connection connection = new Connection(this, new ConnectionInterface() {

                    @Override
                    public void callBackBegin(Object value, int request) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message, View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void callBackOnConnect(Object value, int request) {

                    }

                    @Override
                    public void callBackOnSuccess(Object value, int request) {

                        try {
                            String jsonString = (String) value;
                            JSONObject json = new JSONObject(jsonString);
                            String message = json.getString("message");

                            if (json.getBoolean("status")) {
                                Toast.makeText(SearchUserActivity.this, "Follow user success.", Toast.LENGTH_LONG).show();
                                // is_subscribe becomes true in userData, matching what a fresh
                                // search would then report and hiding the follow button.
                                userData.setIsSubscribe(true);

                                // notify user
                                notifyUserWithGUID(userData.getGuid());

                                // set button
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        followButton.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // A rejected follow keeps the button visible so the user can try
                                // again.
                                Toast.makeText(SearchUserActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(SearchUserActivity.this, "Can not follow user.\nError occured.", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void callBackOnFailed(Object value, int request) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SearchUserActivity.this, "Can not follow user.\nConnection error.", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void callBackOnFinish(Object value, int request) {

                    }

                }, "https://api.host.example/index.php?r=api/UserSubscribe", true, 0, "Following user");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", session.getUserAsModel().getId());
                params.put("token", session.getUserAsModel().getToken());
                params.put("target_id", user.getId());
                connection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } else {
                Toast.makeText(this, "Can not follow user.\ndataOpenIdolChatRoom not found.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Can not follow user.\nError occurred.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Runs before super so the focused view still exists to give its window token. The
        // toolbar's up arrow comes here too.
        hideKeyboard();
        super.onBackPressed();
    }

    private void notifyUserWithGUID(String guid) {

        try {
            // Carries only the guid of the user who was added, accepted, cancelled or followed.
            // Any bus subscribers get that id to act on.
            EventNotifyGuid eventNotifyGuid = new EventNotifyGuid();
            eventNotifyGuid.setGuid(guid);
            mBus.post(eventNotifyGuid);
        } catch (Exception ex) {
            // A failed post is only logged, so a bus error never undoes the status and button
            // change already made.
            ex.printStackTrace();
        }

    }

}
