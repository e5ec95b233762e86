/*
 * Maps a Gson-parsed avatar catalogue response: a status flag and message, then a list of
 * categories, each holding its avatars, and each avatar holding its purchase options. Gson fills
 * the private fields by reflection, using the names in @SerializedName as the JSON keys, so
 * renaming a Java field is harmless but changing an annotation breaks parsing. A key missing from
 * the JSON leaves its field at the Java default: null for strings and lists, false for booleans.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class avatarList {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private List<Datum> data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Datum> getData() {
        return data;
    }

    /**
     * One category of avatars, with its id, name, description and the avatars it contains.
     */
    public static class Datum {
        @SerializedName("category_id")
        private String categoryId;
        @SerializedName("category_name")
        private String categoryName;
        @SerializedName("description")
        private String description;
        @SerializedName("avatars")
        private List<Avatar> avatars;

        public String getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getDescription() {
            return description;
        }

        public List<Avatar> getAvatars() {
            return avatars;
        }
    }

    /**
     * One avatar in a category, with flags for whether the user owns it and whether it is the
     * active one, plus its list of prices.
     */
    public static class Avatar {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("description")
        private String description;
        @SerializedName("img_url")
        private String imgUrl;
        @SerializedName("is_active_avatar")
        private boolean isActiveAvatar;
        @SerializedName("is_owned")
        private boolean isOwned;
        /**
         * Several purchase options per avatar, each for a different period; null if the key is
         * absent.
         */
        @SerializedName("price")
        private List<Price> price;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public boolean getIsActiveAvatar() {
            return isActiveAvatar;
        }

        public boolean getIsOwned() {
            return isOwned;
        }

        public List<Price> getPrice() {
            return price;
        }
    }

    /**
     * One purchase option for an avatar, with the same shape as a vipList entry.
     */
    public static class Price {
        @SerializedName("id")
        private String id;
        @SerializedName("text")
        private String text;
        /**
         * The price and period arrive as strings, so a caller that does arithmetic on them has to
         * parse them first.
         */
        @SerializedName("price_gold")
        private String priceGold;
        @SerializedName("period")
        private String period;
        @SerializedName("period_unit")
        private String periodUnit;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getPriceGold() {
            return priceGold;
        }

        public String getPeriod() {
            return period;
        }

        public String getPeriodUnit() {
            return periodUnit;
        }
    }
}
