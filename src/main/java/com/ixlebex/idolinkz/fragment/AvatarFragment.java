/*
 * Shows an avatar shop: a vertical list of categories, each holding avatars, each avatar holding
 * price options. On view creation it binds an adapter to avatarCategories, then GETs the avatar
 * list and rebuilds that list in place from the response. The adapter reports taps back through
 * StoreAvatarCallback as indexes into avatarCategories. onBuy opens a dialog that POSTs a purchase
 * for the chosen price, and onSetAsAvatar POSTs a set-active request. After either succeeds the
 * whole list is fetched again. Each network callback posts its work to the UI thread with
 * runOnUiThread before touching views or the list.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.ItemAvatarCategoryModel;
import com.ixlebex.idolinkz.model.ItemAvatarModel;
import com.ixlebex.idolinkz.model.ItemAvatarPriceModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarFragment extends BasePageFragment implements StoreAvatarCallback {

    private RecyclerView itemLV;
    /**
     * The same list instance is handed to the adapter and only ever cleared and refilled, never
     * replaced, so the adapter always sees the current data. The category and avatar indexes in
     * onBuy and onSetAsAvatar refer to positions in this list.
     */
    private ArrayList<ItemAvatarCategoryModel> avatarCategories;
    private ItemAvatarCategoryAdapter itemAvatarCategoryAdapter;

    private Activity parentActivity;
    /**
     * Created in initialize. Every request reads the user id, and for POSTs the token, from it, so
     * it must exist before any fetch or purchase runs.
     */
    private UserSessionManager session;

    /**
     * Replaced on every showPopupAvatarBuy call. The close and buy handlers dismiss whichever
     * dialog this field holds at the time they run.
     */
    private Dialog avatarPopup;

    private LinearLayout llContainer;

    public int getTitle() {
        return 0;
    }

    /**
     * The list and its adapter are set up before initialize, because the fetch callback fills
     * avatarCategories and notifies this adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //inflate layout with recyclerview
        View v = inflater.inflate(R.layout.fragment_avatar, container, false);
        // Stored because the network callbacks use it later to reach the UI thread and to show
        // toasts.
        parentActivity = getActivity();
        itemLV = (RecyclerView) v.findViewById(R.id.avatarshop);
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);

        avatarCategories = new ArrayList<>();

        itemLV.setHasFixedSize(true);
        // Passing this as the StoreAvatarCallback routes the adapter's buy and set-active taps to
        // onBuy and onSetAsAvatar below.
        itemAvatarCategoryAdapter = new ItemAvatarCategoryAdapter(parentActivity, avatarCategories, this);
        itemLV.setAdapter(itemAvatarCategoryAdapter);

        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        itemLV.setLayoutManager(ll);

        // Called last so the request starts only after the adapter and layout manager are in
        // place.
        initialize();

        return v;
    }

    /**
     * The session is created before fetchAvatarData because the request parameters read the user
     * id from it.
     */
    private void initialize() {
        session = new UserSessionManager(parentActivity);

        // using api, get the list of available avatars
        fetchAvatarData();
    }

    private void showOverlay(boolean isShow){
    }

    /**
     * Loads the full avatar catalogue for the current user. It sends a GET whose parameters carry
     * the route and user_id, then replaces avatarCategories with the parsed result on the UI
     * thread.
     */
    private void fetchAvatarData(){
        showOverlay(true);

        ConnectionInterface listener = new ConnectionInterface() {
            @Override
            public void callBackBegin(Object result, int requestCode) {

            }

            @Override
            public void callBackOnSuccess(Object result, int requestCode) {
                // The success result is used as the raw response body string.
                final String jsonString = (String) result;

                // Parsing and list changes run on the main thread, the same thread on which the
                // RecyclerView reads the list, so the adapter never sees a list mid-update.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);

                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            // getBoolean throws a JSONException if "status" is absent; the catch
                            // below handles it without touching the list.
                            boolean success = jsonObj.getBoolean("status");
                            // On success, any earlier contents are cleared so the response fully
                            // replaces them rather than being appended.
                            if (success) {
                                // datalist, start parsing
                                avatarCategories.clear();

                                // The response is three levels deep: data is an array of
                                // categories, each category has an "avatars" array, and each
                                // avatar has a "price" array. For example, 2 categories of 3
                                // avatars each yield 2 entries in avatarCategories, each holding 3
                                // ItemAvatarModel objects.
                                JSONArray categoryAvatar = jsonObj.getJSONArray("data");
                                for (int i = 0; i < categoryAvatar.length(); i++) {
                                    JSONObject categoryData = (JSONObject) categoryAvatar.get(i);
                                    String catId = categoryData.getString("category_id");
                                    String catName = categoryData.getString("category_name");
                                    String catDesc = categoryData.getString("description");
                                    ArrayList<ItemAvatarModel> avatars = new ArrayList<>();

                                    JSONArray avatarList = categoryData.getJSONArray("avatars");
                                    for (int j = 0; j < avatarList.length(); j++) {
                                        JSONObject avatarData = (JSONObject) avatarList.get(j);

                                        String avatarId = avatarData.getString("id");
                                        String avatarName = avatarData.getString("name");
                                        String avatarDesc = avatarData.getString("description");
                                        String avatarImgUrl = avatarData.getString("img_url");
                                        // These two flags come straight from the server. The
                                        // client never changes them locally; after a purchase or
                                        // activation it refetches the list instead.
                                        boolean isActiveAvatar = avatarData.getBoolean("is_active_avatar");
                                        boolean isOwned = avatarData.getBoolean("is_owned");


                                        ArrayList<ItemAvatarPriceModel> avatarPriceList = new ArrayList<>();
                                        JSONArray avatarPriceListData = avatarData.getJSONArray("price");
                                        for (int k = 0; k < avatarPriceListData.length(); k++) {
                                            JSONObject avatarPriceData = (JSONObject) avatarPriceListData.get(k);

                                            String avaPriceId = avatarPriceData.getString("id");
                                            String avaPriceText = avatarPriceData.getString("text");
                                            // price_gold, period and period_unit are read as ints
                                            // with getInt and passed to the model unchanged.
                                            int avaPriceGold = avatarPriceData.getInt("price_gold");
                                            int avaPricePeriod = avatarPriceData.getInt("period");
                                            int avaPricePeriodUnit = avatarPriceData.getInt("period_unit");

                                            ItemAvatarPriceModel avatarPricing = new ItemAvatarPriceModel(avaPriceId, avaPriceText, avaPriceGold, avaPricePeriod, avaPricePeriodUnit);
                                            avatarPriceList.add(avatarPricing);
                                        }

                                        // Name and image URL go through the constructor; the other
                                        // fields are set afterwards, including the price list
                                        // built by the inner loop.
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

                                // The list was changed in place, so notifyDataSetChanged refreshes
                                // the rows. The adapter is then set again; it is the same
                                // instance.
                                itemAvatarCategoryAdapter.notifyDataSetChanged();
                                itemLV.setAdapter(itemAvatarCategoryAdapter);
                            } else {
                                // When status is false, the server's message is shown and the list
                                // keeps its previous contents.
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
            public void callBackOnFailed(Object result, int requestCode) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                    }
                });
            }

            @Override
            public void callBackOnConnect(Object result, int requestCode) {

            }

            @Override
            public void callBackOnFinish(Object result, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        };

        // create connection object
        Connection conn = new Connection(
                parentActivity,
                listener,
                "http://beta.api-host.example/index.php",
                false,
                0,
                "Loading Live Idol"
        );

        // Here the route "r" goes in the parameter map, whereas the purchase and set-active
        // requests put it in the URL query.
        HashMap<String, String> params = new HashMap<>();
        params.put("r", "api/avatarList");
        params.put("user_id", session.getUserAsModel().getId());

        // Asynchronous, so this method returns at once and the listener above receives the result
        // later.
        conn.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Builds a new purchase dialog for one avatar. It shows the avatar's image and name, the
     * user's name, and a grid of its price options. The buy button sends the option the adapter
     * currently has selected.
     */
    private void showPopupAvatarBuy(final ItemAvatarModel choosenAvatar) {
        avatarPopup = new Dialog(parentActivity, R.style.CustomDialogTheme);
        avatarPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        avatarPopup.setContentView(R.layout.dialog_avatar_buy);

        final SquareImageView avatarImage = (SquareImageView) avatarPopup.findViewById(R.id.avatarImage);
        final TextView avatarName = (TextView) avatarPopup.findViewById(R.id.avatarName);
        final TextView accountName = (TextView) avatarPopup.findViewById(R.id.akunName);
        final TextView goldTV = (TextView) avatarPopup.findViewById(R.id.gold);
        final AdaptiveGridView pricingGV = (AdaptiveGridView) avatarPopup.findViewById(R.id.opsi);




        // The adapter gets the avatar's own price list. When an option is picked, its gold amount
        // is shown in goldTV.
        final ItemAvatarPriceAdapter adapter = new ItemAvatarPriceAdapter(parentActivity, choosenAvatar.getAvatarPriceList(), new ItemAvatarPriceCallback() {
            @Override
            public void onItemSelected(int position, int price) {
                goldTV.setText(String.valueOf(price));
            }
        });

        pricingGV.setAdapter(adapter);

        // set texts
        accountName.setText(session.getUserAsModel().getUsername());
        // The title shown is whatever getTitle returns for the chosen avatar model.
        avatarName.setText(choosenAvatar.getTitle());

        // set image
        Glide.with(parentActivity).load(choosenAvatar.getImageUrl()).into(avatarImage);

        ImageView closeBtn = (ImageView) avatarPopup.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                avatarPopup.dismiss();
            }
        });

        final Button buyBtn = (Button) avatarPopup.findViewById(R.id.buyBtn);
        // The button starts enabled each time a dialog is built. It is disabled while a purchase
        // is pending and enabled again only on failure.
        buyBtn.setEnabled(true);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter was built over this same price list, so getSelectedItemIndex indexes
                // directly into it; a selected index of 1 picks the second price option.
                final ItemAvatarPriceModel selectedPrice = choosenAvatar.getAvatarPriceList().get(adapter.getSelectedItemIndex());
                // Disabling before the request stops a second tap from sending a duplicate
                // purchase while the first is pending.
                buyBtn.setEnabled(false); // disabled button
                buyAvatar(selectedPrice, new StoreAvatarFragment.AvatarBuyCallback() {
                    @Override
                    public void onSuccess() {
                        // buyAvatar calls onSuccess from inside its own UI-thread runnable, so the
                        // dismiss already runs on the main thread. The nested runOnUiThread
                        // therefore shows the toast immediately. The catalogue is then fetched
                        // again so ownership flags reflect the purchase.
                        avatarPopup.dismiss();
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentActivity, "Avatar successfully purchased", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // refresh avatar list
                        fetchAvatarData();
                    }

                    @Override
                    public void onFailed(final String message) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-enabled only here, so the user can retry after a rejected or
                                // failed purchase.
                                buyBtn.setEnabled(true); // enabled button
                                Toast.makeText(parentActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        // fin: show popup
        avatarPopup.show();
    }

    /**
     * POSTs a purchase of one price option, with the route in the URL and user_id, avatar_price_id
     * and token as parameters. It maps the outcome onto the callback: onSuccess when status is
     * true, onFailed with the server message when false, and onFailed with a fixed text on a
     * transport failure. A null callback is allowed; the result is then ignored.
     */
    private void buyAvatar(ItemAvatarPriceModel selectedPrice, final StoreAvatarFragment.AvatarBuyCallback callback) {
        showOverlay(true);

        ConnectionInterface listener = new ConnectionInterface() {
            @Override
            public void callBackBegin(Object result, int requestCode) {

            }

            @Override
            public void callBackOnSuccess(Object result, int requestCode) {
                final String jsonString = (String) result;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);

                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success) {
                                if(callback != null) callback.onSuccess();
                            } else {
                                String message = jsonObj.getString("message");
                                if(callback != null) callback.onFailed(message);
                            }
                        } catch (JSONException e) {
                            // If the body is not valid JSON or has no "status", neither callback
                            // method is called.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object result, int requestCode) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        // A transport failure has no server message, so a fixed text is passed to
                        // onFailed instead.
                        if(callback != null) callback.onFailed("Failed to access server");
                    }
                });
            }

            @Override
            public void callBackOnConnect(Object result, int requestCode) {

            }

            @Override
            public void callBackOnFinish(Object result, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        };

        // create connection object
        Connection conn = new Connection(
                parentActivity,
                listener,
                "http://beta.api-host.example/index.php?r=api/avatarPurchase",
                false,
                0,
                "Purchase Avatar"
        );

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("avatar_price_id", selectedPrice.getId());
        // The session token is sent with the purchase, as it is for set-active.
        params.put("token", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * StoreAvatarCallback implementation
     */

    // opens the purchase popup for the selected avatar
    @Override
    public void onBuy(int categoryIndex, int position) {
        ItemAvatarCategoryModel selectedCategory = avatarCategories.get(categoryIndex);
        final ItemAvatarModel selectedAvatar = selectedCategory.getAvatars().get(position);

        showPopupAvatarBuy(selectedAvatar);
    }

    @Override
    public void onSetAsAvatar(int categoryIndex, int position, int prevAvatarCategory, int prevAvatarPosition) {
        showOverlay(true);
        ItemAvatarCategoryModel selectedCategory = avatarCategories.get(categoryIndex);

        ItemAvatarCategoryModel selectedAvatarCategory = avatarCategories.get(prevAvatarCategory);
        ItemAvatarModel model = selectedAvatarCategory.getAvatars().get(prevAvatarPosition);

        // Only this avatar's id is sent. The previous avatar is not reported to the server.
        final ItemAvatarModel selectedAvatar = selectedCategory.getAvatars().get(position);


        ConnectionInterface listener = new ConnectionInterface() {
            @Override
            public void callBackBegin(Object result, int requestCode) {

            }

            @Override
            public void callBackOnSuccess(Object result, int requestCode) {
                final String jsonString = (String) result;

                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);

                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            // After a successful switch the list is fetched again rather than
                            // changing is_active_avatar flags locally, so the server's state is
                            // what gets displayed.
                            if (success) {
                                // repull reloadData
                               fetchAvatarData();
                            } else {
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
            public void callBackOnFailed(Object result, int requestCode) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay(false);
                        // Unlike the status-false branch, a transport failure shows a fixed string
                        // resource.
                        Toast.makeText(parentActivity, R.string.error_connect, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnConnect(Object result, int requestCode) {

            }

            @Override
            public void callBackOnFinish(Object result, int requestCode) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        };

        // create connection object
        Connection conn = new Connection(
                parentActivity,
                listener,
                "https://beta.api-host.example/index.php?r=api/avatarSetActive",
                false,
                0,
                "Set Active Avatar"
        );

        // user_id and token come from the session created in initialize.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getUserAsModel().getId());
        params.put("avatar_id", selectedAvatar.getId());
        params.put("token", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);

    }
}
