/*
 * Runs a one-to-one chat screen. It loads a conversation's stored messages from a local table,
 * asks the server for newer ones, and sends typed text through the API; after a send it posts an
 * event on the Otto bus and fetches again. The conversation and chat-mate identifiers come from
 * intent extras or saved state and are held in fields that every later step reads. While the
 * screen is resumed, it registers with the bus, announces the active chat mate, marks messages
 * read and reloads the list when a chat event arrives. An emoticon popup, sized to the measured
 * keyboard height, inserts GIF spans into the input field.
 */
package com.ixlebex.idolinkz;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsPagerAdapter;
import com.ixlebex.idolinkz.adapter.PrivateChatAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.eventbus.EventSendPrivateChat;
import com.ixlebex.idolinkz.eventbus.EventSetActiveChatMate;
import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.privateChat;
import com.ixlebex.idolinkz.model.sendPrivateChat;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.activity.RoboActionBarActivity;

/**
 * Implementing KeyClickListener lets the emoticon grid adapter, which receives this activity,
 * deliver taps to keyClickedIndex.
 */
public class PrivateChatActivity extends RoboActionBarActivity implements EmoticonsGridAdapter.KeyClickListener {
    private static Fragment selfFragment;
    private static final int TYPING_TIMER_LENGTH = 600;
    private PrivateChatAdapter privateChatAdapter;
    /**
     * Backing list of the adapter. initializePrivateChat and fetchPrivateMessageNew replace this
     * reference and so build a new adapter each time. onPrivateChatReceived instead mutates it in
     * place so the current adapter sees the change.
     */
    ArrayList<PrivateChatModel> privateChatList;
    private UserSessionManager session;
    private UserModel loggedInUser;
    /**
     * Id of the newest loaded chat, or "" when the conversation has none or does not exist yet.
     */
    private String lastChatId;
    /**
     * Conversation id. An empty string means no conversation exists yet; it is filled from the
     * server's reply to the first send.
     */
    private String messageId;
    private EditText mInputMessageView;
    /**
     * Set by the global-layout listener when more than 100 px of the window are hidden, and read
     * when the emoticon button decides whether the footer cover is shown.
     */
    private boolean isKeyBoardVisible;

    /* Declare For Emoticons */
    private LinearLayout emoticonsCover;
    /**
     * Created in setUpEmoticonComponent. Several touch, click and back handlers call it without a
     * null check, so they rely on initializeChatComponent having run during onCreate.
     */
    private PopupWindow popupWindow;
    private LinearLayout parentLayout;
    private View popUpView;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /* Popup Keyboard Height */
    private int keyboardHeight;
    TextView tvUsername,tvLast;
    ImageView iv_avatar;
    /**
     * Chat-mate details are read from the intent or saved state. The guid is also posted as the
     * active chat mate and stored with each fetched chat.
     */
    private String chatMateId, chatMateGuid, chatMateNickname, chatInitialText, chatMateAvatar;

    private BottomSheetDialog dialog;
    /*
 * Retrofit
 */
    Retrofit retrofit;

    /**
     * These keys are shared by the intent extras read in initialize and the state saved in
     * onSaveInstanceState.
     */
    public static final String MSG_ID_ARG_KEY = "message_id";
    public static final String CHATMATE_ID_ARG_KEY = "chatmate_id";
    public static final String CHATMATE_GUID_ARG_KEY = "chatmate_guid";
    public static final String LAST_CHAT_ID_ARG_KEY = "last_chat_id";
    public static final String CHATMATE_NICKNAME = "chatmate_nickname";
    public static final String CHAT_INITIAL_TEXT = "chat_initial_text";
    public static final String CHATMATE_PICTURE = "chatmate_avatar";

    RecyclerView privateChatLV;

    private ProgressBar progressLoader;

    /**
     * Injected by RoboGuice. Events are posted to it from several methods, but this activity only
     * receives them between onResume and onPause.
     */
    @Inject
    private Bus mBus;



    /**
     * Limits the extra scroll in onResume to the first resume, so returning to the screen later
     * keeps the user's scroll position.
     */
    private boolean scrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_chat_detail);

        ImageView stickerButton = (ImageView) findViewById(R.id.sticker);

        privateChatLV = (RecyclerView) findViewById(R.id.list_chat);
        tvUsername= (TextView) findViewById(R.id.nama_user);
        iv_avatar= (ImageView) findViewById(R.id.avatar);
        tvLast= (TextView) findViewById(R.id.last_seen);





        // These restored values, except a non-empty messageId, are overwritten by initialize()
        // whenever the launching intent carries extras.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getString(MSG_ID_ARG_KEY);
            chatMateId = savedInstanceState.getString(CHATMATE_ID_ARG_KEY);
            chatMateGuid = savedInstanceState.getString(CHATMATE_GUID_ARG_KEY);
            lastChatId = savedInstanceState.getString(LAST_CHAT_ID_ARG_KEY);
            chatMateNickname = savedInstanceState.getString(CHATMATE_NICKNAME);
            chatInitialText = savedInstanceState.getString(CHAT_INITIAL_TEXT);
            chatMateAvatar = savedInstanceState.getString(CHATMATE_PICTURE);
        }


        LinearLayoutManager layoutManager_activity = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation anchored to the bottom, next to the
        // input field.
        layoutManager_activity.setStackFromEnd(true);
        privateChatLV.setLayoutManager(layoutManager_activity);

        // load adapter for private chat
        privateChatList = new ArrayList<PrivateChatModel>();
        // This adapter is replaced by initializePrivateChat, but it means the list has an adapter
        // from the start.
        privateChatAdapter = new PrivateChatAdapter(PrivateChatActivity.this,privateChatList);
        privateChatLV.setAdapter(privateChatAdapter);

        session = new UserSessionManager(this);
        // The logged-in user supplies the id and token sent with every API request.
        loggedInUser = session.getUserAsModel();

        // initialize needs the views, the session and any restored state, so it runs last.
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means chat events only reach a visible
        // screen.
        mBus.register(this);

        // Posts this chat mate's guid as active. onPause posts null, so the two calls bracket the
        // visible period.
        setActiveChatMate();

        if (!scrolled) {
            // The flag is set before the scroll so that later resumes skip it.
            scrolled = true;
            scrollToBottom();
        }

        // set all messages as isread = true
        setAllChatAsRead();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the active chat mate happens before unregistering, while the bus is still in
        // use by this activity.
        deactiveChatMate();

        mBus.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open emoticon popup and only leaves the screen when no
        // popup is showing.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(MSG_ID_ARG_KEY, messageId);
        savedInstanceState.putString(CHATMATE_ID_ARG_KEY, chatMateId);
        savedInstanceState.putString(CHATMATE_GUID_ARG_KEY, chatMateGuid);
        savedInstanceState.putString(LAST_CHAT_ID_ARG_KEY, lastChatId);
        savedInstanceState.putString(CHATMATE_NICKNAME, chatMateNickname);
        // An empty string is stored instead of chatInitialText. When no intent extras override it,
        // a recreated screen therefore fills the input with nothing instead of the original
        // prefilled text.
        savedInstanceState.putString(CHAT_INITIAL_TEXT, "");
        savedInstanceState.putString(CHATMATE_PICTURE, chatMateAvatar);
    }

    /**
     * A non-empty restored id beats the intent. For example, if the intent carried "" and a first
     * send set messageId to "42" before a rotation, the screen reopens on conversation "42"
     * instead of an empty one.
     */
    private void initialize() {
        String restoredMessageId = messageId;
        messageId = "";
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Defaulting to "" keeps messageId non-null for the length() checks in
            // initializePrivateChat.
            messageId = b.getString(MSG_ID_ARG_KEY, "");
            chatMateId = b.getString(CHATMATE_ID_ARG_KEY);
            chatMateGuid = b.getString(CHATMATE_GUID_ARG_KEY);
            chatMateNickname = b.getString(CHATMATE_NICKNAME);
            chatInitialText = b.getString(CHAT_INITIAL_TEXT);
            chatMateAvatar = b.getString(CHATMATE_PICTURE);
        }
        if (!TextUtils.isEmpty(restoredMessageId)) {
            messageId = restoredMessageId;
        }

        // Order matters. Retrofit must exist before initializePrivateChat may fetch, and
        // initializeChatComponent must create mInputMessageView and the popup before the input is
        // prefilled below.
        initializeRetrofit();
        initializePrivateChat();
        initializeChatComponent();



        tvUsername.setText(chatMateNickname != null ? chatMateNickname : "Private Chat");
        tvLast.setText(chatInitialText);
        // Picasso loads the avatar asynchronously into the header image.
        Picasso.with(this)

                .load(chatMateAvatar)
                .into(iv_avatar);

        if (chatInitialText != null) {
            mInputMessageView.setText(chatInitialText);
            mInputMessageView.setSelection(mInputMessageView.getText().length());
        }

        try {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has shown, not only those of this
            // conversation. A failure here is only logged.
            nMgr.cancelAll();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The list is loaded from the local table when a conversation id is known, otherwise it starts
     * empty. The list then gets a new adapter, and a fetch for newer messages runs only when the
     * id is non-empty.
     */
    private void initializePrivateChat() {
        lastChatId = "";
        if (messageId.length() > 0) {
            // load chat from database
            privateChatList = PrivateChatModel.loadPrivateMessageFromDB(PrivateChatActivity.this, messageId);
            if (privateChatList.size() > 0) {
                // The last element is the newest, so its id becomes lastChatId. For example, with
                // 3 stored chats, index 2 is used.
                PrivateChatModel lastChat = privateChatList.get(privateChatList.size() - 1);
                lastChatId = lastChat.getId();
            }
        } else {
            privateChatList = new ArrayList<PrivateChatModel>();
        }

        // load adapter for private chat
        privateChatAdapter = new PrivateChatAdapter(PrivateChatActivity.this, privateChatList);
        privateChatLV.setAdapter(privateChatAdapter);
        // Touching the message list closes the emoticon popup. Returning false lets the list still
        // scroll on the same touch.
        privateChatLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });



        scrollToBottom();

        if (messageId.length() > 0) {
            // check new message to server (through api).
            fetchPrivateMessageNew();
        }
    }

    private void initializeChatComponent() {
        parentLayout = (LinearLayout) findViewById(R.id.parent_view);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);

        LayoutInflater inflater = getLayoutInflater();
        popUpView = inflater.inflate(R.layout.emoticons_popup,null);

        mInputMessageView = (EditText) findViewById(R.id.input_message);
        // Focus goes to the input at start, so the keyboard is shown and its height can be
        // measured.
        mInputMessageView.requestFocus();
        mInputMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });


        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean handled = false;
                // IME_NULL covers the Enter key of a hardware keyboard, so both it and the soft
                // keyboard's send action send the message.
                if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
                    sendPrivateMsgThroughAPINew();
                    handled = true;
                }
                return handled;
            }
        });

        mInputMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView sendButton = (ImageView) findViewById(R.id.button_sent);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrivateMsgThroughAPINew();
            }
        });

        ImageView emotButton = (ImageView) findViewById(R.id.sticker);
        emotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoticon button toggles the popup. It opens at the bottom of the parent
                // layout with the last recorded keyboard height.
                if(!popupWindow.isShowing()){
                    // if keyboard is opened, show keyboard with height is same with current keyboard height
                    // else show keyboard with default height
                    popupWindow.setHeight(keyboardHeight);
                    // When the keyboard is up, the popup covers it. When it is down, the footer
                    // cover, sized to keyboardHeight, reserves the same space so the popup does
                    // not hide the messages.
                    if(isKeyBoardVisible){
                        emoticonsCover.setVisibility(View.GONE);
                    }else{
                        emoticonsCover.setVisibility(View.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout,Gravity.BOTTOM,0,0);
                }else{
                    popupWindow.dismiss();
                }
            }
        });

        // setup Emoticon Keyboard
        setUpEmoticonComponent();
        // call this method and fit it with keyboard height
        checkKeyboardHeight(parentLayout);
    }

    /**
     * Builds the popup from emoticons_popup with one pager page holding every known emoticon code,
     * and wires the backspace key. It also hides the footer cover on dismiss.
     */
    private void setUpEmoticonComponent() {
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        // Starts from the keyboard_height dimension. A value of 100 px or less is ignored by
        // changeKeyboardHeight.
        changeKeyboardHeight((int) popUpheight);

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);

        pager.setOffscreenPageLimit(3);

        ArrayList<ArrayList<String>> emoticons = new ArrayList<ArrayList<String>>();

        ArrayList<String> emotioconInAPage = new ArrayList<String>();
        // Every key of the emoticon code map becomes one grid entry, in the map's iteration order.
        Iterator it = IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String emoticonName = (String) pair.getKey();
            emotioconInAPage.add(emoticonName);
        }
        // With a single page, all emoticons sit in one grid.
        int numberOfPage = 1;
        for(int i = 0; i < numberOfPage; i++) {
            emoticons.add(emotioconInAPage);
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this,this,emoticons);

        pager.setAdapter(adapter);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) popUpView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
        mSlidingTabLayout.setDistributeEvenly(true);

        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon,R.id.tabIcon);
        mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);

        // The last argument makes the popup non-focusable, so the EditText keeps focus and the
        // soft keyboard stays attached to it.
        popupWindow = new PopupWindow(popUpView,ViewGroup.LayoutParams.MATCH_PARENT,keyboardHeight,false);

        ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
        // While the backspace image is held, RepeatListener keeps invoking the delete click, so
        // text can be deleted repeatedly.
        backSpace.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simulate a delete key press on the input field
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                mInputMessageView.dispatchKeyEvent(event);
            }
        }));

        // The cover only reserves space while the popup is open, so it is hidden whenever the
        // popup closes, by any route.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                // Hide the emoticon cover when popup window is dismissed
                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Heights of 100 px or less are ignored, so small differences such as system bars never shrink
     * the popup. Larger heights also resize the footer cover to match.
     */
    private void changeKeyboardHeight(int height) {
        if(height > 100){
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsCover.setLayoutParams(params);
        }
    }

    /**
     * Hidden height measured on the previous layout pass, used to notice the keyboard closing.
     */
    int previousHeightDiffrence = 0;
    /**
     * The hidden height is the root view height minus the bottom of the visible frame. For
     * example, 1920 - 1100 = 820 marks the keyboard as visible and sets keyboardHeight to 820. A
     * later 0 gives a drop of 820 - 0 > 50, which dismisses the popup.
     */
    private void checkKeyboardHeight(final View parentLayout){
        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                Rect r = new Rect();
                                parentLayout.getWindowVisibleDisplayFrame(r);

                                int screenHeight = parentLayout.getRootView()
                                        .getHeight();
                                int heightDifference = screenHeight - r.bottom;
                                if(previousHeightDiffrence - heightDifference > 50){
                                    popupWindow.dismiss();
                                }

                                previousHeightDiffrence = heightDifference;
                                if (heightDifference > 100) {
                                    isKeyBoardVisible = true;
                                    changeKeyboardHeight(heightDifference);

                                } else {
                                    isKeyBoardVisible = false;
                                }
                            }
                        });

    }

    /**
     * Copies the server's reply into an EventSendPrivateChat, posts it on the bus, then refetches
     * so the new chat is stored locally and shown. Any exception is reported with a toast.
     */
    private void attemptSendPrivate(String username, String messageId, String chatId, String message, String time,
                                    String nickName, String senderId, String senderGuid, String chatMateGuid) {
        try {

            EventSendPrivateChat sendPrivateChat = new EventSendPrivateChat();
            sendPrivateChat.setId(chatId);
            sendPrivateChat.setPrivateChatId(messageId);
            sendPrivateChat.setUserGuid(senderGuid);
            sendPrivateChat.setChatMateGuid(chatMateGuid);
            sendPrivateChat.setUsername(username);
            sendPrivateChat.setContent(message);
            sendPrivateChat.setNickname(nickName);
            sendPrivateChat.setCreatedAt(time);
            sendPrivateChat.setSenderId(senderId);
            // Otto delivers the event synchronously to its current subscribers on this thread, so
            // their exceptions reach the catch below.
            mBus.post(sendPrivateChat);

            fetchPrivateMessageNew();
        } catch(Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PrivateChatActivity.this, "Can not send chat.\nError occurred", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The Gson converter turns JSON responses into the privateChat and sendPrivateChat model
     * classes.
     */
    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Requests the conversation's messages with the user's id and token, stores each entry locally
     * and rebuilds the list only if at least one insert succeeded. A false status or a failure
     * shows the server or exception message.
     */
    private void fetchPrivateMessageNew() {
        APIService privateService = retrofit.create(APIService.class);
        Call<privateChat> privateMessage = privateService.getIsPrivateChat(messageId, loggedInUser.getId(), loggedInUser.getToken(), "", "", "");
        privateMessage.enqueue(new Callback<privateChat>() {
            @Override
            public void success(Result<privateChat> result) {
                boolean success = result.data.getStatus();
                String messages = result.data.getMessage();
                if(success){
                    String chatId,message,time,username,userId,displayName;
                    int gender;
                    boolean needUpdate = false;
                    for(int i = 0;i<result.data.getData().getEntries().size();i++){
                        chatId = result.data.getData().getEntries().get(i).getId();
                        message = result.data.getData().getEntries().get(i).getContent();
                        time = result.data.getData().getEntries().get(i).getCreatedAt();
                        username = result.data.getData().getEntries().get(i).getUser().getUsername();
                        userId = result.data.getData().getEntries().get(i).getUser().getId();
                        displayName = result.data.getData().getEntries().get(i).getUser().getDisplayName();
                        // Gender is 1 for "male" in any letter case, otherwise 0. For example,
                        // "MALE" gives 1 and "female" gives 0.
                        gender = result.data.getData().getEntries().get(i).getUser().getGender().equalsIgnoreCase("male") ? 1:0;


                        // insert to db
                        PrivateChatModel newChat = new PrivateChatModel(PrivateChatActivity.this.messageId);
                        newChat.setId(chatId);
                        newChat.setMessage(message);
                        newChat.setTime(time);
                        newChat.setUsername(username);
                        newChat.setUserID(userId);
                        newChat.setDisplayName(displayName);
                        newChat.setGender(gender);
                        // Chats fetched while the conversation is open are stored as already read.
                        newChat.setIsRead(true);
                        boolean successInsert = newChat.insertToDB(PrivateChatActivity.this, chatMateId, chatMateGuid, chatMateNickname, chatMateAvatar);
                        // insertToDB reporting false for every entry, for example when all are
                        // already stored, leaves the list untouched and avoids a redraw.
                        if (successInsert) {
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        RecyclerView privateChatLV = (RecyclerView) findViewById(R.id.list_chat);
                        privateChatList.clear();
                        privateChatList = PrivateChatModel.loadPrivateMessageFromDB(PrivateChatActivity.this, messageId);
                        // loadPrivateMessageFromDB returned a new list object, so a new adapter
                        // must be bound to it.
                        privateChatAdapter = new PrivateChatAdapter(PrivateChatActivity.this,privateChatList);
                        privateChatLV.setAdapter(privateChatAdapter);
                        scrollToBottom();
                    }
                }
                else{
                    Toast.makeText(PrivateChatActivity.this, messages, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Toast.makeText(PrivateChatActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends only if the trimmed text is non-empty. For example, "   " trims to "" and just
     * refocuses the field. Otherwise the field's content, with emoticons turned into plain codes
     * and then passed through censorship, is sent, and the field is cleared right away.
     */
    private void sendPrivateMsgThroughAPINew() {
        APIService privateService = retrofit.create(APIService.class);
        String message = mInputMessageView.getText().toString().trim();

        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
        } else {
            message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));
            mInputMessageView.setText("");

            // The send call identifies the recipient by chatMateId, while the bus event later
            // carries the guid.
            Call<sendPrivateChat> privateMessage = privateService.getIsSendPrivateChat(loggedInUser.getId(), loggedInUser.getToken(), chatMateId, message);
            privateMessage.enqueue(new Callback<sendPrivateChat>() {
                @Override
                public void success(Result<sendPrivateChat> result) {
                    boolean success = result.data.getStatus();
                    String messages = result.data.getMessage();
                    if(success){
                        // The local messageId hides the field, which is why the field is assigned
                        // through PrivateChatActivity.this.
                        String username,chatId,messageId,message,time,nickname,userId,guid;
                        username = result.data.getData().getSender().getUsername();
                        chatId = result.data.getData().getMessageEntry().getId();
                        messageId = result.data.getData().getMessageEntry().getMessageId();
                        message = result.data.getData().getMessageEntry().getContent();
                        time = result.data.getData().getMessageEntry().getCreatedAt();
                        nickname = result.data.getData().getSender().getNickname();
                        userId = result.data.getData().getSender().getId();
                        guid = result.data.getData().getSender().getGuid();
                        // A new conversation takes the id that the server gave it, so the refetch
                        // and later chats use it.
                        PrivateChatActivity.this.messageId = messageId;
                        attemptSendPrivate(username, messageId, chatId, message, time,nickname,userId,guid,chatMateGuid);
                    }
                    else{
                        Toast.makeText(PrivateChatActivity.this, messages, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    Toast.makeText(PrivateChatActivity.this, "Connection error, unable to send private message", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * POSTs the chat id as message_id, with the user's id and token, to the retrieved-status
     * endpoint. Every callback is empty, so the reply is never read.
     */
    private void setThisIdAsRetrievedChat(String chatId) {
        Connection conn = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int i) {

            }

            @Override
            public void callBackOnFailed(Object o, int i) {

            }

            @Override
            public void callBackOnFinish(Object o, int i) {

            }

            @Override
            public void callBackOnConnect(Object o, int i) {

            }

            @Override
            public void callBackBegin(Object o, int i) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
        }, "https://api.service.example/index.php?r=api/setPrivateMessageRetrievedStatus", false, 0, "Set Chat Status As Retrieved...");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message_id", chatId);
        params.put("user_id", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Finds the list again and posts the scroll, so it runs after pending layout with the adapter
     * that is current at that time. Any exception is only logged.
     */
    private void scrollToBottom() {
        try {
            RecyclerView privateChatLV = (RecyclerView) findViewById(R.id.list_chat);
            privateChatLV.post(new Runnable() {
                @Override
                public void run() {
                    privateChatLV.scrollToPosition(privateChatLV.getAdapter().getItemCount() - 1);
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void keyClickedIndex(final String imageSrc, final GifImageView emoticon) {
        int offset = mInputMessageView.getHeight() - (int) Helper.convertDpToPixel(30.0f, this);
        // Whatever source the HTML names, the getter returns the tapped view's GifDrawable,
        // bounded to its own intrinsic size.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                GifDrawable gifDrawable = (GifDrawable) emoticon.getDrawable();
                gifDrawable.setBounds(0, 0, gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight());
                return gifDrawable;
            }
        };

        // Html.fromHtml turns the img tag into an image span whose source is imageSrc, drawn with
        // the drawable from the getter above.
        Spanned emoticonSpan = Html.fromHtml("<img src ='" + imageSrc + "'/>", imageGetter, null);

        // The emoticon goes in at the cursor, so it can be placed between existing characters.
        int cursorPosition = mInputMessageView.getSelectionStart();

        // Add smiley
        mInputMessageView.getText().insert(cursorPosition, emoticonSpan);
    }

    private void setActiveChatMate() {
        try {
            // The guid is posted while the screen is visible. A null guid in deactiveChatMate
            // marks that no chat is open.
            mBus.post(new EventSetActiveChatMate(chatMateGuid));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deactiveChatMate() {
        try {
            mBus.post(new EventSetActiveChatMate(null));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks every locally stored chat of the current conversation as read. Errors are only logged.
     */
    private void setAllChatAsRead() {
        try {
            (new PrivateChatModel(messageId)).readAllPrivateChatByMessageId(this, messageId);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Otto calls this for each EventPrivateChatReceived while the activity is registered.
     */
    @Subscribe
    public void onPrivateChatReceived(final EventPrivateChatReceived receivedChat) {
        try {
            Log.d("onNewPrivateMessage", "New Private Message coming in...");

            // Only chats of this conversation are shown. ChatService stored the chat before posting
            // it, so the list is reloaded from the local table; the echo of a chat sent here, which
            // the refetch may have stored already, is not shown twice. The UI update is posted to
            // the main thread because the bus may deliver on the poster's thread.
            if (privateChatList != null && receivedChat.getMessageId().equals(messageId)) {
                // The table read happens on the delivering thread, and only the list change and
                // adapter notification run on the main thread.
                final ArrayList<PrivateChatModel> loadedChats = PrivateChatModel.loadPrivateMessageFromDB(this, messageId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is changed in place instead of replaced, so the bound adapter
                        // keeps pointing at the same list object.
                        privateChatList.clear();
                        privateChatList.addAll(loadedChats);
                        if (privateChatAdapter != null) {
                            privateChatAdapter.notifyDataSetChanged();
                            scrollToBottom();
                        }
                    }
                });
            }
            // Runs for every received event, including chats of other conversations, and only
            // marks this conversation's chats as read.
            setAllChatAsRead();
        } catch(Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PrivateChatActivity.this, "Error while processing received chat", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
