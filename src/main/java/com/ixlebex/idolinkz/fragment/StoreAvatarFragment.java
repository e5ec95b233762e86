/*
 * Shows an avatar store: it loads categories of avatars, each with its price options, builds model
 * objects from the response, and lists them in a RecyclerView. The list's adapter calls back into
 * this fragment through onBuy and onSetAsAvatar with a category index and a position, which both
 * resolve against the same avatarCategories list the adapter displays. Buying opens a dialog where
 * a price option is picked and posted to the server, and setting an avatar active posts its id;
 * each reloads the whole list when the server reports success. parentActivity must be captured in
 * onCreate before onCreateView runs initialize, because every later step reads it.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.AdaptiveGridView;
import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.ItemAvatarPriceCallback;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.SquareImageView;
import com.ixlebex.idolinkz.StoreAvatarCallback;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.ItemAvatarCategoryAdapter;
import com.ixlebex.idolinkz.adapter.ItemAvatarPriceAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.ItemAvatarCategoryModel;
import com.ixlebex.idolinkz.model.ItemAvatarModel;
import com.ixlebex.idolinkz.model.ItemAvatarPriceModel;
import com.ixlebex.idolinkz.model.avatarList;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements StoreAvatarCallback so the category adapter, which receives this instance, can
 * forward buy and set-active taps here.
 */
public class StoreAvatarFragment extends Fragment implements StoreAvatarCallback {
    private Activity parentActivity;
    private Fragment selfFragment;
    private View rootView;
    /**
     * Built once per view creation in initializeRetrofit and reused by every fetchAvatarDataNew
     * call.
     */
    Retrofit retrofit;

    /**
     * Owned here but shared by reference with the adapter, so any index the adapter passes back
     * points into this list.
     */
    private ArrayList<ItemAvatarCategoryModel> avatarCategories;
    private RecyclerView itemLV;
    private ItemAvatarCategoryAdapter itemAvatarCategoryAdapter;

    /**
     * Holds the most recently built purchase dialog; the close and success handlers dismiss
     * whatever this field holds when they run.
     */
    private Dialog avatarPopup;
    private ProgressBar progressLoaderItem;
    /**
     * Shown and hidden together with progressLoaderItem by showOverlay while a server request
     * runs.
     */
    private View overlayScreen;
    private UserSessionManager session;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These hold this instance and its activity. The callbacks below reach the activity only
        // through parentActivity, not through getActivity().
        parentActivity = getActivity();
        selfFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mSaveInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = mInflater.inflate(R.layout.fragment_store_avatar, mContainer, false);

        // Runs after rootView is set, since every lookup in initialize goes through it.
        initialize();

        return rootView;
    }

    private void initialize() {
        // Created before the first fetch, which reads the user id from this session.
        session = new UserSessionManager(parentActivity);
        overlayScreen = rootView.findViewById(R.id.overlayScreen);
        // The overlay and loader start hidden; the initial list load never shows them, but its
        // callbacks still hide them.
        overlayScreen.setVisibility(View.GONE);

        progressLoaderItem = (ProgressBar) rootView.findViewById(R.id.itemLoadingView);
        progressLoaderItem.setVisibility(View.GONE);

        // Retrofit must be built before initializeAvatarItemList, because that method starts the
        // first fetch.
        initializeRetrofit();
        initializeAvatarItemList();
    }

    private void initializeAvatarItemList() {
        avatarCategories = new ArrayList<>();
        itemLV = (RecyclerView) rootView.findViewById(R.id.storeItemLV);
        itemLV.setLayoutManager(new LinearLayoutManager(parentActivity));
        // The adapter wraps avatarCategories itself, so later code clears and refills that same
        // list and calls notifyDataSetChanged() instead of replacing it.
        itemAvatarCategoryAdapter = new ItemAvatarCategoryAdapter(parentActivity, avatarCategories, this);
        itemLV.setAdapter(itemAvatarCategoryAdapter);
        fetchAvatarDataNew();
    }

    /**
     * One switch for both views, so the overlay and the loader never get out of step.
     */
    private void showOverlay(boolean show) {
        int value = show ? View.VISIBLE : View.GONE;
        progressLoaderItem.setVisibility(value);
        overlayScreen.setVisibility(value);
    }

    private void initializeRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.store.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Called at startup, after a successful purchase and after a successful set-active; each call
     * builds a fresh service and request.
     */
    private void fetchAvatarDataNew() {
        APIService avatarService = retrofit.create(APIService.class);
        Call<avatarList> vipResults = avatarService.getAvatarList(session.getUserAsModel().getId());

        // The Twitter SDK Callback is a Retrofit callback that passes successful responses to
        // success and errors to failure.
        vipResults.enqueue(new com.twitter.sdk.android.core.Callback<avatarList>() {
            @Override
            public void success(final Result<avatarList> result) {

                // All view and list changes are posted to the activity's UI thread, so the
                // adapter's list is only changed there.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        progressLoaderItem.setVisibility(View.GONE);

                        // The server's status flag picks the path: true rebuilds the list, false
                        // shows the server's message.
                        final boolean success = result.data.getStatus();

                        if (success) {
                            // The list is cleared and refilled in place so the adapter, which
                            // holds this same list, sees the new contents.
                            avatarCategories.clear();

                            //categories
                            for (int i = 0; i < result.data.getData().size(); i++) {
                                String catId = result.data.getData().get(i).getCategoryId();
                                String catName = result.data.getData().get(i).getCategoryName();
                                String catDesc = result.data.getData().get(i).getDescription();

                                //itemAvatar
                                ArrayList<ItemAvatarModel> avatars = new ArrayList<ItemAvatarModel>();
                                for (int j = 0; j < result.data.getData().get(i).getAvatars().size(); j++) {
                                    String avatarId = result.data.getData().get(i).getAvatars().get(j).getId();
                                    String avatarName = result.data.getData().get(i).getAvatars().get(j).getName();
                                    String avatarDesc = result.data.getData().get(i).getAvatars().get(j).getDescription();
                                    String avatarImgUrl = result.data.getData().get(i).getAvatars().get(j).getImgUrl();
                                    boolean isActiveAvatar = result.data.getData().get(i).getAvatars().get(j).getIsActiveAvatar();
                                    boolean isOwned = result.data.getData().get(i).getAvatars().get(j).getIsOwned();

                                    //avatar pricing
                                    ArrayList<ItemAvatarPriceModel> avatarPriceList = new ArrayList<ItemAvatarPriceModel>();
                                    for (int k = 0; k < result.data.getData().get(i).getAvatars().get(j).getPrice().size(); k++) {
                                        String avaPriceId = result.data.getData().get(i).getAvatars().get(j).getPrice().get(k).getId();
                                        String avaPriceText = result.data.getData().get(i).getAvatars().get(j).getPrice().get(k).getText();
                                        // The gold price, period and period unit arrive as strings
                                        // and are parsed here; "30" becomes 30, but a non-numeric
                                        // or empty string throws NumberFormatException out of this
                                        // runnable after the list has already been cleared and
                                        // partly refilled.
                                        int avaPriceGold = Integer.parseInt(result.data.getData().get(i).getAvatars().get(j).getPrice().get(k).getPriceGold());
                                        int avaPricePeriod = Integer.parseInt(result.data.getData().get(i).getAvatars().get(j).getPrice().get(k).getPeriod());
                                        int avaPricePeriodUnit = Integer.parseInt(result.data.getData().get(i).getAvatars().get(j).getPrice().get(k).getPeriodUnit());

                                        ItemAvatarPriceModel avatarPricing = new ItemAvatarPriceModel(avaPriceId, avaPriceText, avaPriceGold, avaPricePeriod, avaPricePeriodUnit);
                                        avatarPriceList.add(avatarPricing);
                                    }

                                    // The constructor takes only the name and image URL; id,
                                    // description, flags and prices are set on the next lines.
                                    ItemAvatarModel avatar = new ItemAvatarModel(avatarName, avatarImgUrl);
                                    avatar.setId(avatarId);
                                    avatar.setDesc(avatarDesc);
                                    avatar.setIsActiveAvatar(isActiveAvatar);
                                    avatar.setIsOwned(isOwned);
                                    avatar.setAvatarPriceList(avatarPriceList);
                                    avatars.add(avatar);
                                }

                                ItemAvatarCategoryModel avatarCategory = new ItemAvatarCategoryModel(catId, catName, catDesc);
                                avatarCategory.setAvatars(avatars);
                                avatarCategories.add(avatarCategory);
                            }

                            // A single refresh after the full rebuild, so the adapter never draws
                            // a half-built list.
                            itemAvatarCategoryAdapter.notifyDataSetChanged();

                        } else {
                            // On a false status the previous list contents stay as they are and
                            // only the message is shown.
                            final String message = result.data.getMessage();

                            Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }

            // A transport failure only hides the overlay; the list keeps its earlier contents and
            // no message is shown.
            @Override
            public void failure(final TwitterException exception) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                    }
                });
            }
        });
    }

    /**
     * Builds a new dialog on every call and stores it in avatarPopup.
     */
    private void showPopupAvatarBuy(final ItemAvatarModel choosenAvatar) {
        avatarPopup = new Dialog(parentActivity, R.style.CustomDialogTheme);
        avatarPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        avatarPopup.setContentView(R.layout.dialog_avatar_buy);

        SquareImageView avatarImage = (SquareImageView) avatarPopup.findViewById(R.id.avatarImage);
        TextView avatarName = (TextView) avatarPopup.findViewById(R.id.avatarName);
        TextView accountName = (TextView) avatarPopup.findViewById(R.id.akunName);
        final TextView goldTV = (TextView) avatarPopup.findViewById(R.id.gold);
        AdaptiveGridView pricingGV = (AdaptiveGridView) avatarPopup.findViewById(R.id.opsi);

        // When a price option is tapped, the adapter reports its gold price, which replaces the
        // shown total.
        final ItemAvatarPriceAdapter adapter = new ItemAvatarPriceAdapter(parentActivity, choosenAvatar.getAvatarPriceList(), new ItemAvatarPriceCallback() {
            @Override
            public void onItemSelected(int position, int price) {
                goldTV.setText(String.valueOf(price));
            }
        });
        pricingGV.setAdapter(adapter);
        // The first gold figure comes from the adapter's current selection, so the avatar needs at
        // least one price entry or get throws IndexOutOfBoundsException.
        goldTV.setText(String.valueOf(choosenAvatar.getAvatarPriceList().get(adapter.getSelectedItemIndex()).getPriceGold()));

        accountName.setText(session.getUserAsModel().getUsername());
        avatarName.setText(choosenAvatar.getTitle());
        Glide.with(parentActivity).load(choosenAvatar.getImageUrl()).into(avatarImage);

        ImageView closeBtn = (ImageView) avatarPopup.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarPopup.dismiss();
            }
        });

        final Button buyBtn = (Button) avatarPopup.findViewById(R.id.buyBtn);
        buyBtn.setEnabled(true);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price is read from the adapter's selection when the button is tapped, not
                // when the dialog opened, so it matches the last option chosen.
                final ItemAvatarPriceModel selectedPrice = choosenAvatar.getAvatarPriceList().get(adapter.getSelectedItemIndex());

                // Disabled so repeated taps cannot send several purchases; onFailed turns it back
                // on, while onSuccess closes the dialog instead.
                buyBtn.setEnabled(false);

                buyAvatar(selectedPrice, new AvatarBuyCallback() {
                    @Override
                    public void onSuccess() {
                        avatarPopup.dismiss();
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, "Avatar successfully purchased", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Reloads the whole list so the purchased avatar's owned flag shows the
                        // server's new state.
                        fetchAvatarDataNew();
                    }

                    @Override
                    public void onFailed(final String message) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buyBtn.setEnabled(true);
                                Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        avatarPopup.show();
    }

    /**
     * Shows the overlay, then posts the purchase; callback methods are called on the UI thread,
     * and only when the server's reply parses.
     */
    private void buyAvatar(ItemAvatarPriceModel selectedPrice, final AvatarBuyCallback callback) {
        showOverlay(true);

        // Only the success and failure hooks of ConnectionInterface do anything here; the other
        // hooks are left empty.
        Connection conn = new Connection(parentActivity, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

            @Override
            public void callBackBegin(Object result, int callBack) {
            }

            @Override
            public void callBackOnConnect(Object result, int callBack) {
            }

            @Override
            public void callBackOnSuccess(Object result, int callBack) {
                final String jsonString = (String) result;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            // getBoolean throws JSONException if "status" is missing or not a
                            // boolean; the catch below prints it, and then neither callback method
                            // runs.
                            boolean success = jsonObj.getBoolean("status");

                            if (success) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                // A false status passes the server's own message to onFailed.
                                final String message = jsonObj.getString("message");
                                if (callback != null) {
                                    callback.onFailed(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object result, int callBack) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        if (callback != null) {
                            // Connection-level failures pass a fixed text to onFailed instead of a
                            // server message.
                            callback.onFailed("Failed to access server");
                        }
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object result, int callBack) {
            }
        }, "https://beta.store.example/index.php?r=api/avatarPurchase", false, 0, "Purchase Avatar");

        // The purchase is identified by the user id, the chosen price option's id and the session
        // token.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("avatar_price_id", selectedPrice.getId());
        params.put("token", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Purchase results from buyAvatar arrive through this interface: onSuccess when the server
     * reports status true, onFailed with a message otherwise.
     */
    public interface AvatarBuyCallback {
        public void onSuccess();

        public void onFailed(String message);
    }

    /**
     * categoryIndex picks the category in avatarCategories and position picks the avatar inside
     * it; both must be in range.
     */
    @Override
    public void onBuy(int categoryIndex, int position) {

        ItemAvatarCategoryModel selectedCategory = avatarCategories.get(categoryIndex);
        ItemAvatarModel selectedAvatar = selectedCategory.getAvatars().get(position);

        showPopupAvatarBuy(selectedAvatar);
    }

    @Override
    public void onSetAsAvatar(int categoryIndex, int position, int prevAvatarCategory, int prevAvatarPosition) {
        // The overlay goes up before the lookups below, so it is already visible if one of them
        // throws.
        showOverlay(true);

        // All four indices must be in range for their lists; an out-of-range value throws
        // IndexOutOfBoundsException before any request is sent.
        ItemAvatarCategoryModel selectedCategory = avatarCategories.get(categoryIndex);
        ItemAvatarCategoryModel selectedAvatarCategory = avatarCategories.get(prevAvatarCategory);
        final ItemAvatarModel model = selectedAvatarCategory.getAvatars().get(prevAvatarPosition);

        final ItemAvatarModel selectedAvatar = selectedCategory.getAvatars().get(position);

        Connection conn = new Connection(parentActivity, new ConnectionInterface() {
            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

            @Override
            public void callBackBegin(Object result, int callBack) {
            }

            @Override
            public void callBackOnConnect(Object result, int callBack) {
            }

            @Override
            public void callBackOnSuccess(Object result, int callBack) {
                final String jsonString = (String) result;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");

                            if (success) {
                                // On success the whole list is fetched again, and the server's
                                // reply sets the new active avatar in the rebuilt list.
                                fetchAvatarDataNew();
                            } else {
                                final String message = jsonObj.getString("message");
                                Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object result, int callBack) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        // Connection failures show a string resource, not a server message.
                        Toast.makeText(parentActivity, R.string.error_connect, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object result, int callBack) {
            }
        }, "https://beta.store.example/index.php?r=api/avatarSetActive", false, 0, "Set Active Avatar");

        // Only the newly chosen avatar's id is sent, along with the user id and session token.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("avatar_id", selectedAvatar.getId());
        params.put("token", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }
}
