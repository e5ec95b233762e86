/*
 * Renders chat lines of five kinds, choosing a layout from the message's type, which
 * getItemViewType returns unchanged. onBindViewHolder fills each row through ViewHolder helpers,
 * and each helper checks its view for null because the five layouts do not all contain the same
 * views. Type 0 rows get emoticon-rendered text and an optional recipient section, while other
 * types get plain text. Username styling depends on the VIP flag and gender, and type 4 rows also
 * colour an info background by gender.
 */
package com.ixlebex.idolinkz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlebex.idolinkz.IdolinkzSingleton;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.model.Message;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    Context mContext;
    private List<Message> mMessages;
    /**
     * Palette read once from a resource array. Only getUsernameColor indexes into it.
     */
    private int[] mUsernameColors;

    public MessageAdapter(Context context,List<Message> messages){
        mContext = context;
        mMessages = messages;
        mUsernameColors = context.getResources().getIntArray(R.array.username_colors);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps view types 0 to 4 onto the five row layouts. The value comes straight from
        // Message.getType through getItemViewType, so a message's type decides which layout its
        // row gets.
        int layout = -1;
        switch (viewType) {
            case 0:
                layout = R.layout.item_message;
                break;
            case 1:
                layout = R.layout.item_log;
                break;
            case 2:
                layout = R.layout.item_action;
                break;
            case 3:
                layout = R.layout.item_message_lovecard;
                break;
            case 4:
                layout = R.layout.item_message_info;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Message message = mMessages.get(position);

        // For type 0 with a recipient name, the recipient section is shown and the colon hidden.
        // Without one, both are reset explicitly, because a recycled holder may last have shown a
        // directed message.
        if (message.getType() == 0) {
            viewHolder.setMessageChat(message.getMessage());
            if (message.getToDisplayName() != null) {
                viewHolder.setToMessage(message);
            } else {
                if (viewHolder.colon != null) {
                    viewHolder.colon.setVisibility(View.VISIBLE);
                }
                if (viewHolder.toContainer != null) {
                    viewHolder.toContainer.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.setMessage(message.getMessage());
        }

        // setUsername applies VIP weight and size first, then the gender colour is applied on top.
        viewHolder.setUsername(message.getUsername(), message.getVip());
        viewHolder.setUserNameColorByGenderString(message.getGender());

        // For type 4 the username is forced to white, overriding the gender colour set just above,
        // so this must come after setUserNameColorByGenderString.
        if (message.getType() == 4) {
            viewHolder.mUsernameView.setTextColor(Color.WHITE);
            viewHolder.setInfoContainerColorByGenderString(message.getGender());
        }
        viewHolder.setTime(message.getmTime());

        // The VIP icon is toggled in both directions so recycled rows do not keep another
        // message's icon.
        if (message.getVip() != null && message.getVip().equalsIgnoreCase("vip")) {
            viewHolder.showVipImage();
        } else {
            viewHolder.hideVipImage();
        }

    }

    @Override
    public int getItemCount() {
        return this.mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The message type doubles as the view type, so onCreateViewHolder receives the same 0 to
        // 4 value.
        return this.mMessages.get(position).getType();
    }

    /**
     * Non-static inner class so its helpers can reach mContext and mUsernameColors from the
     * adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView mUsernameView;
        private TextView mMessageView;
        private TextView mTimeView;
        private ImageView genderImage;
        private ImageView vipImage;
        private View toContainer;
        private TextView colon;
        private TextView toDisplayName;
        private ImageView toGenderImage;
        private ImageView toVipImage;
        private View infoContainer;

        /**
         * Any of these lookups returns null when the inflated layout lacks that id, which is why
         * the setters guard their views.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mUsernameView = (TextView) itemView.findViewById(R.id.username);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            mTimeView = (TextView)itemView.findViewById(R.id.time);
            genderImage = (ImageView)itemView.findViewById(R.id.genderImage);
            vipImage = (ImageView)itemView.findViewById(R.id.vipImage);
            toContainer = itemView.findViewById(R.id.toContainer);
            colon = (TextView) itemView.findViewById(R.id.colon);
            toDisplayName = (TextView) itemView.findViewById(R.id.toDisplayName);
            toGenderImage = (ImageView)itemView.findViewById(R.id.toGenderImage);
            toVipImage = (ImageView)itemView.findViewById(R.id.toVipImage);
            infoContainer = itemView.findViewById(R.id.infoContainer);
        }

        public void setUsername(String username) {
            if (null != mUsernameView) {
                mUsernameView.setText(username);
            }
        }

        /**
         * A case-insensitive "vip" makes the name bold at 10sp; anything else, including null,
         * gives the default typeface at 9sp. Exceptions are printed and swallowed so binding
         * continues.
         */
        public void setUsername(String username, String isVip) {
            if (mUsernameView != null) {
                try{
                    mUsernameView.setText(username);

                    if (isVip != null && isVip.equalsIgnoreCase("vip")) {
                        mUsernameView.setTypeface(Typeface.DEFAULT_BOLD);
                        mUsernameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    } else {
                        mUsernameView.setTypeface(Typeface.DEFAULT);
                        mUsernameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        }

        public void setMessage(String message) {
            if (null != mMessageView) {
                mMessageView.setText(message);
            }
        }

        /**
         * getSmiledText receives a Drawable.Callback tied to the message view, so drawables inside
         * the text can redraw: invalidation redraws the view, and scheduled frames are posted to
         * or removed from its queue.
         */
        public void setMessageChat(String message) {
            if (mMessageView != null) {
                mMessageView.setText(IdolinkzSingleton.getSmiledText(mContext,message, new Drawable.Callback(){
                    @Override
                    public void invalidateDrawable(Drawable who) {
                        mMessageView.invalidate();
                    }

                    @Override
                    public void scheduleDrawable(Drawable who, Runnable what, long when) {
                        // when is an absolute SystemClock.uptimeMillis time, so subtracting now
                        // gives the delay postDelayed expects. For example, when 5000 at uptime
                        // 4900 posts after 100 ms.
                        mMessageView.postDelayed(what, when - SystemClock.uptimeMillis());
                    }

                    @Override
                    public void unscheduleDrawable(Drawable who, Runnable what) {
                        mMessageView.removeCallbacks(what);
                    }
                }));
            }
        }

        public void setTime(String time) {
            if (null != mTimeView) {
                mTimeView.setText(time);
            }
        }

        /**
         * Hash that starts at 7 and, for each index, adds the code point to hash*31, because
         * (hash<<5)-hash equals 31*hash. Overflow wraps, and the absolute remainder keeps the
         * index between 0 and length-1. Example: "A" gives 65 + 7*31 = 282, and with 5 colours
         * that is index 2.
         */
        private int getUsernameColor (String username) {
            int hash = 7;
            for (int i = 0, len = username.length(); i < len; i++) {
                hash = username.codePointAt(i) + (hash << 5) - hash;
            }
            int index = Math.abs(hash % mUsernameColors.length);
            return mUsernameColors[index];
        }

        /**
         * An unknown gender string hides the icon, while a null gender or a missing view leaves
         * the icon as it was.
         */
        public void setGenderWithGenderString(String gender) {
            if (gender != null && genderImage != null) {
                if (gender.equalsIgnoreCase("female")) {
                    this.genderImage.setVisibility(View.VISIBLE);
                    this.genderImage.setImageResource(R.drawable.icon_female);
                } else if (gender.equalsIgnoreCase("male")) {
                    this.genderImage.setVisibility(View.VISIBLE);
                    this.genderImage.setImageResource(R.drawable.icon_male);
                } else {
                    this.genderImage.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Female is pink, male is blue and any other string is light gray, all case-insensitive. A
         * null gender leaves the current colour unchanged.
         */
        public void setUserNameColorByGenderString(String gender) {
            if (gender != null && mUsernameView != null) {
                if (gender.equalsIgnoreCase("female")) {
                    this.mUsernameView.setTextColor(mContext.getResources().getColor(R.color.PinkCategoryGift));
                } else if (gender.equalsIgnoreCase("male")) {
                    this.mUsernameView.setTextColor(mContext.getResources().getColor(R.color.blueCivil));
                } else {
                    this.mUsernameView.setTextColor(mContext.getResources().getColor(R.color.lightGray));
                }
            }
        }

        /**
         * Female gets the pink rounded background, and every other non-null gender gets orange.
         */
        public void setInfoContainerColorByGenderString(String gender) {
            if (infoContainer != null && gender != null) {
                if (gender.equalsIgnoreCase("female")) {
                    infoContainer.setBackgroundResource(R.drawable.rounded_shape_pink);
                } else {
                    infoContainer.setBackgroundResource(R.drawable.rounded_shape_orange);
                }

            }
        }

        /**
         * Same colour rules as the username, applied to the recipient name, with any exception
         * printed and swallowed.
         */
        public void setToDisplayNameColorByGenderString(String gender) {
            try{
                if (gender != null && toDisplayName != null) {
                    if (gender.equalsIgnoreCase("female")) {
                        this.toDisplayName.setTextColor(mContext.getResources().getColor(R.color.PinkCategoryGift));
                    } else if (gender.equalsIgnoreCase("male")) {
                        this.toDisplayName.setTextColor(mContext.getResources().getColor(R.color.blueCivil));
                    } else {
                        this.toDisplayName.setTextColor(mContext.getResources().getColor(R.color.lightGray));
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

        public void showVipImage() {
            if (vipImage != null) {
                vipImage.setVisibility(View.VISIBLE);
            }
        }

        public void hideVipImage() {
            if (vipImage != null) {
                vipImage.setVisibility(View.GONE);
            }
        }

        /**
         * The recipient name's colour comes from the recipient's gender here, not from the
         * hash-based colour that setToDisplayName applies.
         */
        public void setToMessage(Message message) {
            if (message != null) {
                this.hideColon();
                this.showToContainer();
                this.toDisplayName.setText(message.getToDisplayName());

                setToDisplayNameColorByGenderString(message.getToGender());
                if (message.getToVip() != null && message.getToVip().equalsIgnoreCase("vip")) {
                    this.showToVipImage();
                } else {
                    this.hideToVipImage();
                }
            }
        }

        private void hideColon() {
            if (colon != null) {
                colon.setVisibility(View.GONE);
            }
        }

        private void showToContainer() {
            if (toContainer != null) {
                toContainer.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Sets the recipient name and colours it from the palette hash. A null name leaves both
         * unchanged.
         */
        private void setToDisplayName(String toDisplayName) {
            if (this.toDisplayName != null && toDisplayName != null) {
                this.toDisplayName.setText(toDisplayName);
                this.toDisplayName.setTextColor(getUsernameColor(toDisplayName));
            }
        }

        /**
         * Same gender rules as setGenderWithGenderString, applied to the recipient's icon.
         */
        private void setToGenderWithGenderString(String gender) {
            if (gender != null && toGenderImage != null) {
                if (gender.equalsIgnoreCase("female")) {
                    this.toGenderImage.setVisibility(View.VISIBLE);
                    this.toGenderImage.setImageResource(R.drawable.icon_female);
                } else if (gender.equalsIgnoreCase("male")) {
                    this.toGenderImage.setVisibility(View.VISIBLE);
                    this.toGenderImage.setImageResource(R.drawable.icon_male);
                } else {
                    this.toGenderImage.setVisibility(View.GONE);
                }
            }
        }

        private void showToVipImage() {
            if (toVipImage != null) {
                this.toVipImage.setVisibility(View.VISIBLE);
            }
        }

        private void hideToVipImage() {
            if (toVipImage != null) {
                this.toVipImage.setVisibility(View.GONE);
            }
        }
    }
}
