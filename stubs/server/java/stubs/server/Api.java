// Stand-in for the app's servers (not part of the app): every index.php?r=api/<Action> that the app calls,
// as real logic over the in-memory Store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Api {
    static final String MEDIA_HOST = "http://media.example";
    private static final long DAY = 86400000L;

    /** A refused call: answered as {status:false, message}. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** Request parameters (query string and form or multipart fields) and uploaded files. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static final class Upload {
        String filename, contentType;
        byte[] bytes;
    }

    /** Saves an upload and returns its public URL. */
    interface MediaSink {
        String save(Upload file) throws IOException;
    }

    private final MediaSink media;
    private Store st;

    Api(MediaSink media) {
        this.media = media;
    }

    JsonObject call(String action, Req r) throws IOException {
        synchronized (Store.LOCK) {
            st = Store.get();
            try {
                return dispatch(action, r);
            } catch (Fail f) {
                if (action.equals("PpUpload") || action.equals("CoverPictureUpload")) {
                    return J.o("success", false, "message", f.getMessage());
                }
                return J.fail(f.getMessage());
            }
        }
    }

    private JsonObject dispatch(String action, Req r) throws IOException {
        switch (action) {
            case "LoginUser": return loginUser(r);
            case "checkToken": return checkToken(r);
            case "logout": return logout(r);
            case "forbiddenWord": return J.ok("Success", st.forbidden_words);
            case "profile": return profile(r);
            case "GetUserProperties": return userProperties(r);
            case "userEdit": return userEdit(r);
            case "userChangePassword": return changePassword(r);
            case "userDeactivate": return deactivate(r);
            case "PpUpload": return pictureUpload(r, "profilefiles[]", false);
            case "CoverPictureUpload": return pictureUpload(r, "coverfiles[]", true);
            case "searchUserByUsername": return searchUser(r);
            case "friendAdd": return friendAdd(r);
            case "friendAccept": return friendAccept(r);
            case "friendCancelRequest": return friendCancel(r);
            case "friendUnfriend": return friendUnfriend(r);
            case "friendRequest": return friendRequest(r);
            case "FriendList": return userList(r, "friends");
            case "FollowerList": return userList(r, "followers");
            case "FollowingList": return userList(r, "following");
            case "UserSubscribe": return subscribe(r, true);
            case "UserUnSubscribe": return subscribe(r, false);
            case "IsSubscribedByUser": return isSubscribed(r);
            case "StreamWall": return streamWall(r);
            case "UploadFilePost": return uploadFilePost(r);
            case "post": return post(r);
            case "like": return like(r, true);
            case "unlike": return like(r, false);
            case "DetailPost": return detailPost(r);
            case "Comment": return comment(r);
            case "DeleteComment": return deleteComment(r);
            case "EditPost": return editPost(r);
            case "privateMessageList": return privateMessageList(r);
            case "privateMessageEntryList": return privateMessageEntryList(r);
            case "sendPrivateMessage": return sendPrivateMessage(r);
            case "setPrivateMessageRetrievedStatus": return setRetrieved(r);
            case "deletePrivateMessage": return deletePrivateMessage(r);
            case "LiveIdol": return liveIdol(r);
            case "MainBanner": return banners();
            case "LatestNews": return latestNews();
            case "giftcollection": return giftCollection();
            case "GiftCheckGold": return giftCheckGold(r);
            case "CheckLovecard": return checkLovecard(r);
            case "SendLovecard": return sendLovecard(r);
            case "RequestSong": return requestSong(r);
            case "RequestSongList": return requestSongList(r);
            case "visitor": return visitor(r);
            case "kickUser": return kickUser(r);
            case "isKicked": return isKicked(r);
            case "ReportReasonList": return reportReasons();
            case "ReportHost": return reportHost(r);
            case "IdolMission": return idolMission(r);
            case "topIdol": return ranking(r, "idol");
            case "topTalented": return ranking(r, "talented");
            case "topBillionaire": return ranking(r, "billionaire");
            case "PremiumHost": return premiumHost(r);
            case "EnterPremiumRoom": return enterPremiumRoom(r);
            case "SetLiveStatus": return setLiveStatus(r);
            case "GoLiveEndInfo": return goLiveEndInfo(r);
            case "GoliveInit": return goLiveInit(r);
            case "GoLiveApproval": return goLiveApproval(r);
            case "avatarList": return avatarList(r);
            case "avatarPurchase": return avatarPurchase(r);
            case "avatarSetActive": return avatarSetActive(r);
            case "vipStatus": return vipStatus(r);
            case "vipList": return vipList();
            case "vipPurchase": return vipPurchase(r);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private Store.User auth(Req r, String idKey) {
        return auth(st.user(r.p(idKey)), r.p("token"));
    }

    private static Store.User auth(Store.User u, String token) {
        if (u == null || u.deactivated || u.token == null || !u.token.equals(token)) {
            throw new Fail("Invalid token, please log in again.");
        }
        return u;
    }

    private Store.User need(String id) {
        Store.User u = st.user(id);
        if (u == null) {
            throw new Fail("User not found.");
        }
        return u;
    }

    static String media(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        return MEDIA_HOST + path;
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    private static String ago(long time) {
        long min = Math.max(0, (System.currentTimeMillis() - time) / 60000);
        if (min < 1) {
            return "just now";
        } else if (min < 60) {
            return min + (min == 1 ? " minute ago" : " minutes ago");
        } else if (min < 1440) {
            return (min / 60) + (min / 60 == 1 ? " hour ago" : " hours ago");
        }
        return (min / 1440) + (min / 1440 == 1 ? " day ago" : " days ago");
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static <T> List<T> page(List<T> list, String offset, String limit) {
        int from = Math.min(Math.max(intOr(offset, 0), 0), list.size());
        int n = intOr(limit, Integer.MAX_VALUE);
        int to = n <= 0 || n > list.size() - from ? list.size() : from + n;
        return new ArrayList<>(list.subList(from, to));
    }

    private String avatarPath(Store.User u) {
        Store.Avatar a = u.avatar_id == null || !st.owns(u.id, u.avatar_id) ? null : st.avatar(u.avatar_id);
        return a == null ? "" : a.img;
    }

    private String friendStatus(String me, String other) {
        if (me.equals(other)) {
            return "SELF";
        }
        Store.Friendship f = st.friendship(me, other);
        if (f == null) {
            return "NOT_YET";
        } else if (f.accepted) {
            return "FRIEND";
        }
        return f.from.equals(me) ? "REQUESTED" : "WAITING";
    }

    private static JsonObject friendRow(Store.User u) {
        return J.o("user_id", u.id, "group_id", u.group_id, "username", u.username, "title", u.nick(),
                "gender", u.gender, "pPict", media(u.profile_picture), "vip", u.isVip(), "level", u.level,
                "guid", u.guid);
    }

    private static JsonObject chatUser(Store.User u) {
        return J.o("id", u.id, "username", u.username, "guid", u.guid, "nickname", u.nick(),
                "display_name", u.nick(), "image_profile", media(u.profile_picture), "gender", u.gender);
    }

    // ---------------------------------------------------------------- account

    private JsonObject loginUser(Req r) {
        Store.User u = st.userByName(r.p("username"));
        if (u == null || !u.password.equals(r.params.getOrDefault("password", ""))) {
            return J.fail("Incorrect username or password.");
        }
        if (u.deactivated) {
            return J.fail("This account has been deactivated.");
        }
        if (u.token == null) {
            u.token = UUID.randomUUID().toString().replace("-", "");
        }
        return J.ok("Login successful", J.o("user_id", u.id, "token", u.token, "guid", u.guid,
                "username", u.username, "display_name", u.display_name.isEmpty() ? u.nick() : u.display_name,
                "title", u.nick(), "profile_picture", media(u.profile_picture), "about", u.about,
                "group_id", u.group_id, "gender", u.gender, "url", u.url, "city", u.city,
                "vip", u.isVip() ? date(u.vip_until) : null, "rank", u.isVip() ? "vip" : "",
                "level", u.level, "group", u.group, "avatar", avatarPath(u), "point", u.point,
                "idol_list", u.idol_list == null ? "" : String.join(",", u.idol_list), "is_superadmin", false));
    }

    private JsonObject checkToken(Req r) {
        auth(r, "user_id");
        return J.ok("Token is valid.");
    }

    private JsonObject logout(Req r) {
        Store.User u = auth(st.userByName(r.p("USERNAME")), r.p("TOKEN"));
        u.token = null;
        return J.ok("You have logged out.");
    }

    private JsonObject profile(Req r) {
        Store.User me = auth(r, "ruid");
        Store.User u = need(r.p("user_id"));
        return J.ok("Success", J.o("user_id", u.id, "guid", u.guid, "username", u.username,
                "display_name", u.nick(), "profile_picture", media(u.profile_picture),
                "cover_picture", media(u.cover_picture), "firstname", u.firstname, "lastname", u.lastname,
                "title", u.nick(), "relationship", u.relationship, "gender", u.gender, "street", u.street,
                "zip", u.zip, "city", u.city, "country", u.country, "state", u.state,
                "birthday_hide_year", u.birthday_hide_year, "birthday", u.birthday, "about", u.about,
                "phone_private", "", "phone_work", "", "mobile", "", "fax", "", "im_skype", "", "im_msn", "",
                "im_icq", "", "group_id", u.group_id, "level", u.level, "vip", u.isVip() ? date(u.vip_until) : null,
                "friend_status", friendStatus(me.id, u.id)));
    }

    private JsonObject userProperties(Req r) {
        Store.User u = auth(r, "user_id");
        return J.ok("Success", J.o("avatar_url", avatarPath(u), "gold_balance", String.valueOf(u.gold),
                "lovecard_balance", String.valueOf(u.lovecards), "level_id", u.level,
                "vip", u.isVip() ? J.o("expired", date(u.vip_until)) : null, "idol_list", u.idol_list));
    }

    private JsonObject userEdit(Req r) {
        Store.User u = auth(r, "user_id");
        Map<String, String> e = new HashMap<>();
        for (String k : new String[]{"firstname", "lastname", "title", "gender", "relationship", "city", "about"}) {
            if (r.params.containsKey("user_edit[" + k + "]")) {
                e.put(k, r.p("user_edit[" + k + "]"));
            }
        }
        if (e.containsKey("gender") && !e.get("gender").matches("male|female")) {
            return J.fail("Gender must be male or female.");
        }
        u.firstname = e.getOrDefault("firstname", u.firstname);
        u.lastname = e.getOrDefault("lastname", u.lastname);
        u.title = e.getOrDefault("title", u.title);
        u.gender = e.getOrDefault("gender", u.gender);
        u.relationship = e.getOrDefault("relationship", u.relationship);
        u.city = e.getOrDefault("city", u.city);
        u.about = e.getOrDefault("about", u.about);
        return J.ok("Your profile has been updated.");
    }

    private JsonObject changePassword(Req r) {
        Store.User u = auth(r, "user_id");
        if (!u.password.equals(r.params.getOrDefault("old_password", ""))) {
            return J.fail("The old password is incorrect.");
        }
        String pw = r.params.getOrDefault("new_password", "");
        if (pw.length() < 5) {
            return J.fail("The new password must have at least 5 characters.");
        }
        u.password = pw;
        return J.ok("Your password has been changed.");
    }

    private JsonObject deactivate(Req r) {
        Store.User u = auth(r, "user_id");
        u.deactivated = true;
        u.token = null;
        return J.ok("Your account has been deactivated.");
    }

    private JsonObject pictureUpload(Req r, String part, boolean cover) throws IOException {
        Store.User u = auth(r, "user_id");
        Upload f = r.files.get(part);
        if (f == null || f.bytes.length == 0) {
            throw new Fail("Please choose a picture to upload.");
        }
        String url = media.save(f);
        if (cover) {
            u.cover_picture = url;
        } else {
            u.profile_picture = url;
        }
        return J.o("success", true, "message", "Picture uploaded.", "files", J.o("url", url, "name", f.filename));
    }

    // ---------------------------------------------------------------- friends and follows

    private JsonObject searchUser(Req r) {
        Store.User me = auth(r, "user_id");
        Store.User u = st.userByName(r.p("user_name"));
        if (u == null || u.deactivated) {
            return J.fail("No user found with that username.");
        }
        return J.ok("Success", J.o("id", u.id, "username", u.username, "nickname", u.nick(),
                "display_name", u.nick(), "gender", u.gender, "image_profile", media(u.profile_picture),
                "friend_status", friendStatus(me.id, u.id), "is_subscribe", st.follows(me.id, u.id),
                "guid", u.guid));
    }

    private Store.User target(Req r, Store.User me) {
        Store.User t = need(r.p("target_id"));
        if (t.id.equals(me.id)) {
            throw new Fail("You cannot do this with your own account.");
        }
        return t;
    }

    private JsonObject friendAdd(Req r) {
        Store.User me = auth(r, "user_id");
        Store.User t = target(r, me);
        switch (friendStatus(me.id, t.id)) {
            case "FRIEND": return J.fail("You are already friends with " + t.nick() + ".");
            case "REQUESTED": return J.fail("You have already sent a friend request to " + t.nick() + ".");
            case "WAITING": return J.fail(t.nick() + " has already sent you a friend request.");
            default:
        }
        Store.Friendship f = new Store.Friendship();
        f.from = me.id;
        f.to = t.id;
        f.time = System.currentTimeMillis();
        st.friendships.add(f);
        return J.ok("Friend request sent.");
    }

    private JsonObject friendAccept(Req r) {
        Store.User me = auth(r, "user_id");
        Store.User t = target(r, me);
        if (!friendStatus(me.id, t.id).equals("WAITING")) {
            return J.fail("There is no friend request from " + t.nick() + ".");
        }
        st.friendship(me.id, t.id).accepted = true;
        return J.ok("You are now friends with " + t.nick() + ".");
    }

    private JsonObject friendCancel(Req r) {
        Store.User me = auth(r, "user_id");
        Store.User t = target(r, me);
        if (!friendStatus(me.id, t.id).equals("REQUESTED")) {
            return J.fail("There is no friend request to " + t.nick() + ".");
        }
        st.friendships.remove(st.friendship(me.id, t.id));
        return J.ok("Friend request cancelled.");
    }

    private JsonObject friendUnfriend(Req r) {
        Store.User me = auth(r, "user_id");
        Store.User t = target(r, me);
        if (!friendStatus(me.id, t.id).equals("FRIEND")) {
            return J.fail("You are not friends with " + t.nick() + ".");
        }
        st.friendships.remove(st.friendship(me.id, t.id));
        return J.ok("You are no longer friends with " + t.nick() + ".");
    }

    private JsonObject friendRequest(Req r) {
        Store.User me = auth(r, "user_id");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Friendship f : st.friendships) {
            if (!f.accepted && f.to.equals(me.id)) {
                rows.add(friendRow(st.user(f.from)));
            }
        }
        return J.ok("Success", page(rows, "", r.p("limit")));
    }

    private JsonObject userList(Req r, String kind) {
        Store.User u = need(r.p("user_id"));
        List<JsonObject> rows = new ArrayList<>();
        if (kind.equals("friends")) {
            for (Store.Friendship f : st.friendships) {
                if (f.accepted && (f.from.equals(u.id) || f.to.equals(u.id))) {
                    rows.add(friendRow(st.user(f.from.equals(u.id) ? f.to : f.from)));
                }
            }
        } else {
            for (Store.Follow f : st.follows) {
                if (kind.equals("followers") && f.target_id.equals(u.id)) {
                    rows.add(friendRow(st.user(f.user_id)));
                } else if (kind.equals("following") && f.user_id.equals(u.id)) {
                    rows.add(friendRow(st.user(f.target_id)));
                }
            }
        }
        return J.ok("Success", page(rows, "", r.p("limit")));
    }

    private JsonObject subscribe(Req r, boolean on) {
        Store.User me = auth(r, "user_id");
        Store.User t = target(r, me);
        boolean following = st.follows(me.id, t.id);
        if (on) {
            if (following) {
                return J.fail("You already follow " + t.nick() + ".");
            }
            Store.Follow f = new Store.Follow();
            f.user_id = me.id;
            f.target_id = t.id;
            f.time = System.currentTimeMillis();
            st.follows.add(f);
            return J.ok("You are now following " + t.nick() + ".");
        }
        if (!following) {
            return J.fail("You do not follow " + t.nick() + ".");
        }
        st.follows.removeIf(f -> f.user_id.equals(me.id) && f.target_id.equals(t.id));
        return J.ok("You no longer follow " + t.nick() + ".");
    }

    private JsonObject isSubscribed(Req r) {
        boolean on = st.follows(r.p("user_id"), r.p("target_id"));
        return J.o("status", on, "message", on ? "Subscribed" : "Not subscribed");
    }

    // ---------------------------------------------------------------- timeline

    private int likeCount(String model, String oid) {
        int n = 0;
        for (Store.Like l : st.likes) {
            if (l.model.equals(model) && l.oid.equals(oid)) {
                n++;
            }
        }
        return n;
    }

    private boolean liked(String userId, String model, String oid) {
        for (Store.Like l : st.likes) {
            if (l.user_id.equals(userId) && l.model.equals(model) && l.oid.equals(oid)) {
                return true;
            }
        }
        return false;
    }

    private List<Store.Comment> commentsOf(String postId) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : st.comments) {
            if (c.post_id.equals(postId)) {
                list.add(c);
            }
        }
        return list;
    }

    private Store.Post postById(String id) {
        for (Store.Post p : st.posts) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Store.Comment commentById(String id) {
        for (Store.Comment c : st.comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject postRow(Store.Post p, String viewer) {
        Store.User a = st.user(p.user_id);
        return J.o("id", Integer.parseInt(p.id), "message", p.message, "time_ago", ago(p.time),
                "created_at", date(p.time), "file_name", p.file_url == null ? null : media(p.file_url),
                "is_liked", liked(viewer, "Post", p.id), "total_like", likeCount("Post", p.id),
                "total_comment", commentsOf(p.id).size(), "username", a.username,
                "image_profile", media(a.profile_picture), "user", chatUser(a));
    }

    private JsonObject streamWall(Req r) {
        Store.User u = need(r.p("user_id"));
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : st.posts) {
            if (p.user_id.equals(u.id)) {
                posts.add(p);
            }
        }
        posts.sort(Comparator.comparingLong((Store.Post p) -> p.time).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Post p : posts) {
            rows.add(postRow(p, r.p("visitor_id")));
        }
        return J.ok("Success", rows);
    }

    private JsonObject uploadFilePost(Req r) throws IOException {
        Upload f = r.files.get("files[]");
        String error = null;
        if (f == null || f.bytes.length == 0) {
            error = "Please choose a file to upload.";
        } else if (!(f.contentType + " " + f.filename).toLowerCase(Locale.US).matches(".*(image/|\\.png|\\.jpe?g|\\.gif).*")) {
            error = "Only image files can be uploaded.";
        }
        if (error != null) {
            return J.o("success", true, "files", J.a(List.of(J.o("error", true,
                    "errors", J.o("filename", List.of(error))))));
        }
        Store.Upload up = new Store.Upload();
        up.guid = UUID.randomUUID().toString();
        up.url = media.save(f);
        up.time = System.currentTimeMillis();
        st.uploads.add(up);
        return J.o("success", true, "files", J.a(List.of(J.o("error", false, "guid", up.guid,
                "name", f.filename, "size", f.bytes.length, "url", up.url))));
    }

    private JsonObject post(Req r) {
        Store.User u = auth(r, "user_id");
        String fileUrl = null;
        if (!r.p("fileList").isEmpty()) {
            for (Store.Upload up : st.uploads) {
                if (r.p("fileList").split(",")[0].trim().equals(up.guid)) {
                    fileUrl = up.url;
                }
            }
            if (fileUrl == null) {
                return J.fail("The attached file was not found.");
            }
        }
        if (r.p("message").isEmpty() && fileUrl == null) {
            return J.fail("Please write something to post.");
        }
        Store.Post p = new Store.Post();
        p.id = st.newId();
        p.user_id = u.id;
        p.message = r.p("message");
        p.file_url = fileUrl;
        p.time = System.currentTimeMillis();
        st.posts.add(p);
        return J.ok("Your post has been published.", J.o("id", Integer.parseInt(p.id)));
    }

    private JsonObject like(Req r, boolean on) {
        Store.User u = auth(r, "user_id");
        String model = r.p("omodel").equalsIgnoreCase("Comment") ? "Comment" : "Post";
        String oid = r.p("oid");
        if (model.equals("Post") ? postById(oid) == null : commentById(oid) == null) {
            return J.fail("This content no longer exists.");
        }
        boolean liked = liked(u.id, model, oid);
        if (on == liked) {
            return J.fail(on ? "You already like this." : "You do not like this.");
        }
        if (on) {
            Store.Like l = new Store.Like();
            l.user_id = u.id;
            l.model = model;
            l.oid = oid;
            l.time = System.currentTimeMillis();
            st.likes.add(l);
        } else {
            st.likes.removeIf(l -> l.user_id.equals(u.id) && l.model.equals(model) && l.oid.equals(oid));
        }
        return J.ok(on ? "Liked" : "Unliked", J.o("total_like", likeCount(model, oid)));
    }

    private JsonObject detailPost(Req r) {
        Store.Post p = postById(r.p("oid"));
        if (p == null) {
            return J.fail("This post no longer exists.");
        }
        String viewer = r.p("user_id");
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Comment c : commentsOf(p.id)) {
            Store.User a = st.user(c.user_id);
            rows.add(J.o("id", Integer.parseInt(c.id), "user_id", a.id, "username", a.username,
                    "image_profile", media(a.profile_picture), "message", c.message, "file_name", "",
                    "time_ago", ago(c.time), "is_liked", liked(viewer, "Comment", c.id),
                    "total_like", likeCount("Comment", c.id),
                    "can_delete", viewer.equals(c.user_id) || viewer.equals(p.user_id)));
        }
        JsonObject data = postRow(p, viewer);
        data.add("comments", J.a(rows));
        return J.ok("Success", data);
    }

    private JsonObject comment(Req r) {
        Store.User u = auth(r, "user_id");
        Store.Post p = postById(r.p("oid"));
        if (p == null) {
            return J.fail("This post no longer exists.");
        }
        if (r.p("message").isEmpty()) {
            return J.fail("Please write a comment.");
        }
        Store.Comment c = new Store.Comment();
        c.id = st.newId();
        c.post_id = p.id;
        c.user_id = u.id;
        c.message = r.p("message");
        c.time = System.currentTimeMillis();
        st.comments.add(c);
        return J.ok("Your comment has been saved.", J.o("id", Integer.parseInt(c.id)));
    }

    private JsonObject deleteComment(Req r) {
        Store.User u = auth(r, "user_id");
        Store.Comment c = commentById(r.p("oid"));
        if (c == null) {
            return J.fail("This comment no longer exists.");
        }
        Store.Post p = postById(c.post_id);
        if (!u.id.equals(c.user_id) && (p == null || !u.id.equals(p.user_id))) {
            return J.fail("You cannot delete this comment.");
        }
        st.comments.remove(c);
        st.likes.removeIf(l -> l.model.equals("Comment") && l.oid.equals(c.id));
        return J.ok("The comment has been deleted.");
    }

    private JsonObject editPost(Req r) {
        Store.User u = auth(r, "user_id");
        String message = r.p("message");
        if (message.isEmpty()) {
            return J.fail("The text cannot be empty.");
        }
        if (r.p("omodel").equalsIgnoreCase("Post")) {
            Store.Post p = postById(r.p("oid"));
            if (p == null || !p.user_id.equals(u.id)) {
                return J.fail("You cannot edit this post.");
            }
            p.message = message;
        } else {
            Store.Comment c = commentById(r.p("oid"));
            Store.Post p = c == null ? null : postById(c.post_id);
            // Whoever may delete a comment (its author or the post's owner) may edit it.
            if (c == null || !c.user_id.equals(u.id) && (p == null || !u.id.equals(p.user_id))) {
                return J.fail("You cannot edit this comment.");
            }
            c.message = message;
        }
        return J.ok("Your changes have been saved.");
    }

    // ---------------------------------------------------------------- private messages

    private Store.Conversation conversation(String id, Store.User member) {
        for (Store.Conversation c : st.conversations) {
            if (c.id.equals(id) && c.users.contains(member.id)) {
                return c;
            }
        }
        throw new Fail("Conversation not found.");
    }

    private List<Store.Entry> entriesOf(String messageId) {
        List<Store.Entry> list = new ArrayList<>();
        for (Store.Entry e : st.entries) {
            if (e.message_id.equals(messageId)) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparingInt((Store.Entry e) -> Integer.parseInt(e.id)));
        return list;
    }

    private JsonObject privateMessageList(Req r) {
        Store.User me = auth(r, "user_id");
        List<Object[]> convs = new ArrayList<>();
        for (Store.Conversation c : st.conversations) {
            List<Store.Entry> list = entriesOf(c.id);
            if (c.users.contains(me.id) && !c.hidden_for.contains(me.id) && !list.isEmpty()) {
                convs.add(new Object[]{c, list});
            }
        }
        convs.sort(Comparator.comparingLong((Object[] o) -> {
            List<?> l = (List<?>) o[1];
            return -((Store.Entry) l.get(l.size() - 1)).time;
        }));
        List<JsonObject> rows = new ArrayList<>();
        for (Object[] o : page(convs, r.p("offset"), r.p("limit"))) {
            Store.Conversation c = (Store.Conversation) o[0];
            @SuppressWarnings("unchecked")
            List<Store.Entry> list = (List<Store.Entry>) o[1];
            Store.Entry last = list.get(list.size() - 1);
            int unread = 0;
            for (Store.Entry e : list) {
                if (!e.read_by.contains(me.id)) {
                    unread++;
                }
            }
            String other = c.users.get(0).equals(me.id) ? c.users.get(1) : c.users.get(0);
            rows.add(J.o("message_id", c.id, "detail_message", J.o("user", chatUser(st.user(other)),
                    "last_entry_detail", J.o("id", last.id, "created_at", date(last.time)),
                    "is_new_entry", unread > 0, "new_entry_count", unread, "last_entry", last.content)));
        }
        return J.ok("Success", rows);
    }

    private JsonObject privateMessageEntryList(Req r) {
        Store.User me = auth(r, "user_id");
        Store.Conversation c = conversation(r.p("message_id"), me);
        List<Store.Entry> list = new ArrayList<>();
        for (Store.Entry e : entriesOf(c.id)) {
            int id = Integer.parseInt(e.id);
            if (id > intOr(r.p("min_entry_id"), Integer.MIN_VALUE) && id < intOr(r.p("max_entry_id"), Integer.MAX_VALUE)) {
                list.add(e);
            }
        }
        int limit = intOr(r.p("limit"), 0);
        if (limit > 0 && list.size() > limit) {
            list = list.subList(list.size() - limit, list.size());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Entry e : list) {
            if (!e.read_by.contains(me.id)) {
                e.read_by.add(me.id);
            }
            rows.add(J.o("id", e.id, "message_id", c.id, "content", e.content, "created_at", date(e.time),
                    "user", chatUser(st.user(e.user_id))));
        }
        return J.ok("Success", J.o("entries", rows));
    }

    private JsonObject sendPrivateMessage(Req r) {
        Store.User me = auth(r, "sender_id");
        Store.User to = need(r.p("recipient_id"));
        if (to.id.equals(me.id)) {
            return J.fail("You cannot send a message to yourself.");
        }
        if (r.p("message").isEmpty()) {
            return J.fail("Please write a message.");
        }
        Store.Conversation conv = null;
        for (Store.Conversation c : st.conversations) {
            if (c.users.contains(me.id) && c.users.contains(to.id)) {
                conv = c;
            }
        }
        if (conv == null) {
            conv = new Store.Conversation();
            conv.id = st.newId();
            conv.users.add(me.id);
            conv.users.add(to.id);
            conv.time = System.currentTimeMillis();
            st.conversations.add(conv);
        }
        conv.hidden_for.clear();
        Store.Entry e = new Store.Entry();
        e.id = st.newId();
        e.message_id = conv.id;
        e.user_id = me.id;
        e.content = r.p("message");
        e.time = System.currentTimeMillis();
        e.read_by.add(me.id);
        st.entries.add(e);
        return J.ok("Message sent.", J.o("sender", J.o("id", me.id, "username", me.username, "nickname", me.nick(),
                "guid", me.guid), "message_entry", J.o("id", e.id, "message_id", conv.id, "content", e.content,
                "created_at", date(e.time))));
    }

    private JsonObject setRetrieved(Req r) {
        Store.User me = auth(r, "user_id");
        for (Store.Entry e : entriesOf(conversation(r.p("message_id"), me).id)) {
            if (!e.read_by.contains(me.id)) {
                e.read_by.add(me.id);
            }
        }
        return J.ok("Messages marked as read.");
    }

    private JsonObject deletePrivateMessage(Req r) {
        Store.User me = auth(r, "user_id");
        Store.Conversation c = conversation(r.p("message_id"), me);
        if (!c.hidden_for.contains(me.id)) {
            c.hidden_for.add(me.id);
        }
        return J.ok("The conversation has been deleted.");
    }

    // ---------------------------------------------------------------- idols, rooms, gifts

    private JsonObject idolRow(Store.User u) {
        return J.o("id", u.id, "guid", u.guid, "username", u.username, "nickname", u.nick(), "gender", u.gender,
                "profile_picture", media(u.profile_picture), "live_status", u.live_status, "level", u.level,
                "visitor", String.valueOf(ChatServer.visitorCount(u.guid)),
                "additional", J.o("title_room", u.title_room, "state", u.state, "city", u.city));
    }

    private JsonObject liveIdol(Req r) {
        String group = r.p("group_name").isEmpty() ? "idol" : r.p("group_name");
        List<Store.User> idols = new ArrayList<>();
        for (Store.User u : st.users) {
            if ("2".equals(u.group_id) && group.equalsIgnoreCase(u.group_name) && !u.deactivated) {
                idols.add(u);
            }
        }
        idols.sort(Comparator.comparing((Store.User u) -> !"1".equals(u.live_status)));
        List<JsonObject> rows = new ArrayList<>();
        for (Store.User u : idols) {
            rows.add(idolRow(u));
        }
        return J.ok("Success", rows);
    }

    private JsonObject banners() {
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Banner b : st.banners) {
            rows.add(J.o("banner_id", b.banner_id, "img_url", media(b.img), "ads_url", b.ads_url));
        }
        return J.ok("Success", rows);
    }

    private JsonObject latestNews() {
        List<Store.News> news = new ArrayList<>(st.news);
        news.sort(Comparator.comparingLong((Store.News n) -> n.time).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (Store.News n : news) {
            rows.add(J.o("news_id", n.news_id, "title", n.title, "intro_content", n.intro_content,
                    "content", n.content, "is_hot", n.is_hot, "created_at", date(n.time), "created_by", n.created_by));
        }
        return J.ok("Success", rows);
    }

    private JsonObject giftCollection() {
        List<JsonObject> rows = new ArrayList<>();
        for (Store.GiftCategory c : st.gift_categories) {
            List<JsonObject> gifts = new ArrayList<>();
            for (Store.Gift g : c.gifts) {
                gifts.add(J.o("gift_id", g.gift_id, "code", g.code, "price", g.price, "image_url", media(g.image)));
            }
            rows.add(J.o("category_id", c.category_id, "category_name", c.category_name, "gift", gifts));
        }
        return J.ok("Success", rows);
    }

    private JsonObject giftCheckGold(Req r) {
        Store.User from = auth(r, "from");
        Store.User to = need(r.p("to"));
        Store.Gift g = st.gift(r.p("id"));
        int qty = intOr(r.p("qty"), 0);
        if (g == null) {
            return J.fail("This gift is not available.");
        }
        if (qty < 1) {
            return J.fail("Please choose how many gifts to send.");
        }
        long cost = Math.round(Double.parseDouble(g.price)) * qty;
        if (from.gold < cost) {
            return J.fail("Not enough gold: this gift costs " + cost + " gold and you have " + from.gold
                    + ". Please top up.");
        }
        from.gold -= cost;
        Store.GiftLog log = new Store.GiftLog();
        log.from = from.id;
        log.to = to.id;
        log.gift_id = g.gift_id;
        log.qty = qty;
        log.gold = cost;
        log.time = System.currentTimeMillis();
        st.gift_log.add(log);
        boolean special = false;
        for (Store.GiftCategory c : st.gift_categories) {
            special |= c.category_id.equals("3") && c.gifts.contains(g);
        }
        return J.ok("Gift sent.", J.o("gold_balance", String.valueOf(from.gold), "is_running_text", special,
                "running_text_data", special ? J.o("txt_url", media(g.image), "message", from.nick() + " sent "
                        + qty + " " + g.code + " to " + to.nick() + "!") : null));
    }

    private JsonObject checkLovecard(Req r) {
        Store.User u = auth(r, "from");
        return J.ok("Success", J.o("total", u.lovecards));
    }

    private JsonObject sendLovecard(Req r) {
        Store.User from = auth(r, "from");
        Store.User to = need(r.p("to"));
        if (from.lovecards <= 0) {
            return J.o("status", false, "message", "You have no love cards left.", "data", null);
        }
        from.lovecards--;
        Store.LoveLog log = new Store.LoveLog();
        log.from = from.id;
        log.to = to.id;
        log.time = System.currentTimeMillis();
        st.lovecard_log.add(log);
        return J.ok("Love card sent.", J.o("lovacard_balance", from.lovecards));
    }

    private JsonObject requestSong(Req r) {
        Store.User from = auth(r, "from");
        Store.User to = need(r.p("to"));
        if (r.p("singer_name").isEmpty() || r.p("song_title").isEmpty()) {
            return J.fail("Please fill in the singer and the song title.");
        }
        Store.Song s = new Store.Song();
        s.id = st.newId();
        s.from = from.id;
        s.to = to.id;
        s.singer_name = r.p("singer_name");
        s.song_title = r.p("song_title");
        s.time = System.currentTimeMillis();
        st.songs.add(s);
        return J.ok("Your song request has been sent to " + to.nick() + ".");
    }

    private JsonObject requestSongList(Req r) {
        Store.User idol = need(r.p("idol_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Song s : st.songs) {
            if (s.to.equals(idol.id)) {
                rows.add(J.o("id", s.id, "from", st.user(s.from).nick(), "from_id", s.from,
                        "song_detail", s.song_title + " - " + s.singer_name,
                        "request_time", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(s.time)),
                        "status", s.status));
            }
        }
        return J.ok("Success", rows);
    }

    private JsonObject visitor(Req r) {
        Store.User idol = need(r.p("idol_id"));
        Store.User u = need(r.p("user"));
        Store.Visit v = new Store.Visit();
        v.idol_id = idol.id;
        v.user_id = u.id;
        v.time = System.currentTimeMillis();
        st.visits.add(v);
        return J.ok("Visit recorded.");
    }

    private JsonObject kickUser(Req r) {
        Store.User u = auth(r, "user_id");
        Store.User idol = need(r.p("idol_id"));
        Store.User subject = need(r.p("subject_id"));
        boolean guard = "3".equals(u.group_id) && u.idol_list != null && u.idol_list.contains(idol.id);
        if (!u.id.equals(idol.id) && !guard) {
            return J.fail("You are not allowed to kick users from this room.");
        }
        if (subject.id.equals(idol.id) || subject.id.equals(u.id)) {
            return J.fail("This user cannot be kicked.");
        }
        String[] hms = r.p("duration").split(":");
        long ms;
        try {
            ms = (Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60
                    + (hms.length > 2 ? Long.parseLong(hms[2]) : 0)) * 1000;
        } catch (RuntimeException e) {
            return J.fail("Please choose how long the user is kicked.");
        }
        if (ms <= 0) {
            return J.fail("Please choose how long the user is kicked.");
        }
        Store.Kick k = new Store.Kick();
        k.user_id = u.id;
        k.idol_id = idol.id;
        k.subject_id = subject.id;
        k.reason = r.p("reason");
        k.duration = r.p("duration");
        k.time = System.currentTimeMillis();
        k.until = k.time + ms;
        st.kicks.add(k);
        return J.ok(subject.nick() + " has been kicked from the room.");
    }

    Store.Kick activeKick(String userId, String idolId) {
        Store.Kick found = null;
        for (Store.Kick k : st.kicks) {
            if (k.subject_id.equals(userId) && k.idol_id.equals(idolId) && k.until > System.currentTimeMillis()) {
                found = k;
            }
        }
        return found;
    }

    private JsonObject isKicked(Req r) {
        Store.User u = auth(r, "user_id");
        Store.Kick k = activeKick(u.id, need(r.p("idol_id")).id);
        if (k == null) {
            return J.ok("Success", J.o("is_kicked", false, "duration", "", "reason", "", "expired", ""));
        }
        return J.ok("Success", J.o("is_kicked", true, "duration", k.duration, "reason", k.reason,
                "expired", date(k.until)));
    }

    private JsonObject reportReasons() {
        List<JsonObject> rows = new ArrayList<>();
        for (int i = 0; i < st.report_reasons.size(); i++) {
            rows.add(J.o(String.valueOf(i + 1), st.report_reasons.get(i)));
        }
        return J.ok("Success", rows);
    }

    private JsonObject reportHost(Req r) {
        Store.User u = need(r.p("user_id"));
        Store.User host = need(r.p("host_id"));
        int reason = intOr(r.p("reason_id"), 0);
        if (reason < 1 || reason > st.report_reasons.size()) {
            return J.fail("Please choose a reason.");
        }
        Store.Report rep = new Store.Report();
        rep.user_id = u.id;
        rep.host_id = host.id;
        rep.reason_id = String.valueOf(reason);
        rep.time = System.currentTimeMillis();
        st.reports.add(rep);
        return J.ok("Thank you, your report about " + host.nick() + " has been sent.");
    }

    private JsonObject idolMission(Req r) {
        Store.User idol = need(r.p("idol_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Mission m : st.missions) {
            if (!m.idol_id.equals(idol.id)) {
                continue;
            }
            long since = System.currentTimeMillis() - (long) (m.since_days * DAY);
            int achieved = 0;
            for (Store.GiftLog g : st.gift_log) {
                if (g.to.equals(idol.id) && g.gift_id.equals(m.MissionGiftID) && g.time >= since) {
                    achieved += g.qty;
                }
            }
            Store.Gift gift = st.gift(m.MissionGiftID);
            rows.add(J.o("MissionSummaryID", m.MissionSummaryID, "MissionName", m.MissionName,
                    "MissionGiftID", m.MissionGiftID, "MissionGiftUrl", gift == null ? "" : media(gift.image),
                    "MissionTarget", m.MissionTarget, "MissionAchievement", String.valueOf(achieved)));
        }
        if (rows.isEmpty()) {
            return J.o("status", false, "message", idol.nick() + " has no mission now.", "data", rows);
        }
        return J.ok("Success", rows);
    }

    /** Rankings over the gift and love card logs: Day, Week and Month are the last 1, 7 and 30 days. */
    private JsonObject ranking(Req r, String kind) {
        String idolId = r.p("user_id");
        String[] names = {"Day", "Week", "Month", "All"};
        int[] days = {1, 7, 30, 0};
        JsonObject byName = new JsonObject();
        JsonArray byIndex = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            long since = days[i] == 0 ? Long.MIN_VALUE : System.currentTimeMillis() - days[i] * DAY;
            Map<String, Long> sum = new LinkedHashMap<>();
            if (kind.equals("talented")) {
                for (Store.LoveLog l : st.lovecard_log) {
                    if (l.time >= since) {
                        sum.merge(l.to, 1L, Long::sum);
                    }
                }
            } else {
                for (Store.GiftLog g : st.gift_log) {
                    if (g.time >= since && (kind.equals("idol") || idolId.isEmpty() || g.to.equals(idolId))) {
                        sum.merge(kind.equals("idol") ? g.to : g.from, g.gold, Long::sum);
                    }
                }
            }
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(sum.entrySet());
            sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed());
            JsonArray rows = new JsonArray();
            for (Map.Entry<String, Long> e : sorted) {
                Store.User u = st.user(e.getKey());
                if (u == null || rows.size() == 20 || (!kind.equals("billionaire") && !"2".equals(u.group_id))) {
                    continue;
                }
                JsonObject row = J.o("id", u.id, "nickname", u.nick(), "profile_pict", media(u.profile_picture),
                        "gender", u.gender, "level", u.level, "group_id", u.group_id,
                        "point", String.valueOf(e.getValue()));
                if (kind.equals("billionaire")) {
                    row.addProperty("gold_spent", String.valueOf(e.getValue()));
                }
                rows.add(row);
            }
            byName.add(names[i], rows);
            byIndex.add(rows);
        }
        return J.ok("Success", idolId.isEmpty() ? byName : byIndex);
    }

    private JsonObject premiumHost(Req r) {
        Store.User host = st.user(r.p("host_id"));
        if (host == null) {
            return J.o("status", false, "message", "Host not found.", "data", J.o("price_gold", "0", "reason", ""));
        }
        return J.ok("Success", J.o("price_gold", host.room_price, "reason", host.live_reason));
    }

    private JsonObject enterPremiumRoom(Req r) {
        Store.User u = need(r.p("visitor_id"));
        Store.User host = need(r.p("host_id"));
        long price = Long.parseLong(host.room_price);
        if (u.gold < price) {
            return J.fail("Not enough gold to enter this room. Please top up.");
        }
        u.gold -= price;
        Store.GiftLog log = new Store.GiftLog();
        log.from = u.id;
        log.to = host.id;
        log.gift_id = "ROOM";
        log.qty = 1;
        log.gold = price;
        log.time = System.currentTimeMillis();
        st.gift_log.add(log);
        return J.ok("Welcome to " + host.nick() + "'s room.", J.o("gold_balance", String.valueOf(u.gold)));
    }

    private JsonObject setLiveStatus(Req r) {
        Store.User u = need(r.p("user_id"));
        if (!"2".equals(u.group_id)) {
            return J.fail("This account is not registered as an idol.");
        }
        Store.LiveSession s = st.lastSession(u.id);
        if (r.p("status").equals("1")) {
            // A live goes on from going live (GoliveInit) to its end, through the pauses (status 0) between.
            if (s == null) {
                s = new Store.LiveSession();
                s.user_id = u.id;
                st.live_sessions.add(s);
            }
            if (s.start == 0) {
                s.start = System.currentTimeMillis();
            }
            s.end = 0;
            u.live_status = "1";
            u.live_reason = r.p("reason");
        } else {
            if (s != null && s.end == 0) {
                s.end = System.currentTimeMillis();
            }
            u.live_status = "0";
        }
        return J.ok("Live status updated.");
    }

    private JsonObject goLiveEndInfo(Req r) {
        Store.User u = st.userByName(r.p("USERNAME"));
        Store.LiveSession s = u == null ? null : st.lastSession(u.id);
        if (s == null) {
            return J.fail("No live session found.");
        }
        long end = s.end == 0 ? System.currentTimeMillis() : s.end;
        long gold = 0;
        int thumbs = 0;
        for (Store.GiftLog g : st.gift_log) {
            if (g.to.equals(u.id) && g.time >= s.start && g.time <= end) {
                gold += g.gold;
            }
        }
        for (Store.LoveLog l : st.lovecard_log) {
            if (l.to.equals(u.id) && l.time >= s.start && l.time <= end) {
                thumbs++;
            }
        }
        long sec = (end - s.start) / 1000;
        return J.ok("Success", J.o("total_gold", String.valueOf(gold), "total_thumb", String.valueOf(thumbs),
                "duration", String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)));
    }

    private JsonObject goLiveInit(Req r) {
        Store.User u = st.userByName(r.p("USERNAME"));
        if (u == null || (r.params.containsKey("TOKEN") && !r.p("TOKEN").equals(u.token))) {
            return J.fail("Invalid token, please log in again.");
        }
        if (!"2".equals(u.group_id)) {
            return J.fail("This account is not registered as an idol.");
        }
        // A new live, which starts at its first live status 1.
        Store.LiveSession s = new Store.LiveSession();
        s.user_id = u.id;
        st.live_sessions.add(s);
        return J.ok("You can go live now.");
    }

    private JsonObject goLiveApproval(Req r) {
        Store.User u = need(r.p("USER_ID"));
        if (!"2".equals(u.group_id)) {
            return J.fail("Only approved idols can go live.");
        }
        Store.Application a = new Store.Application();
        a.user_id = u.id;
        a.fields = J.str(J.el(r.params));
        a.time = System.currentTimeMillis();
        st.applications.add(a);
        return J.ok("Your application has been sent. We will contact you soon.");
    }

    // ---------------------------------------------------------------- store: avatars and VIP

    private static JsonObject priceRow(Store.Price p) {
        return J.o("id", p.id, "text", p.text, "price_gold", p.price_gold, "period", p.period,
                "period_unit", p.period_unit);
    }

    /** Period units: 1 day, 2 week, 3 month (30 days), 4 year (365 days). */
    private static long periodMs(Store.Price p) {
        int[] unitDays = {1, 1, 7, 30, 365};
        return p.period * unitDays[Math.min(Math.max(p.period_unit, 0), 4)] * DAY;
    }

    private JsonObject avatarList(Req r) {
        Store.User u = need(r.p("user_id"));
        List<JsonObject> rows = new ArrayList<>();
        for (Store.AvatarCategory c : st.avatar_categories) {
            List<JsonObject> avatars = new ArrayList<>();
            for (Store.Avatar a : c.avatars) {
                List<JsonObject> prices = new ArrayList<>();
                for (Store.Price p : a.prices) {
                    prices.add(priceRow(p));
                }
                boolean owned = st.owns(u.id, a.id);
                avatars.add(J.o("id", a.id, "name", a.name, "description", a.description, "img_url", media(a.img),
                        "is_active_avatar", owned && a.id.equals(u.avatar_id), "is_owned", owned, "price", prices));
            }
            rows.add(J.o("category_id", c.category_id, "category_name", c.category_name,
                    "description", c.description, "avatars", avatars));
        }
        return J.ok("Success", rows);
    }

    private JsonObject avatarPurchase(Req r) {
        Store.User u = auth(r, "user_id");
        for (Store.AvatarCategory c : st.avatar_categories) {
            for (Store.Avatar a : c.avatars) {
                for (Store.Price p : a.prices) {
                    if (!p.id.equals(r.p("avatar_price_id"))) {
                        continue;
                    }
                    if (u.gold < p.price_gold) {
                        return J.fail("Not enough gold: " + a.name + " costs " + p.price_gold + " gold. Please top up.");
                    }
                    u.gold -= p.price_gold;
                    long now = System.currentTimeMillis();
                    long base = now;
                    for (Store.Owned o : st.owned_avatars) {
                        if (o.user_id.equals(u.id) && o.avatar_id.equals(a.id)) {
                            base = Math.max(base, o.until);
                        }
                    }
                    st.owned_avatars.removeIf(o -> o.user_id.equals(u.id) && o.avatar_id.equals(a.id));
                    Store.Owned o = new Store.Owned();
                    o.user_id = u.id;
                    o.avatar_id = a.id;
                    o.time = now;
                    o.until = base == Long.MAX_VALUE ? base : base + periodMs(p);
                    st.owned_avatars.add(o);
                    return J.ok("You bought " + a.name + " (" + p.text + ").");
                }
            }
        }
        return J.fail("This avatar price is not available.");
    }

    private JsonObject avatarSetActive(Req r) {
        Store.User u = auth(r, "user_id");
        Store.Avatar a = st.avatar(r.p("avatar_id"));
        if (a == null || !st.owns(u.id, a.id)) {
            return J.fail("You do not own this avatar.");
        }
        u.avatar_id = a.id;
        return J.ok(a.name + " is now your avatar.");
    }

    private JsonObject vipStatus(Req r) {
        Store.User u = need(r.p("user_id"));
        if (u.isVip()) {
            return J.ok("You are a VIP member until " + date(u.vip_until) + ".");
        }
        return J.fail("You are not a VIP member yet.");
    }

    private JsonObject vipList() {
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Price p : st.vip_packages) {
            rows.add(priceRow(p));
        }
        return J.ok("Success", rows);
    }

    private JsonObject vipPurchase(Req r) {
        Store.User u = auth(r, "user_id");
        for (Store.Price p : st.vip_packages) {
            if (p.id.equals(r.p("vip_id"))) {
                if (u.gold < p.price_gold) {
                    return J.fail("Not enough gold: " + p.text + " costs " + p.price_gold + " gold. Please top up.");
                }
                u.gold -= p.price_gold;
                u.vip_until = Math.max(System.currentTimeMillis(), u.vip_until) + periodMs(p);
                return J.ok("You are a VIP member until " + date(u.vip_until) + ".");
            }
        }
        return J.fail("This VIP package is not available.");
    }
}
