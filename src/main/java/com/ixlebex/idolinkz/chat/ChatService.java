/*
 * Runs the private-chat link as an Android service, joining a shared socket connection to an Otto
 * event bus. onCreate adds listeners to the SocketSingleton, connects, tries to authenticate and
 * only then registers on the bus. onDestroy removes the same listeners and disconnects. On each
 * connect or reconnect the service emits cm_user_auth. The server's sm_user_auth reply triggers an
 * HTTP fetch of the inbox, which is written to the local database and announced with
 * EventUpdateInbox. Incoming sm_new_private_chat messages are stored and re-posted on the bus. Bus
 * events ask the service to authenticate, send chats, send notifications or change the active chat
 * mate. Socket callbacks and network results are moved onto the main-thread handler before they
 * touch the bus or the UI.
 */
package com.ixlebex.idolinkz.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.eventbus.EventSetActiveChatMate;
import com.ixlebex.idolinkz.eventbus.EventUpdateInbox;
import com.ixlebex.idolinkz.eventbus.EventUserAuth;
import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.service.RoboService;

public class ChatService extends RoboService {

    /**
     * Injected by RoboGuice; used only through post() and register/unregister, so all bus posts
     * from this class happen on the main thread.
     */
    @Inject
    private Bus mBus;
    /**
     * Bound to the main looper so work from socket and network threads can be handed back to the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives each incoming chat not written by the current user, and holds the active chat mate
     * set through the bus.
     */
    @Inject private PrivateChatHandler privateChatHandler;

    /**
     * Fired when the server confirms cm_user_auth; the inbox fetch is queued on the main thread
     * instead of running on the socket thread.
     */
    private Emitter.Listener onUserAuthenticated = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("onUserAuthenticated", "onUserAuthenticated");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchPrivateMessage();
                }
            });
        }
    };

    /**
     * Shared by connect_error and connect_timeout; it only logs, and recovery is left to the
     * socket's reconnect handling, which then triggers onReconnect.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("onConnectError", "onConnectError");
        }
    };

    /**
     * Registered for both connect and reconnect, so each fresh connection sends the credentials
     * again; initUserAuth drops the call if the session has no logged-in user.
     */
    private Emitter.Listener onReconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("onReconnect", "onReconnect");
            initUserAuth();
        }
    };

    /**
     * Ignored while no user is logged in; a payload that is not a JSONObject, or a missing field,
     * throws and the message is dropped after the stack trace is printed.
     */
    private Emitter.Listener onNewPrivateMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.d("onNewPrivateMessage", "");
            try {
                if (new UserSessionManager(getApplicationContext()).isUserLoggedIn()) {
                    JSONObject data = (JSONObject) args[0];

                    EventPrivateChatReceived receivedChat = new EventPrivateChatReceived(data);
                    PrivateChatModel newPrivateChat = new PrivateChatModel(receivedChat.getMessageId());
                    newPrivateChat.setId(receivedChat.getChatId());
                    newPrivateChat.setUsername(receivedChat.getUsername());
                    newPrivateChat.setTime(receivedChat.getChatDate());
                    newPrivateChat.setMessage(receivedChat.getMessage());
                    newPrivateChat.setDisplayName(receivedChat.getNickname());

                    // Compares the sender id case-insensitively with the session user's id. For
                    // the user's own messages the sender id, guid and nickname are stored empty;
                    // for others they are filled from the payload.
                    if (receivedChat.getSenderId().equalsIgnoreCase(new UserSessionManager(getApplicationContext()).getUserAsModel().getId())) {
                        // sender is the current user
                        newPrivateChat.insertToDB(getApplicationContext(), "", "", "", "");
                    } else {
                        newPrivateChat.insertToDB(getApplicationContext(), receivedChat.getSenderId(), receivedChat.getSenderGuid(), receivedChat.getNickname(), "");
                    }

                    Log.d("onNewPrivateMessage", "New Private Message coming in...");
                    // Posted for every stored message, including the user's own, so open chat
                    // screens see both directions.
                    post(receivedChat);

                    // This check uses the username, not the id used above; only messages from
                    // other users go to privateChatHandler.
                    if (!receivedChat.getUsername().equalsIgnoreCase(new UserSessionManager(getApplicationContext()).getUserAsModel().getUsername())) {
                        privateChatHandler.handleReceivedPrivateChat(getApplicationContext(), receivedChat);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        // initialize runs before bus registration, so the @Subscribe handlers below cannot fire
        // before the socket listeners exist.
        super.onCreate();
        initialize();
        mBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering after closeSocket stops later bus events from emitting on a socket that is
        // already disconnected.
        super.onDestroy();
        closeSocket();
        mBus.unregister(this);
    }

    private void initialize() {
        // The socket must exist before listeners can be attached to it, and the listeners are
        // attached before connectSocket so the first connect event reaches onReconnect.
        SocketSingleton.instance().initSocket();

        try {
            SocketSingleton.instance().addListener("connect_error", onConnectError);
            SocketSingleton.instance().addListener("connect_timeout", onConnectError);
            SocketSingleton.instance().addListener("reconnect", onReconnect);
            // The first connect signs in too, in case EventUserAuth came before the socket was up.
            SocketSingleton.instance().addListener("connect", onReconnect);
            SocketSingleton.instance().addListener("sm_user_auth", onUserAuthenticated);
            SocketSingleton.instance().addListener("sm_new_private_chat", onNewPrivateMessage);

            // init connection
            SocketSingleton.instance().connectSocket();
            // A socket that the main page has already connected has passed its connect event.
            initUserAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless the socket is connected and a user is logged in, so early calls are
     * simply skipped; the connect and reconnect listeners call it again later. The payload holds
     * only the username and guid.
     */
    protected void initUserAuth() {
        if (isSocketConnected() && new UserSessionManager(getApplicationContext()).isUserLoggedIn()) {
            UserModel currentUser = new UserSessionManager(getApplicationContext()).getUserAsModel();

            JSONObject js = new JSONObject();
            if (currentUser != null) {
                try {
                    js.put("username", currentUser.getUsername());
                    js.put("guid", currentUser.getGuid());

                    SocketSingleton.instance().emit("cm_user_auth", js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs a logged-in session with a user model; otherwise no request is made. The Connection
     * posts the form fields below and hands the reply string to callBackOnSuccess, whose parsing
     * is moved to the main thread.
     */
    protected void fetchPrivateMessage() {
        if (new UserSessionManager(getApplicationContext()).isUserLoggedIn() && new UserSessionManager(getApplicationContext()).getUserAsModel() != null) {
            try {
                final Connection conn = new Connection(this, new ConnectionInterface() {

                    @Override
                    public void callBackBegin(Object result, int connectionId) {

                    }

                    @Override
                    public void callBackOnSuccess(final Object result, int connectionId) {
                        final String jsonString = (String) result;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObj = new JSONObject(jsonString);

                                    // When status is false nothing is stored and no inbox event is
                                    // posted.
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {
                                        // A null data value means no conversations; in that case
                                        // no EventUpdateInbox is posted either.
                                        boolean messageEmpty = jsonObj.isNull("data");

                                        if (!messageEmpty) {
                                            JSONArray data = jsonObj.getJSONArray("data");
                                            // Each entry nests detail_message, then user and
                                            // last_entry_detail inside it. A missing key throws
                                            // JSONException, which stops the loop: entries already
                                            // written stay, the rest are skipped and updateInbox
                                            // is not reached.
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

                                                int gender;

                                                // 1 = male, 0 = otherwise
                                                if (userDetail.getString("gender").equalsIgnoreCase("male")) {
                                                    gender = 1;
                                                } else {
                                                    gender = 0;
                                                }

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

                                                // If insertToDB reports failure, the existing row
                                                // for this message id is updated instead, so
                                                // re-fetching refreshes a known conversation rather
                                                // than leaving it stale.
                                                if (!newMessage.insertToDB(getApplicationContext())) {
                                                    newMessage.updateData(getApplicationContext());
                                                }
                                            }
                                            // Posted once after the whole batch, not once per
                                            // conversation.
                                            updateInbox();
                                        }
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFailed(final Object result, int connectionId) {
                    }

                    @Override
                    public void callBackOnFinish(Object result, int connectionId) {
                    }

                    @Override
                    public void callBackOnConnect(Object result, int connectionId) {
                    }

                    @Override
                    public void showPopUpMessage(String title, String content, View.OnClickListener listener) {

                    }

                }, "https://chat-server.example/index.php?r=api/privateMessageList", false, 0, "Load Private Message...");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", new UserSessionManager(getApplicationContext()).getUserAsModel().getId());
                params.put("target_id", new UserSessionManager(getApplicationContext()).getUserAsModel().getId());
                // Asks only for conversations with new entries; the token comes from the same
                // session model as the ids.
                params.put("is_new_entry", "true");
                params.put("limit", "");
                params.put("offset", "");
                params.put("token", new UserSessionManager(getApplicationContext()).getUserAsModel().getToken());
                // Returns at once; the result arrives later through the callbacks above.
                conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posted to the main handler because a Toast must be shown from a looper thread and callers
     * may run elsewhere.
     */
    private void showToastMessage(final String message) {
        // show error message
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes exactly the event/listener pairs added in initialize. Because the socket is a shared
     * singleton, leaving them in place would keep calling into a destroyed service.
     */
    protected void closeSocket() {
        SocketSingleton.instance().removeListener("connect_error", onConnectError);
        SocketSingleton.instance().removeListener("connect_timeout", onConnectError);
        SocketSingleton.instance().removeListener("reconnect", onReconnect);
        SocketSingleton.instance().removeListener("connect", onReconnect);
        SocketSingleton.instance().removeListener("sm_user_auth", onUserAuthenticated);
        SocketSingleton.instance().removeListener("sm_new_private_chat", onNewPrivateMessage);
        SocketSingleton.instance().disconnectSocket();
    }

    /**
     * Any exception from posting is printed and swallowed, so a failing subscriber cannot break
     * the fetch callback.
     */
    private void updateInbox() {

        try {
            post(new EventUpdateInbox());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private boolean isSocketConnected() {
        return SocketSingleton.instance().isSocketConnected();
    }

    /**
     * Same check as isSocketConnected, but it also tells the user with a toast when the socket is
     * down.
     */
    private boolean checkSocketConnected() {
        boolean connected = isSocketConnected();
        if (!connected)
            showToastMessage("Not connected with server");
        return connected;
    }

    /**
     * Posts at once when already on the main thread; otherwise the event is queued on the main
     * handler and reaches subscribers after the caller returns.
     */
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBus.post(event);
                }
            });
        }
    }

    /**
     * Lets other components request authentication, for example after login; it is skipped if the
     * socket is not yet connected.
     */
    @Subscribe
    public void authUser(EventUserAuth event) {
        initUserAuth();
    }

    /**
     * Emits the same event twice, once with the user's copy and once with the chat mate's copy.
     * When disconnected, nothing is sent and a toast is shown.
     */
    @Subscribe
    public void sendPrivateChat(EventSendPrivateChat event) {
        if (checkSocketConnected()) {
            try {
                SocketSingleton.instance().emit("cm_new_private_chat", event.createJSONForUser());
                SocketSingleton.instance().emit("cm_new_private_chat", event.createJSONForChatMate());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike sendPrivateChat, a disconnected socket skips this silently, with no toast.
     */
    @Subscribe
    public void notifyGuid(EventNotifyGuid event) {
        if (isSocketConnected())
            try {
                SocketSingleton.instance().emit("cm_notification", event.toJSON());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Only forwards the value to privateChatHandler; exceptions are printed and ignored.
     */
    @Subscribe
    public void setActiveChatMate(EventSetActiveChatMate activeChatMate) {
        try {
            privateChatHandler.setActiveChatMate(activeChatMate.getActiveChatMate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returning null means the service can only be started, not bound; clients talk to it through
     * the bus instead.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
