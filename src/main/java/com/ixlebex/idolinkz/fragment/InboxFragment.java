/*
 * Shows the logged-in user's private-message conversations as a list that is held in a local store
 * and refreshed from the server. Setting up the view empties the store and then POSTs to the
 * privateMessageList endpoint; each conversation in the reply is written to the store, and the
 * visible list is then reloaded from it. A swipe repeats that fetch, and a tap opens
 * PrivateChatActivity for the chosen conversation. A long press offers deletion, which asks for
 * confirmation, calls the deletePrivateMessage endpoint and, on success, removes the entry from
 * the store and from the list. Network callbacks run their UI work through runOnUiThread, and
 * onDestroy cancels whichever requests the two connection fields still hold.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.PrivateChatActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.PrivateMessageInboxAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends ListFragment {

    private View rootView;

    private View loadingViewChat;
    private SwipeRefreshLayout swipeRefreshPrivateMessage;
    private PrivateMessageInboxAdapter privateMessageAdapter;
    /**
     * Backing list for the adapter. Positions from item clicks and from context-menu info index
     * into it, so it must be the list last handed to the adapter that setListAdapter received.
     */
    private ArrayList<PrivateMessageModel> privateMessages;
    /**
     * Each fetch or delete replaces its field with a new Connection, so onDestroy can cancel only
     * the most recent request of each kind.
     */
    private Connection privateMessageConnection, deleteMessageConnection;
    /**
     * Set in initialize from the session. It supplies the id and token for both endpoints, so no
     * request may start before initialize has run.
     */
    private UserModel loggedInUser;


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root is kept in a field because initialize finds the swipe layout and the loader
        // through it rather than through the view argument.
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so getListView() and the view lookups inside initialize can
        // succeed.
        initialize();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each connection gets a null target, is cancelled and is then cleared. An exception is
        // only printed, and the second block still runs if the first one throws.
        if (privateMessageConnection != null) {
            try {
                privateMessageConnection.setTarget(null);
                privateMessageConnection.cancel(true);
                privateMessageConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (deleteMessageConnection != null) {
            try {
                deleteMessageConnection.setTarget(null);
                deleteMessageConnection.cancel(true);
                deleteMessageConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    private void initialize() {

        UserSessionManager session = new UserSessionManager(getActivity());
        loggedInUser = session.getUserAsModel();

        // The local store is emptied on every setup, so the list stays empty until the first fetch
        // succeeds and updateInbox reloads it from the store.
        PrivateMessageModel.deleteAllPrivateMessage(getActivity());

        privateMessages = new ArrayList<>();
        swipeRefreshPrivateMessage = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        loadingViewChat = rootView.findViewById(R.id.progressLoader);

        // This adapter is built over the empty list but never attached. setListAdapter is first
        // called in updateInbox.
        privateMessageAdapter = new PrivateMessageInboxAdapter(getActivity(), privateMessages);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes privateMessages, which is the same list that
                // updateInbox gave the shown adapter. The entry is marked read in the store before
                // the chat is opened.
                PrivateMessageModel selectedPrivateMsg = privateMessages.get(position);
                selectedPrivateMsg.markAsRead(getActivity());
                // PrivateChatActivity receives both the conversation id and the chat partner's
                // identity, name and avatar, so it can render without another lookup.
                Intent privateChat = new Intent(getActivity(), PrivateChatActivity.class);
                privateChat.putExtra("message_id", selectedPrivateMsg.getId());
                privateChat.putExtra("chatmate_id", selectedPrivateMsg.getUserId());
                privateChat.putExtra("chatmate_guid", selectedPrivateMsg.getUserGuid());
                privateChat.putExtra("chatmate_nickname", selectedPrivateMsg.getDisplayName());
                privateChat.putExtra("chatmate_avatar", selectedPrivateMsg.getAvatarUrl());
                startActivity(privateChat);
            }
        });


        swipeRefreshPrivateMessage.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reruns the whole fetch. The spinner is stopped in the success
                // and failure callbacks, not here.
                fetchPrivateMessage();
            }
        });

        fetchPrivateMessage();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here, once the list view exists, makes long presses on list rows reach
        // onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(getListView());
    }


    /*
    *
    * api/privateMessageList
    *
    * user_id
    * target_id
    * token
    * is_new_entry
    * limit
    * offset
    * */
    private void fetchPrivateMessage() {

        // The loader is hidden again by either callback: at the top of the UI runnable on success,
        // or in callBackOnFailed.
        loadingViewChat.setVisibility(View.VISIBLE);

        // The callback interface carries six hooks, but only the success and failure hooks act.
        privateMessageConnection = new Connection(getActivity(), new ConnectionInterface() {

            @Override
            public void callBackBegin(Object value, int identifier) {
            }


            @Override
            public void callBackOnSuccess(Object value, int identifier) {
                try {
                    final String jsonString = (String) value;
                    // The parse runs on the UI thread because it touches views and the adapter. If
                    // the fragment is detached, getActivity() returns null, and the outer catch
                    // prints the resulting exception.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingViewChat.setVisibility(View.GONE);
                                JSONObject jsonObj = new JSONObject(jsonString);
                                // A reply with status false goes to the else branch, which only
                                // stops the refresh spinner. A missing status key throws
                                // JSONException and is handled by the catch below.
                                boolean success = jsonObj.getBoolean("status");
                                if (success == true) {
                                    // When data is JSON null, nothing is stored and updateInbox is
                                    // skipped, so the list keeps what it showed before.
                                    boolean messageEmpty = jsonObj.isNull("data");
                                    if (messageEmpty == false) {
                                        JSONArray data = jsonObj.getJSONArray("data");
                                        // Each element is expected to nest detail_message, with
                                        // user and last_entry_detail inside it. A missing key
                                        // anywhere throws and ends the loop, and entries already
                                        // stored stay in the store.
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject privateMsgData = (JSONObject) data.get(i);


                                            JSONObject messageDetail = privateMsgData.getJSONObject("detail_message");
                                            JSONObject userDetail = messageDetail.getJSONObject("user");
                                            JSONObject lastMessageDetail = messageDetail.getJSONObject("last_entry_detail");


                                            String messageId = privateMsgData.getString("message_id");
                                            String time = lastMessageDetail.getString("created_at");
                                            String lastChatId = lastMessageDetail.getString("id");
                                            boolean hasNewMessage = messageDetail.getBoolean("is_new_entry");
                                            int newMessageNum = messageDetail.getInt("new_entry_count");
                                            String lastMessage = messageDetail.getString("last_entry");

                                            String userId = userDetail.getString("id");
                                            String username = userDetail.getString("username");
                                            String userGuid = userDetail.getString("guid");
                                            String displayName = userDetail.getString("nickname");
                                            String userAvatarUrl = userDetail.getString("image_profile");


                                            // Gender becomes a number: "male" in any letter case
                                            // gives 1, and every other value, such as "female" or
                                            // an empty string, gives 0.
                                            String genderStr = userDetail.getString("gender");
                                            int gender = 0;
                                            if (genderStr.equalsIgnoreCase("male")) {
                                                gender = 1;
                                            }


                                            // The model is keyed by message_id. The time and id
                                            // come from the last entry, while the preview text,
                                            // unread flag and unread count come from the
                                            // conversation detail.
                                            PrivateMessageModel newMessage = new PrivateMessageModel(messageId);
                                            newMessage.setTime(time);
                                            newMessage.setHasNewMessage(hasNewMessage);
                                            newMessage.setMessage(lastMessage);
                                            newMessage.setNewMessageId(lastChatId);
                                            newMessage.setNewMessageNum(newMessageNum);
                                            newMessage.setUserId(userId);
                                            newMessage.setUsername(username);
                                            newMessage.setUserGuid(userGuid);
                                            newMessage.setDisplayName(displayName);
                                            newMessage.setAvatarUrl(userAvatarUrl);
                                            newMessage.setGender(gender);

                                            // Existing conversations fail to insert and are updated instead
                                            if (!newMessage.insertToDB(getActivity())) {
                                                newMessage.updateData(getActivity());
                                            }
                                        }
                                        // The reload from the store runs once after the whole
                                        // loop, so the list reflects every stored conversation,
                                        // including rows only updated in place.
                                        updateInbox();
                                    }
                                    // Checked because the first fetch from initialize runs without
                                    // the swipe spinner active.
                                    if (swipeRefreshPrivateMessage.isRefreshing()) {
                                        swipeRefreshPrivateMessage.setRefreshing(false);
                                    }
                                } else {
                                    // The server's message is read but not shown. The loader is
                                    // already hidden, so only the spinner needs stopping.
                                    jsonObj.getString("message");
                                    if (swipeRefreshPrivateMessage.isRefreshing()) {
                                        swipeRefreshPrivateMessage.setRefreshing(false);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed reply ends here, after the loader was hidden but
                                // before updateInbox or the spinner reset.
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            @Override
            public void callBackOnFailed(Object value, int identifier) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingViewChat.setVisibility(View.GONE);
                            if (swipeRefreshPrivateMessage.isRefreshing()) {
                                swipeRefreshPrivateMessage.setRefreshing(false);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            @Override
            public void callBackOnFinish(Object value, int identifier) {
            }


            @Override
            public void callBackOnConnect(Object value, int identifier) {
            }


            @Override
            public void showPopUpMessage(String title, String desc, View.OnClickListener oc) {
            }
        },
                "https://beta.api-host.example/index.php?r=api/privateMessageList", false, 0,
                "Load Private Message...");


        HashMap<String, String> params = new HashMap<>();
        // The logged-in id is sent as both user_id and target_id, with the session token
        // authenticating the request.
        params.put("user_id", loggedInUser.getId());
        params.put("target_id", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        params.put("is_new_entry", "true");
        params.put("limit", "");
        params.put("offset", "");

        privateMessageConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);


    }


    public void updateInbox() {
        // The old list is emptied, then the field is pointed at a fresh list loaded from the
        // store, and a new adapter over that list is attached. This keeps click and context-menu
        // positions in step with the rows shown.
        privateMessages.clear();
        privateMessages = PrivateMessageModel.loadAllPrivateMessage(getActivity());

        privateMessageAdapter = new PrivateMessageInboxAdapter(getActivity(), privateMessages);
        setListAdapter(privateMessageAdapter.asListAdapter());
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Builds the long-press menu from menu_private_message. onContextItemSelected handles only
        // its delete item.
        inflater.inflate(R.menu.menu_private_message, menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds the long-pressed row's position, which is used directly as an index
        // into privateMessages.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete_message:
                // Delete only asks for confirmation at this point. Nothing is removed until the
                // server confirms the deletion.
                deleteMessage(privateMessages.get(info.position));

                return true;

        }
        // Items other than delete go to the default handling.
        return super.onContextItemSelected(item);
    }


    private void deleteMessage(final PrivateMessageModel target) {
        // The positive button starts the delete request. The negative button has no listener, so
        // it just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Warning")
                .setMessage("Do you really want to delete this message?")
                .setIcon(0)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callDeleteMessageAPI(target);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }


    /*
    * api/deletePrivateMessage
    *
    * user_id
    * token
    * message_id
    *
    * */
    private void callDeleteMessageAPI(final PrivateMessageModel target) {
        try {
            // A null target skips the request and shows a failure toast instead.
            if (target != null) {
                // The shared loader is reused, so it is hidden again in both callbacks below.
                loadingViewChat.setVisibility(View.VISIBLE);

                deleteMessageConnection = new Connection(getActivity(), new ConnectionInterface() {
                    @Override
                    public void callBackBegin(Object value, int identifier) {
                    }


                    @Override
                    public void callBackOnSuccess(Object value, int identifier) {
                        try {
                            final String jsonString = (String) value;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingViewChat.setVisibility(View.GONE);
                                    try {
                                        JSONObject jsonObj = new JSONObject(jsonString);
                                        boolean success = jsonObj.getBoolean("status");
                                        if (success == true) {

                                            try {
                                                // The store delete is wrapped separately, so a
                                                // failure here still lets the in-memory entry be
                                                // removed and the success toast appear.
                                                PrivateMessageModel.deleteMessageById(getActivity(), target.getId());
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            // Removes the same object that came from
                                            // privateMessages, then refreshes the currently
                                            // attached adapter over that list.
                                            privateMessages.remove(target);
                                            privateMessageAdapter.notifyDataSetChanged();
                                            Toast.makeText(getActivity(), "Message deleted", Toast.LENGTH_SHORT).show();

                                        } else {
                                            // Status false leaves the store, the list and the
                                            // adapter untouched and only reports the failure.
                                            Toast.makeText(getActivity(), "Failed to delete message", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), "Failed to delete message.\nError occurred", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    @Override
                    public void callBackOnFailed(Object value, int identifier) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed delete request only restores the loader and spinner
                                    // and leaves the entry in place.
                                    loadingViewChat.setVisibility(View.GONE);
                                    if (swipeRefreshPrivateMessage.isRefreshing()) {
                                        swipeRefreshPrivateMessage.setRefreshing(false);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    @Override
                    public void callBackOnFinish(Object value, int identifier) {
                    }


                    @Override
                    public void callBackOnConnect(Object value, int identifier) {
                    }


                    @Override
                    public void showPopUpMessage(String title, String desc, View.OnClickListener oc) {
                    }
                },
                        "https://beta.api-host.example/index.php?r=api/deletePrivateMessage", false, 0, "");

                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", loggedInUser.getId());
                params.put("token", loggedInUser.getToken());
                // The server deletes by conversation id, which is the same id later used to remove
                // the local row.
                params.put("message_id", target.getId());

                deleteMessageConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);

            } else {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Failed to delete message.\ndataOpenIdolChatRoom not available", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Any exception while building or sending the request becomes a generic failure toast,
            // posted on the UI thread.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Failed to delete message.\nError occurred", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

}
