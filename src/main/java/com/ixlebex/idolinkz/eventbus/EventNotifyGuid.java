/*
 * Event carrying a user guid that serializes it as a JSON payload with both roomId and guid set to
 * it.
 */
package com.ixlebex.idolinkz.eventbus;

import org.json.JSONObject;

public class EventNotifyGuid extends JSONEvent {
    private String guid;

    public EventNotifyGuid() {
        super();
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * A new object is built on each call; if guid was never set, org.json drops both keys.
     */
    public JSONObject toJSON() {
        JSONObject notifyJSON = new JSONObject();

        try {
            // the user to notify listens on the room named by its guid
            notifyJSON.put("roomId", guid);
            notifyJSON.put("guid", guid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notifyJSON;
    }
}
