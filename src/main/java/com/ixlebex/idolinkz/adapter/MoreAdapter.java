/*
 * Shows the account menu as a RecyclerView list of label-and-icon items and turns taps into
 * actions. onBindViewHolder picks the action by comparing the item's label text: "Log Out" asks
 * for confirmation and then calls logout, "Topup Coins" opens the top-up flow through Helper, and
 * "Settings" and "Edit Profile" start their activities. logout posts the session's username and
 * token through Connection. Back on the UI thread, it either ends the session or shows the
 * server's message. insert and remove edit the list in place and notify the RecyclerView of the
 * one position that changed.
 */
package com.ixlebex.idolinkz.adapter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.EditProfileActivity;
import com.ixlebex.idolinkz.Helper;
import com.ixlebex.idolinkz.MainActivity;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.RestClient;
import com.ixlebex.idolinkz.SettingsActivity;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.More;
import com.ixlebex.idolinkz.utils.Progress;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.VHMore> {

    /**
     * Empty placeholder that the constructor replaces with the caller's list. That list must
     * support add and remove for insert and remove to work.
     */
    List<More> list = Collections.emptyList();
    Context context;
    private UserSessionManager session;
    private static final int EDIT_PROFILE = 6;

    public MoreAdapter(List<More> list, Context context) {
        this.list = list;
        this.context = context;
        // Session built from the adapter's context. logout reads the username and token from it
        // and clears it on success.
        session = new UserSessionManager(context);
    }
    @Override
    public VHMore onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more, parent, false);
        VHMore holder = new VHMore(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(VHMore holder, final int position) {
        holder.nama.setText(list.get(position).nama);
        holder.imageView.setImageResource(list.get(position).imageId);

        holder.llItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Labels are matched with case-sensitive equals, so an item whose text differs in
                // any character from these four strings does nothing when tapped.
                if(list.get(position).nama.equals("Log Out")){
                    new AlertDialog.Builder(context)
                            .setTitle("Warning")
                            .setMessage("Do you really want to logout?")
                            .setIcon(0)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    logout();
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
                else if (list.get(position).nama.equals("Topup Coins")) {
                    Helper.openTopUp(context);
                }
                else if(list.get(position).nama.equals("Settings")){
                    Intent i = new Intent(context,SettingsActivity.class);
                    context.startActivity(i);
                }
                else if (list.get(position).nama.equals("Edit Profile")) {
                    // This cast throws ClassCastException if the adapter was built with any
                    // context other than MainActivity.
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    ((MainActivity)context).startActivity(intent);
                }
            }
        });

    }

    private void logout() {
        // The progress indicator is shown before the request starts, and each of the two result
        // callbacks hides it again on the UI thread.
        Progress.showIndefiniteProgress(context);
        Connection conn = new Connection(context, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object value, int type) {
                // The network result is moved onto the UI thread through the MainActivity that the
                // context is cast to, because hiding the progress, showing toasts and ending the
                // session are UI work.
                final String jsonString = (String)value;
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Hiding the progress before parsing means a malformed response, which
                            // lands in the catch below, still dismisses it.
                            Progress.hideProgress();
                            JSONObject jsonObj = new JSONObject(jsonString);
                            // The response must be a JSON object with a boolean "status". True
                            // logs the session out; false shows the "message" field as a toast.
                            boolean success = jsonObj.getBoolean("status");

                            if (success) {

                                session.logoutUser();

                                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                // cancelAll removes every notification this app has posted, so
                                // none from the signed-out account stay visible.
                                nMgr.cancelAll();

                            } else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            // A failed request only hides the progress and shows a toast; the session is left as
            // it was.
            @Override
            public void callBackOnFailed(Object value, int type) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Progress.hideProgress();
                        Toast.makeText(context, "Failed on logout account", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object value, int type) {

            }

            @Override
            public void callBackOnConnect(Object value, int type) {

            }

            @Override
            public void callBackBegin(Object value, int type) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }

        }, "https://beta.service.example/index.php?r=api/logout", false, 0, "Signing out...");
        HashMap<String, String> params = new HashMap<>();
        // Both values come from the stored user model, and the request goes out as a POST with
        // USERNAME and TOKEN fields.
        params.put("USERNAME",session.getUserAsModel().getUsername() );
        params.put("TOKEN", session.getUserAsModel().getToken());

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void insert(int position,More data){
        // The item is placed at position and later items shift down one place. position must lie
        // between 0 and the list size.
        list.add(position,data);
        notifyItemInserted(position);
    }

    public void remove (More data){
        // indexOf matches by equals and takes the first match. If data is not in the list, it
        // returns -1 and the removal throws IndexOutOfBoundsException.
        int position=list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    public static class VHMore extends RecyclerView.ViewHolder{

        TextView nama;
        ImageView imageView;
        LinearLayout llItem;

        VHMore(View itemView) {
            super(itemView);
            nama = (TextView)itemView.findViewById(R.id.nama);
            imageView = (ImageView)itemView.findViewById(R.id.icon);
            llItem = (LinearLayout)itemView.findViewById(R.id.llItem);
        }
    }
}
