/*
 * Shows a two-column grid of live entries gathered by three list requests made one after another:
 * idols, then programs, then live fans. The first view creation and each pull-to-refresh rebuild
 * the Retrofit client and restart the chain in mode 0. Mode 0 clears the shared idolList before
 * the first request, and each later step only appends to it, so the grid shows the three results
 * in that order. A step that fails or reports a false status stops the chain and ends the refresh
 * spinner. If a full mode 0 chain leaves the list empty, the popular image is swapped in and the
 * chain runs again in mode 1.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.FollowAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.IdolList;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.dataIdolList;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The views, list and adapter are created in onCreateView, and the fetch methods read those fields
 * without checks, so no fetch may run before the view exists.
 */
public class FollowFragment extends BasePageFragment {
    /**
     * Held per instance, so the activity reference is released together with this fragment. It is
     * reassigned on each onCreateView.
     */
    private Activity parentActivity;
    RecyclerView recyclerView;
    /**
     * Handed to FollowAdapter when the adapter is built. The fetch callbacks append to it and then
     * notify the adapter, and fetchLiveIdolNew clears it at the start of each run.
     */
    public ArrayList<IdolModel> idolList;
    HashMap<String, String> file_maps;
    SwipeRefreshLayout swipe_refresh_layout_home;

    private LinearLayout lvData;
    private LinearLayout lvProgress;
    TextView tvNoIdol;
    ImageView ivLive;

    private FollowAdapter idolAdapter;
    /**
     * Rebuilt on every initialize, so each refresh uses a new client. The fetch methods call
     * retrofit.create on it, so they must not run before initialize has set it.
     */
    Retrofit retrofit;
    /**
     * Creates the fragment without an arguments bundle; all of its state is built later in
     * onCreateView.
     */
    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_idol_follow, container, false);
        // Taken before the adapter is built because FollowAdapter and the failure toasts use it as
        // their context.
        parentActivity = getActivity();
        lvData = (LinearLayout) v.findViewById(R.id.lvData);
        lvProgress = (LinearLayout) v.findViewById(R.id.progress);
        tvNoIdol = (TextView) v.findViewById(R.id.tvNoIdol);
        ivLive = (ImageView) v.findViewById(R.id.ivLiveNow);

        swipe_refresh_layout_home = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout_timeline);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        // A new list is made on each view creation and passed to the new adapter below, so the
        // list and the adapter are always created as a pair.
        idolList = new ArrayList<>();
        file_maps = new HashMap<String, String>();
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a two-column grid layout manager
        final GridLayoutManager lm =new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(lm);

        idolAdapter = new FollowAdapter(parentActivity, idolList, this);
        recyclerView.setAdapter(idolAdapter);

        // The divider follows the grid's orientation, which is vertical by default, so the lines
        // separate rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                lm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(false);


        // Pulling down restarts the whole chain from mode 0, exactly as the first load does.
        swipe_refresh_layout_home.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initialize();
            }
        });
        // The first load starts as soon as the views are wired. It needs
        // swipe_refresh_layout_home, idolAdapter and recyclerView, which are all set above.
        initialize();
        return v;
    }
    /**
     * Turns the spinner on before the chain starts. It is turned off only by the last step, by a
     * false status or by a failure, so it stays visible across all three requests.
     */
    public void initialize()
    {
        swipe_refresh_layout_home.setRefreshing(true);
        initializeRetrofit();
        fetchLiveIdolNew(0);
    }
    private void initializeRetrofit()
    {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.streaming.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
    /**
     * First of the three steps and the only one that clears the list, so a refresh or the mode 1
     * rerun starts from an empty grid. Mode 0 adds only live entries. Mode 1 also adds up to five
     * entries per step, whatever their status. The mode is passed unchanged to the program step
     * and then to the fans step.
     */
    private void fetchLiveIdolNew(final int mode)
    {
        idolList.clear();
        idolAdapter.notifyDataSetChanged();
        APIService idolService = retrofit.create(APIService.class);
        Call<IdolList> IdolListResults = idolService.getIdolList();
        IdolListResults.enqueue(new Callback<IdolList>()
        {
            @Override
            public void success(Result<IdolList> result)
            {
                // Receive successful result here
                lvData.setVisibility(View.VISIBLE);
                // Counts the extra entries added in mode 1. It restarts at zero in each step, so
                // the limit of five applies to each request, not to the whole chain.
                int liveNum = 0;

                boolean status = result.data.getStatus();
                if(status)
                {
                    for(int i = 0; i< result.data.getData().size(); i++)
                    {
                        // Retrieve data from ArrayList
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String displayName = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        // Level and viewer count fall back to "0" when the reply leaves them null.
                        String level = "0";
                        String visitorCount = "0";
                        if(result.data.getData().get(i).getLevel() != null)
                        {
                            level = result.data.getData().get(i).getLevel();
                        }
                        if(result.data.getData().get(i).getVisitor() != null)
                        {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }

                        // The "idol" argument tags where the entry came from; the program and fans
                        // steps pass "program" and "fans" in the same slot. The display name is
                        // always empty here.
                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, displayName, gender, picUrl, "idol", "", "", "");
                        // Only a non-null status other than "0" counts as live. isOnline is then
                        // true only for exactly "1", so an entry with status "2" is listed but not
                        // marked online.
                        if(isOnline != null && !isOnline.equals("0")) {
                            newIdol.setIsOnline(isOnline.equals("1"));
                            newIdol.setLevel(level);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                        }
                        // In mode 1, up to five entries per step are appended whatever their live
                        // status, counted by liveNum.
                        if(mode == 1 && liveNum <5)
                        {
                            idolList.add(newIdol);
                            liveNum++;
                        }

                    }
                    // The adapter is notified before the next request starts, so idol entries can
                    // appear while programs are still loading.
                    idolAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(idolAdapter);
                    // Fetch program
                    fetchLiveProgramNew(mode);
                }
                else{
                    result.data.getMessage();
                    // A false status ends the chain at this point: programs and fans are not
                    // requested, and the spinner is turned off.
                    if (swipe_refresh_layout_home.isRefreshing())
                    {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }

            }

            @Override
            public void failure(TwitterException exception)
            {
                // A failure shows a fixed message and then the exception text. It ends the chain
                // and leaves the list as it is.
                Toast.makeText(parentActivity,"Failed fetching idol",Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity,exception.getMessage(),Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing())
                {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Second step, started only by a successful idol step. It asks getFansList for the "PROGRAM"
     * category and appends to the list left by the idol step without clearing it. On success it
     * passes the same mode to the fans step.
     */
    private void fetchLiveProgramNew(final int mode)
    {
        APIService idolService = retrofit.create(APIService.class);
        Call<IdolList> IdolListResults = idolService.getFansList("PROGRAM");

        IdolListResults.enqueue(new Callback<IdolList>()
        {
            @Override
            public void success(Result<IdolList> result)
            {
                // Receive successful result here
                lvData.setVisibility(View.VISIBLE);
                int liveNum = 0;
                boolean status = result.data.getStatus();
                if(status)
                {
                    for(int i = 0; i< result.data.getData().size(); i++)
                    {
                        // Retrieve data from ArrayList
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String displayName = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        String level = "0";
                        String visitorCount = "0";
                        if(result.data.getData().get(i).getLevel() != null)
                        {
                            level = result.data.getData().get(i).getLevel();
                        }
                        if(result.data.getData().get(i).getVisitor() != null)
                        {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }
                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, displayName, gender, picUrl, "program", "", "", "");
                        if(isOnline != null && !isOnline.equals("0")) {
                            newIdol.setIsOnline(isOnline.equals("1"));
                            newIdol.setLevel(level);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                        }
                        if(mode == 1 && liveNum <5)
                        {
                            idolList.add(newIdol);
                            liveNum++;
                        }

                    }
                    idolAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(idolAdapter);
                    // Fetch Fans
                    fetchLiveFansNew(mode);
                }
                else{
                    result.data.getMessage();
                    if (swipe_refresh_layout_home.isRefreshing())
                    {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }

            }

            @Override
            public void failure(TwitterException exception)
            {
                Toast.makeText(parentActivity,"Failed fetching program",Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity,exception.getMessage(),Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing())
                {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }
    /**
     * Last step, reached only after both the idol step and the program step have succeeded. It
     * appends "FANS_LIVE" entries and is the only place where a successful chain turns the spinner
     * off.
     */
    private void fetchLiveFansNew(final int mode)
    {
        APIService idolService = retrofit.create(APIService.class);
        Call<IdolList> IdolListResults = idolService.getFansList("FANS_LIVE");

        IdolListResults.enqueue(new Callback<IdolList>()
        {
            @Override
            public void success(Result<IdolList> result)
            {
                // Receive successful result here
                lvData.setVisibility(View.VISIBLE);
                int liveNum = 0;

                boolean status = result.data.getStatus();
                if(status)
                {
                    for(int i = 0; i< result.data.getData().size(); i++)
                    {
                        // Retrieve data from ArrayList
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String displayName = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String isOnline = result.data.getData().get(i).getLiveStatus();
                        String level = "0";
                        String visitorCount = "0";
                        if(result.data.getData().get(i).getLevel() != null)
                        {
                            level = result.data.getData().get(i).getLevel();
                        }
                        if(result.data.getData().get(i).getVisitor() != null)
                        {
                            visitorCount = result.data.getData().get(i).getVisitor();
                        }
                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, displayName, gender, picUrl, "fans", "", "", "");
                        // Fans entries are also excluded when their status is the text "false", in
                        // addition to null and "0".
                        if(isOnline != null && !isOnline.equals("false") && !isOnline.equals("0")) {
                            newIdol.setIsOnline(isOnline.equals("1"));
                            newIdol.setLevel(level);
                            newIdol.setViewerCount(visitorCount);
                            idolList.add(newIdol);
                        }

                        if(mode == 1 && liveNum <5)
                        {
                            idolList.add(newIdol);
                            liveNum++;
                        }

                    }

                    idolAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(idolAdapter);
                    // Checked only after all three steps have appended. An empty list in mode 0
                    // means nothing followed is live in any category, so the grid restarts in
                    // mode 1 with the popular image.
                    if(idolList.size() <= 0 && mode == 0)
                    {
                        Map<String, Integer> map = new HashMap<>();
                        map.put("popular", R.drawable.popular);
                        // Show the popular picture instead
                        ivLive.setImageResource(map.get("popular"));
                        // Fetch live popular
                        fetchLiveIdolNew(1);
                    }
                    // This runs right after a mode 1 rerun has been queued, so the spinner is off
                    // while the rerun loads. The mode check above stops the rerun from starting
                    // another, because mode 1 never triggers one.
                    if (swipe_refresh_layout_home.isRefreshing())
                    {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }

                }
                else{
                    result.data.getMessage();
                    if (swipe_refresh_layout_home.isRefreshing())
                    {
                        swipe_refresh_layout_home.setRefreshing(false);
                    }
                }

            }

            @Override
            public void failure(TwitterException exception)
            {
                Toast.makeText(parentActivity,"Failed fetching fans",Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity,exception.getMessage(),Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_home.isRefreshing())
                {
                    swipe_refresh_layout_home.setRefreshing(false);
                }
            }
        });
    }
    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ButterKnife follows the view lifecycle: it is bound here, after onCreateView, and
        // released in onDestroyView.
        ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * The page title is the app name, returned as a string resource id.
     */
    @Override
    public int getTitle() {
        return R.string.app_name;
    }
}
