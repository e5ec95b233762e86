/*
 * Shows the signed-in user's profile from data stored in the session and links to related screens.
 * onCreateView inflates the layout, then initialize looks up the views, wires each button to open
 * a screen, and finally calls populateData. populateData reads the user model from a
 * UserSessionManager and fills in the name, level, VIP badge, avatar and cover. getProfileData
 * fetches fresh data by the current user's id, writes the accepted fields back into the session,
 * then calls populateData again, so the screen always repaints from the session rather than from
 * the fetched model.
 */
package com.ixlebex.idolinkz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.model.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyProfileFragment extends Fragment {

    private View rootView;
    private ImageView backgroundImage;
    private CircleImageView userImage;
    private TextView userDisplayName;
    private TextView userLevel;
    private View vipBadge;

    /**
     * Set up in initialize and used by getProfileData both to fetch data and to store the updated
     * fields.
     */
    private UserSessionManager session;
    /**
     * The model most recently read by populateData; getProfileData reads its id, so populateData
     * must have run first.
     */
    private UserModel userData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // Runs after rootView is assigned, because every view lookup goes through it.
        this.initialize();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initialize(){
        session = new UserSessionManager(getActivity());

        backgroundImage = (ImageView)rootView.findViewById(R.id.backgroundImage);
        userImage = (CircleImageView)rootView.findViewById(R.id.userImage);
        userDisplayName = (TextView)rootView.findViewById(R.id.userDisplayName);
        userLevel = (TextView)rootView.findViewById(R.id.userLevel);
        vipBadge = rootView.findViewById(R.id.vipBadge);

        // These views only need click handlers, so they stay local instead of becoming fields.
        View following = rootView.findViewById(R.id.followingButton);
        View follower =rootView.findViewById(R.id.followerButton);
        View friends =rootView.findViewById(R.id.friendButton);
        View topupButton = rootView.findViewById(R.id.topUpButton);
        View editProfileButton = rootView.findViewById(R.id.editProfileButton);
        View settingsButton = rootView.findViewById(R.id.settingsButton);
        View searchButton = rootView.findViewById(R.id.searchButton);

        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollowing();
            }
        });

        follower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollower();
            }
        });

        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFriends();
            }
        });

        topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopup();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfile();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUser();
            }
        });

        // Runs last because it writes into the view fields looked up above.
        this.populateData();
    }

    private void populateData(){
        // Uses a new UserSessionManager rather than the session field, reading whatever the
        // session currently holds.
        userData = (new UserSessionManager(getActivity())).getUserAsModel();
        // Any exception, such as a null model, is printed and stops the steps after it, so later
        // views keep their previous content.
        try {
            userDisplayName.setText(userData.getNickname());
            userLevel.setText(userData.getLevel());
            // The rank check ignores case, so "VIP" or "Vip" shows the badge, while a null or any
            // other rank hides it; both branches set visibility so a badge shown earlier does not
            // stay visible.
            if(userData.getRank() != null && userData.getRank().equalsIgnoreCase("vip")){
                vipBadge.setVisibility(View.VISIBLE);
            }else{
                vipBadge.setVisibility(View.GONE);
            }
            // If the avatar fails to load, circle_container is shown instead.
            Glide.with(getActivity())
                    .load(userData.getImageUrl())
                    .fitCenter()
                    .error(R.drawable.circle_container)
                    .into(userImage);
            // If the cover fails to load, the view is filled with primary_color.
            Glide.with(getActivity())
                    .load(userData.getCoverUrl())
                    .error(R.color.primary_color)
                    .into(backgroundImage);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void getProfileData(){
        session.fetchData(userData.getId(), getActivity(), new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel userData) {
                try {
                    // Image and nickname are stored even when empty, but gender and cover only
                    // when non-empty, so an empty cover from the server keeps the old one.
                    if(userData.getImageUrl() != null){
                        session.updateUserImageProfile(userData.getImageUrl());
                    }
                    if(userData.getNickname() != null){
                        session.updateNickName(userData.getNickname());
                    }
                    if(userData.getGender() != null && userData.getGender().length() > 0){
                        session.updateGender(userData.getGender());
                    }
                    if(userData.getCoverUrl() != null && userData.getCoverUrl().length() > 0){
                        session.updateUserCoverImage(userData.getCoverUrl());
                    }
                    // Repaints from the session after the writes, so the screen shows the merged
                    // stored values.
                    populateData();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    private void openFollowing(){
        Intent intent = new Intent(getActivity(), FollowingActivity.class);
        startActivity(intent);
    }

    private void openFollower(){
        Intent intent = new Intent(getActivity(), FollowerActivity.class);
        startActivity(intent);
    }

    private void openFriends(){
        Intent intent = new Intent(getActivity(), FriendActivity.class);
        startActivity(intent);
    }

    /**
     * Top-up is opened through Helper rather than with an intent here.
     */
    private void openTopup(){
        Helper.openTopUp(getActivity());
    }

    private void editProfile(){
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        startActivity(intent);
    }

    private void openSettings(){
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void searchUser(){
        Intent intent = new Intent(getActivity(), SearchUserActivity.class);
        startActivity(intent);
    }
}
