package com.ixlebex.idolinkz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlebex.idolinkz.adapter.FriendAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.FriendModel;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FollowerActivity extends AppCompatActivity {

    private ArrayList<FriendModel> userList;
    private FriendAdapter userAdapter;
    private ProgressBar progressLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getListTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressLoader = (ProgressBar) findViewById(R.id.progressLoader);
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchList();
                swipeRefresh.setRefreshing(false);
            }
        });

        userList = new ArrayList<>();
        userAdapter = new FriendAdapter(this, userList, getListCategory(), null);
        ListView listView = (ListView) findViewById(R.id.followList);
        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(FollowerActivity.this, OtherUserprofileActivity.class);
                intent.putExtra("id", ((FriendModel) userAdapter.getItem(position)).getId());
                startActivity(intent);
            }
        });

        fetchList();
    }

    protected String getListTitle() {
        return "Followers";
    }

    protected int getListCategory() {
        return FriendAdapter.CATEGORY_FOLLOWER;
    }

    protected Call<ResponseBody> requestList(APIService service, String userId) {
        return service.getFriendFollower(userId, "");
    }

    private void fetchList() {
        progressLoader.setVisibility(View.VISIBLE);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.streaming.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        String userId = new UserSessionManager(this).getUserAsModel().getId();
        requestList(retrofit.create(APIService.class), userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                progressLoader.setVisibility(View.GONE);
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    if (!jsonObj.getBoolean("status")) {
                        Toast.makeText(FollowerActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    userList.clear();
                    JSONArray data = jsonObj.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject userData = data.getJSONObject(i);
                        FriendModel user = new FriendModel(userData.getString("username"), userData.getString("pPict"));
                        user.setId(userData.getString("user_id"));
                        user.setGroupId(userData.optString("group_id"));
                        user.setNickName(userData.getString("title"));
                        user.setDisplayName(userData.getString("title"));
                        user.setGender(userData.getString("gender").equalsIgnoreCase("male") ? 1 : 0);
                        user.setIsVIP(userData.optBoolean("vip"));
                        user.setLevel(userData.optString("level", "0"));
                        user.setGuid(userData.optString("guid"));
                        user.setIsFollowing(getListCategory() == FriendAdapter.CATEGORY_FOLLOWER);
                        user.setIsFollowed(getListCategory() == FriendAdapter.CATEGORY_FOLLOWING);
                        userList.add(user);
                    }
                    userAdapter.refreshCurrentCategory();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                progressLoader.setVisibility(View.GONE);
                Toast.makeText(FollowerActivity.this, "Failed on load " + getListTitle().toLowerCase(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
