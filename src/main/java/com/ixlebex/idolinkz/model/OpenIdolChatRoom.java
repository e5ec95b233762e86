/*
 * Gson-mapped reply holding a status flag, a message and a nested Data block with a kick flag plus
 * duration, reason and expired strings.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class OpenIdolChatRoom {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * Static, so Data instances are created without an enclosing OpenIdolChatRoom.
     */
    public static class Data {
        @SerializedName("is_kicked")
        private boolean isKicked;
        @SerializedName("duration")
        private String duration;
        @SerializedName("reason")
        private String reason;
        @SerializedName("expired")
        private String expired;

        public boolean getIsKicked() {
            return isKicked;
        }

        public String getDuration() {
            return duration;
        }

        public String getReason() {
            return reason;
        }

        public String getExpired() {
            return expired;
        }
    }
}
