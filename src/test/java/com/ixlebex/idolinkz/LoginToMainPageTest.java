/*
 * Drives login and the main page end to end against the stub servers, and checks the stored
 * session through UserSessionManager after each step. A wrong password must leave the user logged
 * out, and a right one must open MainActivity with the server's token. A stored session must bring
 * up the home tabs and trigger the background sign-in sync. A rejected token must force a logout.
 * Logging out from the More page must clear the inbox, so the next user, bob, receives only chats
 * addressed to him.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixlebex.idolinkz.config.DataSources;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class LoginToMainPageTest extends AppTestCase {

    /**
     * Reads the same stored session the app writes, so the assertions see every login and logout
     * the activities perform.
     */
    private final UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void loginOpensMainPageAndWrongPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        // The refusal toast does not appear at the moment of the click, so the test polls for its
        // text instead of asserting straight away.
        waitFor("the refusal", () -> "Incorrect username or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertFalse(session.isUserLoggedIn());

        // logIn returns the intent the login screen started; a successful login must target
        // MainActivity and store the token the stub server issued.
        Intent next = logIn("alice", "alice123");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.isUserLoggedIn());
        assertEquals("tok-alice-0001", session.getUserAsModel().getToken());
    }

    @Test
    public void startWithSessionShowsHomeTabsAndSignsIn() throws Exception {
        logIn("alice", "alice123");
        // Clearing the level lets the wait below show that the sign-in sync wrote level 3 again,
        // rather than reading a value the login left behind.
        session.updateLevel("");
        DataSources db = new DataSources(RuntimeEnvironment.getApplication());

        // The app's start path must route a logged-in user straight to MainActivity, otherwise
        // this cast fails.
        MainActivity main = (MainActivity) StartTest.start();

        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(page instanceof HomeFragment);
        assertEquals(5, ((ViewPager) page.getView().findViewById(R.id.pager)).getAdapter().getCount());
        // The three sync effects are polled together, and the database is opened and closed on
        // every poll so each check reads current rows.
        waitFor("forbidden words, properties and the inbox after the chat sign-in", () -> {
            db.open();
            int inbox = db.getAllPrivateMessage().size();
            db.close();
            return !IdolinkzSingleton.getInstance().forbiddenWords.isEmpty() && inbox == 2
                    && "3".equals(session.getUserAsModel().getLevel());
        });
        assertTrue(IdolinkzSingleton.getInstance().forbiddenWords.contains("badword"));
    }

    @Test
    public void invalidTokenLogsOut() {
        logIn("alice", "alice123");
        UserModel user = session.getUserAsModel();
        // Stores a token the stub server will not accept, so the main page must log the user out
        // without any click.
        user.setToken("expired");
        session.createUserLoginSession(user);

        launch(MainActivity.class, new Intent());

        waitFor("the logout", () -> !session.isUserLoggedIn());
        // The login screen is started through the application context, so the intent is read from
        // the application's shadow rather than from an activity's.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout stores an empty token instead of keeping the rejected one.
        assertEquals("", session.getUserAsModel().getToken());
    }

    @Test
    public void logOutFromMorePageReturnsToLogin() throws Exception {
        logIn("alice", "alice123");
        MainActivity main = launch(MainActivity.class, new Intent());
        DataSources db = new DataSources(RuntimeEnvironment.getApplication());
        // Waits until the sync has stored inbox rows, so the zero count after logout shows that
        // logout deleted them.
        waitFor("the inbox", () -> {
            db.open();
            int inbox = db.getAllPrivateMessage().size();
            db.close();
            return inbox > 0;
        });

        Shadows.shadowOf(main).clickMenuItem(R.id.action_profile);
        waitFor("the More page", () -> main.findViewById(R.id.list_setting) != null);
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.list_setting);
        // A RecyclerView creates no item views until it is measured and laid out, so it gets a
        // 1000x2000 layout before the holder at position 3 is requested.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // The fourth row is the log-out entry; it opens a confirmation dialog, and the dialog's
        // positive button confirms the logout.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the logout", () -> !session.isUserLoggedIn());
        db.open();
        assertEquals(0, db.getAllPrivateMessage().size());
        db.close();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // bob then logs in on the same device, and the intent that logIn returns starts the main
        // page for him.
        launch(MainActivity.class, logIn("bob", "bob12345"));
        ImageView cover = (ImageView) launch(ActivityProfile.class, new Intent()).findViewById(R.id.coverImage);
        settle();
        // Checked after settle so that pending image loading has finished; bob has no cover, so
        // the view holds no drawable.
        assertNull("bob has no cover", cover.getDrawable());
        waitFor("bob's chat sign-in", () -> StubServers.signedIn(PrivateChatJobsTest.BOB_GUID));
        // A separate socket.io client plays carol and sends one chat to alice and one to bob; only
        // the chat to bob may reach this device's inbox.
        Socket carol = IO.socket("http://chat.example:4300", PrivateChatJobsTest.forceNew());
        carol.connect();
        PrivateChatJobsTest.sendAs(carol, "3", "tok-carol-0003", "carol", "Carol", PrivateChatJobsTest.CAROL_GUID,
                "1", PrivateChatJobsTest.ALICE_GUID, "For Alice");
        PrivateChatJobsTest.sendAs(carol, "3", "tok-carol-0003", "carol", "Carol", PrivateChatJobsTest.CAROL_GUID,
                "2", PrivateChatJobsTest.BOB_GUID, "For Bob");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("carol's chat to bob and its notification", () -> inboxMessages().contains("For Bob")
                && !Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        carol.disconnect();
        // Checked after the wait for bob's chat, so alice's chat had as long to arrive as his did.
        assertFalse(inboxMessages().contains("For Alice"));
    }

    /**
     * Maps every stored conversation to its message text, read from storage again on each call.
     */
    private static List<String> inboxMessages() {
        return PrivateMessageModel.loadAllPrivateMessage(RuntimeEnvironment.getApplication()).stream()
                .map(PrivateMessageModel::getMessage).collect(Collectors.toList());
    }
}
