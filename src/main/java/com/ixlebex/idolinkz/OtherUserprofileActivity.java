/*
 * Shows another user's profile on the shared ActivityProfile screen, overriding its hooks for the
 * user id, post filtering and start-up. onCreate hides the own-profile counters and buttons.
 * initialize fetches the user through UserSessionManager, fills the header and labels the friend
 * button from the friend status. Unless the profile is the signed-in user's, it also asks the
 * server whether the user is already followed. Follow and friend actions post the user id, target
 * id and token, and a successful one posts an EventNotifyGuid on the app-wide Bus. userData and
 * followed hold the last loaded profile and follow state, which both actions read.
 */
package com.ixlebex.idolinkz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.model.UserModel;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.RoboGuice;

/**
 * Profile of another user, whose id comes in extra "id": the profile screen with that user's
 * header and posts, and the friend and follow actions instead of the own-profile buttons.
 */
public class OtherUserprofileActivity extends ActivityProfile {

    private UserSessionManager session;
    private UserModel userData;
    /**
     * Follow state last confirmed by the server. It stays false until checkSubscription or a
     * successful followAction sets it, and the follow button toggles from it.
     */
    private boolean followed;
    private ImageView followButton;
    private Button friendActionButton;
    /**
     * Kept only so onDestroy can cancel a request that is still running.
     */
    private Connection followConnection;
    private Connection friendActionConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no layout of its own, so the views looked up below come from what
        // super.onCreate sets up.
        super.onCreate(savedInstanceState);

        ((Toolbar) findViewById(R.id.toolbar)).setTitle("Profile");
        findViewById(R.id.postTimeLine).setVisibility(View.GONE);
        findViewById(R.id.friendButton).setVisibility(View.GONE);
        findViewById(R.id.followerButton).setVisibility(View.GONE);
        findViewById(R.id.followingButton).setVisibility(View.GONE);
        findViewById(R.id.lvl).setVisibility(View.GONE);
        findViewById(R.id.point).setVisibility(View.GONE);

        followButton = (ImageView) findViewById(R.id.btn_follow);
        // Stays hidden until the follow state is known, so a tap can't toggle from the unconfirmed
        // default.
        followButton.setVisibility(View.GONE);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the opposite of the confirmed state; followed itself changes only when
                // the server agrees.
                followAction(!followed);
            }
        });

        friendActionButton = (Button) findViewById(R.id.friendActionButton);
        friendActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendAction();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the target and cancels any request still running. Exceptions are only logged, so
        // the second connection is still torn down.
        if (followConnection != null) {
            try {
                followConnection.setTarget(null);
                followConnection.cancel(true);
                followConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (friendActionConnection != null) {
            try {
                friendActionConnection.setTarget(null);
                friendActionConnection.cancel(true);
                friendActionConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void initialize() {
        // The session must exist before loadProfile, which uses it to fetch the user and to read
        // the signed-in user's id and token.
        session = new UserSessionManager(getApplicationContext());
        loadProfile();
    }

    @Override
    protected String getProfileUserId() {
        // Read from the intent on every call; getStringExtra gives null when the extra is missing.
        return getIntent().getStringExtra("id");
    }

    @Override
    protected boolean isProfilePost(String username) {
        // StreamWall answers with the posts of the user asked for only.
        return true;
    }

    private void loadProfile() {
        // Both callbacks post their view work through runOnUiThread before touching any views.
        session.fetchData(getProfileUserId(), this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(final UserModel user) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored first because friendAction and the follow success path read its
                        // friend status and guid.
                        userData = user;
                        ((TextView) findViewById(R.id.nama_user)).setText(user.getNickname());
                        ((TextView) findViewById(R.id.textView2)).setText(user.getAbout());
                        // Glide runs only for a non-empty picture url, and otherwise the layout's
                        // image is left as it is. A load error shows circle_container.
                        if (user.getImageUrl() != null && user.getImageUrl().length() > 0) {
                            Glide.with(OtherUserprofileActivity.this).load(user.getImageUrl())
                                    .error(R.drawable.circle_container).into((ImageView) findViewById(R.id.flexible_example_fab));
                        }
                        Helper.loadImageFromUrl((ImageView) findViewById(R.id.coverImage), user.getCoverUrl());
                        populateFriendActionButton(user.getFriendStatus());
                        // There is no follow check on one's own profile, so the follow button
                        // stays hidden there.
                        if (!getProfileUserId().equals(session.getUserAsModel().getId())) {
                            checkSubscription();
                        }
                    }
                });
            }

            @Override
            public void onFailed(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OtherUserprofileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Maps the status, ignoring case, to the label for the next action: FRIEND to Unfriend,
     * NOT_YET to Add Friend, REQUESTED to Cancel Request, WAITING to Accept Request. Any other
     * value, null included, leaves the text empty and hides the button.
     */
    private void populateFriendActionButton(String friendStatus) {
        String text = "";
        if ("FRIEND".equalsIgnoreCase(friendStatus)) {
            text = "Unfriend";
        } else if ("NOT_YET".equalsIgnoreCase(friendStatus)) {
            text = "Add Friend";
        } else if ("REQUESTED".equalsIgnoreCase(friendStatus)) {
            text = "Cancel Request";
        } else if ("WAITING".equalsIgnoreCase(friendStatus)) {
            text = "Accept Request";
        }

        if (text.length() != 0) {
            friendActionButton.setText(text);
            friendActionButton.setVisibility(View.VISIBLE);
        } else {
            friendActionButton.setVisibility(View.GONE);
        }
    }

    private void populateFollowButton() {
        // The icon and description name the action a tap will take, so a user who is already
        // followed shows ic_unfollow.
        followButton.setImageResource(followed ? R.drawable.ic_unfollow : R.drawable.ic_follow);
        followButton.setContentDescription(followed ? "Unfollow" : "Follow");
        followButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a fresh Retrofit client with a Gson converter on each call. The reply's JSON status
     * becomes followed and reveals the button. A failure or an unreadable reply is only logged, so
     * the button stays hidden.
     */
    private void checkSubscription() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.fanhub.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        APIService service = retrofit.create(APIService.class);
        service.getCheckSubscription(session.getUserAsModel().getId(), getProfileUserId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    followed = new JSONObject(result.data.string()).getBoolean("status");
                    populateFollowButton();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Example: with followed false, a tap calls followAction(true), which posts to UserSubscribe.
     * A true status sets followed to true and the icon to ic_unfollow. A false status shows the
     * server's message and leaves followed unchanged.
     */
    private void followAction(final boolean follow) {
        followConnection = new Connection(this, new ConnectionInterface() {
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
                    JSONObject json = new JSONObject((String) value);
                    if (json.getBoolean("status")) {
                        followed = follow;
                        populateFollowButton();
                        notifyUserWithGUID(userData.getGuid());
                    } else {
                        Toast.makeText(OtherUserprofileActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object value, int request) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(OtherUserprofileActivity.this, "Failed on " + (follow ? "following" : "unfollowing"), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int request) {

            }

        }, "https://beta.fanhub.example/index.php?r=api/" + (follow ? "UserSubscribe" : "UserUnSubscribe"), false, 0, "(Un)Follow User");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", getProfileUserId());
        params.put("token", session.getUserAsModel().getToken());
        followConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Picks the endpoint from the loaded friend status, ignoring case, matching the label set by
     * populateFriendActionButton. NOT_YET and any unknown value fall through to friendAdd.
     * Example: WAITING posts to friendAccept.
     */
    private void friendAction() {
        String api;
        if ("FRIEND".equalsIgnoreCase(userData.getFriendStatus())) {
            api = "friendUnfriend";
        } else if ("REQUESTED".equalsIgnoreCase(userData.getFriendStatus())) {
            api = "friendCancelRequest";
        } else if ("WAITING".equalsIgnoreCase(userData.getFriendStatus())) {
            api = "friendAccept";
        } else {
            api = "friendAdd";
        }

        friendActionConnection = new Connection(this, new ConnectionInterface() {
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
                    JSONObject json = new JSONObject((String) value);
                    // The server's message is shown whether or not status is true.
                    Toast.makeText(OtherUserprofileActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    if (json.getBoolean("status")) {
                        notifyUserWithGUID(userData.getGuid());
                    }
                    // the button follows the friend status that the server holds now
                    loadProfile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object value, int request) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(OtherUserprofileActivity.this, "Failed on doing friend action", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int request) {

            }

        }, "https://beta.fanhub.example/index.php?r=api/" + api, true, 0, "Friend Action");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", getProfileUserId());
        params.put("token", session.getUserAsModel().getToken());
        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Posts on the Bus that IdolinkzApplication binds as a singleton, so subscribers anywhere in
     * the app receive the guid. Any exception is only logged.
     */
    private void notifyUserWithGUID(String guid) {
        try {
            EventNotifyGuid eventNotifyGuid = new EventNotifyGuid();
            eventNotifyGuid.setGuid(guid);
            RoboGuice.getOrCreateBaseApplicationInjector(getApplication()).getInstance(Bus.class).post(eventNotifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
