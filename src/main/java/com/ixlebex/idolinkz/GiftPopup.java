/*
 * Shows a bottom-sheet gift picker dialog, loads its gift list and the user's gold balance from
 * the server, and reports the chosen gift and quantity to a caller-supplied GiftInterface.
 * showGiftPopup binds the views into static fields, then starts the gift load and the balance
 * request and shows the dialog. Category taps call categorySelected, which swaps in an empty gift
 * list and reloads, and the load callback fills that list and rebuilds the pager adapter. Every
 * piece of popup state is static and shared, so opening a second popup overwrites the views and
 * the selection the first one used.
 */
package com.ixlebex.idolinkz;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.adapter.GiftPagerAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GiftPopup {

    /**
     * Three gift tabs, matched in the load callback to category_id "1", "2" and "3" respectively.
     */
    private enum GiftCategory {
        ELEMENTARY,
        INTERMEDIATE,
        ADVANCE
    }

    /**
     * Pager showing the gifts of the current tab; it gets a new GiftPagerAdapter after every
     * category switch and after every parsed response entry.
     */
    private static ViewPager defaultViewpager;
    private static CircleIndicator defaultIndicator;
    private static GiftPagerAdapter defaultPagerAdapter;
    /**
     * The list the pager adapter is built over; it is replaced on every open and every tab switch,
     * and that reference swap is what lets an older in-flight load detect that it is stale.
     */
    private static ArrayList<GiftModel> gifts;

    private static Spinner qtySpinner;
    private static Activity selfActivity;
    private static Fragment self;

    private static TextView goldBalance;
    /**
     * Tab whose gifts the next load response keeps; it also decides which category_id the parser
     * accepts.
     */
    private static GiftCategory currentVisibleGift;
    /**
     * Tab layout currently painted as selected, so the next tap can reset it to gray.
     */
    private static LinearLayout prevSelectedCategory;

    /**
     * Tab captions, overwritten with the server's category names in response order.
     */
    private static TextView textElementary, textIntermediate, textAdvance, tvRecharge;

    /**
     * Builds and shows the popup for activity, which must be a RoomActivity, GoLiveRecordActivity
     * or RoomActivityPotrait for the pager adapter to be created; userId and token are sent only
     * with the balance request.
     */
    public static void showGiftPopup(final Activity activity, final GiftInterface giftCallback, String userId, String token) {
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(R.layout.dialog_gift))
                .setCancelable(true)
                .setGravity(android.view.Gravity.BOTTOM)
				.setOnDismissListener(new OnDismissListener() {
					// On dismiss, pending requests are detached and cancelled so their callbacks
					// no longer touch this popup's views, and only then is the caller told.
					@Override
					public void onDismiss(DialogPlus dialog) {
						if (loadGiftConnection != null) {
							try {
								// The target is cleared before cancelling, and the field is nulled
								// so a later dismiss does not cancel it again.
								loadGiftConnection.setTarget(null);
								loadGiftConnection.cancel(true);
								loadGiftConnection = null;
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

						// giftCallback may be null; the popup still works, but sending and
						// dismissal are then reported to no one.
						if (giftCallback != null) {
							giftCallback.onGiftPopUpDismissed();
						}
					}
				})
                .create();

        //Object List Initialization
        textElementary = (TextView) dialog.findViewById(R.id.textElementary);
        tvRecharge = (TextView) dialog.findViewById(R.id.tvRecharge);
        textIntermediate = (TextView) dialog.findViewById(R.id.textIntermediate);
        textAdvance = (TextView) dialog.findViewById(R.id.textAdvance);
        defaultViewpager = (ViewPager) dialog.findViewById(R.id.viewpager_default);
        defaultIndicator = (CircleIndicator) dialog.findViewById(R.id.indicator_default);
        // The dot indicator stays hidden even though it is re-bound to the pager after every load.
        defaultIndicator.setVisibility(View.GONE);
        // loadingBar must be bound before loadGiftsActivityNew runs, because that method shows it
        // immediately.
        loadingBar = (ProgressBar) dialog.findViewById(R.id.loadingView);
        qtySpinner = (Spinner) dialog.findViewById(R.id.qtySpinner);
        goldBalance = (TextView) dialog.findViewById(R.id.balanceTV);

		tvRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recharging is not done here; the tap only shows a hint toast.
				Toast.makeText(activity, "Go to Menu Profile -> Topup Coin to recharge golds", Toast.LENGTH_LONG).show();
			}
		});

        final Button sendButton = (Button) dialog.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback the tap does nothing, not even the empty-selection toast.
                if (giftCallback != null) {
                    // The spinner holds Integers, so the text always parses; for example picking
                    // 18 sends qty 18. On the ADVANCE tab the spinner is disabled and holds only
                    // 5, so qty is always 5 there.
                    String qtyString = qtySpinner.getSelectedItem().toString();
                    int qty = Integer.parseInt(qtyString);
                    // selectedGift is set only through GiftHandler.onSelectGift and is cleared on
                    // every load, so a tab switch forces a fresh pick.
                    if (selectedGift != null) {
                        giftCallback.onSendGift(selectedGift, qty);
                    }else {
                        Toast.makeText(activity, "Please select the gift you want to send", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


		// Cleared here as well as in loadGiftsActivityNew, so a gift picked in an earlier popup
		// can never be sent from this one.
		selectedGift = null;

        View.OnClickListener categoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categorySelected(view);
            }
        };

        LinearLayout elementaryCategory = (LinearLayout) dialog.findViewById(R.id.elementary);
        elementaryCategory.setOnClickListener(categoryListener);
        // Children are made non-clickable so a tap anywhere inside the tab falls through to the
        // layout's own listener; a clickable child would consume the touch and categorySelected
        // would never run.
        for (int i=0; i < elementaryCategory.getChildCount(); i++){
            View v = elementaryCategory.getChildAt(i);
            v.setClickable(false);
            v.setFocusable(false);
        }

        LinearLayout intermediateCategory = (LinearLayout) dialog.findViewById(R.id.intermediate);
        intermediateCategory.setOnClickListener(categoryListener);
        for (int i=0; i < intermediateCategory.getChildCount(); i++){
            View v = intermediateCategory.getChildAt(i);
            v.setClickable(false);
            v.setFocusable(false);
        }

        LinearLayout advanceCategory = (LinearLayout) dialog.findViewById(R.id.advance);
        advanceCategory.setOnClickListener(categoryListener);
        for (int i=0; i < advanceCategory.getChildCount(); i++){
            View v = advanceCategory.getChildAt(i);
            v.setClickable(false);
            v.setFocusable(false);
        }

        // The popup always opens on ELEMENTARY regardless of which tab was used last time.
        currentVisibleGift = GiftCategory.ELEMENTARY;
        prevSelectedCategory = elementaryCategory;

        // A fresh list must exist before loading, because the load callback compares against this
        // exact reference.
        gifts = new ArrayList<>();
        // Set before the requests start, because both response paths post their work through
        // selfActivity.
        selfActivity = activity;

        // Retrofit must be built before loadGiftsActivityNew, which creates its service from the
        // retrofit field.
        initializeRetrofit();
        loadGiftsActivityNew();

        getUserProperties(userId, token);

        // ELEMENTARY is the default tab, so the spinner starts with the gift quantities.
        setDefaultGiftQuantityList(activity);

        dialog.show();
    }

    /**
     * Switches the visible tab: restyles the tabs, sets the matching quantity choices, clears the
     * pager and reloads gifts for the new tab. A view with some other id only grays the old tab
     * and still reloads for the unchanged category.
     */
    private static void categorySelected(View v){
        if (prevSelectedCategory != null) {
            // The old tab is reset first, so tapping the already selected tab ends up red again
            // after the switch below.
            prevSelectedCategory.setBackgroundResource(R.color.grayCategoryGift);
        }

        switch (v.getId()){
            case  R.id.elementary :
                currentVisibleGift = GiftCategory.ELEMENTARY;
                prevSelectedCategory =  (LinearLayout)v;
                prevSelectedCategory.setBackgroundResource(R.color.red_idolinkz);
                setDefaultGiftQuantityList(selfActivity);
                break;
            case R.id.intermediate:
                currentVisibleGift = GiftCategory.INTERMEDIATE;
                prevSelectedCategory =  (LinearLayout)v;
                prevSelectedCategory.setBackgroundResource(R.color.red_idolinkz);
                setDefaultGiftQuantityList(selfActivity);
                break;
            case R.id.advance:
                currentVisibleGift = GiftCategory.ADVANCE;
                prevSelectedCategory =  (LinearLayout)v;
                prevSelectedCategory.setBackgroundResource(R.color.red_idolinkz);
                // ADVANCE uses the single fixed value list instead of the gift quantities, and the
                // spinner is disabled.
                setDefaultRequestSecondList(selfActivity);
                break;
            default:
                break;
        };

        // Replacing the list makes any load still in flight see requestGifts != gifts and drop its
        // result, so a late answer for the old tab cannot fill the new one.
        gifts = new ArrayList<GiftModel>();

        try {
            // Tries each supported host activity in turn; a failed cast throws and falls through
            // to the next one, so the pager shows an empty page while loading.
            defaultPagerAdapter = new GiftPagerAdapter(((RoomActivity)selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
        } catch (Exception e){
            try {
                defaultPagerAdapter = new GiftPagerAdapter(((GoLiveRecordActivity) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
            } catch (Exception e1) {
                defaultPagerAdapter = new GiftPagerAdapter(((RoomActivityPotrait) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
            }
        }

        defaultViewpager.setAdapter(defaultPagerAdapter);
        defaultIndicator.setViewPager(defaultViewpager);

        // A new Retrofit instance is built on every tab switch before the reload.
        initializeRetrofit();
        loadGiftsActivityNew();

    }

    /**
     * Selection handler passed to every GiftPagerAdapter; it only records the picked gift, and
     * sending stays with the Send button.
     */
    private static class GiftHandler implements GiftInterface {

        @Override
        public void onSendGift(GiftModel selectedGift, int qty) {
        }

        @Override
        public void onSelectGift(final GiftModel selectedGift) {
            // Writes the shared static selection that the Send button reads.
            GiftPopup.selectedGift = selectedGift;
        }

		@Override
		public void onGiftPopUpDismissed() {

		}
	}

    //API Service
    private static Retrofit retrofit;
    /**
     * Spinner shown while the gift list is loading and hidden when the request succeeds or fails.
     */
    private static ProgressBar loadingBar;
    /**
     * Gift last picked in the pager, or null when nothing is picked.
     */
    private static GiftModel selectedGift = null;
    /**
     * Cancelled on dismiss when it is non-null; nothing in this class assigns it.
     */
    private static Connection loadGiftConnection = null;


    private static void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("http://beta.giftapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Requests the full gift catalogue and keeps only the gifts of currentVisibleGift. The request
     * runs asynchronously, and parsing and adapter updates are posted to the UI thread.
     */
    private static void loadGiftsActivityNew(){
        // Any earlier pick is cleared, since the list it came from is about to be replaced.
        selectedGift = null;

        loadingBar.setVisibility(View.VISIBLE);

		APIService sendService = retrofit.create(APIService.class);

        Call<ResponseBody> giftResults = sendService.getGift();
        // Captures the list current at request time; the callback uses this reference to detect a
        // tab switch made while the request was pending.
        final ArrayList<GiftModel> requestGifts = gifts;

        giftResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(final Result<ResponseBody> result) {
                loadingBar.setVisibility(View.GONE);

                selfActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response is stale because the tab changed or the popup was reopened,
                        // so nothing is parsed or shown.
                        if (requestGifts != gifts) {
                            return;
                        }
                        try {
                            // Reads the whole response body as a string; a read failure lands in
                            // the IOException branch below, which leaves the pager unchanged.
                            String jsonData = result.data.string();
                            JSONObject jsonObj = new JSONObject(jsonData);

                            JSONArray data = jsonObj.getJSONArray("data");


                            // The first pass only labels the tabs by position: entries 0, 1 and 2
                            // name Elementary, Intermediate and Advance, and any further entries
                            // are ignored. An entry without category_name sets an empty caption.
                            for(int i = 0 ; i < data.length();i++){
                                JSONObject categoryGift = (JSONObject) data.get(i);

                                String categoryName= "";
                                if(categoryGift.has("category_name")){
                                    categoryName = categoryGift.getString("category_name");
                                }
                                switch (i) {
                                    case 0:
                                        textElementary.setText(categoryName);
                                        break;
                                    case 1:
                                        textIntermediate.setText(categoryName);
                                        break;
                                    case 2:
                                        textAdvance.setText(categoryName);
                                        break;
                                }
                            }

                            // The second pass filters by category_id rather than by position, so
                            // the server's order does not affect which gifts a tab shows.
                            for(int i = 0 ; i < data.length();i++){
                                JSONObject categoryGift = (JSONObject) data.get(i);

                                String categoryName= "";
                                if(categoryGift.has("category_name")){
                                    categoryName = categoryGift.getString("category_name");
                                }
                                //Get Data sesuai current gift category yang dipilih/akan ditampilkan
								boolean appropriateCategory = false;
								if(categoryGift.has("category_id")){
									switch (currentVisibleGift){
										case ELEMENTARY:
											// The id comparison ignores case and must equal the
											// exact string, so an id of "01" would not match.
											if( categoryGift.getString("category_id").equalsIgnoreCase("1") )
												appropriateCategory = true;
											break;
										case INTERMEDIATE:
										    if( categoryGift.getString("category_id").equalsIgnoreCase("2") )
										        appropriateCategory = true;
											break;
										case ADVANCE:
											if( categoryGift.getString("category_id").equalsIgnoreCase("3") )
												appropriateCategory = true;
											break;
										default:
											break;
									}
								}

								if(appropriateCategory) {

                                    JSONArray gift = categoryGift.getJSONArray("gift");
                                    // Every gift object must have image_url, code, gift_id and
                                    // price; a missing key throws JSONException, and the catch
                                    // below then shows whatever was collected so far.
                                    if(gift.length() > 0) {
                                        for (int j = 0; j < gift.length(); j++) {
                                            JSONObject eachGift = (JSONObject) gift.get(j);

                                            String imageUrl = eachGift.getString("image_url");
                                            String name = eachGift.getString("code");
                                            String giftID = eachGift.getString("gift_id");
                                            // The price arrives as a string and is parsed to a
                                            // double, for example "25" becomes 25.0.
                                            double price = Double.parseDouble(eachGift.getString("price"));

                                            String s = "";
                                            if(categoryGift.has("category_id")){
                                                s = categoryGift.getString("category_id");
                                            }
                                            // The gift keeps its category name and id, with an
                                            // empty id when the entry lacks category_id.
                                            GiftModel newGift = new GiftModel(imageUrl, name, price);
                                            newGift.setGiftCategory(categoryName);
                                            newGift.setGiftCategoryId(s);
                                            newGift.setGiftID(giftID);
                                            gifts.add(newGift);
                                        }
                                    } else {

                                        // This code already runs on the UI thread, so this extra
                                        // post only delays the toast slightly.
                                        selfActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(selfActivity, "Selected gift category is empty", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // When the matching category has no gifts, the method
                                        // returns before building an adapter, so the pager keeps
                                        // the empty adapter set by the tab switch.
                                        return;

                                    }
                                }


                                // The adapter is rebuilt after every response entry, whether it
                                // matched or not. With three entries on INTERMEDIATE, entry 0
                                // builds an empty pager, entry 1 adds its gifts and rebuilds, and
                                // entry 2 rebuilds again over the same full list.
                                try {
                                    defaultPagerAdapter = new GiftPagerAdapter(((RoomActivity) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                    defaultViewpager.setAdapter(defaultPagerAdapter);
                                    defaultIndicator.setViewPager(defaultViewpager);
                                } catch (Exception e) {
                                    try {
                                        defaultPagerAdapter = new GiftPagerAdapter(((GoLiveRecordActivity) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                        defaultViewpager.setAdapter(defaultPagerAdapter);
                                        defaultIndicator.setViewPager(defaultViewpager);
                                    } catch (Exception e1) {
                                        defaultPagerAdapter = new GiftPagerAdapter(((RoomActivityPotrait) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                        defaultViewpager.setAdapter(defaultPagerAdapter);
                                        defaultIndicator.setViewPager(defaultViewpager);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // After a parse error, the pager is still rebuilt over the gifts added
                            // before the error, using the same activity fallback chain.
                            try {
                                defaultPagerAdapter = new GiftPagerAdapter(((RoomActivity) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                defaultViewpager.setAdapter(defaultPagerAdapter);
                                defaultIndicator.setViewPager(defaultViewpager);
                            } catch (Exception e1) {
                                try {
                                    defaultPagerAdapter = new GiftPagerAdapter(((GoLiveRecordActivity) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                    defaultViewpager.setAdapter(defaultPagerAdapter);
                                    defaultIndicator.setViewPager(defaultViewpager);
                                } catch (Exception e2) {
                                    defaultPagerAdapter = new GiftPagerAdapter(((RoomActivityPotrait) selfActivity).getSupportFragmentManager(), gifts, selfActivity, new GiftHandler());
                                    defaultViewpager.setAdapter(defaultPagerAdapter);
                                    defaultIndicator.setViewPager(defaultViewpager);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                // On failure the loading bar is hidden and the pager is left as it was, with no
                // message to the user.
                selfActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                    }
                });
            }
        });


    }

    /**
     * Fills the spinner with the gift quantities and enables it; errors such as an unbound spinner
     * are only printed.
     */
    private static void setDefaultGiftQuantityList(Activity activity) {
        try {
            ArrayList<Integer> qtyArray = getGiftQuantityList();
            ArrayAdapter<Integer> qtyAdapter = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, qtyArray);
            qtySpinner.setAdapter(qtyAdapter);
            qtySpinner.setEnabled(true);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fills the spinner with the fixed ADVANCE list and disables it, so the user cannot change the
     * value.
     */
    private static void setDefaultRequestSecondList(Activity activity){
        try {
            ArrayList<Integer> qtyArray = getRequestSecondList();
            ArrayAdapter<Integer> qtyAdapter = new ArrayAdapter<Integer>( activity, android.R.layout.simple_spinner_item, qtyArray );
            qtySpinner.setAdapter(qtyAdapter);
            qtySpinner.setEnabled(false);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fixed quantity choices in display order; the first item, 1, is the spinner's initial
     * selection.
     */
    private static ArrayList<Integer> getGiftQuantityList(){
        ArrayList<Integer> qtyArray = new ArrayList<Integer>();
        qtyArray.add(1);
        qtyArray.add(2);
        qtyArray.add(18);
        qtyArray.add(88);
        qtyArray.add(168);

        return qtyArray;
    }

    /**
     * A one-item list holding 5, the only value the ADVANCE tab ever sends.
     */
    private static ArrayList<Integer> getRequestSecondList(){
        ArrayList<Integer> qtyArray = new ArrayList<Integer>();
        qtyArray.add(5);

        return qtyArray;
    }
    /**
     * Pending balance request, kept so the dismiss listener can detach and cancel it.
     */
    private static Connection getUserPropertiesConnection;

    /**
     * Posts user_id and token to fetch the user's properties, and on success shows the gold
     * balance in the popup.
     */
    private static void getUserProperties(String userId, String token) {
        getUserPropertiesConnection = new Connection(selfActivity, new ConnectionInterface() {
            @Override
            public void callBackBegin(Object o, int i) {

            }

            @Override
            public void callBackOnSuccess(Object o, int i) {

                // The success payload is expected to be the raw response string; the cast throws
                // if it is not, and nothing catches it here.
                final String jsonString = (String) o;

                selfActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);

                            // A missing or non-boolean status throws and is caught below, so the
                            // balance label keeps its old text.
                            boolean success = jsonObj.getBoolean("status");

                            if (success) {
                                JSONObject data = jsonObj.getJSONObject("data");

                                String avatar = "";
                                // Defaults apply when a key is absent; for example, with no
                                // gold_balance the label shows 0.
                                String goldBalance = "0";
                                String loveCardBalance = "0";
                                String level = "0";
                                String vip = "";

                                // Inside this block, the local string named goldBalance hides the
                                // static TextView field of the same name.
                                if (data.has("avatar_url")) { avatar = data.getString("avatar_url"); }
                                if (data.has("gold_balance")) { goldBalance = data.getString("gold_balance"); }
                                if (data.has("lovecard_balance")) { loveCardBalance = data.getString("lovecard_balance"); }
                                if (data.has("level_id")) { level = data.getString("level_id"); }
                                // vip becomes "vip" only when the key exists and is not JSON null,
                                // whatever its value.
                                if (data.has("vip")) { if(!data.isNull("vip")){vip = "vip";} }


                                //CHECK APABILA STRING KOSONG ATAU TIDAK
                                if (avatar != null && avatar.length() > 0) {
                                }

                                // The gold balance is the one value passed on: for example "1500"
                                // parses to 1500 and is shown. A non-integer value such as "15.5"
                                // fails to parse and is only printed.
                                if (goldBalance != null && goldBalance.length() > 0) {
                                    try {
                                        GiftPopup.setGoldBalance(Long.parseLong(goldBalance));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                if (loveCardBalance != null && loveCardBalance.length() > 0) {
                                }

                                if (level != null && level.length() > 0) {
                                }

                                if (vip != null && vip.length() > 0) {
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object o, int i) {

            }

            @Override
            public void callBackOnFinish(Object o, int i) {

            }

            @Override
            public void callBackOnConnect(Object o, int i) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }
        }, "https://beta.giftapp.example/index.php?r=api/GetUserProperties", false, 0, "");

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("user_id", userId);
        params.put("token", token);

        // The request starts immediately; its results arrive through the interface above, and of
        // its callbacks only the success one does anything.
        getUserPropertiesConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Updates the balance label from any thread by posting to the UI thread. It does nothing
     * before a popup has bound the label and activity, and it ignores negative values.
     */
    public static void setGoldBalance(final long balance) {
        if (balance >= 0 && goldBalance != null && selfActivity != null) {
            selfActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the plain number without grouping, for example 1500 as "1500".
                    goldBalance.setText(String.valueOf(balance));
                }
            });
        }
    }
}
