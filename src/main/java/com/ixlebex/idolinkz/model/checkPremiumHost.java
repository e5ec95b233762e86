/*
 * Maps a Gson-parsed premium-host check, with a status flag and a nested gold price and reason,
 * both read from JSON by their @SerializedName keys.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class checkPremiumHost {
    @SerializedName("status")
    private boolean status;
    @SerializedName("data")
    private Data data;

    public static class Data {
        @SerializedName("price_gold")
        private String priceGold;
        @SerializedName("reason")
        private String reason;
    }
}
