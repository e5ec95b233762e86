/*
 * Empty base type with no fields or behaviour, extended by event classes.
 */
package com.ixlebex.idolinkz.eventbus;

public class EventBus {

    public EventBus() {
    }
}
