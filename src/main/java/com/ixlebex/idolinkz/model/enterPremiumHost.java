/*
 * Maps the response to a premium-host entry request, exposing only its boolean status, which is
 * false when the key is missing.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class enterPremiumHost {
    @SerializedName("status")
    private boolean status;

    public boolean getStatus() {
        return status;
    }
}
