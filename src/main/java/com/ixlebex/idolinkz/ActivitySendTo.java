package com.ixlebex.idolinkz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.FriendModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;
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

/**
 * Recipient picker for a new private message: lists the user's friends, and a tap opens the
 * conversation with that friend.
 */
public class ActivitySendTo extends AppCompatActivity {

    private ArrayList<FriendModel> friends = new ArrayList<FriendModel>();
    private ArrayAdapter<String> friendAdapter;
    private UserModel loggedInUser;

    Retrofit retrofit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Send To");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loggedInUser = new UserSessionManager(this).getUserAsModel();

        ListView friendLV = (ListView) findViewById(R.id.friendList);
        friendAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        friendLV.setAdapter(friendAdapter);
        friendLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openConversation(friends.get(position));
            }
        });

        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        fetchFriendList();
    }

    private void fetchFriendList() {
        APIService friendService = retrofit.create(APIService.class);
        Call<ResponseBody> friendResults = friendService.getAllFriendList(loggedInUser.getId(), "");

        friendResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                if (jsonObj.getBoolean("status")) {
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject friendData = (JSONObject) data.get(i);

                                        FriendModel friend = new FriendModel(friendData.getString("username"), friendData.getString("pPict"));
                                        friend.setId(friendData.getString("user_id"));
                                        friend.setDisplayName(friendData.getString("title"));
                                        friend.setGuid((friendData.has("guid")) ? friendData.getString("guid") : "");

                                        friends.add(friend);
                                        friendAdapter.add(friend.getDisplayName());
                                    }
                                } else {
                                    Toast.makeText(ActivitySendTo.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(ActivitySendTo.this, "Connection error, unable to load friends", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the stored conversation with this friend, or a new one (empty message id) when there
     * is none yet; the server gives the new one its id with the first message.
     */
    private void openConversation(FriendModel friend) {
        String messageId = "";
        for (PrivateMessageModel privateMessage : PrivateMessageModel.loadAllPrivateMessage(this)) {
            if (privateMessage.getUserId().equals(friend.getId())) {
                messageId = privateMessage.getId();
            }
        }

        Intent privateChat = new Intent(this, PrivateChatActivity.class);
        privateChat.putExtra("message_id", messageId);
        privateChat.putExtra("chatmate_id", friend.getId());
        privateChat.putExtra("chatmate_guid", friend.getGuid());
        privateChat.putExtra("chatmate_nickname", friend.getDisplayName());
        privateChat.putExtra("chatmate_avatar", friend.getImageUrl());
        startActivity(privateChat);
        finish();
    }
}
