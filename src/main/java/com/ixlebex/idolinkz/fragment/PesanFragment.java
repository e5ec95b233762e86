/*
 * Shows the logged-in user's private-message inbox. It fetches the conversation list from the API,
 * writes each entry to the local store through PrivateMessageModel, and then reloads that store
 * into a RecyclerView. A pull to refresh repeats the whole fetch, and each fetch first wipes the
 * stored messages. Long-pressing a row opens a context menu whose delete item asks for
 * confirmation and calls the delete endpoint; on a true status it removes the row from the store,
 * the list and the adapter. The toolbar search view filters the adapter on each keystroke, and the
 * floating button opens ActivitySendTo.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.util.DialogUtils;
import com.ixlebex.idolinkz.ActivitySendTo;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.ChatAdapter;
import com.ixlebex.idolinkz.adapter.PrivateMessageInboxAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.privateMessage;
import com.ixlebex.idolinkz.ui.BaseThemedActivity;
import com.ixlebex.idolinkz.utils.TintUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PesanFragment extends BasePageFragment {

    /**
     * Hidden when a fetch starts and shown again when the fetch callback runs, whether it succeeds
     * or fails.
     */
    RecyclerView recyclerView;
    //swipe refresh layout
    SwipeRefreshLayout swipe_refresh_layout_message;

    private FloatingActionButton fab;

    /**
     * Rebuilt on every initialize. Both the inbox fetch and the delete call create their
     * APIService from it, so initialize must run before either of them.
     */
    Retrofit retrofit;

    /**
     * Rows shown in the inbox. updateInbox swaps in a freshly loaded list, and a confirmed delete
     * removes its entry from here.
     */
    private ArrayList<PrivateMessageModel> privateMessages;

    /**
     * Replaced with a new instance by every updateInbox, so code that needs the current adapter
     * must read this field each time rather than keep an earlier reference.
     */
    private PrivateMessageInboxAdapter privateMessageAdapter;
    private ChatAdapter adapter;

    /**
     * Host activity of this instance, set each time onCreateView runs.
     */
    private Activity parentActivity;

    /**
     * Loading indicator, hidden when a fetch ends either way and shown again while a delete
     * request is in flight.
     */
    private LinearLayout lvProgress;

    /**
     * Adapter position of the row last long-pressed, written in onCreateContextMenu and read when
     * the delete item is chosen.
     */
    private int contextMenuPosition;

    /**
     * Re-read from the session on every initialize; its id and token are sent with both the fetch
     * and the delete request.
     */
    private UserModel loggedInUser;

    public static PesanFragment newInstance() {
        PesanFragment fragment = new PesanFragment();

        return fragment;
    }

    public PesanFragment()
    {

    }

    @Override
    public int getTitle() {
        return R.string.chat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pesan, container, false);
        // Kept so the first adapter can be built with the host activity.
        parentActivity = getActivity();

        recyclerView = (RecyclerView) v.findViewById(R.id.pesan);
        lvProgress = (LinearLayout) v.findViewById(R.id.progress);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        swipe_refresh_layout_message = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout_timeline);

        // Tells the RecyclerView that its own size does not change when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Starts with an empty list so the view has an adapter before the first response arrives.
        privateMessages = new ArrayList<PrivateMessageModel>();
        privateMessageAdapter = new PrivateMessageInboxAdapter(parentActivity, privateMessages);
        recyclerView.setAdapter(privateMessageAdapter);
        // Each row gets the delete context menu on long press.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                registerForContextMenu(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                unregisterForContextMenu(view);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ActivitySendTo.class);
                startActivity(i);
            }
        });

        // A refresh reruns initialize, which clears the stored messages before fetching again.
        swipe_refresh_layout_message.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initialize();
            }
        });

        initialize();

        return v;
    }

    private void initialize() {
        // The session is read on every load, so a refresh picks up the currently stored user.
        UserSessionManager sessionManager = new UserSessionManager(getActivity());
        this.loggedInUser = sessionManager.getUserAsModel();

        // Stored messages are wiped before the fetch, so the inbox rebuilt from the store
        // afterwards holds only conversations from the latest response.
        PrivateMessageModel.deleteAllPrivateMessage(getActivity());

        // The list stays hidden until the fetch callback makes it visible again.
        recyclerView.setVisibility(View.GONE);

        /*
         * Retrofit initialization
         */
        initializeRetrofit();

        /*
         *  fetch user's private message
         */
        fetchPrivateMessageNew();
    }

    private void initializeRetrofit()
    {
        // The Gson converter maps JSON responses onto model classes such as privateMessage.
        this.retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void fetchPrivateMessageNew()
    {
        APIService privateService = this.retrofit.create(APIService.class);

        // Sends the user's id twice, then the token, "true" and two empty strings, in the order
        // getIsPrivate declares its parameters.
        Call<privateMessage> privateMessage = privateService.getIsPrivate(loggedInUser.getId(),
                loggedInUser.getId(),
                loggedInUser.getToken(),
                "true",
                "",
                "");

        // enqueue runs the request in the background, and Retrofit on Android delivers the
        // callback on the main thread, which is why success and failure touch views directly.
        privateMessage.enqueue(new Callback<privateMessage>() {
            @Override
            public void success(Result<privateMessage> result) {

                recyclerView.setVisibility(View.VISIBLE);
                lvProgress.setVisibility(View.GONE);

                // When status is false, only the refresh spinner is stopped; the adapter keeps
                // showing whatever it held before.
                boolean success = result.data.getStatus();

                if(success)
                {
                    // Rows are processed only when the message field is non-empty. If it is empty,
                    // nothing is written to the store and updateInbox is not called, even though
                    // the store was already wiped.
                    if(!result.data.getMessage().isEmpty())
                    {
                        for(int i=0; i<result.data.getData().size(); i++) {
                            String messageId = result.data.getData().get(i).getMessageId();
                            String time = result.data.getData().get(i).getDetailMessage().getLastEntryDetail().getCreatedAt();
                            String lastChatId = result.data.getData().get(i).getDetailMessage().getLastEntryDetail().getId();
                            boolean hasNewMessage = result.data.getData().get(i).getDetailMessage().getIsNewEntry();
                            // The new-entry count arrives as a string and must be a decimal
                            // integer; for example, "3" becomes 3.
                            int newMessageNum = Integer.parseInt(result.data.getData().get(i).getDetailMessage().getNewEntryCount());
                            String lastMessage = result.data.getData().get(i).getDetailMessage().getLastEntry();

                            String userId = result.data.getData().get(i).getDetailMessage().getUser().getId();
                            String username = result.data.getData().get(i).getDetailMessage().getUser().getUsername();
                            String userGuid = result.data.getData().get(i).getDetailMessage().getUser().getGuid();
                            String displayName = result.data.getData().get(i).getDetailMessage().getUser().getNickname();
                            String userAvatarUrl = result.data.getData().get(i).getDetailMessage().getUser().getImageProfile();

                            // Any gender other than a case-insensitive "male" maps to 0. For
                            // example, "Male" gives 1, while "female" or "" gives 0.
                            int gender = 0;
                            if(result.data.getData().get(i).getDetailMessage().getUser().getGender().equalsIgnoreCase("male"))
                                gender = 1;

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

                            // When the insert reports false, the same model is written with
                            // updateData instead.
                            boolean successInsert = newMessage.insertToDB(getActivity());

                            if(!successInsert)
                            {
                                newMessage.updateData(getActivity());
                            }

                        }

                        // Runs once after the loop, so the list is rebuilt from the store in one
                        // pass rather than per row.
                        updateInbox();
                    }

                    // The spinner is only active after a pull gesture; the first load from
                    // onCreateView never sets it.
                    if(swipe_refresh_layout_message.isRefreshing())
                        swipe_refresh_layout_message.setRefreshing(false);
                }
                else
                {
                    if(swipe_refresh_layout_message.isRefreshing())
                        swipe_refresh_layout_message.setRefreshing(false);
                }
            }

            @Override
            public void failure(TwitterException exception) {

                // A failed fetch restores the list and hides progress without any message to the
                // user.
                lvProgress.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                if(swipe_refresh_layout_message.isRefreshing())
                    swipe_refresh_layout_message.setRefreshing(false);
            }
        });
    }

    /**
     * Clears the old list (which also empties the still-attached adapter), loads every stored
     * message into a new list, wraps it in a new adapter and attaches that adapter.
     * notifyDataSetChanged runs before the adapter is attached; setAdapter itself makes the view
     * redraw from the new data.
     */
    public void updateInbox() {
        privateMessages.clear();
        privateMessages = PrivateMessageModel.loadAllPrivateMessage(getActivity());

        privateMessageAdapter = new PrivateMessageInboxAdapter(getActivity(), privateMessages);
        privateMessageAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(privateMessageAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Maps the long-pressed child view to its adapter position for the later delete.
        contextMenuPosition = recyclerView.getChildAdapterPosition(v);

        this.getActivity().getMenuInflater().inflate(R.menu.menu_private_message, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays true for any item this fragment does not handle, so such items fall through to the
        // superclass.
        boolean defaultMenu = true;

        switch (item.getItemId()) {
            case R.id.delete_message:

                // The position is that of the long-pressed row in privateMessages, the list the
                // adapter shows (the search filter refills it in place).
                deleteMessage(privateMessages.get(contextMenuPosition));
                defaultMenu = false;
                break;

        }

        if(defaultMenu)
            return super.onContextItemSelected(item);

        // Returning true marks the delete item as consumed.
        return true;
    }

    private void deleteMessage(final PrivateMessageModel target)
    {
        // The API call runs only when Yes is pressed; No just dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Warning")
                .setMessage("Do you really want to delete this message?")
                .setIcon(0)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callDeleteMessageAPI(target);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * A null target shows an error toast. Otherwise this shows progress and posts the user id,
     * token and message id to the delete endpoint.
     */
    private void callDeleteMessageAPI(final PrivateMessageModel target)
    {
        if(target != null) {
            try {
                lvProgress.setVisibility(View.VISIBLE);

                APIService idolService = retrofit.create(APIService.class);

                Call<ResponseBody> postDeleteResults = idolService.postDeletePrivateMessage(loggedInUser.getId(),
                        loggedInUser.getToken(),
                        target.getId());

                postDeleteResults.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void success(Result<ResponseBody> result) {
                        try {
                            // The body is read to a string on the callback thread, and parsing is
                            // left to the Runnable posted to the UI thread.
                            final String jsonString = result.data.string();
                            // Any exception from reading the body or posting to the UI thread is
                            // caught by the outer try and only logged.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lvProgress.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);

                                    try {
                                        JSONObject obj = new JSONObject(jsonString);
                                        // getBoolean throws JSONException if "status" is missing
                                        // or not a boolean, which leads to the error toast below.
                                        boolean success = obj.getBoolean("status");

                                        if (success) {
                                            try {
                                                // A failure in the local delete is only logged; the
                                                // row is still removed from the lists below.
                                                PrivateMessageModel.deleteMessageById(getActivity(), target.getId());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The same object is removed from both privateMessages
                                            // and the adapter's arraylist field, and
                                            // notifyDataSetChanged then drops the row from the
                                            // screen.
                                            privateMessages.remove(target);
                                            privateMessageAdapter.arraylist.remove(target);
                                            privateMessageAdapter.notifyDataSetChanged();


                                            Toast.makeText(getActivity(), "Message deleted", Toast.LENGTH_SHORT).show();
                                        } else {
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
                    public void failure(TwitterException exception) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // A network failure on delete hides the progress indicator but
                                    // shows no toast.
                                    lvProgress.setVisibility(View.GONE);

                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            catch(Exception e)
            {
                try
                {
                    // Reached when building or enqueuing the request throws; the error toast is
                    // posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), "Failed to delete message.\nError occurred", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            try
            {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), "Failed to delete message.\ndataOpenIdolChatRoom not available", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //MENU
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.icons, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // SEARCH VIEW INITIALIZATION
        MenuItem mSearchItem = menu.findItem(R.id.search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setQueryHint(getString(R.string.search_icons));
        // The keyboard's action key shows Done.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behavior;
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on the trimmed query, so "  abc " filters on "abc".
                privateMessageAdapter.filter(newText.toString().trim());
                recyclerView.invalidate();
                return true;
            }
        });

        // Only a themed host tints the search view; MainActivity is not one.
        if(this.getActivity() instanceof BaseThemedActivity) {
            BaseThemedActivity act = (BaseThemedActivity)this.getActivity();
            TintUtils.themeSearchView(act.getToolbar(), mSearchView, DialogUtils.resolveColor(act, R.attr.tab_icon_color));
        }
    }
}
