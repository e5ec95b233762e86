/*
 * Gson-mapped response holding a status flag, a message and a list of dataIdolList entries; any
 * key missing from the JSON leaves its field false or null.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IdolList {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private List<dataIdolList> data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<dataIdolList> getData() {
        return data;
    }
}
