package com.ixlebex.idolinkz;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActionBarActivity;

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {
    private boolean isLoadingVisitor;

    private List<Message> mMessages = new ArrayList<>();
    private List<Message> mGiftMessages = new ArrayList<>();
    private List<Message> mPrivateMessages = new ArrayList<>();
    private List<RequestSong> requestSongList = new ArrayList<>();
    private List<AvatarModel> avatarGridList = new ArrayList<>();
    private ArrayList<TimelineModel> timelines = new ArrayList<>();
    private List<VisitorUserModel> visitorUserList;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mAdapterPrivate;
    private RecyclerView.Adapter mGiftAdapter;
    private RequestSongAdapter requestSongAdapter;
    private RecyclerView mPrivateMessagesView;
    private RecyclerView visitorRv;
    private VisitorAdapter visitorAdapter;
    private TextView songNameTextView;
    private TextView singerNameTextView;
    private UserSessionManager session;

    private String mUsername;
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();
    private boolean isFramePublic = true;
    private boolean isFramePrivate = false;
    private boolean isFrameRequestSong = false;
    private boolean isFrameTimeline = false;
    private boolean isFrameVisitor = false;
    private boolean isFrameAvatar = false;
    private boolean onAttemptSendLoveCard;
    private int loveCardCounter = 0;
    public String visitedUserId;

    // UI Component
    private View songRequestInput;
    private View frameRequestSong;
    private ListView requestSongListView;
    private ImageView iconPublicChat;
    private ImageView iconPrivateChat;
    private ImageView iconTimeline;
    private ImageView iconVisitor; TextView tvVisitor;
    private ProgressBar loadingVisitorList;
    private ImageView iconAvatar;
    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private ProgressBar loadingRequestSong;
    private ProgressBar loadingTimelineList;
    private int countHeaderList;
    private LinearLayout emoticonsCover;
    private PopupWindow popupWindow;
    private RelativeLayout parentLayout;
    private boolean isKeyBoardVisible;
    private int keyboardHeight;

    private ImageView currentSelectedIcon;

    private static Activity self;

    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (mTyping) {
                mTyping = false;
            }
        }
    };

    private void initializePrivateChatView() {
        mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mPrivateMessagesView.setAdapter(mAdapterPrivate);

        // Touching the message list closes the keyboard and emoticon popup; returning false lets
        // the list still scroll and handle the touch.
        mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                setSendButton(false);
                return false;
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The chat box is inflated with no parent, so its views are reached only through this
        // chatBox reference, not findViewById on the activity.
        View chatBox = layoutInflater.inflate(R.layout.chat_box, null);
        mInputPrivateMessageView = (EditText) chatBox.findViewById(R.id.message_input);

        mInputPrivateMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                setSendButton(false);
            }
        });

        mInputPrivateMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // IME_NULL covers the hardware Enter key and IME_ACTION_SEND the soft keyboard's
                // send action; both send, and returning true consumes the event.
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_SEND) {
                    sendPrivateMsgThroughAPI();
                    return true;
                }
                return false;
            }
        });

        mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing state is tracked only once a username is set and the socket reports
                // connected; otherwise keystrokes leave mTyping and the timeout untouched.
                if (null == mUsername) return;
                if (!SocketSingleton.instance().isSocketConnected()) return;
                if (!mTyping) {
                    mTyping = true;
                }

                mTypingHandler.removeCallbacks(onTypingTimeout);
                // Each keystroke cancels the pending timeout and schedules a fresh one, so mTyping
                // is only cleared 600 ms after the last change; typing at steady intervals under
                // 600 ms keeps it true throughout.
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView sendButton = (ImageView) chatBox.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrivateMsgThroughAPI();
            }
        });

        ImageView emotButton = (ImageView) chatBox.findViewById(R.id.emot_button);
        emotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupWindow.isShowing()) {

                    // The emoticon popup takes the keyboard's measured height so it occupies the
                    // same space the keyboard would.
                    popupWindow.setHeight(keyboardHeight);

                    // When the keyboard is up the popup sits over it and the cover stays hidden;
                    // with no keyboard the cover is shown to fill that area.
                    if (isKeyBoardVisible) {
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    } else {
                        emoticonsCover.setVisibility(LinearLayout.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                    setSendButton(true);

                } else {

                    popupWindow.dismiss();
                    setSendButton(false);
                }
            }
        });
    }

    private void initializeRequestSongView() {
        loadingRequestSong.setVisibility(View.GONE);

        // The visited user's own room hides the request input, so owners cannot request songs from
        // themselves; the id match ignores case.
        if (session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
            songRequestInput.setVisibility(View.GONE);
        } else {
            songRequestInput.setVisibility(View.VISIBLE);
        }

        requestSongListView = (ListView) findViewById(R.id.songListView);
        requestSongListView.setAdapter(requestSongAdapter);
        // The empty view is inflated straight into emptyListContainer, and the ListView shows it
        // whenever the adapter has no rows.
        View emptyView = getLayoutInflater().inflate(R.layout.empty_list_layout, (ViewGroup) findViewById(R.id.emptyListContainer));
        requestSongListView.setEmptyView(emptyView);

        Button reqButton = (Button) findViewById(R.id.req_song);
        songNameTextView = (TextView) findViewById(R.id.song_name);
        singerNameTextView = (TextView) findViewById(R.id.singer_name);
        reqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String songName = String.valueOf(songNameTextView.getText());
                String singerName = String.valueOf(singerNameTextView.getText());
                // String.valueOf on a CharSequence never returns null, so an unset field shows up
                // as empty or as the literal text "null"; both are rejected along with empty
                // input.
                if(songName != null && !songName.isEmpty() && !songName.equals("null") && singerName != null && !singerName.isEmpty() && !singerName.equals("null")){
                    loadingRequestSong.setVisibility(View.VISIBLE);
                    sendRequestSong(songName, singerName);
                } else{
                    Toast.makeText(RoomActivity.self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
                }
                // Both inputs are cleared whether or not the request was sent, so a rejected entry
                // must be typed again.
                songNameTextView.setText("");
                singerNameTextView.setText("");
            }
        });
        // Retrofit is set up before the first song list fetch, which depends on it.
        initializeRetrofit();
        sendGetAllSongListNew(visitedUserId);
    }

    private void initializeAvatarView() {
    }

    private void initializeVisitorView() {
        countHeaderList = 0;
        visitorAdapter = new VisitorAdapter(this, visitorUserList);
        // The viewer count shows the list size at setup time, before fetchVisitor fills it;
        // visitorUserList must already be non-null here or size() throws.
        tvVisitor.setText(String.valueOf(visitorUserList.size())+" Viewers");
        visitorRv.setAdapter(visitorAdapter);

        // Asks for the first page of visitors: offset 0, up to 100 entries.
        fetchVisitor(0, 100);
    }

    private void viewPublicFrame() {
        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        iconPublicChat.setSelected(true);
        currentSelectedIcon = iconPublicChat;

        isFramePublic = true;
        isFramePrivate = false;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.GONE);
        mInputMessageView.requestFocus();
    }

    private void viewPrivateFrame() {
        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        iconPrivateChat.setSelected(true);
        currentSelectedIcon = iconPrivateChat;

        isFramePublic = false;
        isFramePrivate = true;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.GONE);
        mInputPrivateMessageView.requestFocus();
    }

    /**
     * Unlike the other tab switches, this neither moves the selected icon nor hides the keyboard;
     * any exception from closing the popup is swallowed.
     */
    private void viewRequestSongFrame() {
        try {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                setSendButton(false);
                emoticonsCover.setVisibility(LinearLayout.GONE);
            }
        } catch (Exception e) {
        }
        isFramePublic = false;
        isFramePrivate = false;
        isFrameRequestSong = true;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.VISIBLE);
        // The empty-list toast is skipped while the request list is still loading, so it appears
        // only for a finished, empty result or a null list.
        if (loadingRequestSong.getVisibility() != View.VISIBLE) {
            if(requestSongList != null){
                if (requestSongList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    private void viewTimelineFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
        }

        iconTimeline.setSelected(true);
        currentSelectedIcon = iconTimeline;

        isFramePublic = false;
        // Timeline keeps isFramePrivate true alongside isFrameTimeline, so code testing
        // isFramePrivate also treats the timeline tab as private.
        isFramePrivate = true;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = true;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.GONE);
        if (loadingTimelineList.getVisibility() != View.VISIBLE) {
            if(timelines != null){
                if (timelines.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void viewAvatarFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
        }

        iconAvatar.setSelected(true);
        currentSelectedIcon = iconAvatar;

        isFramePublic = false;
        // Avatar likewise leaves isFramePrivate true together with isFrameAvatar.
        isFramePrivate = true;
        isFrameRequestSong = false;
        isFrameVisitor = false;
        isFrameTimeline = false;
        isFrameAvatar = true;

        frameRequestSong.setVisibility(View.GONE);
        // There is no loading check for avatars, so the empty toast appears whenever the list is
        // empty or null.
        if (avatarGridList != null){
            if (avatarGridList.size() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else{
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivity.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void viewVisitorFrame() {

        if (isKeyBoardVisible) {
            hideKeyboard();
        }

        if (currentSelectedIcon != null)
            currentSelectedIcon.setSelected(false);

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            setSendButton(false);
            emoticonsCover.setVisibility(LinearLayout.GONE);
        }

        iconVisitor.setSelected(true);
        currentSelectedIcon = iconVisitor;

        // Entering the visitor tab resets isLoadingVisitor to false unconditionally.
        isLoadingVisitor = false;
        isFramePublic = false;
        isFramePrivate = false;
        isFrameRequestSong = false;
        isFrameVisitor = true;
        isFrameTimeline = false;
        isFrameAvatar = false;

        frameRequestSong.setVisibility(View.GONE);
        if (loadingVisitorList.getVisibility() != View.VISIBLE) {
            if(visitorUserList != null){
                if (visitorUserList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RoomActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void setLoveCardCounter(int counter) {
        // The guard tests the old counter, not the new value, so a negative counter passed in is
        // still stored and shown.
        if (loveCardCounter >= 0) {
            loveCardCounter = counter;
            // The label update is posted to the UI thread so this setter can be called from socket
            // or network callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.loveCardCounter)).setText(String.valueOf(loveCardCounter));
                }
            });
        }
    }

    private void sendLoveCard() {
        // A love card is only attempted with at least one in stock; otherwise the user gets a
        // toast and nothing is sent.
        if (loveCardCounter > 0) {
            attemptSendLoveCardNew();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Your thumbs is empty", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void addLog(String message) {
        // Message type 1 is a log line; types 0 to 4 used here separate chat, log, typing, love
        // card and gift rows in the adapters.
        mMessages.add(new Message.Builder(1)
                .message(message).build());
        // Only the new last row is announced, so the adapter must be backed by this same list for
        // positions to match.
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addLog(String displayName, String message, String gender, String rank) {
        mMessages.add(new Message.Builder(1)
                .message(message).gender(gender).vip(rank).username(displayName).build()
        );
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addParticipantsLog(int numUsers) {
        // The plural form is picked from numUsers and numUsers is also the format argument, e.g. 1
        // gives the singular string and 3 the plural.
        addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
    }

    private void addMessage(String username, String message, String time, String gender, String rank) {
        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(rank).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addMessage(String username, String message, String time, String gender, String rank, String toDisplayName, String toGender, String toRank) {
        mMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).gender(gender).vip(rank).toDisplayName(toDisplayName).toGender(toGender).toVip(toRank).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addMessagePrivate(String username, String message, String time) {
        mPrivateMessages.add(new Message.Builder(0)
                .username(username).message(message).time(time).build());
        mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
        scrollToBottomPrivate();
    }

    private void addMessageLoveCard(UserModel sender, String time) {
        if(sender != null){
            try{
                // When the echo for our own card arrives, the pending-send flag clears so another
                // card can be sent.
                if(sender.getUsername().equalsIgnoreCase(mUsername)){
                    onAttemptSendLoveCard = false;
                }
                mMessages.add(new Message.Builder(3)
                        .username(sender.getNickname()).message("Sent 1 thumb").time(time).gender(sender.getGender()).vip(sender.getRank()).build());
                mAdapter.notifyItemInserted(mMessages.size() - 1);
                scrollToBottom();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void addMessageGiftSent(UserModel sender, GiftModel gift, int count, String time) {
        // A gift entry needs a sender, a gift and a positive count; anything else is silently
        // dropped.
        if(sender != null && gift != null && count > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4)
                        .username(sender.getNickname()).message("Sent " + count + " " + gift.getGiftName()).time(time).gender(sender.getGender()).vip(sender.getRank()).build());
                // Gift messages go to their own list and adapter, but scrollToBottom is still
                // called here.
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                scrollToBottom();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void addMessageSpecialGiftSent(UserModel sender, GiftModel gift, int count, String time){
        if(sender != null && gift != null && count > 0) {
            try {
                mGiftMessages.add(new Message.Builder(4)
                        .username(sender.getNickname()).message("Sent " + count + " seconds " + gift.getGiftName()).time(time).build());
                mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
                scrollToBottom();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void addTyping(String username) {
        mMessages.add(new Message.Builder(2)
                .username(username).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void removeTyping(String username) {
        // Walks from the end so removing an entry does not shift the indexes still to be visited;
        // every typing entry (type 2) for this username is removed, not just the newest.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message message = mMessages.get(i);
            // Assumes typing entries always carry a username; a type-2 message with a null
            // username would throw here.
            if (message.getType() == 2 && message.getUsername().equals(username)) {
                mMessages.remove(i);
                mAdapter.notifyItemRemoved(i);
            }
        }
    }
}
