/*
 * Maps a go-live initialisation response into a status flag and message, filled by Gson from their
 * JSON keys.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class goLiveInit {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
}
