/*
 * Event that carries a single string identifying the active chat mate, set through the constructor
 * or the setter.
 */
package com.ixlebex.idolinkz.eventbus;

public class EventSetActiveChatMate extends EventBus {
    private String activeChatMate;

    public EventSetActiveChatMate(String activeChatMate){
        this.activeChatMate = activeChatMate;
    }

    public String getActiveChatMate() {
        return activeChatMate;
    }

    public void setActiveChatMate(String activeChatMate) {
        this.activeChatMate = activeChatMate;
    }
}
