package com.ixlebex.idolinkz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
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
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsPagerAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.faucamp.simplertmp.RtmpHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsRecordHandler;

@SuppressWarnings("deprecation")
public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback,
        EmoticonsGridAdapter.KeyClickListener, RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {
  private static Activity self;

  

  private LinearLayout emoticonsCover;

  private GiftPopup giftPopup;

  private static LinearLayout giftRootLayout;

  private boolean isKeyBoardVisible;
  private int keyboardHeight;


  private View popUpView;
  private PopupWindow popupWindow;
  private RelativeLayout parentLayout;

  private EditText mInputMessageView;
  private EditText mInputPrivateMessageView;
  private RecyclerView mMessagesView;
  private RecyclerView mPrivateMessagesView;

  private RecyclerView.Adapter mAdapter;
  private RecyclerView.Adapter mAdapterPrivate;
  private String mUsername;
  private boolean mTyping = false;
  private Handler mTypingHandler = new Handler();
  View loveCardButton;
  TextView tvLoveCardCounter;
  private int loveCardCounter = 0;
  private UserSessionManager session;
  private RecyclerView mGiftMessagesView;
  private RecyclerView.Adapter mGiftAdapter;

  private TextView songNameTextView;
  private RecyclerView visitorRv;

  private TextView viewer;
  TextView tvVisitor;
  public String visitedUserId;
  private ListView requestSongListView;

  private ImageView currentSelectedIcon;
  private ImageView iconPublicChat;
  private ImageView iconPrivateChat;

  private View frameRequestSong;

  private boolean isFramePublic = true;
  private boolean isFramePrivate = false;
  private boolean isFrameRequestSong = false;
  private boolean isFrameTimeline = false;
  private boolean isFrameAvatar = false;
  private boolean isFrameVisitor = false;

  private ProgressBar loadingRequestSong;

  private List<RequestSong> requestSongList = new ArrayList<>();
  private View songRequestInput;
  private TextView singerNameTextView;
  private VisitorAdapter visitorAdapter;
  private List<VisitorUserModel> visitorUserList;

  private RequestSongAdapter requestSongAdapter;


  /**
   * Fires after 600 ms with no text change and clears the typing flag.
   */
  private Runnable onTypingTimeout = new Runnable() {
    @Override
    public void run() {
      if (!mTyping) return;

      mTyping = false;
    }
  };

  int previousHeightDiffrence = 0;

  /**
   * Builds the emoticon popup. It must run before the chat views are set up, because their
   * listeners read popupWindow and keyboardHeight.
   */
  private void initializeEmoticonFeature(){

    float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
    changeKeyboardHeight((int) popUpheight);

    final ViewPager pager = (ViewPager)popUpView.findViewById(R.id.emoticons_pager);
    pager.setOffscreenPageLimit(3);

    // Every emoticon code goes on a single page, in the iteration order of emoticonCodeMap. With
    // one page the tab strip hides itself.
    ArrayList<ArrayList<String>> emoticons = new ArrayList<>();

    ArrayList<String> emotioconInAPage = new ArrayList<>();
    for (Map.Entry<String, String> entry : IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet()) {
      String emoticonName = entry.getKey();
      emotioconInAPage.add(emoticonName);
    }

    int numberOfPage = 1;
    for (int i = 0; i< numberOfPage; i++){
      emoticons.add(emotioconInAPage);
    }


    EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this,this,emoticons);
    pager.setAdapter(adapter);


    SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout)popUpView.findViewById(R.id.sliding_tabs);
    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
    mSlidingTabLayout.setDistributeEvenly(true);
    mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon,R.id.tabIcon);
    mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);


    // Not focusable, so the EditText keeps input focus and the keyboard while emoticons are shown.
    popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT,keyboardHeight,false);

    ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
    backSpace.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Simulate a soft-keyboard delete key press on the active input
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL,
                0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        // Deletes from the public input while the public frame is active, otherwise from the
        // private input.
        EditText mInputView = isFramePublic?mInputMessageView:mInputPrivateMessageView;
        mInputView.dispatchKeyEvent(event);

      }
    }));

    // The cover only reserves room under the popup, so it goes away whenever the popup closes,
    // whatever closed it.
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        emoticonsCover.setVisibility(LinearLayout.GONE);
      }
    });

  }


  /**
   * Watches every layout pass to infer whether the soft keyboard is open, by comparing the root
   * view height with the bottom of the visible window frame.
   */
  private void checkKeyboardHeight(final View parentLayout) {
    parentLayout.getViewTreeObserver()
            .addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                      @Override
                      public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView().getHeight();
                        // Space hidden below the visible frame, e.g. a root height of 1920 with a
                        // visible bottom of 1100 gives 820, which counts as an open keyboard.
                        int heightDifference = screenHeight - r.bottom;

                        // A shrink of more than 50 since the last pass means the keyboard just
                        // closed (e.g. 820 to 0), so the emoticon popup and send mode close with
                        // it.
                        if(previousHeightDiffrence - heightDifference > 50) {
                          popupWindow.dismiss();
                          setSendButton(false);
                        }

                        // Stored before the threshold check so the next pass always compares
                        // against this pass, even when the keyboard is judged hidden.
                        previousHeightDiffrence = heightDifference;
                        // Gaps of 100 or less are treated as system bars rather than a keyboard.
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
   * Heights of 100 or less are ignored, so the popup keeps the last measured keyboard height, or
   * the dimension resource set at startup.
   */
  private void changeKeyboardHeight(int height) {

    if (height > 100) {
      keyboardHeight = height;

      // Posted to the UI thread because it may run from a layout callback. It resizes the cover
      // that reserves space under the popup.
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


  private void intializePublicChatView(){
    mMessagesView.setLayoutManager(new LinearLayoutManager(self));
    mMessagesView.setAdapter(mAdapter);
    // Touching the message list closes the keyboard and emoticon popup and puts the action button
    // back to love-card mode. Returning false lets the list still scroll.
    mMessagesView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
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

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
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
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
      }
    });


    mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // IME_NULL covers the hardware Enter key. Send, Done and Enter all post the public
        // message.
        if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
          attemptSend();
          return true;
        }
        return false;
      }
    });

    mInputMessageView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Don't need to do anything here.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing state is tracked only once a username exists and the socket is connected.
        if (mUsername == null) return;
        if (SocketSingleton.instance().isSocketConnected()) {


          if (!mTyping) {
            mTyping = true;
          }

          // Removing before posting keeps only one pending timeout, so the flag clears 600 ms
          // after the last keystroke.
          mTypingHandler.removeCallbacks(onTypingTimeout);
          mTypingHandler.postDelayed(onTypingTimeout, 600L);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Don't need to do anything here.
      }
    });

    giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);


    ImageView emotButton = (ImageView) findViewById(R.id.emot_button);

    emotButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Toggles the popup at the keyboard's last known height. The cover is shown only when no
        // keyboard occupies that space, so the layout does not jump.
        if(!popupWindow.isShowing()) {
          popupWindow.setHeight(keyboardHeight);

          if(isKeyBoardVisible){
            emoticonsCover.setVisibility(LinearLayout.GONE);
          }else{
            emoticonsCover.setVisibility(LinearLayout.VISIBLE);
          }

          popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

          // While emoticons are open, the love-card button acts as a send button.
          setSendButton(true);
        }else {
          popupWindow.dismiss();
          setSendButton(false);
        }
      }
    });
    View giftButton = findViewById(R.id.gift);

    final View songButton = findViewById(R.id.song);
    songButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        viewRequestSongFrame();
      }
    });

    // Closes keyboard and emoticons before showing the gift popup. Focus goes back to the public
    // input when the gift popup is dismissed.
    giftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
          setSendButton(false);
          emoticonsCover.setVisibility(LinearLayout.GONE);
        }

        // Show the gift popup
        giftPopup = new GiftPopup();
        GiftPopup.showGiftPopup(self, new GiftInterface() {
          @Override
          public void onSelectGift(GiftModel selectedGift) {


          }

          @Override
          public void onSendGift(GiftModel selectedGift, int qty) {
            sendGift(selectedGift,qty);
          }

          @Override
          public void onGiftPopUpDismissed() {
            mInputMessageView.requestFocus();
          }
        },session.getUserAsModel().getId(),
                session.getUserAsModel().getToken());


      }
    });


    loveCardButton = findViewById(R.id.loveCardButton);
    tvLoveCardCounter = (TextView) findViewById(R.id.loveCardCounter);





    // The same button sends a love card or the typed message, depending on sendButton.
    loveCardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        if(!sendButton) {
          sendLoveCard();
        }else{
          attemptSend();
        }
      }
    });


  }

  /**
   * True while the love-card button acts as send. It is changed only through setSendButton.
   */
  boolean sendButton = false;


  /**
   * Swaps the button background and hides the love-card counter while in send mode, so the counter
   * is never shown over the send icon.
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

  private void initializePrivateChatView(){

    mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(self));
    mPrivateMessagesView.setAdapter(mAdapterPrivate);
    mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        if(isKeyBoardVisible){
          hideKeyboard();
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }

        setSendButton(false);
        return false;
      }
    });


    // The private chat box is inflated with no parent, so its views are not attached to the
    // activity layout here.
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View chatBox = layoutInflater.inflate(R.layout.chat_box, null);

    mInputPrivateMessageView = (EditText)chatBox.findViewById(R.id.message_input);

    mInputPrivateMessageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }
        setSendButton(false);

      }
    });

    mInputPrivateMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // Unlike the public input, Done does not send here. Only Send or Enter does.
        if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
          sendPrivateMsgThroughAPI();
          return true;
        }
        return false;
      }
    });

    mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Don't need to do anything here.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mUsername == null) return;
        if (SocketSingleton.instance().isSocketConnected()) {


          if (!mTyping) {
            mTyping = true;
          }

          mTypingHandler.removeCallbacks(onTypingTimeout);
          mTypingHandler.postDelayed(onTypingTimeout, 600L);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Don't need to do anything here.
      }
    });



    ImageView sendButton = (ImageView)chatBox.findViewById(R.id.send_button);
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
        if(!popupWindow.isShowing()) {
          popupWindow.setHeight(keyboardHeight);

          if(isKeyBoardVisible){
            emoticonsCover.setVisibility(LinearLayout.GONE);
          }else{
            emoticonsCover.setVisibility(LinearLayout.VISIBLE);
          }
          popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
          setSendButton(true);
        }else {
          popupWindow.dismiss();
          setSendButton(false);
        }
      }
    });



  }


  /**
   * A user viewing their own stream, where the session id matches visitedUserId ignoring case,
   * gets no song request input.
   */
  private void initializeRequestSongView() {
    loadingRequestSong.setVisibility(View.GONE);
    //For streamer, can't send song name
    if (session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
      songRequestInput.setVisibility(View.GONE);
    } else {
      songRequestInput.setVisibility(View.VISIBLE);
    }
    requestSongListView = (ListView) findViewById(R.id.songListView);
    requestSongListView.setAdapter(requestSongAdapter);
    View emptyView = getLayoutInflater().inflate(R.layout.empty_list_layout, (ViewGroup) findViewById(R.id.emptyListContainer));
    requestSongListView.setEmptyView(emptyView);

    Button reqButton = (Button) findViewById(R.id.req_song);
    songNameTextView = (TextView) findViewById(R.id.song_name);
    singerNameTextView = (TextView) findViewById(R.id.singer_name);


    reqButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {

        // String.valueOf never returns null. The literal "null" check rejects that text typed into
        // either field.
        final String songName = String.valueOf(songNameTextView.getText());
        final String singerName = String.valueOf(singerNameTextView.getText());

        if (songName == null || songName.isEmpty() || songName.equals("null") || singerName == null || singerName.isEmpty() || singerName.equals("null")) {
          Toast.makeText(self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
        } else {

          // The spinner stays on until the request finishes. While it is visible,
          // viewRequestSongFrame skips its empty-list toast.
          loadingRequestSong.setVisibility(View.VISIBLE);

          sendRequestSong(songName,singerName);
        }

        // Both fields are cleared whether or not the request was accepted.
        songNameTextView.setText("");
        singerNameTextView.setText("");
      }
    });

    initializeRetrofit();

    sendGetAllSongListNew(visitedUserId);

  }

  private void initializeAvatarView() {
  }

  private int countHeaderList;

  /**
   * Counters show the current list size right away, before fetchVisitor loads more entries.
   */
  private void initializeVisitorView(){
    countHeaderList = 0;
    visitorAdapter = new VisitorAdapter(this,visitorUserList);
    viewer.setText(""+visitorUserList.size());
    tvVisitor.setText(visitorUserList.size()+" Viewers");
    visitorRv.setAdapter(visitorAdapter);
    fetchVisitor(0,5);
  }


  /**
   * Exactly one frame flag is true at a time. Each view*Frame method sets all six flags together,
   * and the emoticon delete key reads isFramePublic.
   */
  private void viewPublicFrame() {
    if (currentSelectedIcon != null) {
      currentSelectedIcon.setSelected(false);
    }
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

  /**
   * Moves the icon selection to private chat and focuses the private input, so emoticons and
   * deletes go there.
   */
  private void viewPrivateFrame() {
    if (currentSelectedIcon != null) {
      currentSelectedIcon.setSelected(false);
    }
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
   * Dismisses the emoticon popup first so send mode does not linger over the song frame.
   */
  private void viewRequestSongFrame() {


    if(popupWindow.isShowing()){
      popupWindow.dismiss();
      setSendButton(false);
      emoticonsCover.setVisibility(LinearLayout.GONE);
    }

    isFramePublic = false;
    isFramePrivate = false;
    isFrameRequestSong = true;
    isFrameVisitor = false;
    isFrameTimeline = false;
    isFrameAvatar = false;
    frameRequestSong.setVisibility(View.VISIBLE);
    // An empty or null song list raises a toast only when no request is loading. A null list is
    // handled the same as an empty one.
    if (loadingRequestSong.getVisibility() != View.VISIBLE) {
      if (requestSongList != null) {
        if (requestSongList.size() == 0) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(GoLiveRecordActivity.this,"Song request list is empty",Toast.LENGTH_SHORT).show();
            }
          });
        }
      } else {

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(GoLiveRecordActivity.this,"Song request list is empty",Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }


}
