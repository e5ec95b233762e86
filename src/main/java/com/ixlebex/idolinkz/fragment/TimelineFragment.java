/*
 * Drives a three-panel social screen: a timeline feed with a post composer, a friend list split
 * into four categories, and a private-message inbox. Three tab buttons switch between the panels
 * so that one panel is visible. The lifecycle callbacks first build the shared lists and adapters,
 * then find the views and start the network fetches. Each fetch parses its JSON answer on the UI
 * thread into those same lists and then tells the adapter to redraw. Posting is an optional image
 * upload whose returned guid is then sent with the text, and isSubmitStatus blocks a second submit
 * while one is running. Row actions (like, comment, follow, accept) send their own requests, and
 * an event bus, registered only between onResume and onPause, carries inbox updates in and follow
 * notifications out.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.CommentActivity;
import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.EditProfileActivity;
import com.ixlebex.idolinkz.FriendCallback;
import com.ixlebex.idolinkz.Helper;
import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.PrivateChatActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.TimelineCallback;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.FriendAdapter;
import com.ixlebex.idolinkz.adapter.PrivateMessageInboxAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventNotifyGuid;
import com.ixlebex.idolinkz.eventbus.EventUpdateInbox;
import com.ixlebex.idolinkz.model.FriendModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import roboguice.fragment.RoboFragment;

/**
 * Implements the timeline and friend adapter callbacks itself, so row actions from TimelineAdapter
 * and FriendAdapter come back here as plain positions into timelines and friends. Those positions
 * are read again when the server answers. They only point at the intended item while the lists
 * have not been cleared and refilled between the tap and the response.
 */
public class TimelineFragment extends RoboFragment implements
        TimelineCallback, FriendCallback {
    /**
     * Argument key for the starting panel. initialize reads it as an int. When the key is missing,
     * the -1 default stays and is then replaced by TIMELINE_TAG.
     */
    public static final String CURRENT_VIEW_ARG_KEY = "current_view";

    /**
     * Panel ids. They are stored as decimal strings in the tags of the three tab buttons and
     * compared against currentViewTag. switchView parses a tag back with Integer.valueOf, so each
     * button's tag must stay the string form of one of these three values.
     */
    public static final int TIMELINE_TAG = 1;
    public static final int FRIEND_TAG = 2;
    public static final int CHAT_TAG = 3;

    /**
     * The inflated layout. Most views are looked up from it rather than from the view passed to
     * onViewCreated; both refer to the same tree.
     */
    private View rootView;
    private RecyclerView timelineLV;
    private ListView friendLV;
    private ListView privateMessageLV;

    private ImageView timelineBtn;
    private ImageView friendBtn;
    private ImageView chatBtn;
    private TextView prevFriendsTab;
    /**
     * The selected friend tab: 1 following, 2 followers, 3 friends, 4 friend requests, as set in
     * switchFriendCategory. Each list fetch compares it with its own number to choose
     * refreshCurrentCategory over a plain notifyDataSetChanged.
     */
    private int currentFriendCategory;

    private FrameLayout layoutTimeline;
    private FrameLayout layoutFriend;
    private FrameLayout layoutChat;
    private ImageView imageUpload;
    private FrameLayout imageUploadLayout;
    private EditText friendSearchBox;
    private EditText timelineET;

    private ProgressBar loadingView;
    private ProgressBar loadingViewFriend;
    private ProgressBar loadingViewChat;
    private SwipeRefreshLayout swipeRefreshTimeline;
    private SwipeRefreshLayout swipeRefreshPrivateMessage;
    /**
     * Injected event bus. This fragment is registered only between onResume and onPause, so
     * onEventUpdateInbox receives nothing while the fragment is paused.
     */
    @Inject
    private Bus mBus;

    /**
     * Rebuilt by initializeRetrofit on every fetchTimelineNew call, so it carries nothing from one
     * refresh to the next.
     */
    Retrofit retrofit;

    private Bundle savedState;
    /**
     * The panel now shown. -1 means unset, until initialize applies the argument or falls back to
     * the timeline.
     */
    private int currentViewTag = -1;
    /**
     * These lists are shared with their adapters. timelines and friends are always filled in place
     * with clear and add, so the adapters built in onCreate keep seeing them. privateMessages is
     * instead replaced as a whole, and updateInbox builds a new adapter for it.
     */
    private ArrayList<TimelineModel> timelines;
    private ArrayList<FriendModel> friends;
    private ArrayList<PrivateMessageModel> privateMessages;

    /**
     * Kept so that the listeners and callbacks can start activities for a result through the
     * fragment, which sends the result back to this fragment's onActivityResult.
     */
    private Fragment selfFragment;
    /**
     * Taken in onCreate and used by every network callback to run view updates through
     * runOnUiThread.
     */
    private Activity parentActivity;
    private TimelineAdapter timelineAdapter;
    private FriendAdapter friendAdapter;
    private PrivateMessageInboxAdapter privateMessageAdapter;
    private UserSessionManager session;
    private UserModel loggedInUser;
    /**
     * Media-store path of the picked image, taken from getPath. The upload itself compresses the
     * preview bitmap instead. A successful post resets the path to empty.
     */
    private String uploadFilePath;
    /**
     * Guid returned by the image upload and sent as fileList; empty means the post has no
     * attachment. It is written on the AsyncTask's background thread. In the upload path it is
     * read by sendTimeline from onPostExecute, and AsyncTask makes that background write visible
     * there.
     */
    private String receivedImgGuid;
    /**
     * Submit lock. It is set true when an upload or post starts. It is cleared on an upload error,
     * a post failure, a false post status, a post JSON error, or when the follow-up timeline fetch
     * reports success or failure. submitTimeline refuses to start while it is true.
     */
    private boolean isSubmitStatus;
    /**
     * Request codes that route onActivityResult, so each must stay distinct from the others.
     * FRIEND_ACTION returns from a profile page and triggers a full friend refetch. EDIT_PROFILE
     * results reach an empty branch.
     */
    private static final int SELECT_PICTURE = 5;
    private static final int REQUEST_COMMENT = 4;
    private static final int EDIT_PROFILE = 6;
    private static final int FRIEND_ACTION = 7;

    /**
     * Creates the lists here because onAttach runs before onCreate, and onCreate hands timelines
     * and friends to their adapters. Creating them any later would give the adapters null
     * references.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        timelines = new ArrayList<TimelineModel>();
        friends = new ArrayList<FriendModel>();
        privateMessages = new ArrayList<PrivateMessageModel>();
    }

    /**
     * Needs the lists from onAttach. The logged-in user read here supplies the id and token for
     * every request this fragment makes. Every fetch therefore depends on this having run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        parentActivity = getActivity();
        selfFragment = this;
        timelineAdapter = new TimelineAdapter(timelines, parentActivity, this);
        friendAdapter = new FriendAdapter(parentActivity, friends, 1, this);

        session = new UserSessionManager(getActivity());
        // Read once. A change of session after this point is not seen until the fragment is
        // created again.
        loggedInUser = session.getUserAsModel();
    }

    /**
     * Only inflates the layout and wires the lists and composer through initialize. The tab
     * buttons, panels, loaders and first fetches are set up afterwards, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timeline, container,
                false);

        initialize();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so bus events reach this fragment
        // only while it is in the foreground.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    /**
     * Runs after initialize, so the three lists already have their adapters when the fetches
     * start. The loaders are looked up first because the friend requests make them visible as soon
     * as they are sent.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = (ProgressBar) view.findViewById(R.id.progressLoader);
        loadingView.setVisibility(View.GONE);
        loadingViewFriend = (ProgressBar) view.findViewById(R.id.progressLoaderFriend);
        loadingViewFriend.setVisibility(View.GONE);
        loadingViewChat = (ProgressBar) view.findViewById(R.id.progressLoaderChat);
        loadingViewChat.setVisibility(View.GONE);

        // One listener serves all three tab buttons. switchView tells them apart by their string
        // tags.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView(view);
            }
        };

        timelineBtn = (ImageView) rootView.findViewById(R.id.timelineBtn);
        timelineBtn.setTag(String.valueOf(TIMELINE_TAG));
        timelineBtn.setOnClickListener(buttonClickListener);
        friendBtn = (ImageView) rootView.findViewById(R.id.friendBtn);
        friendBtn.setTag(String.valueOf(FRIEND_TAG));
        friendBtn.setOnClickListener(buttonClickListener);
        chatBtn = (ImageView) rootView.findViewById(R.id.chatBtn);
        chatBtn.setTag(String.valueOf(CHAT_TAG));
        chatBtn.setOnClickListener(buttonClickListener);

        layoutTimeline = (FrameLayout) rootView
                .findViewById(R.id.timelineLayout);
        // All three panels start hidden. handleCurrentViewTag below makes one of them visible for
        // tags 1 to 3; any other tag leaves all three hidden.
        layoutTimeline.setVisibility(View.GONE);
        layoutFriend = (FrameLayout) rootView.findViewById(R.id.friendLayout);
        layoutFriend.setVisibility(View.GONE);
        layoutChat = (FrameLayout) rootView.findViewById(R.id.chatLayout);
        layoutChat.setVisibility(View.GONE);

        friendSearchBox = (EditText) rootView.findViewById(R.id.friendSearchBox);
        friendSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke re-filters the friend adapter with the full box text.
                // switchFriendCategory also passes this text, so the filter is kept across a tab
                // change.
                friendAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The three loads start together and their answers may arrive in any order. Each answer
        // writes only the list and loader of its own panel.
        fetchTimelineNew();
        fetchFriend();
        fetchPrivateMessage();
        // Applies the starting panel chosen in initialize, now that the buttons and panels exist.
        handleCurrentViewTag();

        // Double-brace initialization creates an anonymous ArrayList subclass only to collect the
        // four tabs for the loop below.
        ArrayList<TextView> friendTabs = new ArrayList<TextView>() {{
            add((TextView) rootView.findViewById(R.id.followingText));
            add((TextView) rootView.findViewById(R.id.followersText));
            add((TextView) rootView.findViewById(R.id.friendsText));
            add((TextView) rootView.findViewById(R.id.friendReqsText));
        }};
        View.OnClickListener friendTabsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFriendCategory(view);
            }
        };
        // After this loop, a simulated click on the following tab runs switchFriendCategory once.
        // That selects category 1 and highlights the tab as the starting state.
        for (TextView friendsTab: friendTabs) {
            friendsTab.setOnClickListener(friendTabsClickListener);
        }
        ((TextView)rootView.findViewById(R.id.followingText)).performClick();
    }

    /**
     * Applies the starting-panel argument and loads the inbox from local storage before any
     * network fetch. It then binds the three list views and wires the item clicks, the
     * pull-to-refresh handlers and the composer buttons. It reads parentActivity, so it relies on
     * onCreate having run.
     */
    private void initialize() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentViewTag = bundle.getInt(CURRENT_VIEW_ARG_KEY, -1);
        }
        // The first inbox comes from the local store that fetchPrivateMessage later writes into.
        // Stored conversations therefore appear before the network answers.
        privateMessages = PrivateMessageModel.loadAllPrivateMessage(parentActivity);
        privateMessageAdapter = new PrivateMessageInboxAdapter(parentActivity, privateMessages);

        if (currentViewTag == -1) {
            currentViewTag = TIMELINE_TAG;
        }
        // Matches the following tab that onViewCreated clicks at its end.
        currentFriendCategory = 1;
        receivedImgGuid = "";
        timelineLV = (RecyclerView) rootView.findViewById(R.id.timelineList);
        friendLV = (ListView) rootView.findViewById(R.id.friendList);
        privateMessageLV = (ListView) rootView.findViewById(R.id.private_message_list);

        timelineLV.setAdapter(timelineAdapter);
        friendLV.setAdapter(friendAdapter);
        // The inbox adapter is handed to the ListView through asListAdapter rather than directly.
        // updateInbox repeats this step each time it rebuilds the adapter.
        privateMessageLV.setAdapter(privateMessageAdapter.asListAdapter());

        friendLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // The adapter shows a filtered category view of friends, so the row index is
                // mapped back to an index into friends before the id is read. Using the raw row
                // index would read a different entry.
                int position = friendAdapter.getAppropriatePosition(index);
                Intent friendProfilePage = new Intent(getActivity(), OtherUserprofileActivity.class);
                friendProfilePage.putExtra("id", friends.get(position).getId());
                // Started for a result, so returning from the profile runs fetchFriend through
                // FRIEND_ACTION and picks up follows or requests changed on that page.
                startActivityForResult(friendProfilePage, FRIEND_ACTION);
            }
        });

        privateMessageLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Reads the current privateMessages field. updateInbox replaces that field
                // together with the adapter, so the index refers to the list behind the adapter it
                // set last.
                PrivateMessageModel selectedPrivateMsg = privateMessages.get(index);
                // Marks the conversation read in local storage before the chat opens. The inbox
                // rows are not redrawn here.
                selectedPrivateMsg.markAsRead(parentActivity);
                Intent privateChat = new Intent(parentActivity, PrivateChatActivity.class);
                privateChat.putExtra("message_id", selectedPrivateMsg.getId());
                privateChat.putExtra("chatmate_id", selectedPrivateMsg.getUserId());
                privateChat.putExtra("chatmate_guid", selectedPrivateMsg.getUserGuid());
                privateChat.putExtra("chatmate_nickname", selectedPrivateMsg.getDisplayName());
                privateChat.putExtra("chatmate_avatar", selectedPrivateMsg.getAvatarUrl());
                // Started without a result. A later inbox change reaches this fragment only
                // through the bus event or a pull-to-refresh.
                startActivity(privateChat);
            }
        });

        swipeRefreshTimeline = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_timeline);
        swipeRefreshTimeline.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right after the request is queued, without waiting for
                // the answer. The feed changes later, when fetchTimelineNew's callback runs.
                fetchTimelineNew();
                swipeRefreshTimeline.setRefreshing(false);
            }
        });
        swipeRefreshPrivateMessage = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_chat);
        swipeRefreshPrivateMessage.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike the timeline, this spinner keeps running until fetchPrivateMessage's
                // success or failure handler stops it.
                fetchPrivateMessage();
            }
        });

        timelineET = (EditText) rootView.findViewById(R.id.timelineET);
        imageUpload = (ImageView) rootView.findViewById(R.id.uploadImage);
        ImageView imageUploadClose = (ImageView) rootView.findViewById(R.id.removeImage);
        imageUploadLayout = (FrameLayout) rootView.findViewById(R.id.uploadImgLayout);
        imageUploadLayout.setVisibility(View.GONE);

        Button submitBtn = (Button) rootView.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTimeline();
            }
        });

        // The gallery result lands in the SELECT_PICTURE branch of onActivityResult, which fills
        // the preview that submitTimeline looks at.
        ImageView uploadBtn = (ImageView) rootView.findViewById(R.id.uploadBtn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        imageUploadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the preview with a null bitmap is how submitTimeline later sees that
                // there is no image to upload.
                imageUpload.setImageBitmap(null);
                imageUploadLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The SELECT_PICTURE code ties the gallery's answer to the matching branch of
     * onActivityResult.
     */
    private void openGallery() {
        Helper.openGalleryFromFragment(selfFragment, SELECT_PICTURE);
    }

    /**
     * Entry point of the post button. It refuses while isSubmitStatus is set and when the text is
     * empty. Otherwise it uploads the preview image first when there is one, and goes straight to
     * sendTimeline when there is not. Example: the text "hi" with a picked photo calls
     * uploadImage, whose success then calls sendTimeline with the returned guid.
     */
    private void submitTimeline() {
        if (isSubmitStatus == false) {
            String message = timelineET.getText().toString();
            // Only an empty string is rejected, so text made of spaces alone still passes.
            if (message.length() != 0) {
                // check if there is image to be uploaded
                if (((BitmapDrawable) imageUpload.getDrawable()) != null) {
                    // Both the drawable and its bitmap are checked, because clearing the preview
                    // with setImageBitmap(null) can leave a drawable whose bitmap is null.
                    Bitmap image = ((BitmapDrawable) imageUpload.getDrawable())
                            .getBitmap();
                    if (image != null) {
                        uploadImage(image);
                    } else {
                        sendTimeline();
                    }
                } else {
                    sendTimeline();
                }
            } else {
                // An empty message blocks the post even when an image is attached. Pressing OK
                // moves focus back to the text box.
                Helper.showSimpleAlertDialog(getActivity(),
                        "Please write something about your post",
                        new Helper.SimpleDialogCallback() {
                            @Override
                            public void onOkButtonClicked() {
                                timelineET.requestFocus();
                            }
                        });
            }
        } else {
            // Shown while an upload, a post or the follow-up timeline refresh is still running.
            Helper.showSimpleAlertDialog(getActivity(),
                    "Please wait until process finished", null);
        }
    }

    /**
     * Uploads the bitmap as a multipart file on a background thread. Back on the UI thread it
     * either reports an error and unlocks submitting, or continues with sendTimeline. The lock is
     * taken before the task starts, so a second tap cannot start a parallel upload.
     */
    private void uploadImage(final Bitmap image) {
        isSubmitStatus = true;
        if (image != null) {
            AsyncTask<Void, Void, Void> uploadTask = new AsyncTask<Void, Void, Void>() {
                // An empty string means success. doInBackground resets it first and every failure
                // path fills it, so onPostExecute can branch on its length alone.
                protected String errorMessage;

                @Override
                protected void onPreExecute() {
                    // Only the timeline loader is shown. sendTimeline shows the same loader again,
                    // and whichever callback ends the process hides it.
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        errorMessage = "";
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The preview bitmap is re-encoded as PNG. Bitmap.compress ignores the
                        // quality argument 75 for PNG because the format is lossless.
                        image.compress(Bitmap.CompressFormat.PNG, 75, bos);
                        byte[] data = bos.toByteArray();
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost postRequest = new HttpPost(
                                "http://social.example/index.php?r=api/UploadFilePost");
                        ByteArrayBody byteData = new ByteArrayBody(data,
                                "image/png", "imgUpload.jpg");
                        MultipartEntity reqEntity = new MultipartEntity();
                        // The single file goes in the files[] multipart field. The answer is read
                        // back as a files array whose first entry describes that file.
                        reqEntity.addPart("files[]", byteData);
                        postRequest.setEntity(reqEntity);
                        HttpResponse response = httpClient
                                .execute(postRequest);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(response.getEntity()
                                        .getContent(), "UTF-8"));
                        String sResponse;
                        StringBuilder s = new StringBuilder();
                        // The lines are joined without their line breaks. Valid JSON stays valid
                        // this way, because JSON strings cannot hold raw newlines.
                        while ((sResponse = reader.readLine()) != null) {
                            s = s.append(sResponse);
                        }

                        int responseCode = response
                                .getStatusLine().getStatusCode();
                        // Only a 200 answer whose success flag is true and whose first file has
                        // error set to false yields a guid. Example: a body of success true with
                        // files [{error true, errors {filename [msg]}}] shows msg to the user. Any
                        // other status, a false flag, or any exception (including a missing key)
                        // gives the generic upload error.
                        if (responseCode == 200) {
                            // scrap all files info
                            JSONObject jsonObj = new JSONObject(s.toString());
                            boolean success = jsonObj.getBoolean("success");
                            if (success) {
                                JSONArray files = jsonObj
                                        .getJSONArray("files");
                                JSONObject fileData = files.getJSONObject(0);
                                boolean error = fileData.getBoolean("error");
                                if (error) {
                                    JSONObject errors = fileData
                                            .getJSONObject("errors");
                                    JSONArray errorsData = errors
                                            .getJSONArray("filename");
                                    errorMessage = (String) errorsData
                                            .get(0);
                                } else {
                                    // Stored in the field so that sendTimeline, called next from
                                    // onPostExecute, sends it as fileList.
                                    receivedImgGuid = fileData
                                            .getString("guid");
                                }
                            } else {
                                errorMessage = "Error uploading image";
                            }
                        } else {
                            errorMessage = "Error uploading image";
                        }
                    } catch (Exception e) {
                        errorMessage = "Error uploading image";
                    }
                    return null;
                }

                // Runs on the UI thread. On an error the lock is released here, because no post
                // follows. On success the lock stays held through sendTimeline.
                @Override
                protected void onPostExecute(Void voids) {
                    loadingView.setVisibility(View.GONE);
                    if (errorMessage.length() > 0) {
                        isSubmitStatus = false;
                        Helper.showSimpleAlertDialog(
                                getActivity(),
                                errorMessage,
                                new Helper.SimpleDialogCallback() {

                                    @Override
                                    public void onOkButtonClicked() {
                                    }
                                });
                    } else {
                        sendTimeline();
                    }
                }
            };
            uploadTask.execute();
        }

    }

    /**
     * Posts the composer text together with the current receivedImgGuid (empty when there is no
     * image) and the user's id and token. Success resets the composer and starts fetchTimelineNew,
     * whose answer releases the lock. A false status shows the server message, and a failure shows
     * a fixed toast; both release the lock at once.
     */
    private void sendTimeline() {
        isSubmitStatus = true;
        // Needed on the direct path without an image. On the upload path the loader was hidden in
        // onPostExecute and is shown again here.
        loadingView.setVisibility(View.VISIBLE);

        String message = timelineET.getText().toString();
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        // The callback value is taken as the raw JSON text. Parsing and view
                        // updates go through runOnUiThread because they change views.
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {
                                        // isSubmitStatus stays true on this branch.
                                        // fetchTimelineNew clears it in its success and failure
                                        // handlers, so the lock spans the refresh that shows the
                                        // new post.
                                        timelineET.setText("");
                                        receivedImgGuid = "";
                                        uploadFilePath = "";
                                        imageUpload
                                                .setImageBitmap(null);
                                        imageUploadLayout
                                                .setVisibility(View.GONE);
                                        fetchTimelineNew();
                                    } else {
                                        // The server's own message is shown as a toast, and the
                                        // text, image and guid are kept, so the user can retry
                                        // with the same content.
                                        isSubmitStatus = false;
                                        String message = jsonObj
                                                .getString("message");
                                        Toast.makeText(parentActivity,
                                                message, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed answer only unlocks submitting. The loader was
                                    // already hidden at the top of the block.
                                    e.printStackTrace();
                                    isSubmitStatus = false;
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        // The flag is a plain field rather than a view, so it is cleared before
                        // the hop to the UI thread.
                        isSubmitStatus = false;
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(parentActivity,
                                        "Error on post timeline",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "https://social.example/index.php?r=api/post", false, 0,
                "Post new Timeline...");
        // fileList carries the upload guid. It is an empty string when no image was uploaded, and
        // after an earlier post succeeded.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", loggedInUser.getId());
        params.put("message", message);
        params.put("fileList", receivedImgGuid);
        params.put("token", loggedInUser.getToken());
        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.POST);
    }

    /**
     * Builds a Retrofit instance with 60-second read and connect timeouts. The Gson converter is
     * registered, but the timeline call asks for a raw ResponseBody. Retrofit hands that type back
     * through its built-in converter without using Gson, and the JSON is parsed by hand below.
     */
    private void initializeRetrofit() {
        // extend read and connect timeouts of OkHttpClient to 60 seconds
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS).build();
        retrofit = new Retrofit.Builder()
                .baseUrl("http://social.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Fetches the feed for the logged-in user and rebuilds timelines in place. The user's id is
     * passed for both arguments, as fetchTimeline does for user_id and visitor_id. The Twitter SDK
     * Callback used here adapts Retrofit's callback: it calls success for a successful HTTP answer
     * and failure otherwise. Both paths hide the loader and release the submit lock.
     */
    private void fetchTimelineNew() {
        initializeRetrofit();
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> timelineJsonResults = idolService.getFetchTimelineResponse(
                loggedInUser.getId(), loggedInUser.getId());
        timelineJsonResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(final Result<ResponseBody> result) {
                try {
                    // The body can be read only once, so it is turned into a string before the
                    // parsing is posted to the UI thread. A read error is only printed, and the
                    // loader and lock stay as they are.
                    final String jsonString = result.data.string();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingView.setVisibility(View.GONE);
                                // Released before parsing, so even a malformed feed unlocks the
                                // composer after a post.
                                isSubmitStatus = false;
                                JSONObject jsonObj = new JSONObject(
                                        jsonString);
                                boolean success = jsonObj
                                        .getBoolean("status");
                                if (success) {
                                    // Clearing and refilling keeps the list object that the
                                    // adapter holds. If a key is missing in the middle of the
                                    // loop, the JSONException leaves the list cleared and partly
                                    // refilled, and notifyDataSetChanged is not reached.
                                    timelines.clear();

                                    JSONArray data = jsonObj
                                            .getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject timelineData = (JSONObject) data
                                                .get(i);
                                        JSONObject userTimeline = timelineData
                                                .getJSONObject("user");
                                        String username = userTimeline
                                                .getString("username");
                                        String userImage = userTimeline
                                                .getString("image_profile");
                                        int timelineID = timelineData
                                                .getInt("id");
                                        String timelineTime = timelineData
                                                .getString("time_ago");
                                        String message = timelineData
                                                .getString("message");
                                        String s = "";
                                        // A null or absent file_name means a text-only post and
                                        // becomes an empty string. isNull is true in both cases.
                                        if (!timelineData.isNull("file_name")) {
                                            s = timelineData
                                                    .getString("file_name");
                                        }
                                        boolean isLiked = timelineData
                                                .getBoolean("is_liked");
                                        int likeNum = timelineData.getInt("total_like");
                                        int commentNum = timelineData
                                                .getInt("total_comment");

                                        // Items keep the server's order. Like and comment counts
                                        // start from the server totals; onLike and onUnlike change
                                        // them locally afterwards.
                                        TimelineModel newPost = new TimelineModel(
                                                timelineID, username,
                                                timelineTime, message, s,
                                                userImage, isLiked, likeNum,
                                                commentNum);
                                        timelines.add(newPost);
                                    }
                                    timelineAdapter.notifyDataSetChanged();
                                } else {
                                    // A false status leaves the current list untouched. The server
                                    // message is read but not shown.
                                    jsonObj.getString("message");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                isSubmitStatus = false;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Loads the same feed through the Connection helper as a GET, with the route passed in the r
     * parameter, and parses it the same way as fetchTimelineNew. Unlike that method, it shows the
     * loader before the request.
     */
    private void fetchTimeline() {
        loadingView.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    isSubmitStatus = false;
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {
                                        timelines.clear();

                                        JSONArray data = jsonObj
                                                .getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject timelineData = (JSONObject) data
                                                    .get(i);
                                            JSONObject userTimeline = timelineData
                                                    .getJSONObject("user");
                                            String username = userTimeline
                                                    .getString("username");
                                            String userImage = userTimeline
                                                    .getString("image_profile");
                                            int timelineID = timelineData
                                                    .getInt("id");
                                            String timelineTime = timelineData
                                                    .getString("time_ago");
                                            String message = timelineData
                                                    .getString("message");
                                            String s = "";
                                            if (!timelineData.isNull("file_name")) {
                                                s = timelineData
                                                        .getString("file_name");
                                            }
                                            boolean isLiked = timelineData
                                                    .getBoolean("is_liked");
                                            int likeNum = timelineData.getInt("total_like");
                                            int commentNum = timelineData
                                                    .getInt("total_comment");

                                            TimelineModel newPost = new TimelineModel(
                                                    timelineID, username,
                                                    timelineTime, message, s,
                                                    userImage, isLiked, likeNum,
                                                    commentNum);
                                            timelines.add(newPost);
                                        }
                                        timelineAdapter.notifyDataSetChanged();
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    // A failure releases the submit lock and hides the loader, matching
                    // fetchTimelineNew.
                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        isSubmitStatus = false;
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "http://social.example/index.php", false, 0,
                "Load Timeline...");
        // The route and both ids go as query parameters. The same user id serves as both owner and
        // visitor.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/StreamWall");
        params.put("user_id", loggedInUser.getId());
        params.put("visitor_id", loggedInUser.getId());
        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.GET);
    }

    /**
     * Empties friends and fires the four list requests at once, so their answers merge into the
     * same list in arrival order. The three relation lists merge by user id through friendIndex,
     * which can leave one entry with several flags. Friend requests are always appended.
     */
    private void fetchFriend() {
        friends.clear();

        reqFriendFollower();
        reqFriendFollowing();
        reqFriendFriends();
        reqFriendReq();
    }

    /**
     * Loads pending friend requests by POST with the user's token. Each entry is appended without
     * a friendIndex lookup. isRequestingFriend comes out true because followed is never changed
     * from false here, and every other relation flag is false.
     */
    private void reqFriendReq() {
        loadingViewFriend.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This is the only list request that uses the friend panel's
                                    // own loader.
                                    loadingViewFriend.setVisibility(View.GONE);
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {

                                        JSONArray data = jsonObj
                                                .getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject friendData = (JSONObject) data
                                                    .get(i);

                                            FriendModel newFriendReq;
                                            // Defaults are kept for keys that the has checks find
                                            // absent. city, about and url are never read from this
                                            // answer and stay empty.
                                            String id = "", groupId = "", username = "", nickname = "", displayName = "", city = "", gender = "", about = "";
                                            String avatar = "", url = "", guid = "";
                                            boolean followed = false, following = false, friend = false, isVIP = false;
                                            String level = "0";

                                            if (friendData.has("user_id")) {
                                                id = friendData.getString("user_id");
                                            }
                                            if (friendData.has("group_id")) {
                                                groupId = friendData
                                                        .getString("group_id");
                                            }
                                            if (friendData.has("username")) {
                                                username = friendData
                                                        .getString("username");
                                            }
                                            // title fills both the nickname and the display name.
                                            // title, gender and pPict are required: a missing one
                                            // throws a JSONException, which ends the loop with
                                            // earlier entries already added and no adapter
                                            // refresh.
                                            nickname = friendData.getString("title");
                                            displayName = friendData.getString("title");
                                            gender = friendData.getString("gender");
                                            avatar = friendData.getString(
                                                    "pPict");
                                            if (friendData.has("vip")) {
                                                isVIP = friendData.getBoolean("vip");
                                            }
                                            if (friendData.has("level")) {
                                                level = friendData.getString("level");
                                            }
                                            if (friendData.has("guid")) {
                                                guid = friendData.getString("guid");
                                            }

                                            newFriendReq = new FriendModel(
                                                    username, avatar);
                                            newFriendReq.setId(id);
                                            newFriendReq.setGroupId(groupId);
                                            newFriendReq.setNickName(nickname);
                                            newFriendReq.setDisplayName(displayName);
                                            newFriendReq.setCity(city);
                                            newFriendReq.setAbout(about);
                                            // Gender becomes 1 only for "male" in any letter case.
                                            // "Male" gives 1; "female", an empty string or any
                                            // other value gives 0.
                                            newFriendReq
                                                    .setGender(gender
                                                            .equalsIgnoreCase("male") ? 1
                                                            : 0);
                                            newFriendReq.setUrl(url);
                                            newFriendReq.setIsFollowed(followed);
                                            newFriendReq.setIsFollowing(following);
                                            newFriendReq.setIsFriend(friend);
                                            newFriendReq.setIsRequestingFriend(!followed);
                                            newFriendReq.setIsVIP(isVIP);
                                            newFriendReq.setLevel(level);
                                            newFriendReq.setGuid(guid);
                                            friends.add(newFriendReq);
                                        }
                                        // When the requests tab (4) is selected,
                                        // refreshCurrentCategory rebuilds the visible rows from
                                        // the new entries. For the other tabs only
                                        // notifyDataSetChanged is called.
                                        if (currentFriendCategory == 4) {
                                            friendAdapter.refreshCurrentCategory();
                                        } else {
                                            friendAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingViewFriend.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "https://social.example/index.php?r=api/friendRequest", false, 0,
                "Load Friend Req...");
        // Unlike the three relation lists, which are GET requests without a token, this POST
        // carries the token. limit is sent as an empty string.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        params.put("limit", "");

        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.POST);
    }

    /**
     * Loads the users that the logged-in user follows. An id already in friends gets isFollowed
     * set; an unknown id is appended with isFollowed true and no other relation. Example: if the
     * followers answer came first with user 42, that entry keeps isFollowing and gains isFollowed.
     */
    private void reqFriendFollowing() {
        loadingView.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {

                                        JSONArray data = jsonObj
                                                .getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject friendData = (JSONObject) data
                                                    .get(i);

                                            String id = "", groupId = "", username = "", nickname = "", displayName = "", city = "", gender = "", about = "";
                                            String avatar = "", url = "", guid = "";
                                            boolean friend = false, isVIP = false;
                                            String level = "0";

                                            // user_id, username, title, gender and pPict are
                                            // required here. Unlike the request list, a missing
                                            // user_id or username also throws and ends the loop.
                                            id = friendData.getString("user_id");
                                            if (friendData.has("group_id")) {
                                                groupId = friendData.getString("group_id");
                                            }
                                            username = friendData.getString("username");
                                            nickname = friendData.getString("title");
                                            displayName = friendData.getString("title");
                                            gender = friendData.getString("gender");
                                            avatar = friendData.getString("pPict");
                                            if (friendData.has("vip")) {
                                                isVIP = friendData.getBoolean("vip");
                                            }
                                            if (friendData.has("level")) {
                                                level = friendData.getString("level");
                                            }
                                            if (friendData.has("guid")) {
                                                guid = friendData.getString("guid");
                                            }

                                            // friendIndex gives the position of this user id in
                                            // friends, or -1. A person present in several lists
                                            // therefore stays one entry with several flags.
                                            int index = friendAdapter.friendIndex(id);
                                            if (index != -1) {
                                                friends.get(index).setIsFollowed(true);
                                            } else {
                                                FriendModel newFriendReq = new FriendModel(
                                                        username, avatar);
                                                newFriendReq.setId(id);
                                                newFriendReq.setGroupId(groupId);
                                                newFriendReq.setNickName(nickname);
                                                newFriendReq.setDisplayName(displayName);
                                                newFriendReq.setCity(city);
                                                newFriendReq.setAbout(about);
                                                newFriendReq
                                                        .setGender(gender
                                                                .equalsIgnoreCase("male") ? 1
                                                                : 0);
                                                newFriendReq.setUrl(url);
                                                newFriendReq.setIsVIP(isVIP);
                                                newFriendReq.setIsFollowed(true);
                                                newFriendReq.setIsFollowing(false);
                                                newFriendReq.setIsFriend(friend);
                                                newFriendReq.setIsRequestingFriend(false);
                                                newFriendReq.setLevel(level);
                                                newFriendReq.setGuid(guid);
                                                friends.add(newFriendReq);
                                            }
                                        }
                                        // Category 1 is the following tab, so that tab recomputes
                                        // its rows; the other tabs only redraw.
                                        if (currentFriendCategory == 1) {
                                            friendAdapter.refreshCurrentCategory();
                                        } else {
                                            friendAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "http://social.example/index.php", false, 0,
                "Load Friend Req...");
        HashMap<String, String> params = new HashMap<String, String>();
        // The route goes in the r query parameter with an empty limit, and the user is identified
        // by id alone.
        params.put("r", "api/FollowingList");
        params.put("user_id", loggedInUser.getId());
        params.put("limit", "");

        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.GET);
    }

    /**
     * Loads the users who follow the logged-in user. An existing entry gets isFollowing; a new one
     * is appended with only isFollowing true. The flag names run crosswise: following-list entries
     * set isFollowed, and follower-list entries set isFollowing.
     */
    private void reqFriendFollower() {
        loadingView.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {

                                        JSONArray data = jsonObj.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject friendData = (JSONObject) data.get(i);

                                            String id = "", groupId = "", username = "", nickname = "", displayName = "", city = "", gender = "", about = "";
                                            String avatar = "", url = "", guid = "";
                                            boolean friend = false, isVIP = false;
                                            String level = "0";

                                            id = friendData.getString("user_id");
                                            if (friendData.has("group_id")) {
                                                groupId = friendData.getString("group_id");
                                            }
                                            username = friendData.getString("username");
                                            nickname = friendData.getString("title");
                                            displayName = friendData.getString("title");
                                            gender = friendData.getString("gender");
                                            avatar = friendData.getString("pPict");
                                            if (friendData.has("level")) {
                                                level = friendData.getString("level");
                                            }
                                            if (friendData.has("vip")) {
                                                isVIP = friendData.getBoolean("vip");
                                            }
                                            if (friendData.has("guid")) {
                                                guid = friendData.getString("guid");
                                            }

                                            int index = friendAdapter.friendIndex(id);
                                            if (index != -1) {
                                                friends.get(index).setIsFollowing(true);
                                            } else {
                                                FriendModel newFriendReq = new FriendModel(
                                                        username, avatar);
                                                newFriendReq.setId(id);
                                                newFriendReq.setGroupId(groupId);
                                                newFriendReq.setNickName(nickname);
                                                newFriendReq.setDisplayName(displayName);
                                                newFriendReq.setCity(city);
                                                newFriendReq.setAbout(about);
                                                newFriendReq.setGender(
                                                        gender.equalsIgnoreCase("male") ? 1 : 0);
                                                newFriendReq.setUrl(url);
                                                newFriendReq.setIsVIP(isVIP);
                                                newFriendReq.setIsFollowed(false);
                                                newFriendReq.setIsFollowing(true);
                                                newFriendReq.setIsFriend(friend);
                                                newFriendReq.setIsRequestingFriend(false);
                                                newFriendReq.setLevel(level);
                                                newFriendReq.setGuid(guid);
                                                friends.add(newFriendReq);
                                            }
                                        }
                                        // Category 2 is the followers tab.
                                        if (currentFriendCategory == 2) {
                                            friendAdapter.refreshCurrentCategory();
                                        } else {
                                            friendAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "http://social.example/index.php", false, 0,
                "Load Friend Req...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/FollowerList");
        params.put("user_id", loggedInUser.getId());
        params.put("limit", "");

        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.GET);
    }

    /**
     * Loads confirmed friends. An existing entry gets isFriend; a new one is appended with only
     * isFriend true. Category 3 is the friends tab, which is recomputed.
     */
    private void reqFriendFriends() {
        loadingView.setVisibility(View.VISIBLE);
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {

                                        JSONArray data = jsonObj.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject friendData = (JSONObject) data.get(i);

                                            String id = "", groupId = "", username = "", nickname = "", displayName = "", city = "", gender = "", about = "";
                                            String avatar = "", url = "", guid = "";
                                            boolean isVIP = false;
                                            String level = "0";

                                            id = friendData.getString("user_id");
                                            if (friendData.has("group_id")) {
                                                groupId = friendData.getString("group_id");
                                            }
                                            username = friendData.getString("username");
                                            nickname = friendData.getString("title");
                                            displayName = friendData.getString("title");
                                            gender = friendData.getString("gender");
                                            avatar = friendData.getString("pPict");
                                            if (friendData.has("vip")) {
                                                isVIP = friendData.getBoolean("vip");
                                            }
                                            if (friendData.has("level")) {
                                                level = friendData.getString("level");
                                            }
                                            if (friendData.has("guid")) {
                                                guid = friendData.getString("guid");
                                            }

                                            int index = friendAdapter.friendIndex(id);
                                            if (index != -1) {
                                                friends.get(index).setIsFriend(true);
                                            } else {
                                                FriendModel newFriendReq = new FriendModel(
                                                        username, avatar);
                                                newFriendReq.setId(id);
                                                newFriendReq.setGroupId(groupId);
                                                newFriendReq.setNickName(nickname);
                                                newFriendReq.setDisplayName(displayName);
                                                newFriendReq.setCity(city);
                                                newFriendReq.setAbout(about);
                                                newFriendReq.setGender(
                                                        gender.equalsIgnoreCase("male") ? 1 : 0);
                                                newFriendReq.setUrl(url);
                                                newFriendReq.setIsVIP(isVIP);
                                                newFriendReq.setIsFollowed(false);
                                                newFriendReq.setIsFollowing(false);
                                                newFriendReq.setIsFriend(true);
                                                newFriendReq.setIsRequestingFriend(false);
                                                newFriendReq.setLevel(level);
                                                newFriendReq.setGuid(guid);
                                                friends.add(newFriendReq);
                                            }
                                        }
                                        if (currentFriendCategory == 3) {
                                            friendAdapter.refreshCurrentCategory();
                                        } else {
                                            friendAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "http://social.example/index.php", false, 0,
                "Load Friend Req...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/FriendList");
        params.put("user_id", loggedInUser.getId());
        params.put("limit", "");

        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.GET);
    }

    /**
     * Fetches conversations with new entries by POST. User and target are both the logged-in user,
     * and limit and offset are empty. Each conversation is written into local storage, and the
     * inbox is then rebuilt from that storage. The list therefore shows what loadAllPrivateMessage
     * returns after the writes, not the raw answer. Success, a false status and a failure all stop
     * the pull-to-refresh spinner.
     */
    private void fetchPrivateMessage() {
        loadingViewChat.setVisibility(View.GONE);
        Connection conn = new Connection(parentActivity, new ConnectionInterface() {
            @Override
            public void callBackBegin(Object obj, int statusCode) {
            }

            @Override
            public void callBackOnConnect(Object obj, int statusCode) {
            }

            @Override
            public void callBackOnSuccess(Object obj, int statusCode) {
                final String jsonString = (String) obj;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingViewChat.setVisibility(View.GONE);
                            JSONObject jsonObj = new JSONObject(
                                    jsonString);
                            boolean success = jsonObj
                                    .getBoolean("status");
                            if (success) {
                                // A null data value means there are no new conversations. Parsing
                                // and the inbox rebuild are skipped, but the spinner is still
                                // stopped below.
                                boolean messageEmpty = jsonObj.isNull("data");
                                if (!messageEmpty) {
                                    JSONArray data = jsonObj
                                            .getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject privateMsgData = (JSONObject) data.get(i);
                                        String messageId, time, lastMessage, userId, userGuid, username, displayName,
                                                userAvatarUrl, lastChatId;
                                        boolean hasNewMessage;
                                        int newMessageNum, gender = 0;
                                        // Each item nests its details. detail_message holds the
                                        // counts and the last text, its user object holds the
                                        // chatmate, and last_entry_detail holds the id and time of
                                        // the newest entry. A missing key throws and ends the
                                        // loop, leaving earlier items stored and updateInbox not
                                        // called.
                                        JSONObject messageDetail = privateMsgData.getJSONObject("detail_message");
                                        JSONObject userDetail = messageDetail.getJSONObject("user");
                                        JSONObject lastMessageDetail = messageDetail.getJSONObject("last_entry_detail");

                                        messageId = privateMsgData.getString("message_id");
                                        time = lastMessageDetail.getString("created_at");
                                        lastChatId = lastMessageDetail.getString("id");
                                        hasNewMessage = messageDetail.getBoolean("is_new_entry");
                                        newMessageNum = messageDetail.getInt("new_entry_count");
                                        lastMessage = messageDetail.getString("last_entry");
                                        userId = userDetail.getString("id");
                                        username = userDetail.getString("username");
                                        userGuid = userDetail.getString("guid");
                                        displayName = userDetail.getString("nickname");
                                        userAvatarUrl = userDetail.getString("image_profile");
                                        // Same mapping as the friend lists: "male" in any letter
                                        // case gives 1, anything else gives 0.
                                        gender = userDetail.getString("gender").equalsIgnoreCase("male")
                                                ? 1 : 0;

                                        PrivateMessageModel newMessage = new PrivateMessageModel(messageId);
                                        newMessage.setTime(time);
                                        newMessage.setHasNewMessage(hasNewMessage);
                                        newMessage.setMessage(lastMessage);
                                        newMessage.setNewMessageId(lastChatId);
                                        newMessage.setNewMessageNum(newMessageNum);
                                        newMessage.setUserId(userId);
                                        newMessage.setUsername(username);
                                        newMessage.setUserGuid(userGuid);
                                        newMessage.setDisplayName(displayName);
                                        newMessage.setAvatarUrl(userAvatarUrl);
                                        newMessage.setGender(gender);
                                        // When insertToDB returns false, the code falls back to
                                        // updateData for the same model, so each item in the
                                        // answer ends up written one way or the other.
                                        if (!newMessage.insertToDB(parentActivity)) {
                                            newMessage.updateData(parentActivity);
                                        }
                                    }
                                    // Rebuilds the inbox only after the whole loop has parsed.
                                    updateInbox();
                                }
                                if (swipeRefreshPrivateMessage.isRefreshing()) {
                                    swipeRefreshPrivateMessage.setRefreshing(false);
                                }
                            } else {
                                jsonObj.getString("message");
                                if (swipeRefreshPrivateMessage.isRefreshing()) {
                                    swipeRefreshPrivateMessage.setRefreshing(false);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void callBackOnFinish(Object obj, int statusCode) {

            }

            @Override
            public void callBackOnFailed(Object obj, int statusCode) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingViewChat.setVisibility(View.GONE);
                        if (swipeRefreshPrivateMessage.isRefreshing()) {
                            swipeRefreshPrivateMessage.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public void showPopUpMessage(String message, String positiveButtonText, View.OnClickListener positiveListener) {
            }

        }, "https://social.example/index.php?r=api/privateMessageList",
        false, 0, "Load Private Message...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", loggedInUser.getId());
        params.put("target_id", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        params.put("is_new_entry", "true");
        params.put("limit", "");
        params.put("offset", "");
        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Rebuilds the inbox from local storage. It clears the old list, replaces the field with a
     * fresh load, and sets a new adapter, because the old adapter still holds the old list object.
     * The null check covers a call made before the list view has been found.
     */
    public void updateInbox() {
        privateMessages.clear();
        privateMessages = PrivateMessageModel.loadAllPrivateMessage(parentActivity);
        privateMessageAdapter = new PrivateMessageInboxAdapter(parentActivity, privateMessages);
        if (privateMessageLV != null) {
            privateMessageLV.setAdapter(privateMessageAdapter.asListAdapter());
        }
    }

    /**
     * Moves the highlight to the tapped tab and records its category number. The adapter is then
     * told to show that category, filtered by the current search text. The switch maps the four
     * tab ids to 1 to 4; any other view id leaves the category unchanged but still becomes the
     * highlighted tab.
     */
    private void switchFriendCategory(View v) {
        v.setSelected(true);
        if (prevFriendsTab != null) {
            prevFriendsTab.setSelected(false);
        }
        // Remembered so the next tap can clear this tab's highlight.
        prevFriendsTab = (TextView)v;
        switch (v.getId()) {
            case R.id.followingText:
                currentFriendCategory = 1;
                friendAdapter.setCategory(1, friendSearchBox.getText().toString());
                break;
            case R.id.followersText:
                currentFriendCategory = 2;
                friendAdapter.setCategory(2, friendSearchBox.getText().toString());
                break;
            case R.id.friendsText:
                currentFriendCategory = 3;
                friendAdapter.setCategory(3, friendSearchBox.getText().toString());
                break;
            case R.id.friendReqsText:
                currentFriendCategory = 4;
                friendAdapter.setCategory(4, friendSearchBox.getText().toString());
                break;
        }
        friendAdapter.notifyDataSetChanged();
    }

    /**
     * Parses the button's string tag and redraws only when the panel actually changes, so tapping
     * the current tab does nothing.
     */
    private void switchView(View v) {
        String tagString = v.getTag().toString();
        int tag = Integer.valueOf(tagString);

        if (currentViewTag != tag) {
            currentViewTag = tag;
            handleCurrentViewTag();
        }
    }

    /**
     * Selects one tab button and shows one panel for tags 1 to 3. Any other value changes nothing.
     */
    private void handleCurrentViewTag() {
        switch (currentViewTag) {
            case TIMELINE_TAG:
                timelineBtn.setSelected(true);
                friendBtn.setSelected(false);
                chatBtn.setSelected(false);
                layoutTimeline.setVisibility(View.VISIBLE);
                layoutFriend.setVisibility(View.GONE);
                layoutChat.setVisibility(View.GONE);
                break;
            case FRIEND_TAG:
                timelineBtn.setSelected(false);
                friendBtn.setSelected(true);
                chatBtn.setSelected(false);
                layoutTimeline.setVisibility(View.GONE);
                layoutFriend.setVisibility(View.VISIBLE);
                layoutChat.setVisibility(View.GONE);
                break;
            case CHAT_TAG:
                timelineBtn.setSelected(false);
                friendBtn.setSelected(false);
                chatBtn.setSelected(true);
                layoutTimeline.setVisibility(View.GONE);
                layoutFriend.setVisibility(View.GONE);
                layoutChat.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns a content Uri into a file path through the media store's DATA column, and falls back
     * to the Uri's own path when the query gives no cursor. A null Uri gives null. managedQuery
     * ties the cursor to the activity, which manages its lifecycle.
     */
    private String getPath(Uri uri) {
        String filePath = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};

            Cursor cursor = parentActivity.managedQuery(uri, projection, null,
                    null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
            } else
                filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Sends a like or unlike for one post, choosing the route from isLike. The object id is the
     * timeline id and the object model is Post. The answer's status is parsed and discarded, so
     * the flag and count already changed by onLike or onUnlike stay as set whatever the server
     * returns.
     */
    private void likeUnlike(boolean isLike, TimelineModel timeline) {
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }

                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    jsonObj.getBoolean("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }
                }, "https://social.example/index.php?r=api/" + (isLike ? "like" : "unlike"), false, 0, "Like Timeline");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(timeline.getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.POST);
    }

    /**
     * Only toggles items already in the menu: the profile action is shown and user search is
     * hidden for this screen. Nothing is inflated here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_profile).setVisible(true);
            menu.findItem(R.id.action_search_user).setVisible(false);
        }
    }

    /**
     * The profile action opens profile editing for a result. Other items fall through to the
     * default handling, whose return value is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case R.id.action_profile:
                Intent i = new Intent(getActivity(),
                        EditProfileActivity.class);
                startActivityForResult(i, EDIT_PROFILE);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Routes results by request code. A comment result replaces the post at its stored position
     * with the returned copy, whatever the result code. A picked image becomes the preview and its
     * path is stored. A profile-page result refetches all friend lists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_COMMENT) {
            // A comment result without position_ref gives -1 and changes nothing.
            int positionRef = data.getIntExtra("position_ref", -1);
            if (positionRef != -1) {
                TimelineModel timelineUpdated = (TimelineModel) data.getParcelableExtra("timeline_data");
                // position_ref is the index that onComment sent out, so this assumes timelines
                // still holds the same post at that index.
                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == SELECT_PICTURE) {
            // A cancelled pick leaves the current preview as it is.
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = data.getData();

                Bitmap imageBitmap = Helper.getBitmapFromUri(
                        getActivity(), selectedImageUri);
                // A null bitmap leaves the previous preview and path unchanged.
                if (imageBitmap != null) {
                    imageUpload.setImageBitmap(imageBitmap);
                    imageUploadLayout.setVisibility(View.VISIBLE);
                    uploadFilePath = getPath(selectedImageUri);
                }
            }
        } else if (requestCode == EDIT_PROFILE) {
        } else if (requestCode == FRIEND_ACTION) {
            // The profile page may have changed follow or friend state, so all four lists are
            // reloaded from scratch.
            fetchFriend();
        }
    }

    /**
     * Follows or unfollows the friend at position, choosing the subscribe or unsubscribe route. On
     * a true status it sets isFollowed to the new state, recomputes the current category, and
     * posts the friend's guid on the bus. A false status shows the server message, and a network
     * failure shows a toast naming the action.
     */
    private void follow(final boolean isFollowing, final int position) {
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {
                                        // The position is read again when the answer arrives. It
                                        // must still point to the same friend; a fetchFriend in
                                        // between rebuilds the list and can change what is at that
                                        // index.
                                        friends.get(position).setIsFollowed(isFollowing);
                                        friendAdapter.refreshCurrentCategory();
                                        notifyUserWithGUID(friends.get(position).getGuid());
                                    } else {
                                        String message = jsonObj
                                                .getString("message");
                                        Toast.makeText(parentActivity, message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        parentActivity,
                                        "Failed on "
                                                + (isFollowing ? "following" : "unfollowing"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "https://social.example/index.php?r=api/" + (isFollowing ? "UserSubscribe" : "UserUnSubscribe"),
                false, 0, "(Un)Follow Friend");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", loggedInUser.getId());
        // The target id is read from friends when the request is built.
        params.put("target_id", friends.get(position).getId());
        params.put("token", loggedInUser.getToken());
        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.POST);
    }

    /**
     * Opens the comment screen with the post and its index. The index comes back as position_ref
     * and drives the REQUEST_COMMENT branch of onActivityResult. Starting it through the fragment
     * sends the result to this fragment.
     */
    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(parentActivity, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        selfFragment.startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    /**
     * Updates the flag and count locally and redraws before the request is sent. likeUnlike then
     * sends a like, because isLiked is already true.
     */
    @Override
    public void onLike(int position) {
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }

    /**
     * Mirror of onLike. The flag is cleared first, so likeUnlike reads false and sends an unlike.
     */
    @Override
    public void onUnlike(int position) {
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }

    /**
     * Adapter callbacks for the follow buttons. Both go through follow(boolean, int), with
     * position indexing friends.
     */
    @Override
    public void follow(int position) {
        follow(true, position);
    }

    @Override
    public void unfollow(int position) {
        follow(false, position);
    }

    /**
     * Accepts the request of the friend at position. On success it marks the entry as a friend
     * that is no longer requesting, shows a toast, recomputes the category and posts the guid. It
     * then refetches all friend lists, which clears friends and rebuilds it from the server.
     */
    @Override
    public void acceptFriendReq(final int position) {
        Connection conn = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object value, int type) {
                        final String jsonString = (String) value;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObj = new JSONObject(
                                            jsonString);
                                    boolean success = jsonObj
                                            .getBoolean("status");
                                    if (success) {
                                        friends.get(position).setIsRequestingFriend(false);
                                        friends.get(position).setIsFriend(true);
                                        Toast.makeText(
                                                parentActivity,
                                                "accept friend req from: "
                                                        + friends.get(position).getName(),
                                                Toast.LENGTH_SHORT).show();
                                        friendAdapter.refreshCurrentCategory();
                                        notifyUserWithGUID(friends.get(position).getGuid());
                                        // Runs last because it empties friends at once. The toast
                                        // and the guid lookup above must read the entry before
                                        // that happens.
                                        fetchFriend();
                                    } else {
                                        String message = jsonObj
                                                .getString("message");
                                        Toast.makeText(parentActivity, message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                    @Override
                    public void callBackOnFinish(Object value, int type) {

                    }

                    @Override
                    public void callBackOnFailed(Object value, int type) {
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        parentActivity,
                                        "Failed on accept friend request",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object value, int type) {

                    }

                    @Override
                    public void callBackBegin(Object value, int type) {

                    }

                    @Override
                    public void showPopUpMessage(String title, String message,
                                                 View.OnClickListener oc) {

                    }
                }, "https://social.example/index.php?r=api/friendAccept", false, 0,
                "Accept Friend Req");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", loggedInUser.getId());
        params.put("target_id", friends.get(position).getId());
        params.put("token", loggedInUser.getToken());
        conn.asyncConnectRequest(params,
                RestClient.RequestMethod.POST);
    }

    /**
     * Announces on the bus the guid of a user whose relation changed. Any exception thrown while
     * posting is printed and not rethrown, so the follow or accept handler that called this still
     * finishes.
     */
    private void notifyUserWithGUID(String guid) {
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bus subscriber, active only between onResume and onPause. It calls updateInbox through
     * runOnUiThread because that method sets a new adapter on a view, and it swallows any
     * exception.
     */
    @Subscribe
    public void onEventUpdateInbox(EventUpdateInbox event) {
        try {

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInbox();
                }
            });
        } catch (Exception ex) {

        }
    }
}
