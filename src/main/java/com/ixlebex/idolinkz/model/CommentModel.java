/*
 * Comment data that can travel through a Parcel, for example in a Bundle or Intent extra. The
 * constructor that reads a Parcel must read fields in exactly the order writeToParcel writes them,
 * and CREATOR is the entry point Android uses to rebuild instances. Besides server data, it
 * carries local state: the liked flag, a like count adjusted in place, whether the comment is
 * being edited, and an attached image as a Uri and a path.
 */
package com.ixlebex.idolinkz.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class CommentModel implements Parcelable {
    /**
     * The id has no setter, so it stays what the constructor received.
     */
    private int id;
    private String username = "";
    private String date = "";
    private String comment = "";
    private String userImageUrl = "";
    private String commentImage = "";
    private boolean isLiked;
    private boolean deletable;
    private boolean editable;
    private int likeNum;
    private boolean currentlyEdited;
    private Uri imageUri;
    private String imagePath = "";

    /**
     * Only the id is set; every string field keeps its empty default and the flags are false.
     */
    public CommentModel(int id) {
        this.id = id;
    }

    public CommentModel(int id, String username, String date, String comment, String userImageUrl) {
        this.id = id;
        this.username = username;
        this.date = date;
        this.comment = comment;
        this.userImageUrl = userImageUrl;
    }

    /**
     * Order must mirror writeToParcel; moving or adding a field on one side only shifts every
     * later read.
     */
    protected CommentModel(Parcel in) {
        id = in.readInt();
        username = in.readString();
        date = in.readString();
        comment = in.readString();
        userImageUrl = in.readString();
        commentImage = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        isLiked = in.readByte() != 0;
        deletable = in.readByte() != 0;
        editable = in.readByte() != 0;
        likeNum = in.readInt();
        currentlyEdited = in.readByte() != 0;
        // Uri's class loader is passed so the Parcelable Uri can be re-created.
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        imagePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(date);
        dest.writeString(comment);
        dest.writeString(userImageUrl);
        dest.writeString(commentImage);
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeByte((byte) (deletable ? 1 : 0));
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeInt(likeNum);
        dest.writeByte((byte) (currentlyEdited ? 1 : 0));
        // Flags are passed through to the Uri's own write; a null Uri is written and read back as
        // null.
        dest.writeParcelable(imageUri, flags);
        dest.writeString(imagePath);
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires a static field named CREATOR; newArray builds arrays for typed array
     * reads.
     */
    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getCommentImage() {
        return commentImage;
    }

    public void setCommentImage(String commentImage) {
        this.commentImage = commentImage;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    /**
     * There are no bounds checks; the count just moves by one, so 4 becomes 5 and returns to 4 on
     * an unlike.
     */
    public void increaseLikeNum() {
        likeNum++;
    }

    public void decreaseLikeNum() {
        likeNum--;
    }

    public boolean isCurrentlyEdited() {
        return currentlyEdited;
    }

    public void setCurrentlyEdited(boolean currentlyEdited) {
        this.currentlyEdited = currentlyEdited;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
