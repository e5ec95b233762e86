/*
 * Lists the logged-in user's friends in a ListView and opens a friend's profile when a row is
 * tapped. onCreateView wires the loader, swipe refresh, list and adapter. onResume and
 * pull-to-refresh then request the friend list for the session user's id. The raw JSON reply is
 * parsed on the UI thread into FriendModel rows in the shared friendList, and the adapter is then
 * refreshed. A failure only hides the progress loader.
 */
package com.ixlebex.idolinkz.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.FriendAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.FriendModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FriendListFragment extends Fragment {

    private View rootView;
    /**
     * Passed to friendAdapter and indexed by the row click listener. fetchFriendList clears and
     * refills it on each reply whose status is true.
     */
    ArrayList<FriendModel> friendList;

    private FriendAdapter friendAdapter;
    /**
     * Read once from the session in initialize; its id is sent with every friend list request.
     */
    private UserModel loggedInUser;

    // progress loader
    private ProgressBar progressLoader;

    // swipe layout
    private SwipeRefreshLayout swipeRefresh;
    Retrofit retrofit;

    private Connection getFriendListConnection;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned before initialize, which finds every child view through it.
        rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);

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

        // Reloads every time the screen comes back into view; each reply replaces the rows.
        fetchFriendList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (getFriendListConnection != null) {
            try {
                getFriendListConnection.setTarget(null);
                getFriendListConnection.cancel(true);
                getFriendListConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets retrofit, loggedInUser, progressLoader and friendAdapter, all of which fetchFriendList
     * uses. It is called from onCreateView, which runs before onResume triggers the first fetch.
     */
    private void initialize() {

        initializeRetrofit();

        // Get logged in user
        UserSessionManager session = new UserSessionManager(getActivity());
        loggedInUser = session.getUserAsModel();

        // progress loader
        progressLoader = (ProgressBar) rootView.findViewById(R.id.progressLoader);
        // The loader starts hidden. fetchFriendList shows it, and both callbacks hide it on their
        // normal paths.
        progressLoader.setVisibility(View.GONE);

        // populate the swipe refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFriendList();

                // The swipe spinner is stopped at once instead of when the reply arrives, so
                // progressLoader is the only sign that the request is still running.
                swipeRefresh.setRefreshing(false);
            }
        });

        ListView followedFriendLV = (ListView) rootView.findViewById(R.id.followList);
        friendList = new ArrayList<>();
        // friendList is handed to the adapter here. fetchFriendList later edits that list and then
        // calls refreshCurrentCategory.
        friendAdapter = new FriendAdapter(getActivity(), friendList, 3, null);

        followedFriendLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The clicked position is used directly as an index into friendList, so the rows
                // are expected to be in list order.
                FriendModel selectedFriend = friendList.get(position);

                // Open user profile activity
                Intent intent = new Intent(getActivity(), OtherUserprofileActivity.class);
                // The profile screen receives only the friend's id, under the key "id".
                intent.putExtra("id", selectedFriend.getId());

                startActivity(intent);
            }
        });

        followedFriendLV.setAdapter(friendAdapter);
    }

    private void initializeRetrofit()
    {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.streaming.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
    /**
     * Each call sends a new request. The call returns a raw ResponseBody, so the reply is parsed
     * by hand with org.json rather than by the Gson converter.
     */
    private void fetchFriendList() {
        // start progress loader
        progressLoader.setVisibility(View.VISIBLE);

        // initialize API service and send request
        APIService friendService = retrofit.create(APIService.class);
        // The second argument is sent as an empty string.
        Call<ResponseBody> IdolListResults = friendService.getAllFriendList(loggedInUser.getId(), "");

        IdolListResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {


                try {
                    // The body is read into a string before switching threads. If reading fails,
                    // the outer catch prints the error and the loader stays visible.
                    final String jsonString = result.data.string();

                    // If the fragment is no longer attached, getActivity() returns null. The
                    // resulting exception is caught below, and the reply is dropped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loader is hidden before parsing, so it disappears even when
                                // the JSON is malformed.
                                progressLoader.setVisibility(View.GONE);

                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean status = jsonObj.getBoolean("status");

                                if (status) {
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    // The list is cleared only when status is true, so a false
                                    // status keeps the previous rows.
                                    friendList.clear();

                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject friendData = (JSONObject) data.get(i);

                                        String id = friendData.getString("user_id");
                                        // group_id, vip, level and guid are optional and have
                                        // defaults. user_id, username, title, gender and pPict are
                                        // required; a missing one throws JSONException, which
                                        // stops the loop and skips the adapter refresh.
                                        String groupId = (friendData.has("group_id")) ? friendData.getString("group_id") : "";
                                        String username = friendData.getString("username");
                                        // The title field fills both the nickname and the display
                                        // name.
                                        String nickname = friendData.getString("title");
                                        String displayName = friendData.getString("title");
                                        String city = "";
                                        String about = "";
                                        String gender = friendData.getString("gender");
                                        String url = "";
                                        String imageProfile = friendData.getString("pPict");
                                        boolean isVip = (friendData.has("vip")) ? friendData.getBoolean("vip") : false;
                                        String level = (friendData.has("level")) ? friendData.getString("level") : "0";
                                        String guid = (friendData.has("guid")) ? friendData.getString("guid") : "";

                                        // check if requested friend exists in list, if not add new
                                        int friendIndex = friendAdapter.friendIndex(id);

                                        if (friendIndex != -1) {
                                            friendList.get(friendIndex).setIsFriend(true);

                                        } else {
                                            FriendModel newFriendReq = new FriendModel(username, imageProfile);
                                            newFriendReq.setId(id);
                                            newFriendReq.setGroupId(groupId);
                                            newFriendReq.setNickName(nickname);
                                            newFriendReq.setDisplayName(displayName);
                                            newFriendReq.setCity(city);
                                            newFriendReq.setAbout(about);
                                            // Gender is stored as 1 only for "male" in any letter
                                            // case. Every other value, including an empty string,
                                            // becomes 0.
                                            newFriendReq.setGender((gender.equalsIgnoreCase("male")) ? 1 : 0);
                                            newFriendReq.setUrl(url);
                                            newFriendReq.setIsVIP(isVip);
                                            newFriendReq.setIsFollowed(false);
                                            newFriendReq.setIsFollowing(false);
                                            newFriendReq.setIsFriend(true);
                                            newFriendReq.setIsRequestingFriend(false);
                                            newFriendReq.setLevel(level);
                                            newFriendReq.setGuid(guid);

                                            friendList.add(newFriendReq);
                                        }

                                    }

                                    // refresh adapter
                                    friendAdapter.refreshCurrentCategory();
                                } else {
                                    // Get error message
                                    jsonObj.getString("message");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }

            @Override
            public void failure(TwitterException exception) {
                // On failure only the loader is hidden. The current rows stay, and no message is
                // shown.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLoader.setVisibility(View.GONE);
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
}
