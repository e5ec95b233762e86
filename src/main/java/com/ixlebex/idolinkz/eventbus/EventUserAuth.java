/*
 * Event with no payload; only its type carries meaning.
 */
package com.ixlebex.idolinkz.eventbus;

public class EventUserAuth extends EventBus {

    public EventUserAuth() {
        super();
    }
}
