/*
 * Maps a Gson-parsed news feed: a status flag and a list of news items, each with id, title,
 * intro, full content, hot marker and author fields. A missing data key leaves the list null, not
 * empty, so callers must check it before they iterate.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class latestNews {
    @SerializedName("status")
    private boolean status;
    @SerializedName("data")
    private List<Datum> data;

    public boolean getStatus() {
        return status;
    }

    public List<Datum> getData() {
        return data;
    }

    /**
     * One news item; the intro text and the full content come in separate keys, so a list can show
     * the intro without the content.
     */
    public static class Datum {
        @SerializedName("news_id")
        private String newsId;
        @SerializedName("title")
        private String title;
        @SerializedName("intro_content")
        private String introContent;
        @SerializedName("content")
        private String content;
        /**
         * The hot marker arrives as a string, not a boolean, so callers compare it as text.
         */
        @SerializedName("is_hot")
        private String isHot;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("created_by")
        private String createdBy;

        public String getNewsId() {
            return newsId;
        }

        public String getTitle() {
            return title;
        }

        public String getIntroContent() {
            return introContent;
        }

        public String getContent() {
            return content;
        }

        public String getIsHot() {
            return isHot;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getCreatedBy() {
            return createdBy;
        }
    }
}
