package com.ixlebex.idolinkz;

import com.ixlebex.idolinkz.adapter.FriendAdapter;
import com.ixlebex.idolinkz.api.APIService;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class FollowingActivity extends FollowerActivity {

    @Override
    protected String getListTitle() {
        return "Following";
    }

    @Override
    protected int getListCategory() {
        return FriendAdapter.CATEGORY_FOLLOWING;
    }

    @Override
    protected Call<ResponseBody> requestList(APIService service, String userId) {
        return service.getFriendFollowing(userId, "");
    }
}
