/*
 * Stand-in for the Sina Weibo service's server: in process and in memory. The SDK stand-in's API
 * classes (com.weibo.sdk.android.api) hand every call to handle(); each answer is computed from the
 * state held here (accounts, one-time codes, tokens, statuses, comments, favorites, follows, groups,
 * unread counters, uploaded pictures) as the JSON the app's parsers read. Own code.
 */
package com.weibo.sdk.android.server;

import com.sun.net.httpserver.HttpServer;
import com.weibo.sdk.android.WeiboException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public final class StandInServer {
    /** Seconds a token lives. */
    public static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60;
    /**
     * Every status and comment gets this same source, while the service names the app each one was
     * posted from.
     */
    private static final String SOURCE = "<a href=\"\" rel=\"nofollow\">Stand-in</a>";
    private static final String[] COUNTERS = {"follower", "cmt", "mention_status", "mention_cmt"};
    private static final String[] PICTURE_SIZES = {"thumbnail", "small", "bmiddle", "large"};
    /** Places for reverse geocoding: longitude, latitude, then the Geo keys of GEO_KEYS. */
    private static final String[] GEO_KEYS = {"province", "city", "province_name", "city_name", "district_name",
            "name", "address", "pinyin"};
    private static final String[][] PLACES = {
            {"116.397", "39.909", "11", "1", "北京", "北京", "东城区", "天安门", "北京市东城区东长安街", "tian an men"},
            {"121.475", "31.233", "31", "1", "上海", "上海", "黄浦区", "人民广场", "上海市黄浦区人民大道", "ren min guang chang"},
            {"113.264", "23.129", "44", "1", "广东", "广州", "越秀区", "北京路", "广州市越秀区北京路", "bei jing lu"},
            {"114.058", "22.543", "44", "3", "广东", "深圳", "福田区", "市民中心", "深圳市福田区福中三路", "shi min zhong xin"},
            {"120.155", "30.274", "33", "1", "浙江", "杭州", "西湖区", "西湖", "杭州市西湖区龙井路", "xi hu"},
            {"104.066", "30.572", "51", "1", "四川", "成都", "锦江区", "天府广场", "成都市锦江区人民南路", "tian fu guang chang"},
    };

    private static class Entry {
        long id;
        long uid;
        String text;
        long created = System.currentTimeMillis();
    }

    private static final class Status extends Entry {
        final List<String> pics = new ArrayList<String>();
        String lat;
        String lng;
        long repostOf;
        long rootId;
    }

    private static final class Comment extends Entry {
        long statusId;
        long replyTo;
        long replyUid;
    }

    private static final class Account {
        long id;
        String name;
        long created = System.currentTimeMillis();
        final Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
        /** Fields the account holder sets on the profile: location, gender, description, verification. */
        final Map<String, Object> profile = new LinkedHashMap<String, Object>();
    }

    private static final class Group {
        long id;
        long owner;
        String name;
        final Set<Long> members = new LinkedHashSet<Long>();
    }

    /** An API error; handle() turns it into the error body. */
    private static final class Failure extends RuntimeException {
        final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    /** Ids of every kind come from here; they keep growing across reset(). */
    private static long sLastId = 1000;
    private static final TreeMap<Long, Account> sAccounts = new TreeMap<Long, Account>();
    private static final Map<String, Long> sCodes = new LinkedHashMap<String, Long>();
    /** token → {uid, expiry in ms} */
    private static final Map<String, long[]> sTokens = new LinkedHashMap<String, long[]>();
    private static final TreeMap<Long, Status> sStatuses = new TreeMap<Long, Status>();
    private static final TreeMap<Long, Comment> sComments = new TreeMap<Long, Comment>();
    /** {uid, statusId, time}, oldest first */
    private static final List<long[]> sFavorites = new ArrayList<long[]>();
    /** {follower, followed}, oldest first */
    private static final List<long[]> sFollows = new ArrayList<long[]>();
    private static final TreeMap<Long, Group> sGroups = new TreeMap<Long, Group>();
    private static File sPictureFolder;
    /** Serves the picture folder over HTTP on the loopback address, as the service's image hosts do. */
    private static HttpServer sPictureHost;

    private StandInServer() {
    }

    /** Forgets all accounts, codes, tokens, statuses and everything else. */
    public static synchronized void reset() {
        sAccounts.clear();
        sCodes.clear();
        sTokens.clear();
        sStatuses.clear();
        sComments.clear();
        sFavorites.clear();
        sFollows.clear();
        sGroups.clear();
    }

    /**
     * A one-time code for the account with that name, created on first use; exchange it through
     * the "oauth2/access_token" operation. The sign-in dialog takes this path.
     */
    public static synchronized String codeFor(String accountName) {
        String code = UUID.randomUUID().toString().replace("-", "");
        sCodes.put(code, account(accountName).id);
        return code;
    }

    /** Makes a group of the owner's with those members (accounts created on first use); its id. */
    public static synchronized long makeGroup(String owner, String name, String... members) {
        Group group = new Group();
        group.id = ++sLastId;
        group.owner = account(owner).id;
        group.name = name;
        for (String member : members) {
            group.members.add(account(member).id);
        }
        sGroups.put(group.id, group);
        return group.id;
    }

    /** Sets a profile field of the account (created on first use), as its holder would. */
    public static synchronized void setProfile(String accountName, String key, Object value) {
        account(accountName).profile.put(key, value);
    }

    /**
     * Adds a picture to a status, as the service's own clients post several at once (the upload
     * operation takes one).
     */
    public static synchronized void addPicture(long statusId, String path) throws IOException {
        status(statusId).pics.add(storePicture(new File(path)));
    }

    /**
     * Serves one operation. Returns the JSON answer; throws WeiboException with the error body
     * {"error","error_code","request"}, or IOException when an uploaded file can't be read.
     */
    public static synchronized String handle(String operation, Map<String, String> params)
            throws WeiboException, IOException {
        try {
            return json(serve(operation, params));
        } catch (Failure e) {
            throw error(e.mCode, e.getMessage(), operation);
        } catch (NumberFormatException e) {
            throw error(10008, "Param error: " + e.getMessage(), operation);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw error(10001, "System error: " + e, operation);
        }
    }

    private static WeiboException error(int code, String message, String operation) {
        return new WeiboException(json(obj("error", message, "error_code", code, "request", "/" + operation)));
    }

    private static Object serve(String op, Map<String, String> p) throws IOException {
        if (op.equals("oauth2/access_token")) {
            Long uid = sCodes.remove(str(p, "code"));
            if (uid == null) {
                throw new Failure(21325, "invalid_grant");
            }
            String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
            sTokens.put(token, new long[] {uid, System.currentTimeMillis() + TOKEN_LIFETIME * 1000});
            // The code is removed before it is checked, so a second exchange of the same code
            // fails with invalid_grant.
            return obj("access_token", token, "expires_in", String.valueOf(TOKEN_LIFETIME), "uid", String.valueOf(uid));
        }
        final Account me = caller(p);
        switch (op) {
            case "account/get_uid":
                return obj("uid", me.id);
            case "users/show":
                return user(target(p), me, true);
            case "statuses/friends_timeline":
                return timeline(me, p, s -> s.uid == me.id || follows(me.id, s.uid));
            case "friendships/groups/timeline": {
                Group group = sGroups.get(num(p, "list_id", 0));
                if (group == null || group.owner != me.id) {
                    throw new Failure(20601, "List does not exist");
                }
                return timeline(me, p, s -> group.members.contains(s.uid));
            }
            case "statuses/user_timeline": {
                long uid = target(p).id;
                return timeline(me, p, s -> s.uid == uid);
            }
            case "statuses/mentions":
                return timeline(me, p, s -> mentions(s.text).contains(me.name));
            case "search/topics": {
                String topic = "#" + str(p, "q") + "#";
                return timeline(me, p, s -> s.text.contains(topic));
            }
            case "place/users/photos": {
                long uid = target(p).id;
                return timeline(me, p, s -> s.uid == uid && !s.pics.isEmpty());
            }
            case "statuses/show":
                return tweet(status(num(p, "id", 0)), me, true);
            case "statuses/destroy": {
                Status s = status(num(p, "id", 0));
                if (s.uid != me.id) {
                    throw new Failure(20102, "Not your own status");
                }
                Object answer = tweet(s, me, true);
                sStatuses.remove(s.id);
                sComments.values().removeIf(c -> c.statusId == s.id);
                sFavorites.removeIf(f -> f[1] == s.id);
                return answer;
            }
            case "statuses/repost_timeline": {
                long id = status(num(p, "id", 0)).id;
                List<Status> reposts = statuses(s -> s.repostOf == id || s.rootId == id);
                return obj("reposts", tweets(page(reposts, p), me), "total_number", reposts.size());
            }
            case "statuses/update":
            case "statuses/upload": {
                String text = text(p, "status");
                String picture = op.equals("statuses/upload") ? str(p, "pic") : null;
                return tweet(post(me, text, p.get("lat"), p.get("long"), picture, null), me, true);
            }
            case "statuses/repost": {
                Status target = status(num(p, "id", 0));
                String text = p.containsKey("status") ? p.get("status") : "";
                checkLength(text);
                Status s = post(me, text, null, null, null, target);
                if (Boolean.parseBoolean(p.get("is_comment"))) {
                    comment(me, text, target, null);
                }
                return tweet(s, me, true);
            }
            case "comments/show": {
                long id = status(num(p, "id", 0)).id;
                List<Comment> all = comments(c -> c.statusId == id);
                return obj("comments", comments(page(all, p), me), "total_number", all.size());
            }
            case "comments/to_me":
                return obj("comments", comments(page(comments(c -> c.uid != me.id
                        && (sStatuses.get(c.statusId).uid == me.id || c.replyUid == me.id)), p), me));
            case "comments/mentions":
                return obj("comments", comments(page(comments(c -> mentions(c.text).contains(me.name)), p), me));
            case "comments/create":
                return comment(comment(me, text(p, "comment"), status(num(p, "id", 0)), null), me, true);
            case "comments/reply": {
                Comment replied = sComments.get(num(p, "cid", 0));
                if (replied == null) {
                    throw new Failure(20201, "Target comment does not exist");
                }
                Status s = status(num(p, "id", replied.statusId));
                return comment(comment(me, text(p, "comment"), s, replied), me, true);
            }
            case "comments/destroy": {
                Comment c = sComments.get(num(p, "cid", 0));
                if (c == null) {
                    throw new Failure(20201, "Target comment does not exist");
                }
                if (c.uid != me.id && sStatuses.get(c.statusId).uid != me.id) {
                    throw new Failure(20203, "Not your own comment");
                }
                Object answer = comment(c, me, true);
                sComments.remove(c.id);
                return answer;
            }
            case "favorites": {
                List<Object> favorites = new ArrayList<Object>();
                for (int i = sFavorites.size() - 1; i >= 0; i--) {
                    long[] f = sFavorites.get(i);
                    if (f[0] == me.id) {
                        favorites.add(obj("status", tweet(sStatuses.get(f[1]), me, true), "favorited_time", date(f[2])));
                    }
                }
                return obj("favorites", slice(favorites, p, 0), "total_number", favorites.size());
            }
            case "favorites/create": {
                Status s = status(num(p, "id", 0));
                if (favorited(me.id, s.id)) {
                    throw new Failure(20704, "Already favorited");
                }
                long now = System.currentTimeMillis();
                sFavorites.add(new long[] {me.id, s.id, now});
                return obj("status", tweet(s, me, true), "favorited_time", date(now));
            }
            case "favorites/destroy": {
                Status s = status(num(p, "id", 0));
                if (!sFavorites.removeIf(f -> f[0] == me.id && f[1] == s.id)) {
                    throw new Failure(20705, "Not favorited");
                }
                return obj("status", tweet(s, me, true));
            }
            case "friendships/create": {
                Account target = target(p);
                if (target.id == me.id) {
                    throw new Failure(20504, "Can not follow yourself");
                }
                if (follows(me.id, target.id)) {
                    throw new Failure(20506, "Already followed");
                }
                sFollows.add(new long[] {me.id, target.id});
                bump(target.id, "follower");
                return user(target, me, false);
            }
            case "friendships/destroy": {
                Account target = target(p);
                if (!sFollows.removeIf(f -> f[0] == me.id && f[1] == target.id)) {
                    throw new Failure(20522, "Not followed");
                }
                return user(target, me, false);
            }
            case "friendships/friends":
            case "friendships/followers": {
                long uid = target(p).id;
                boolean friends = op.equals("friendships/friends");
                List<Object> users = new ArrayList<Object>();
                for (int i = sFollows.size() - 1; i >= 0; i--) {
                    long[] f = sFollows.get(i);
                    if (f[friends ? 0 : 1] == uid) {
                        users.add(user(sAccounts.get(f[friends ? 1 : 0]), me, false));
                    }
                }
                int cursor = (int) num(p, "cursor", 0);
                List<Object> slice = slice(users, p, cursor);
                int next = cursor + slice.size() < users.size() ? cursor + slice.size() : 0;
                return obj("users", slice, "next_cursor", next, "total_number", users.size());
            }
            case "friendships/groups": {
                List<Object> lists = new ArrayList<Object>();
                for (Group g : sGroups.values()) {
                    if (g.owner == me.id) {
                        // mode, visible and like_count are fixed here for every group, while the
                        // service reports each list's own values.
                        lists.add(obj("id", g.id, "idstr", String.valueOf(g.id), "name", g.name, "mode", "private",
                                "visible", 0, "like_count", 0, "member_count", g.members.size()));
                    }
                }
                return obj("lists", lists, "total_number", lists.size());
            }
            case "search/suggestions/at_users":
            case "search/users": {
                String q = str(p, "q").toLowerCase(Locale.ROOT);
                boolean at = op.equals("search/suggestions/at_users");
                List<Object> found = new ArrayList<Object>();
                for (Account a : sAccounts.values()) {
                    if (a.name.toLowerCase(Locale.ROOT).contains(q) && (!at || follows(me.id, a.id))) {
                        found.add(at ? obj("uid", a.id, "nickname", a.name)
                                : obj("uid", a.id, "screen_name", a.name, "followers_count", count(f -> f[1] == a.id)));
                    }
                }
                return found.subList(0, Math.min(found.size(), (int) num(p, "count", 10)));
            }
            // The service answers with the address at the point itself, while here any coordinate,
            // even one far outside China, gets the nearest of the six table places.
            case "location/geo/geo_to_address": {
                String[] c = coordinate(p);
                return obj("geos", Collections.singletonList(geo(c[0], c[1])));
            }
            case "location/geo/gps_to_offset": {
                String[] c = coordinate(p);
                double[] offset = gcj02(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
                return obj("geos", Collections.singletonList(obj(
                        "longitude", String.format(Locale.US, "%.6f", offset[0]),
                        "latitude", String.format(Locale.US, "%.6f", offset[1]))));
            }
            // Only the four COUNTERS come back here, while the service's answer also counts other
            // kinds, such as direct messages.
            case "remind/unread_count": {
                Map<String, Object> counts = new LinkedHashMap<String, Object>();
                for (String counter : COUNTERS) {
                    counts.put(counter, me.unread.get(counter));
                }
                return counts;
            }
            case "remind/set_count": {
                String type = str(p, "type");
                if (!me.unread.containsKey(type)) {
                    throw new Failure(10008, "Param error: type");
                }
                me.unread.put(type, 0);
                return obj("result", true);
            }
            default:
                throw new Failure(10020, "Job not found");
        }
    }

    // ---- state ----

    private static Account account(String name) {
        for (Account a : sAccounts.values()) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        Account a = new Account();
        a.id = ++sLastId;
        a.name = name;
        for (String counter : COUNTERS) {
            a.unread.put(counter, 0);
        }
        sAccounts.put(a.id, a);
        return a;
    }

    private static Account caller(Map<String, String> p) {
        long[] token = sTokens.get(p.get("access_token"));
        if (token == null) {
            throw new Failure(21332, "invalid_access_token");
        }
        if (System.currentTimeMillis() >= token[1]) {
            throw new Failure(21327, "expired_token");
        }
        return sAccounts.get(token[0]);
    }

    /** The account named by "uid", else by "screen_name". */
    private static Account target(Map<String, String> p) {
        long uid = num(p, "uid", 0);
        if (uid > 0 && sAccounts.containsKey(uid)) {
            return sAccounts.get(uid);
        }
        for (Account a : sAccounts.values()) {
            if (uid <= 0 && a.name.equals(p.get("screen_name"))) {
                return a;
            }
        }
        throw new Failure(20003, "User does not exist");
    }

    private static Status status(long id) {
        Status s = sStatuses.get(id);
        if (s == null) {
            throw new Failure(20101, "Target status does not exist");
        }
        return s;
    }

    private static boolean follows(long follower, long followed) {
        return count(f -> f[0] == follower && f[1] == followed) > 0;
    }

    private static boolean favorited(long uid, long statusId) {
        for (long[] f : sFavorites) {
            if (f[0] == uid && f[1] == statusId) {
                return true;
            }
        }
        return false;
    }

    private static int count(Predicate<long[]> follow) {
        int n = 0;
        for (long[] f : sFollows) {
            n += follow.test(f) ? 1 : 0;
        }
        return n;
    }

    private static void bump(long uid, String counter) {
        Account a = sAccounts.get(uid);
        a.unread.put(counter, a.unread.get(counter) + 1);
    }

    /** The accounts named as @name in a text. */
    private static Set<String> mentions(String text) {
        Set<String> names = new LinkedHashSet<String>();
        for (int at = text.indexOf('@'); at >= 0; at = text.indexOf('@', at + 1)) {
            int end = at + 1;
            while (end < text.length() && isNameChar(text.charAt(end))) {
                end++;
            }
            if (end > at + 1) {
                names.add(text.substring(at + 1, end));
            }
        }
        return names;
    }

    private static boolean isNameChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return c == '-' || c == '_' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /** Counts one unread for each account mentioned in text other than the author. */
    private static void notifyMentions(Account author, String text, String counter) {
        for (String name : mentions(text)) {
            for (Account a : sAccounts.values()) {
                if (a.name.equals(name) && a.id != author.id) {
                    bump(a.id, counter);
                }
            }
        }
    }

    private static Status post(Account me, String text, String lat, String lng, String picture, Status repostOf)
            throws IOException {
        Status s = new Status();
        s.uid = me.id;
        s.text = text;
        if (lat != null && lng != null) {
            Double.parseDouble(lat);
            Double.parseDouble(lng);
            s.lat = lat;
            s.lng = lng;
        }
        if (picture != null) {
            s.pics.add(storePicture(new File(picture)));
        }
        if (repostOf != null) {
            s.repostOf = repostOf.id;
            s.rootId = repostOf.rootId != 0 ? repostOf.rootId : repostOf.id;
        }
        s.id = ++sLastId;
        sStatuses.put(s.id, s);
        notifyMentions(me, text, "mention_status");
        return s;
    }

    private static Comment comment(Account me, String text, Status s, Comment replied) {
        Comment c = new Comment();
        c.id = ++sLastId;
        c.uid = me.id;
        c.text = text;
        c.statusId = s.id;
        Set<Long> told = new LinkedHashSet<Long>(Collections.singleton(s.uid));
        if (replied != null) {
            c.replyTo = replied.id;
            c.replyUid = replied.uid;
            told.add(replied.uid);
        }
        sComments.put(c.id, c);
        told.remove(me.id);
        for (long uid : told) {
            bump(uid, "cmt");
        }
        notifyMentions(me, text, "mention_cmt");
        return c;
    }

    /** Copies the file into the picture folder, once under each size; its name there. */
    private static String storePicture(File file) throws IOException {
        String original = file.getName();
        int dot = original.lastIndexOf('.');
        String name = ++sLastId + (dot > 0 ? original.substring(dot) : ".jpg");
        // Each size folder gets the same unscaled copy, while the service's thumbnail, small,
        // bmiddle and large pictures differ in pixel size.
        for (String size : PICTURE_SIZES) {
            File copy = new File(new File(pictureFolder(), size), name);
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return name;
    }

    /** An account's avatar: a small square in a colour of its own, made once. */
    private static String avatarUrl(long uid) {
        try {
            File file = new File(new File(pictureFolder(), "avatar"), uid + ".png");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                // The same 50-pixel square also answers as avatar_large, which on the service is a
                // larger picture than profile_image_url.
                BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
                int rgb = java.awt.Color.HSBtoRGB((uid * 0.618f) % 1f, 0.6f, 0.8f);
                for (int x = 0; x < 50; x++) {
                    for (int y = 0; y < 50; y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ImageIO.write(image, "png", file);
            }
            return pictureUrl("avatar", file.getName());
        } catch (IOException e) {
            return null;
        }
    }

    private static File pictureFolder() throws IOException {
        if (sPictureFolder == null) {
            sPictureFolder = Files.createTempDirectory(
                    new File(System.getProperty("java.io.tmpdir")).toPath(), "weibo-pictures").toFile();
            sPictureHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sPictureHost.createContext("/", exchange -> {
                File file = new File(sPictureFolder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            sPictureHost.start();
        }
        return sPictureFolder;
    }

    private static String pictureUrl(String size, String name) {
        return "http://" + sPictureHost.getAddress().getHostString() + ":" + sPictureHost.getAddress().getPort()
                + "/" + size + "/" + name;
    }

    // ---- queries ----

    /** Statuses matching the filter (and the "feature" filter), newest first, as {"statuses":[..]}. */
    private static Map<String, Object> timeline(Account me, Map<String, String> p, Predicate<Status> filter) {
        boolean pictures = "PICTURE".equals(p.get("feature"));
        List<Status> found = statuses(s -> filter.test(s) && (!pictures || !s.pics.isEmpty()
                || (sStatuses.containsKey(s.rootId) && !sStatuses.get(s.rootId).pics.isEmpty())));
        return obj("statuses", tweets(page(found, p), me), "total_number", found.size());
    }

    private static List<Status> statuses(Predicate<Status> filter) {
        List<Status> found = new ArrayList<Status>();
        for (Status s : sStatuses.descendingMap().values()) {
            if (filter.test(s)) {
                found.add(s);
            }
        }
        return found;
    }

    private static List<Comment> comments(Predicate<Comment> filter) {
        List<Comment> found = new ArrayList<Comment>();
        for (Comment c : sComments.descendingMap().values()) {
            if (filter.test(c)) {
                found.add(c);
            }
        }
        return found;
    }

    /** since_id exclusive, max_id inclusive (0: no bound), then count and page. */
    private static <T extends Entry> List<T> page(List<T> newestFirst, Map<String, String> p) {
        long since = num(p, "since_id", 0);
        long max = num(p, "max_id", 0);
        List<T> kept = new ArrayList<T>();
        for (T e : newestFirst) {
            if ((since <= 0 || e.id > since) && (max <= 0 || e.id <= max)) {
                kept.add(e);
            }
        }
        return slice(kept, p, 0);
    }

    /** count items of page "page", or from offset when it is not 0. */
    private static <T> List<T> slice(List<T> all, Map<String, String> p, int offset) {
        int count = (int) num(p, "count", 20);
        count = count > 0 ? count : 20;
        int from = offset > 0 ? offset : (int) Math.max(0, num(p, "page", 1) - 1) * count;
        from = Math.min(from, all.size());
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
    }

    // ---- answers ----

    private static Map<String, Object> user(Account a, Account me, boolean withStatus) {
        long id = a.id;
        int statuses = statuses(s -> s.uid == id).size();
        int favourites = 0;
        for (long[] f : sFavorites) {
            favourites += f[0] == id ? 1 : 0;
        }
        // Settings such as verified, online_status and allow_all_comment have fixed values here,
        // while the service reports each account's own; profile fields set through setProfile
        // overwrite them by key.
        Map<String, Object> m = obj("id", id, "idstr", String.valueOf(id), "screen_name", a.name, "name", a.name,
                "followers_count", count(f -> f[1] == id), "friends_count", count(f -> f[0] == id),
                "statuses_count", statuses, "favourites_count", favourites, "created_at", date(a.created),
                "following", follows(me.id, id), "allow_all_act_msg", true, "geo_enabled", true,
                "verified", false, "verified_type", -1, "allow_all_comment", true,
                "follow_me", follows(id, me.id), "online_status", 0,
                "bi_followers_count", count(f -> f[1] == id && follows(id, f[0])), "lang", "zh-cn");
        m.putAll(a.profile);
        String avatar = avatarUrl(id);
        if (avatar != null) {
            m.put("profile_image_url", avatar);
            m.put("avatar_large", avatar);
        }
        if (withStatus && statuses > 0) {
            m.put("status", tweet(statuses(s -> s.uid == id).get(0), me, false));
        }
        return m;
    }

    private static List<Object> tweets(List<Status> statuses, Account me) {
        List<Object> list = new ArrayList<Object>();
        for (Status s : statuses) {
            list.add(tweet(s, me, true));
        }
        return list;
    }

    private static Map<String, Object> tweet(Status s, Account me, boolean withUser) {
        String id = String.valueOf(s.id);
        Map<String, Object> m = obj("created_at", date(s.created), "id", s.id, "mid", id, "idstr", id,
                "text", s.text, "source", SOURCE, "favorited", favorited(me.id, s.id), "truncated", false);
        List<Object> pics = new ArrayList<Object>();
        for (String name : s.pics) {
            pics.add(obj("thumbnail_pic", pictureUrl("thumbnail", name)));
        }
        m.put("pic_urls", pics);
        if (!s.pics.isEmpty()) {
            m.put("thumbnail_pic", pictureUrl("thumbnail", s.pics.get(0)));
            m.put("bmiddle_pic", pictureUrl("bmiddle", s.pics.get(0)));
            m.put("original_pic", pictureUrl("large", s.pics.get(0)));
        }
        if (s.lat != null) {
            m.put("geo", geo(s.lng, s.lat));
        }
        if (withUser) {
            m.put("user", user(sAccounts.get(s.uid), me, false));
        }
        if (sStatuses.containsKey(s.rootId)) {
            m.put("retweeted_status", tweet(sStatuses.get(s.rootId), me, true));
        }
        m.put("reposts_count", statuses(r -> r.repostOf == s.id || r.rootId == s.id).size());
        m.put("comments_count", comments(c -> c.statusId == s.id).size());
        // attitudes_count is always 0 here, while the service counts the status's likes.
        m.put("attitudes_count", 0);
        m.put("mlevel", 0);
        return m;
    }

    private static List<Object> comments(List<Comment> comments, Account me) {
        List<Object> list = new ArrayList<Object>();
        for (Comment c : comments) {
            list.add(comment(c, me, true));
        }
        return list;
    }

    private static Map<String, Object> comment(Comment c, Account me, boolean withReply) {
        String id = String.valueOf(c.id);
        Map<String, Object> m = obj("created_at", date(c.created), "id", c.id, "text", c.text, "source", SOURCE,
                "user", user(sAccounts.get(c.uid), me, false), "mid", id, "idstr", id,
                "status", tweet(sStatuses.get(c.statusId), me, true));
        if (withReply && sComments.containsKey(c.replyTo)) {
            m.put("reply_comment", comment(sComments.get(c.replyTo), me, false));
        }
        return m;
    }

    /** The nearest place of the table, at the given coordinates. */
    private static Map<String, Object> geo(String lng, String lat) {
        double x = Double.parseDouble(lng);
        double y = Double.parseDouble(lat);
        String[] nearest = PLACES[0];
        for (String[] place : PLACES) {
            if (distance(place, x, y) < distance(nearest, x, y)) {
                nearest = place;
            }
        }
        Map<String, Object> m = obj("longitude", lng, "latitude", lat);
        for (int i = 0; i < GEO_KEYS.length; i++) {
            m.put(GEO_KEYS[i], nearest[i + 2]);
        }
        return m;
    }

    private static double distance(String[] place, double lng, double lat) {
        double dx = Double.parseDouble(place[0]) - lng;
        double dy = Double.parseDouble(place[1]) - lat;
        return dx * dx + dy * dy;
    }

    /** The standard WGS-84 to GCJ-02 offset; points outside China stay as they are. */
    private static double[] gcj02(double lng, double lat) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lng, lat};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lng - 105.0;
        double y = lat - 35.0;
        double waves = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + waves
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + waves
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {lng + dLng, lat + dLat};
    }

    // ---- parameters ----

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) {
            throw new Failure(10016, "Miss required parameter (" + key + ")");
        }
        return value;
    }

    private static long num(Map<String, String> p, String key, long absent) {
        return p.containsKey(key) ? Long.parseLong(p.get(key)) : absent;
    }

    /** A status or comment text: not empty, at most 140 characters with ASCII counted as half. */
    private static String text(Map<String, String> p, String key) {
        String text = p.get(key);
        if (text == null || text.trim().length() == 0) {
            throw new Failure(20008, "Content is null");
        }
        checkLength(text);
        return text;
    }

    private static void checkLength(String text) {
        int ascii = 0;
        for (int i = 0; i < text.length(); i++) {
            ascii += text.charAt(i) <= 0x7f ? 1 : 0;
        }
        if (text.length() - ascii + (ascii + 1) / 2 > 140) {
            throw new Failure(20012, "Text too long, please input text less than 140 characters");
        }
    }

    private static String[] coordinate(Map<String, String> p) {
        String[] c = str(p, "coordinate").split(",");
        if (c.length != 2) {
            throw new Failure(10008, "Param error: coordinate");
        }
        c[0] = c[0].trim();
        c[1] = c[1].trim();
        Double.parseDouble(c[0]);
        Double.parseDouble(c[1]);
        return c;
    }

    // ---- JSON ----

    private static String date(long time) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(time));
    }

    /** An object of the keys and values given, leaving out null values. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    sb.append(comma);
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    comma = ",";
                }
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            String comma = "";
            for (Object item : (Collection<?>) value) {
                sb.append(comma);
                write(sb, item);
                comma = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}
