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
import android.view.ViewGroup;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.activity.RoboActionBarActivity;

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mGiftAdapter;
    private static Activity self;
    private static LinearLayout giftRootLayout;
    private String mUsername;
    private LinearLayout emoticonsCover;
    private PopupWindow popupWindow;
    private View popUpView;
    RelativeLayout chatRootLayout;
    private RelativeLayout parentLayout;
    private View frameRequestSong;
    private int loveCardCounter = 0;
    private GiftPopup giftPopup;
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    private Handler giftQueueHandler;
    private Runnable timeToHideGiftRunnable;
    private Runnable hideDisplayImageRunnable;
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();
    private Handler avatarQueueHandler;
    private Runnable hideAvatarViewRunnable;

    private EditText mInputMessageView;
    private EditText mInputPrivateMessageView;
    private RecyclerView mMessagesView ;
    private RecyclerView mGiftMessagesView;
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();
    private boolean isFramePublic = true;
    private boolean isKeyBoardVisible;
    private int keyboardHeight;
    private TextView viewer;
    private TextView avatarDisplayName;
    private ImageView avatarImageView;
    private ImageView giftDisplay;
    private View songRequestInput;
    private ProgressBar loadingView;
    private ProgressBar loadingRequestSong;
    private SwipeRefreshLayout swipeRefreshTimeline;

    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> billionaireUserList;
    private Set<String> visitorUserSet;

    private RelativeLayout pnEndLive;
    private LinearLayout pnInfo1;
    private LinearLayout pnInfo2;
    private LinearLayout pnInfo3;
    private ListView visitorListView;
    private RecyclerView visitorRv;
    private ImageView videoPlaceHolder;

    /**
     * This runs 600 ms after the last keystroke and clears the typing flag. If the flag is already
     * clear it does nothing.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
        }
    };

    private UserSessionManager session;

    private void initializeView() {
        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        viewer = (TextView) findViewById(R.id.viewer);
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
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This only hides the image and leaves giftQueue untouched, unlike timeToHideGiftRunnable,
        // which also advances the queue.
        hideDisplayImageRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
            }
        };

        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                // The head of giftQueue is the gift currently shown. Each run hides it, drops it,
                // and shows the next one, so the queue drains one gift per visible period.
                giftDisplay.setVisibility(View.GONE);
                if(giftQueue.size() > 0) giftQueue.remove(0);

                // This runnable reposts itself only while gifts remain. When the queue empties the
                // chain stops, so whoever adds the next gift has to start it again.
                if(giftQueue.size() > 0) {
                    Glide.with((Activity) self).load((giftQueue.get(0).getGift()).getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    giftQueueHandler = new Handler();
                    // visibleTime is in seconds, so a value of 5 keeps this gift on screen for
                    // 5000 ms before this runnable runs again.
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, giftQueue.get(0).getVisibleTime()* 1000);
                }
            }
        };

        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                // Same queue pattern as the gifts: the head is the avatar on screen, and it is
                // removed before the next one is shown.
                if(avatarQueue.size() > 0) avatarQueue.remove(0);

                if(avatarQueue.size() > 0) {
                    Glide.with(RoomActivity.this).load(avatarQueue.get(0).getDisplayImage()).into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());
                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);
                    avatarQueueHandler = new Handler();
                    // Every queued avatar stays visible for a fixed 9000 ms, whatever its content.
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9000);
                }
            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mMessagesView = (RecyclerView) findViewById(R.id.messages);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);
        songRequestInput = (View) findViewById(R.id.songRequestInput);
        frameRequestSong = findViewById(R.id.frameRequestSong);
        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);
        visitorUserList = new ArrayList<>();
        billionaireUserList = new ArrayList<>();
        visitorUserSet = new HashSet<>();
        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);
        VisitorAdapter adapter = new VisitorAdapter(this,visitorUserList);
        visitorRv.setAdapter(adapter);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);
        // loadUserData runs last, after the visitor lists, set and adapter exist.
        loadUserData();
    }

    private void showVideoPlaceHolder() {
        // The overlay is cleared only when a loading view exists. The end-of-live panel is shown
        // either way.
        if( loadingView != null) {
            loadingView.setVisibility(View.GONE);
            showOverlay(false);
        }
        chatRootLayout.setVisibility(View.GONE);
        pnEndLive.setVisibility(View.VISIBLE);
        pnInfo1.setVisibility(View.GONE);
        pnInfo2.setVisibility(View.GONE);
    }

    private void initializeVideoStream()
    {
        try {
            initializeEmoticonFeature();
            initializeRequestSongView();
            initializeVisitorView();
        }
        catch(Exception ex){
            ex.printStackTrace();
            // The toast is posted to the UI thread because this method may be called from another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivity.this, "Failed initialize video stream", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void initializeData(){
        setLoveCardCounter(0);
    }

    private void initializeEmoticonFeature() {
        // The dimension resource sets a starting height until a real keyboard height is measured
        // in checkKeyboardHeight.
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpheight);

        //TODO: emoticon at this moment is combined as 1 page
        //TODO: assuming 1 page only currently

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);

        ArrayList<ArrayList<String>> emoticons = new ArrayList<>();
        ArrayList<String> emotioconInAPage = new ArrayList<>();

        // Every emoticon name goes on a single page, in the iteration order of emoticonCodeMap.
        Iterator<Map.Entry<String, String>> emoticonMapIterator = IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet().iterator();
        while(emoticonMapIterator.hasNext()) {
            Map.Entry<String, String> pair = emoticonMapIterator.next();
            String emoticonName = pair.getKey();
            emotioconInAPage.add(emoticonName);
        }

        // With one page, emoticons holds a single list, and the tab strip is hidden by
        // setViewPagerAndHideIfSinglePager.
        int numberOfPage = 1;
        for (int i = 0; i < numberOfPage; i++) {
            emoticons.add(emotioconInAPage);
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, this, emoticons);
        pager.setAdapter(adapter);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) popUpView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon, R.id.tabIcon);
        mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);

        // The popup is created non-focusable, so the text input keeps focus and the keyboard can
        // stay attached to it.
        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,keyboardHeight, false);

        ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
        backSpace.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A DEL key event is synthesised and sent to whichever input matches
                // isFramePublic, so backspace in the popup edits the chat that is currently
                // active.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                (isFramePublic ? mInputMessageView : mInputPrivateMessageView).dispatchKeyEvent(event);
            }
        }));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // emoticonsCover only reserves space under the popup, so it is hidden again
                // whenever the popup closes.
                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }

    int previousHeightDiffrence = 0;
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = parentLayout.getRootView().getHeight();
                        // A soft keyboard shrinks the visible frame. For example, a root height of
                        // 1920 and r.bottom of 1100 give 820 px taken by the keyboard.
                        int heightDifference = screenHeight - (r.bottom);

                        // A drop of more than 50 px since the last layout pass is taken as the
                        // keyboard closing, so the emoticon popup is closed with it and the button
                        // goes back to love-card mode. Errors from dismissing are ignored.
                        if (previousHeightDiffrence - heightDifference > 50) {
                            try {
                                popupWindow.dismiss();
                                setSendButton(false);
                            } catch (Exception e) {

                            }
                        }

                        // This is stored before the visibility check so that the next layout pass
                        // compares against this frame.
                        previousHeightDiffrence = heightDifference;
                        // Differences of 100 px or less are treated as no keyboard, such as bars
                        // or small layout shifts. Only larger ones update the height used for the
                        // emoticon popup.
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
     * Heights of 100 px or less are ignored, so keyboardHeight keeps its last real value and the
     * popup never collapses to a sliver.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            // The layout change is posted to the UI thread because the caller may run off it. The
            // runnable reads keyboardHeight when it runs, not when it was posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
                    emoticonsCover.setLayoutParams(params);
                }
            });
        }
    }

    private void intializePublicChatView(){
        mMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mMessagesView.setAdapter(mAdapter);
        // The listener returns false so the list still gets the touch and scrolls. The touch only
        // closes the keyboard and popup first.
        mMessagesView.setOnTouchListener(new View.OnTouchListener() {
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

        mGiftMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mGiftMessagesView.setAdapter(mGiftAdapter);
        mGiftMessagesView.setOnTouchListener(new View.OnTouchListener() {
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

        mInputMessageView = (EditText) findViewById(R.id.message_input);
        mInputMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }

                    setSendButton(false);
                }
                catch(Exception e){}
            }
        });

        mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // IME_ACTION_UNSPECIFIED is included so a plain enter key from keyboards without a
                // send action also sends.
                if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        mInputMessageView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing is tracked only for a logged-in user on a connected socket.
                if (null == mUsername) return;
                if (! SocketSingleton.instance().isSocketConnected()) return;

                if (!mTyping) {
                    mTyping = true;
                }

                // Removing the pending callback restarts the 600 ms timer on every keystroke, so
                // mTyping clears only after 600 ms without input.
                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);
        ImageView emotButton = (ImageView) findViewById(R.id.emot_button);
        emotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!popupWindow.isShowing()) {
                        // The height is set again on each open because keyboardHeight may have
                        // changed since the popup was created.
                        popupWindow.setHeight(keyboardHeight);
                        // When the keyboard is already up, the popup covers it. When it is not,
                        // emoticonsCover takes up the same height so the content above is pushed
                        // up rather than hidden.
                        if (isKeyBoardVisible) {
                            emoticonsCover.setVisibility(View.GONE);
                        } else {
                            emoticonsCover.setVisibility(View.VISIBLE);
                        }

                        popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                        // While the popup is open, the love-card button acts as a send button.
                        setSendButton(true);
                    } else {
                        popupWindow.dismiss();
                        setSendButton(false);
                    }
                }catch (Exception ex){}
            }
        });

        View giftButton = findViewById(R.id.gift);
        View songButton = findViewById(R.id.song);

        songButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewRequestSongFrame();
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKeyBoardVisible) {
                    hideKeyboard();
                }

                // The popup is closed before the gift popup opens so the two never show together.
                // Errors from dismissing are ignored.
                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        setSendButton(false);
                        emoticonsCover.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                giftPopup = new GiftPopup();
                GiftPopup.showGiftPopup(self, new GiftInterface() {

                    @Override
                    public void onSelectGift(GiftModel selectedGift) {

                    }

                    @Override
                    public void onSendGift(GiftModel selectedGift, int qty) {
                        sendGift(selectedGift, qty);
                    }

                    @Override
                    public void onGiftPopUpDismissed() {
                        // Focus goes back to the public input when the gift popup closes.
                        mInputMessageView.requestFocus();
                    }
                }, session.getUserAsModel().getId(), session.getUserAsModel().getToken());
            }
        });

        loveCardButton = findViewById(R.id.loveCardButton);
        tvLoveCardCounter = (TextView)findViewById(R.id.loveCardCounter);
        loveCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendButton decides the role of this one button: it sends a love card by default,
                // or the typed message while the emoticon popup is open.
                if(!sendButton) {
                    sendLoveCard();
                }else{
                    attemptSend();
                }
            }
        });
    }

    boolean sendButton = false;
    View loveCardButton;
    TextView tvLoveCardCounter;
    /**
     * Swaps the button between send mode, with the counter hidden, and love-card mode, with the
     * counter shown. The counter uses INVISIBLE rather than GONE so the layout does not shift.
     */
    private void setSendButton(boolean open){
        if(open){
            sendButton = true;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_send));
            tvLoveCardCounter.setVisibility(View.INVISIBLE);
        }else{
            sendButton = false;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_like));
            tvLoveCardCounter.setVisibility(View.VISIBLE);
        }
    }

}
