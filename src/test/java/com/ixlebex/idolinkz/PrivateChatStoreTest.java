/*
 * Tests the private-chat storage and notification path against the Robolectric application
 * context. Chats are stored one message at a time and the conversation summary is built from them;
 * the tests then check the unread count, the order of the list, and what marking as read clears.
 * Every chat the helpers build belongs to conversation "31" from sender "bob"/"Bob", so rows
 * inserted within one test all gather under that conversation.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixlebex.idolinkz.chat.PrivateChatHandler;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatStoreTest {

    /**
     * Shared by the model calls and the notification lookup, so everything a test writes or reads
     * goes through the one application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void receivedChatsOpenAnUnreadConversationThatMarkAsReadClears() {
        assertTrue(chat("9", "halo", false).insertToDB(context, "7", "g7", "Bob", ""));
        assertTrue(chat("10", "apa kabar", false).insertToDB(context, "7", "g7", "Bob", ""));
        // A second insert of chat id "10" returns false, so a duplicate is refused and does not
        // raise the unread count.
        assertFalse(chat("10", "apa kabar", false).insertToDB(context, "7", "g7", "Bob", ""));
        // Chat "8" goes in last and already read, yet the summary below keeps "10" as its latest
        // message and counts only two unread.
        assertTrue(chat("8", "dulu", true).insertToDB(context, "7", "g7", "Bob", ""));

        ArrayList<PrivateMessageModel> conversations = PrivateMessageModel.loadAllPrivateMessage(context);
        assertEquals(1, conversations.size());
        PrivateMessageModel conversation = conversations.get(0);
        // The summary row takes its id "31" from the PrivateChatModel constructor argument, while
        // the sender "7" is stored only as the user id.
        assertEquals("31", conversation.getId());
        assertEquals("7", conversation.getUserId());
        assertEquals("g7", conversation.getUserGuid());
        assertEquals("Bob", conversation.getDisplayName());
        assertEquals("10", conversation.getNewMessageId());
        assertEquals("apa kabar", conversation.getMessage());
        assertTrue(conversation.isHasNewMessage());
        assertEquals(2, conversation.getNewMessageNum());

        // Rows come back in id order 8, 9, 10 whatever order they were inserted in, and the unread
        // query skips the read chat "8".
        assertEquals("[8, 9, 10]", ids(PrivateChatModel.loadPrivateMessageFromDB(context, "31")));
        assertEquals("[9, 10]", ids(PrivateChatModel.getAllUnreadChatByMessageId(context, "31")));

        conversation.markAsRead(context);

        PrivateMessageModel read = PrivateMessageModel.loadAllPrivateMessage(context).get(0);
        assertFalse(read.isHasNewMessage());
        assertEquals(0, read.getNewMessageNum());
        // Marking as read clears the flag and the count but leaves the last message text as it
        // was.
        assertEquals("apa kabar", read.getMessage());
        assertTrue(PrivateChatModel.getAllUnreadChat(context).isEmpty());
        assertTrue(PrivateMessageModel.getAllUnreadMessage(context).isEmpty());
    }

    @Test
    public void fetchedConversationsAreInsertedOrUpdatedAndListedNewestFirst() {
        assertTrue(conversation("31", "9", "halo").insertToDB(context));
        assertTrue(conversation("32", "10", "hai").insertToDB(context));
        // Conversation "32", whose last chat is "10", is listed ahead of "31", whose last chat is
        // "9".
        assertEquals("[32, 31]", ids(PrivateMessageModel.loadAllPrivateMessage(context)));

        PrivateMessageModel refetched = conversation("31", "11", "lagi");
        // Inserting an id that already exists returns false, so new data for a stored conversation
        // needs the updateData call that follows.
        assertFalse(refetched.insertToDB(context));
        refetched.updateData(context);

        ArrayList<PrivateMessageModel> listed = PrivateMessageModel.loadAllPrivateMessage(context);
        // After the update "31" moves ahead of "32", so the list order is not by conversation id.
        assertEquals("[31, 32]", ids(listed));
        assertEquals("lagi", listed.get(0).getMessage());
    }

    @Test
    public void singleUnreadChatIsNotifiedWithSenderAndText() throws Exception {
        PrivateChatModel chat = chat("9", "halo", false);
        chat.insertToDB(context, "7", "g7", "Bob", "");
        // The event payload repeats the stored chat "9" with its conversation id, sender and
        // entry, in the shape handleReceivedPrivateChat reads.
        JSONObject data = new JSONObject()
                .put("privateChatId", "31").put("username", "bob").put("nickName", "Bob")
                .put("sender_id", "7").put("sender_guid", "g7")
                .put("privateMessageEntry", new JSONObject().put("id", "9").put("content", "halo").put("created_at", "10:09"));

        new PrivateChatHandler().handleReceivedPrivateChat(context, new EventPrivateChatReceived(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With one unread chat the notification is posted under DEFAULT_NOTIFICATION_ID, with the
        // nickName as title and the entry content as text.
        Notification notification = Shadows.shadowOf(manager).getNotification(PrivateChatHandler.DEFAULT_NOTIFICATION_ID);
        assertEquals("Bob", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("halo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * The time is "10:0" followed by the id, so "9" gives "10:09" and "10" gives "10:010"; no test
     * checks it.
     */
    private static PrivateChatModel chat(String id, String text, boolean read) {
        PrivateChatModel chat = new PrivateChatModel("31");
        chat.setId(id);
        chat.setUsername("bob");
        chat.setDisplayName("Bob");
        chat.setTime("10:0" + id);
        chat.setMessage(text);
        chat.setIsRead(read);
        return chat;
    }

    private static PrivateMessageModel conversation(String id, String lastChatId, String text) {
        PrivateMessageModel conversation = new PrivateMessageModel(id);
        conversation.setNewMessageId(lastChatId);
        conversation.setMessage(text);
        conversation.setDisplayName("Bob");
        return conversation;
    }

    /**
     * Anything that is not a PrivateChatModel is cast to PrivateMessageModel, so any other row
     * type throws ClassCastException.
     */
    private static String ids(ArrayList<?> rows) {
        ArrayList<String> ids = new ArrayList<>();
        for (Object row : rows) {
            ids.add(row instanceof PrivateChatModel ? ((PrivateChatModel) row).getId() : ((PrivateMessageModel) row).getId());
        }
        return ids.toString();
    }
}
