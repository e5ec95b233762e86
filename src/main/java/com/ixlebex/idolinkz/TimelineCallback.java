/*
 * Listener for comment, like and unlike actions on a timeline item position.
 */
package com.ixlebex.idolinkz;

public interface TimelineCallback {
    void onComment(int position);
    void onLike(int position);
    void onUnlike(int position);
}
