// Stand-in for the app's servers (not part of the app): the in-memory data of the stub API, loaded from seed.json.
package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Everything the API knows. Field names are the keys of seed.json. Seed records may give their time as
 * {@code ago_minutes} (minutes before the server start); it becomes {@code time} (epoch ms) on load.
 */
final class Store {
    /** Held by every reader and writer of the store (API calls, chat server, reset). */
    static final Object LOCK = new Object();
    private static volatile Store current;

    static Store get() {
        return current;
    }

    static void load(Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            Store s = J.GSON.fromJson(in, Store.class);
            s.afterLoad();
            synchronized (LOCK) {
                current = s;
            }
        }
    }

    static class Rec {
        long time;
        Double ago_minutes;
    }

    static class User extends Rec {
        String id, username, password, token, guid, firstname = "", lastname = "", title = "", display_name = "",
                gender = "female", about = "", city = "", state = "", country = "", street = "", zip = "",
                birthday = "", relationship = "single", url = "", group_id = "1", group = "Member",
                group_name, level = "1", point = "0", profile_picture = "", cover_picture = "",
                live_status = "0", live_reason = "", title_room = "", room_price = "0", avatar_id;
        long gold;
        int lovecards;
        Double vip_days;
        long vip_until;
        int birthday_hide_year;
        boolean deactivated;
        List<String> idol_list;

        boolean isVip() {
            return vip_until > System.currentTimeMillis();
        }

        String nick() {
            return title.isEmpty() ? username : title;
        }
    }

    static class Friendship extends Rec {
        String from, to;
        boolean accepted;
    }

    static class Follow extends Rec {
        String user_id, target_id;
    }

    static class Post extends Rec {
        String id, user_id, message = "", file_url;
    }

    static class Comment extends Rec {
        String id, post_id, user_id, message = "";
    }

    static class Like extends Rec {
        String user_id, model, oid;
    }

    static class Conversation extends Rec {
        String id;
        List<String> users = new ArrayList<>();
        List<String> hidden_for = new ArrayList<>();
    }

    static class Entry extends Rec {
        String id, message_id, user_id, content;
        List<String> read_by = new ArrayList<>();
    }

    static class Gift {
        String gift_id, code, price, image;
    }

    static class GiftCategory {
        String category_id, category_name;
        List<Gift> gifts = new ArrayList<>();
    }

    static class GiftLog extends Rec {
        String from, to, gift_id;
        int qty;
        long gold;
    }

    static class LoveLog extends Rec {
        String from, to;
    }

    static class Song extends Rec {
        String id, from, to, singer_name, song_title, status = "0";
    }

    static class Visit extends Rec {
        String idol_id, user_id;
    }

    static class Price {
        String id, text;
        int price_gold, period, period_unit;
    }

    static class Avatar {
        String id, name, description, img;
        List<Price> prices = new ArrayList<>();
    }

    static class AvatarCategory {
        String category_id, category_name, description;
        List<Avatar> avatars = new ArrayList<>();
    }

    static class Owned extends Rec {
        String user_id, avatar_id;
        Double days;
        long until;
    }

    static class News extends Rec {
        String news_id, title, intro_content, content, is_hot = "0", created_by;
    }

    static class Banner {
        String banner_id, img, ads_url;
    }

    static class Mission {
        String MissionSummaryID, idol_id, MissionName, MissionGiftID, MissionTarget;
        double since_days;
    }

    static class Kick extends Rec {
        String user_id, idol_id, subject_id, reason, duration;
        long until;
    }

    static class Report extends Rec {
        String user_id, host_id, reason_id;
    }

    static class LiveSession {
        String user_id;
        long start, end;
    }

    static class Upload extends Rec {
        String guid, user_id, url;
    }

    static class Application extends Rec {
        String user_id, fields;
    }

    List<User> users = new ArrayList<>();
    List<Friendship> friendships = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Like> likes = new ArrayList<>();
    List<Conversation> conversations = new ArrayList<>();
    List<Entry> entries = new ArrayList<>();
    List<GiftCategory> gift_categories = new ArrayList<>();
    List<GiftLog> gift_log = new ArrayList<>();
    List<LoveLog> lovecard_log = new ArrayList<>();
    List<Song> songs = new ArrayList<>();
    List<Visit> visits = new ArrayList<>();
    List<Price> vip_packages = new ArrayList<>();
    List<AvatarCategory> avatar_categories = new ArrayList<>();
    List<Owned> owned_avatars = new ArrayList<>();
    List<News> news = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
    List<String> forbidden_words = new ArrayList<>();
    List<String> report_reasons = new ArrayList<>();
    List<Mission> missions = new ArrayList<>();
    List<Kick> kicks = new ArrayList<>();
    List<Report> reports = new ArrayList<>();
    List<LiveSession> live_sessions = new ArrayList<>();
    List<Upload> uploads = new ArrayList<>();
    List<Application> applications = new ArrayList<>();
    private long nextId = 1000;

    private void afterLoad() {
        long now = System.currentTimeMillis();
        for (Field f : Store.class.getDeclaredFields()) {
            if (f.getType() != List.class) {
                continue;
            }
            try {
                for (Object o : (List<?>) f.get(this)) {
                    if (o instanceof Rec) {
                        Rec r = (Rec) o;
                        if (r.ago_minutes != null) {
                            r.time = now - (long) (r.ago_minutes * 60000);
                        } else if (r.time == 0) {
                            r.time = now;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (User u : users) {
            if (u.vip_days != null) {
                u.vip_until = now + (long) (u.vip_days * 86400000L);
            }
            if (u.guid == null) {
                u.guid = UUID.randomUUID().toString();
            }
            if ("1".equals(u.live_status)) {
                LiveSession s = new LiveSession();
                s.user_id = u.id;
                s.start = now;
                live_sessions.add(s);
            }
        }
        for (Owned o : owned_avatars) {
            o.until = o.days == null ? Long.MAX_VALUE : now + (long) (o.days * 86400000L);
        }
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    User user(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    User userByName(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    User userByGuid(String guid) {
        for (User u : users) {
            if (u.guid.equals(guid)) {
                return u;
            }
        }
        return null;
    }

    Friendship friendship(String a, String b) {
        for (Friendship f : friendships) {
            if ((f.from.equals(a) && f.to.equals(b)) || (f.from.equals(b) && f.to.equals(a))) {
                return f;
            }
        }
        return null;
    }

    boolean follows(String userId, String targetId) {
        for (Follow f : follows) {
            if (f.user_id.equals(userId) && f.target_id.equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    Gift gift(String giftId) {
        for (GiftCategory c : gift_categories) {
            for (Gift g : c.gifts) {
                if (g.gift_id.equals(giftId)) {
                    return g;
                }
            }
        }
        return null;
    }

    Avatar avatar(String id) {
        for (AvatarCategory c : avatar_categories) {
            for (Avatar a : c.avatars) {
                if (a.id.equals(id)) {
                    return a;
                }
            }
        }
        return null;
    }

    boolean owns(String userId, String avatarId) {
        long now = System.currentTimeMillis();
        for (Owned o : owned_avatars) {
            if (o.user_id.equals(userId) && o.avatar_id.equals(avatarId) && o.until > now) {
                return true;
            }
        }
        return false;
    }

    LiveSession lastSession(String userId) {
        LiveSession last = null;
        for (LiveSession s : live_sessions) {
            if (s.user_id.equals(userId)) {
                last = s;
            }
        }
        return last;
    }
}
