/*
 * Maps a Gson-parsed list of VIP purchase options, each with an id, label, gold price and period.
 * The price, period and unit are all strings, so a duration such as 30 with unit days has to be
 * parsed and combined by the caller.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class vipList {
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
     * One VIP option, with the same key set as avatarList.Price.
     */
    public static class Datum {
        @SerializedName("id")
        private String id;
        @SerializedName("text")
        private String text;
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
