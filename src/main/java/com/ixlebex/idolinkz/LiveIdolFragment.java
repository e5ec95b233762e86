/*
 * Shows a pull-to-refresh list of live idols fetched from the server, and for a chosen idol asks
 * the server whether the current user is kicked before starting the room. onCreateView inflates
 * the layout and calls initialize, which sets up the loader and swipe refresh, then creates
 * idolList and its adapter and runs the first fetch. fetchLiveIdol refills idolList in place,
 * because the adapter holds that same list, and then notifies the adapter. View changes and toasts
 * coming from the Connection callbacks are posted through runOnUiThread, and the stored session
 * supplies the user id and token for the kick check.
 */
package com.ixlebex.idolinkz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlebex.idolinkz.adapter.IdolAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.IdolModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists live idols and opens a room only after the server confirms the user is not kicked. The
 * activity and fragment are kept in fields set in onCreate.
 */
public class LiveIdolFragment extends Fragment {

    /**
     * Cached in onCreate; the callbacks use it as their context and to post work to the UI thread.
     */
    private Activity parentActivity;
    private Fragment selfFragment;
    private UserSessionManager session;
    private View rootView;
    private ProgressBar progressLoader;
    private SwipeRefreshLayout swipeRefreshLive;

    /**
     * Replaced with a new Connection on every openIdolChatRoom call.
     */
    private Connection isUserKickedConnection;

    private IdolAdapter idolAdapter;
    /**
     * The adapter is given this same list instance, so after initializeIdol it must only be
     * changed in place with clear and add; assigning a new list would leave the adapter showing
     * the old one.
     */
    ArrayList<IdolModel> idolList;

    /**
     * Request code for starting RoomActivity. Because startActivityForResult is called on the
     * parent activity, the result arrives in that activity's onActivityResult.
     */
    public static final int CHAT_ROOM_CODE = 24;

    public LiveIdolFragment() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        parentActivity = getActivity();
        selfFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_idol, container, false);
        initialize();
        return rootView;
    }

    private void initialize() {
        // The session is read later, when the kick check builds its request parameters.
        session = new UserSessionManager(parentActivity);
        progressLoader = (ProgressBar) rootView.findViewById(R.id.progressLoader);
        // Stays hidden until fetchLiveIdol shows it for a request.
        progressLoader.setVisibility(View.GONE);

        swipeRefreshLive = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLive.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                fetchLiveIdol();
                // The swipe spinner is turned off at once instead of on the response, and the
                // progress bar shown by fetchLiveIdol marks the load instead.
                swipeRefreshLive.setRefreshing(false);
            }
        });

        initializeIdol();
    }

    private void initializeIdol() {

        RecyclerView idolLayout = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Created before the adapter, which keeps this reference from then on.
        idolList = new ArrayList<IdolModel>();
        idolAdapter = new IdolAdapter(parentActivity, idolList);
        idolLayout.setAdapter(idolAdapter);

        // Runs on every onCreateView, so recreating the view fetches the list again.
        fetchLiveIdol();
    }

    /**
     * Posts the user id, idol id and token to the isKicked endpoint and acts on the reply. A
     * kicked user sees an alert, and otherwise the room is entered. A reply with status false
     * toasts the server's message, and a failed connection shows only a connection error toast.
     */
    private void openIdolChatRoom(IdolModel idol) {
        isUserKickedConnection = new Connection(parentActivity, new ConnectionInterface() {

            @Override
            public void callBackOnSuccess(Object value, int status) {
                try {
                    // The cast happens outside the UI runnable, so a non-String value throws here
                    // and is only logged by the outer catch, with nothing shown to the user.
                    String jsonString = (String) value;

                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean status = jsonObj.getBoolean("status");
                                String message = jsonObj.getString("message");

                                if (status) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    boolean isKicked = data.getBoolean("is_kicked");

                                    if (isKicked) {
                                        String duration = data.getString("duration");
                                        String reason = data.getString("reason");
                                        String durationTime;
                                        // When the reply has "expired", that value is shown in the
                                        // message instead of "duration".
                                        if (data.has("expired")) {
                                            durationTime = data.getString("expired");
                                        } else {
                                            durationTime = duration;
                                        }
                                        // The alert only informs the user; OK has no listener, so
                                        // the room is not entered.
                                        new AlertDialog.Builder(parentActivity)
                                                .setTitle(null)
                                                .setMessage("Sorry, you have been kicked out from " + idol.getNickname() + "'s room for " + durationTime + ","+"because " + reason)

                                                .setPositiveButton("OK", null)
                                                .show();
                                    } else {
                                        enterIdolChatRoom(idol);
                                    }



                                } else {
                                    Toast.makeText(parentActivity, "Can not enter room.\n" + message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Malformed JSON or a missing key lands here and is reported as a
                                // parse error toast.
                                e.printStackTrace();
                                Toast.makeText(parentActivity, "Can not enter room.\n" +
                                        "Error occurred while parsing data.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object value, int status) {
                try {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentActivity, "Can not enter room.\nConnection error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFinish(Object value, int status) {
            }

            @Override
            public void callBackOnConnect(Object value, int status) {
            }

            @Override
            public void callBackBegin(Object value, int status) {
            }

            @SuppressWarnings("deprecation")
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }

        }, "https://beta.app-host.example/index.php?r=api/isKicked", 0, "Entering room...", true);

        HashMap<String, String> params = new HashMap<String, String>();
        // User id and token come from the stored session user, and the idol id comes from the
        // chosen list item.
        params.put("user_id", session.getUserAsModel().getId());
        params.put("idol_id", idol.getId());
        params.put("token", session.getUserAsModel().getToken());

        isUserKickedConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * The idol reaches RoomActivity only through these extras: live status as a boolean and the
     * rest as returned by the model getters.
     */
    private void enterIdolChatRoom(IdolModel idol) {
        try {
            Intent roomIntent = new Intent(parentActivity, RoomActivity.class);
            roomIntent.putExtra("room_guid", idol.getGuid());
            roomIntent.putExtra("room_user_id", idol.getId());
            roomIntent.putExtra("room_user_name", idol.getUsername());
            roomIntent.putExtra("room_is_live", idol.isOnline());
            roomIntent.putExtra("room_display_name", idol.getNickname());
            roomIntent.putExtra("room_avatar", idol.getPictureUrl());
            roomIntent.putExtra("idol_level", idol.getLevel());

            parentActivity.startActivityForResult(roomIntent, CHAT_ROOM_CODE);
        } catch (Exception e) {
            // A failure to build or start the intent is logged and reported with a toast.
            e.printStackTrace();

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parentActivity, "Can not open room.\nError occurred", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the loader, then sends a GET to the index endpoint with r set to api/LiveIdol. On
     * status true the list is cleared and refilled from "data". On status false the server message
     * is toasted and the current list is kept. On a connection failure the loader is hidden and a
     * toast is shown.
     */
    private void fetchLiveIdol() {
        progressLoader.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity, new ConnectionInterface() {

            @SuppressWarnings("deprecation")
            @Override
            public void callBackOnSuccess(Object value, int status) {
                final String jsonString = (String) value;

                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loader is hidden first so it goes away even when parsing fails
                            // below.
                            progressLoader.setVisibility(View.GONE);

                            JSONObject jsonObj = new JSONObject(jsonString);
                            // A missing "status" throws before clear, so the old list stays, and
                            // the catch still notifies the adapter.
                            if (jsonObj.getBoolean("status")) {

                                idolList.clear();
                                JSONArray data = jsonObj.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    // Any missing required field throws JSONException and stops
                                    // the loop. Items parsed before it stay in the cleared list,
                                    // and the adapter is notified of them in the catch below.
                                    JSONObject idolData = (JSONObject) data.get(i);

                                    String id = idolData.getString("id");
                                    String guid = idolData.getString("guid");
                                    String username = idolData.getString("username");
                                    String nickname = idolData.getString("nickname");
                                    String displayName = "";
                                    String gender = idolData.getString("gender");
                                    String picUrl = idolData.getString("profile_picture");
                                    String isOnline = idolData.getString("live_status");
                                    // Optional fields default to "0", so an idol without "level"
                                    // or "visitor" shows level 0 and a viewer count of 0.
                                    String level = "0";
                                    String visitorCount = "0";


                                    if (idolData.has("level")) {
                                        level = idolData.getString("level");
                                    }

                                    if (idolData.has("visitor")) {
                                        visitorCount = idolData.getString("visitor");
                                    }

                                    IdolModel newIdol = new IdolModel(id, guid, username, nickname, displayName, gender, picUrl, "idol", "", "", "");
                                    if (isOnline != null)
                                        newIdol.setIsOnline(isOnline.equals("1"));

                                    newIdol.setLevel(level);
                                    newIdol.setViewerCount(visitorCount);

                                    idolList.add(newIdol);
                                }

                                // The adapter is notified once after all items are added, rather
                                // than once per item.
                                idolAdapter.notifyDataSetChanged();
                            } else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            idolAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }

            @SuppressWarnings("deprecation")
            @Override
            public void callBackOnFailed(Object value, int status) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loader is also hidden on failure so it does not stay visible after
                        // an error.
                        progressLoader.setVisibility(View.GONE);
                        Toast.makeText(parentActivity, "Failed fetching idol", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int status) {

            }

            @Override
            public void callBackOnConnect(Object value, int status) {

            }

            @Override
            public void callBackBegin(Object value, int status) {

            }

            @SuppressWarnings("deprecation")
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener oc) {

            }
        }, "http://beta.app-host.example/index.php", false, 0, "Loading Live Idol");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/LiveIdol");

        conn.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
