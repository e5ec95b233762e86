package com.ixlebex.idolinkz;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.google.inject.Inject;
import com.pixplicity.fontview.FontTextView;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

import roboguice.activity.RoboActionBarActivity;

public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    Retrofit retrofit;
    public Dialog RoomDialog;
    public Dialog ImageDialog;

    private List<VisitorUserModel> billionaireUserList;
    private VisitorAdapter billionaireAdapter;
    private boolean followed;
    private String roomAvatar;

    private int friendStatus = 0;

    private Connection checkSubscriptionConnection;
    private Connection friendActionConnection;

    public String visitedUserId;

    UserModel mUserData;

    private UserSessionManager session;

    public ArrayList<String> reasonList;


    /**
     * Builds and shows the profile dialog for the visited user. It reads mUserData right away, so
     * mUserData must already be set before this is called. The follow, friend and report buttons
     * are wired to the views found in this dialog.
     */
    public void getimageDialog () {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        ImageDialog = new Dialog (this);
        ImageDialog.setContentView(R.layout.dialog_user_profile);
        ImageDialog.getWindow().setBackgroundDrawable(null);
        ImageDialog.setCanceledOnTouchOutside(true);

        ImageView cover = (ImageView) ImageDialog.findViewById(R.id.backdrop);
        ImageView badgeVip = (ImageView) ImageDialog.findViewById(R.id.bgVip);
        ImageView btnReport = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        FontTextView tvlvl = (FontTextView) ImageDialog.findViewById(R.id.lvl);
        FontTextView tvnama =  (FontTextView) ImageDialog.findViewById(R.id.nama_user);
        FontTextView tvAbout = (FontTextView) ImageDialog.findViewById(R.id.tvAbout);
        final FontTextView friends = (FontTextView) ImageDialog.findViewById(R.id.friends);
        final FontTextView follower = (FontTextView) ImageDialog.findViewById(R.id.follower);
        final FontTextView following = (FontTextView) ImageDialog.findViewById(R.id.following);
        final FontTextView tvfriend = (FontTextView) ImageDialog.findViewById(R.id.tvFriend);
        final FontTextView tvfollow = (FontTextView) ImageDialog.findViewById(R.id.tvfollow);
        final LinearLayout llfriend = (LinearLayout) ImageDialog.findViewById(R.id.llFriend);
        RecyclerView rvBillionaire = (RecyclerView) ImageDialog.findViewById(R.id.rvBillionaire);

        // The dialog is shown before its contents are filled in. The network calls below fill in
        // the counts, the billionaire row and the follow state once they return.
        ImageDialog.show();

        //Set adapter for top billionaire
        VisitorAdapter adapter = new VisitorAdapter(RoomActivityPotrait.this, billionaireUserList);
        rvBillionaire.setAdapter(adapter);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(RoomActivityPotrait.this);

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBillionaire.setLayoutManager(layoutManager);

        // Both calls use mUserData.getId(), which is the user data held when the dialog opens.
        // fetchData below may replace mUserData later.
        getTopBillionaire(rvBillionaire);
        getInfoUserRoom(friends,follower,following);

            // Maps the server's friend state to the numeric code that both the button label and
            // friendAction read. FRIEND=1, NOT_YET=2, REQUESTED=3, WAITING=4, BLOCK=5. An unknown
            // string leaves friendStatus at its previous value, which starts at 0.
            switch (mUserData.getFriendStatus()) {
                case "NOT_YET" :
                    friendStatus = 2;
                    break;

                case "WAITING" :
                    friendStatus = 4;
                    break;

                case "REQUESTED" :
                    friendStatus = 3;
                    break;

                case "FRIEND" :
                    friendStatus = 1;
                    break;

                case "BLOCK" :
                    friendStatus = 5;
                    break;

            }

        // Only codes 1 to 4 get a label. For BLOCK (5) or an unmapped state (0) the text stays
        // empty, so the friend button is hidden below.
        String friendBtnText = "";
        switch (friendStatus) {

            case 1:
                friendBtnText = "Unfriend";
                break;

            case 2:
                friendBtnText = "Add Friend";
                break;

            case 3:
                friendBtnText = "Cancel Request";
                break;

            case 4:
                friendBtnText = "Accept Request";
                break;

        }

        if (friendBtnText.length() != 0) {
            tvfriend.setText(friendBtnText);
        } else {
            tvfriend.setVisibility(View.GONE);
        }

        Glide.with(this).load(roomAvatar).into(cover);
        tvlvl.setText("Lv. "+ mUserData.getLevel());
        // An empty display name falls back to the nickname.
        tvnama.setText(mUserData.getDisplayName().isEmpty() ? mUserData.getNickname() : mUserData.getDisplayName());
        tvAbout.setText(mUserData.getAbout());

        // Only the exact string "1" shows the VIP badge. Any other value hides it.
        if (mUserData.getVip().equals("1")) {
            badgeVip.setVisibility(View.VISIBLE);
        } else {
            badgeVip.setVisibility(View.GONE);
        }

        final LinearLayout follow = (LinearLayout) ImageDialog.findViewById(R.id.follow);
        // Loads the visited user and then the follow state. The follow button is revealed or
        // hidden in checkSubscription.
        fetchData(follow,tvfollow);

        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current follow state. The counts are requested again
                // right away, so they may be read before the follow request has finished.
                followAction(!followed, follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });

        tvfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // friendAction picks its endpoint from friendStatus as it was set when this dialog
                // opened.
                friendAction(mUserData.getId(), follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });

        ImageView report = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ActivityNewMessage.class);
                    v.getContext().startActivity(intent);
                }
            });

        // btnReport and report are looked up from the same view id, btn_report. Both listeners are
        // set on one ImageView, and this later one replaces the earlier one, so a tap loads the
        // report reasons.
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchReportList();
            }
        });

    }

    /**
     * Shows the list of report reasons. reasonList must already be filled, which fetchReportList
     * does before it calls this method.
     */
    public void getReportDialog () {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        RoomDialog = new Dialog (this);
        RoomDialog.setContentView(R.layout.dialog_report_list);

        ListView lvReport = (ListView) RoomDialog.findViewById(R.id.lvReport);

        ArrayAdapter<String> adp =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, reasonList);

        lvReport.setAdapter(adp);


        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(RoomActivityPotrait.this,
                        "Host reported!", Toast.LENGTH_SHORT).show();

                // The list position is 0-based, but reason ids are 1-based, to match the keys read
                // in fetchReportList. Tapping the third row sends reason "3".
                int current = i + 1;
                // Reports the visited user (mUserData) on behalf of the logged-in session user.
                // The toast is shown before the server replies.
                postReport(session.getUserAsModel().getId(),mUserData.getId(), ""+current);
                RoomDialog.dismiss();

            }
        });

        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);
        RoomDialog.show();

    }

    /**
     * Starts a fresh reasonList on every call, so opening it again does not add duplicate reasons.
     * The dialog opens only when the server returns status true.
     */
    private void fetchReportList() {
        reasonList = new ArrayList<>();

        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.getReportList();
        homeBannerResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // The body is read on the callback thread. The JSON is then parsed and the
                    // list filled on the UI thread, because that list backs the adapter built in
                    // getReportDialog.
                    final String jsonString = result.data.string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    JSONArray data = jsonObj.getJSONArray("data");

                                    for (int i = 0; i < data.length(); i++) {
                                        // each reason is keyed by its 1-based position
                                        int newInt = i + 1;

                                        JSONObject idolData = (JSONObject) data.get(i);
                                        // Each array element is an object whose only used key is
                                        // its own 1-based position. Element 0 is read as key "1",
                                        // element 1 as key "2", and so on. If a key is missing, a
                                        // JSONException is thrown and the dialog is not shown.
                                        String reason_id = idolData.getString("" + newInt);

                                        reasonList.add(reason_id);
                                    }

                                    getReportDialog();

                                } else {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed fetching banner", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends one report. Whatever the result, the server's message is shown as a toast.
     */
    private void postReport(String user_id,String host_id, String reason_id) {
        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.postReportHost(user_id, host_id, reason_id);
        homeBannerResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                } else {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed fetching banner", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Chooses the endpoint from friendStatus: 1 unfriend, 2 add, 3 cancel request, 4 accept. For
     * any other code API stays empty and the request goes to the bare api/ path.
     */
    private void friendAction(String targetID, final LinearLayout followButton, final FontTextView tvfollow) {

        String API = "";



        switch (friendStatus) {
            case 1:
                API = "friendUnfriend";
                break;

            case 2:
                API = "friendAdd";
                break;

            case 3:
                API = "friendCancelRequest";
                break;

            case 4:
                API = "friendAccept";
                break;
        }

        friendActionConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int type) {
                final String jsonString = (String) o;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            // On success the visited user's guid is posted on the event bus, so
                            // other listeners can refresh. friendStatus itself is not changed
                            // here.
                            if (success){
                                Toast.makeText(RoomActivityPotrait.this, "friend action taken successfully ", Toast.LENGTH_SHORT).show();
                                if (mUserData != null) {
                                    notifyWithGuid(mUserData.getGuid());
                                }

                            }
                            else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object o, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Failed on doing friend action", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object o, int type) {

            }

            @Override
            public void callBackOnConnect(Object o, int type) {

            }

            @Override
            public void callBackBegin(Object o, int type) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }

        }, "https://backend.example/index.php?r=api/" + API, false, 0, "Friend Action");

        HashMap<String, String> params = new HashMap<>();

        // The user id and token both come from the logged-in session, and the target is the
        // visited user.
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", targetID);
        params.put("token", session.getUserAsModel().getToken());

        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Fills the horizontal top-billionaire row for the visited user.
     */
    private void getTopBillionaire(final RecyclerView rvBillionaire) {

        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> topBillionaireResults = idolService.getTopBillionaire(mUserData.getId());
        topBillionaireResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                            // This callback does not switch to the UI thread before it touches the
                            // list and the RecyclerView.
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {

                                    JSONArray data = jsonObj.getJSONArray("data");


                                    // Only the fourth entry (index 3) of the data array is used as
                                    // the list of users. If there are fewer than four entries, a
                                    // JSONException is thrown and the row stays unchanged.
                                    JSONArray all = data.getJSONArray(3);

                                    for (int i = 0; i < all.length(); i++) {


                                        JSONObject idolData = (JSONObject) all.get(i);

                                        String id = idolData.getString("id");
                                        String level = idolData.getString("level");
                                        String group_id = idolData.getString("group_id");
                                        String gender = idolData.getString("gender");
                                        String nickname = idolData.getString("nickname");
                                        String profile_picture = idolData.getString("profile_pict");

                                        VisitorUserModel vUser = new VisitorUserModel();

                                        vUser.setId(id);

                                        // Fields the server does not send are set to empty strings
                                        // rather than left null.
                                        vUser.setRank("");
                                        vUser.setUsername("");
                                        vUser.setLevel(level);
                                        vUser.setReason("");
                                        vUser.setGroup_id(group_id);
                                        vUser.setGender(gender);
                                        vUser.setGroup("");
                                        vUser.setDisplayname(nickname);
                                        vUser.setProfile_picture(profile_picture);
                                        vUser.setGuid("");

                                        // Users are appended to billionaireUserList without
                                        // clearing it. Each call adds the returned users again.
                                        billionaireUserList.add(vUser);


                                    }
                                    // A new adapter is attached over the shared list, replacing
                                    // the one set when the dialog opened.
                                    billionaireAdapter = new VisitorAdapter(RoomActivityPotrait.this, billionaireUserList);
                                    rvBillionaire.setAdapter(billionaireAdapter);
                                    billionaireAdapter.notifyDataSetChanged();


                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {

            }
        });
    }

    /**
     * Fills the three counts in order: friends, then followers, then following. Each request
     * starts only after the previous one returns status true. If one fails, the counts after it
     * are not updated. Each count is the length of the returned data array, for example 12 entries
     * shows "12".
     */
    private void getInfoUserRoom(final FontTextView friend, final FontTextView follower, final FontTextView following){
        APIService idolService =
                retrofit.create(APIService.class);


        Call<ResponseBody> infoUserResults = idolService.getFriendList(mUserData.getId());
        infoUserResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if (success) {
                            JSONArray data = jsonObj.getJSONArray("data");

                            friend.setText(""+data.length());

                            APIService idolService =
                                    retrofit.create(APIService.class);


                            // The second argument is passed through as given.
                            Call<ResponseBody> followerResults = idolService.getFriendFollower(mUserData.getId(),"1000000");
                            followerResults.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void success(Result<ResponseBody> result) {
                                    try {
                                        final String jsonString = result.data.string();

                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonString);
                                            boolean success = jsonObj.getBoolean("status");
                                            if (success) {
                                                JSONArray data = jsonObj.getJSONArray("data");

                                                follower.setText(""+data.length());

                                                APIService idolService =
                                                        retrofit.create(APIService.class);


                                                Call<ResponseBody> followerResults = idolService.getFriendFollowing(mUserData.getId(),"1000000");
                                                followerResults.enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void success(Result<ResponseBody> result) {
                                                        try {
                                                            final String jsonString = result.data.string();

                                                            try {
                                                                JSONObject jsonObj = new JSONObject(jsonString);
                                                                boolean success = jsonObj.getBoolean("status");
                                                                if (success) {
                                                                    JSONArray data = jsonObj.getJSONArray("data");

                                                                    following.setText(""+data.length());

                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void failure (TwitterException e){

                                                    }
                                                });

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(TwitterException e) {

                                }
                            });

                        }
                        else {
                            String message = jsonObj.getString("message");
                            Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {

            }
        });
    }

    /**
     * Only the label changes. followButton is not used here.
     */
    private void handleFollowingBtn( LinearLayout followButton, FontTextView tvfollow) {
        if(followed) {
            tvfollow.setText("Unfollow");

        } else {
            tvfollow.setText("Follow");
        }
    }

    /**
     * Loads the visited user into mUserData. On success the subscription check runs on the UI
     * thread. On failure only the server's message is shown.
     */
    private void fetchData( final LinearLayout followButton, final FontTextView tvfollow) {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {

            @Override
            public void onSuccess(UserModel data) {
                mUserData = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscription( followButton, tvfollow);
                    }
                });

            }

            @Override
            public void onFailed(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });

    }

    /**
     * Asks whether the session user follows visitedUserId. The response's "status" field is taken
     * as the follow state itself, not as a success flag.
     */
    private void checkSubscription(final LinearLayout followButton, final FontTextView tvfollow) {

        checkSubscriptionConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int type) {
                final String jsonString = (String) o;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            followed = jsonObj.getBoolean("status");

                            // The button is shown only once the state is known. It is hidden again
                            // if parsing fails or the request fails.
                            followButton.setVisibility(View.VISIBLE);
                            handleFollowingBtn(followButton, tvfollow);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RoomActivityPotrait.this, "Failed on parsing data", Toast.LENGTH_SHORT).show();
                            followButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object o, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Failed on check subscription", Toast.LENGTH_SHORT).show();
                        followButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object o, int type) {

            }

            @Override
            public void callBackOnConnect(Object o, int type) {

            }

            @Override
            public void callBackBegin(Object o, int type) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }

        }, "https://backend.example/index.php", false, 0, "Check Subscription");

        HashMap<String, String> params = new HashMap<>();

        // With GET, the route is passed as the "r" parameter instead of in the URL.
        params.put("r", "api/IsSubscribedByUser");
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", visitedUserId);

        checkSubscriptionConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    @Inject
    private Bus mBus;

    /**
     * Posts the guid to the injected bus. Any exception from posting is printed and swallowed, so
     * a bus error never reaches the friend-action callback.
     */
    private void notifyWithGuid (String guid) {
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
