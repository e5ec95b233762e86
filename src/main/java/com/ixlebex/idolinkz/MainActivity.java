/*
 * Main screen shown after login. onCreate reads which page the launching intent asks for, restores
 * or creates the page fragment, and closes at once when the session holds no user data. Otherwise
 * it starts the chat service and sends several background requests: token check, forbidden words,
 * user data and user properties. Their callbacks move to the UI thread and write the results into
 * the session or into a singleton. The options menu swaps pages in the container or opens search
 * and the live broadcast. The current page lives in a static field that is saved and restored
 * across recreation, and onDestroy cancels the three pending Connection requests.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlebex.idolinkz.adapter.IdolAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.config.Constants;
import com.ixlebex.idolinkz.eventbus.EventUserAuth;
import com.ixlebex.idolinkz.chat.ChatService;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.fragment.MoreFragment;
import com.ixlebex.idolinkz.fragment.PesanFragment;
import com.ixlebex.idolinkz.fragment.SearchFragment;
import com.ixlebex.idolinkz.fragment.TimelineFragment;
import com.ixlebex.idolinkz.model.MenuItemModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.ixlebex.idolinkz.model.UserModel;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import roboguice.activity.RoboActionBarActivity;

/**
 * The injected Bus field is filled in by the RoboGuice base activity during super.onCreate, so it
 * is ready before init() posts to it.
 */
public class MainActivity extends RoboActionBarActivity {

	//--------------------- [START : Declaring/Defining Fields/Variables] ----------------------------------/

    //Screen Options Variables.
	public static final int ICON_IDOLINKZ = 1;
	public static final int DROPDOWN_MENU = 2;
	
	/**
	 * Extras key for the page to open: the value 5 opens the message inbox, and any other value or
	 * no value opens the home page.
	 */
	public static final String ACTIVE_VIEW = "active_view";
	/**
	 * Being static, the value is shared by every instance of this activity, and each onCreate
	 * overwrites it.
	 */
	public static int activeFragmentID = 1; // Fragment id taken from the launching intent's extras.
	

	private int shortCutMenu = -1;
	protected IdolinkzApplication app; //Used as instance to Idolinkz global variables.	

    /**
     * Created in onCreate before any request is built, because every request method reads the user
     * id and token from it.
     */
    UserSessionManager session; //Tracks user data throughout app.

	/**
	 * Kept as fields so onDestroy can detach and cancel any request still in flight.
	 */
	private Connection validateTokenConnection;
	private Connection getForbiddenWordConnection;
	private Connection getUserPropertiesConnection;

	private Toolbar toolbar;
	private ProgressBar loadingView;
	
	/**
	 * Static, so it outlives a single activity instance. showPage and setAsActiveFragment replace
	 * it, onSaveInstanceState stores it, and onCreate restores it.
	 */
	public static Fragment activeFragment = null;

	/**
	 * Registered in onResume and unregistered in onPause, so this activity receives bus events
	 * only while it is in the foreground.
	 */
	@Inject Bus mBus;

	//--------------------- [END : Declaring/Defining Fields/Variables] ----------------------------------//


	//--------------------- [START : Override Android Activity.java Methods such as onCreate,onDestroy] --//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before any content is set, which
		// is why this comes before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Reset first, so a value left by an earlier launch cannot carry over when the new intent
		// has no extras.
		activeFragmentID = 1;

		try {
			Bundle b = this.getIntent().getExtras();
			if(b != null)
			{
				// A missing key falls back to 1, the home page.
				activeFragmentID = b.getInt(ACTIVE_VIEW, 1);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// After recreation the fragment manager has already put the old page back into the
		// container, so only the static reference is refreshed here.
		if (savedInstanceState != null)
			activeFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");

		app = (IdolinkzApplication) getApplication();
		app.runUpdatesIfNecessary();

		FacebookSdk.sdkInitialize(app);

		setContentView(R.layout.activity_main);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		loadingView = (ProgressBar) findViewById(R.id.loadingView);

		session = new UserSessionManager(getApplicationContext());

		//No stored user data: close this screen.
		if(session.hasNoUserData()) {
			// finish() only schedules the close and does not return. The else branch keeps the
			// service and the session-based requests from running when no user is stored.
			finish();
		}
		else
		{
			startService(new Intent(this, ChatService.class));

			// Only on a fresh start. After recreation, replacing would discard the restored page.
			if (savedInstanceState == null) {
				// active_view 5 is the message inbox (the chat notification's target), else the home tabs.
				setAsActiveFragment(activeFragmentID == 5 ? new PesanFragment() : HomeFragment.newInstance());
				// Not added to the back stack, so pressing back from this first page leaves the
				// activity.
				getSupportFragmentManager().beginTransaction().replace(R.id.container, activeFragment).commit();
			}

			//Define what initializing items should be done.
			init();

			//Checks if user's authentication token is valid.
			validateToken();
		}
	}

	//Save the active fragment so it can be restored when the activity is recreated.
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// putFragment throws when the fragment is not attached to this manager, and the static
		// field may hold a page that is not attached yet. The isAdded check avoids that.
		if (MainActivity.activeFragment != null && MainActivity.activeFragment.isAdded())
			getSupportFragmentManager().putFragment(outState, "mContent", MainActivity.activeFragment);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both chat rooms and the live broadcast are started with CHAT_ROOM_CODE, so a kick from
		// either one shows this dialog.
		if (requestCode == IdolAdapter.CHAT_ROOM_CODE && resultCode == RoomActivity.KICKED_FROM_ROOM) {
			String reason = data.getStringExtra("room_kicked_reason");
			// Falls back to the default text when the room gave no reason.
			if (reason == null) {
				reason = getString(R.string.default_kicked_from_room_message);
			}
			//show alert dialog with reason
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(reason);
			// A null listener makes the button simply dismiss the dialog.
			alert.setPositiveButton("OK", null);
			alert.show();
		}
	}
    //--------------------- [END : Override Android Activity.java Methods such as onCreate,onDestroy] --- //

    //--------------------- [START : Methods/ Connection Method] ---------------------------------------//

    //Checks the stored session token against the server; logs the user out if it is invalid.
	private void validateToken() {
		// Connection callbacks may arrive off the UI thread, so each one moves to it with
		// runOnUiThread before touching views or showing toasts.
		validateTokenConnection = new Connection(this, new ConnectionInterface() {

            @Override
            public void callBackOnSuccess(Object value, int code) {

                final String jsonString = (String) value;
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            loadingView.setVisibility(View.GONE);
                            JSONObject jsonObj = new JSONObject(jsonString);
                            // A missing status throws JSONException, which is only logged. The
                            // loader is already hidden at that point and no logout happens.
                            boolean is_success = jsonObj.getBoolean("status");
                            if (!is_success) {
                                String message = jsonObj.getString("message");
                                //if invalid token, auto logout.
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                // Only an explicit false status logs the user out. A network
                                // failure, handled in callBackOnFailed, shows a toast and keeps
                                // the session.
                                session.logoutUser();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object value, int code) {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, "Connection Error leading to failure in authenticating user. \nPlease, check your connection.", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void showPopUpMessage(String title, String msg,
                                         View.OnClickListener positive) {
            }

            @Override
            public void callBackBegin(Object value, int code) {
            }

            @Override
            public void callBackOnConnect(Object value, int code) {
            }

            @Override
            public void callBackOnFinish(Object value, int code) {
            }

        }, "https://beta.api.example/index.php?r=api/checkToken",false, 0,"Validate token...");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", session.getUserAsModel().getId());
		// The id and token are read again from the stored user model each time the request is
		// built.
		map.put("token", session.getUserAsModel().getToken());

        validateTokenConnection.asyncConnectRequest(map, RestClient.RequestMethod.POST);
	}

	//Loads the forbidden words from the server into the singleton list, lowercased.
	private void getForbiddenWord() {
		getForbiddenWordConnection = new Connection(this, new ConnectionInterface() {

			@Override
			public void showPopUpMessage(String title, String msg,
					View.OnClickListener positive) {
			
			}
			
			@Override
			public void callBackOnSuccess(Object value, int code) {
				
				final String jsonString = (String) value;
				MainActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {

                            loadingView.setVisibility(View.GONE);
							JSONObject jsonObj = new JSONObject(jsonString);
							boolean is_success = jsonObj.getBoolean("status");
							if (is_success) {
								JSONArray data = jsonObj.getJSONArray("data");
								for(int i = 0; i < data.length(); i++)
								{
									String word = (String)data.get(i);
									// Each word is lowercased before it is added. The collection
									// is not cleared first, so entries from an earlier load
									// remain.
									IdolinkzSingleton.getInstance().forbiddenWords.add(word.toLowerCase());
								}
							} else {
								String message = jsonObj.getString("message");
								Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
							}
						
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			}
			

			@Override
			public void callBackOnFailed(Object value, int code) {
				MainActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

                        loadingView.setVisibility(View.GONE);
						Toast.makeText(MainActivity.this, "Failed on load forbidden words", Toast.LENGTH_SHORT).show();
					}
				});
				
			}

			@Override
			public void callBackBegin(Object value, int code) {
				
			}

			@Override
			public void callBackOnConnect(Object value, int code) {
				
			}

			@Override
			public void callBackOnFinish(Object value, int code) {
				
			}
			
		}, "http://beta.api.example/index.php",false, 0,"Load Forbidden Words...");
				
		HashMap<String, String> map  = new  HashMap<String, String>();
		// The API route travels as the query parameter r of a GET request.
		map.put("r", "api/forbiddenWord");
		
		getForbiddenWordConnection.asyncConnectRequest(map, RestClient.RequestMethod.GET);
	}
	
	//Get user data from api.
	private void getUserData()
	{
        try {
            // fetchData is given this activity and a callback. Any exception thrown while starting
            // the fetch is only logged, and the screen carries on without fresh user data.
            session.fetchData(session.getUserAsModel().getId(), this, new UserSessionManager.FetchDataCallback() {

                @Override
                public void onSuccess(final UserModel userData) {
                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // Each field is written to the session only when present. The
                                // image and nickname need only be non-null, so an empty string is
                                // stored, while gender and cover also need a non-empty value.
                                if (userData != null) {
                                    // Store it to app memory

                                    if (userData.getImageUrl() != null) {
                                        session.updateUserImageProfile(userData.getImageUrl());
                                    }

                                    if (userData.getNickname() != null) {
                                        session.updateNickName(userData.getNickname());
                                    }
                                    if (userData.getGender() != null && userData.getGender().length() > 0) {
                                        session.updateGender(userData.getGender());
                                    }
                                    if (userData.getCoverUrl() != null && userData.getCoverUrl().length() > 0) {
                                        session.updateUserCoverImage(userData.getCoverUrl());
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                // On failure the session keeps whatever values it already had.
                @Override
                public void onFailed(String message) {
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Fetches the user's properties and stores the avatar, idol list, level and VIP rank in the
	 * session. Missing keys fall back to the defaults set below.
	 */
	private void getUserProperties() {

		getUserPropertiesConnection = new Connection(MainActivity.this, new ConnectionInterface() {

			@Override
			public void showPopUpMessage(String title, String msg,
					View.OnClickListener positive) {
			
			}

			@Override
			public void callBackOnSuccess(Object value, int code) {
			
				final String jsonString = (String) value;
				MainActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {


							//fetching data from API.
							JSONObject jsonObj = new JSONObject(jsonString);
							boolean is_success = jsonObj.getBoolean("status");
							if (is_success) {
								JSONObject data = jsonObj.getJSONObject("data");

								String avatarURL = "";
								if (data.has("avatar_url")) {
									avatarURL = data.getString("avatar_url");
								}

								String goldCoins = "0";   if (data.has("gold_balance")) { goldCoins= data.getString("gold_balance"); }
								String loveCards = "0"; if (data.has("lovecard_balance")) { loveCards = data.getString("lovecard_balance"); }
								String level = "0"; if (data.has("level_id")) { level= data.getString("level_id"); }
								String rank = "";
								// The rank becomes "vip" whenever the key exists and is not JSON
								// null, so any present value gives "vip". For example, "vip": 0
								// still yields "vip".
								if (data.has("vip"))
								{
									if (data.isNull("vip")) {
										rank  = "";
									} else {
										rank = "vip";
									}
								}

								JSONArray idolList = null;
								if (data.has("idol_list"))
								{
									if (!data.isNull("idol_list")) {
										idolList = data.getJSONArray("idol_list");
									}
								}

								//store the idol list in the session as a comma-separated string.
								String idolListStr = "";
								if (idolList != null) {
									for(int i = 0; i < idolList.length(); i++) {
										// The comma goes after every element except the last. For
										// example, ["a","b","c"] becomes "a,b,c". A missing or
										// null list leaves "", which is still stored and clears
										// any earlier list.
										idolListStr += idolList.getString(i) + (i == idolList.length() - 1 ? "": ",");
									}
								}
								session.updateIdolList(idolListStr);

								// avatarURL starts as "" and is never null here, so an absent
								// avatar stores "".
								if (avatarURL != null && avatarURL.length() > 0) {
									session.updateAvatar(avatarURL);
								} else {
									session.updateAvatar("");
								}

								if (goldCoins != null) {
									if (goldCoins.length() > 0)   {
									}
								}


								if (loveCards != null) {
									if (loveCards.length() > 0)   {
									}
								}

								// The default "0" is non-empty, so a response without level_id
								// stores level "0".
								if (level != null) {
									if (level.length() > 0) {
										session.updateLevel(level);
									}
								}

								// Any non-empty rank stores "vip", and an empty one stores "", so
								// a lost VIP flag is cleared from the session.
								if (rank != null && rank.length() > 0) {
									session.updateRank("vip");
								} else {
									session.updateRank("");
								}
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			// A failed request is ignored silently, and the session keeps its previous values.
			@Override
			public void callBackOnFailed(Object value, int code) {
			}

			@Override
			public void callBackBegin(Object value, int code) {

			}

			@Override
			public void callBackOnConnect(Object value, int code) {

			}

			@Override
			public void callBackOnFinish(Object value, int code) {

			}

		}, "https://beta.api.example/index.php?r=api/GetUserProperties",false, 0,"");

		HashMap<String, String> map  = new  HashMap<String, String>();
		map.put("user_id", session.getUserAsModel().getId());
		map.put("token", session.getUserAsModel().getToken());

		getUserPropertiesConnection.asyncConnectRequest(map, RestClient.RequestMethod.POST);
	}
	
	private void initGCM() {
		// Registration for push messages is attempted only when Play services are usable on this
		// device.
		if (checkPlayServices() == true) {
			app.initGCMRegistrationID();
		}
	}
	
	private boolean checkPlayServices() {
		boolean isSupport = true;
		// Any result other than SUCCESS returns false. A recoverable error shows the platform's
		// resolution dialog. Otherwise an alert appears whose OK button closes this activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("Idolinkz", "This device is not supported.");
			
				Helper.showSimpleAlertDialog(this, "This device is not supported.", new Helper.SimpleDialogCallback() {
					
					@Override
					public void onOkButtonClicked() {
						MainActivity.this.finish();						
					}
						
				});
			}

			isSupport = false;
		}
		
		return isSupport;		
	}

	private void init() {
		// The calls run in this order, but each sends its request asynchronously.
		getForbiddenWord();
		getUserData();
		getUserProperties();
		// Posted from onCreate, before onResume registers this activity, so only subscribers
		// already on the bus receive it.
		userAuth();
		initGCM();

		MenuItemModel.setInformationActive(false);
	}
	
	private void setActionBarTitle(String title)
	{
		 //HTML markup gives the title a smaller size and a light grey color.
		 getSupportActionBar().setTitle(Html.fromHtml("<small><font color = #e0e0e0>" + title + "</font><small>"));
	}
	
	/**
	 * Only updates the static reference. The caller must commit a fragment transaction to actually
	 * show the page.
	 */
	public void setAsActiveFragment(Fragment f)
	{
	    activeFragment = f;
	}
	
	private void shortCutToMessageInbox()
	{
		shortCutMenu = 3;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the pair balanced across
        // every pause and resume cycle.
        mBus.register(this);
        // A room or broadcast disconnects the shared socket when it is left; connecting it again
        // lets ChatService sign in again, so private chat goes on.
        SocketSingleton.instance().connectSocket();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }
    
	//--------------------- [END : Methods/ Connection Method] -----------------------------------------//

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
	      super.onPostCreate(savedInstanceState);	      
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	        super.onConfigurationChanged(newConfig);	       
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the click. Any other id returns false so the
		// base class can handle it.
		if (item.getItemId() == R.id.action_profile) {
			showPage(MoreFragment.newInstance());
			return true;
		}
		if (item.getItemId() == R.id.action_inbox) {
			showPage(new PesanFragment());
			return true;
		}
		if (item.getItemId() == R.id.drawer_feed) {
			// The social screen (timeline, friends and chat panes); with no current_view it opens on the timeline.
			showPage(new TimelineFragment());
			return true;
		}
		if (item.getItemId() == R.id.action_search_user) {
			startActivity(new Intent(this, SearchUserActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_search_page) {
			showPage(SearchFragment.newInstance());
			return true;
		}
		if (item.getItemId() == R.id.action_go_live) {
			goLive();
			return true;
		}
		return false;
	}

	//Shows a page of the main screen in place of the current one; back returns to it.
	private void showPage(Fragment page) {
		setAsActiveFragment(page);
		// The replaced page goes onto the back stack, so back pops to it.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, activeFragment).addToBackStack(null).commit();
	}

	//The server approves the user (GoLiveApproval) and prepares the live (GoliveInit), then the broadcast opens on the user's own room.
	private void goLive() {
		// The calls are chained: approval first, then preparation. The broadcast opens only if
		// neither call is refused.
		final UserModel user = session.getUserAsModel();
		final APIService liveService = new Retrofit.Builder()
				.baseUrl("https://beta.livestage.example")
				.addConverterFactory(GsonConverterFactory.create())
				.build().create(APIService.class);
		liveService.getIsApprovalAsJSON(user.getId(), "0", "0", "", "", "", "", "", "", "0").enqueue(new Callback<ResponseBody>() {
			@Override
			public void success(Result<ResponseBody> result) {
				if (isRefused(result)) {
					return;
				}
				liveService.getResultAsJSON(user.getUsername()).enqueue(new Callback<ResponseBody>() {
					@Override
					public void success(Result<ResponseBody> result) {
						if (isRefused(result)) {
							return;
						}
						// The extras describe the user's own room and mark it as live, so the
						// broadcast opens on that room.
						Intent intent = new Intent(MainActivity.this, GoLiveRecordActivity.class);
						intent.putExtra("username", user.getUsername());
						intent.putExtra("room_guid", user.getGuid());
						intent.putExtra("room_user_id", user.getId());
						intent.putExtra("room_user_name", user.getUsername());
						intent.putExtra("room_is_live", true);
						intent.putExtra("room_display_name", user.getNickname());
						intent.putExtra("room_avatar", user.getImageUrl());
						intent.putExtra("idol_level", user.getLevel());
						// The result returns to onActivityResult with CHAT_ROOM_CODE, so a kick
						// from the broadcast is reported like a kick from a chat room.
						startActivityForResult(intent, IdolAdapter.CHAT_ROOM_CODE);
					}

					@Override
					public void failure(TwitterException exception) {
						Toast.makeText(MainActivity.this, "Can not go live.\n" + exception.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void failure(TwitterException exception) {
				Toast.makeText(MainActivity.this, "Can not go live.\n" + exception.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	//Shows the server's message when it refuses.
	private boolean isRefused(Result<ResponseBody> result) {
		try {
			JSONObject jsonObj = new JSONObject(result.data.string());
			if (jsonObj.getBoolean("status")) {
				return false;
			}
			Toast.makeText(MainActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The keyboard is hidden before the base handling, so it closes even when back only pops a
		// page.
		hideKeyboard();
		super.onBackPressed();
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// Size values above 3 mean an extra-large screen. The shared configuration is marked as
		// large only while the menu opens, then restored, so the menu opens as it does on a large
		// screen.
		if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 3)
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each pending request is detached from this activity, cancelled and cleared. Exceptions
		// are logged, so one failure does not stop the others.
		if (validateTokenConnection != null) {
			try {
				validateTokenConnection.setTarget(null);
				validateTokenConnection.cancel(true);
				validateTokenConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getForbiddenWordConnection != null) {
			try {
				getForbiddenWordConnection.setTarget(null);
				getForbiddenWordConnection.cancel(true);
				getForbiddenWordConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (getUserPropertiesConnection != null) {
			try {
				getUserPropertiesConnection.setTarget(null);
				getUserPropertiesConnection.cancel(true);
				getUserPropertiesConnection = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}


	}

	private void hideKeyboard() {
		// The focused view's window token is needed to hide the keyboard. With no focused view,
		// the method does nothing.
		View view = this.getCurrentFocus();

		if(view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

    private void  userAuth() {
        // The guard skips the post if injection did not fill the bus.
        if (mBus != null) {
            mBus.post(new EventUserAuth());
        }
    }
	
}
