/*
 * Keeps one socket.io client socket shared by all callers, so connecting, listening and emitting
 * all go through the same connection. instance() builds the socket on first use. Every other
 * method checks it for null and prints exceptions instead of throwing them. Listeners can be added
 * before connecting, because they attach to the socket object.
 */
package com.ixlebex.idolinkz.socket;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class SocketSingleton {
    private static SocketSingleton instance;
    /**
     * Static and built only while null, so initSocket never replaces a socket that already exists.
     */
    private static Socket mSocket;

    public static SocketSingleton instance() {
        if (instance == null) {
            instance = new SocketSingleton();
            instance.initSocket();
        }
        return instance;
    }

    public void initSocket() {
        if (mSocket == null) {
            try {
                // If the URI is rejected, mSocket stays null and every later call quietly does
                // nothing.
                mSocket = IO.socket("http://chat.example:4300");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public void connectSocket() {
        try {
            // connect() is queued behind a disconnect that the socket's own thread has yet to carry out,
            // and does nothing on a socket that is still connected then.
            if (mSocket != null) {
                mSocket.connect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void disconnectSocket() {
        try {
            if (mSocket != null) {
                mSocket.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isSocketConnected() {
        // Also false before the first connect and after the socket fails to build.
        return mSocket != null && mSocket.connected();
    }

    public void addListener(String event, Emitter.Listener listener) {
        try {
            if (mSocket != null) {
                mSocket.on(event, listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeListener(String event, Emitter.Listener listener) {
        try {
            if (mSocket != null) {
                mSocket.off(event, listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void emit(String event, JSONObject data) {
        try {
            // While disconnected, the event is dropped rather than queued.
            if (isSocketConnected()) {
                mSocket.emit(event, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
