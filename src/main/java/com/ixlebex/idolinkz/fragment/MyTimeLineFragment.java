/*
 * Shows a feed screen with two lists, the latest news and the user's timeline posts, loaded
 * through a Retrofit APIService and reloaded by pull-to-refresh. A floating button opens a post
 * popup. Posting may first pick an image through an activity result, upload it as a multipart
 * request in a background task to get a guid, then send the status with that guid and reload the
 * timeline. The isSubmitStatus flag, shared by the button, submit, upload, send and fetch paths,
 * blocks a second post while one is in flight. The TimelineCallback methods receive comment, like
 * and unlike taps by list position.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.CommentActivity;
import com.ixlebex.idolinkz.Helper;
import com.ixlebex.idolinkz.NewPostPopup;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.TimelineCallback;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.LatestNewsAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.LatestNewsModel;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.latestNews;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import org.jsoup.Jsoup;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements TimelineCallback so the timeline adapter, which is handed this fragment, can report
 * taps by list position.
 */
public class MyTimeLineFragment extends BasePageFragment implements TimelineCallback {
    /**
     * Held per instance. fetchTimeline's failure callback and the session use this, not
     * getActivity().
     */
    private Activity parentActivity;
    private UserSessionManager session;
    /**
     * Request code that onActivityResult uses to tell comment-screen results apart from
     * image-picker results (SELECT_PICTURE).
     */
    private static final int REQUEST_COMMENT = 4;
    Retrofit retrofit;
    /**
     * Holds only the latest like or unlike call; each likeUnlike call overwrites it.
     */
    Call<ResponseBody> postLikeUnlike;
    private ProgressBar loadingView;
    /**
     * Set when the popup is submitted, because with an image the send happens later, after the
     * picker result and the upload.
     */
    private String messageToPost;
    /**
     * True from the start of an upload or send until a response clears it; while true, the post
     * button does nothing and submitTimeline shows a wait alert.
     */
    private boolean isSubmitStatus;
    /**
     * Empty means the post carries no image; uploadImage fills it from the server reply and
     * sendTimeline sends it, after which it is reset to empty.
     */
    private String receivedImgGuid = "";
    private static final int SELECT_PICTURE = 5;
    private Bitmap imageToUpload;
    private RecyclerView timelineLV;
    private RecyclerView recyclerview;
    /**
     * The same list objects are given to the adapters in onCreate, so code mutates them in place
     * and calls notifyDataSetChanged rather than replacing them.
     */
    private ArrayList<TimelineModel> timelines;
    private ArrayList<LatestNewsModel> latestNewsList;
    private LatestNewsAdapter latestAdapter;
    private TimelineAdapter timelineAdapter;
    private UserModel loggedInUser;
    private SwipeRefreshLayout swipeRefreshTimeline;
    private View rootView;
    private TextView tvNoLatestNews;

    public static MyTimeLineFragment newInstance() {
        return new MyTimeLineFragment();
    }

    /**
     * Lists are created here because onAttach runs before onCreate, which builds the adapters on
     * these lists.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);

        timelines = new ArrayList<>();
        latestNewsList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // The adapter gets this fragment as its TimelineCallback for onComment, onLike and
        // onUnlike.
        timelineAdapter = new TimelineAdapter(timelines, getActivity(), this);
        latestAdapter = new LatestNewsAdapter(getActivity(), latestNewsList);

        // Captured once here; fetchTimeline's failure path uses it to reach the UI thread.
        parentActivity = getActivity();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timelines, container, false);

        initialize();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(imageToUpload == null){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes results by request code. A comment result replaces the post at its index, for example
     * position_ref 3 replaces timelines[3], which keeps the list order. A picture result starts
     * the post.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_COMMENT) {
            int positionRef = data.getIntExtra("position_ref", -1); // -1 if position not found.
            if (positionRef != -1) {
                // The comment screen returns the updated post under the same extra key that
                // onComment used to send it.
                TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");
                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {

                Uri selectedImageUri = data.getData();
                // Storing the bitmap in imageToUpload makes submitTimeline take the upload path.
                // If no bitmap can be decoded, nothing is submitted.
                Bitmap imageBitmap = Helper.getBitmapFromUri(getActivity(), selectedImageUri);
                if (imageBitmap != null) {
                    imageToUpload = imageBitmap;
                    submitTimeline();
                }
            }
        }
    }

    /**
     * Must run after rootView is inflated, since every view is found in it. The user is loaded
     * before the fetches at the end, because fetchTimeline and sendTimeline read loggedInUser's id
     * and token.
     */
    private void initialize() {

        UserSessionManager pref = new UserSessionManager(getActivity());
        loggedInUser = pref.getUserAsModel();

        loadingView = (ProgressBar) rootView.findViewById(R.id.progressLoader);
        timelineLV = (RecyclerView) rootView.findViewById(R.id.timelineList);

        recyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerview.setHasFixedSize(true);
        RecyclerView.LayoutManager latestLayoutManager = new LinearLayoutManager(getActivity());
        recyclerview.setLayoutManager(latestLayoutManager);
        recyclerview.setAdapter(latestAdapter);

        // Nested scrolling is turned off for the timeline list only. The news list keeps the
        // default.
        timelineLV.setNestedScrollingEnabled(false);
        timelineLV.setHasFixedSize(true);
        RecyclerView.LayoutManager timelineLayoutManager = new LinearLayoutManager(getActivity());
        timelineLV.setLayoutManager(timelineLayoutManager);
        timelineLV.setAdapter(timelineAdapter);

        swipeRefreshTimeline = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_timeline);
        swipeRefreshTimeline.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchTimeline();
                        fetchLatestNews();
                        // The pull indicator is cleared as soon as both requests are queued, not
                        // when they return. loadingView shows progress instead.
                        swipeRefreshTimeline.setRefreshing(false);
                    }
                }
        );


        FloatingActionButton postTimeLine = (FloatingActionButton) rootView.findViewById(R.id.postTimeLine);
        postTimeLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during an upload or send is ignored, so a second popup cannot start a
                // parallel post.
                if (isSubmitStatus)
                    return;

                NewPostPopup newPostPop = new NewPostPopup(getActivity(), new NewPostPopup.NewPostCallback() {
                    @Override
                    public void onSubmit(String text, boolean withImage) {
                        hideKeyboard();

                        // Empty text shows the alert and opens no picker. The text is stored first
                        // because, on the image path, submitTimeline runs later from
                        // onActivityResult.
                        if (text.length() > 0) {
                            messageToPost = text;

                            if (withImage) {
                                // choose image first.
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The chosen image comes back in onActivityResult under
                                // SELECT_PICTURE, which decodes it and calls submitTimeline.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                            } else {
                                submitTimeline();
                            }
                        } else {
                            // required field error.
                            Helper.showSimpleAlertDialog(getActivity(), "Please write something about your post", new Helper.SimpleDialogCallback() {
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
                });
                newPostPop.show();
            }
        });

        session = new UserSessionManager(parentActivity);

        // Builds retrofit before the fetches below, since fetchLatestNews uses the existing
        // instance and does not build one.
        initializeRetrofit();

        // The news and the timeline are loaded on creation, and again by a pull-to-refresh; the
        // timeline also after a successful post.
        fetchTimeline();
        fetchLatestNews();
    }

    /**
     * Builds an OkHttp client with 60-second read and connect timeouts (1 * 60 seconds), a Gson
     * converter, and stores the Retrofit instance in the retrofit field, replacing any previous
     * one.
     */
    private void initializeRetrofit(){
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(1 * 60, TimeUnit.SECONDS)
                .connectTimeout(1 * 60, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.api.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

    }

    /**
     * Shows the loader, rebuilds Retrofit, requests the timeline with the user id passed for both
     * parameters, and on a true "status" rebuilds timelines from the "data" array.
     */
    private void fetchTimeline() {
        loadingView.setVisibility(View.VISIBLE);

        initializeRetrofit();

        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> timelineJsonResults = idolService.getFetchTimelineResponse(loggedInUser.getId(), loggedInUser.getId());
        // The SDK callback adapts Retrofit's callback. success gets the body wrapped in a Result,
        // and failure gets a TwitterException.
        timelineJsonResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // The raw body is read as text here; a read error ends in the IOException
                    // catch with the list unchanged.
                    String jsonString = result.data.string();
                    try {
                        // Cleared as soon as a body is read, before parsing. This ends the post
                        // lock after sendTimeline's success triggers this fetch.
                        isSubmitStatus = false;
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");

                        if (success) {
                            // The list is cleared and refilled, so it mirrors the server order
                            // exactly. Because the adapter shares this list, one notify after the
                            // loop redraws it all.
                            timelines.clear();
                            JSONArray data = jsonObj.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject timelineData = (JSONObject) data.get(i);

                                JSONObject userTimeline = timelineData.getJSONObject("user");

                                String username = userTimeline.getString("username");
                                String userImage = userTimeline.getString("image_profile");

                                int timelineID = timelineData.getInt("id");
                                String timelineTime = timelineData.getString("time_ago");
                                String message = timelineData.getString("message");
                                // A JSON null file name becomes "", so the model always gets a
                                // string, empty when the post has no file.
                                String fileName = timelineData.isNull("file_name") ? "" : timelineData.getString("file_name");
                                boolean isLiked = timelineData.getBoolean("is_liked");
                                int likeNum = timelineData.getInt("total_like");
                                int commentNum = timelineData.getInt("total_comment");

                                timelines.add(new TimelineModel(timelineID, username, timelineTime, message, fileName, userImage, isLiked, likeNum, commentNum));
                            }
                            timelineAdapter.notifyDataSetChanged();

                            // The loader is hidden in this branch, after the list is redrawn.
                            loadingView.setVisibility(View.GONE);
                        } else {
                            String message = jsonObj.getString("message");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Clearing the flag lets the user post again after a network failure. The loader
                // is hidden through parentActivity's UI thread.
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
     * Entry point for a post, from the popup (text only) or from onActivityResult (with image). It
     * is refused while isSubmitStatus is true.
     */
    private void submitTimeline() {
        if (isSubmitStatus) {
            // alert user to wait until process finished.
            Helper.showSimpleAlertDialog(getActivity(), "Please wait until process finished", null);
            // do nothing if submitting timeline.
            return;
        }

        if (messageToPost.length() != 0) {

            // With a picked bitmap, the upload runs first and sendTimeline is called from its
            // onPostExecute. Without one, the text is sent at once with an empty guid.
            if (imageToUpload != null) {
                uploadImage(imageToUpload);
            } else {
                sendTimeline();
            }

        } else {
            Helper.showSimpleAlertDialog(getActivity(), "Please write something about your post", new Helper.SimpleDialogCallback() {
                @Override
                public void onOkButtonClicked() {

                }
            });
        }
    }

    /**
     * Sets the flag before the task starts, so further taps are blocked during compression and
     * upload. The task encodes the bitmap, posts it as a multipart part, and reads the JSON reply
     * into receivedImgGuid or errorMessage.
     */
    private void uploadImage(final Bitmap image) {
        isSubmitStatus = true;
        if (image != null) {

            new AsyncTask<Void, Void, Void>() {

                // An empty string after doInBackground means the upload worked. onPostExecute
                // decides by its length.
                protected String errorMessage;

                protected void onPreExecute() {
                    // start loading
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        errorMessage = "";

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so Android ignores the 75 quality hint for this format.
                        image.compress(Bitmap.CompressFormat.PNG, 75, bos);
                        byte[] data = bos.toByteArray();
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost postRequest = new HttpPost("https://beta.api.example/index.php?r=api/UploadFilePost");
                        ByteArrayBody byteData = new ByteArrayBody(data, "image/png", "imgUpload.jpg");

                        MultipartEntity reqEntity = new MultipartEntity();
                        reqEntity.addPart("files[]", byteData);
                        postRequest.setEntity(reqEntity);
                        HttpResponse response = httpClient
                                .execute(postRequest);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        String sResponse;
                        StringBuilder responseBuilder = new StringBuilder();

                        // Lines are joined without separators, which is enough for parsing the
                        // JSON body.
                        while ((sResponse = reader.readLine()) != null) {
                            responseBuilder = responseBuilder.append(sResponse);
                        }

                        int responseCode = response.getStatusLine().getStatusCode();

                        // Only HTTP 200 replies are parsed. Any other status gives the generic
                        // error message.
                        if (responseCode == 200) {
                            // parse string to json
                            JSONObject jsonObj = new JSONObject(responseBuilder.toString());
                            boolean success = jsonObj.getBoolean("success");
                            // When success is false, an error message is set, so onPostExecute
                            // stops the submission.
                            if (success) {
                                JSONArray files = jsonObj.getJSONArray("files");
                                // Only the first entry of "files" is checked, matching the single
                                // part sent above.
                                JSONObject fileData = files.getJSONObject(0);
                                boolean error = fileData.getBoolean("error");
                                if (error) {
                                    JSONObject errors = fileData.getJSONObject("errors");
                                    JSONArray errorsData = errors.getJSONArray("filename");

                                    // The first message under "errors.filename" is shown to the
                                    // user as is.
                                    errorMessage = (String) errorsData.get(0);
                                } else {
                                    // The server's guid for the stored file links the upload to
                                    // the status that sendTimeline posts next.
                                    receivedImgGuid = fileData.getString("guid");

                                }
                            } else {
                                errorMessage = "Error uploading image";
                            }
                        } else {
                            // show error timeline upload image
                            errorMessage = "Error uploading image";
                        }
                    } catch (Exception e) {
                        // Any exception, including a JSON parse error or a missing key, becomes
                        // the generic message, so onPostExecute always sees a non-null string.
                        e.printStackTrace();
                        errorMessage = "Error uploading image";
                    }

                    return null;
                }

                // Runs on the UI thread. On error it clears the flag and the bitmap but keeps
                // messageToPost, and shows the message. On success it chains to sendTimeline,
                // which keeps the flag set.
                protected void onPostExecute(Void result) {
                    // hide loading
                    loadingView.setVisibility(View.GONE);

                    if (errorMessage.length() > 0) {
                        isSubmitStatus = false;
                        imageToUpload = null;

                        Helper.showSimpleAlertDialog(getActivity(), errorMessage, new Helper.SimpleDialogCallback() {
                            @Override
                            public void onOkButtonClicked() {

                            }
                        });
                    } else {
                        sendTimeline();
                    }
                }

            }.execute();
        }
    }

    /**
     * Uses the existing retrofit instance, so initializeRetrofit must have run. On a true status
     * it rebuilds latestNewsList from the typed response.
     */
    private void fetchLatestNews(){
        loadingView.setVisibility(View.VISIBLE);

        APIService latestService = retrofit.create(APIService.class);

        Call<latestNews> latestNewsService = latestService.getLatestNews();

        latestNewsService.enqueue(new Callback<latestNews>() {
            @Override
            public void success(Result<latestNews> result) {
                loadingView.setVisibility(View.GONE);
                boolean success = result.data.getStatus();

                if (success){
                    latestNewsList.clear();

                    for (int i = 0; i < result.data.getData().size(); i++) {
                        String news_id = result.data.getData().get(i).getNewsId();
                        String title = result.data.getData().get(i).getTitle();
                        String intro_content = result.data.getData().get(i).getIntroContent();
                        // Jsoup parses the HTML content and text() keeps only its visible text, so
                        // tags never reach the list.
                        String content = Jsoup.parse(result.data.getData().get(i).getContent()).text();
                        String is_hot = result.data.getData().get(i).getIsHot();
                        String created_at = result.data.getData().get(i).getCreatedAt();
                        String created_by = result.data.getData().get(i).getCreatedBy();

                        LatestNewsModel latestNewsModel = new LatestNewsModel(news_id, title, intro_content, content, is_hot, created_at, created_by);
                        latestNewsList.add(latestNewsModel);
                    }

                    latestAdapter.notifyDataSetChanged();

                    // With a successful but empty result, the news list is hidden.
                    if (latestNewsList.size() <= 0){
                        recyclerview.setVisibility(View.GONE);

                    }
                }

            }

            @Override
            public void failure(TwitterException exception) {

            }
        });
    }

    /**
     * Posts the user id, message, image guid (empty when there is no image) and token. It sets the
     * flag itself because the text-only path reaches here without uploadImage.
     */
    private void sendTimeline() {
        isSubmitStatus = true;
        loadingView.setVisibility(View.VISIBLE);

        APIService idolService = retrofit.create(APIService.class);

        Call<ResponseBody> postStatusResults = idolService.postStatusTimeline(loggedInUser.getId(), messageToPost,receivedImgGuid, loggedInUser.getToken());
        postStatusResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    String jsonString = result.data.string();
                    loadingView.setVisibility(View.GONE);

                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");

                        // The inputs are reset and the timeline is reloaded. The flag stays true
                        // until that fetch's response clears it, so no post can start in between.
                        if (success) {
                            // empty all inputted data
                            messageToPost = "";
                            receivedImgGuid = "";
                            imageToUpload = null;

                            // refresh timeline list
                            fetchTimeline();
                        } else {
                            // empty all inputted data
                            messageToPost = "";
                            receivedImgGuid = "";
                            imageToUpload = null;

                            isSubmitStatus = false;

                            String message = jsonObj.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // On failure the flag is cleared but the message, guid and bitmap are kept. The
                // toast is guarded because the fragment may no longer have an activity.
                isSubmitStatus = false;

                try {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Error on posting", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard for the focused view, if any. Exceptions, such as when no activity
     * is attached, are printed and ignored.
     */
    private void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the post and its index to the comment screen. The index comes back as position_ref so
     * onActivityResult can replace the right element.
     */
    public void onComment(int position) {
        Intent commentPage = new Intent(getActivity(), CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    /**
     * The model and the view are updated before the server call, so isLiked() is already true and
     * likeUnlike picks postLike.
     */
    public void onLike(int position) {
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }

    /**
     * Same as onLike in reverse: the count drops and isLiked() becomes false, so likeUnlike picks
     * postUnlike.
     */
    public void onUnlike(int position) {
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        likeUnlike(timelines.get(position).isLiked(), timelines.get(position));
    }

    /**
     * Chooses the like or unlike endpoint from isLike and sends the post id as a string, the user
     * id, the type "Post" and the token. A failure does not roll back the change already made.
     */
    private void likeUnlike(boolean isLike, TimelineModel timeline) {

        APIService idolService = retrofit.create(APIService.class);

        if (isLike) {
            postLikeUnlike = idolService.postLike(String.valueOf(timeline.getID()), loggedInUser.getId(),"Post", loggedInUser.getToken());
        } else {
            postLikeUnlike = idolService.postUnlike(String.valueOf(timeline.getID()), loggedInUser.getId(),"Post", loggedInUser.getToken());
        }

        postLikeUnlike.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {

                try {
                    String jsonString = result.data.string();

                    JSONObject jsonObj = new JSONObject(jsonString);
                    boolean success = jsonObj.getBoolean("status");


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives BasePageFragment the feed string resource as this page's title.
     */
    @Override
    protected int getTitle() {
        return R.string.feed;
    }
}
