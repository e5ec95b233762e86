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
import android.view.View.OnClickListener;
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

/**
 * Portrait room screen that switches between public chat, private chat, song requests, timeline,
 * avatar and visitor frames. The isFrame* flags and currentSelectedIcon record which frame is
 * shown, and each view*Frame method resets them.
 */
public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener{
	
	private static Activity self;

	TextView tvVisitor;
	private TextView viewer;
	
	// Chat View's Property
	private List<Message> mMessages = new ArrayList<Message>();
	private List<Message> mGiftMessages = new ArrayList<Message>();
	private EditText mInputMessageView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.Adapter mGiftAdapter;
	
	
	
	private View frameRequestSong;
	private boolean isFramePublic = true;
	private boolean isFrameRequestSong = false;
	private boolean isFrameVisitor = false;
	
	// Request Song's Property
	private ListView requestSongListView;
	private TextView songNameTextView, singerNameTextView;
	private View songRequestInput;
	private List<RequestSong> requestSongList = new ArrayList<RequestSong>();
	private RequestSongAdapter requestSongAdapter;
	
	// Keyboard & Emoticons View Property
	private ImageView currentSelectedIcon, iconPublicChat, iconTimeline, iconVisitor, iconAvatar, iconPrivateChat;
	private boolean isKeyBoardVisible, isFramePrivate, isFrameAvatar,
			isFrameTimeline;
	private int keyboardHeight;
	private PopupWindow popupWindow;
	private RelativeLayout parentLayout;
	private LinearLayout emoticonsCover;
	
	// Private Chat's Property
	private RecyclerView mPrivateMessagesView;
	private List<Message> mPrivateMessages = new ArrayList<Message>();
	private EditText mInputPrivateMessageView;
	private RecyclerView.Adapter mAdapterPrivate;
	
	// Loading Component
	private ProgressBar loadingVisitorList, loadingTimelineList, loadingRequestSong;

	// User session manager
	private UserSessionManager session;

	public String visitedUserId;

	
	private void initializePrivateChatView() {
		// The static activity reference must already be set before this runs, or the layout
		// manager gets a null context.
		mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(RoomActivityPotrait.self));
		mPrivateMessagesView.setAdapter(mAdapterPrivate);
		// Touching the list closes the keyboard and the emoticon popup. Returning false still lets
		// the list handle the touch and scroll.
		mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isKeyBoardVisible)
					hideKeyboard();
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				RoomActivityPotrait.this.setSendButton(false);
				return false;
			}
		});
		final LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatBox = layoutInflater.inflate(R.layout.chat_box, null);

		mInputPrivateMessageView = (EditText) chatBox
				.findViewById(R.id.message_input);
		mInputPrivateMessageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				RoomActivityPotrait.this.setSendButton(false);
			}
		});
		mInputPrivateMessageView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// IME_NULL covers the Enter key as well as the keyboard's send action, so
						// both send the private message.
						if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
							sendPrivateMsgThroughAPI();
							return true;
						}
						return false;
					}
				});
		mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Without a username or a connected socket, the typing state is left as it is.
				if (mUsername == null || !SocketSingleton.instance().isSocketConnected())
					return;
				if (!mTyping) {
					mTyping = true;
				}

				// Rescheduling the timeout on every keystroke means mTyping only returns to false
				// after 600 ms with no text change. For example, typing once every 400 ms keeps it
				// true.
				mTypingHandler.removeCallbacks(onTypingTimeout);
				mTypingHandler.postDelayed(onTypingTimeout, 600);
			}

			public void afterTextChanged(Editable s) {
			}
		});
		ImageView sendButton = (ImageView) chatBox
				.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPrivateMsgThroughAPI();
			}
		});
		ImageView emotButton = (ImageView) chatBox.findViewById(R.id.emot_button);
		emotButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggle the emoticon popup
				if (!popupWindow.isShowing()) {
					
					// Match the popup height to the current keyboard height
					popupWindow.setHeight(keyboardHeight);
					
					// If keyboard is visible, simply set the smiley GridView
					// visible.
					if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(LinearLayout.GONE);
					} else {
						emoticonsCover.setVisibility(LinearLayout.VISIBLE);
					}

					// Anchored to the bottom of parentLayout so the popup takes the keyboard's
					// place.
					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM,
							0, 0);
					// The send button state follows the popup: true while it is open, false after
					// it is dismissed.
					RoomActivityPotrait.this.setSendButton(true);
				} else {
					popupWindow.dismiss();
					RoomActivityPotrait.this.setSendButton(false);
				}
			}
		});
	}
	
	private void initializeRequestSongView() {

		// Initialize loading component
		loadingRequestSong.setVisibility(View.GONE);
		
		// Song request input
		if (session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
			songRequestInput.setVisibility(View.GONE);
		} else {
			songRequestInput.setVisibility(View.VISIBLE);
		}
		
		// Listview for song request list
		requestSongListView = (ListView) findViewById(R.id.songListView);
		requestSongListView.setAdapter(requestSongAdapter);
		LayoutInflater inflater = getLayoutInflater();
		// The empty view is inflated into emptyListContainer, and the ListView shows it whenever
		// the adapter has no rows.
		View emptyList = inflater.inflate(R.layout.empty_list_layout, (ViewGroup)findViewById(R.id.emptyListContainer));
		requestSongListView.setEmptyView(emptyList);
		
		Button reqButton = (Button) findViewById(R.id.req_song);
		songNameTextView = (TextView) findViewById(R.id.song_name);
		singerNameTextView = (TextView) findViewById(R.id.singer_name);

		reqButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String songName = String.valueOf(songNameTextView.getText());
				String singerName = String.valueOf(singerNameTextView.getText());
				// String.valueOf turns a null CharSequence into the text "null", so that literal
				// is rejected along with empty input.
				if (songName == null || songName.isEmpty() || songName.equals("null") ||
						singerName == null || singerName.isEmpty() || singerName.equals("null")) {
					Toast.makeText(RoomActivityPotrait.self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
				} else {
					// The indicator stays visible until something else hides it. While it is
					// visible, viewRequestSongFrame skips its empty-list toast.
					loadingRequestSong.setVisibility(View.VISIBLE);
					RoomActivityPotrait.this.sendRequestSong(songName, singerName);
				}
				
				// Both fields are cleared whether or not the request was sent, so a rejected entry
				// has to be typed again.
				songNameTextView.setText("");
				singerNameTextView.setText("");
			}
		});
		// Retrofit is set up before the first song list fetch for the visited user.
		initializeRetrofit();
		sendGetAllSongListNew(visitedUserId);
	}
	
	private int countHeaderList;
	private List<VisitorUserModel> visitorUserList;	
	private VisitorAdapter visitorAdapter;
	private RecyclerView visitorRv;
	
	private void initializeAvatarView() {
		
	}
	
	
	
	private boolean isLoadingVisitor;
	private void initializeVisitorView() {
		// The header count is reset before the first fetch.
		countHeaderList = 0;
		visitorAdapter = new VisitorAdapter(RoomActivityPotrait.this, visitorUserList);
		// The counts reflect the list as it is now, before fetchVisitor returns.
		viewer.setText(visitorUserList.size() + "" );
		tvVisitor.setText( visitorUserList.size() + " Viewers");
		visitorRv.setAdapter(visitorAdapter);
		RoomActivityPotrait.this.fetchVisitor(0, 5);
	}
	

	// Public Chat View's Method
	private void viewPublicFrame() {
		// Only one icon is selected at a time. The previous one is cleared before the new one is
		// marked.
		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}

		// Change current selected icon & flag
		iconPublicChat.setSelected(true);
		currentSelectedIcon = iconPublicChat;
		isFramePublic = true;
		isFramePrivate = false;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);
		
		// Focus on input text area
		mInputMessageView.requestFocus();
	}
	
	// Private Chat View's Method
	private void viewPrivateFrame() {
		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}

		// Change current selected icon & flag
		iconPrivateChat.setSelected(true);
		currentSelectedIcon = iconPrivateChat;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);
		
		// Focus on input text area
		mInputPrivateMessageView.requestFocus();
	}
	
	// Request Song View's Method
	private void viewRequestSongFrame() {
		// Hide the emoticon popup
		try {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				RoomActivityPotrait.this.setSendButton(false);
				emoticonsCover.setVisibility(View.GONE);
			}
		} catch (Exception ex) {}
		isFramePublic = false;
		isFramePrivate = false;
		isFrameRequestSong = true;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Show Request Song Frame
		frameRequestSong.setVisibility(View.VISIBLE);

		// Show toast if list is empty
		if (loadingRequestSong.getVisibility() != View.VISIBLE) {
			if (requestSongList != null) {
				if (requestSongList.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
		
	}
	
	// Timeline View's Method
	private void viewTimelineFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		// Closing the popup also resets the send button and hides the emoticon cover, leaving the
		// chat input in its plain state.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconTimeline.setSelected(true);
		currentSelectedIcon = iconTimeline;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = true;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (loadingTimelineList.getVisibility() != View.VISIBLE) {
			if (timelines != null) {
				if (timelines.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	private void viewAvatarFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconAvatar.setSelected(true);
		currentSelectedIcon = iconAvatar;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = true;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (avatarGridList != null) {
			if (avatarGridList.size() == 0) {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RoomActivityPotrait.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	// Visitor View's Method
	private void viewVisitorFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconVisitor.setSelected(true);
		currentSelectedIcon = iconVisitor;
		// Reset on every visit, so another visitor fetch can start.
		isLoadingVisitor = false;
		isFramePublic = false;
		isFramePrivate = false;
		isFrameRequestSong = false;
		isFrameVisitor = true;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (loadingVisitorList.getVisibility() != View.VISIBLE) {
			if (visitorUserList != null) {
				if (visitorUserList.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	
	private List<AvatarModel> avatarGridList = new ArrayList<AvatarModel>();
	private ArrayList<TimelineModel> timelines = new ArrayList<TimelineModel>();
	private int loveCardCounter = 0;

	private void setLoveCardCounter(int counter) {
		// The guard tests the stored counter, not the new value, and the new value is stored
		// without a range check.
		if (loveCardCounter >= 0) {
			loveCardCounter = counter;
			// The label is updated on the UI thread, so this can be called from callback threads.
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					((TextView) RoomActivityPotrait.this.findViewById(R.id.loveCardCounter)).setText(String.valueOf(loveCardCounter));
				}
			});
		}
	}
	
	private void sendLoveCard() {
		// A love card is only attempted while at least one thumb remains; otherwise the user is
		// told it is empty.
		if (loveCardCounter > 0) {
			RoomActivityPotrait.this.attemptSendLoveCardNew();
		} else {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RoomActivityPotrait.this, "Your thumbs is empty", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	
	
	private String mUsername;

	private boolean mTyping = false;
	private Handler mTypingHandler = new Handler();




	/**
	 * Clears the typing flag once the input has been idle. Running it while the flag is already
	 * false does nothing.
	 */
	private Runnable onTypingTimeout = new Runnable() {
		@Override
		public void run() {
			if (!mTyping)
				return;
			mTyping = false;
		}
	};

	
	private boolean onAttemptSendLoveCard = false;
	private void addLog(String message) {
		mMessages.add(new Message.Builder(1)
				.message(message)
				.build());
		// The adapter is notified after the list grows, at the new last index, so the inserted row
		// lines up with the data.
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	

	private void addLog(String displayName, String message, String gender, String rank) {
		mMessages.add(new Message.Builder(1)
				.message(message)
				.gender(gender)
				.vip(rank)
				.username(displayName)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	private void addParticipantsLog(int numUsers) {
		// numUsers both selects the plural form and fills the placeholder, e.g. 1 gives the
		// singular text.
		this.addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
	}

	private void addMessage(String username, String message, String time, String gender, String rank) {
		mMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.gender(gender)
				.vip(rank)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}
	
	private void addMessage(String username, String message, String time, String gender, String rank, String toDisplayName, String toGender, String toRank) {
		mMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.gender(gender)
				.vip(rank)
				.toDisplayName(toDisplayName)
				.toGender(toGender)
				.toVip(toRank)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	
	private void addMessagePrivate(String username, String message, String time) {
		mPrivateMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.build());
		mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
		this.scrollToBottomPrivate();
	}
	

	private void addMessageLoveCard(UserModel sender, String time) {
		if (sender != null) {
			try {
				// A love card from the current user clears the pending-send flag. Entries from
				// other users leave it unchanged.
				if (sender.getUsername().equalsIgnoreCase(mUsername)) {
					onAttemptSendLoveCard = false;
				}
				mMessages.add(new Message.Builder(3)
						.username(sender.getNickname())
						.message("Sent 1 thumb")
						.time(time)
						.gender(sender.getGender())
						.vip(sender.getRank())
						.build());
				mAdapter.notifyItemInserted(mMessages.size() - 1);
				this.scrollToBottom();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void addMessageGiftSent(UserModel sender, GiftModel gift, int count, String time) {
		// A missing sender or gift, or a count of zero or less, adds nothing.
		if (sender != null && gift != null && count > 0) {
			try {
				mGiftMessages.add(new Message.Builder(4)
						.username(sender.getNickname())
						.message("Sent " + count + " " + gift.getGiftName())
						.time(time)
						.gender(sender.getGender())
						.vip(sender.getRank())
						.build());
				// Gift entries go to their own list and adapter, separate from chat messages.
				mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
				this.scrollToBottom();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void addMessageSpecialGiftSent(UserModel sender, GiftModel gift, int count, String time) {
		if (sender != null && gift != null && count > 0) {
			try {
				// Special gifts report a count in seconds, e.g. a count of 10 reads "Sent 10
				// seconds " followed by the gift name. No gender or rank is attached.
				mGiftMessages.add(new Message.Builder(4)
						.username(sender.getNickname())
						.message("Sent " + count + " seconds " + gift.getGiftName())
						.time(time)
						.build());
				mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
				this.scrollToBottom();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void addTyping(String username) {
		mMessages.add(new Message.Builder(2)
				.username(username)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	private void removeTyping(String username) {
		// Walks from the end so removing an entry does not shift the indexes still to be visited.
		// Every typing entry for this username is removed, not only the latest, and each removal
		// is reported to the adapter at its own index.
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			Message message = mMessages.get(i);
			// Type 2 is the type addTyping creates, so only typing markers for this username are
			// taken out. The username is compared case-sensitively, and a typing entry with a null
			// username would throw here.
			if (message.getType() == 2 && message.getUsername().equals(username)) {
				mMessages.remove(i);
				mAdapter.notifyItemRemoved(i);
			}
		}
	}
}
