// Stand-in for the app's API server: the data it keeps in memory, loaded from seed.json at start.
package com.dalvivo.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. Handlers change it while holding its lock; tests read it under the
 * same lock (synchronized (server.state) { ... }).
 */
public class State {

    public static class Config {
        public int ad_location;
        public String android_learning_description_format;
    }

    /** A user with its credentials; the app sees it through ApiServer's user JSON. */
    public static class Account {
        public String id;
        public String name;
        public String email;
        public String password;
        public String fbuid;
        public String twitterId;
        public String screenName;
        public String guid;
        public String membershipStatus;
        public String jobDescription;
        public String onboardingCompletedAt;
        public String color;
        /** Image paths under the server's base, set by seed or upload; null = generated image. */
        public String avatarTemplate;
        public String coverUrl;
        public Config config;
        public Set<String> followingIds = new LinkedHashSet<String>();
        public Set<String> readingListBoardIds = new LinkedHashSet<String>();
        public Set<String> purchasedBoardIds = new LinkedHashSet<String>();
        public Map<String, Boolean> emailPreferences = new LinkedHashMap<String, Boolean>();
    }

    public static class Category {
        public String id;
        public String name;
        public String parentId;
        public String meta;
    }

    public static class Board {
        public String id;
        public String title;
        public String description;
        public String userId;
        public List<String> collaboratorIds = new ArrayList<String>();
        public List<String> categoryIds = new ArrayList<String>();
        /** Explore lists the board is in: promoted_boards, essential_boards, ... */
        public List<String> lists = new ArrayList<String>();
        public String averageColor;
        public String bestSaturatedColor;
        public String sku;
        public String price;
        public int likesCount;
        public int viewsCount;
    }

    public static class Learning {
        public String id;
        public String boardId;
        public String title;
        public String description;
        public String url;
        public String contentType;
        public Map<String, String> contentMetadata;
    }

    public static class Device {
        public String token;
        public String type;
        public String userId;
        public Map<String, Boolean> notificationSettings = new LinkedHashMap<String, Boolean>();
    }

    public static class Purchase {
        public String userId;
        public String boardId;
        public String receipt;
        public String provider;
    }

    public static class Upload {
        public String userId;
        public String part;
        public String fileName;
        public byte[] bytes;
    }

    private static class Seed {
        Config config;
        List<Account> users;
        List<Category> categories;
        List<Board> boards;
        List<Learning> learnings;
        Map<String, Boolean> notificationSettings;
        List<Map<String, Object>> emailPreferenceData;
        Map<String, Boolean> emailPreferences;
    }

    public final Map<String, Account> users = new LinkedHashMap<String, Account>();
    /** Session cookie value -> user id. */
    public final Map<String, String> sessions = new HashMap<String, String>();
    public final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    public final Map<String, Board> boards = new LinkedHashMap<String, Board>();
    public final Map<String, Learning> learnings = new LinkedHashMap<String, Learning>();
    /** Device token -> device. */
    public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    public final List<Purchase> purchases = new ArrayList<Purchase>();
    /** Every analytics event posted to "log", in arrival order. */
    public final List<Map<String, String>> log = new ArrayList<Map<String, String>>();
    /** Upload key (the path segment under /uploads/, without size and ending) -> upload. */
    public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    public Config config;
    public Map<String, Boolean> defaultNotificationSettings;
    public List<Map<String, Object>> emailPreferenceData;
    public Map<String, Boolean> defaultEmailPreferences;

    private int nextId = 1000;

    public static State load() throws IOException {
        InputStream in = State.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json not on the class path");
        }
        Seed seed;
        try {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } finally {
            in.close();
        }
        State state = new State();
        state.config = seed.config;
        state.defaultNotificationSettings = seed.notificationSettings;
        state.emailPreferenceData = seed.emailPreferenceData;
        state.defaultEmailPreferences = seed.emailPreferences;
        for (Account a : seed.users) {
            state.add(a);
        }
        for (Category c : seed.categories) {
            state.categories.put(c.id, c);
        }
        for (Board b : seed.boards) {
            state.boards.put(b.id, b);
        }
        for (Learning l : seed.learnings) {
            state.learnings.put(l.id, l);
        }
        return state;
    }

    /** Stores a user, filling what a new account starts with. */
    public Account add(Account a) {
        if (a.id == null) {
            a.id = String.valueOf(nextId++);
        }
        if (a.config == null) {
            a.config = new Config();
            a.config.ad_location = config.ad_location;
            a.config.android_learning_description_format = config.android_learning_description_format;
        }
        for (Map.Entry<String, Boolean> e : defaultEmailPreferences.entrySet()) {
            if (!a.emailPreferences.containsKey(e.getKey())) {
                a.emailPreferences.put(e.getKey(), e.getValue());
            }
        }
        users.put(a.id, a);
        return a;
    }

    public Account findByEmail(String email) {
        for (Account a : users.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    public Account findByFacebook(String fbuid) {
        for (Account a : users.values()) {
            if (fbuid.equals(a.fbuid)) {
                return a;
            }
        }
        return null;
    }

    public Account findByTwitter(String twitterId) {
        for (Account a : users.values()) {
            if (twitterId.equals(a.twitterId)) {
                return a;
            }
        }
        return null;
    }

    /** The guest account made for this device guid, if any. */
    public Account findGuest(String guid) {
        for (Account a : users.values()) {
            if ("guest".equals(a.membershipStatus) && guid.equals(a.guid)) {
                return a;
            }
        }
        return null;
    }

    public Account sessionUser(String session) {
        String userId = session == null ? null : sessions.get(session);
        return userId == null ? null : users.get(userId);
    }

    public List<Account> followersOf(String userId) {
        List<Account> list = new ArrayList<Account>();
        for (Account a : users.values()) {
            if (a.followingIds.contains(userId)) {
                list.add(a);
            }
        }
        return list;
    }

    public List<Learning> learningsOf(String boardId) {
        List<Learning> list = new ArrayList<Learning>();
        for (Learning l : learnings.values()) {
            if (boardId.equals(l.boardId)) {
                list.add(l);
            }
        }
        return list;
    }

    /** The category and all below it; "0" (the explore root) stands for every category. */
    public Set<String> subtree(String categoryId) {
        Set<String> ids = new LinkedHashSet<String>();
        if ("0".equals(categoryId)) {
            ids.addAll(categories.keySet());
            return ids;
        }
        ids.add(categoryId);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Category c : categories.values()) {
                if (c.parentId != null && ids.contains(c.parentId) && ids.add(c.id)) {
                    grown = true;
                }
            }
        }
        return ids;
    }

    public boolean hasChildren(String categoryId) {
        for (Category c : categories.values()) {
            if (categoryId.equals(c.parentId)) {
                return true;
            }
        }
        return false;
    }
}
