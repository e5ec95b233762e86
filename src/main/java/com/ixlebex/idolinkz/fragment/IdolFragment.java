/*
 * Shows a home screen with a banner carousel on top and a list of live entries below it, both
 * loaded from a backend through Retrofit. A load starts when the view is created and again on each
 * swipe-to-refresh. Each load requests the banner on its own and runs three list requests in a
 * fixed chain: idols, then programs, then live fans. Each step appends to one shared list that
 * backs the adapter. A generation counter is bumped per load, so callbacks from an earlier chain
 * return without touching the list. If the chain ends with nothing live, it runs once more in a
 * fallback mode that fills up to five entries whatever their live status.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.ixlebex.idolinkz.InAppBrowserActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.IdolAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.IdolList;
import com.ixlebex.idolinkz.model.IdolModel;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as the carousel's slider-click and page-change listener. The banner sliders built in
 * fetchHomeBannerNew each get their own click listener.
 */
public class IdolFragment extends BasePageFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {
    /**
     * Banner carousel. Every successful banner response empties it and refills it, and onStop
     * halts its auto-cycling.
     */
    private SliderLayout mDemoSlider;
    /**
     * The same instance is handed to IdolAdapter, so the fetch methods change it in place and then
     * notify the adapter. Assigning a new list here would leave the adapter showing the old one.
     */
    public ArrayList<IdolModel> idolList;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipe_refresh_layout_home;
    /**
     * Captured in onCreateView and used for toasts and runOnUiThread in the network callbacks.
     */
    private Activity parentActivity;
    /**
     * lvData is hidden at the start of every load and shown on the first successful list response.
     * lvProgress is shared by all four requests, so any request that finishes or fails hides it.
     */
    private LinearLayout lvData, lvProgress;
    TextView tvNoIdol, tvNoFans;
    private IdolAdapter idolAdapter;
    /**
     * Counts fallback entries across all three chained requests and is reset only in
     * fetchLiveIdolNew. The program and fans steps therefore fill only the slots the idol step
     * left below five.
     */
    int liveNum = 0;
    // Bumped on every refresh; callbacks from an older chain are ignored.
    private int loadGeneration;
    HashMap<String, String> file_maps;
    /**
     * Rebuilt on every initialize call and read by each fetch method to create its APIService.
     */
    Retrofit retrofit;

    public IdolFragment() {

    }

    @Override
    public int getTitle() {
        return R.string.app_name;
    }

    public static IdolFragment newInstance() {
        IdolFragment fragment = new IdolFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter must be attached before initialize runs, because fetchLiveIdolNew calls
        // idolAdapter.notifyDataSetChanged synchronously.
        View view = inflater.inflate(R.layout.fragment_idol, container, false);

        parentActivity = getActivity();
        mDemoSlider = (SliderLayout) view.findViewById(R.id.slider);
        lvData = (LinearLayout) view.findViewById(R.id.lvData);
        lvProgress = (LinearLayout) view.findViewById(R.id.progress);
        tvNoIdol = (TextView) view.findViewById(R.id.tvNoIdol);

        swipe_refresh_layout_home = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_timeline);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // Hides the carousel's page dots.
        mDemoSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

        idolList = new ArrayList<IdolModel>();

        file_maps = new HashMap<String, String>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        idolAdapter = new IdolAdapter(parentActivity, idolList);
        recyclerView.setAdapter(idolAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        // Pull-to-refresh reruns the whole load. The spinner is stopped only where the list chain
        // ends, fails, or returns status false; the banner request never stops it.
        swipe_refresh_layout_home.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initialize();
            }
        });

        initialize();

        return view;
    }

    /**
     * Order matters. The generation is bumped before any request captures it, so the new chain's
     * callbacks match and the old chain's do not. Retrofit must be built before either fetch
     * method calls create on it.
     */
    private void initialize() {
        lvData.setVisibility(View.GONE);
        loadGeneration++;
        initializeRetrofit();
        fetchHomeBannerNew();
        fetchLiveIdolNew(0);
    }

    /**
     * Not tied to loadGeneration. Each successful response clears and rebuilds the sliders, so
     * whichever banner response arrives last decides what is shown. It expects a boolean "status"
     * plus either a "data" array or a "message" string.
     */
    private void fetchHomeBannerNew() {
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> homeBannerResults = idolService.getHomeBanner();
        homeBannerResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {

                try {
                    // Reading the body can throw IOException. That is caught at the end of the
                    // method and only printed, so the banner stays as it was.
                    final String jsonString = result.data.string();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            JSONObject jsonObj;
                            jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                JSONArray data = jsonObj.getJSONArray("data");
                                // Clears the old sliders first so a refresh does not stack
                                // duplicate banners.
                                mDemoSlider.removeAllSliders();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject idolData = (JSONObject) data.get(i);

                                    String banner_id = idolData.getString("banner_id");
                                    // Declared final because the anonymous click listener below
                                    // captures them, so every slider keeps its own ads_url.
                                    final String img_url = idolData.getString("img_url");
                                    final String ads_url = idolData.getString("ads_url");

                                    TextSliderView textSliderView = new TextSliderView(getActivity());
                                    textSliderView
                                            .image(img_url)
                                            .setScaleType(BaseSliderView.ScaleType.Fit);

                                    // Stores the image URL under "extra", which is the key the
                                    // fragment-level onSliderClick reads back.
                                    textSliderView.bundle(new Bundle());
                                    textSliderView.getBundle().putString("extra", img_url);
                                    // Tapping a banner opens InAppBrowserActivity, with that
                                    // banner's ads_url passed as the "url" extra.
                                    textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                        @Override
                                        public void onSliderClick(BaseSliderView slider) {
                                            Intent i = new Intent(getActivity(), InAppBrowserActivity.class);
                                            i.putExtra("url", ads_url);
                                            startActivity(i);
                                        }
                                    });

                                    mDemoSlider.addSlider(textSliderView);
                                }

                            } else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            // A missing key or wrong type stops the loop here. Sliders added
                            // before the bad entry stay in the carousel.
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
                // Hides the shared progress view even when a list request may still be pending,
                // and leaves the refresh spinner untouched.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lvProgress.setVisibility(View.GONE);
                        Toast.makeText(parentActivity, "Failed fetching banner", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });
    }

    /**
     * The Gson converter lets Call<IdolList> responses arrive as parsed model objects. The banner
     * call asks for a raw ResponseBody and parses it by hand.
     */
    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("http://beta.app-backend.example")
                                    .addConverterFactory(GsonConverterFactory.create())
                .build();

    }

    /**
     * mode 0 is a normal load, which keeps only live entries. mode 1 is the fallback, which also
     * adds entries whether or not they are live. The list and liveNum are reset synchronously,
     * before the request is sent.
     */
    private void fetchLiveIdolNew(final int mode) {

        idolList.clear();
        idolAdapter.notifyDataSetChanged();
        liveNum = 0;
        lvProgress.setVisibility(View.VISIBLE);

        APIService idolService = retrofit.create(APIService.class);
        // Snapshot of the load this request belongs to, compared again in both callbacks.
        final int generation = loadGeneration;
        Call<IdolList> IdolListResults = idolService.getIdolList();
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                // A newer initialize has started since this request was sent, so this response is
                // dropped.
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                lvData.setVisibility(View.VISIBLE);

                // Local to each response, so the female preference applies only within the idol
                // step.
                int girlNum = 3;

                boolean status = result.data.getStatus();

                if( status == true)
                {
                    for(int i=0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String display_name = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        // Each entry's getAdditional() result is dereferenced directly, so every
                        // entry needs one.
                        String title = result.data.getData().get(i).getAdditional().getTitleRoom();
                        String state = result.data.getData().get(i).getAdditional().getState();
                        String city = result.data.getData().get(i).getAdditional().getCity();
                        String isLevel, visitorCount;
                        // A missing level or visitor count becomes "0" before it reaches the
                        // model.
                        if(result.data.getData().get(i).getLevel() != null) {
                            isLevel = result.data.getData().get(i).getLevel();
                        }
                        else
                        {
                            isLevel = "0";
                        }

                        if(result.data.getData().get(i).getVisitor() != null) {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }
                        else
                        {
                            visitorCount = "0";
                        }

                        // The "idol" tag marks the source. The program and fans steps pass
                        // "program" and "fans" in the same position.
                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, display_name, gender, picUrl, "idol", title, state, city);

                        // Any liveStatus other than null or "0" counts as live, but only "1" sets
                        // isOnline true. For example, "2" adds the entry with isOnline false. Only
                        // live entries get a level and viewer count.
                        if (isOnline != null && !isOnline.equals("0")) {
                            newIdol.setIsOnline((isOnline.equals("1") ? true : false));
                            newIdol.setLevel(isLevel);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                            Log.d("Idol", newIdol.getNickname());
                        }

                        // Fallback mode: fill up to five entries, preferring up to three female idols first
                        if (mode == 1 && liveNum < 5) {
                            if (girlNum > 0) {
                                if (gender.equals("female")) {
                                    idolList.add(newIdol);
                                    Log.d("Idol", newIdol.getNickname());
                                    girlNum--;
                                    liveNum++;
                                }
                            } else {
                                idolList.add(newIdol);
                                Log.d("Idol", newIdol.getNickname());
                                liveNum++;
                            }
                        }
                    }

                    idolAdapter.notifyDataSetChanged();
                    // Re-attaches the same adapter instance after notifying it.
                    recyclerView.setAdapter(idolAdapter);

                    // The chain advances only when status is true. The refresh spinner keeps going
                    // until a later step ends.
                    fetchLiveProgramNew(mode);

                }
                else
                {
                    // A false status ends the chain here and shows the server's message.
                    // lvProgress was already hidden above.
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_home.isRefreshing()) {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Stale failures are ignored as well, so an old chain cannot hide the progress
                // view or stop the spinner for a newer load.
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);

                Toast.makeText(parentActivity, "Failed fetching idol", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing()) {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Second step of the chain. It never clears idolList and appends after whatever the idol step
     * added.
     */
    private void fetchLiveProgramNew(final int mode) {
        lvProgress.setVisibility(View.VISIBLE);

        APIService idolService = retrofit.create(APIService.class);
        final int generation = loadGeneration;
        Call<IdolList> IdolListResults = idolService.getFansList("PROGRAM");
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                lvData.setVisibility(View.VISIBLE);

                boolean status = result.data.getStatus();

                if( status == true)
                {
                    for(int i=0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String display_name = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        String title = result.data.getData().get(i).getAdditional().getTitleRoom();
                        String state = result.data.getData().get(i).getAdditional().getState();
                        String city = result.data.getData().get(i).getAdditional().getCity();
                        String isLevel, visitorCount;

                        if(result.data.getData().get(i).getLevel() != null) {
                            isLevel = result.data.getData().get(i).getLevel();
                        }
                        else
                        {
                            isLevel = "0";
                        }

                        if(result.data.getData().get(i).getVisitor() != null) {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }
                        else
                        {
                            visitorCount = "0";
                        }

                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, display_name, gender, picUrl, "program", title, state, city);
                        if (isOnline != null && !isOnline.equals("0")) {
                            newIdol.setIsOnline((isOnline.equals("1") ? true : false));
                            newIdol.setLevel(isLevel);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                            Log.d("Program", newIdol.getNickname());
                        }
                        // The fallback here has no gender preference and uses whatever liveNum the
                        // idol step left. If idols already filled five slots, nothing is added.
                        if (mode == 1 && liveNum < 5) {
                            idolList.add(newIdol);
                            liveNum++;
                            Log.d("Program", newIdol.getNickname());
                        }
                    }

                    idolAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(idolAdapter);

                    // Moves on to the fans step, passing the same mode.
                    fetchLiveFansNew(mode);

                }
                else
                {
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_home.isRefreshing()) {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);

                Toast.makeText(parentActivity, "Failed fetching program", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing()) {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Last step of the chain. It is the only place that checks for an empty result and starts the
     * fallback.
     */
    private void fetchLiveFansNew(final int mode) {
        lvProgress.setVisibility(View.VISIBLE);

        APIService idolService = retrofit.create(APIService.class);

        final int generation = loadGeneration;
        Call<IdolList> IdolListResults = idolService.getFansList("FANS_LIVE");
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                lvData.setVisibility(View.VISIBLE);

                boolean status = result.data.getStatus();

                if( status == true)
                {
                    for(int i=0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String display_name = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        String title = result.data.getData().get(i).getAdditional().getTitleRoom();
                        String state = result.data.getData().get(i).getAdditional().getState();
                        String city = result.data.getData().get(i).getAdditional().getCity();
                        Log.d("info", "id: " + id + " isOnline: " + isOnline);
                        String isLevel, visitorCount;

                        if(result.data.getData().get(i).getLevel() != null) {
                            isLevel = result.data.getData().get(i).getLevel();
                        }
                        else
                        {
                            isLevel = "0";
                        }

                        if(result.data.getData().get(i).getVisitor() != null) {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }
                        else
                        {
                            visitorCount = "0";
                        }

                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, display_name, gender, picUrl, "fans", title, state, city);
                        // Unlike the idol and program steps, the string "false" also counts as not
                        // live here.
                        if (isOnline != null && !isOnline.equals("false") && !isOnline.equals("0")) {
                            newIdol.setIsOnline((isOnline.equals("1") ? true : false));
                            newIdol.setLevel(isLevel);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                            Log.d("Fans", newIdol.getNickname());
                        }
                        if (mode == 1 && liveNum < 5) {
                            idolList.add(newIdol);
                            liveNum++;
                            Log.d("Fans", newIdol.getNickname());
                        }
                    }

                    idolAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(idolAdapter);

                    // Nobody is live: reload once in fallback mode
                    if(idolList.size() <= 0 && mode == 0)
                    {
                        fetchLiveIdolNew(1);
                    }

                    // The spinner stops here even when a fallback chain has just been started.
                    // That chain then runs with the spinner hidden and lvProgress showing instead.
                    if (swipe_refresh_layout_home.isRefreshing()) {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }

                }
                else
                {
                    // Same handling as the other steps: show the server's message and stop the
                    // spinner.
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_home.isRefreshing()) {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);

                Toast.makeText(parentActivity, "Failed fetching fans", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing()) {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Stops the carousel's auto-cycling before the fragment stops.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Appending "" turns a missing "extra" value into the text "null" instead of failing.
        Toast.makeText(getActivity(),slider.getBundle().get("extra") + "",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Logs only the index of the newly selected banner page.
        Log.d("Slider Demo", "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds any ButterKnife-annotated members to the inflated view. The views above are looked
        // up directly with findViewById.
        ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the bind made in onViewCreated when the view is torn down.
        ButterKnife.unbind(this);
    }
}
