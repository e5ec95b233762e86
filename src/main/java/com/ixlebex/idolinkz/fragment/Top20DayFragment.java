/*
 * Lists the day's ranked users from a JSON array handed in through updateDataTalent, and opens the
 * tapped user's profile. Because the array can come before the view is built, it is kept with a
 * flag. It is drawn immediately when the fragment is attached and has an adapter; otherwise
 * initialize() draws it once onCreateView inflates the layout. doUpdateData fills the same list
 * the adapter holds, so a notify is enough to refresh the rows.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlebex.idolinkz.OtherUserprofileActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.adapter.Top20Adapter;
import com.ixlebex.idolinkz.model.Top20Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top20DayFragment extends Fragment {

    private View rootView;

    /**
     * Lives for the whole fragment and is the list each new adapter reads; doUpdateData clears and
     * refills this same instance.
     */
    private List<Top20Model> top20List = new ArrayList<>();

    private Top20Adapter adapter;

    private ProgressDialog pDialog;
    /**
     * Becomes true on the first updateDataTalent and stays true, so each rebuilt view redraws the
     * stored array.
     */
    private boolean needUpdateData = false;
    private JSONArray latestData;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.top20_layout, container,
                false);
        initialize();
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initialize() {
        ListView talentListView = (ListView) rootView.findViewById(R.id.list);

        adapter = new Top20Adapter(getActivity(), top20List);
        talentListView.setAdapter(adapter);
        talentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes top20List directly because it is the adapter's own list; the
                // row's id is passed on as the "id" extra.
                Top20Model top20Model = top20List.get(i);

                Intent intent = new Intent(getActivity(), OtherUserprofileActivity.class);
                intent.putExtra("id", top20Model.getId());
                startActivity(intent);
            }
        });

        if (needUpdateData) {
            doUpdateData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog left open so it is not kept past the fragment's end.
        hidePDialog();
    }

    // show loading progress dialog
    private void showPDialog() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();
    }

    // Dismiss loading progress dialog
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Does nothing until an array has been stored; otherwise it replaces the rows and notifies the
     * adapter.
     */
    public void doUpdateData(){

        if (latestData != null) {
            showPDialog();
            top20List.clear();
            for (int i = 0; i < latestData.length(); i++) {
                try {
                    JSONObject oUser = (JSONObject) latestData.get(i);
                    Top20Model t = new Top20Model();
                    // Rank numbers come from the array index plus one, for example index 4 shows
                    // "5". A JSONException drops only that entry, so numbers after it keep a gap,
                    // for example 1, 2, 4 if the third entry fails.
                    t.setNumber(String.valueOf((i + 1)));
                    t.setProfile_picture(oUser.getString("profile_pict"));
                    t.setGender(oUser.getString("gender"));
                    t.setDisplayname(oUser.getString("nickname"));
                    t.setId(oUser.getString("id"));
                    t.setLevel(oUser.getString("level"));
                    t.setGroup_id(oUser.getString("group_id"));
                    // Point is left empty; gold_spent is read only when present, else set to an
                    // empty string.
                    t.setPoint("");
                    t.setGoldSpent(oUser.has("gold_spent") ? oUser.getString("gold_spent") : "");

                    top20List.add(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            // Shown and dismissed within the same call that rebuilds the list.
            hidePDialog();
        }
    }

    /**
     * Keeps the array and redraws right away only while attached with the list built; otherwise
     * initialize() draws it later.
     */
    public void updateDataTalent(JSONArray result_array){
        needUpdateData = true;
        this.latestData = result_array;
        if (getActivity() != null && adapter != null) {
            doUpdateData();
        }
    }
}
