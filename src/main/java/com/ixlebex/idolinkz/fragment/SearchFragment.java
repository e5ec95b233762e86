/*
 * Loads three groups of accounts from a remote API in a fixed order (idols, then programs, then
 * live fans), shows each group in its own horizontal strip, and collects all of them into one
 * combined list that the toolbar search filters. initialize() empties the combined list, bumps
 * loadGeneration, rebuilds the Retrofit client and starts the chain. Each stage's success callback
 * fills its own list and allList, refreshes both adapters, then starts the next stage. A false
 * status or a failure shows a toast, stops the swipe spinner and ends the chain. The search box
 * shows the combined list only while its text is non-empty.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.util.DialogUtils;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.SearchAdapter;
import com.ixlebex.idolinkz.adapter.SearchListAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.model.IdolList;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.ui.BaseThemedActivity;
import com.ixlebex.idolinkz.utils.TintUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SearchFragment extends BasePageFragment
        {
    /**
     * The three horizontal strips (idols, program, fans) and the vertical search-result list; all
     * are bound once in onCreateView and re-bound after each stage.
     */
    RecyclerView idols;
    RecyclerView program;
    RecyclerView fans;
    RecyclerView search;
    /**
     * Combined list behind the search adapter. It is cleared only in initialize, so during one
     * chain it grows stage by stage: idols first, then programs, then fans, each in response
     * order.
     */
    private ArrayList<IdolModel> allList;
    private ArrayList<IdolModel> idolList;
    private ArrayList<IdolModel> programList;
    private ArrayList<IdolModel> fansList;
    private SearchListAdapter adapter;
    /**
     * Context for the adapters and every toast; onDestroy sets it to null.
     */
    private Activity parentActivity;
    // Bumped on every refresh and on destroy; callbacks from an older chain are ignored.
    private int loadGeneration;
    private SearchAdapter idolsAdapter;
    private SearchAdapter programAdapter;
    private SearchAdapter fansAdapter;
    /**
     * Progress bar that each stage shows when it starts and its callback hides again.
     */
    private LinearLayout lvProgress;
    private UserModel loggedInUser;

    SwipeRefreshLayout swipe_refresh_layout_message;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    public SearchFragment() {

    }

    @Override
    public int getTitle() {
        return R.string.chat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // The activity is kept in a field of this fragment instance. The adapters and toasts all
        // use it as their context.
        parentActivity = getActivity();

        idols = (RecyclerView) v.findViewById(R.id.idols);
        program = (RecyclerView) v.findViewById(R.id.program);
        fans = (RecyclerView) v.findViewById(R.id.fans);
        search = (RecyclerView) v.findViewById(R.id.search);
        lvProgress = (LinearLayout) v.findViewById(R.id.progress);
        swipe_refresh_layout_message = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout_timeline);

        // The RecyclerView's own size does not depend on its adapter contents, so content changes
        // need no relayout of the view itself.
        idols.setHasFixedSize(true);
        program.setHasFixedSize(true);
        fans.setHasFixedSize(true);
        search.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // Span count 1 with horizontal orientation gives a single scrolling row. Only the idols
        // strip (lm) has reverseLayout set to true, so its first item is placed at the far end of
        // the row.
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, true);
        GridLayoutManager lm2 = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        GridLayoutManager lm3 = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);

        idols.setLayoutManager(lm);
        program.setLayoutManager(lm2);
        fans.setLayoutManager(lm3);
        search.setLayoutManager(layoutManager);

        // The lists are created before the adapters that wrap them, and are later filled in place,
        // so each adapter keeps seeing the same list object.
        allList = new ArrayList<IdolModel>();
        idolList = new ArrayList<IdolModel>();
        programList = new ArrayList<IdolModel>();
        fansList = new ArrayList<IdolModel>();

        adapter = new SearchListAdapter(parentActivity, allList);
        idolsAdapter = new SearchAdapter(parentActivity, idolList);
        programAdapter = new SearchAdapter(parentActivity, programList);
        fansAdapter = new SearchAdapter(parentActivity, fansList);

        idols.setAdapter(idolsAdapter);
        program.setAdapter(programAdapter);
        fans.setAdapter(fansAdapter);

        search.setAdapter(adapter);

        // Turns off nested scrolling on all four lists, so they do not take part in nested
        // scrolling with the layout that contains them.
        idols.setNestedScrollingEnabled(false);
        program.setNestedScrollingEnabled(false);
        fans.setNestedScrollingEnabled(false);
        search.setNestedScrollingEnabled(false);

        // A pull-to-refresh restarts the whole chain. The spinner is stopped only at the end of
        // the fans stage, or by whichever stage fails or reports a false status.
        swipe_refresh_layout_message.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initialize();
            }
        });

        // The first load runs as soon as the view is built, without waiting for a pull.
        initialize();
        return v;
    }

    /**
     * Resets the state for a new load and starts the first stage. It may run while an older chain
     * is still in flight; the generation bump makes that chain's later callbacks return without
     * touching any state.
     */
    private void initialize() {
        // Only allList is cleared here. Each per-group list is cleared when its own stage starts,
        // so if the chain stops early, the later groups' lists are left unchanged.
        allList.clear();
        loadGeneration++;

        // The session user is read again from UserSessionManager on every refresh.
        loggedInUser = new UserSessionManager(getActivity()).getUserAsModel();
        // The client must exist before fetchLiveIdolNew calls retrofit.create, so this call has to
        // come first.
        initializeRetrofit();
        fetchLiveIdolNew(0);
    }

    // --Retrofit API Service-- //
    Retrofit retrofit;

    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("http://beta.service.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // Chain: idols, then programs, then live fans
    private void fetchLiveIdolNew(final int mode) {
        // Clears the idol strip's list before the request, so the strip starts empty until the
        // response arrives.
        idolList.clear();
        lvProgress.setVisibility(View.VISIBLE);
        APIService idolService = retrofit.create(APIService.class);
        // Captures this chain's generation. Example: a refresh starts at generation 1, and a pull
        // raises the counter to 2 before the response comes back; the stale callback compares 1
        // with 2 and returns.
        final int generation = loadGeneration;
        Call<IdolList> IdolListResults = idolService.getIdolList();
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                // Drops a response from a superseded chain or one that arrives after onDestroy, so
                // it never adds to lists that a newer chain owns.
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                // get status
                boolean status = result.data.getStatus();
                // check status
                if (status == true) {
                    // Copies each returned entry into a new IdolModel with an empty password and
                    // three empty trailing fields. The values read into livedate, level and
                    // visitor are not passed on.
                    for (int i = 0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String pass = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String livedate = result.data.getData().get(i).getLiveStatus();
                        String level = "";
                        String visitor = "";

                        if (result.data.getData().get(i).getLevel() != null)
                            level = result.data.getData().get(i).getLevel();
                        if (result.data.getData().get(i).getVisitor() != null)
                            visitor = result.data.getData().get(i).getVisitor();

                        // The literal "idol" is stored as the eighth constructor argument; the
                        // program and fans stages pass "program" and "fans" in the same position.
                        IdolModel newIdol = new IdolModel(id, guid, username, nickname, pass, gender, picUrl, "idol","","","");

                        idolList.add(newIdol);
                        allList.add(newIdol);
                    }

                    // Both the strip's adapter and the combined-list adapter are notified, because
                    // the new entry was added to both idolList and allList.
                    idolsAdapter.notifyDataSetChanged();
                    idols.setAdapter(idolsAdapter);
                    adapter.notifyDataSetChanged();
                    search.setAdapter(adapter);

                    // The program request is sent only after the idol response succeeds with a
                    // true status, so the groups always arrive in allList in the same order.
                    fetchLiveProgramNew(mode);
                } else {
                    // A false status ends the chain here. The server's message is shown, and the
                    // spinner is stopped because no later stage will stop it.
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_message.isRefreshing()){
                        swipe_refresh_layout_message.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                // Two toasts are shown: a fixed one naming the stage, then the exception's own
                // message.
                Toast.makeText(parentActivity, "Failed fetching idol", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_message.isRefreshing()){
                    swipe_refresh_layout_message.setRefreshing(false);
                }
            }
        });
    }

    private void fetchLiveProgramNew(final int mode) {
        // Same structure as the idol stage, but the request sends "PROGRAM" to getFansList and
        // each entry is tagged "program".
        programList.clear();
        lvProgress.setVisibility(View.VISIBLE);
        APIService fansService = retrofit.create(APIService.class);
        final int generation = loadGeneration;
        Call<IdolList> IdolListResults = fansService.getFansList("PROGRAM");
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                // get status
                boolean status = result.data.getStatus();
                // check status
                if (status == true) {
                    for (int i = 0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String pass = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String livedate = result.data.getData().get(i).getLiveStatus();
                        String level = "";
                        String visitor = "";

                        if (result.data.getData().get(i).getLevel() != null)
                            level = result.data.getData().get(i).getLevel();
                        if (result.data.getData().get(i).getVisitor() != null)
                            visitor = result.data.getData().get(i).getVisitor();

                        IdolModel newProgram = new IdolModel(id, guid, username, nickname, pass, gender, picUrl, "program","","","");

                        programList.add(newProgram);
                        allList.add(newProgram);
                    }

                    programAdapter.notifyDataSetChanged();
                    program.setAdapter(programAdapter);
                    adapter.notifyDataSetChanged();
                    search.setAdapter(adapter);

                    // Passes mode on unchanged to the last stage.
                    fetchLiveFansNew(mode);
                } else {
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_message.isRefreshing()){
                        swipe_refresh_layout_message.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                Toast.makeText(parentActivity, "Failed fetching program", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_message.isRefreshing()){
                    swipe_refresh_layout_message.setRefreshing(false);
                }
            }
        });
    }

    private void fetchLiveFansNew(final int mode) {
        fansList.clear();
        lvProgress.setVisibility(View.VISIBLE);
        APIService fansService = retrofit.create(APIService.class);
        final int generation = loadGeneration;
        // The final stage sends "FANS_LIVE" to the same endpoint used by the program stage.
        Call<IdolList> IdolListResults = fansService.getFansList("FANS_LIVE");
        IdolListResults.enqueue(new Callback<IdolList>() {
            @Override
            public void success(Result<IdolList> result) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                // get status
                boolean status = result.data.getStatus();
                // check status
                if (status == true) {
                    for (int i = 0; i < result.data.getData().size(); i++) {
                        String id = result.data.getData().get(i).getId();
                        String guid = result.data.getData().get(i).getGuid();
                        String username = result.data.getData().get(i).getUsername();
                        String nickname = result.data.getData().get(i).getNickname();
                        String pass = "";
                        String gender = result.data.getData().get(i).getGender();
                        String picUrl = result.data.getData().get(i).getProfilePicture();
                        String livedate = result.data.getData().get(i).getLiveStatus();
                        String level = "";
                        String visitor = "";

                        if (result.data.getData().get(i).getLevel() != null)
                            level = result.data.getData().get(i).getLevel();
                        if (result.data.getData().get(i).getVisitor() != null)
                            visitor = result.data.getData().get(i).getVisitor();

                        IdolModel newFans = new IdolModel(id, guid, username, nickname, pass, gender, picUrl, "fans","","","");

                        fansList.add(newFans);
                        allList.add(newFans);
                    }

                    fansAdapter.notifyDataSetChanged();
                    fans.setAdapter(fansAdapter);
                    adapter.notifyDataSetChanged();
                    search.setAdapter(adapter);

                    // The only place where a fully successful chain stops the pull-to-refresh
                    // spinner.
                    if (swipe_refresh_layout_message.isRefreshing()){
                        swipe_refresh_layout_message.setRefreshing(false);
                    }
                } else {
                    String message = result.data.getMessage();
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                    if (swipe_refresh_layout_message.isRefreshing()){
                        swipe_refresh_layout_message.setRefreshing(false);
                    }
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (generation != loadGeneration) return;
                lvProgress.setVisibility(View.GONE);
                Toast.makeText(parentActivity, "Failed fetching fans", Toast.LENGTH_SHORT).show();
                Toast.makeText(parentActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
                if (swipe_refresh_layout_message.isRefreshing()){
                    swipe_refresh_layout_message.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Invalidates every pending callback before the activity reference is cleared, so no
        // callback reaches its toast calls with a null context.
        loadGeneration++;
        parentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu, and the search
        // view would never be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.icons, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem mSearchItem = menu.findItem(R.id.search);
        // MenuItemCompat gives back the SearchView declared as the action view of the search menu
        // item.
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setQueryHint(getString(R.string.search_icons));
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView itself; filtering is done
                // as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query hides the result list instead of filtering it. Text made only of
                // spaces is not empty, so the list is shown and filterList receives the trimmed,
                // empty string.
                if (newText.isEmpty()){
                    search.setVisibility(View.GONE);
                }else{
                    search.setVisibility(View.VISIBLE);
                    adapter.filterList(newText.trim());
                    search.invalidate();
                }

                // Returning true marks every text change as handled by this listener.
                return true;
            }
        });

        // Only a themed host tints the search view; MainActivity is not one.
        if (getActivity() instanceof BaseThemedActivity) {
            BaseThemedActivity act = (BaseThemedActivity) getActivity();
            TintUtils.themeSearchView(act.getToolbar(), mSearchView, DialogUtils.resolveColor(act, R.attr.tab_icon_color));
        }
    }
}
