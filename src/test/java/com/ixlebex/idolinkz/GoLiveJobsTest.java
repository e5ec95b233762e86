/*
 * Drives the go-live flow end to end. An approved idol logs in, opens the main page and picks go
 * live from its menu; the screen that the main page starts for result with request code 24 is then
 * built and set up. Tests check that screen against the API and chat servers, using Viewer, a
 * second socket.io client that signs into the room, sends chat, gifts, love cards and song
 * requests, and records what it hears. List contents are read by binding each adapter row by hand
 * and collecting its visible texts. Server state is read by posting forms straight to the API. The
 * go-live screens are kept in this class's own list, so its @After must end them and disconnect
 * the viewers.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.seu.magicfilter.utils.MagicFilterType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GoLiveJobsTest extends AppTestCase {

    /**
     * Room id of the idol account most tests go live with; the go-live intent must carry it, and
     * viewers sign into it.
     */
    private static final String SAKURA_ROOM = "11111111-0000-4000-8000-000000000011";

    /**
     * Screens built by goLive. They are not in the base class's list, so the base class's endTest
     * never closes them.
     */
    private final List<ActivityController<GoLiveRecordActivity>> screens = new ArrayList<>();
    private final List<Viewer> viewers = new ArrayList<>();

    @After
    public void closeScreensAndViewers() {
        for (ActivityController<GoLiveRecordActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (Viewer viewer : viewers) {
            viewer.socket.disconnect();
        }
    }

    @Test
    public void approvedIdolGoesLiveOnHerOwnRoom() {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");

        assertEquals("sakura", live.getIntent().getStringExtra("username"));
        assertEquals(SAKURA_ROOM, live.getIntent().getStringExtra("room_guid"));
        assertEquals("Sakura", ((TextView) live.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("12", ((TextView) live.findViewById(R.id.idolLevel)).getText().toString());
    }

    @Test
    public void memberIsRefused() {
        logIn("alice", "alice123");
        MainActivity main = launch(MainActivity.class, new Intent());

        // The approval check happens on this click; a member is refused with a toast and no
        // go-live screen is started.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_go_live);

        waitFor("the refusal", () -> "Only approved idols can go live.".equals(ShadowToast.getTextOfLatestToast()));
        // 24 is the request code that goLive also waits for; no started-for-result intent may
        // carry it.
        assertNull(startedForResult(main, 24));
    }

    @Test
    public void publishesTheCameraWithFiltersAndCameraSwitch() {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        // The publisher and its fields are private, so they are read by field name.
        Object publisher = ReflectionHelpers.getField(live, "mPublisher");

        assertEquals(View.VISIBLE, live.findViewById(R.id.glsurfaceview_camera).getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(publisher, "mCameraStarted"));
        assertEquals("rtmp://203.0.113.10:1935/live/sakura", ReflectionHelpers.getField(publisher, "mRtmpUrl"));

        live.findViewById(R.id.containerBrightness).performClick();
        Dialog filters = ShadowDialog.getLatestDialog();
        ((ListView) filters.findViewById(R.id.lvReport)).performItemClick(null, 1, 1);
        assertEquals(MagicFilterType.BEAUTY, ReflectionHelpers.getField(publisher, "mFilterType"));
        assertFalse(filters.isShowing());

        // Camera id before the switch. Afterwards the id only has to differ, and the publish URL
        // must stay as it was.
        int camera = ReflectionHelpers.getField(publisher, "mCameraId");
        live.findViewById(R.id.containerSwitch).performClick();
        assertNotEquals(camera, (int) ReflectionHelpers.getField(publisher, "mCameraId"));
        assertEquals("rtmp://203.0.113.10:1935/live/sakura", ReflectionHelpers.getField(publisher, "mRtmpUrl"));
    }

    @Test
    public void idolIsListedLiveFromThePhoneWhileLive() throws Exception {
        // liveStatus reads the idol's entry in the public LiveIdol list; before going live it is
        // 0.
        assertEquals("0", liveStatus("12"));

        goLive("hana", "hana1234");

        // Polls the API after each looper round until the server reflects that this idol went live
        // from the phone.
        waitFor("hana listed live", () -> "1".equals(liveStatus("12")));
        // The server also records how this host went live, and the reason must be the value
        // asserted here.
        assertEquals("APK", api("PremiumHost", "host_id", "12").getJSONObject("data").getString("reason"));
    }

    @Test
    public void hostSignsInAndChatsWithAViewer() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        // The host's own sign-in comes back as an Enter Room row. Viewers join only after it, so
        // their entries follow it in the list.
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        Viewer alice = viewer(SAKURA_ROOM);
        // Split gives three pieces once two entry rows show. For example "X\nEnter Room\nY\nEnter
        // Room\n" splits into "X\n", "\nY\n" and "\n": the newline after each text keeps the last
        // piece from being dropped as empty.
        waitFor("the viewer's entry", () -> rows(live, R.id.messages).split("Enter Room").length == 3);

        alice.socket.emit("cm_chat_message", alice.says("Hello Sakura"));
        waitFor("the viewer's line", () -> rows(live, R.id.messages).contains("Hello Sakura"));

        EditText input = (EditText) live.findViewById(R.id.message_input);
        input.setText("Thanks for coming");
        // Send is triggered through the editor action. The line goes out over the chat socket,
        // must reach the viewer as sm_chat_message with the host's nickname, and must leave the
        // input empty.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the host's line at the viewer", () -> alice.heard("sm_chat_message", "chat", "Thanks for coming") != null);
        assertEquals("Sakura", alice.heard("sm_chat_message", "chat", "Thanks for coming").getString("nickName"));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void giftsAndLoveCardsReachTheHost() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        Viewer alice = viewer(SAKURA_ROOM);

        // Two of gift 1 must show as a "Sent 2 Rose" row in the gift list and make the gift image
        // visible.
        alice.socket.emit("cm_gift_send", alice.user().put("roomId", SAKURA_ROOM).put("gift", "1").put("code", "Rose")
                .put("qty", 2).put("special", false).put("gift_url", "http://media.example/media/seed/gifts/rose.png"));
        // A love card must show in the main chat as one thumb from the viewer.
        alice.socket.emit("cm_lovecard_send", alice.user().put("roomId", SAKURA_ROOM));

        waitFor("the gift", () -> rows(live, R.id.giftMessages).contains("Sent 2 Rose"));
        assertEquals(View.VISIBLE, live.findViewById(R.id.imageGift).getVisibility());
        waitFor("the thumb", () -> rows(live, R.id.messages).contains("Alice\nSent 1 thumb"));
    }

    @Test
    public void songRequestsAreListedAndClosingThemReturnsToTheChat() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        ListView songs = (ListView) live.findViewById(R.id.songListView);
        // The list starts with the two requests already in the seeded store for this room.
        waitFor("the requested songs", () -> songs.getAdapter().getCount() == 2);

        live.findViewById(R.id.song).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.frameRequestSong).getVisibility());
        // The song panel opens over the chat, and the host sees it without the request input.
        assertEquals(View.GONE, live.findViewById(R.id.songRequestInput).getVisibility());

        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        Viewer alice = viewer(SAKURA_ROOM);
        // A phone sends a request in two steps: it first stores the request through the API and
        // then announces it on the socket. The list must then show the new title, with three rows
        // in all.
        assertTrue(api("RequestSong", "from", "1", "to", "11", "singer_name", "Raisa", "song_title", "Kali Kedua",
                "token", "tok-alice-0001").getBoolean("status"));
        alice.socket.emit("cm_request_song", alice.user().put("roomId", SAKURA_ROOM).put("from", "1").put("from_name", "Alice")
                .put("to", "11").put("to_name", "").put("singer_name", "Raisa").put("song_title", "Kali Kedua").put("time", "20:00"));

        waitFor("the new request", () -> rows(songs).contains("Kali Kedua") && songs.getAdapter().getCount() == 3);
        live.findViewById(R.id.btnExit).performClick();
        // Exit closes the song panel again.
        assertEquals(View.GONE, live.findViewById(R.id.frameRequestSong).getVisibility());

        live.findViewById(R.id.emot_button).performClick();
        View popup = ((PopupWindow) ReflectionHelpers.getField(live, "popupWindow")).getContentView();
        waitFor("the emoticons", () -> {
            // The grid is added to the popup only after a few frames, so each round advances the
            // looper's clock by 16 ms until delayed work has built it.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return popup.findViewById(R.id.emoticons_grid) != null;
        });
        GridView emoticons = (GridView) popup.findViewById(R.id.emoticons_grid);
        // Clicking the first emoticon must put its code from emoticonCodeMap into the message
        // input, as the plain-text helper reads it back.
        emoticons.getAdapter().getView(0, null, emoticons).findViewById(R.id.item).performClick();
        assertEquals(IdolinkzSingleton.getInstance().emoticonCodeMap.get((String) emoticons.getAdapter().getItem(0)),
                Helper.getEmoticonPlainString((EditText) live.findViewById(R.id.message_input)));
    }

    @Test
    public void visitorListFollowsTheViewers() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        Viewer alice = viewer(SAKURA_ROOM);

        // Advances the paused looper's clock by two seconds, so work that the screen posted with a
        // delay becomes due before the strip is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the visitor strip", () -> rows(live, R.id.visitorListView).contains("Alice"));
        // The host is not counted: one viewer shows as 1 and "1 Viewers".
        assertEquals("1", ((TextView) live.findViewById(R.id.viewer)).getText().toString());
        assertEquals("1 Viewers", ((TextView) live.findViewById(R.id.title)).getText().toString());

        // Dropping the socket, without leaving the room first, must be enough for the count to
        // fall back to 0.
        alice.socket.disconnect();
        waitFor("the viewer leaving", () -> "0 Viewers".equals(((TextView) live.findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void visitorListKeepsFollowingAfterTheHostComesBack() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        // Takes the screen to the background and back before the viewer joins, so the strip must
        // still follow viewers after a restart.
        screens.get(0).pause().stop().restart().start().resume();
        viewer(SAKURA_ROOM);

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the visitor strip", () -> rows(live, R.id.visitorListView).contains("Alice"));
    }

    @Test
    public void hostKicksAVisitorWhoseRoomClosesWithTheReason() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        Viewer alice = viewer(SAKURA_ROOM);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the visitor strip", () -> rows(live, R.id.visitorListView).contains("Alice"));

        RecyclerView strip = (RecyclerView) live.findViewById(R.id.visitorListView);
        // Binds the first strip row by hand and clicks its avatar, which opens a dialog holding
        // the kick action.
        bound(strip, 0).itemView.findViewById(R.id.image_viewer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvKick).performClick();
        ((EditText) live.findViewById(R.id.kickedDuration)).setText("00:30");
        ((EditText) live.findViewById(R.id.kickedReason)).setText("Spamming the chat");
        // Duration and reason are filled in before the kick is sent.
        live.findViewById(R.id.kickButton).performClick();

        // The kick reaches the viewer with kickedUserId 1, the user id it sent at sign-in, and a
        // message ending with the reason.
        waitFor("the kick at the viewer", () -> alice.heard("sm_kick_user", "kickedUserId", "1") != null);
        assertTrue(alice.heard("sm_kick_user", "kickedUserId", "1").getString("message").endsWith(": Spamming the chat"));
        assertEquals("User successfully kicked from room", ShadowToast.getTextOfLatestToast());
        // After the kick the viewer drops out of the count.
        waitFor("the visitor strip without her", () -> "0 Viewers".equals(((TextView) live.findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void missionBannerOpensTheMission() {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the mission banner", () -> live.findViewById(R.id.llMission).getVisibility() == View.VISIBLE);

        live.findViewById(R.id.llMission).performClick();

        Dialog mission = ShadowDialog.getLatestDialog();
        assertEquals("Mission Name: A garden of roses", ((TextView) mission.findViewById(R.id.tvMissionName)).getText().toString());
        assertEquals("Target: 100", ((TextView) mission.findViewById(R.id.tvMissionTarget)).getText().toString());
        assertEquals("Achievement: 20", ((TextView) mission.findViewById(R.id.tvMissionAchievement)).getText().toString());
    }

    @Test
    public void backTwiceEndsTheLiveWithItsSummary() throws Exception {
        GoLiveRecordActivity live = goLive("sakura", "sakura123");
        waitFor("the host's sign-in", () -> rows(live, R.id.messages).contains("Enter Room"));
        viewer(SAKURA_ROOM);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the visitor strip", () -> rows(live, R.id.visitorListView).contains("Alice"));
        // Gifts and a love card from the viewer stored on the server; the summary later reports
        // their totals.
        assertTrue(api("GiftCheckGold", "id", "2", "qty", "2", "from", "1", "to", "11", "token", "tok-alice-0001").getBoolean("status"));
        assertTrue(api("SendLovecard", "from", "1", "to", "11", "balance", "10", "token", "tok-alice-0001").getBoolean("status"));
        // The screen goes off and on again: live status 0, then 1.
        screens.get(0).pause();
        // Settling after each step lets the off-air update finish before the on-air one is sent.
        settle();
        screens.get(0).resume();
        settle();

        // The first back only warns with a toast; the second one ends the stream.
        live.onBackPressed();
        assertEquals("Please click back again to end livestream", ShadowToast.getTextOfLatestToast());
        live.onBackPressed();

        waitFor("the summary", () -> live.findViewById(R.id.pnEndLiveStream).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) live.findViewById(R.id.tvViewer)).getText().toString());
        assertEquals("50", ((TextView) live.findViewById(R.id.tvGifts)).getText().toString());
        assertEquals("1", ((TextView) live.findViewById(R.id.tvThumbs)).getText().toString());
        assertEquals(View.GONE, live.findViewById(R.id.chatRootLayout).getVisibility());
        // Ending the live clears the publisher's URL, and the server must list the idol off air
        // again.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(live, "mPublisher"), "mRtmpUrl"));
        waitFor("sakura listed off air", () -> "0".equals(liveStatus("11")));

        // OK on the summary finishes the screen.
        live.findViewById(R.id.btnOk).performClick();
        assertTrue(live.isFinishing());
    }

    /** Logs in, opens the main page and goes live through its menu, as the idol would. */
    private GoLiveRecordActivity goLive(String username, String password) {
        // The intent that logIn returns is not used; the main page is launched with a fresh
        // intent.
        logIn(username, password);
        MainActivity main = launch(MainActivity.class, new Intent());
        // Going live needs the app's chat socket, so the menu is clicked only once the singleton
        // reports that it is connected.
        waitFor("the chat server", () -> SocketSingleton.instance().isSocketConnected());
        Shadows.shadowOf(main).clickMenuItem(R.id.action_go_live);
        // A one-element array, so that the lambda can hand back the intent it found.
        Intent[] started = new Intent[1];
        // Approval is a network round trip; only after it does the main page start the go-live
        // screen for result.
        waitFor("approval and init", () -> (started[0] = startedForResult(main, 24)) != null);
        // Built here rather than through launch, so it lands in this class's list and this helper
        // starts none of the services it asks for.
        ActivityController<GoLiveRecordActivity> screen = Robolectric.buildActivity(GoLiveRecordActivity.class, started[0]).setup();
        screens.add(screen);
        return screen.get();
    }

    private static Intent startedForResult(MainActivity main, int requestCode) {
        ShadowActivity.IntentForResult next;
        // Consumes started-for-result intents until one has the wanted code. Intents queued before
        // it are dropped, and a miss leaves the queue empty.
        while ((next = Shadows.shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) {
                return next.intent;
            }
        }
        return null;
    }

    private static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder for the position, independent of what the RecyclerView
        // has laid out, so rows that are off screen or not yet laid out can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The texts of a list's rows as its adapter shows them. */
    private static String rows(GoLiveRecordActivity live, int listId) {
        RecyclerView list = (RecyclerView) live.findViewById(listId);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts(bound(list, i).itemView, out);
        }
        return out.toString();
    }

    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no view to recycle, the adapter builds a new row for each position.
            texts(adapter.getView(i, null, list), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden TextViews are skipped, and each text is followed by a newline, which the Enter
        // Room split depends on.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Walks every child, so texts nested at any depth are collected in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the live_status of the idol with this id, or null if it is not listed. Any error
     * becomes an assertion failure, so the method can be called inside a waitFor lambda.
     */
    private static String liveStatus(String idolId) {
        try {
            JSONArray idols = api("LiveIdol", "group_name", "idol").getJSONArray("data");
            for (int i = 0; i < idols.length(); i++) {
                if (idols.getJSONObject(i).getString("id").equals(idolId)) {
                    return idols.getJSONObject(i).getString("live_status");
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the API as another phone does (a form POST) and returns its reply. */
    private static JSONObject api(String action, String... keyValues) throws Exception {
        // Every action is a parameter on the same endpoint; this is a separate connection that
        // does not use the app's clients.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://beta.example/index.php?r=api/" + action).openConnection();
        connection.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues alternates names and values; only the values are URL-encoded. For example
            // "from","1","to","11" gives from=1&to=11. An odd count throws on the last name.
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole reply body is parsed as one JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Alice in the idol's room on her own phone: a second client of the chat server. */
    private Viewer viewer(String roomId) throws Exception {
        // Listed before connecting, so the @After disconnects this viewer even if its sign-in
        // times out.
        Viewer viewer = new Viewer();
        viewers.add(viewer);
        viewer.socket.connect();
        // Signs in as the visitor account with user id 1, the id that the kick test later expects
        // in sm_kick_user.
        viewer.socket.emit("cm_room_auth", new JSONObject().put("roomId", roomId).put("username", "alice").put("page", "chatroom")
                .put("user", new JSONObject().put("id", "1").put("group", "Visitor").put("group_id", "1").put("level", "3")
                        .put("gender", "female").put("username", "alice").put("displayname", "Alice").put("rank", "")
                        .put("vip", "").put("avatar", "").put("point", "120").put("profile_picture", "")
                        .put("guid", "a1a1a1a1-0000-4000-8000-000000000001").put("my_room", ""))
                .put("isGuest", false));
        // Returns only once the server has answered the room sign-in.
        waitFor("the viewer's sign-in", () -> !viewer.heard.get("sm_room_auth").isEmpty());
        return viewer;
    }

    private static final class Viewer {
        final Socket socket;
        /**
         * Only the three event names registered in the constructor have lists; heard.get on any
         * other name returns null.
         */
        final Map<String, List<JSONObject>> heard = new ConcurrentHashMap<>();

        Viewer() throws Exception {
            IO.Options options = new IO.Options();
            // forceNew gives this client its own connection instead of sharing a cached manager
            // for the same server, such as the app's.
            options.forceNew = true;
            socket = IO.socket("http://chat.example:4300", options);
            for (String event : new String[] {"sm_room_auth", "sm_chat_message", "sm_kick_user"}) {
                // The list is put in place before the handler is registered. CopyOnWriteArrayList
                // lets socket threads add events while the test thread iterates over them.
                heard.put(event, new CopyOnWriteArrayList<>());
                socket.on(event, args -> heard.get(event).add((JSONObject) args[0]));
            }
        }

        /**
         * Returns the first recorded event of that name whose key holds the value as a string, or
         * null. optString turns a missing key into an empty string, which only matches an empty
         * value.
         */
        JSONObject heard(String event, String key, String value) {
            for (JSONObject data : heard.get(event)) {
                if (value.equals(data.optString(key))) {
                    return data;
                }
            }
            return null;
        }

        JSONObject user() throws Exception {
            // A new object on each call, so callers can add fields without changing the others.
            return new JSONObject().put("userId", "1").put("userGUID", "a1a1a1a1-0000-4000-8000-000000000001")
                    .put("username", "alice").put("nickName", "Alice").put("gender", "female").put("rank", "");
        }

        JSONObject says(String chat) throws Exception {
            // A public chat line to the room: not a whisper, with target 0.
            return user().put("chat", chat).put("roomId", SAKURA_ROOM).put("isWhisper", false).put("isGuest", false)
                    .put("target", 0);
        }
    }
}
