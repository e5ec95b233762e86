package com.ixlebex.idolinkz;

import android.app.Dialog;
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

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {
    Retrofit retrofit;
    @Inject
    private Bus mBus;
    public ArrayList<String> reasonList;
    private String idolLevel = "";
    private String roomAvatar;
    public String visitedUserId;
    private boolean followed;

    public Dialog ImageDialog;
    public Dialog RoomDialog;
    /**
     * The codes are shared by the button label switch in getimageDialog and the endpoint switch in
     * friendAction, so both must change together.
     */
    private int friendStatus = 0; //0=None,1=Friend,2=Not Yet,3=Requested,4=Waiting,5=Block
    UserModel mUserData;

    private VisitorAdapter billionaireAdapter;
    private List<VisitorUserModel> billionaireUserList;
    private Connection checkSubscriptionConnection;
    private Connection friendActionConnection;
    private UserSessionManager session;


    /**
     * Builds and shows the profile dialog for the room host. mUserData must already be set, since
     * its id, friend status, name and VIP flag are read straight away.
     */
    public void getimageDialog() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        ImageDialog = new Dialog(this);
        ImageDialog.setContentView(R.layout.dialog_user_profile);
        ImageDialog.getWindow().setBackgroundDrawable(null);
        ImageDialog.setCanceledOnTouchOutside(true);

        ImageView cover    = (ImageView) ImageDialog.findViewById(R.id.backdrop);
        ImageView badgeVip = (ImageView) ImageDialog.findViewById(R.id.bgVip);
        ImageView btnReport = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        FontTextView level = (FontTextView) ImageDialog.findViewById(R.id.lvl);
        FontTextView username = (FontTextView) ImageDialog.findViewById(R.id.nama_user);
        FontTextView tvAbout = (FontTextView) ImageDialog.findViewById(R.id.tvAbout);
        FontTextView friends = (FontTextView) ImageDialog.findViewById(R.id.friends);
        FontTextView follower = (FontTextView) ImageDialog.findViewById(R.id.follower);
        FontTextView following = (FontTextView) ImageDialog.findViewById(R.id.following);
        FontTextView tvfriend = (FontTextView) ImageDialog.findViewById(R.id.tvFriend);
        FontTextView tvfollow = (FontTextView) ImageDialog.findViewById(R.id.tvfollow);

        LinearLayout layout = (LinearLayout) ImageDialog.findViewById(R.id.llFriend);
        RecyclerView rvBillionaire = (RecyclerView) ImageDialog.findViewById(R.id.rvBillionaire);

        ImageDialog.show();

        // The adapter is attached before the data arrives so the row has an adapter from the
        // start; getTopBillionaire later swaps in its own.
        VisitorAdapter adapter = new VisitorAdapter(this, billionaireUserList);
        rvBillionaire.setAdapter(adapter);
        final LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBillionaire.setLayoutManager(ll);
        getTopBillionaire(rvBillionaire);

        // load friend, follower and following counts
        getInfoUserRoom(friends,follower,following);

        // The server status strings map onto the numeric friendStatus codes listed on the field;
        // an unknown string leaves the previous value, which starts at 0 and then hides the friend
        // button.
        switch (mUserData.getFriendStatus()){
            case "NOT_YET":
                //ADD FRIEND
                friendStatus = 2;
                break;
            case "WAITING":
                //ACCEPT REQUEST
                friendStatus = 4;
                break;
            case "REQUESTED":
                //CANCEL REQUEST
                friendStatus = 3;
                break;
            case "FRIEND":
                //UNFRIEND
                friendStatus = 1;
                break;
            case "BLOCK":
                friendStatus = 5;
                break;
        }

        // update friend button
        String friendBtnText = "";
        // Status 5 (BLOCK) and 0 fall through with an empty label, which hides the button below so
        // no friend action can be sent for them.
        switch (friendStatus) {
            case 0: //NONE
                break;
            case 1: //FRIEND
                friendBtnText = "Unfriend";
                break;
            case 2: // Not_YET
                friendBtnText = "Add Friend";
                break;
            case 3: //REQUEST
                friendBtnText = "Cancel Request";
                break;
            case 4: // WAITING
                friendBtnText = "Accept Request";
                break;
            default:
        }

        if(friendBtnText.length()!=0){
            tvfriend.setText(friendBtnText);
        }else{
            // no friend action for this state
            tvfriend.setVisibility(View.GONE);
        }


        // update additional user info
        Glide.with(this).load(roomAvatar).into(cover);
        level.setText("Lv. " + idolLevel);
        // The display name is preferred; an empty one falls back to the nickname.
        username.setText(mUserData.getDisplayName().isEmpty() ? mUserData.getNickname(): mUserData.getDisplayName());
        tvAbout.setText(mUserData.getAbout());

        // Only the exact string "1" shows the VIP badge; any other value hides it.
        if(mUserData.getVip().equals("1"))
            badgeVip.setVisibility(View.VISIBLE);
        else
            badgeVip.setVisibility(View.GONE);

        LinearLayout follow = (LinearLayout) ImageDialog.findViewById(R.id.follow);
        // The follow button state is loaded again here, and this also replaces mUserData with
        // freshly fetched data.
        fetchData(follow, tvfollow);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the current follow flag, which only becomes
                // valid after checkSubscription has answered; the counts are reloaded right away,
                // so they may still show the old numbers.
                followAction(!followed, follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });
        tvfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counts are requested again at once, so they can reflect the state before the
                // friend request has finished.
                friendAction(mUserData.getId(), follow, tvfollow);
                getInfoUserRoom(friends,follower,following);
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fetchReportList();
            }
        });
    }


    /**
     * Shows the report reasons from reasonList, so it must be called after fetchReportList has
     * filled that list. Picking a row sends the report and closes the dialog.
     */
    public void getReportDialog(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        RoomDialog = new Dialog(this);
        RoomDialog.setContentView(R.layout.dialog_report_list);
        ListView lvReport = (ListView) RoomDialog.findViewById(R.id.lvReport);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, reasonList);
        lvReport.setAdapter(adapter);
        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The toast appears before the request is sent; postReport shows the server's own
                // message once it answers.
                Toast.makeText(RoomActivity.this, "Host reported!", Toast.LENGTH_SHORT).show();
                // Reason ids are 1-based while list positions are 0-based, so tapping the third
                // row (position 2) sends reason "3"; this only lines up because reasonList was
                // filled in server order.
                int pos = position +1;
               postReport(session.getUserAsModel().getId(),mUserData.getId(),""+pos);
               RoomDialog.dismiss();
            }
        });
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);

        RoomDialog.show();
    }

    // Fetch data
    private void fetchReportList() {
        // A fresh list is made on every fetch so reasons from an earlier open are not shown twice;
        // the dialog is only built after the response fills it.
        reasonList = new ArrayList<String>();
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.getReportList();
        homeBannerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                // Parsing runs on the UI thread because the list and dialog are
                                // touched here; the body is read first, off the UI thread, since
                                // string() can only be consumed once.
                                if(success){
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {

                                        final int j = i+1;
                                        JSONObject idolData = (JSONObject) data.get(i);
                                        // Each reason object is keyed by its own 1-based position
                                        // as a string, so the first element is read with key "1",
                                        // the second with "2", and so on; an element keyed
                                        // differently throws and stops the loop with the list only
                                        // partly filled.
                                        String reason_id = idolData.getString(""+j);
                                        reasonList.add(reason_id);
                                    }getReportDialog();
                                }else{
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                    return;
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
            public void failure(TwitterException exception) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Failed fetching banner",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends one report of host_id by user_id with the chosen reason. The server message is shown
     * either way, and a network failure shows a generic toast.
     */
    private void postReport(String user_id,String host_id,String reason_id) {
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.postReportHost(user_id,host_id,reason_id);
        homeBannerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if(success){
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                }else{
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                    return;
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
            public void failure(TwitterException exception) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Failed fetching",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the add, cancel, accept or unfriend request chosen by friendStatus for the signed-in
     * user against targetID. friendStatus is not changed here, so the button label keeps its old
     * text until the dialog is rebuilt.
     */
    private void friendAction(final String targetID, final LinearLayout followButton, final FontTextView tvfollow) {
        String API = "";
        // The endpoint name follows the same friendStatus codes as the button label; for 0 or 5
        // the name stays empty and the request goes to the bare "api/" route.
        switch (friendStatus) {
            case 1: // FRIEND
                API = "friendUnfriend";
                break;
            case 2: //BLANK / NOT_YET
                API = "friendAdd";
                break;
            case 3: //REQUESTED
                API = "friendCancelRequest";
                break;
            case 4: // WAITING
                API = "friendAccept";
                break;
        }

        friendActionConnection = new Connection(RoomActivity.this, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                Toast.makeText(RoomActivity.this, "friend action taken successfully ", Toast.LENGTH_SHORT).show();
                                if(mUserData != null){
                                    // On success other parts of the app are told, through the bus,
                                    // that this user's data changed; mUserData is checked first
                                    // because it can be replaced by fetchData.
                                    notifyWithGuid(mUserData.getGuid());
                                }
                            } else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Failed on doing friend action", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener tryAgainListener) {

            }
        }, "https://beta.fanroom.example/index.php?r=api/" + API, false, 0, "Friend Action");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", targetID);
        // The session token goes along with the ids so the server can check the request belongs to
        // the signed-in user.
        params.put("token", session.getUserAsModel().getToken());
        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Fills billionaireUserList from the response and then sets a new adapter on the view,
     * replacing the one set when the dialog was built. Items are appended, so calling this again
     * without clearing the list shows users twice.
     */
    private void getTopBillionaire(final RecyclerView rvBillionaire) {
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> topBillionaireResults = idolService.getTopBillionaire(mUserData.getId());
        topBillionaireResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if(success){
                            JSONArray data = jsonObj.getJSONArray("data");
                            // Only the fourth element (index 3) of "data" is read, and it must
                            // itself be an array of user objects; a shorter "data" array throws
                            // and leaves the list empty.
                            JSONArray all = data.getJSONArray(3);

                            for (int i = 0; i < all.length(); i++) {


                                JSONObject idolData = (JSONObject) all.get(i);
                                String id = idolData.getString("id");
                                String level = idolData.getString("level");
                                String group_id = idolData.getString("group_id");
                                String gender = idolData.getString("gender");
                                String nickname = idolData.getString("nickname");

                                String profile_picture = idolData.getString("profile_pict");

                                // Only id, level, group, gender, name and picture come from the
                                // response; the other fields are set to empty strings so the
                                // adapter never reads null.
                                VisitorUserModel vUser = new VisitorUserModel();
                                vUser.setId(id);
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

                                billionaireUserList.add(vUser);
                            }
                            billionaireAdapter = new VisitorAdapter(RoomActivity.this, billionaireUserList);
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
            public void failure(TwitterException exception) {
            }
        });
    }

    // loads the friend count, then the follower count, then the following count
    private void getInfoUserRoom(final FontTextView friend, final FontTextView follower,final FontTextView following) {
        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> infoUserResults = idolService.getFriendList(mUserData.getId());
        infoUserResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if(success){
                            JSONArray data = jsonObj.getJSONArray("data");
                            // The count is the number of entries returned, not a total field from
                            // the server.
                            friend.setText(""+data.length());
                            APIService idolService = retrofit.create(APIService.class);

                            // The same id and the same second argument are used for both the
                            // follower and following calls, so the two counts stay comparable.
                            Call<ResponseBody> followerResults = idolService.getFriendFollower(mUserData.getId(),"1000000");
                            followerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
                                @Override
                                public void success(Result<ResponseBody> result) {
                                    try {
                                        final String jsonString = result.data.string();
                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonString);
                                            boolean success = jsonObj.getBoolean("status");
                                            if(success){
                                                JSONArray data = jsonObj.getJSONArray("data");
                                                follower.setText(""+data.length());
                                                APIService idolService = retrofit.create(APIService.class);

                                                Call<ResponseBody> followerResults = idolService.getFriendFollowing(mUserData.getId(),"1000000");
                                                followerResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
                                                    @Override
                                                    public void success(Result<ResponseBody> result) {
                                                        try {
                                                            final String jsonString = result.data.string();
                                                            try {
                                                                JSONObject jsonObj = new JSONObject(jsonString);
                                                                boolean success = jsonObj.getBoolean("status");
                                                                if(success){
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
                                                    public void failure(TwitterException exception) {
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
                                public void failure(TwitterException exception) {
                                }
                            });
                        }
                        else{
                            String message = jsonObj.getString("message");
                            Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }


    /**
     * Only the label changes; followButton is passed but not used.
     */
    private void handleFollowingBtn(LinearLayout followButton, FontTextView tvfollow) {
        if (followed) {
            tvfollow.setText("Unfollow");

        } else {
            tvfollow.setText("Follow");
        }
    }

    /**
     * Replaces mUserData with the fetched user, then checks the follow state on the UI thread. On
     * failure the follow button keeps whatever visibility it had.
     */
    private void fetchData(final LinearLayout followButton, final FontTextView tvfollow) {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel result) {
                mUserData = result;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscription(followButton, tvfollow);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The "status" value of the reply is used directly as the follow flag, so true means the
     * signed-in user follows visitedUserId. The button is shown only after a successful parse and
     * hidden on parse or network failure.
     */
    private void checkSubscription(final LinearLayout followButton, final FontTextView tvfollow) {
        checkSubscriptionConnection = new Connection(RoomActivity.this, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            followed = jsonObj.getBoolean("status");
                            followButton.setVisibility(View.VISIBLE);
                            handleFollowingBtn(followButton, tvfollow);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RoomActivity.this, "Failed on parsing data", Toast.LENGTH_SHORT).show();
                            followButton.setVisibility(View.GONE);
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object value, int type) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Failed on check subscription", Toast.LENGTH_SHORT).show();
                        followButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener tryAgainListener) {

            }
        }, "https://beta.fanroom.example/index.php", false, 0, "Check Subscription");
        HashMap<String, String> params = new HashMap<>();
        // The route goes in the "r" query parameter here, while friendAction puts it in the URL
        // itself; both reach the same index.php entry.
        params.put("r", "api/IsSubscribedByUser");
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", visitedUserId);
        checkSubscriptionConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Posts the guid on the bus so subscribers can refresh that user. Any exception from posting
     * is caught and logged so a subscriber error cannot crash the friend action.
     */
    private void notifyWithGuid(String guid) {
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
