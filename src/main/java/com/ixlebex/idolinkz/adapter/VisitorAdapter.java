/*
 * Shows room visitors in a RecyclerView as a circular picture with the display name under it.
 * Tapping a picture opens a dialog built by getVisitorMenu. The dialog sends profile, private chat
 * or kick actions for that visitor to the hosting activity. The host is found by casting the
 * adapter's context to RoomActivity, then RoomActivityPotrait, then GoLiveRecordActivity. The
 * context passed to the constructor therefore has to be one of those activities.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.GoLiveRecordActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RoomActivity;
import com.ixlebex.idolinkz.RoomActivityPotrait;
import com.ixlebex.idolinkz.model.VisitorUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VHVisitor> {
    /**
     * The caller's list is used directly. Dialog actions read the visitor from it by position when
     * an entry is tapped, not when the row was bound.
     */
    private List<VisitorUserModel> visitorList;
    private Context context;
    private LayoutInflater inflater;

    public VisitorAdapter(Context context, List<VisitorUserModel> visitorList) {
        this.context = context;
        this.visitorList = visitorList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds the picture and name views looked up once per created row.
     */
    public static class VHVisitor extends RecyclerView.ViewHolder {
        public CircleImageView imageProfile;
        public TextView header_text;

        public VHVisitor(View v) {
            super(v);
            imageProfile = v.findViewById(R.id.image_viewer);
            header_text = v.findViewById(R.id.header_text);
        }
    }

    @Override
    public VisitorAdapter.VHVisitor onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the layout's parameters but leaves
        // attaching the view to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viewer_image, parent, false);
        VisitorAdapter.VHVisitor holder = new VisitorAdapter.VHVisitor(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(VisitorAdapter.VHVisitor holder, final int position) {
        VisitorUserModel vu = visitorList.get(position);
        // Only an exact empty string picks the bundled default picture. Any other value is handed
        // to Glide as the image source.
        if (vu.getProfile_picture().equalsIgnoreCase("")) {
            Glide.with(context).load(R.drawable.default_profile).into(holder.imageProfile);
        } else {
            Glide.with(context).load(vu.getProfile_picture()).into(holder.imageProfile);
        }

        // A new listener is set on every bind. It captures the bound position, which
        // getVisitorMenu uses as the index into visitorList.
        holder.imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getVisitorMenu(position);
            }
        });

        if (vu.getGender().equalsIgnoreCase("male")) {
        }

        // The display name is set on every bind, overwriting whatever the recycled holder showed
        // before.
        holder.header_text.setText(vu.getDisplayname());

        if (vu.getRank().equalsIgnoreCase("common")) {
        }

        if (vu.getGroup_id().equalsIgnoreCase("2")) {
        }
    }

    /**
     * Shows a dialog whose three entries open the visitor's profile, start a private chat with the
     * visitor or kick the visitor in the hosting activity, and then close the dialog.
     */
    public void getVisitorMenu(final int position) {
        DisplayMetrics displaymetrics;
        int screenWidth, screenHeight;
        displaymetrics = context.getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The dialog needs the hosting activity as its context; the same context is cast below to
        // reach the host's visitor actions.
        final Dialog RoomDialog = new Dialog(context);
        RoomDialog.setContentView(R.layout.dialog_visitor_room);
        // A null background drops the dialog window's default frame, so only the layout's own
        // drawing is visible.
        RoomDialog.getWindow().setBackgroundDrawable(null);
        // Tapping outside the dialog closes it without choosing an action.
        RoomDialog.setCanceledOnTouchOutside(true);

        final LinearLayout tvProfile = RoomDialog.findViewById(R.id.tvProfile);
        final LinearLayout tvPrivateChat = RoomDialog.findViewById(R.id.tvPrivateChat);
        final LinearLayout tvKickUser = RoomDialog.findViewById(R.id.tvKick);

        tvProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed cast throws ClassCastException and moves on to the next host type. An
                // exception thrown from inside a host method also triggers the next cast. If the
                // context is none of the three activities, the last cast throws out of onClick.
                try {
                    ((RoomActivity) context).viewVisitorProfile(visitorList.get(position));
                } catch (Exception e) {
                    try {
                        ((RoomActivityPotrait) context).viewVisitorProfile(visitorList.get(position));
                    } catch (Exception ex) {
                        ((GoLiveRecordActivity) context).viewVisitorProfile(visitorList.get(position));
                    }
                }
                // Dismissal happens only after the host call returns normally.
                RoomDialog.dismiss();
            }
        });

        tvPrivateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same host lookup as the profile entry.
                try {
                    ((RoomActivity) context).checkPrivateChatWithVisitor(visitorList.get(position));
                } catch (Exception e) {
                    try {
                        ((RoomActivityPotrait) context).checkPrivateChatWithVisitor(visitorList.get(position));
                    } catch (Exception ex) {
                        ((GoLiveRecordActivity) context).checkPrivateChatWithVisitor(visitorList.get(position));
                    }
                }
                // Closes the dialog once the private chat check has been handed to the host.
                RoomDialog.dismiss();
            }
        });

        tvKickUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same host lookup again.
                try {
                    ((RoomActivity) context).kickVisitor(visitorList.get(position));
                } catch (Exception e) {
                    try {
                        ((RoomActivityPotrait) context).kickVisitor(visitorList.get(position));
                    } catch (Exception ex) {
                        ((GoLiveRecordActivity) context).kickVisitor(visitorList.get(position));
                    }
                }
                // Closes the dialog once the kick has been handed to the host.
                RoomDialog.dismiss();
            }
        });
        RoomDialog.show();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count follows the caller's list at the time the RecyclerView asks.
        return visitorList.size();
    }
}
