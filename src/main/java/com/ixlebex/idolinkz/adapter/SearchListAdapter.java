/*
 * Shows search results as rows with an avatar, a nickname and a friend button, and lets the
 * signed-in user act on each friendship from the list. Binding a row starts an asynchronous fetch
 * of that user's data. The reply sets the button's label and stores a numeric friend status on the
 * button itself. A button tap reads that status back to pick the server endpoint and posts the
 * request with the session's user id and token. On success it fetches the row's status again and
 * posts a guid event on the app's bus. Tapping the avatar or the row opens the other user's
 * profile with their id.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.VHSearchResult> {

    /**
     * The list that rows are read from; setList swaps it, and every click handler reads it again
     * by position at tap time instead of holding the bound item.
     */
    ArrayList<IdolModel> idols;

    ArrayList<IdolModel> arraylist;

    private LayoutInflater mLayoutInflater;

    private Context mContext;

    String getFriend;

    /**
     * Built over the starting list with a reference back to this adapter; filterList hands the
     * search text to it.
     */
    FilterCategory filter;

    String liveType;

    private UserSessionManager session;

    private Connection friendActionConnection;
    /**
     * The last user data applied by any row's fetch; all rows share it, so it reflects whichever
     * reply arrived most recently.
     */
    UserModel mUserData;

    /**
     * Friend states are kept as the Integer default tag of a row's button; 0 means none is known
     * yet and matches no constant.
     */
    public static final int STATUS_FRIEND = 1;

    public static final int STATUS_STRANGER = 2;

    public static final int STATUS_REQ_FRIEND = 3;

    public static final int STATUS_FRIEND_REQUESTED = 4;

    public static final int STATUS_DISABLE = 5;


    /**
     * mContext is later cast to MainActivity when loading user data and sending friend
     * actions, so the adapter must be built with that activity as its context.
     */
    public SearchListAdapter(Context c, ArrayList<IdolModel> items) {
        mContext = c;
        idols = items;
        arraylist = items;
        filter = new FilterCategory(items, this);
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The session serves two purposes: fetching other users' data and supplying the signed-in
        // user's id and token for friend requests.
        session = new UserSessionManager(mContext);
    }

    public void setList(ArrayList<IdolModel> items){
        this.idols = items;
    }

    public void filterList(String text){
        filter.filter(text);
    }

    @Override
    public VHSearchResult onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
        VHSearchResult holder = new VHSearchResult(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final VHSearchResult holder, final int position) {
        final IdolModel idol = idols.get(position);

        // Clearing the status tag first means a tap on a recycled row, before its fetch returns,
        // reads status 0 instead of the previous user's status.
        holder.btnFriends.setTag(null);
        // This also tags the button with this row's user id, which the fetch reply checks before
        // writing anything.
        loadUserData(idol.getId(), holder.btnFriends);

        liveType = idol.getLiveType();
        holder.idolName.setText(idol.getNickname());
        Glide.with(mContext).load(idol.getPictureUrl()).into(holder.idolImage);

        holder.btnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap passes both the id, used for the request, and the guid, used for the
                // event posted after success.
                final IdolModel idol = idols.get(position);
                friendAction(idol.getId(), holder.btnFriends, idol.getGuid());

            }
        });

        holder.frLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IdolModel idol = idols.get(position);
                // The profile screen receives only the user id, under the key "id"; the avatar tap
                // below starts the same screen the same way.
                Intent otherUserProfile = new Intent(mContext,OtherUserprofileActivity.class);
                otherUserProfile.putExtra("id", idol.getId());
                mContext.startActivity(otherUserProfile);
            }
        });

        holder.idolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IdolModel idol = idols.get(position);
                Intent otherUserProfile = new Intent(mContext,OtherUserprofileActivity.class);
                otherUserProfile.putExtra("id",idol.getId());
                mContext.startActivity(otherUserProfile);
            }
        });


    }

    /**
     * Fetches the visited user's data and keeps the friend status and label on the row's button,
     * on the UI thread once the data arrives.
     */
    private void loadUserData(final String visitedUserId, final TextView btnFriends) {
        // The keyed tag records which user the row now shows; it is kept apart from the default
        // tag that holds the status.
        btnFriends.setTag(R.id.btnFriends, visitedUserId);
        // fetchData takes the context as MainActivity, so a context of any other type throws
        // ClassCastException here.
        session.fetchData(visitedUserId, (MainActivity) mContext, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(final UserModel userData) {
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled row may be rebound before an older reply lands. If the row
                        // was bound to user "A" and then rebound to "B", A's reply finds "B" in
                        // the tag and returns without touching the button.
                        if (!TextUtils.equals(visitedUserId, (String) btnFriends.getTag(R.id.btnFriends))) {
                            return;
                        }
                        mUserData = userData;

                        // The status is kept on the row's button; an unrecognised status string
                        // leaves 0, which matches none of the STATUS_ constants.
                        int friendStatus = 0;
                        // getFriendStatus must not return null, since a switch on a null String
                        // throws NullPointerException. For example, "WAITING" maps to 4, which
                        // labels the button "Accept Request" below.
                        switch (mUserData.getFriendStatus()){
                            case "FRIEND" : friendStatus = SearchListAdapter.STATUS_FRIEND;        break;
                            case "NOT_YET": friendStatus = SearchListAdapter.STATUS_STRANGER;      break;
                            case "REQUESTED" : friendStatus = SearchListAdapter.STATUS_REQ_FRIEND;      break;
                            case "WAITING" : friendStatus = SearchListAdapter.STATUS_FRIEND_REQUESTED; break;
                            case "BLOCK": friendStatus = SearchListAdapter.STATUS_DISABLE; break;
                            default:
                        }


                        // "BLOCK" gives status 5, which has no label, so friendBtnText stays empty
                        // and the button keeps its current text; its tag still becomes 5, which
                        // friendAction maps to no endpoint.
                        String friendBtnText = "";
                        switch (friendStatus) {
                            case SearchListAdapter.STATUS_FRIEND: friendBtnText = "Unfriend"; break;
                            case SearchListAdapter.STATUS_STRANGER: friendBtnText = "Add Friend"; break;
                            case SearchListAdapter.STATUS_REQ_FRIEND: friendBtnText = "Cancel Request"; break;
                            case SearchListAdapter.STATUS_FRIEND_REQUESTED: friendBtnText = "Accept Request"; break;
                        }

                        if (friendBtnText.length() != 0) {
                            btnFriends.setText(friendBtnText);
                        }
                        // The status is stored as an Integer in the default tag; friendAction
                        // casts it back.
                        btnFriends.setTag(friendStatus);
                    }
                });
            }

            @Override
            public void onFailed(final String message) {
                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the message from the fetch is shown as a toast; the status
                        // tag stays null from binding, which friendAction reads as 0.
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Posts an EventNotifyGuid holding the guid on the app's bus.
     */
    private void notifyWithGuid(String guid) {

        // The bus comes from the RoboGuice injector for mContext; any exception while building or
        // posting the event is printed and swallowed, so the success path carries on.
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();

            notifyGuid.setGuid(guid);
            RoboGuice.getInjector(mContext).getInstance(Bus.class).post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the endpoint from the friend status kept on the clicked row's button.
     */
    private void friendAction(final String targetID, final TextView btnFriends,final String targetGUID) {

        // If the status matches no case, API stays empty and the request goes to the bare base
        // path.
        String API = "";

        // set API
        switch (btnFriends.getTag() == null ? 0 : (Integer) btnFriends.getTag()) {
            // A button tagged 1 goes to "friendUnfriend", 2 to "friendAdd", 3 to
            // "friendCancelRequest" and 4 to "friendAccept", matching the labels that loadUserData
            // chose.
            case SearchListAdapter.STATUS_FRIEND:
                API = "friendUnfriend";
                break;
            case SearchListAdapter.STATUS_STRANGER:
                API = "friendAdd";
                break;
            case SearchListAdapter.STATUS_REQ_FRIEND:
                API = "friendCancelRequest";
                break;
            case SearchListAdapter.STATUS_FRIEND_REQUESTED:
                API = "friendAccept";
                break;
        }
        // A new Connection is built for each tap and kept in the field, which holds only the
        // latest one.
        friendActionConnection = new Connection(mContext,
                new ConnectionInterface() {
                    @Override
                    public void callBackBegin (Object object, int status){}
                    @Override
                    public void callBackOnConnect (Object object, int status){ }
                    @Override
                    public void callBackOnFailed (Object object, int status){

                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Toasts are shown from the UI thread, and every callback here
                                // posts its view work there.
                                Toast.makeText(mContext, "Failed on doing friend action", Toast.LENGTH_SHORT).show();
                            }
                        });




                    }
                    @Override
                    public void callBackOnFinish (Object object, int status){ }
                    @Override
                    public void callBackOnSuccess (Object object,int status){

                        // The reply body arrives as a String; parsing and all view updates happen
                        // inside the posted runnable on the UI thread.
                        final String jsonString = (String) object;
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    // The body must carry a boolean "status". When it is false,
                                    // the "message" string is shown instead; a missing key or bad
                                    // JSON only prints the stack trace, with no toast.
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success){
                                        Toast.makeText(mContext, "friend action taken successfully ", Toast.LENGTH_SHORT).show();
                                        // The label and status follow what the server holds now.
                                        if (TextUtils.equals(targetID, (String) btnFriends.getTag(R.id.btnFriends))) {
                                            loadUserData(targetID, btnFriends);
                                        }

                                        // The event is posted only for a non-empty target id, and
                                        // it carries the target's guid.
                                        if (targetID != null && !targetID.isEmpty()) {
                                            notifyWithGuid(targetGUID);
                                        }



                                    } else {
                                        String message = jsonObj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                    @Override
                    public void showPopUpMessage (String message, String info, View.OnClickListener
                            onClickListener){ }
                },
                "https://beta.api-host.example/index.php?r=api/" + API,
                false,
                0,
                "Friend Action");

        // The request sends the signed-in user's id and token from the session, along with the
        // target's id.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", targetID);
        params.put("token", session.getUserAsModel().getToken());

        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Ids are the row positions, so an item's id changes when rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This returns the same count as getItemCount.
     */
    public int getCount() {
        return idols.size();
    }


    @Override
    public int getItemCount() {
        return idols.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }



    public static class VHSearchResult extends RecyclerView.ViewHolder {

        public TextView idolName, btnFriends;
        public ImageView idolImage;
        public RelativeLayout frLayout;


        public VHSearchResult(View itemView) {

            super(itemView);
            // Each view is looked up once per holder; btnFriends is the view whose two tags carry
            // the user id and the friend status.
            idolImage = (ImageView) itemView.findViewById(R.id.avatar);
            idolName = (TextView) itemView.findViewById(R.id.nama_user);
            btnFriends = (TextView) itemView.findViewById(R.id.btnFriends);
            frLayout = (RelativeLayout) itemView.findViewById(R.id.frLayout);
        }
    }
}
