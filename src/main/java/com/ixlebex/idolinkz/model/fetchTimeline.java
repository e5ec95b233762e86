/*
 * Maps one timeline post read by Gson: its id, relative time, text, attached file name, like state
 * and counts, and a nested author. The id and the counts are ints, so a missing key reads as 0,
 * and the like flag reads as false.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class fetchTimeline {
    /**
     * An int here, while most ids elsewhere in this package are strings.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("time_ago")
    private String timeAgo;
    @SerializedName("message")
    private String message;
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("is_liked")
    private boolean isLiked;
    @SerializedName("total_like")
    private int totalLike;
    @SerializedName("total_comment")
    private int totalComment;
    @SerializedName("user")
    private User user;

    public static class User {
        @SerializedName("username")
        private String username;
        @SerializedName("image_profile")
        private String imageProfile;
    }
}
