/*
 * Shows a RecyclerView of idols, each row with an upper-cased nickname, a picture, a follower
 * count and a follow button. Every bind starts three asynchronous lookups: a follower count
 * through Retrofit, the idol's user data through the session, and the picture through Glide. When
 * the user data arrives, a subscription check sets the button. The follower view carries the idol
 * id as its tag, and the button carries its Boolean follow state. Async replies use these tags to
 * find whether the row still shows their idol. Tapping the name or picture opens the profile
 * screen; tapping the button posts a follow or unfollow through a Connection and reinitializes the
 * fragment.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.fragment.FollowFragment;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.VHIdolFollow> {
    public static final int CHAT_ROOM_CODE=24;
    /**
     * Shared by every row: each bind resets it and async replies overwrite it, so it holds
     * whichever row's reply arrived last; each button keeps its own row's state as its tag.
     */
    private boolean followed;
    /**
     * This is the same list object the caller passed in, not a copy; binds and getItemCount read
     * it directly.
     */
    private ArrayList<IdolModel> idols= new ArrayList<>();
    private HomeFragment homeFragment= new HomeFragment();
    private Context mContext;
    Retrofit retrofit;
    ProgressDialog pDialog;
    /**
     * Overwritten on each bind, so it holds the live type of the most recently bound row.
     */
    String liveType;
    /**
     * followActionConnection is replaced by a new Connection on every follow or unfollow click.
     */
    private Connection followActionConnection,isUserKickedConnection;
    /**
     * Set by whichever fetchData reply arrives last, across all rows. followAction reads its guid
     * after a successful follow or unfollow, and skips that step while it is still null.
     */
    UserModel mUserData;
    FollowFragment followFragment;
    private UserSessionManager session;

    /**
     * The constructor does not build retrofit, so the initializeRetrofit call at the start of each
     * bind must run before any lookup reads that field.
     */
    public FollowAdapter(Context context, ArrayList<IdolModel> data,FollowFragment ff) {
        this.mContext = context;
        this.idols =data;
        this.followFragment=ff;
        session = new UserSessionManager(mContext);
    }



    @Override
    public VHIdolFollow onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_idol_follow, viewGroup, false);
        final VHIdolFollow holder = new VHIdolFollow(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(final VHIdolFollow holder, final int position) {
        // position indexes idols directly, so it must be below getItemCount.
        final IdolModel idol= idols.get(position);
        liveType=idol.getLiveType();
        holder.idolName.setText((idol.getNickname()).toUpperCase());

        // Reset before the lookups start; this row's real state is written only when
        // checkSubscription's reply arrives.
        followed=false;
        // Rebuilt on every bind, ahead of getInfoUserRoom and the checkSubscription that fetchData
        // triggers later, because both read the retrofit field.
        initializeRetrofit();
        // The idol id on the follower view marks which idol this row shows. Async replies compare
        // against it and skip their update when the recycled row has since been bound to another
        // idol.
        holder.follower.setTag(idol.getId());
        getInfoUserRoom(idol.getId(),holder.follower);

        // Chains a session lookup and then checkSubscription, which makes the button visible and
        // sets its label and Boolean tag.
        fetchData(idol.getId(), holder.btnFollow,holder.follower);
        Glide.with(mContext)
                .load(idol.getPictureUrl())
                .thumbnail(0.4f)
                .into(holder.idolImage);

        // The name and the picture both open the profile screen, passing the idol id as the "id"
        // extra.
        holder.idolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, OtherUserprofileActivity.class);
                i.putExtra("id",idol.getId());
                mContext.startActivity(i);
            }
        });
        holder.idolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, OtherUserprofileActivity.class);
                i.putExtra("id",idol.getId());
                mContext.startActivity(i);
            }
        });

        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializeRetrofit();
                // Toggles this row's own state, kept on its button.
                followAction(idol.getId(),!Boolean.TRUE.equals(holder.btnFollow.getTag()),holder.btnFollow,holder.follower);
                // Runs right after the request is queued, without waiting for its reply.
                followFragment.initialize();
            }
        });

    }

    /**
     * Holds the four views of one item_idol_follow row; follower shows the count text and carries
     * the idol id tag.
     */
    public static class VHIdolFollow extends RecyclerView.ViewHolder {
        public TextView idolName,btnFollow,follower;
        public ImageView idolImage;
        public VHIdolFollow(final View v) {
            super(v);
            idolName = (TextView) v.findViewById(R.id.nama_user);
            follower = (TextView) v.findViewById(R.id.textpesan);
            btnFollow = (TextView) v.findViewById(R.id.btnFollow);
            idolImage = (ImageView) v.findViewById(R.id.avatar);
        }
    }

    /**
     * Builds a new Retrofit with Gson conversion on each call, and the result replaces the shared
     * field used by getInfoUserRoom and checkSubscription.
     */
    private void initializeRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.fanhub.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Wraps the guid in an EventNotifyGuid; any exception raised while building it is printed and
     * swallowed.
     */
    private void notifyWithGuid(String guid){
        try{
            EventNotifyGuid model = new EventNotifyGuid();
            model.setGuid(guid);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Posts a follow or unfollow for idol_id, and follow chooses both the endpoint and the failure
     * toast text. The poster's id and token are read from the session's user at the time of the
     * click.
     */
    private void followAction(String idol_id,boolean follow,TextView followButton,TextView tvfollow){
        followActionConnection = new Connection(mContext, new ConnectionInterface() {
            @Override
            public void callBackBegin(Object result, int code) {

            }

            @Override
            public void callBackOnConnect(Object result, int code) {

            }

            @Override
            public void callBackOnSuccess(Object result, int code) {
                // The Connection hands back the raw body as a String. Parsing and view updates are
                // posted through MainActivity's runOnUiThread, so mContext must be that activity.
                final String jsonString=(String)result;
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj= new JSONObject(jsonString);
                            // A true status changes the row only after the server accepts the
                            // request. On false the server's message is toasted and the label
                            // stays as it was.
                            boolean success=jsonObj.getBoolean("status");
                            if(success){
                                followed = follow;
                                handleFollowingBtn(followButton,tvfollow);
                                // mUserData belongs to whichever row's fetchData replied last, not
                                // necessarily to this idol.
                                if(mUserData != null)
                                    notifyWithGuid(mUserData.getGuid());
                            }else{
                                String message=jsonObj.getString("message");
                                Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only printed, and the button keeps its previous
                            // label and tag.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object result, int code) {
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // follow is the direction that was requested, so the toast names the
                        // action that failed.
                        Toast.makeText(mContext,"Failed on "+(follow?"followed" :"unfollowing"),Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object result, int code) {
            }

            @Override
            public void showPopUpMessage(String message, String type, View.OnClickListener OC) {
            }

        },"https://beta.fanhub.example/index.php?r=api/"+(follow?"UserSubscribe":"UserUnSubscribe"),false,0,"(Un)Follow Friend");

        // The server receives the session user's id, the idol's id and the session token as POST
        // form fields.
        HashMap<String,String> params = new HashMap<>();
        params.put("user_id",session.getUserAsModel().getId());
        params.put("target_id",idol_id);
        params.put("token",session.getUserAsModel().getToken());
        followActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Counts followers as the length of the reply's data array. For example, a data array of 12
     * entries shows "FOLLOWERS 12".
     */
    private void getInfoUserRoom(String idol_id, final TextView follower){
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> infoUserResults = idolService.getFriendFollower(idol_id,"10000");
        infoUserResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {

                try {
                    // Reading the body can throw IOException, which is printed and leaves the
                    // count text unchanged.
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean status = jsonObj.getBoolean("status");
                        if (status) {
                            JSONArray dt= jsonObj.getJSONArray("data");
                            // Skipped when the row now shows another idol.
                            if (idol_id.equals(follower.getTag()))
                                follower.setText("FOLLOWERS "+dt.length());

                        } else {
                            // On a false status the server's message is toasted and the count text
                            // is not touched.
                            String message =jsonObj.getString("message");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A network failure leaves the count text as it was.
            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    /**
     * Loads the idol's user data through the session and then, on the UI thread, checks the
     * subscription. A failure only toasts the message and leaves the button in its current state.
     */
    private void fetchData(final String idol_id, final TextView followButton, final TextView tvfollow){
        // Casting mContext to MainActivity requires that activity as the context.
        session.fetchData(idol_id, (MainActivity) mContext, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel user) {
                // Stored before the hop to the UI thread and shared across rows.
                mUserData = user;
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        checkSubscription(idol_id,followButton,tvfollow);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                ((MainActivity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * Asks whether the session user is subscribed to idol_id. The reply's status field is taken as
     * the followed state itself, not as a request-success flag.
     */
    private void checkSubscription(String idol_id, final TextView followButton, final TextView tvfollow){

        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> infoUserResults = idolService.getCheckSubscription(session.getUserAsModel().getId(),idol_id);

        infoUserResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {

                try {
                    final String jsonString = result.data.string();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // The tag check comes before the shared flag is touched, so a reply for a
                        // row that has been rebound cannot change that row's button.
                        if (!idol_id.equals(tvfollow.getTag()))
                            return;
                        followed = jsonObj.getBoolean("status");
                        // Made visible explicitly because an earlier error, for a row that reused
                        // this view, may have hidden it.
                        followButton.setVisibility(View.VISIBLE);
                        handleFollowingBtn(followButton,tvfollow);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Failed on parsing data", Toast.LENGTH_SHORT).show();
                        // Parse errors hide the button, but only while the row still shows this
                        // idol.
                        if (idol_id.equals(tvfollow.getTag()))
                            followButton.setVisibility(View.GONE);
                    }

                } catch (IOException e) {
                    // A body read error is only printed, and the button keeps its current state.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // A failed check toasts and hides the button, again only if the row still shows
                // this idol.
                Toast.makeText(mContext, "Failed on check subscription", Toast.LENGTH_SHORT).show();
                if (idol_id.equals(tvfollow.getTag()))
                    followButton.setVisibility(View.GONE);
            }
        });
    }



    /**
     * Label and the button's tag follow the shared flag, just set for this row; tvfollow is not
     * touched.
     */
    private void handleFollowingBtn(TextView followButton,TextView tvfollow){
        // The click handler reads this Boolean tag to choose the next action. For example, a tag
        // of true makes the next click an unfollow, while a missing tag or false makes it a
        // follow.
        followButton.setTag(followed);
        if(followed)
            followButton.setText("Unfollow");
        else
            followButton.setText("Follow");
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return idols.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }




}
