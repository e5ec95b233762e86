/*
 * Shows the signed-in user's profile header and a timeline holding only that user's posts, and
 * lets the user post, like, unlike and comment. onCreate binds the views and listeners, and the
 * header is then filled from the session. onResume reloads the timeline through a Retrofit call. A
 * new post goes through submitTimeline: with a picture it goes to uploadImage, which uploads the
 * picture and then calls sendTimeline with the returned guid; without one it goes straight to
 * sendTimeline, which reloads the timeline on success. Several of these steps share the
 * isSubmitStatus flag, the pending message and the image fields, and they run on background and UI
 * threads.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.twitter.sdk.android.core.TwitterException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

/**
 * Also acts as the TimelineCallback for the adapter, so taps on a row's comment, like and unlike
 * controls arrive in onComment, onLike and onUnlike with that row's index into timelines.
 */
public class ActivityProfile extends AppCompatActivity implements TimelineCallback {
    private TimelineAdapter timelineAdapter;
    private ArrayList<TimelineModel> timelines;
    private View mFab;
    private View btn_followe;
    private TextView userDisplayName;
    private TextView userNickname;
    private TextView level;
    private TextView gold;
    private ImageView cover;
    private CircleImageView avatar;
    private LinearLayout friendButton;
    private LinearLayout followerButton;
    private LinearLayout followingButton;
    private static final int PERCENTAGE_TO_SHOW_IMAGE = 70;
    private int mMaxScrollSize;
    private boolean mIsImageHidden;
    private UserSessionManager session;
    Retrofit retrofit;
    private static final int REQUEST_COMMENT = 4;
    private static final int SELECT_PICTURE = 5;
    /**
     * Guid of the last uploaded picture. It stays empty until uploadImage succeeds and is sent as
     * fileList by sendTimeline, so a text-only post sends an empty fileList. A post's success or
     * failure reply resets it to empty.
     */
    private String receivedImgGuid = "";
    private UserModel loggedInUser;
    /**
     * Picture chosen for the pending post. onResume skips the timeline reload while this is set,
     * so the reload does not race the upload. A failed upload or any reply to the post clears it.
     */
    private Bitmap imageToUpload;
    /**
     * Text of the pending post. Only onSubmit sets it, and only with a non-empty message, before
     * submitTimeline can run.
     */
    private String messageToPost;
    /**
     * True while an upload or post is in flight, so a second post cannot start. Failure paths
     * clear it, as does a post reply that is not a success. On a successful post it stays set
     * until the next timeline load clears it.
     */
    private boolean isSubmitStatus;
    /**
     * Handles to pending requests, kept so onDestroy can cancel them; each new request of the same
     * kind replaces the handle.
     */
    private Connection timeLineConnection;
    private Connection postConnection;
    private Connection likeUnlikeConnection;
    private RecyclerView timelineLV;
    private SwipeRefreshLayout swipeRefreshTimeline;
    private ProgressBar loadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The adapter keeps this same list, so later loads clear and refill it in place and then
        // notify the adapter rather than building a new list.
        timelines = new ArrayList<TimelineModel>();
        timelineAdapter = new TimelineAdapter(timelines, this);

        mFab = findViewById(R.id.flexible_example_fab);
        btn_followe=findViewById(R.id.btn_follow);
        userDisplayName = (TextView) findViewById(R.id.nama_user);
        userNickname = (TextView) findViewById(R.id.textView2);
        level = (TextView) findViewById(R.id.lvl);
        gold = (TextView) findViewById(R.id.point);
        cover = (ImageView) findViewById(R.id.coverImage);
        avatar = (CircleImageView) findViewById(R.id.flexible_example_fab);

        friendButton = (LinearLayout)findViewById(R.id.friendButton);
        followerButton = (LinearLayout)findViewById(R.id.followerButton);
        followingButton = (LinearLayout)findViewById(R.id.followingButton);

        final FloatingActionButton postTimeLine=(FloatingActionButton)findViewById(R.id.postTimeLine);
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
                startActivity(intent);
            }
        });

        followerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FollowerActivity.class);
                startActivity(intent);
            }
        });

        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FollowingActivity.class);
                startActivity(intent);
            }
        });
        session = new UserSessionManager(this);
        final ImageView btn_follow=(ImageView)findViewById(R.id.btn_follow);
        // the view tag holds the current follow state and is toggled on each click
        btn_follow.setTag(1);
        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               int status=(Integer)v.getTag();
                if (status==1){
                    btn_follow.setImageResource(R.drawable.ic_follow);
                    v.setTag(0);
                } else {
                    btn_follow.setImageResource(R.drawable.ic_unfollow);
                    v.setTag(1);
                }

            }
        });
        // The button does nothing while a submission is in flight, so the popup cannot open over a
        // pending upload or post.
        postTimeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSubmitStatus) {
                    new NewPostPopup(ActivityProfile.this, new NewPostPopup.NewPostCallback() {
                        @Override
                        public void onSubmit(String message, boolean isWithImage) {
                            hideKeyboard();
                            // An empty message shows an alert and stores nothing, so messageToPost
                            // keeps its previous value.
                            if (message.length() > 0) {
                                messageToPost = message;
                                // With a picture, the post is sent later from onActivityResult
                                // once the picker returns; without one it is sent now.
                                if (isWithImage) {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                                } else {
                                    submitTimeline();
                                }
                            } else {
                                Helper.showSimpleAlertDialog(getApplicationContext(), "Please write something about your post", new Helper.SimpleDialogCallback() {
                                    @Override
                                    public void onOkButtonClicked() {

                                    }
                                });
                            }
                        }
                        @Override
                        public void onDismiss() {
                            hideKeyboard();
                        }
                    }).show();
                }
            }
        });

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        // The spinner is turned off as soon as the request is queued rather than when it
        // completes; the progress bar shows the load itself.
        swipeRefreshTimeline.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimeline();
                swipeRefreshTimeline.setRefreshing(false);
            }
        });

        // The signed-in user supplies the ids and token for every request and the username used to
        // pick which posts to show.
        loggedInUser = new UserSessionManager(this).getUserAsModel();
        loadingView = (ProgressBar) findViewById(R.id.progressLoader);
        timelineLV = (RecyclerView) findViewById(R.id.timelineList);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip re-measuring itself when rows change.
        timelineLV.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this);
        timelineLV.setLayoutManager(layoutManager2);
        timelineLV.setAdapter(timelineAdapter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        // Fills the header from the session and builds the Retrofit client; the first timeline
        // load comes from onResume, which runs after onCreate.
        initialize();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After the picker returns with an image, onActivityResult has already set imageToUpload
        // before onResume runs. The reload is therefore skipped until the post finishes, and the
        // post then reloads the timeline itself.
        if (imageToUpload == null) {
            fetchTimeline();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content URI proceeds. A cancelled pick leaves the stored
        // message in place and sends nothing.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The bitmap is decoded here on the UI thread. If decoding throws, nothing is
                // posted and imageToUpload stays null.
                imageToUpload = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                submitTimeline();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each connection is cleared, cancelled and nulled in its own try, so an exception on one
        // does not stop the others from being cancelled.
        if (timeLineConnection != null) {
            try {
                timeLineConnection.setTarget(null);
                timeLineConnection.cancel(true);
                timeLineConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (postConnection != null) {
            try {
                postConnection.setTarget(null);
                postConnection.cancel(true);
                postConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (likeUnlikeConnection != null) {
            try {
                likeUnlikeConnection.setTarget(null);
                likeUnlikeConnection.cancel(true);
                likeUnlikeConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The popup's text field can leave the soft keyboard open after submit or dismiss. Nothing
     * happens if no view has focus.
     */
    private void hideKeyboard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitTimeline() {
        // Entry point for a post once the message, and optionally the picture, is known. A second
        // call while one is in flight only shows a wait alert.
        if (!isSubmitStatus) {
            if (messageToPost.length() != 0) {
                // A picture is uploaded first because the post request needs the guid the upload
                // returns.
                if (imageToUpload != null) {
                    uploadImage(imageToUpload);
                } else {
                    sendTimeline();
                }
            } else {
                Helper.showSimpleAlertDialog(getApplicationContext(), "Please write something about your post", new Helper.SimpleDialogCallback() {
                    @Override
                    public void onOkButtonClicked() {

                    }
                });
            }
        } else {
            Helper.showSimpleAlertDialog(getApplicationContext(), "Please wait until process finished", null);
        }
    }

    /**
     * Sets isSubmitStatus before starting, so the busy flag covers the upload and the post that
     * follows it. The network work runs in doInBackground. onPostExecute then either reports the
     * error or calls sendTimeline. A null image sets the flag but starts no task.
     */
    private void uploadImage(final Bitmap image) {
        isSubmitStatus = true;
        if (image != null) {
            AsyncTask<Void, Void, Void> upload = new AsyncTask<Void, Void, Void>() {
                // Carries the result from the background thread to onPostExecute: empty means
                // success and any text is the message to show.
                protected String errorMessage;
                @Override
                protected void onPreExecute() {
                    loadingView.setVisibility(View.VISIBLE);
                }
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        errorMessage = "";
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The quality argument has no effect for PNG, which is lossless, so the
                        // full bitmap is encoded.
                        image.compress(Bitmap.CompressFormat.PNG, 75, bos);
                        byte[] data = bos.toByteArray();
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost postRequest = new HttpPost(
                                "http://beta.timeline-host.example/index.php?r=api/UploadFilePost");
                        // The picture is sent as the single multipart part files[] with PNG
                        // content type.
                        ByteArrayBody byteData = new ByteArrayBody(data, "image/png", "imgUpload.jpg");
                        MultipartEntity reqEntity = new MultipartEntity();
                        reqEntity.addPart("files[]", byteData);
                        postRequest.setEntity(reqEntity);
                        HttpResponse response = httpClient.execute(postRequest);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                response.getEntity().getContent(), "UTF-8"));
                        String sResponse;
                        StringBuilder s = new StringBuilder();
                        // The reply is read as UTF-8 and its lines are joined without separators
                        // before JSON parsing.
                        while ((sResponse = reader.readLine()) != null) {
                            s = s.append(sResponse);
                        }
                        // Every failure path sets errorMessage: a non-200 status, success false,
                        // or any thrown exception including bad JSON. Only the first entry of
                        // files is read. When its error flag is set, the first filename error
                        // becomes the message; otherwise its guid is stored. For example, a reply
                        // with success true and files[0] holding error false and a guid ends with
                        // receivedImgGuid set to that guid and errorMessage empty.
                        int responseCode = response.getStatusLine().getStatusCode();
                        if (responseCode == 200) {
                            JSONObject jsonObj = new JSONObject(s.toString());
                            boolean success = jsonObj.getBoolean("success");
                            if (success) {
                                JSONArray files = jsonObj.getJSONArray("files");
                                JSONObject fileData = files.getJSONObject(0);
                                boolean error = fileData.getBoolean("error");
                                if (error) {
                                    JSONObject errors = fileData.getJSONObject("errors");
                                    JSONArray errorsData = errors.getJSONArray("filename");
                                    errorMessage = (String) errorsData.get(0);
                                } else {
                                    receivedImgGuid = fileData.getString("guid");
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

                @Override
                protected void onPostExecute(Void aVoid) {
                    loadingView.setVisibility(View.GONE);
                    // On failure the busy flag and image are cleared so the user can try again,
                    // but messageToPost is kept.
                    if (errorMessage.length() > 0) {
                        isSubmitStatus = false;
                        imageToUpload = null;
                        Helper.showSimpleAlertDialog(getApplicationContext(), errorMessage, new Helper.SimpleDialogCallback() {
                            @Override
                            public void onOkButtonClicked() {
                            }
                        });
                    } else {
                        // The post itself is sent here on the UI thread, so sendTimeline sees
                        // receivedImgGuid already set by doInBackground.
                        sendTimeline();
                    }
                }
            };
            upload.execute();
        }
    }

    /**
     * Loads the wall through the shared Connection class with a GET carrying r as api/StreamWall.
     * The user and visitor ids are both the signed-in user. It then keeps only entries whose
     * author username matches the signed-in user.
     */
    private void fetchTimelineOld() {
        loadingView.setVisibility(View.VISIBLE);
        timeLineConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int id) {
                try {
                    final String jsonString = (String) o;
                    if (this != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    isSubmitStatus = false;
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {
                                        // The list is cleared only once the reply reports success,
                                        // so a failed reply leaves the old rows on screen.
                                        timelines.clear();
                                        JSONArray data = jsonObj.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject timelineData = (JSONObject) data.get(i);
                                            JSONObject userTimeline = timelineData.getJSONObject("user");
                                            String username = userTimeline.getString("username");
                                            if (username.equals(loggedInUser.getUsername())){
                                            String userImage = userTimeline.getString("image_profile");
                                            int timelineID = timelineData.getInt("id");
                                            String timelineTime = timelineData.getString("time_ago");
                                            String message = timelineData.getString("message");
                                            // A null file_name becomes an empty string, which
                                            // marks a post without a picture.
                                            String s = (timelineData.isNull("file_name")) ? "" : timelineData.getString("file_name");
                                            boolean isLiked = timelineData.getBoolean("is_liked");
                                            int likeNum = timelineData.getInt("total_like");
                                            int commentNum = timelineData.getInt("total_comment");
                                            timelines.add(new TimelineModel(timelineID, username, timelineTime, message, s, userImage, isLiked, likeNum, commentNum));
                                        }
                                        }
                                        timelineAdapter.notifyDataSetChanged();
                                    } else {
                                        String message = jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnConnect(Object value, int id) {

            }

            @Override
            public void callBackOnFinish(Object o, int id) {

            }

            @Override
            public void callBackBegin(Object o, int id) {

            }

            // On failure the busy flag is cleared and the spinner hidden; the list is left as it
            // was.
            @Override
            public void callBackOnFailed(Object o, int id) {
                isSubmitStatus = false;
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
        }, "http://beta.timeline-host.example/index.php", false, 0, "Load Timeline...");
        HashMap<String, String> params = new HashMap<>();
        params.put("r", "api/StreamWall");
        params.put("user_id", loggedInUser.getId());
        params.put("visitor_id", loggedInUser.getId());
        timeLineConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Builds a Retrofit client with 60-second connect and read timeouts and a Gson converter.
     * fetchTimeline calls it again on every load, so each load uses a freshly built client.
     */
    private void initializeRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl("http://beta.timeline-host.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Asks the API for the profile user's wall, seen by the signed-in user. The raw body is read
     * on the callback thread, and the list is rebuilt on the UI thread. Both success and failure
     * clear isSubmitStatus, which is how a successful post finally releases the flag.
     */
    private void fetchTimeline() {
        initializeRetrofit();
        APIService timelineService = retrofit.create(APIService.class);
        // The first id is the profile owner from getProfileUserId and the second is the viewer,
        // which is always the signed-in user.
        Call<ResponseBody> timelineResults = timelineService.getFetchTimelineResponse(getProfileUserId(), loggedInUser.getId());
        Log.d("dati: ", timelineResults.request().url().toString());
        timelineResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(final com.twitter.sdk.android.core.Result<ResponseBody> result) {
                final String jsonString;
                try {
                    // string() reads the whole body; it sits in the outer try, so a read failure
                    // only prints the stack trace and leaves the spinner and flag unchanged.
                    jsonString = result.data.string();

                    if (this != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingView.setVisibility(View.GONE);
                                    isSubmitStatus = false;
                                    JSONObject jsonObj = new JSONObject(jsonString);
                                    boolean success = jsonObj.getBoolean("status");
                                    if (success) {
                                        // The list is refilled in place only when status is true;
                                        // a false status leaves the previous rows shown.
                                        timelines.clear();
                                        JSONArray data = jsonObj.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject timelineData = (JSONObject) data.get(i);
                                            JSONObject userTimeline = timelineData.getJSONObject("user");
                                            String username = userTimeline.getString("username");
                                            // Entries from other authors are dropped, so the list
                                            // keeps just posts whose username passes
                                            // isProfilePost, in reply order.
                                            if (isProfilePost(username)) {
                                                String userImage = userTimeline.getString("image_profile");
                                                int timelineID = timelineData.getInt("id");
                                                String timelineTime = timelineData.getString("time_ago");
                                                String message = timelineData.getString("message");
                                                // A null file_name becomes an empty string, which
                                                // marks an entry without a picture for
                                                // TimelineModel.
                                                String s = (timelineData.isNull("file_name")) ? "" : timelineData.getString("file_name");
                                                boolean isLiked = timelineData.getBoolean("is_liked");
                                                int likeNum = timelineData.getInt("total_like");
                                                int commentNum = timelineData.getInt("total_comment");
                                                timelines.add(new TimelineModel(timelineID, username, timelineTime, message, s, userImage, isLiked, likeNum, commentNum));
                                            }
                                        }
                                        timelineAdapter.notifyDataSetChanged();
                                    } else {
                                        String message = jsonObj.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Clears the busy flag even after a failed load, so posting can start again.
                isSubmitStatus = false;
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                exception.printStackTrace();
            }
        });
    }

    /**
     * POSTs the message, picture guid and token. On success it clears the pending post and reloads
     * the timeline, which then clears isSubmitStatus. On a failure status it clears the pending
     * post and the flag and shows the server's message.
     */
    private void sendTimeline() {
        isSubmitStatus = true;
        loadingView.setVisibility(View.VISIBLE);
        postConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int id) {
                try {
                    final String jsonString = (String) o;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingView.setVisibility(View.GONE);
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                // The flag is deliberately left set here and is released by
                                // fetchTimeline's callbacks, so no new post can start before the
                                // refreshed list arrives.
                                if (success) {
                                    messageToPost = "";
                                    receivedImgGuid = "";
                                    imageToUpload = null;
                                    fetchTimeline();
                                } else {
                                    messageToPost = "";
                                    receivedImgGuid = "";
                                    imageToUpload = null;
                                    isSubmitStatus = false;
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A reply that is not valid JSON clears only the flag; the
                                // message, guid and image stay as they were.
                                e.printStackTrace();
                                isSubmitStatus = false;
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnConnect(Object value, int id) {

            }

            @Override
            public void callBackOnFinish(Object o, int id) {

            }

            @Override
            public void callBackBegin(Object o, int id) {

            }

            // A network failure clears the flag and shows a toast but keeps messageToPost,
            // receivedImgGuid and imageToUpload.
            @Override
            public void callBackOnFailed(Object o, int id) {
                isSubmitStatus = false;
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Error on posting", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
        }, "https://beta.timeline-host.example/index.php?r=api/post", false, 0, "Post new Timeline...");
        // fileList carries the guid from uploadImage, or an empty string for a text-only post.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", loggedInUser.getId());
        params.put("message", messageToPost);
        params.put("fileList", receivedImgGuid);
        params.put("token", loggedInUser.getToken());
        postConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Each header value is read through a fresh getUserAsModel call on the session. The Retrofit
     * client is built here as well, before the first fetchTimeline from onResume.
     */
    protected void initialize(){
        userDisplayName.setText(session.getUserAsModel().getDisplayName());
        userNickname.setText(session.getUserAsModel().getNickname());
        level.setText(session.getUserAsModel().getLevel());
        gold.setText(session.getUserAsModel().getPoint());
        Glide.with(this).load(session.getUserAsModel().getImageUrl())
                .into(avatar);
        Helper.loadImageFromUrl(cover, session.getUserAsModel().getCoverUrl());
        initializeRetrofit();
    }


    /**
     * The user whose posts are listed: the signed-in user here.
     */
    protected String getProfileUserId() {
        return loggedInUser.getId();
    }

    /**
     * The filter fetchTimeline uses to decide which entries belong on this profile; it matches the
     * username exactly, case included. Like getProfileUserId, it is protected, so a subclass can
     * override it.
     */
    protected boolean isProfilePost(String username) {
        return username.equals(loggedInUser.getUsername());
    }

    /**
     * Opens the profile with the given Context; no extras are passed because the profile shown
     * comes from the session.
     */
    public static void start(Context c){
        c.startActivity(new Intent(c, ActivityProfile.class));
    }
    @Override
    public void onComment(int position) {
        // The row's TimelineModel and its index go to CommentActivity, started with
        // REQUEST_COMMENT.
        Intent commentPage = new Intent(this, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    @Override
    public void onLike(int position) {
        // The row is updated before the request is sent, so the heart and count change at once.
        // The like request then reads the updated isLiked, which is true here, so it is sent to
        // the like endpoint.
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }

    @Override
    public void onUnlike(int position) {
        // Mirrors onLike: the row flips to unliked and its count drops before the request. isLiked
        // is false here, so the unlike endpoint is called.
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }


    /**
     * Sends a like or unlike for one post. The endpoint path ends in like when isLike is true and
     * unlike otherwise. The post id goes as oid with omodel Post, along with the user id and
     * token. The reply is parsed only to read its status, and neither the reply nor a failure
     * changes the list.
     */
    private void likeUnlike(boolean isLike, TimelineModel timeline) {
        likeUnlikeConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int id) {
                try {
                    final String jsonString = (String) o;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                jsonObj.getBoolean("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callBackOnConnect(Object value, int id) {

            }

            @Override
            public void callBackOnFinish(Object o, int id) {

            }

            @Override
            public void callBackBegin(Object o, int id) {

            }

            @Override
            public void callBackOnFailed(Object o, int id) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
        }, "https://beta.timeline-host.example/index.php?r=api/" + (isLike ? "like" : "unlike"), false, 0, "Like Timeline");
        // A new request replaces likeUnlikeConnection, so onDestroy cancels only the latest like
        // or unlike.
        HashMap<String, String> params = new HashMap<>();
        params.put("oid", String.valueOf(timeline.getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        likeUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

}
