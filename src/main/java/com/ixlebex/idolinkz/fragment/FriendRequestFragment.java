/*
 * Shows the logged-in user's incoming friend requests in a list and lets each row be followed,
 * unfollowed or accepted. fetchFriendRequest loads the requests through Retrofit, parses the JSON
 * by hand into FriendModel rows and refreshes the adapter, which shares the same friendList. The
 * follow and accept actions come in through the FriendCallback methods with a row position. Each
 * one posts to the server through a Connection, updates that row on success and posts an
 * EventNotifyGuid on the Otto bus. Pending connections are cancelled in onDestroy, and the bus is
 * registered only between onResume and onPause.
 */
package com.ixlebex.idolinkz.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.FriendCallback;
import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.FriendAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.model.FriendModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.fragment.RoboFragment;

/**
 * Implements FriendCallback and hands itself to FriendAdapter; each callback method takes a row
 * index into friendList.
 */
public class FriendRequestFragment extends RoboFragment implements FriendCallback{

    /**
     * Used by notifyUserWithGUID to post events; it is registered only while the fragment is
     * resumed.
     */
    @Inject
    private Bus mBus;

    private View rootView;
    /**
     * Held so onDestroy can detach and cancel them. Each field keeps only the latest request of
     * its kind, because follow and acceptFriendReq overwrite it on every call.
     */
    private Connection getFriendRequestConnection, followConnection, acceptFriendRequestConnection;
    Retrofit retrofit;
    private UserModel loggedInUser;
    /**
     * The same list instance the adapter receives in initialize. The fetch and the actions change
     * it in place and then call refreshCurrentCategory, rather than handing the adapter a new
     * list.
     */
    ArrayList<FriendModel> friendList;
    private FriendAdapter friendAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friend_list,container,false);
        // initialize looks up views through rootView, so the inflate must come first.
        initialize();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause, so the fragment is on the bus only while resumed.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each connection is detached with setTarget(null), cancelled and dropped inside its own
        // try, so an exception from one does not stop the others from being cleared.
        if(getFriendRequestConnection != null ) {
            try {
                getFriendRequestConnection.setTarget(null);
                getFriendRequestConnection.cancel(true);
                getFriendRequestConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(followConnection != null ) {
            try {
                followConnection.setTarget(null);
                followConnection.cancel(true);
                followConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(acceptFriendRequestConnection != null ) {
            try {
                acceptFriendRequestConnection.setTarget(null);
                acceptFriendRequestConnection.cancel(true);
                acceptFriendRequestConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void initialize(){

        // Retrofit must exist before fetchFriendRequest, at the end of this method, calls
        // retrofit.create.
        initializeRetrofit();

        UserSessionManager session = new UserSessionManager(getActivity());
        // loggedInUser supplies the id and token sent with every request in this fragment.
        loggedInUser = session.getUserAsModel();

        progressLoader = (ProgressBar) rootView.findViewById(R.id.progressLoader);
        // Starts hidden; fetchFriendRequest shows it and its callbacks hide it again.
        progressLoader.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendRequest();
                // The fetch is asynchronous, so the swipe indicator stops at once and
                // progressLoader alone shows that the request is still running.
                swipeRefresh.setRefreshing(false);

            }
        });

        ListView followedFriendLV = (ListView) rootView.findViewById(R.id.followList);

        friendList = new ArrayList<>();
        // The adapter wraps friendList itself and gets this fragment as its FriendCallback.
        friendAdapter = new FriendAdapter(getActivity(),friendList, 4,this);

        followedFriendLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes friendList directly; the selected user's id goes to the profile
                // screen as the "id" extra.
                FriendModel selectedFriend = friendList.get(position);
                Intent intent = new Intent(getActivity(), OtherUserprofileActivity.class);
                intent.putExtra("id",selectedFriend.getId());
                startActivity(intent);
            }
        });

        followedFriendLV.setAdapter(friendAdapter);

        // Initial load; the swipe listener and acceptFriendReq trigger the same fetch later.
        fetchFriendRequest();
    }

    private void initializeRetrofit(){
        // The Gson converter is registered, but getFriendRequest is consumed as a raw ResponseBody
        // that fetchFriendRequest parses with org.json.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each reply replaces the rows of friendList, so a refresh, including the one after an accept,
     * shows the server's current requests once.
     */
    private void fetchFriendRequest(){
        progressLoader.setVisibility(View.VISIBLE);
        APIService friendService = retrofit.create(APIService.class);

        Call<ResponseBody> IdolListResults = friendService.getFriendRequest(loggedInUser.getId(),loggedInUser.getToken(),"");
        // A Twitter SDK Callback serves as the Retrofit callback, so results arrive as
        // success(Result), with the body in result.data, or as failure(TwitterException).
        IdolListResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // The body is read into a string before switching to the UI thread. Any
                    // exception here is caught and printed by the outer catch, including the one
                    // raised when getActivity() returns null after the fragment is detached.
                    final String jsonString = result.data.string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressLoader.setVisibility(View.GONE);
                                JSONObject jsonObj = new JSONObject(jsonString);
                                // A false status leaves friendList untouched, so the previous rows
                                // stay on screen.
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {

                                    JSONArray data = jsonObj.getJSONArray("data");
                                    friendList.clear();

                                    for(int i = 0; i < data.length(); i++){
                                        JSONObject friendData = (JSONObject) data.get(i);

                                        // Optional keys fall back to defaults: empty strings for
                                        // ids and names, vip false and level "0". The keys read
                                        // with plain getString below must be present.
                                        String id   = friendData.has("user_id") ? friendData.getString("user_id") : "";
                                        String groupId   = friendData.has("group_id") ? friendData.getString("group_id") : "";
                                        String username   = friendData.has("username") ? friendData.getString("username") : "";
                                        // If a row lacks title, gender or pPict, getString throws
                                        // JSONException partway through the loop. The list then
                                        // holds only the rows parsed so far, and
                                        // refreshCurrentCategory is skipped.
                                        String nickname   = friendData.getString("title");
                                        String displayName   = friendData.getString("title");
                                        // City, about and url are not read from the reply and are
                                        // always set empty.
                                        String city   = "";
                                        String about   = "";
                                        String gender   = friendData.getString("gender");
                                        String url   = "";
                                        String imageProfile   = friendData.getString("pPict");
                                        boolean isVip   = friendData.has("vip") ? friendData.getBoolean("vip") : false;
                                        String level   = friendData.has("level") ? friendData.getString("level") : "0";
                                        String guid   = friendData.has("guid") ? friendData.getString("guid") : "";

                                        FriendModel newFriendReq = new FriendModel(username, imageProfile);
                                        newFriendReq.setId(id);
                                        newFriendReq.setGroupId(groupId);
                                        newFriendReq.setNickName(nickname);
                                        newFriendReq.setDisplayName(displayName);
                                        newFriendReq.setCity(city);
                                        newFriendReq.setAbout(about);
                                        // Case-insensitive match: "Male" or "male" gives 1, and
                                        // any other value, such as "female" or "", gives 0.
                                        newFriendReq.setGender(gender.equalsIgnoreCase("male") ? 1 : 0 );
                                        newFriendReq.setUrl(url);
                                        // Every parsed row starts as a pending request: not
                                        // followed, not following, not a friend, and requesting
                                        // true. acceptFriendReq later flips the last two.
                                        newFriendReq.setIsFollowed(false);
                                        newFriendReq.setIsFollowing(false);
                                        newFriendReq.setIsFriend(false);
                                        newFriendReq.setIsRequestingFriend(true);
                                        newFriendReq.setIsVIP(isVip);
                                        newFriendReq.setLevel(level);
                                        newFriendReq.setGuid(guid);


                                        friendList.add(newFriendReq);
                                    }

                                    // Makes the adapter redraw from the refilled friendList.
                                    friendAdapter.refreshCurrentCategory();
                                } else {
                                    String message = jsonObj.getString("message");


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the loader is hidden; the list keeps its previous
                            // rows.
                            progressLoader.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * isFollowing picks the endpoint, UserSubscribe for true and UserUnSubscribe for false, as
     * well as the wording of the failure toast. position must be a valid index when this is
     * called, because target_id is read from friendList before the request goes out.
     */
    private void follow(final boolean isFollowing, final int position){
        followConnection = new Connection(getActivity(), new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object result, int callID) {
                try {
                    final String jsonString = (String)result;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {

                                    // The reply can arrive after a refresh has replaced
                                    // friendList, so the index is checked against the current size
                                    // before use.
                                    if (position < friendList.size()) {
                                    friendList.get(position).setIsFollowed(isFollowing);

                                    friendAdapter.refreshCurrentCategory();

                                    // After the local update, the row's guid is posted on the bus.
                                    notifyUserWithGUID(friendList.get(position).getGuid());
                                    }


                                } else {
                                    // A false status shows the server's message as a toast and
                                    // leaves the row unchanged.
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object result, int callID) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),"Failed on " + (isFollowing ? "following":"unfollowing"), Toast.LENGTH_SHORT).show();

                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFinish(Object result, int callID) {

            }

            @Override
            public void callBackOnConnect(Object result, int callID) {

            }

            @Override
            public void callBackBegin(Object result, int callID) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        },"https://server.example/index.php?r=api/" + (isFollowing ? "UserSubscribe" : "UserUnSubscribe"), false, 0, "(Un)Follow Friend");
        // The body is built after the Connection exists and is sent as a POST with the user id,
        // the target row's id and the session token.
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("user_id", loggedInUser.getId());
        postData.put("target_id", friendList.get(position).getId());
        postData.put("token", loggedInUser.getToken());
        followConnection.asyncConnectRequest(postData, RestClient.RequestMethod.POST);
    }



    /**
     * FriendCallback entry point; it delegates to the private follow with true, and unfollow below
     * does the same with false.
     */
    @Override
    public void follow(int position) {
        follow(true, position);
    }

    @Override
    public void unfollow(int position) {
        follow(false, position);
    }

    /**
     * Sends the same request shape as follow, but to the friendAccept endpoint, for the row at
     * position.
     */
    @Override
    public void acceptFriendReq(final int position) {

        // On success the row is marked as a friend, then fetchFriendRequest runs again, which
        // replaces the list with the server's current requests.
        acceptFriendRequestConnection = new Connection(getActivity(), new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object result, int callID) {
                final String jsonString = (String)result;
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {

                                    // Skips the local update when the list has shrunk in the
                                    // meantime; the refetch below still runs on any true status.
                                    if (position < friendList.size()) {
                                    friendList.get(position).setIsRequestingFriend(false);
                                    friendList.get(position).setIsFriend(true);
                                    // The toast shows displayName, which the fetch filled from the
                                    // reply's title field.
                                    Toast.makeText(getActivity(),"accept friend req from: " + friendList.get(position).getDisplayName(), Toast.LENGTH_SHORT).show();

                                    friendAdapter.refreshCurrentCategory();

                                    notifyUserWithGUID(friendList.get(position).getGuid());
                                    }

                                    fetchFriendRequest();

                                } else {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object result, int callID) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),"Failed on accept friend request", Toast.LENGTH_SHORT).show();

                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnFinish(Object result, int callID) {

            }

            @Override
            public void callBackOnConnect(Object result, int callID) {

            }

            @Override
            public void callBackBegin(Object result, int callID) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        },"https://server.example/index.php?r=api/"+"friendAccept", false, 0, "Accept Friend Req");
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("user_id", loggedInUser.getId());
        postData.put("target_id", friendList.get(position).getId());
        postData.put("token", loggedInUser.getToken());
        acceptFriendRequestConnection.asyncConnectRequest(postData, RestClient.RequestMethod.POST);
    }

    /**
     * Wraps the guid in an EventNotifyGuid and posts it on the Otto bus for any registered
     * subscribers. An exception from the post is printed and swallowed, so the caller's UI update
     * carries on.
     */
    private void notifyUserWithGUID(String guid){
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
