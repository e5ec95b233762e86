/*
 * Event with no payload; only its type carries meaning.
 */
package com.ixlebex.idolinkz.eventbus;

public class EventUpdateInbox extends EventBus {

    public EventUpdateInbox(){
        super();
    }
}
