/*
 * Callbacks for deleting a comment, submitting an edit, and toggling a like.
 */
package com.ixlebex.idolinkz;

public interface CommentCallback {
    void onDelete(int position);
    void onEditSubmitted(int pID, String commentID, String sentCommText);
    void onCommentLike(int position, boolean isLike);
}
