package com.ixlebex.idolinkz;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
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

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsPagerAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.activity.RoboActionBarActivity;

public class RoomActivityPotrait extends RoboActionBarActivity
        implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    /**
     * This is a static reference to the activity, used as the context for Glide and the gift
     * popup.
     */
    private static Activity self;
    private static LinearLayout giftRootLayout;

    private ProgressBar loadingView;
    private ProgressBar loadingRequestSong;

    private TextView viewer;
    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> billionaireUserList;
    private Set<String> visitorUserSet;
    private ListView visitorListView;
    private RecyclerView visitorRv;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView mMessagesView;

    private RecyclerView.Adapter mGiftAdapter;
    private RecyclerView mGiftMessagesView;

    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;

    private GiftPopup giftPopup;
    private View songRequestInput;
    private View frameRequestSong;

    private ImageView giftDisplay;
    private ImageView avatarImageView;
    private TextView avatarDisplayName;

    private LinearLayout emoticonsCover;
    private RelativeLayout chatRootLayout;
    private RelativeLayout parentLayout;

    private ImageView videoPlaceHolder;

    private RelativeLayout pnEndLive;
    private LinearLayout pnInfo1;
    private LinearLayout pnInfo2;
    private LinearLayout pnInfo3;

    private SwipeRefreshLayout swipeRefreshTimeline;

    private String mUsername;

    private boolean isFramePublic = true;

    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();

    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            // This clears the typing flag once no text change has arrived for 600 ms; see the text
            // watcher below.
            if (mTyping) {
                mTyping = false;
            }
        }
    };

    private int loveCardCounter = 0;
    TextView tvLoveCardCounter;

    View loveCardButton;

    private UserSessionManager session;

    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<GiftQueueItem>();
    private Runnable hideDisplayImageRunnable;
    private Runnable timeToHideGiftRunnable;

    private ArrayList<AvatarModel> avatarQueue = new ArrayList<AvatarModel>();
    private Runnable hideAvatarViewRunnable;

    private Handler giftQueueHandler;
    private Handler avatarQueueHandler;

    private PopupWindow popupWindow;
    private View popUpView;
    private boolean isKeyBoardVisible;

    private int keyboardHeight;

    private void initializeView() {

        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);

        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);

        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        viewer=(TextView) findViewById(R.id.viewer);

        giftDisplay = (ImageView) findViewById(R.id.imageGift);
        giftDisplay.setVisibility(View.GONE);

        avatarImageView = (ImageView) findViewById(R.id.avatarImage);
        avatarImageView.setVisibility(View.GONE);
        avatarDisplayName = (TextView) findViewById(R.id.displayName);
        avatarDisplayName.setVisibility(View.GONE);

        pnEndLive = (RelativeLayout) findViewById(R.id.pnEndLiveStream);
        pnInfo1 = (LinearLayout) findViewById(R.id.pnInfo1);
        pnInfo2 = (LinearLayout) findViewById(R.id.pnInfo2);
        pnInfo3 = (LinearLayout) findViewById(R.id.pnInfo3);

        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        hideDisplayImageRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
            }
        };

        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                // This runnable pops the gift that just finished and shows the next one. It then
                // re-posts itself for that gift. Each gift stays visible for its getVisibleTime()
                // in seconds, multiplied by 1000 for milliseconds. The head of giftQueue is always
                // the gift on screen.
                giftDisplay.setVisibility(View.GONE);
                // This guard keeps an empty queue from throwing when the runnable runs with
                // nothing queued.
                if (giftQueue.size() > 0) {
                    giftQueue.remove(0);
                }
                if (giftQueue.size() > 0) {

                    Glide.with((Activity) self)
                            .load(giftQueue.get(0).getGift().getGiftURL())
                            .into(giftDisplay);

                    giftDisplay.setVisibility(View.VISIBLE);

                    // A new Handler is made on each round. Earlier posts stay on the Looper and
                    // are not cancelled through this field.
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable,
                            giftQueue.get(0).getVisibleTime() * 1000);

                }
            }
        };

        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                // This works the same way as the gift queue. The head of avatarQueue is the avatar
                // on screen, and it is removed when its time is up.
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                if (avatarQueue.size() > 0) {
                    avatarQueue.remove(0);
                }
                if (avatarQueue.size() > 0) {

                    Glide.with(RoomActivityPotrait.this)
                            .load(avatarQueue.get(0).getDisplayImage())
                            .into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());

                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);

                    avatarQueueHandler = new Handler();
                    // Integer division gives 360/40 = 9, so each avatar shows for 9000 ms.
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable,
                            (360/40)*1000);

                }
            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);

        mMessagesView = (RecyclerView) findViewById(R.id.messages);

        songRequestInput = findViewById(R.id.songRequestInput);
        frameRequestSong = findViewById(R.id.frameRequestSong);

        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);

        visitorUserList = new ArrayList<VisitorUserModel>();
        billionaireUserList = new ArrayList<VisitorUserModel>();
        // visitorUserSet sits next to visitorUserList. The adapter is bound to that list, so the
        // list must be changed in place, not replaced.
        visitorUserSet = new HashSet<String>();
        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);
        // Initialize the adapter
        VisitorAdapter adapter = new VisitorAdapter(this, visitorUserList);
        // Connect the adapter with the recycler view
        visitorRv.setAdapter(adapter);
        // Give the recycler view a horizontal layout manager
        LinearLayoutManager ll = new LinearLayoutManager(this);
        // A horizontal layout is used so visitors show as a single scrolling row.
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);

        loadUserData();

    }

    private void showVideoPlaceHolder() {

        // The overlay is hidden only when loadingView exists, so the two always change together.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            showOverlay(false);
        }

        // When the stream has ended, chat is hidden and the end-of-live panel is shown instead.
        chatRootLayout.setVisibility(View.GONE);

        pnEndLive.setVisibility(View.VISIBLE);
        pnInfo1.setVisibility(View.GONE);
        pnInfo2.setVisibility(View.GONE);

    }

    private void initializeVideoStream() {

        // Any failure while setting up the emoticon, song-request or visitor views ends up as a
        // single toast. That toast is posted to the UI thread in case this runs off it.
        try {
            initializeEmoticonFeature();
            initializeRequestSongView();
            initializeVisitorView();
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Failed initialize video stream",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void initializeData() {
        setLoveCardCounter(0);
    }

    private void initializeEmoticonFeature() {

        // The popup starts at the height from the keyboard_height dimension. A measured keyboard
        // height replaces it once checkKeyboardHeight sees one.
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpheight);

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        // Up to three pages on each side are kept in memory.
        pager.setOffscreenPageLimit(3);

        ArrayList<ArrayList<String>> emoticons = new ArrayList<ArrayList<String>>();

        ArrayList<String> emotioconInAPage = new ArrayList<String>();
        // Page contents follow the iteration order of emoticonCodeMap, and only the keys are used.
        for (Map.Entry<String, String> entry : IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet()) {
            String emoticonName = entry.getKey();

            emotioconInAPage.add(emoticonName);

        }

        // All emoticons go on one page, so the loop adds the same list once.
        // setViewPagerAndHideIfSinglePager is given a single-page pager.
        int numberOfPage = 1;

        for (int i = 0; i < numberOfPage; i++) {
            emoticons.add(emotioconInAPage);
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, this,
                emoticons);
        pager.setAdapter(adapter);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) popUpView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon, R.id.tabIcon);
        mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);

        // The popup is made with focusable set to false. The EditText underneath keeps focus, so
        // the keyboard can stay open while emoticons are picked.
        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
        backSpace.setOnTouchListener(new RepeatListener(400, 100, new OnClickListener() {

            @Override
            public void onClick(View v) {

                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,6);

                // The backspace key from the emoticon popup goes to whichever input belongs to the
                // frame in use. isFramePublic picks the public or the private message field.
                if (isFramePublic) {
                    mInputMessageView.dispatchKeyEvent(event);
                } else {
                    mInputPrivateMessageView.dispatchKeyEvent(event);
                }

            }
        }));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsCover.setVisibility(View.GONE);
            }
        });

    }

    int previousHeightDiffrence = 0;

    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                Rect r = new Rect();
                                parentLayout.getWindowVisibleDisplayFrame(r);

                                int screenHeight = parentLayout.getRootView()
                                        .getHeight();

                                // The root view height minus the bottom of the visible frame is
                                // the space the soft keyboard takes. If that space shrinks by more
                                // than 50 pixels since the last layout pass, the keyboard has been
                                // closed. The emoticon popup is then dismissed and the button
                                // switches back to love-card mode.
                                int heightDifference = screenHeight - (r.bottom);

                                if (previousHeightDiffrence
                                        - heightDifference > 50) {

                                    try {
                                        popupWindow.dismiss();
                                        setSendButton(false);
                                    } catch (Exception ex) {
                                    }

                                }

                                // The stored difference must be updated before the threshold test
                                // below. The next layout pass then compares against this pass, not
                                // an older one.
                                previousHeightDiffrence = heightDifference;
                                // A difference of 100 pixels or less is treated as no keyboard.
                                // This covers small gaps such as a navigation bar. A larger value
                                // is kept as the keyboard height for sizing the emoticon popup.
                                if (heightDifference > 100) {

                                    isKeyBoardVisible = true;
                                    changeKeyboardHeight(heightDifference);

                                } else {

                                    isKeyBoardVisible = false;

                                }

                            }
                        });

    }

    private void changeKeyboardHeight(int height) {

        // Heights of 100 or less are ignored, so keyboardHeight keeps its last real value. That
        // value starts at the keyboard_height dimension set in initializeEmoticonFeature.
        if (height > 100) {

            keyboardHeight = height;

            // This is posted to the UI thread because the caller may be a layout callback. The
            // cover view is resized to keyboardHeight so it reserves the same space as the popup.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
                    emoticonsCover.setLayoutParams(params);

                }
            });

        }

    }

    private void intializePublicChatView() {
        mMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mMessagesView.setAdapter(mAdapter);
        mMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the message list closes the keyboard and the emoticon popup and
                // restores the love-card button. Returning false lets the list still scroll.
                if (isKeyBoardVisible)
                    hideKeyboard();
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                setSendButton(false);

                return false;
            }
        });

        mGiftMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mGiftMessagesView.setAdapter(mGiftAdapter);
        mGiftMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible)
                    hideKeyboard();
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                setSendButton(false);

                return false;
            }
        });

        mInputMessageView = (EditText) findViewById(R.id.message_input);
        mInputMessageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the send-button reset depends on isShowing. dismiss() runs either way.
                    if (popupWindow.isShowing())
                        setSendButton(false);
                    popupWindow.dismiss();
                } catch (Exception ex) {
                }

            }
        });

        mInputMessageView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                        // IME_NULL is included because a hardware Enter key reports it. Returning
                        // true consumes the action so the keyboard does not also handle it.
                        if (id == EditorInfo.IME_NULL ||
                                id == EditorInfo.IME_ACTION_SEND ||
                                id == EditorInfo.IME_ACTION_DONE) {

                            attemptSend();
                            return true;
                        }
                        return false;
                    }
                });

        mInputMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing state is tracked only when a username is set and the socket is connected.
                if (mUsername == null) return;
                if (!SocketSingleton.instance().isSocketConnected()) return;

                if (!mTyping) {
                    mTyping = true;
                }

                // The pending timeout is removed before a new one is posted. Fast typing then
                // keeps pushing the 600 ms window forward instead of queuing several timeouts.
                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);
        ImageView emotButton = (ImageView) findViewById(R.id.emot_button);

        emotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // On open, the popup height is set again from the latest keyboardHeight. The
                    // cover view below is shown only when no keyboard is up, so the popup has room
                    // in the layout. When the keyboard is up, it already holds that space.
                    if (!popupWindow.isShowing()) {
                        popupWindow.setHeight(keyboardHeight);

                        if (isKeyBoardVisible) {
                            emoticonsCover.setVisibility(LinearLayout.GONE);
                        } else {
                            emoticonsCover.setVisibility(LinearLayout.VISIBLE);
                        }

                        // This is anchored to the bottom of parentLayout. Opening switches the
                        // love-card button into a send button, and closing switches it back.
                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                        setSendButton(true);
                    } else {
                        popupWindow.dismiss();
                        setSendButton(false);
                    }
                } catch (Exception e) {

                }

            }
        });

        View giftButton = findViewById(R.id.gift);
        View songButton = findViewById(R.id.song);

        songButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewRequestSongFrame();
            }
        });

        giftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard and the emoticon popup are closed first so the gift popup does not
                // open on top of them.
                if (isKeyBoardVisible)
                    hideKeyboard();
                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        setSendButton(false);
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    }
                } catch (Exception e) {

                }
                giftPopup = new GiftPopup();

                GiftPopup.showGiftPopup(self, new GiftInterface() {

                    @Override
                    public void onSendGift(GiftModel sentGift, int qty) {
                        sendGift(sentGift, qty);
                    }

                    @Override
                    public void onSelectGift(GiftModel gift) {
                    }

                    @Override
                    public void onGiftPopUpDismissed() {
                        // After the gift popup closes, focus returns to the public message input.
                        mInputMessageView.requestFocus();
                    }
                }, session.getUserAsModel().getId(), session.getUserAsModel()
                        .getToken());
            }
        });

        loveCardButton = findViewById(R.id.loveCardButton);
        tvLoveCardCounter = (TextView) findViewById(R.id.loveCardCounter);

        loveCardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two roles. While sendButton is false it sends a love card.
                // While the emoticon popup has turned it into a send button, it sends the typed
                // message.
                if (sendButton == false) {
                    sendLoveCard();
                } else {
                    attemptSend();
                }
            }
        });

    }

    boolean sendButton = false;

    /**
     * sendButton, the button background and the counter's visibility always change together here.
     * The counter is made INVISIBLE rather than GONE so the button's layout does not shift.
     */
    private void setSendButton(boolean open) {

        if (open) {
            sendButton = true;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_send));

            tvLoveCardCounter.setVisibility(View.INVISIBLE);
        } else {
            sendButton = false;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_like));

            tvLoveCardCounter.setVisibility(View.VISIBLE);
        }


    }

}
