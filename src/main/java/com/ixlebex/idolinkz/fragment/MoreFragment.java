/*
 * Builds the "More" page: a profile header filled from the session's user, plus a fixed four-entry
 * menu in a vertical RecyclerView. Each onCreateView reads the user afresh, so the header shows
 * the session values current when the view is created. Tapping the header opens ActivityProfile.
 */
package com.ixlebex.idolinkz.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.ActivityProfile;
import com.ixlebex.idolinkz.R;
import com.ixlebex.idolinkz.UserSessionManager;
import com.ixlebex.idolinkz.adapter.MoreAdapter;
import com.ixlebex.idolinkz.model.More;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends BasePageFragment {
    private CircleImageView avatarImage;
    private UserSessionManager session;
    /**
     * Held per instance and set again by each onCreateView.
     */
    private Activity parentActivity;
    private LinearLayout llProfile;
    private TextView userDisplayName,userNickname,level,golden;
    /**
     * Creates the fragment with no arguments bundle, since everything it shows comes from the
     * session and the fixed menu list.
     */
    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_more, container, false);
        // The activity is captured once per view creation and reused for the session, for Glide
        // and for the profile Intent.
        parentActivity = getActivity();
        final RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list_setting);
        userDisplayName = (TextView) v.findViewById(R.id.nama_user);
        userNickname = (TextView) v.findViewById(R.id.nama_id);
        level = (TextView) v.findViewById(R.id.title);
        golden = (TextView) v.findViewById(R.id.ket);
        avatarImage = (CircleImageView) v.findViewById(R.id.avatarImage);
        llProfile = (LinearLayout)v.findViewById(R.id.llProfile);

        // The menu entries are built in code, not loaded, so their order here is the order shown.
        final List<More> more = fill_data();

        final MoreAdapter adapter = new MoreAdapter(more,getActivity());

        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        // Every header field comes from the user model that the session returns. Display name,
        // nickname, points and level fill the text views, and the avatar URL is loaded by Glide.
        session = new UserSessionManager(parentActivity);
        userDisplayName.setText(session.getUserAsModel().getDisplayName());
        userNickname.setText(session.getUserAsModel().getNickname());
        golden.setText(session.getUserAsModel().getPoint());
        level.setText(session.getUserAsModel().getLevel());
        Glide.with(parentActivity).load(session.getUserAsModel().getImageUrl()).into(avatarImage);

        // The whole header row opens the profile screen, not just the avatar or name.
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(parentActivity,ActivityProfile.class);
                startActivity(i);
            }
        });


        return v;
    }

    /**
     * Returns four entries, each pairing a label with its drawable, in the order Topup Coins, Edit
     * Profile, Settings, Log Out.
     */
    private List<More> fill_data() {
        final List<More> more = new ArrayList<>();
        more.add(new More("Topup Coins", R.drawable.ic_coin));
        more.add(new More("Edit Profile", R.drawable.edit_profile));
        more.add(new More("Settings", R.drawable.ic_setting));
        more.add(new More("Log Out", R.drawable.ic_logout));
        return more;
    }
}
