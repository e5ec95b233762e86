/*
 * Shows the VIP store: a fixed list of four VIP perks and, for users who are not yet VIP, a grid
 * of VIP packages priced in gold. When the view is created it first asks the backend for the
 * user's VIP status. A true status stores the "vip" rank in the session and shows the server's
 * message; otherwise the rank is cleared and the package list is fetched into the shared moneys
 * list. Tapping a package returns through onBuy, which posts a purchase and, on a true status,
 * shows the message, hides the package grid and stores the "vip" rank.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.AdaptiveGridView;
import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.StoreVIPCallback;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.ItemVIPAdapter;
import com.ixlebex.idolinkz.adapter.MoneyVIPAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.ItemVIPModel;
import com.ixlebex.idolinkz.model.MoneyVIPModel;
import com.ixlebex.idolinkz.model.vipList;
import com.ixlebex.idolinkz.model.vipStatus;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StoreVIPFragment extends BasePageFragment implements StoreVIPCallback {

    /**
     * onDestroy detaches and cancels each of these that is non-null; purchaseVIP assigns
     * purchaseVIPConnection every time it runs.
     */
    private Connection checkVIPConnection;
    private Connection fetchVIPMoneyListConnection;
    private Connection purchaseVIPConnection;

    private View rootView;
    private UserSessionManager session;
    /**
     * Held per instance; callbacks use it instead of getActivity().
     */
    private Activity parentActivity = null;

    private Fragment selfFragment = null;

    private View overlayScreen;

    private AdaptiveGridView moneyGV;
    private MoneyVIPAdapter moneyVIPAdapter;
    /**
     * Backing list shared with moneyVIPAdapter. It is cleared and refilled in place so the adapter
     * keeps the same reference, and onBuy indexes it with the adapter's position.
     */
    private ArrayList<MoneyVIPModel> moneys;
    /**
     * Holds the four fixed perk entries built in initializeVIPItemList; nothing here is loaded
     * from the network.
     */
    private ArrayList<ItemVIPModel> vipItems;
    private AdaptiveGridView itemGV;
    private ItemVIPAdapter itemVIPAdapter;

    private ProgressBar progressLoaderMoney;
    private ProgressBar progressLoaderItem;

    private ScrollView contentScroller;

    private TextView vipMessage;
    /**
     * Built in initializeRetrofit with a Gson converter; both network calls create their
     * APIService from it, so it must exist before checkVIPStatusNew runs.
     */
    Retrofit retrofit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Captured here, before onCreateView, so initialize() can hand it to the session manager
        // and to the adapters.
        parentActivity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_store_vip, container,
                false);

        initialize();
        return rootView;
    }

    /**
     * Finds the views and hides the overlay, both loaders and the message, so only what the
     * network callbacks later reveal becomes visible.
     */
    private void initialize() {
        session = new UserSessionManager(parentActivity);

        this.overlayScreen = rootView.findViewById(R.id.overlayScreen);
        overlayScreen.setVisibility(View.GONE);

        progressLoaderMoney = (ProgressBar) rootView.findViewById(R.id.moneyLoadingView);
        progressLoaderMoney.setVisibility(View.GONE);
        progressLoaderItem = (ProgressBar) rootView.findViewById(R.id.itemLoadingView);
        progressLoaderItem.setVisibility(View.GONE);
        vipMessage = (TextView) rootView.findViewById(R.id.vipMessage);
        vipMessage.setVisibility(View.GONE);

        contentScroller = (ScrollView) rootView.findViewById(R.id.contentScroller);

        // Order matters. Retrofit is built before the status check that uses it, and moneys and
        // its adapter exist before that check's callback can reach fetchVIPMoneyListNew and refill
        // them.
        initializeRetrofit();
        initializeMoneyList();
        checkVIPStatusNew();
        initializeVIPItemList();

        scrollViewToTop();
    }

    private void initializeMoneyList() {
        moneys = new ArrayList<>();

        moneyGV = (AdaptiveGridView) rootView.findViewById(R.id.moneyGV);
        // The adapter starts on the empty list. Passing this fragment as the StoreVIPCallback lets
        // a buy tap reach onBuy.
        moneyVIPAdapter = new MoneyVIPAdapter(parentActivity, moneys, this);
        moneyGV.setAdapter(moneyVIPAdapter);
    }

    private void initializeVIPItemList() {
        // Double-brace initialisation: an anonymous ArrayList subclass whose initializer adds the
        // four perks.
        vipItems = new ArrayList<ItemVIPModel>() {{
            add(new ItemVIPModel("VIP Label", "VIP has the Luxury recognition"));
            add(new ItemVIPModel("VIP Can't Be Kicked Out", "VIP has the luxury recognition"));
            add(new ItemVIPModel("VIP Private Message To Everyone", "VIP has the luxury recognition"));
            add(new ItemVIPModel("VIP Private Message To Idol", "VIP has the luxury recognition"));
        }};

        itemGV = (AdaptiveGridView) rootView.findViewById(R.id.storeItemGV);
        itemVIPAdapter = new ItemVIPAdapter(parentActivity, vipItems);
        itemGV.setAdapter(itemVIPAdapter);
    }
    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Loads the VIP packages and rebuilds moneys from them; in the shown code it is only called
     * from checkVIPStatusNew when the user is not VIP.
     */
    private void fetchVIPMoneyListNew() {
        APIService vipService = retrofit.create(APIService.class);
        Call<vipList> vipResults = vipService.getVipList();
        vipResults.enqueue(new Callback<vipList> (){

            @Override
            public void success(Result<vipList> result) {
                progressLoaderMoney.setVisibility(View.GONE);
                // A false status leaves the current list untouched and shows the server's message
                // as a short toast.
                boolean success = result.data.getStatus();
                String message = result.data.getMessage();
                if (success) {
                   // Cleared before refilling so a repeated load replaces the packages instead of
                   // appending to them.
                   moneys.clear();
                    for(int i =0; i<result.data.getData().size(); i++){
                        String vipMoneyID = result.data.getData().get(i).getId();
                        String vipMoneyDuration = result.data.getData().get(i).getText();
                        // Price, period and period unit arrive as strings and are parsed to ints;
                        // for example, a price of "500" becomes 500.
                        int vipMoneySum = Integer.parseInt(result.data.getData().get(i).getPriceGold());
                        int vipMoneyPeriod = Integer.parseInt(result.data.getData().get(i).getPeriod());
                        int vipMoneyPeriodUnit = Integer.parseInt(result.data.getData().get(i).getPeriodUnit());

                        MoneyVIPModel vipMoney = new MoneyVIPModel(vipMoneyID, vipMoneySum, vipMoneyDuration);
                        vipMoney.setPeriod(vipMoneyPeriod);
                        vipMoney.setPeriodUnit(vipMoneyPeriodUnit);

                        moneys.add(vipMoney);
                    }

                    // Tells the grid that its backing list changed, then scrolls to the top
                    // because the new rows change the content height.
                    moneyVIPAdapter.notifyDataSetChanged();
                    scrollViewToTop();
                } else {
                    Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // On failure only the loader is hidden; the grid keeps whatever it showed before.
                progressLoaderMoney.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the scroll to the ScrollView's queue so it runs after pending layout work, then jumps
     * to the top with fullScroll(FOCUS_UP).
     */
    private void scrollViewToTop() {

        contentScroller.post(new Runnable() {
            @Override
            public void run() {
                contentScroller.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }
    /**
     * Asks the backend whether the session user, identified by id, is already VIP. VIP users get
     * the message and no package list; everyone else triggers fetchVIPMoneyListNew.
     */
    private void checkVIPStatusNew() {
        APIService vipService = retrofit.create(APIService.class);
        Call<vipStatus> vipResults = vipService.getVipStatus(session.getUserAsModel().getId());
        vipResults.enqueue(new Callback<vipStatus> (){

            @Override
            public void success(Result<vipStatus> result) {
                progressLoaderMoney.setVisibility(View.GONE);
                boolean alreadyVIP = result.data.getStatus();
                if (alreadyVIP) {
                    // Keeps the session rank in step with the server: "vip" here and an empty
                    // string in the else branch.
                    session.updateRank("vip");

                    String message = result.data.getMessage();
                    showVIPMessage(message);
                    scrollViewToTop();
                } else {
                    session.updateRank("");
                    fetchVIPMoneyListNew();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                progressLoaderMoney.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Toggles the overlay and the money loader together, so the two always share one visibility.
     */
    private void showOverlay(boolean useOverlay) {
        int visibility = useOverlay ? View.VISIBLE : View.GONE;

        progressLoaderMoney.setVisibility(visibility);
        overlayScreen.setVisibility(visibility);
    }

    private void showVIPMessage(String message) {
        vipMessage.setText(message);
        vipMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the purchase of the chosen package, with the user's id, token and package id as POST
     * parameters. The overlay stays up until the success or failure callback hides it.
     */
    private void purchaseVIP(MoneyVIPModel selectedVIP) {
        showOverlay(true);

        purchaseVIPConnection = new Connection(parentActivity,
                new ConnectionInterface() {
                    @Override
                    public void callBackOnSuccess(Object data, int requestCode) {
                        final String jsonString = (String) data;

                        // Connection results are moved onto the UI thread before they touch views
                        // or show toasts.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Hidden before parsing, so a malformed response, which lands
                                    // in the catch, still clears the overlay.
                                    showOverlay(false);

                                    JSONObject jsonObj = new JSONObject(jsonString);

                                    boolean alreadyVIP = jsonObj.getBoolean("status");
                                    if (alreadyVIP) {
                                        String message = jsonObj.getString("message");
                                        showVIPMessage(message);
                                        // Once the purchase succeeds, the package grid is hidden
                                        // and the message and perks remain.
                                        moneyGV.setVisibility(View.GONE);
                                        scrollViewToTop();

                                        session.updateRank("vip");
                                    } else {
                                        session.updateRank("");

                                        String message = jsonObj.getString("message");
                                        Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void callBackOnFailed(Object data, int requestCode) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showOverlay(false);
                            }
                        });
                    }

                    @Override
                    public void callBackOnConnect(Object data, int requestCode) {
                    }

                    @Override
                    public void callBackBegin(Object data, int requestCode) {
                    }

                    @Override
                    public void callBackOnFinish(Object data, int requestCode) {
                    }

                    @Override
                    public void showPopUpMessage(String popupTitle,
                                                 String popupMessage, View.OnClickListener mOnClickMsgboxListener) {
                    }
                },
                "https://backend.example/index.php?r=api/vipPurchase",
                false,
                0,
                "Purchase VIP Package");

        // These key names are what the purchase request carries; the token comes from the stored
        // session user.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("vip_id", selectedVIP.getId());
        params.put("token", session.getUserAsModel().getToken());
        purchaseVIPConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Clears each held connection's target and cancels it. An exception from one is printed, the
     * rest are still handled, and super.onDestroy() runs last.
     */
    @Override
    public void onDestroy() {
        if (checkVIPConnection != null) {
            try {
                checkVIPConnection.setTarget(null);
                checkVIPConnection.cancel(true);
                checkVIPConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (fetchVIPMoneyListConnection != null) {
            try {
                fetchVIPMoneyListConnection.setTarget(null);
                fetchVIPMoneyListConnection.cancel(true);
                fetchVIPMoneyListConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (purchaseVIPConnection != null) {
            try {
                purchaseVIPConnection.setTarget(null);
                purchaseVIPConnection.cancel(true);
                purchaseVIPConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * position comes from the money adapter and indexes moneys; for example, tapping the second
     * package gives position 1 and buys moneys.get(1).
     */
    @Override
    public void onBuy(int position) {
        MoneyVIPModel selectedVIP = moneys.get(position);
        purchaseVIP(selectedVIP);
    }

    /**
     * Returns 0 to the base page fragment as this page's title value.
     */
    @Override
    protected int getTitle() {
        return 0;
    }
}
