/*
 * Listener for avatar store actions, keyed by category and index; setting an avatar also passes
 * the previous one.
 */
package com.ixlebex.idolinkz;

public interface StoreAvatarCallback {
    void onBuy(int avatarCategory, int avatarIndex);
    void onSetAsAvatar(int avatarCategory, int avatarIndex, int prevAvatarCategory, int prevAvatarIndex);
}
