/*
 * Exercises alice's people features against the stub API and chat servers: user search, the search
 * page, the friend and follow lists, and another user's profile. Each test logs in, drives the
 * screens with clicks and polling waits, and then confirms the outcome on the server side. It does
 * this by calling the stub API directly with api and reducing the reply to usernames with names.
 * hanaListens plays a second user's app on the chat server to capture notifications. The socket it
 * opens is kept in a field so the @After hook can close it.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixlebex.idolinkz.fragment.FriendListFragment;
import com.ixlebex.idolinkz.fragment.FriendRequestFragment;
import com.ixlebex.idolinkz.fragment.SearchFragment;
import com.ixlebex.idolinkz.fragment.TimelineFragment;
import com.ixlebex.idolinkz.model.FriendModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Search user, the search page, the friend and follow lists and other users' profiles, as alice. */
public class PeopleJobsTest extends AppTestCase {

    /**
     * The guid that hana's chat client authenticates with in hanaListens.
     */
    private static final String HANA_GUID = "12121212-0000-4000-8000-000000000012";

    /**
     * Set only by hanaListens; tests that never call it leave it null, which is why closeSocket
     * checks for null.
     */
    private Socket hana;

    @After
    public void closeSocket() {
        if (hana != null) {
            hana.disconnect();
        }
    }

    @Test
    public void searchUserAddsFriendFollowsAndNotifies() throws Exception {
        // hana signs in before any action, so every notification sent during the test is captured.
        List<Object> notified = hanaListens();
        MainActivity main = openMainPage();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search_user);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        SearchUserActivity search = launch(SearchUserActivity.class, intent);
        // A second screen launched from the same intent keeps its own search result. After the
        // first screen sends the request, this screen's Add button acts on stale state and must
        // receive the server's duplicate refusal.
        SearchUserActivity stale = launch(SearchUserActivity.class, intent);

        searchFor(search, "nobody");
        waitFor("the refusal", () -> "No user found with that username.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown username leaves the result panel hidden.
        assertEquals(View.GONE, search.findViewById(R.id.searchResult).getVisibility());

        searchFor(search, "hana");
        searchFor(stale, "hana");
        waitFor("both results", () -> search.findViewById(R.id.searchResult).getVisibility() == View.VISIBLE
                && stale.findViewById(R.id.searchResult).getVisibility() == View.VISIBLE);
        assertEquals("Hana", ((TextView) search.findViewById(R.id.username)).getText().toString());
        assertEquals("Add", ((TextView) search.findViewById(R.id.addButton)).getText().toString());

        search.findViewById(R.id.addButton).performClick();
        waitFor("the request", () -> "Cancel Request".equals(((TextView) search.findViewById(R.id.addButton)).getText().toString()));
        // The friend request produces one notification; the follow below must raise the count to
        // 2.
        waitFor("hana's notification", () -> notified.size() == 1);
        stale.findViewById(R.id.addButton).performClick();
        waitFor("the second request refused",
                () -> "You have already sent a friend request to Hana.".equals(ShadowToast.getTextOfLatestToast()));

        search.findViewById(R.id.followButton).performClick();
        waitFor("the follow", () -> search.findViewById(R.id.followButton).getVisibility() == View.GONE);
        waitFor("hana's second notification", () -> notified.size() == 2);

        // The stub API is asked, using hana's token, for her pending requests, and then for
        // alice's following list, where hana comes after the two existing entries.
        assertEquals("[alice]", names(api("friendRequest", "user_id=12&token=tok-hana-0012")));
        assertEquals("[sakura, mika, hana]", names(api("FollowingList", "user_id=1")));
    }

    @Test
    public void searchPageShowsRowsAndFiltersToAFriendAction() throws Exception {
        MainActivity main = openMainPage();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search_page);
        waitFor("the search page", () -> page(main) instanceof SearchFragment);
        RecyclerView idols = (RecyclerView) main.findViewById(R.id.idols);
        RecyclerView fans = (RecyclerView) main.findViewById(R.id.fans);
        // The fans row is polled as the sign that the rows have loaded; the program and idols rows
        // are then checked directly.
        waitFor("the three rows", () -> fans.getAdapter().getItemCount() == 1);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.program)).getAdapter().getItemCount());
        assertEquals(5, idols.getAdapter().getItemCount());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        waitFor("the search item", () -> toolbar.getMenu().findItem(R.id.search) != null);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search));
        // With submit false only the query text changes; the page filters as the text changes, so
        // the results list is already visible.
        searchView.setQuery("Hana", false);
        RecyclerView results = (RecyclerView) page(main).getView().findViewById(R.id.search);
        assertEquals(View.VISIBLE, results.getVisibility());
        waitFor("one result", () -> results.getAdapter().getItemCount() == 1);
        // layOut gives the list a fixed size so it binds child views; the first child is the
        // single matching row.
        View row = layOut(results).getChildAt(0);
        TextView friendButton = (TextView) row.findViewById(R.id.btnFriends);
        assertEquals("Hana", ((TextView) row.findViewById(R.id.nama_user)).getText().toString());
        // The row's friend status loads after the row appears, so its label is polled.
        waitFor("the row's friend status", () -> "Add Friend".equals(friendButton.getText().toString()));

        friendButton.performClick();
        waitFor("the status after the request", () -> "Cancel Request".equals(friendButton.getText().toString()));
        assertEquals("[alice]", names(api("friendRequest", "user_id=12&token=tok-hana-0012")));
    }

    @Test
    public void friendsPaneAcceptsARequestAndFollowsAFriend() throws Exception {
        MainActivity main = openMainPage();
        Shadows.shadowOf(main).clickMenuItem(R.id.drawer_feed);
        // Waits for the fragment's view as well, because the buttons below are looked up through
        // the activity.
        waitFor("the social screen", () -> page(main) instanceof TimelineFragment && page(main).getView() != null);
        main.findViewById(R.id.friendBtn).performClick();
        ListView list = (ListView) main.findViewById(R.id.friendList);
        // The friend pane opens on the following tab, shown by display names.
        waitFor("the following tab", () -> "[Sakura, Mika]".equals(shown(list)));

        main.findViewById(R.id.friendReqsText).performClick();
        waitFor("the requests tab", () -> "[Carol]".equals(shown(list)));
        rowButton(list, 0, "Accept Request").performClick();
        waitFor("the accept", () -> "accept friend req from: carol".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.friendsText).performClick();
        waitFor("the friends tab", () -> "[Bobby, Carol]".equals(shown(list)));
        rowButton(list, 0, "Follow").performClick();
        // getView with a null convertView builds a fresh row on every poll, so the label reflects
        // the adapter's current state.
        waitFor("the follow", () -> "Unfollow".equals(((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.actionBtn)).getText().toString()));

        // Accepting carol's request adds her after bob, and following Bobby adds bob to alice's
        // following list.
        assertEquals("[bob, carol]", names(api("FriendList", "user_id=1")));
        assertEquals("[sakura, mika, bob]", names(api("FollowingList", "user_id=1")));
    }

    @Test
    public void friendScreenAcceptsARequestAndListsEachRequestOnce() throws Exception {
        // Before alice logs in, hana sends her a friend request directly through the API, so
        // alice's screen starts with two requests.
        api("friendAdd", "user_id=12&token=tok-hana-0012&target_id=1");
        logIn("alice", "alice123");
        FriendActivity friends = launch(FriendActivity.class, new Intent());
        // FriendActivity hosts both the requests fragment and the friends fragment; listOf finds
        // the ListView inside each one.
        ListView requests = listOf(friends, FriendRequestFragment.class);
        waitFor("the requests and friends", () -> "[Carol, Hana]".equals(shown(requests))
                && "[Bobby]".equals(shown(listOf(friends, FriendListFragment.class))));

        rowButton(requests, 0, "Accept Request").performClick();
        waitFor("the accept", () -> "accept friend req from: Carol".equals(ShadowToast.getTextOfLatestToast()));
        // After the accept the requests are fetched again and only Hana remains, which shows the
        // accepted request is not listed a second time.
        waitFor("the requests refetched", () -> "[Hana]".equals(shown(requests)));
        assertEquals("[bob, carol]", names(api("FriendList", "user_id=1")));
    }

    @Test
    public void friendsProfileShowsPostsFollowsAndUnfriends() throws Exception {
        logIn("alice", "alice123");
        // The controller is kept so the friend screen can be paused during the profile visit and
        // resumed afterwards, as when the user navigates away and comes back.
        ActivityController<FriendActivity> screen = Robolectric.buildActivity(FriendActivity.class, new Intent()).setup();
        ListView friendList = listOf(screen.get(), FriendListFragment.class);
        waitFor("the friends", () -> "[Bobby]".equals(shown(friendList)));
        friendList.performItemClick(friendList.getAdapter().getView(0, null, friendList), 0, 0);
        Intent intent = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        // The row click passes bob's user id as the id extra.
        assertEquals("2", intent.getStringExtra("id"));
        screen.pause();

        OtherUserprofileActivity profile = launch(OtherUserprofileActivity.class, intent);
        RecyclerView posts = (RecyclerView) profile.findViewById(R.id.timelineList);
        Button friendAction = (Button) profile.findViewById(R.id.friendActionButton);
        View follow = profile.findViewById(R.id.btn_follow);
        // The follow button's state is read from its content description, not from text.
        waitFor("the profile and posts", () -> "Unfriend".equals(friendAction.getText().toString())
                && "Follow".equals(String.valueOf(follow.getContentDescription())) && posts.getAdapter().getItemCount() == 1);
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.nama_user)).getText().toString());
        // Another user's profile hides the post box.
        assertEquals(View.GONE, profile.findViewById(R.id.postTimeLine).getVisibility());

        follow.performClick();
        waitFor("the follow", () -> "Unfollow".equals(String.valueOf(follow.getContentDescription())));
        friendAction.performClick();
        waitFor("the unfriend", () -> "Add Friend".equals(friendAction.getText().toString()));
        assertEquals("You are no longer friends with Bobby.", ShadowToast.getTextOfLatestToast());

        // Resuming the friend screen must reload its list, which is empty now that bob has been
        // unfriended.
        screen.resume();
        waitFor("the friend list without bob", () -> "[]".equals(shown(friendList)));
        // The follow outlives the unfriend, so bob stays in alice's following list.
        assertEquals("[sakura, mika, bob]", names(api("FollowingList", "user_id=1")));
    }

    /**
     * Waits for the chat socket to connect, so tests that depend on chat notifications do not race
     * the connection.
     */
    private static MainActivity openMainPage() {
        logIn("alice", "alice123");
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("the chat sign-in", () -> SocketSingleton.instance().isSocketConnected());
        return main;
    }

    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Both fragment types use the same followList id, so the fragment is matched by type first;
     * the test fails if no fragment of that type exists.
     */
    private static ListView listOf(FriendActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (ListView) fragment.getView().findViewById(R.id.followList);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void searchFor(SearchUserActivity screen, String username) {
        ((EditText) screen.findViewById(R.id.editSearch)).setText(username);
        screen.findViewById(R.id.searchButton).performClick();
    }

    /**
     * Returns the display names of all adapter items in order, formatted as a list string such as
     * [Sakura, Mika]; reading the adapter needs no layout.
     */
    private static String shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FriendModel) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }

    /**
     * Builds a fresh row from the adapter and checks its action label before returning the button,
     * so a click never lands on a button in an unexpected state.
     */
    private static Button rowButton(ListView list, int position, String label) {
        Button button = (Button) list.getAdapter().getView(position, null, list).findViewById(R.id.actionBtn);
        assertEquals(label, button.getText().toString());
        return button;
    }

    /**
     * Exact 1000x2000 measure specs and a matching layout make the RecyclerView bind child views,
     * which it does not do while unmeasured.
     */
    private static RecyclerView layOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** Hana's own app signed in to the chat server; returns the notifications it receives. */
    private List<Object> hanaListens() throws Exception {
        // Thread-safe lists, because socket.io callbacks run on the client's own threads while the
        // test thread reads the results.
        List<Object> received = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of sharing a cached manager with
        // the app's socket to the same URL.
        options.forceNew = true;
        hana = IO.socket("http://chat.example:4300", options);
        hana.on(Socket.EVENT_CONNECT, args -> {
            try {
                // Authentication is sent from the connect handler, so hana signs in as soon as the
                // socket is up.
                hana.emit("cm_user_auth", new JSONObject().put("username", "hana").put("guid", HANA_GUID));
            } catch (Exception e) {
                // A JSON building failure inside the callback is rethrown as an assertion error.
                throw new AssertionError(e);
            }
        });
        List<Object> signedIn = new CopyOnWriteArrayList<>();
        hana.on("sm_user_auth", args -> signedIn.add(args));
        // Only the first argument of each sm_notification is kept; sm_user_auth only marks that
        // the sign-in finished.
        hana.on("sm_notification", args -> received.add(args[0]));
        hana.connect();
        waitFor("hana's chat sign-in", () -> !signedIn.isEmpty());
        return received;
    }

    /** The next list call, as the app makes it. */
    private static JSONObject api(String action, String query) throws Exception {
        // A GET request with the query appended after the action route; the whole body is parsed
        // as a single JSON object.
        try (InputStream in = new URL("http://api.example/index.php?r=api/" + action + "&" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Collects the username of each entry in the reply's data array, for example [sakura, mika,
     * hana]; a reply without a data array throws JSONException.
     */
    private static String names(JSONObject reply) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray data = reply.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            names.add(data.getJSONObject(i).getString("username"));
        }
        return names.toString();
    }
}
