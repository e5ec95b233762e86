/*
 * Maps a VIP status response to a boolean status and a message, both read from JSON by their
 * @SerializedName keys.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class vipStatus {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
