/*
 * Tests private chat through the app's inbox, chat screen and background chat handling, with the
 * other party played by socket.io clients opened inside the test JVM. Messages from the other side
 * go through sendAs. It posts to the stub API's sendPrivateMessage, builds an EventSendPrivateChat
 * from the returned entry and emits it to the chat server, the same two steps the app takes. Every
 * socket a test opens is tracked in sockets so the @After hook can disconnect it. bobSends relies
 * on the first tracked socket being bob's. The guid constants, forceNew and sendAs are
 * package-private so other test classes can reuse them.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixlebex.idolinkz.chat.PrivateChatHandler;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.fragment.PesanFragment;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

/** Private chat between two users: the app as one, a socket.io client in this JVM as the other. */
public class PrivateChatJobsTest extends AppTestCase {

    /**
     * Fixed guids that each user authenticates with on the chat server.
     */
    static final String ALICE_GUID = "a1a1a1a1-0000-4000-8000-000000000001";
    static final String BOB_GUID = "b2b2b2b2-0000-4000-8000-000000000002";
    static final String CAROL_GUID = "c3c3c3c3-0000-4000-8000-000000000003";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Sockets in the order they were opened; bobSends uses the socket at index 0.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    @After
    public void closeSockets() {
        for (Socket socket : sockets) {
            socket.disconnect();
        }
    }

    @Test
    public void inboxListsSearchesOpensAndDeletesConversations() throws Exception {
        MainActivity main = openInbox("alice", "alice123");
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.pesan);
        waitFor("the inbox rows", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("[bob, sakura]", names(rows));
        // bob's conversation starts flagged as having new messages; opening it below must clear
        // the flag.
        assertTrue(conversationWith("2").isHasNewMessage());

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        // Filtering takes effect at once, so it is checked right after setQuery; clearing the
        // query brings both rows back before the clicks.
        search.setQuery("saku", false);
        assertEquals("[sakura]", names(rows));
        search.setQuery("", false);

        row(rows, "bob").performClick();
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation id and bob's guid come from the stored inbox row.
        assertEquals("301", chat.getStringExtra("message_id"));
        assertEquals(BOB_GUID, chat.getStringExtra("chatmate_guid"));
        assertFalse(conversationWith("2").isHasNewMessage());

        // A long press opens a menu; its first item leads to a confirmation, whose positive button
        // deletes the conversation.
        row(rows, "sakura").performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> "Message deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[bob]", names(rows));
        search.setQuery("saku", false);
        // Applying the filter again shows that sakura's row is gone from the data, not merely
        // hidden.
        assertEquals("[]", names(rows));
        // The stub API's conversation list for alice now holds one entry.
        assertEquals(1, api("privateMessageList", "user_id=1&target_id=1&token=tok-alice-0001").getJSONArray("data").length());
    }

    @Test
    public void newMessageToAFriendStartsAConversationThatReachesTheFriendLive() throws Exception {
        MainActivity main = openInbox("bob", "bob12345");
        // carol's client signs in before the message is sent, so her live copy is captured.
        List<JSONObject> carolGot = signIn("carol", CAROL_GUID);

        main.findViewById(R.id.fab).performClick();
        ActivitySendTo sendTo = launch(ActivitySendTo.class, Shadows.shadowOf(main).getNextStartedActivity());
        ListView friends = (ListView) sendTo.findViewById(R.id.friendList);
        waitFor("the friends", () -> friends.getAdapter().getCount() == 2);
        // The order of the friend list is not assumed; carol's position is taken from whether the
        // first adapter item is Carol.
        int carol = "Carol".equals(friends.getAdapter().getItem(0)) ? 0 : 1;
        friends.performItemClick(null, carol, carol);
        Intent open = Shadows.shadowOf(sendTo).getNextStartedActivity();
        // An empty message_id marks a conversation that does not exist yet, so carol is identified
        // only by her guid.
        assertEquals("", open.getStringExtra("message_id"));
        assertEquals(CAROL_GUID, open.getStringExtra("chatmate_guid"));

        PrivateChatActivity chat = launch(PrivateChatActivity.class, open);
        send(chat, "Hi Carol");

        waitFor("carol's live copy", () -> carolGot.size() == 1);
        assertEquals("Hi Carol", carolGot.get(0).getJSONObject("privateMessageEntry").getString("content"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_chat);
        waitFor("the sent chat in the new conversation", () -> list.getAdapter().getItemCount() == 1);
        // recreate rebuilds the activity as a rotation would, and the new instance must still show
        // the one sent chat.
        RecyclerView turned = (RecyclerView) recreate(chat).findViewById(R.id.list_chat);
        waitFor("the conversation after turning the phone", () -> turned.getAdapter().getItemCount() == 1);
    }

    @Test
    public void conversationSyncsSendsCensoredTextAndShowsRepliesLive() throws Exception {
        openInbox("alice", "alice123");
        List<JSONObject> bobGot = signIn("bob", BOB_GUID);
        PrivateChatActivity chat = launch(PrivateChatActivity.class, conversationIntent());
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_chat);
        // Opening the conversation syncs its three earlier messages before anything is sent.
        waitFor("the synced history", () -> list.getAdapter().getItemCount() == 3);

        send(chat, "you badword");

        waitFor("bob's live copy", () -> bobGot.size() == 1);
        // The forbidden word reaches bob masked with one asterisk per letter: badword has seven
        // letters, so it becomes seven asterisks.
        assertEquals("you *******", bobGot.get(0).getJSONObject("privateMessageEntry").getString("content"));
        waitFor("the sent chat", () -> list.getAdapter().getItemCount() == 4);

        // bob replies only after the app's own chat client has signed in as alice, so the relayed
        // chat can reach the app while it is running.
        waitFor("alice's chat sign-in", () -> StubServers.signedIn(ALICE_GUID));
        bobSends("1", ALICE_GUID, "Nice emoticon");
        waitFor("the live reply", () -> list.getAdapter().getItemCount() == 5);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A reply in the conversation open on screen adds a row and raises no notification.
        assertTrue(Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void chatServiceStoresIncomingChatsAndNotifiesWithTheConversationOrTheInbox() throws Exception {
        logIn("alice", "alice123");
        // As on a cold start, the socket is up before ChatService listens for its connect event.
        SocketSingleton.instance().connectSocket();
        waitFor("the chat socket", () -> SocketSingleton.instance().isSocketConnected());
        launch(MainActivity.class, new Intent());
        signIn("bob", BOB_GUID);
        // Waits for both the app's sign-in and its inbox sync, so the incoming chat updates a
        // conversation that already exists.
        waitFor("the sign-in and its sync", () -> StubServers.signedIn(ALICE_GUID)
                && PrivateMessageModel.loadAllPrivateMessage(context).size() == 2);

        bobSends("1", ALICE_GUID, "Are you online?");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> !Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        // A single chat produces a notification that carries its text and opens that conversation
        // directly.
        Notification one = Shadows.shadowOf(notifications).getNotification(PrivateChatHandler.DEFAULT_NOTIFICATION_ID);
        assertEquals("Are you online?", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = Shadows.shadowOf(one.contentIntent).getSavedIntent();
        assertEquals(PrivateChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("301", open.getStringExtra("message_id"));
        assertEquals("Are you online?", conversationWith("2").getMessage());

        Socket carol = IO.socket("http://chat.example:4300", forceNew());
        sockets.add(carol);
        carol.connect();
        // A chat from a second user turns the same notification id into a summary, 2 chats from 2
        // users, whose intent opens the main page on the inbox.
        sendAs(carol, "3", "tok-carol-0003", "carol", "Carol", CAROL_GUID, "1", ALICE_GUID, "Hello Alice");
        waitFor("the inbox notification", () -> "2 chats from 2 users".equals(String.valueOf(Shadows.shadowOf(notifications)
                .getNotification(PrivateChatHandler.DEFAULT_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Intent inbox = Shadows.shadowOf(Shadows.shadowOf(notifications)
                .getNotification(PrivateChatHandler.DEFAULT_NOTIFICATION_ID).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, inbox).setup().get();
        waitFor("the inbox page", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PesanFragment);
    }

    @Test
    public void chatToAnOfflineUserArrivesWithTheNextInboxSync() throws Exception {
        // bob sends while alice's app is not signed in to the chat server, so the message reaches
        // her only through the API.
        signIn("bob", BOB_GUID);
        bobSends("1", ALICE_GUID, "Call me when you are back");

        MainActivity main = openInbox("alice", "alice123");
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.pesan);
        waitFor("the inbox rows", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Call me when you are back", ((TextView) row(rows, "bob").findViewById(R.id.textpesan)).getText().toString());
        // The row shows the latest message, and the stored conversation counts 2 new messages,
        // this one included.
        assertEquals(2, conversationWith("2").getNewMessageNum());
    }

    /** Logs in, starts the main page and opens the inbox from its menu. */
    private static MainActivity openInbox(String user, String password) {
        logIn(user, password);
        MainActivity main = launch(MainActivity.class, new Intent());
        Shadows.shadowOf(main).clickMenuItem(R.id.action_inbox);
        // Waits for the fragment's view too, because callers look up the inbox list through the
        // activity.
        waitFor("the inbox page", () -> {
            Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return page instanceof PesanFragment && page.getView() != null;
        });
        return main;
    }

    /**
     * Opens the existing alice and bob conversation 301 with the extras an inbox row supplies.
     */
    private static Intent conversationIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
        intent.putExtra("message_id", "301");
        intent.putExtra("chatmate_id", "2");
        intent.putExtra("chatmate_guid", BOB_GUID);
        intent.putExtra("chatmate_nickname", "Bobby");
        return intent;
    }

    private static void send(PrivateChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input_message)).setText(text);
        chat.findViewById(R.id.button_sent).performClick();
    }

    /**
     * Returns the first stored conversation whose other party has this user id; the test fails if
     * none exists.
     */
    private PrivateMessageModel conversationWith(String userId) {
        for (PrivateMessageModel message : PrivateMessageModel.loadAllPrivateMessage(context)) {
            if (message.getUserId().equals(userId)) {
                return message;
            }
        }
        throw new AssertionError("no conversation with user " + userId);
    }

    /**
     * Lays out the list so child views exist, then finds the row showing this name; only laid-out
     * children are searched, so a row below the 2000-pixel height would not be found.
     */
    private static View row(RecyclerView rows, String name) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nama_user)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(rows));
    }

    /**
     * Returns the names of the laid-out rows in order, for example [bob, sakura], so the result
     * reflects any active search filter.
     */
    private static String names(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.nama_user)).getText());
        }
        return names.append("]").toString();
    }

    static IO.Options forceNew() {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        return options;
    }

    /** Connects a second chat client signed in as this user; returns the private chats it receives. */
    private List<JSONObject> signIn(String username, String guid) throws Exception {
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        // Released by the sm_user_auth reply, so the method returns only after the server has
        // confirmed the sign-in.
        CountDownLatch signedIn = new CountDownLatch(1);
        Socket socket = IO.socket("http://chat.example:4300", forceNew());
        // Tracked so the socket is closed after the test; bob's socket must be the first one
        // opened for bobSends.
        sockets.add(socket);
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                socket.emit("cm_user_auth", new JSONObject().put("username", username).put("guid", guid));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        socket.on("sm_user_auth", args -> signedIn.countDown());
        socket.on("sm_new_private_chat", args -> received.add((JSONObject) args[0]));
        socket.connect();
        // The test fails if the sign-in is not confirmed within 20 seconds.
        assertTrue("chat sign-in of " + username, signedIn.await(20, TimeUnit.SECONDS));
        return received;
    }

    private void bobSends(String toId, String toGuid, String text) throws Exception {
        // Each caller signs bob in before opening any other socket, so the socket at index 0 is
        // bob's.
        sendAs(sockets.get(0), "2", "tok-bob-0002", "bob", "Bobby", BOB_GUID, toId, toGuid, text);
    }

    /** Sends as the other user's app does: through the API, then the chat server relays it. */
    static void sendAs(Socket socket, String id, String token, String username, String nickname, String guid,
                               String toId, String toGuid, String text) throws Exception {
        // The API stores the message and returns its entry; the id, conversation id, content and
        // creation time are copied into the relayed event so both sides hold the same record.
        JSONObject entry = api("sendPrivateMessage", "sender_id=" + id + "&token=" + token + "&recipient_id=" + toId
                + "&message=" + URLEncoder.encode(text, "UTF-8")).getJSONObject("data").getJSONObject("message_entry");
        EventSendPrivateChat chat = new EventSendPrivateChat();
        chat.setId(entry.getString("id"));
        chat.setPrivateChatId(entry.getString("message_id"));
        chat.setUserGuid(guid);
        chat.setChatMateGuid(toGuid);
        chat.setUsername(username);
        chat.setNickname(nickname);
        chat.setSenderId(id);
        chat.setContent(entry.getString("content"));
        chat.setCreatedAt(entry.getString("created_at"));
        // The socket may still be connecting, so the emit waits up to 20 seconds in 50 ms steps
        // and then goes out regardless.
        long deadline = System.currentTimeMillis() + 20000;
        while (!socket.connected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        socket.emit("cm_new_private_chat", chat.createJSONForChatMate());
    }

    /**
     * POSTs the form as URL-encoded text; callers must encode the values themselves, as sendAs
     * does for the message.
     */
    private static JSONObject api(String action, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.example/index.php?r=api/" + action).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
