/*
 * A timeline post with like and comment state that can be passed between Android components as a
 * Parcelable. The constructor sets the counts, and comments start as an empty list. writeToParcel
 * and the Parcel constructor must write and read the fields in the same order. The counters change
 * only through the increase and decrease methods, each of which moves its counter by exactly one.
 */
package com.ixlebex.idolinkz.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TimelineModel implements Parcelable {
    private int id;
    private String name;
    private String date;
    private String text;
    private String textImage;
    private String imageUrl;
    private boolean isLiked;
    /**
     * likeNum and commentNum are stored counts, not derived from any list: constructing with
     * commentNum 5 and then adding one comment gives a count of 6 but a list of size 1.
     */
    private int likeNum;
    private int commentNum;
    private ArrayList<CommentModel> comments = new ArrayList<>();

    public TimelineModel(int id, String name, String date, String text, String textImage, String imageUrl, boolean isLiked, int likeNum, int commentNum) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.text = text;
        this.textImage = textImage;
        this.imageUrl = imageUrl;
        this.isLiked = isLiked;
        this.likeNum = likeNum;
        this.commentNum = commentNum;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or reordering a field in one method
     * but not the other shifts every later value.
     */
    protected TimelineModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        date = in.readString();
        text = in.readString();
        textImage = in.readString();
        imageUrl = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        isLiked = in.readByte() != 0;
        likeNum = in.readInt();
        commentNum = in.readInt();
        comments = in.createTypedArrayList(CommentModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeString(textImage);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeInt(likeNum);
        dest.writeInt(commentNum);
        dest.writeTypedList(comments);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<TimelineModel> CREATOR = new Creator<TimelineModel>() {
        @Override
        public TimelineModel createFromParcel(Parcel in) {
            return new TimelineModel(in);
        }

        @Override
        public TimelineModel[] newArray(int size) {
            return new TimelineModel[size];
        }
    };

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getTextImage() {
        return textImage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void increaseLike() {
        likeNum++;
    }

    /**
     * No lower bound: starting from 0, this gives -1.
     */
    public void decreaseLike() {
        likeNum--;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public ArrayList<CommentModel> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentModel> comments) {
        this.comments = comments;
    }

    /**
     * Adds the comment and raises the count in the same call, so both change in step.
     */
    public void increaseComment(CommentModel comment) {
        comments.add(comment);
        commentNum++;
    }

    /**
     * ArrayList.remove throws IndexOutOfBoundsException for a bad position before the count
     * changes, so the count drops only after a successful removal.
     */
    public void removeComment(int position) {
        comments.remove(position);
        commentNum--;
    }
}
