/*
 * Shows one period's top-20 list and opens a user's profile when a row is tapped. updateDataTalent
 * stores the JSON array and sets needUpdateData. doUpdateData then turns the array into Top20Model
 * rows in top20List, which the Top20Adapter shares, and refreshes the list. If data arrives before
 * the view exists, initialize() applies it once onCreateView runs.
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

public class Top20MonthFragment extends Fragment {

	private View rootView;
	private Top20Adapter adapter;
	/**
	 * Shared by reference with the adapter, so doUpdateData changes it in place rather than
	 * replacing it.
	 */
	private List<Top20Model> top20List = new ArrayList<Top20Model>();
	private ProgressDialog pDialog;
	private JSONArray latestData;
	/**
	 * Never reset to false, so every later initialize() reparses latestData into a recreated view.
	 */
	private boolean needUpdateData = false;

	public Top20MonthFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.top20_layout, container, false);

		initialize();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Initialize the main UI
	 */
	private void initialize() {
		ListView listParticipant = (ListView) rootView.findViewById(R.id.list);

		// A new adapter is made for each view, but it always wraps the same top20List.
		adapter = new Top20Adapter(getActivity(), top20List);
		listParticipant.setAdapter(adapter);

		listParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Open the profile of the clicked user
				Top20Model bum = top20List.get(position);
				Intent intent = new Intent(getActivity(), OtherUserprofileActivity.class);
				intent.putExtra("id", bum.getId());
				startActivity(intent);
			}
		});

		// Applies data that arrived while there was no adapter yet.
		if (needUpdateData)
			doUpdateData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing, so it does not outlive the fragment.
		hidePDialog();
	}

	private void showPDialog() {
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Loading...");
		pDialog.show();
	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	public void doUpdateData() {
		if (latestData != null) {
			showPDialog();
			top20List.clear();
			for (int i = 0; i < latestData.length(); i++) {
				try {
					JSONObject oUser = (JSONObject) latestData.get(i);
					Top20Model top20 = new Top20Model();
					// The rank comes from the array position, so index 0 becomes "1". A row that
					// fails to parse is skipped without renumbering: if index 2 fails, the list
					// reads 1, 2, 4.
					top20.setNumber(String.valueOf(i + 1));
					top20.setProfile_picture(oUser.getString("profile_pict"));
					top20.setGender(oUser.getString("gender"));
					top20.setDisplayname(oUser.getString("nickname"));
					top20.setId(oUser.getString("id"));
					top20.setLevel(oUser.getString("level"));
					top20.setGroup_id(oUser.getString("group_id"));
					top20.setPoint("");
					String goldSpent = "";
					// gold_spent is optional and defaults to an empty string. Every other key is
					// required, and a missing one drops that row.
					if (oUser.has("gold_spent")) {
						goldSpent = oUser.getString("gold_spent");
					}
					top20.setGoldSpent(goldSpent);
					top20List.add(top20);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// One refresh after the loop redraws the list with all the rebuilt rows.
			adapter.notifyDataSetChanged();
			hidePDialog();
		}
	}

	public void updateDataTalent(JSONArray data) {
		needUpdateData = true;
		// The newest array replaces any earlier one, even when it cannot be shown yet.
		latestData = data;
		// Parsing happens only while the fragment is attached and its list adapter exists.
		// Otherwise the data waits for initialize().
		if (getActivity() != null && adapter != null)
			doUpdateData();
	}
}
