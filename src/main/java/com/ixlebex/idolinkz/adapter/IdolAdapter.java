/*
 * Lists live hosts in a RecyclerView and turns a tap on a host's picture into a chain of
 * asynchronous server calls that ends in opening a chat room. The tap shows a progress dialog and
 * builds a Retrofit client. checkPremiumHost then either opens the room directly or shows a gold
 * price dialog whose Enter button calls enterPremiumHost first. openIdolChatRoomNew asks whether
 * the user was kicked from the room and, if not, enterIdolChatRoom starts one of two room
 * activities for a result. The pDialog, retrofit and reason fields carry state between these
 * steps, so the premium check must run before the room is entered.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixlebex.idolinkz.GridViewItemLayout;
import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RoomActivity;
import com.ixlebex.idolinkz.RoomActivityPotrait;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.model.IdolModel;
import com.ixlebex.idolinkz.model.OpenIdolChatRoom;
import com.ixlebex.idolinkz.model.enterPremiumHost;
import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.pixplicity.fontview.FontTextView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IdolAdapter extends RecyclerView.Adapter<IdolAdapter.View_Holder> {
    private ArrayList<IdolModel> idols = new ArrayList<>();
    private Context mContext;
    private HomeFragment g = new HomeFragment();
    private Connection isUserKickedConnection;
    /**
     * Progress dialog of the most recent tap. The callbacks further down dismiss whichever dialog
     * this field holds when they run, so a second tap before the first chain finishes replaces it.
     */
    ProgressDialog pDialog;
    private UserSessionManager session;
    Retrofit retrofit;
    /**
     * Reason string from the last premium check response. enterIdolChatRoom reads it to pick the
     * room activity, so checkPremiumHost must set it before a room opens; the empty starting value
     * selects RoomActivity.
     */
    String reason = "";
    String liveType;
    /**
     * Request code passed to startActivityForResult when a room opens, so MainActivity can tell
     * this result apart from others.
     */
    public static final int CHAT_ROOM_CODE = 24;

    public IdolAdapter(Context c, ArrayList<IdolModel> idols) {
        this.mContext = c;
        this.idols=idols;
        // The session is built once per adapter, and the entry calls read the current user's id
        // and token from it each time a request is made.
        session = new UserSessionManager(mContext);
    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates against the parent without attaching, because RecyclerView adds the item view
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, parent, false);

        //This is the view that's passed to RecyclerView
        View_Holder holder = new View_Holder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(View_Holder holder, final int position) {

        //get object/model
        final IdolModel idol = idols.get(position);

        //set attributes
        liveType = idol.getLiveType();
        holder.liveType.setText(idol.getLiveType());

        // Recycled holders keep their old visibility, so both branches set it; an offline host's
        // row hides the live icon with GONE, which also removes its space.
        boolean isOnline = idol.isOnline();
        if(isOnline) {
            holder.liveIcon.setVisibility(View.VISIBLE);
        } else {
            holder.liveIcon.setVisibility(View.GONE);
        }
        // The animated live icon is loaded on every bind, whether or not it is currently visible.
        Glide
                .with(mContext)
                .load(R.drawable.live_icon)
                .asGif()
                .into(holder.liveIcon);

        // getNickname here and getCity below are called without a null check, so the model must
        // supply non-null strings.
        holder.idolName.setText(idol.getNickname().toUpperCase());
        // Concatenating with an empty string hands setText a String, so the count is shown as text
        // rather than taken as a string resource id.
        holder.viewerNum.setText(""+idol.getViewerCount());
        holder.idolLevel.setText(idol.getLevel());

        // The picture loads at immediate priority, with a thumbnail at 80% of its size shown
        // first. RESULT makes the disk cache keep the resized, cropped image rather than the
        // source.
        Glide
                .with(mContext)
                .load(idol.getPictureUrl())
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .priority(Priority.IMMEDIATE)
                .thumbnail(0.8f)
                .centerCrop()
                .into(holder.idolImage);


        holder.title.setText(idol.getTitle());

        // Defaults to empty so a recycled row with no city clears the previous row's text. An
        // empty city also hides the whole location block: a city of "" leaves location as "" and
        // rlLocation GONE.
        String location = "";
        if(!idol.getCity().isEmpty()){
            location = idol.getCity();
            holder.rlLocation.setVisibility(View.VISIBLE);
        } else {
            holder.rlLocation.setVisibility(View.GONE);
        }

        holder.tvLocation.setText(location);
        // Within this method only the picture gets a click listener.
        holder.idolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up across the request chain. It is dismissed on check
                // failure, before the price dialog, or when the kick check answers.
                pDialog = new ProgressDialog(mContext);
                pDialog.setMessage("Entering room...");
                pDialog.show();
                // A new Retrofit client is built on each tap and stored in the field that every
                // later call in the chain reads, so this must run before checkPremiumHost.
                initializeRetrofit();
                // The host is looked up at tap time, using the position captured when the row was
                // bound.
                IdolModel selectedIdol = idols.get(position);
                checkPremiumHost(selectedIdol);

            }
        });
    }

    // Initialize Retrofit 2
    private void initializeRetrofit() {
        // Gson turns JSON bodies into the typed models used by enterPremiumHost and
        // openIdolChatRoomNew; checkPremiumHost reads the raw body instead.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.liveapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // Ask the server whether the host charges gold for entering the room
    private void checkPremiumHost(final IdolModel selectedIdol) {
        // Prepare call in Retrofit 2.0

        APIService premiumService = retrofit.create(APIService.class);

        //For AsJSON
        Call<ResponseBody> premiumResults = premiumService.getCheckPremiumHostAsJSON(selectedIdol.getId());


        // Twitter Kit's Callback wraps Retrofit's callback: success gets the response in
        // result.data, and failure gets the error as a TwitterException.
        premiumResults.enqueue(new Callback<ResponseBody>() {
                                   @Override
                                   public void success(Result<ResponseBody> result) {
                                       try {
                                           // The body is read as a string and parsed by hand. A
                                           // missing status, data, price_gold or reason key throws
                                           // and lands in the catch below, which shows the
                                           // exception message as a toast.
                                           JSONObject jsonObj = new JSONObject(result.data.string());
                                           boolean success = jsonObj.getBoolean("status");
                                           JSONObject dataObj = jsonObj.getJSONObject("data");
                                           // On every branch, reason is copied from data before
                                           // moving on, because enterIdolChatRoom needs it later.
                                           if (success) {
                                               // The price is compared as a string. "0" opens the
                                               // room for free, while any other text, say "50",
                                               // shows a dialog reading "50 Golds"; "0.0" would
                                               // also count as paid.
                                               if(dataObj.getString("price_gold").equals("0")) {
                                                   reason = dataObj.getString("reason");
                                                   openIdolChatRoomNew(selectedIdol);
                                               } else {
                                                   reason = dataObj.getString("reason");
                                                   showPremiumHostDialog(dataObj.getString("price_gold"), selectedIdol);
                                               }

                                           } else {
                                               // When status is false the room is still opened
                                               // without charge, but data and reason must still be
                                               // present or the catch runs.
                                               reason = dataObj.getString("reason");
                                               openIdolChatRoomNew(selectedIdol);
                                           }

                                       } catch (Exception ex) {
                                           Toast.makeText(mContext, ex.getMessage(),
                                                   Toast.LENGTH_SHORT).show();
                                       }


                                   }
                                   @Override
                                   public void failure(TwitterException exception) {
                                       Toast.makeText(mContext, "Connection error",
                                               Toast.LENGTH_SHORT).show();
                                       // A failed check ends the chain here, so the progress
                                       // dialog is dismissed and no room is opened.
                                       pDialog.dismiss();
                                   }
                               }
        );
    }

    private void enterPremiumHost(final IdolModel selectedIdol) {

        // Asks the server to charge the user for the paid room; the kick check runs only after it
        // reports success. Reached from the price dialog's Enter button, after the progress dialog
        // has been dismissed.
        APIService premiumService = retrofit.create(APIService.class);

        //For AsJSON
        Call<enterPremiumHost> premiumResults = premiumService.getEnterPremiumHost(session.getUserAsModel().getId(), selectedIdol.getId());

        premiumResults.enqueue(new Callback<enterPremiumHost>() {
                                   @Override
                                   public void success(Result<enterPremiumHost> result) {

                                       // The status field of the parsed body decides the outcome;
                                       // a false status shows the top-up toast with the host id.
                                       boolean success = result.data.getStatus();
                                       if (success) {
                                           openIdolChatRoomNew(selectedIdol);
                                       } else {
                                           Toast.makeText(mContext, "Insufficient Gold, Please Top up: " + selectedIdol.getId(),
                                                   Toast.LENGTH_SHORT).show();
                                       }

                                   }
                                   @Override
                                   public void failure(TwitterException exception) {
                                       Toast.makeText(mContext, "Insufficient Gold, Please Top up: " + selectedIdol.getId(),
                                               Toast.LENGTH_SHORT).show();
                                   }
                               }
        );
    }

    private void showPremiumHostDialog(String gold_price, final IdolModel selectedIdol){
        // The progress dialog is closed first so it does not sit over the price dialog.
        pDialog.dismiss();
        final Dialog RoomDialog = new Dialog(mContext);
        RoomDialog.setContentView(R.layout.dialog_premium_host);
        RoomDialog.getWindow().setBackgroundDrawable(null);
        // Tapping outside closes the dialog, and backing out this way sends no charge request.
        RoomDialog.setCanceledOnTouchOutside(true);


        FontTextView tvMissionName = (FontTextView) RoomDialog.findViewById(R.id.tvRoomPrice);
        final Button btnEnter = (Button) RoomDialog.findViewById(R.id.btnEnter);

        // The price is shown as the server sent it, with " Golds" appended.
        tvMissionName.setText(gold_price+" Golds");
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the charge request, which opens the room itself on
                // success.
                RoomDialog.dismiss();
                enterPremiumHost(selectedIdol);
            }
        });
        RoomDialog.show();
    }

    /**
     * Checks whether the current user has been kicked from the host's room, sending the user id,
     * host id and session token, and opens the room only if not. It is public and is reached from
     * both the free and the paid paths.
     */
    public void openIdolChatRoomNew(final IdolModel selectedIdol) {
        APIService idolService = retrofit.create(APIService.class);

        //For AsJSON
        Call<OpenIdolChatRoom> kickedUser = idolService.getIsKicked(session.getUserAsModel().getId(), selectedIdol.getId(), session.getUserAsModel().getToken());

        kickedUser.enqueue(new Callback<OpenIdolChatRoom>() {
                                   @Override
                                   public void success(Result<OpenIdolChatRoom> result) {

                                       // result.data is the Gson-parsed OpenIdolChatRoom; a false
                                       // status shows the server's message in a toast.
                                       boolean success = result.data.getStatus();
                                       String message = result.data.getMessage();



                                       // Show data
                                       pDialog.dismiss();
                                       // The progress dialog was dismissed just above, so every
                                       // outcome from here leaves it closed.
                                       if(success) {
                                           boolean isKicked = result.data.getData().getIsKicked();

                                           if (isKicked) {
                                               String duration  = result.data.getData().getDuration();
                                               // This local reason shadows the field, so the reason
                                               // from the premium check stays as it was.
                                               String reason = result.data.getData().getReason();


                                               // When the kick carries a reason, the expiry value
                                               // replaces the duration in the message.
                                               if (result.data.getData().getReason() != null) {
                                                   duration = result.data.getData().getExpired();
                                               }
                                               // The kick notice has no title, and its OK button
                                               // only closes it; the room is not opened.
                                               new AlertDialog.Builder(mContext)
                                                       .setTitle(null)
                                                       .setMessage("Sorry, you have been kicked out from "+ selectedIdol.getNickname() + "'s room for " + duration + "," + "because " +reason)
                                                       .setPositiveButton("OK", null)
                                                       .show();

                                           } else {
                                               enterIdolChatRoom(selectedIdol);
                                           }
                                       } else {
                                           Toast.makeText(mContext, "Can not enter room.\n" + message,
                                                   Toast.LENGTH_SHORT).show();
                                       }
                                   }

                                   @Override
                                   public void failure(TwitterException exception) {
                                       // A connection failure closes the progress dialog and shows
                                       // a toast, and the room is not opened.
                                       pDialog.dismiss();
                                       Toast.makeText(mContext, "Can not enter room.\nConnection error",
                                               Toast.LENGTH_SHORT).show();
                                   }
                               }
        );
    }

    private void enterIdolChatRoom(IdolModel selectedIdol) {
        // The room is started for a result through mContext cast to MainActivity, so the adapter
        // must be built with that activity.
        try {
            Intent roomIntent;
            // A reason of exactly "APK" opens RoomActivityPotrait; anything else, including the
            // empty default, opens RoomActivity. Both branches put the same extras, so only the
            // target activity differs.
            if(reason.equals("APK")){
                roomIntent = new Intent(mContext, RoomActivityPotrait.class);
                roomIntent.putExtra("room_guid", selectedIdol.getGuid());
                roomIntent.putExtra("room_user_id", selectedIdol.getId());
                roomIntent.putExtra("room_user_name", selectedIdol.getUsername());
                roomIntent.putExtra("room_is_live", selectedIdol.isOnline());
                roomIntent.putExtra("room_display_name", selectedIdol.getNickname());
                roomIntent.putExtra("room_avatar",selectedIdol.getPictureUrl());
                roomIntent.putExtra("idol_level",selectedIdol.getLevel());
            }  else {
                roomIntent = new Intent(mContext, RoomActivity.class);
                roomIntent.putExtra("room_guid", selectedIdol.getGuid());
                roomIntent.putExtra("room_user_id", selectedIdol.getId());
                roomIntent.putExtra("room_user_name", selectedIdol.getUsername());
                roomIntent.putExtra("room_is_live", selectedIdol.isOnline());
                roomIntent.putExtra("room_display_name", selectedIdol.getNickname());
                roomIntent.putExtra("room_avatar",selectedIdol.getPictureUrl());
                roomIntent.putExtra("idol_level",selectedIdol.getLevel());
            }

            ((MainActivity) mContext).startActivityForResult(roomIntent, CHAT_ROOM_CODE);
        } catch(final Exception ex) {
            // Any exception while building or starting the intent is logged, then a toast is
            // posted through runOnUiThread.
            ex.printStackTrace();
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Can not open room.\nError occurred",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Ids equal positions, so an item's id changes when the list is reordered or shrinks.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return idols.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Adds nothing to the base behaviour.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Measures one detached item view per list entry at the given column width. The root of
     * item_live must be a GridViewItemLayout or the cast fails.
     */
    public void measureItems(int columnWidth) {
        GridViewItemLayout itemView = (GridViewItemLayout)((LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_live,
                null
        );

        // Width is forced to the column width and height is left unbounded, so each pass measures
        // the item's natural height at that width. For example, a columnWidth of 300 gives every
        // pass an exact width of 300 pixels.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // The same view is reused for every index, and setPosition comes before requestLayout and
        // measure so each pass runs for that index.
        for(int i = 0; i < idols.size(); ++i) {
            IdolModel model = idols.get(i);
            itemView.setPosition(i);
            itemView.requestLayout();
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Holds a row's views, looked up once when the holder is created so that binds avoid repeated
     * findViewById calls.
     */
    public static class View_Holder extends RecyclerView.ViewHolder {
        TextView idolName, idolLevel,viewerNum,liveType,tvLocation,title;
        PEWImageView idolImage;
        ImageView idolGender,liveIcon,iconEye,idolLevelImage;
        RelativeLayout playBtn,rlLocation;

        View_Holder(View itemView) {
            super(itemView);
            idolName = (TextView) itemView.findViewById(R.id.nama_user);
            idolLevel = (TextView) itemView.findViewById(R.id.lvl);
            tvLocation=(TextView) itemView.findViewById(R.id.tvLocation);
            title=(TextView) itemView.findViewById(R.id.title);
            viewerNum=(TextView) itemView.findViewById(R.id.viewer);
            liveType=(TextView) itemView.findViewById(R.id.type);
            idolImage = (PEWImageView) itemView.findViewById(R.id.iv_avatar);
            // idolImage and idolLevelImage are both bound to the same iv_avatar view.
            idolLevelImage = (ImageView) itemView.findViewById(R.id.iv_avatar);
            liveIcon = (ImageView) itemView.findViewById(R.id.ic_play);
            playBtn = (RelativeLayout) itemView.findViewById(R.id.GridItemLayoutContainer);
            rlLocation = (RelativeLayout) itemView.findViewById(R.id.rlLocation);
        }

        /**
         * The match ignores case, so "Female" or "MALE" shows the matching icon; null or any other
         * value makes the icon INVISIBLE, keeping its space. Returns early when idolGender is
         * null.
         */
        void setGenderImageByGender(String gender){
            if(idolGender ==null) return;

            if(gender != null && gender.equalsIgnoreCase("female"))
                setFemaleIcon();
            else if(gender != null && gender.equalsIgnoreCase("male"))
                setMaleIcon();
            else
                idolGender.setVisibility(View.INVISIBLE);
        }

        private void setFemaleIcon(){
            if(idolGender != null){
                idolGender.setVisibility(View.VISIBLE);
                idolGender.setImageResource(R.drawable.icon_female);
            }
        }

        private void setMaleIcon(){
            if(idolGender != null){
                idolGender.setVisibility(View.VISIBLE);
                idolGender.setImageResource(R.drawable.icon_male);
            }
        }

    }
}
