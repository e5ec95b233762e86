/*
 * Shared base for the JSON event types; adds nothing to EventBus.
 */
package com.ixlebex.idolinkz.eventbus;

public class JSONEvent extends EventBus {

    public JSONEvent() {
        super();
    }
}
