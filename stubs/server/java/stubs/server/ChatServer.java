// Stand-in for the app's servers (not part of the app): the socket.io chat server (port 4300) that the app's
// SocketSingleton and ChatService talk to. It answers every cm_* event the app emits with the sm_* events its
// listeners read, and relays room and private chat between the connected clients.
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.handler.EncoderHandler;
import com.corundumstudio.socketio.namespace.NamespacesHub;
import com.corundumstudio.socketio.protocol.EngineIOVersion;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketEncoder;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.Set;
import java.util.function.BiConsumer;

final class ChatServer {
    private static final String[] USER_KEYS = {"id", "username", "guid", "displayname", "gender", "rank", "level",
            "group", "group_id", "avatar", "profile_picture", "vip", "point", "about", "url", "city", "my_room"};
    private static volatile ChatServer running;
    private final SocketIOServer server;
    private final ScheduledExecutorService noops = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-noops");
        t.setDaemon(true);
        return t;
    });

    ChatServer(int port) {
        Configuration config = new Configuration();
        config.setHostname(StubServers.ADDRESS);
        config.setPort(port);
        SocketConfig socket = new SocketConfig();
        socket.setReuseAddress(true);
        config.setSocketConfig(socket);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new V3PayloadInitializer());

        on("cm_user_auth", this::userAuth);
        on("cm_room_auth", this::roomAuth);
        on("cm_chat_message", (c, d) -> toRoom(c, d, "sm_chat_message", stamp(d)));
        on("cm_gift_send", (c, d) -> toRoom(c, d, "sm_gift_send", stamp(d)));
        on("cm_running_text", (c, d) -> toRoom(c, d, "sm_running_text", d));
        on("cm_lovecard_send", (c, d) -> toRoom(c, d, "sm_lovecard_send", stamp(d)));
        on("cm_request_song", (c, d) -> {
            toRoom(c, d, "sm_request_song", stamp(d));
            toRoom(c, d, "sm_update_request_song", map("idol_id", str(d, "to"), "roomId", room(c, d)));
        });
        on("cm_get_visitor", this::getVisitor);
        on("cm_kick_user", this::kickUser);
        on("cm_new_private_chat", (c, d) -> server.getRoomOperations(str(d, "roomId"))
                .sendEvent("sm_new_private_chat", stamp(d)));
        on("cm_notification", (c, d) -> server.getRoomOperations(str(d, "guid"))
                .sendEvent("sm_notification", map("guid", str(d, "guid"), "time", now())));
        server.addDisconnectListener(this::leaveChatRoom);
    }

    /**
     * netty-socketio 2.0.12 puts the engine.io v4 record separator (0x1e) between the packets of an EIO=3
     * polling payload too; the 0.6.0 client (EIO=3) then drops every packet after the first of a batch.
     * This encoder writes the separator for v4 only.
     */
    private static final class V3PayloadInitializer extends SocketIOChannelInitializer {
        @Override
        public void start(Configuration configuration, NamespacesHub namespacesHub) {
            super.start(configuration, namespacesHub);
            PacketEncoder encoder = new PacketEncoder(configuration, configuration.getJsonSupport()) {
                @Override
                public void encodePackets(Queue<Packet> packets, ByteBuf buffer, ByteBufAllocator allocator, int limit)
                        throws IOException {
                    int count = 0;
                    Packet packet;
                    while (count != limit && (packet = packets.poll()) != null) {
                        if (count > 0 && EngineIOVersion.V4.equals(packet.getEngineIOVersion())) {
                            buffer.writeByte(0x1e);
                        }
                        encodePacket(packet, buffer, allocator, false);
                        count++;
                        for (ByteBuf attachment : packet.getAttachments()) {
                            buffer.writeByte(1);
                            buffer.writeBytes(longToBytes(attachment.readableBytes() + 1));
                            buffer.writeByte(0xff);
                            buffer.writeByte(4);
                            buffer.writeBytes(attachment);
                        }
                    }
                }
            };
            try {
                Field handler = SocketIOChannelInitializer.class.getDeclaredField("encoderHandler");
                handler.setAccessible(true);
                handler.set(this, new EncoderHandler(configuration, encoder));
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void start() {
        server.start();
        running = this;
        noops.scheduleWithFixedDelay(this::nudgePolling, 100, 100, TimeUnit.MILLISECONDS);
    }

    void stop() {
        running = null;
        noops.shutdownNow();
        server.stop();
    }

    /**
     * netty-socketio answers a client's upgrade probe with one NOOP on the polling transport. When the client's
     * next poll is already waiting by then, the client can't pause its polling, and the upgrade, with every packet
     * the client sends meanwhile, waits until the session times out. Like engine.io's own server, this keeps
     * sending a NOOP to each client still on polling until it has moved to the websocket.
     */
    private void nudgePolling() {
        for (SocketIOClient c : server.getAllClients()) {
            ClientHead head = ((NamespaceClient) c).getBaseClient();
            if (head.getCurrentTransport() == Transport.POLLING && head.getPacketsQueue(Transport.POLLING).isEmpty()) {
                head.send(new Packet(PacketType.NOOP, head.getEngineIOVersion()), Transport.POLLING);
            }
        }
    }

    /** Visitors (group Visitor, the host left out) in the room of the idol with this guid; 0 when not running. */
    static int visitorCount(String guid) {
        ChatServer chat = running;
        if (chat == null) {
            return 0;
        }
        int n = 0;
        for (Map<String, Object> u : chat.roomUsers(guid)) {
            if ("Visitor".equalsIgnoreCase(String.valueOf(u.get("group"))) && !guid.equals(u.get("guid"))) {
                n++;
            }
        }
        return n;
    }

    /** Whether a chat client is signed in (cm_user_auth) as the user with this guid. */
    static boolean signedIn(String guid) {
        ChatServer chat = running;
        return chat != null && chat.server.getAllClients().stream().anyMatch(c -> guid.equals(c.get("guid")));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, BiConsumer<SocketIOClient, Map<String, Object>> handler) {
        server.addEventListener(event, Map.class, (client, data, ack) -> {
            try {
                handler.accept(client, data == null ? new LinkedHashMap<>() : new LinkedHashMap<String, Object>(data));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private static String str(Map<String, Object> d, String key) {
        Object v = d.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    private static Map<String, Object> stamp(Map<String, Object> d) {
        if (str(d, "time").isEmpty()) {
            d.put("time", now());
        }
        return d;
    }

    private static String room(SocketIOClient c, Map<String, Object> d) {
        String room = str(d, "roomId");
        if (room.isEmpty() && c.has("room")) {
            room = c.get("room");
        }
        return room;
    }

    private void toRoom(SocketIOClient c, Map<String, Object> d, String event, Map<String, Object> payload) {
        String room = room(c, d);
        if (!room.isEmpty()) {
            server.getRoomOperations(room).sendEvent(event, payload);
        }
    }

    private List<Map<String, Object>> roomUsers(String room) {
        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, Object>> users = new ArrayList<>();
        for (SocketIOClient c : server.getRoomOperations(room).getClients()) {
            Map<String, Object> u = c.has("roomUser") && room.equals(c.get("room")) ? c.get("roomUser") : null;
            if (u != null && seen.add(String.valueOf(u.get("id")))) {
                users.add(u);
            }
        }
        return users;
    }

    /** The message of the user's running kick (kickUser API) from the room of the idol with this guid, or null. */
    private static String kickMessage(Store st, String userId, String roomGuid) {
        Store.User host = st.userByGuid(roomGuid);
        String message = null;
        for (Store.Kick k : st.kicks) {
            if (host != null && k.subject_id.equals(userId) && k.idol_id.equals(host.id)
                    && k.until > System.currentTimeMillis()) {
                message = "You have been kicked from this room until " + Api.date(k.until) + ": " + k.reason;
            }
        }
        return message;
    }

    private void userAuth(SocketIOClient c, Map<String, Object> d) {
        String guid = str(d, "guid");
        Store.User u;
        synchronized (Store.LOCK) {
            u = Store.get().userByGuid(guid);
        }
        if (u == null || !u.username.equalsIgnoreCase(str(d, "username"))) {
            c.sendEvent("sm_user_auth", map("status", false, "message", "Unknown user."));
            return;
        }
        if (c.has("guid")) {
            c.leaveRoom(c.get("guid"));
        }
        c.joinRoom(guid);
        c.set("guid", guid);
        c.sendEvent("sm_user_auth", map("status", true, "username", u.username, "guid", guid));
    }

    @SuppressWarnings("unchecked")
    private void roomAuth(SocketIOClient c, Map<String, Object> d) {
        String roomId = str(d, "roomId");
        Map<String, Object> sent = d.get("user") instanceof Map ? (Map<String, Object>) d.get("user") : map();
        Map<String, Object> user = new LinkedHashMap<>();
        String kickMessage;
        synchronized (Store.LOCK) {
            Store st = Store.get();
            Store.User u = st.user(str(sent, "id"));
            if (u == null) {
                u = st.userByName(str(d, "username"));
            }
            for (String key : USER_KEYS) {
                String v = str(sent, key);
                if (v.isEmpty() && u != null) {
                    v = key.equals("id") ? u.id : key.equals("username") ? u.username : key.equals("guid") ? u.guid
                            : key.equals("displayname") ? u.nick() : key.equals("gender") ? u.gender
                            : key.equals("level") ? u.level : key.equals("group_id") ? u.group_id
                            : key.equals("profile_picture") ? Api.media(u.profile_picture) : "";
                }
                user.put(key, v);
            }
            kickMessage = u == null ? null : kickMessage(st, u.id, roomId);
        }
        if (kickMessage != null) {
            c.sendEvent("sm_kick_user", map("roomId", roomId, "kickedUserId", user.get("id"),
                    "kickedUserGuid", user.get("guid"), "message", kickMessage));
            return;
        }
        user.put("nickName", user.get("displayname"));
        user.put("reason", "JOIN_ROOM");
        if (!roomId.equals(c.get("room"))) {
            leaveChatRoom(c);
        }
        c.set("room", roomId);
        c.set("roomUser", user);
        c.joinRoom(roomId);
        String username = str(d, "username").isEmpty() ? str(user, "username") : str(d, "username");
        c.sendEvent("sm_room_auth", map("username", username, "roomId", roomId, "user", user,
                "room", map("roomId", roomId, "users", roomUsers(roomId))));
        server.getRoomOperations(roomId).sendEvent("sm_join_room", c, map("username", username,
                "nickName", user.get("displayname"), "roomId", roomId, "user", user, "time", now()));
        server.getRoomOperations(roomId).sendEvent("sm_update_room_user", c, map("id", user.get("id"),
                "reason", "JOIN_ROOM", "avatar", user.get("avatar"), "displayname", user.get("displayname")));
    }

    private void leaveChatRoom(SocketIOClient c) {
        String room = c.has("room") ? c.get("room") : null;
        if (room == null) {
            return;
        }
        Map<String, Object> user = c.get("roomUser");
        c.leaveRoom(room);
        c.del("room");
        for (Map<String, Object> other : roomUsers(room)) {
            if (String.valueOf(other.get("id")).equals(String.valueOf(user.get("id")))) {
                return;
            }
        }
        server.getRoomOperations(room).sendEvent("sm_update_room_user", map("id", user.get("id"),
                "reason", "LEAVE_ROOM", "avatar", user.get("avatar"), "displayname", user.get("displayname")));
    }

    private void getVisitor(SocketIOClient c, Map<String, Object> d) {
        String room = room(c, d);
        List<Map<String, Object>> users = roomUsers(room);
        int offset = Math.min(Math.max(d.get("offset") instanceof Number ? ((Number) d.get("offset")).intValue() : 0, 0), users.size());
        int limit = d.get("limit") instanceof Number ? ((Number) d.get("limit")).intValue() : users.size();
        int to = limit <= 0 ? users.size() : Math.min(users.size(), offset + limit);
        c.sendEvent("sm_get_visitor", map("roomId", room, "total", users.size(),
                "users", new ArrayList<>(users.subList(offset, to))));
    }

    private void kickUser(SocketIOClient c, Map<String, Object> d) {
        String room = room(c, d);
        String kickedId = str(d, "kickedUserId");
        String message;
        synchronized (Store.LOCK) {
            message = kickMessage(Store.get(), kickedId, room);
        }
        if (message == null) {
            message = "You have been kicked from this room.";
        }
        server.getRoomOperations(room).sendEvent("sm_kick_user", map("roomId", room, "kickedUserId", kickedId,
                "kickedUserGuid", str(d, "kickedUserGuid"), "message", message));
        for (SocketIOClient other : new ArrayList<>(server.getRoomOperations(room).getClients())) {
            Map<String, Object> u = other.has("roomUser") ? other.get("roomUser") : null;
            if (u != null && kickedId.equals(String.valueOf(u.get("id")))) {
                leaveChatRoom(other);
            }
        }
    }
}
