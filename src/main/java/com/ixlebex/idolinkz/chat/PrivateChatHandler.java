package com.ixlebex.idolinkz.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.PrivateChatActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.google.inject.Singleton;

import java.util.ArrayList;

@Singleton
public class PrivateChatHandler {
    private String activeChatMate;

    public final static int DEFAULT_NOTIFICATION_ID = 24;

    public void setActiveChatMate(String activeChatMate) {
        this.activeChatMate = activeChatMate;
    }

    public void handleReceivedPrivateChat(Context context, EventPrivateChatReceived receivedPrivateChat) {
        boolean addNotification = false;
        try {
            //if null,no activities active, add to notification
            if (activeChatMate != null) {
                if (activeChatMate.equalsIgnoreCase(receivedPrivateChat.getSenderGuid()) == false) {
                    addNotification = true;
                }
            } else {
                addNotification = true;
            }
            if (addNotification) {
                //if only single-chat 1 user pushed to notification, just put receivedPrivateChat paramters
                //if chats from more than 1 user, open the main page
                ArrayList<PrivateMessageModel> unreadMessages = PrivateMessageModel.getAllUnreadMessage(context);
                if (unreadMessages.size() == 1) {
                    PrivateMessageModel unreadMessage = unreadMessages.get(0);
                    ArrayList<PrivateChatModel> unreadChatList = PrivateChatModel.getAllUnreadChatByMessageId(context, String.valueOf(unreadMessage.getId()));
                    if (unreadChatList.size() == 1) {//when only retrieve 1 new chat
                        NotificationCompat.Builder mBuilder =
                                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(unreadMessage.getDisplayName())
                                        .setContentText(unreadChatList.get(0).getMessage());
                        // Creates an intent for the notification
                        Intent resultIntent = new Intent(context, PrivateChatActivity.class);
                        //when clicked, take to the same chatter
                        resultIntent.putExtra("message_id", receivedPrivateChat.getMessageId());
                        resultIntent.putExtra("chatmate_id", receivedPrivateChat.getSenderId());
                        resultIntent.putExtra("chatmate_guid", receivedPrivateChat.getSenderGuid());
                        resultIntent.putExtra("chatmate_nickname", receivedPrivateChat.getNickname());

                        // Creates the PendingIntent
                        PendingIntent resultPendingIntent=
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setStyle(new NotificationCompat.InboxStyle()
                                .addLine(unreadChatList.get(0).getMessage())
                                .setSummaryText("1 new chat"));

                        mBuilder.setContentIntent(resultPendingIntent);
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

                        int mNotificationId = DEFAULT_NOTIFICATION_ID;
                        NotificationManager mNotifyMgr =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    } else if (unreadChatList.size() > 1) {
                        NotificationCompat.Builder mBuilder =
                                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(unreadMessage.getDisplayName())
                                        .setContentText(unreadChatList.size() + (unreadChatList.size() > 1 ? " chats" : " chat"));

                        // Creates an intent for the notification
                        Intent resultIntent = new Intent(context, PrivateChatActivity.class);
                        //when clicked, take to the same chatter
                        resultIntent.putExtra("message_id", unreadMessage.getId());
                        resultIntent.putExtra("chatmate_id", unreadMessage.getUserId());
                        resultIntent.putExtra("chatmate_guid", unreadMessage.getUserGuid());
                        resultIntent.putExtra("chatmate_nickname", unreadMessage.getDisplayName());

                        // Creates the PendingIntent
                        PendingIntent resultPendingIntent=
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setContentIntent(resultPendingIntent);
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        if (unreadChatList.size() <= 6)//add all notification line to inbox style
                        {
                            for (int inboxIndex=0;inboxIndex<unreadChatList.size();inboxIndex++) {
                                inboxStyle.addLine(unreadChatList.get(inboxIndex).getMessage());
                            }
                        } else {//only add the last 7 notification messages into inbox style
                            for (int inboxIndex=(unreadChatList.size() - 7);inboxIndex<unreadChatList.size();inboxIndex++) {
                                inboxStyle.addLine(unreadChatList.get(inboxIndex).getMessage());
                            }
                        }
                        inboxStyle.setSummaryText(unreadChatList.size() + " new chats");
                        mBuilder.setStyle(inboxStyle);

                        int mNotificationId = DEFAULT_NOTIFICATION_ID;
                        NotificationManager mNotifyMgr =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    }
                } else if (unreadMessages.size() > 1) {
                    int totalChat = 0;
                    for (PrivateMessageModel unreadMessage : unreadMessages) {
                        ArrayList<PrivateChatModel> unreadChatList = PrivateChatModel.getAllUnreadChatByMessageId(context, unreadMessage.getId());
                        totalChat += unreadChatList.size();
                    }
                    ArrayList<PrivateChatModel> unreadChatList = PrivateChatModel.getAllUnreadChat(context);
                    NotificationCompat.Builder mBuilder =
                            (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle("Idolinkz")
                                    .setContentText(totalChat + " chats from " + unreadMessages.size() + " users");

                    // Creates an intent for the notification
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.putExtra("active_view", 5);
                    //open the main page in a fresh task
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Creates the PendingIntent
                    PendingIntent resultPendingIntent=
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    int startIndex=0;
                    if (unreadChatList.size() <= 6) {
                        startIndex=0;
                    } else {
                        startIndex=(unreadChatList.size() - 7);//only add the last 7 notification messages into inbox style
                    }
                    for (int inboxIndex=startIndex;inboxIndex<unreadChatList.size();inboxIndex++) {
                        String notificationLn = unreadChatList.get(inboxIndex).getDisplayName() + ": " + unreadChatList.get(inboxIndex).getMessage();
                        inboxStyle.addLine(notificationLn);
                    }

                    inboxStyle.setSummaryText(totalChat + " chats from " + unreadMessages.size() + " users");
                    mBuilder.setStyle(inboxStyle);

                    int mNotificationId = DEFAULT_NOTIFICATION_ID;
                    NotificationManager mNotifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                }
                //else 0,just do nothing, since there are no unread message
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
