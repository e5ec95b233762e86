/*
 * Shows one of three top-20 rankings in a tabbed pager. onCreateView builds the ViewPager and
 * SlidingTabLayout, then reads the "type" argument and starts one GET request for the talent, idol
 * or billionaire ranking. Each request shows a progress dialog. Its success callback parses the
 * JSON reply and hands the "Day", "Week", "Month" and "All" arrays to Top20PagerAdapter, one
 * update method per period. A false status or a connection failure ends in a toast instead, and
 * the shared pDialog field is dismissed through hidePDialog.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.SlidingTabLayout;
import com.ixlebex.idolinkz.adapter.Top20PagerAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.ToolbarMenuModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top20Fragment extends Fragment {
	/**
	 * Ids given to the ToolbarMenuModel entries built in onCreateView, one per ranking.
	 */
	public static final int MENU_TOP_TALENT = 1;
	public static final int MENU_TOP_IDOL = 2;
	public static final int MENU_TOP_BILLIONAIRE = 3;

	/**
	 * Held per instance: this fragment and its activity.
	 */
	private Activity parentActivity;
	private Fragment selfFragment;
	private View rootView;
	/**
	 * Progress dialog of the request in flight. It is null when none is showing, which lets
	 * hidePDialog be called more than once.
	 */
	private ProgressDialog pDialog;

	private ViewPager mViewPager;
	/**
	 * Created in initialize() and filled by the fetch callbacks through its four per-period update
	 * methods.
	 */
	private Top20PagerAdapter top20PagerAdapter;
	private SlidingTabLayout mSlidingTabLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all, which is where the profile action is
		// hidden.
		setHasOptionsMenu(true);
		// Kept so the network callbacks can post work to the UI thread through runOnUiThread. The
		// fragment is already attached here, because onCreate follows onAttach.
		parentActivity = getActivity();
		selfFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_top20, container, false);

		// Must run before the fetch below, because the callbacks write into top20PagerAdapter and
		// initialize() is what creates it.
		initialize();

		// "type" is the ranking chosen in RankingFragment and passed on by TopActivity.
		int type = getArguments() != null ? getArguments().getInt("type") : 0;
		// A missing argument bundle gives 0, which selects the talent ranking. Any value other
		// than 0, 1 or 2 starts no request.
		if (type == 0) {
			fetchDataTop20Talent();
		} else if (type == 1) {
			fetchDataTop20Idol();
		} else if (type == 2) {
			fetchDataTop20Billionare();
		}

		final List<ToolbarMenuModel> headerMenu = new ArrayList<ToolbarMenuModel>() {{
			add(new ToolbarMenuModel(MENU_TOP_TALENT, "Top Talent Idol"));
			add(new ToolbarMenuModel(MENU_TOP_IDOL, "Top Favorite Idol"));
			add(new ToolbarMenuModel(MENU_TOP_BILLIONAIRE, "Top Billionaire"));
		}};

		return rootView;
	}

	private void initialize() {
		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		top20PagerAdapter = new Top20PagerAdapter(getChildFragmentManager(), getActivity());
		// Keeps up to four pages on each side of the current one alive, so pages that have already
		// been filled are not destroyed and rebuilt while swiping.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setAdapter(top20PagerAdapter);

		mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setDistributeEvenly(true);
		// Each tab is inflated from sliding_tab, and its title is written into the tabtext view.
		mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab, R.id.tabtext);
		mSlidingTabLayout.setViewPager(mViewPager);
		// Every tab position gets the same indicator colour, the idolinkz colour resource.
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.idolinkz);
			}
		});
	}

	/**
	 * Logic to take request for getting a top20 data talent from server
	 */
	private void fetchDataTop20Talent() {

		// Shown before the request starts. It is dismissed once a parsed reply has been handled,
		// or on a connection failure.
		showPDialog();
		// Only callBackOnSuccess and callBackOnFailed act; the other callbacks are left empty.
		Connection conn = new Connection(getActivity(), new ConnectionInterface() {
			@Override
			public void callBackBegin(Object result, int responseCode) {
			}

			@Override
			public void callBackOnSuccess(Object result, int responseCode) {
				// The result is cast to String and parsed as an object with a boolean "status", a
				// "message" and, on success, a "data" object.
				String jsonResult = (String) result;
				try {
					JSONObject jsonObj = new JSONObject(jsonResult);
					boolean success = jsonObj.getBoolean("status");
					final String message = jsonObj.getString("message");

					if (success) {
						// data holds one array per period, and each array goes to the matching
						// page through the adapter.
						JSONObject data = jsonObj.getJSONObject("data");

						JSONArray dayJson = data.getJSONArray("Day");
						// getActivity() is null once the fragment has detached, so the page update
						// is skipped in that case.
						if (getActivity() != null) {
							top20PagerAdapter.updateTop20DayFragment(dayJson);
						}

						JSONArray weekJson = data.getJSONArray("Week");
						if (getActivity() != null) {
							top20PagerAdapter.updateTop20WeekFragment(weekJson);
						}

						JSONArray monthJson = data.getJSONArray("Month");
						if (getActivity() != null) {
							top20PagerAdapter.updateTop20MonthFragment(monthJson);
						}

						JSONArray allJson = data.getJSONArray("All");
						if (getActivity() != null) {
							top20PagerAdapter.updateTop20AllFragment(allJson);
						}
					} else {
						// The server's message is toasted on the UI thread. message is final so
						// that the Runnable can capture it.
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					hidePDialog();
				} catch (JSONException e) {
					// A malformed reply or a missing key is only logged, and no toast is shown.
					e.printStackTrace();
				}
			}

			@Override
			public void callBackOnConnect(Object result, int responseCode) {
			}

			@Override
			public void callBackOnFailed(Object result, int responseCode) {
				// On a connection failure, the dialog is closed and a generic error toast is shown.
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Skips both the dialog and the toast after the fragment has detached,
						// when getActivity() is null.
						if (getActivity() != null) {
							hidePDialog();
							Toast.makeText(getActivity(), R.string.error_connect, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void callBackOnFinish(Object result, int responseCode) {
			}

			@Override
			public void showPopUpMessage(String type, String data, View.OnClickListener listener) {

			}
		}, "http://beta.app.example/index.php", false, 0, "Loading TOP 20 talent");

		// The "r" parameter names the server route; this one asks for the talent ranking.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("r", "api/topTalented");
		conn.asyncConnectRequest(params, RestClient.RequestMethod.GET);
	}

	/**
	 * Logic to take request for getting a top20 favorite data from server
	 */
	private void fetchDataTop20Idol() {

		// Same flow as fetchDataTop20Talent, but the adapter is updated without the per-array
		// getActivity() check.
		showPDialog();
		Connection conn = new Connection(getActivity(), new ConnectionInterface() {
			@Override
			public void callBackBegin(Object result, int responseCode) {
			}

			@Override
			public void callBackOnSuccess(Object result, int responseCode) {
				String jsonResult = (String) result;
				try {
					JSONObject jsonObj = new JSONObject(jsonResult);
					boolean success = jsonObj.getBoolean("status");
					final String message = jsonObj.getString("message");

					if (success) {
						JSONObject data = jsonObj.getJSONObject("data");

						JSONArray dayJson = data.getJSONArray("Day");
						top20PagerAdapter.updateTop20DayFragment(dayJson);

						JSONArray weekJson = data.getJSONArray("Week");
						top20PagerAdapter.updateTop20WeekFragment(weekJson);

						JSONArray monthJson = data.getJSONArray("Month");
						top20PagerAdapter.updateTop20MonthFragment(monthJson);

						JSONArray allJson = data.getJSONArray("All");
						top20PagerAdapter.updateTop20AllFragment(allJson);
					} else {
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					hidePDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void callBackOnConnect(Object result, int responseCode) {
			}

			@Override
			public void callBackOnFailed(Object result, int responseCode) {
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() != null) {
							hidePDialog();
							Toast.makeText(getActivity(), R.string.error_connect, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void callBackOnFinish(Object result, int responseCode) {
			}

			@Override
			public void showPopUpMessage(String type, String data, View.OnClickListener listener) {

			}
		}, "http://beta.app.example/index.php", false, 0, "Loading TOP 20 talent");

		HashMap<String, String> params = new HashMap<String, String>();
		// This route asks for the favorite idol ranking.
		params.put("r", "api/topIdol");
		conn.asyncConnectRequest(params, RestClient.RequestMethod.GET);
	}

	/**
	 * Logic to take request for getting a top20 billionaire data from server
	 */
	private void fetchDataTop20Billionare() {

		// Same flow as fetchDataTop20Idol, with only the route differing.
		showPDialog();
		Connection conn = new Connection(getActivity(), new ConnectionInterface() {
			@Override
			public void callBackBegin(Object result, int responseCode) {
			}

			@Override
			public void callBackOnSuccess(Object result, int responseCode) {
				String jsonResult = (String) result;
				try {
					JSONObject jsonObj = new JSONObject(jsonResult);
					boolean success = jsonObj.getBoolean("status");
					final String message = jsonObj.getString("message");

					if (success) {
						JSONObject data = jsonObj.getJSONObject("data");

						JSONArray dayJson = data.getJSONArray("Day");
						top20PagerAdapter.updateTop20DayFragment(dayJson);

						JSONArray weekJson = data.getJSONArray("Week");
						top20PagerAdapter.updateTop20WeekFragment(weekJson);

						JSONArray monthJson = data.getJSONArray("Month");
						top20PagerAdapter.updateTop20MonthFragment(monthJson);

						JSONArray allJson = data.getJSONArray("All");
						top20PagerAdapter.updateTop20AllFragment(allJson);
					} else {
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							}
						});
					}
					hidePDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void callBackOnConnect(Object result, int responseCode) {
			}

			@Override
			public void callBackOnFailed(Object result, int responseCode) {
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() != null) {
							hidePDialog();
							Toast.makeText(getActivity(), R.string.error_connect, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void callBackOnFinish(Object result, int responseCode) {
			}

			@Override
			public void showPopUpMessage(String type, String data, View.OnClickListener listener) {

			}
		}, "http://beta.app.example/index.php", false, 0, "Loading TOP 20 talent");

		HashMap<String, String> params = new HashMap<String, String>();
		// This route asks for the billionaire ranking.
		params.put("r", "api/topBillionaire");
		conn.asyncConnectRequest(params, RestClient.RequestMethod.GET);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the profile action while this fragment's menu contributions are active. Nothing is
		// inflated here.
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.action_profile);
			menuItem.setVisible(false);
		}
	}

	private void showPDialog() {
		// Built from getActivity(), so it must be called while the fragment is attached.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage("Loading...");
		pDialog.show();
	}

	private void hidePDialog() {
		// The null check makes repeated calls harmless, and clearing the field records that no
		// dialog is showing.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
}
