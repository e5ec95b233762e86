package com.ixlebex.idolinkz;

public interface FriendCallback {
    void follow(int position);
    void unfollow(int position);
    void acceptFriendReq(int position);
}
