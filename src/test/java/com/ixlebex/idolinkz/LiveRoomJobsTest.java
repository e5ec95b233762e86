/*
 * End-to-end tests drive MainActivity, RoomActivity and RoomActivityPotrait against the test
 * backend and chat servers. Each test logs in, opens a room from the Live tab through enterRoom or
 * tapIdol, acts in the UI, and checks what a second client sees. That second client is a Viewer, a
 * plain socket.io client that records every room event it gets so a test can read the latest one
 * with got. Server state is checked apart from the UI through api, which posts form fields the way
 * another client would. main holds the latest MainActivity and is shared by enterRoom, tapIdol and
 * the tests that return to it.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.github.nkzawa.thread.EventThread;
import com.ixlebex.idolinkz.fragment.FollowFragment;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.fragment.IdolFragment;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServers;

/** The viewer's live-room jobs, from the Live tab of the main page into both room screens. */
public class LiveRoomJobsTest extends AppTestCase {

    /**
     * The guid of the Sakura room: the room intent must carry it, and Viewers sign into it.
     */
    private static final String SAKURA_GUID = "11111111-0000-4000-8000-000000000011";

    /**
     * Every Viewer made through viewer goes here, so closeViewers can disconnect it after the test
     * and no socket keeps recording into the next one.
     */
    private final List<Viewer> viewers = new ArrayList<>();
    /**
     * Set by enterRoom or by the test itself; the kick and leave tests hand results and focus back
     * to it.
     */
    private MainActivity main;

    @After
    public void closeViewers() {
        for (Viewer viewer : viewers) {
            viewer.socket.disconnect();
        }
    }

    @Test
    public void liveTabShowsBannersAndLiveRoomsAndRefreshes() {
        logIn("alice", "alice123");
        // Clears leftover started intents so that later waits read only intents started by this
        // page.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main = launch(MainActivity.class, new Intent());
        IdolFragment live = tab(main, IdolFragment.class);
        SliderLayout banners = (SliderLayout) live.getView().findViewById(R.id.slider);
        // Five live rooms and three banner slides; the slide count is read from the slider's
        // private adapter.
        waitFor("banners and live rooms", () -> live.idolList.size() == 5 && sliderCount(banners) == 3);
        // names puts a space after every nickname, hence the trailing space.
        assertEquals("Sakura Mika Kenji Rina Yuki ", names(live.idolList));
        FollowFragment follow = tab(main, FollowFragment.class);
        waitFor("the Follow tab", () -> follow.idolList.size() == 5);
        RecyclerView followRows = (RecyclerView) follow.getView().findViewById(R.id.recyclerview);
        // A list 150 px tall binds only its top rows, so the first wait sees those rows' follow
        // states. Growing it to 2000 px then binds the rows further down, including KENJI's.
        followRows.layout(0, 0, 320, 150);
        waitFor("the first row's follow states", () -> followButton(followRows, "MIKA") != null
                && followButton(followRows, "MIKA").getVisibility() == View.VISIBLE);
        followRows.layout(0, 0, 320, 2000);
        waitFor("the next rows' follow states", () -> followButton(followRows, "KENJI") != null
                && followButton(followRows, "KENJI").getVisibility() == View.VISIBLE);
        // MIKA starts out followed, so its button reads "Unfollow" and the click below unfollows.
        // KENJI's click follows. The server then must report 13 as unsubscribed and 17 as
        // subscribed.
        assertEquals("Unfollow", followButton(followRows, "MIKA").getText().toString());
        followButton(followRows, "MIKA").performClick();
        followButton(followRows, "KENJI").performClick();
        waitFor("the unfollow and the follow", () -> !subscribed("13") && subscribed("17"));

        // Calls the refresh listener directly, since no real pull gesture is made.
        pull((SwipeRefreshLayout) live.getView().findViewById(R.id.swipe_refresh_layout_timeline));
        // The counts must still be 5 and 3 after the refresh, which shows the lists are replaced
        // rather than appended to: 10 rooms would fail here.
        waitFor("the refresh", () -> live.idolList.size() == 5 && sliderCount(banners) == 3);

        // A tap on the shown banner must start InAppBrowserActivity. That intent is then launched
        // to check what its WebView loads.
        banners.getCurrentSlider().getView().performClick();
        Intent browser = started(main, InAppBrowserActivity.class);
        InAppBrowserActivity page = launch(InAppBrowserActivity.class, browser);
        assertTrue(Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()
                .startsWith("http://www.newsportal.example/news/detail/"));
    }

    @Test
    public void chatLineWithEmoticonReachesOtherViewerCensored() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        Intent extras = room.getIntent();
        // The room gets its guid, its host's user id and its live flag as intent extras.
        assertEquals(SAKURA_GUID, extras.getStringExtra("room_guid"));
        assertEquals("11", extras.getStringExtra("room_user_id"));
        assertTrue(extras.getBooleanExtra("room_is_live", false));
        Viewer bob = viewer("2", "bob", "Bobby", SAKURA_GUID);
        // bob counts as in the room once the server has answered his cm_room_auth with
        // sm_room_auth.
        waitFor("bob in the room", () -> bob.got("sm_room_auth") != null);

        EditText input = (EditText) room.findViewById(R.id.message_input);
        input.setText("you are stupid ");
        // The caret must sit at the end so the emoticon is inserted after the typed words.
        input.setSelection(input.length());
        String code = insertFirstEmoticon(room);
        // This click sends the typed line: bob gets it and the input ends empty.
        room.findViewById(R.id.loveCardButton).performClick();

        waitFor("bob sees the line", () -> bob.got("sm_chat_message") != null);
        // bob receives "stupid" masked letter for letter, followed by the emoticon's text code.
        assertEquals("you are ****** " + code, bob.got("sm_chat_message").getString("chat"));
        assertEquals("", input.getText().toString());

        // target 0 together with the room id makes this a line to the whole room, so it must show
        // in alice's message list.
        bob.emit("cm_chat_message", new JSONObject().put("chat", "hello alice").put("username", "bob")
                .put("nickName", "Bobby").put("roomId", SAKURA_GUID).put("target", 0));
        RecyclerView lines = (RecyclerView) room.findViewById(R.id.messages);
        waitFor("bob's line in the room", () -> texts(lines).contains("hello alice"));
    }

    @Test
    public void giftIsPaidSeenByOtherViewerAndRefusedWithoutGold() throws Exception {
        RoomActivity room = enterRoom("bob", "bob12345", "Sakura", RoomActivity.class);
        Viewer alice = viewer("1", "alice", "Alice", SAKURA_GUID);
        waitFor("alice in the room", () -> alice.got("sm_room_auth") != null);

        // The gift popup's views are looked up from the room window's decor view.
        room.findViewById(R.id.gift).performClick();
        View popup = room.getWindow().getDecorView();
        // Waits for three gifts and the starting gold of 300.
        waitFor("the gifts and the gold", () -> giftGrid(popup) != null && giftGrid(popup).getCount() == 3
                && "300".equals(((TextView) popup.findViewById(R.id.balanceTV)).getText().toString()));
        GridView gifts = giftGrid(popup);
        // The first gift is the Rose that alice then sees in sm_gift_send.
        gifts.performItemClick(gifts.getChildAt(0), 0, 0);
        popup.findViewById(R.id.sendBtn).performClick();

        waitFor("alice sees the rose", () -> alice.got("sm_gift_send") != null);
        assertEquals("Rose", alice.got("sm_gift_send").getString("code"));
        // 300 minus one Rose gives 290, so this Rose costs 10 gold.
        waitFor("the gold left", () -> "290".equals(((TextView) popup.findViewById(R.id.balanceTV)).getText().toString()));
        RecyclerView giftLines = (RecyclerView) room.findViewById(R.id.giftMessages);
        waitFor("the gift line", () -> texts(giftLines).contains("Sent 1 Rose"));

        ((Spinner) popup.findViewById(R.id.qtySpinner)).setSelection(4);
        // Index 4 picks a larger quantity from the spinner. With 290 gold left the send must be
        // refused with a toast.
        popup.findViewById(R.id.sendBtn).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Not enough gold"));
        // The server still reports 290, so the refused send charged nothing.
        assertEquals(290, api("GetUserProperties", "user_id", "2", "token", "tok-bob-0002")
                .getJSONObject("data").getLong("gold_balance"));
    }

    @Test
    public void loveCardCountsDownAndIsSeenByOtherViewer() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        Viewer bob = viewer("2", "bob", "Bobby", SAKURA_GUID);
        TextView counter = (TextView) room.findViewById(R.id.loveCardCounter);
        // The counter starts at 10 cards.
        waitFor("bob in the room and the counter", () -> bob.got("sm_room_auth") != null
                && "10".equals(counter.getText().toString()));

        room.findViewById(R.id.loveCardButton).performClick();

        waitFor("bob sees the card", () -> bob.got("sm_lovecard_send") != null);
        // One card sent takes the counter from 10 to 9, and the card line shows in the chat list.
        waitFor("the counter", () -> "9".equals(counter.getText().toString()));
        RecyclerView lines = (RecyclerView) room.findViewById(R.id.messages);
        waitFor("the card line", () -> texts(lines).contains("Sent 1 thumb"));
    }

    @Test
    public void loveCardSentWhileTheChatIsDownLetsTheNextOneGo() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        waitFor("the counter", () -> "10".equals(((TextView) room.findViewById(R.id.loveCardCounter)).getText().toString()));
        // Cuts the app's chat socket while the room stays open.
        SocketSingleton.instance().disconnectSocket();
        waitFor("the chat down", () -> !SocketSingleton.instance().isSocketConnected());

        room.findViewById(R.id.loveCardButton).performClick();
        // Lets pending work finish before reading the server count, since no UI change marks the
        // end of this send.
        settle();
        // The card still counts on the server while the chat is down: 10 becomes 9.
        assertEquals(9, lovecards());
        room.findViewById(R.id.loveCardButton).performClick();
        // The second card must also reach the server (8), so the first send left nothing blocking
        // the next.
        waitFor("the second card on the server", () -> lovecards() == 8);
    }

    @Test
    public void songRequestJoinsTheListAndEmptyFieldsAreRefused() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        ListView songs = (ListView) room.findViewById(R.id.songListView);
        // The room's song list starts with two requests.
        waitFor("the song list", () -> songs.getAdapter().getCount() == 2);
        room.findViewById(R.id.song).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.frameRequestSong).getVisibility());

        room.findViewById(R.id.req_song).performClick();
        // With both fields empty the request is refused by a toast and nothing is sent.
        assertEquals("Song & Singer name cannot empty!", ShadowToast.getTextOfLatestToast());

        ((TextView) room.findViewById(R.id.song_name)).setText("Kangen");
        ((TextView) room.findViewById(R.id.singer_name)).setText("Dewa 19");
        room.findViewById(R.id.req_song).performClick();

        // The new request joins as the third item, with a title built as "song - singer".
        waitFor("the request in the list", () -> songs.getAdapter().getCount() == 3);
        assertEquals("Kangen - Dewa 19", ((RequestSong) songs.getAdapter().getItem(2)).getTitle());

        // After the request frame is closed, the chat input still works. An emoticon put into the
        // empty input must read back as its code alone.
        room.findViewById(R.id.btnExit).performClick();
        String code = insertFirstEmoticon(room);
        assertEquals(code, Helper.getEmoticonPlainString((EditText) room.findViewById(R.id.message_input)));
    }

    @Test
    public void visitorStripCountsOtherViewerUntilHeLeaves() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        Viewer bob = viewer("2", "bob", "Bobby", SAKURA_GUID);
        waitFor("bob in the room", () -> bob.got("sm_room_auth") != null);
        RecyclerView lines = (RecyclerView) room.findViewById(R.id.messages);
        // texts joins a row's TextViews with '|', so bob's join line reads "Bobby|Enter Room|".
        waitFor("bob's join line", () -> texts(lines).contains("Bobby|Enter Room|"));
        TextView count = (TextView) room.findViewById(R.id.title);
        RecyclerView strip = (RecyclerView) room.findViewById(R.id.visitorListView);

        // Every poll idles the main looper by two seconds so timed work in the room runs. The
        // count must reach "1 Viewers", with one entry in the strip.
        waitFor("the poll", () -> {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            return "1 Viewers".equals(count.getText().toString());
        });
        assertEquals(1, strip.getAdapter().getItemCount());

        bob.socket.disconnect();
        // Once bob's socket drops, the count goes back to "0 Viewers".
        waitFor("bob gone", () -> "0 Viewers".equals(count.getText().toString()));
    }

    @Test
    public void hostProfileFollowsBefriendsAndReports() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        // mUserData is set once the host's profile has loaded; the profile dialog needs it before
        // it can open.
        waitFor("the host's profile", () -> room.mUserData != null);
        room.findViewById(R.id.container).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        TextView follow = (TextView) profile.findViewById(R.id.tvfollow);
        RecyclerView billionaires = (RecyclerView) profile.findViewById(R.id.rvBillionaire);
        // The follow button stays hidden until the follow state is known.
        assertEquals(View.GONE, profile.findViewById(R.id.follow).getVisibility());
        // alice already follows the host, so the button reads "Unfollow". The top-billionaire list
        // loads three rows.
        waitFor("follow state and top billionaire", () -> profile.findViewById(R.id.follow).getVisibility() == View.VISIBLE
                && "Unfollow".equals(follow.getText().toString())
                && billionaires.getAdapter() != null && billionaires.getAdapter().getItemCount() == 3);

        profile.findViewById(R.id.follow).performClick();
        waitFor("the unfollow", () -> "Follow".equals(follow.getText().toString()));
        // 11 is the host's user id from the room intent, so the server must now report alice as
        // not following.
        assertFalse(api("IsSubscribedByUser", "user_id", "1", "target_id", "11").getBoolean("status"));

        profile.findViewById(R.id.tvFriend).performClick();
        waitFor("the friend request", () -> "friend action taken successfully ".equals(ShadowToast.getTextOfLatestToast()));

        profile.findViewById(R.id.btn_report).performClick();
        // The report button opens a second dialog; it is told apart from the profile by reference.
        waitFor("the reasons", () -> ShadowDialog.getLatestDialog() != profile);
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvReport);
        // Picks the reason at position 1. The list's own click listener sends the report, and a
        // thanks toast shows.
        reasons.performItemClick(null, 1, 1);
        waitFor("the report", () -> ShadowToast.getTextOfLatestToast().startsWith("Thank you"));

        room.findViewById(R.id.container).performClick();
        RecyclerView again = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rvBillionaire);
        // Reopening the profile builds a new adapter, so the list is loaded again rather than
        // reused, and it again holds three rows.
        waitFor("top billionaire again", () -> again.getAdapter() != null && again.getAdapter() != billionaires.getAdapter());
        assertEquals(3, again.getAdapter().getItemCount());
    }

    @Test
    public void idolMissionShowsItsProgress() {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        View mission = room.findViewById(R.id.llMission);
        // The mission strip only shows once the room's mission has loaded.
        waitFor("the mission", () -> mission.getVisibility() == View.VISIBLE);
        mission.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mission Name: A garden of roses", ((TextView) dialog.findViewById(R.id.tvMissionName)).getText().toString());
        assertEquals("Achievement: 20", ((TextView) dialog.findViewById(R.id.tvMissionAchievement)).getText().toString());
    }

    @Test
    public void premiumRoomChargesGoldOnEntry() throws Exception {
        logIn("alice", "alice123");
        main = launch(MainActivity.class, new Intent());
        tapIdol(main, "Mika");
        // A premium room shows a price dialog first instead of opening at once.
        waitFor("the price", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnEnter) != null);
        Dialog price = ShadowDialog.getLatestDialog();
        assertEquals("50 Golds", ((TextView) price.findViewById(R.id.tvRoomPrice)).getText().toString());
        price.findViewById(R.id.btnEnter).performClick();

        // Only after Enter does the room start; 13 is this room's host id.
        Intent room = started(main, RoomActivity.class);
        assertEquals("13", room.getStringExtra("room_user_id"));
        // 4950 is alice's balance after the 50-gold entry was charged.
        assertEquals(4950, api("GetUserProperties", "user_id", "1", "token", "tok-alice-0001")
                .getJSONObject("data").getLong("gold_balance"));
    }

    @Test
    public void kickedViewerLeavesWithTheMessage() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        Viewer carol = viewer("3", "carol", "Carol", SAKURA_GUID);
        waitFor("carol in the room", () -> carol.got("sm_room_auth") != null);
        // carol sends a kick for user 1, alice, to the whole room.
        carol.emit("cm_kick_user", new JSONObject().put("roomId", SAKURA_GUID).put("kickedUserId", "1"));

        waitFor("the room closed", room::isFinishing);
        // The room closes with result code 25. Robolectric does not deliver that result on its
        // own, so the next line hands it to main. main then shows the kick alert.
        assertEquals(25, Shadows.shadowOf(room).getResultCode());
        Shadows.shadowOf(main).receiveResult(room.getIntent(),
                25, Shadows.shadowOf(room).getResultIntent());
        assertEquals("You have been kicked from this room.", alertText());
    }

    @Test
    public void bodyguardKicksFromTheVisitorMenuAndTheKickedUserIsRefused() throws Exception {
        // carol enters and acts on alice from the visitor strip.
        RoomActivity room = enterRoom("carol", "carol123", "Sakura", RoomActivity.class);
        Viewer alice = viewer("1", "alice", "Alice", SAKURA_GUID);
        waitFor("alice in the room", () -> alice.got("sm_room_auth") != null);
        tapVisitor(room, "Alice");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPrivateChat).performClick();
        // Without friendship or VIP, private chat is refused by an alert.
        waitFor("the private chat check", () -> "You have to be friend first or become vip.".equals(alertText()));

        tapVisitor(room, "Alice");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvKick).performClick();
        View popup = room.getWindow().getDecorView();
        ((EditText) popup.findViewById(R.id.kickedReason)).setText("spam");
        // The duration field opens a TimePickerDialog, and 1:00 is set through it before the kick.
        popup.findViewById(R.id.kickedDuration).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        popup.findViewById(R.id.kickButton).performClick();
        waitFor("alice kicked", () -> alice.got("sm_kick_user") != null);
        // The reason typed in the kick popup ends the message alice receives.
        assertTrue(alice.got("sm_kick_user").getString("message").endsWith(": spam"));
        assertEquals("User successfully kicked from room", ShadowToast.getTextOfLatestToast());

        logIn("alice", "alice123");
        main = launch(MainActivity.class, new Intent());
        // alice, now kicked, taps the same room from a fresh main page.
        tapIdol(main, "Sakura");
        waitFor("the refusal", () -> alertText().startsWith("Sorry, you have been kicked"));
        // Only the refusal alert shows; no room activity is started.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** The message of the latest alert, or "" while none shows one. */
    private static String alertText() {
        // Returns "" rather than null so callers can use equals and startsWith inside waits before
        // any alert exists.
        TextView message = ShadowAlertDialog.getLatestDialog() == null ? null
                : (TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void portraitRoomCarriesChatAndGiftsBothWays() throws Exception {
        // Yuki's room opens in RoomActivityPotrait, with the same view ids as RoomActivity.
        RoomActivityPotrait room = enterRoom("alice", "alice123", "Yuki", RoomActivityPotrait.class);
        waitFor("the host's profile", () -> room.mUserData != null);
        room.findViewById(R.id.container).performClick();
        // The host profile dialog shows the host's level.
        assertEquals("Lv. 4", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lvl)).getText().toString());
        Viewer bob = viewer("2", "bob", "Bobby", "15151515-0000-4000-8000-000000000015");
        waitFor("bob in the room", () -> bob.got("sm_room_auth") != null);

        EditText input = (EditText) room.findViewById(R.id.message_input);
        input.setText("hi yuki");
        // Here the keyboard's send action sends the line.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("bob sees the line", () -> bob.got("sm_chat_message") != null);

        room.findViewById(R.id.gift).performClick();
        View popup = room.getWindow().getDecorView();
        waitFor("the gifts", () -> giftGrid(popup) != null && giftGrid(popup).getCount() == 3);
        // Position 1 of the gift grid is the Chocolate bob receives.
        giftGrid(popup).performItemClick(null, 1, 1);
        popup.findViewById(R.id.sendBtn).performClick();
        waitFor("bob sees the chocolate", () -> bob.got("sm_gift_send") != null);
        assertEquals("Chocolate", bob.got("sm_gift_send").getString("code"));

        bob.emit("cm_chat_message", new JSONObject().put("chat", "hello alice").put("username", "bob")
                .put("nickName", "Bobby").put("roomId", "15151515-0000-4000-8000-000000000015").put("target", 0));
        RecyclerView lines = (RecyclerView) room.findViewById(R.id.messages);
        waitFor("bob's line in the room", () -> texts(lines).contains("hello alice"));
    }

    @Test
    public void leavingTakesTwoBacksAndOtherViewerSeesIt() throws Exception {
        RoomActivity room = enterRoom("alice", "alice123", "Sakura", RoomActivity.class);
        Viewer bob = viewer("2", "bob", "Bobby", SAKURA_GUID);
        waitFor("bob in the room", () -> bob.got("sm_room_auth") != null);

        room.onBackPressed();
        // The first back press only warns and leaves the room open.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(room.isFinishing());
        // The main page comes back before the socket's own thread carries out the disconnect.
        CountDownLatch mainPageBack = new CountDownLatch(1);
        EventThread.exec(() -> {
            try {
                mainPageBack.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting fails the test instead of letting the event thread go
                // on early.
                throw new AssertionError(e);
            }
        });
        // The second back press within the window finishes the room.
        room.onBackPressed();

        assertTrue(room.isFinishing());
        comeBackTo(main);
        mainPageBack.countDown();
        // After release, bob gets sm_update_room_user with reason LEAVE_ROOM.
        waitFor("bob sees alice leave", () -> bob.got("sm_update_room_user") != null
                && "LEAVE_ROOM".equals(bob.got("sm_update_room_user").optString("reason")));
        // Back on the main page the app signs into private chat and syncs the inbox, which holds
        // two messages here.
        waitFor("the chat sign-in and the inbox sync", () -> StubServers.signedIn(PrivateChatJobsTest.ALICE_GUID)
                && PrivateMessageModel.loadAllPrivateMessage(main).size() == 2);
        PrivateChatJobsTest.sendAs(bob.socket, "2", "tok-bob-0002", "bob", "Bobby", PrivateChatJobsTest.BOB_GUID,
                "1", PrivateChatJobsTest.ALICE_GUID, "Still there?");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A private message from bob while no chat screen is open must raise a notification.
        waitFor("the private chat", () -> !Shadows.shadowOf(notifications).getAllNotifications().isEmpty());

        tapIdol(main, "Kenji");
        RoomActivity next = launch(RoomActivity.class, started(main, RoomActivity.class));
        RecyclerView lines = (RecyclerView) next.findViewById(R.id.messages);
        // A second room opened after leaving one must sign in again and show lines.
        waitFor("the sign-in in the next room", () -> lines.getAdapter().getItemCount() > 0);
    }

    /** Logs in, opens the main page and taps the idol on the Live tab; returns the room it opens. */
    private <T extends Activity> T enterRoom(String user, String pass, String idol, Class<T> type) {
        // Sets main for the test, which later steps rely on.
        logIn(user, pass);
        main = launch(MainActivity.class, new Intent());
        // The chat socket must be up before the tap, or the room cannot sign in.
        waitFor("the chat socket", () -> SocketSingleton.instance().isSocketConnected());
        tapIdol(main, idol);
        Intent intent = started(main, type);
        T room = launch(type, intent);
        RecyclerView lines = (RecyclerView) room.findViewById(R.id.messages);
        // The first line in the message list is taken as the sign-in to the room.
        waitFor("the room sign-in", () -> lines.getAdapter() != null && lines.getAdapter().getItemCount() > 0);
        return room;
    }

    /** Waits for the Live tab, then taps the idol's picture. */
    private static void tapIdol(MainActivity main, String idol) {
        // Drops stale started intents so started() finds the one this tap starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        IdolFragment live = tab(main, IdolFragment.class);
        waitFor("live idols", () -> live.idolList.size() == 5);
        int position = 0;
        // Linear search by nickname. It has no bound, so the idol must be among the live rooms.
        while (!live.idolList.get(position).getNickname().equals(idol)) {
            position++;
        }
        RecyclerView rows = (RecyclerView) live.getView().findViewById(R.id.recyclerview);
        // A 5000 px tall layout binds every row, so the tapped position has a view holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_avatar).performClick();
    }

    /** The follow button of the idol's row in the Follow tab, or null while that row isn't shown. */
    private static TextView followButton(RecyclerView rows, String name) {
        // Scans only the rows laid out now, so it returns null for rows outside the current layout
        // height.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nama_user)).getText().toString())) {
                return (TextView) row.findViewById(R.id.btnFollow);
            }
        }
        return null;
    }

    private static boolean subscribed(String idolId) {
        try {
            // Checked exceptions become AssertionError so the call can sit in a waitFor lambda.
            return api("IsSubscribedByUser", "user_id", "1", "target_id", idolId).getBoolean("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Alice's love cards as the server counts them. */
    private static int lovecards() {
        // The server's count of alice's love cards; with ten to start, 9 means one sent.
        try {
            return api("CheckLovecard", "from", "1", "token", "tok-alice-0001").getJSONObject("data").getInt("total");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the visitor strip to show the visitor, then taps the visitor's picture. */
    private static void tapVisitor(Activity room, String nickname) {
        // The strip fills on a timer, so each poll idles the main looper by two seconds.
        RecyclerView strip = (RecyclerView) room.findViewById(R.id.visitorListView);
        waitFor(nickname + " in the visitor strip", () -> {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            return texts(strip).contains(nickname + "|");
        });
        // No bound: the wait above ensures the nickname is in the strip before this search.
        for (int i = 0; ; i++) {
            View row = strip.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.header_text)).getText().toString().equals(nickname)) {
                row.findViewById(R.id.image_viewer).performClick();
                return;
            }
        }
    }

    /** Opens the emoticon popup, taps the first emoticon and returns its code. */
    private static String insertFirstEmoticon(Activity room) {
        room.findViewById(R.id.emot_button).performClick();
        // The popup is a private field, read by reflection to get its content view.
        View popup = ((PopupWindow) ReflectionHelpers.getField(room, "popupWindow")).getContentView();
        waitFor("the emoticons", () -> {
            // Idles the looper one step at a time until the grid exists in the popup.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return popup.findViewById(R.id.emoticons_grid) != null;
        });
        GridView emoticons = (GridView) popup.findViewById(R.id.emoticons_grid);
        // Builds the first item's view from the adapter and clicks it. That click inserts the
        // emoticon into the room's input.
        emoticons.getAdapter().getView(0, null, emoticons).findViewById(R.id.item).performClick();
        // The adapter item is the asset name, and emoticonCodeMap gives the code that plain text
        // must hold.
        return IdolinkzSingleton.getInstance().emoticonCodeMap.get((String) emoticons.getAdapter().getItem(0));
    }

    private static GridView giftGrid(View popup) {
        return (GridView) popup.findViewById(R.id.giftGridLayout);
    }

    /** Calls the API as another client would. */
    private static JSONObject api(String action, String... params) throws Exception {
        // params alternate name and value, so an odd count fails. Only values are URL-encoded;
        // ("user_id", "2", "token", "tok-bob-0002") becomes user_id=2&token=tok-bob-0002.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://backend.example/index.php?r=api/" + action).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body, which is parsed as one
            // JSON object.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F tab(MainActivity main, Class<F> type) {
        // The tabs are child fragments of the HomeFragment held in R.id.container.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (F) f;
            }
        }
        // Fails the test when no child fragment is of the asked type.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String names(List<IdolModel> idols) {
        StringBuilder s = new StringBuilder();
        for (IdolModel idol : idols) {
            s.append(idol.getNickname()).append(' ');
        }
        return s.toString();
    }

    private static int sliderCount(SliderLayout slider) {
        // Reads the slider's private adapter, since that count is not exposed.
        return ((PagerAdapter) ReflectionHelpers.getField(slider, "mSliderAdapter")).getCount();
    }

    /** What a pull-down gesture ends in: the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** The texts shown in the rows of a list. */
    private static String texts(RecyclerView list) {
        // Lays the list out at 20000 px so every row is bound; rows with no view holder are
        // skipped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) {
                collect(row.itemView, s);
            }
        }
        return s.toString();
    }

    /**
     * Walks the view tree depth first and adds each TextView's text followed by '|', in child
     * order.
     */
    private static void collect(View view, StringBuilder s) {
        if (view instanceof TextView) {
            s.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        // Consumes started intents until one names the asked class. Intents for other classes are
        // dropped along the way.
        waitFor(type.getSimpleName() + " started", () -> {
            Intent i = Shadows.shadowOf(from).getNextStartedActivity();
            if (i != null && type.getName().equals(i.getComponent().getClassName())) {
                // A one-slot array lets the lambda hand the found intent back.
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Viewer viewer(String id, String username, String nickname, String roomGuid) throws Exception {
        // Kept in viewers so closeViewers can disconnect it after the test.
        Viewer viewer = new Viewer(id, username, nickname, roomGuid);
        viewers.add(viewer);
        return viewer;
    }

    /** A second viewer in the room: a plain socket.io client signed in the way the app signs in. */
    static final class Viewer {
        /**
         * This Viewer's own connection, set up in the constructor.
         */
        final Socket socket;
        /**
         * Listener callbacks add events on the socket's thread while the test thread reads them.
         * Each entry holds the event name and its first argument.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<>();

        Viewer(String id, String username, String nickname, String roomGuid) throws Exception {
            socket = IO.socket("http://chat.example:4300", opts());
            for (String e : new String[]{"sm_room_auth", "sm_chat_message", "sm_gift_send", "sm_lovecard_send",
                    "sm_request_song", "sm_update_room_user", "sm_kick_user"}) {
                // Listeners are added before connect so no reply is missed.
                socket.on(e, args -> events.add(new Object[]{e, args[0]}));
            }
            JSONObject user = new JSONObject().put("id", id).put("username", username).put("displayname", nickname)
                    .put("group", "Visitor").put("gender", "male");
            JSONObject auth = new JSONObject().put("roomId", roomGuid).put("username", username).put("user", user);
            // Signs into the room on every connect, the way the app does, and then connects.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("cm_room_auth", auth));
            socket.connect();
        }

        private static IO.Options opts() {
            IO.Options o = new IO.Options();
            // forceNew gives this Viewer a connection of its own rather than one shared with other
            // clients in this JVM.
            o.forceNew = true;
            return o;
        }

        /**
         * Returns the payload of the latest event with that name, or null when none has come yet.
         */
        JSONObject got(String event) {
            JSONObject last = null;
            for (Object[] e : events) {
                if (e[0].equals(event)) {
                    last = (JSONObject) e[1];
                }
            }
            return last;
        }

        void emit(String event, JSONObject data) {
            socket.emit(event, data);
        }
    }
}
