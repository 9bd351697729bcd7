/*
 * The Facebook stand-in's social graph (sign-in and social network service; not a Facebook class):
 * the user who signs in, the permissions that user grants when asked, friends (who play the game or
 * may be invited), and what the app posted, requested and logged. A script line or a test's own
 * call sets it up and reads it back; with no user set up, login and dialogs are cancelled.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandinGraph {

    /** A request the graph refuses, with the Graph error code. */
    public static final class GraphError extends Exception {
        final int code;

        GraphError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Person {
        final String id;
        final String name;
        final String email;
        final boolean appUser;

        Person(String id, String name, String email, boolean appUser) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.appUser = appUser;
        }
    }

    private static final Pattern WIDTH = Pattern.compile("width\\((\\d+)\\)");
    private static final Pattern HEIGHT = Pattern.compile("height\\((\\d+)\\)");

    private static Person user;
    private static final Set<String> allowed = new LinkedHashSet<>();
    private static final List<Person> friends = new ArrayList<>();
    private static final Set<String> tokens = new HashSet<>();
    private static final List<JSONObject> posts = new ArrayList<>();
    private static final List<JSONObject> requests = new ArrayList<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static int counter;

    private StandinGraph() {
    }

    // ----- set up and read back (script lines, tests) -----

    /** The user who signs in; grants public_profile (and email when given) when asked. */
    public static synchronized void setUser(String id, String name, String email) {
        user = new Person(id, name, email, true);
        allowed.clear();
        allowed.add("public_profile");
        if (email != null && !email.isEmpty()) {
            allowed.add("email");
        }
    }

    /** Further permissions (comma-separated, e.g. "user_friends,publish_actions") the user grants when asked. */
    public static synchronized void allow(String permissions) {
        for (String permission : permissions.split(",")) {
            if (!permission.trim().isEmpty()) {
                allowed.add(permission.trim());
            }
        }
    }

    /** A friend of the user: one who plays the game (appUser) or one who may be invited. */
    public static synchronized void addFriend(String id, String name, boolean appUser) {
        friends.add(new Person(id, name, null, appUser));
    }

    /** Puts the Facebook app (package com.facebook.katana) on the Robolectric device. */
    public static void installFacebookApp(Context context) throws ReflectiveOperationException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
                .invoke(null, context.getPackageManager());
        shadow.getClass().getMethod("installPackage", PackageInfo.class).invoke(shadow, info);
    }

    /** Forgets the user, friends, tokens and records, and the current token. */
    public static void reset() {
        synchronized (StandinGraph.class) {
            user = null;
            allowed.clear();
            friends.clear();
            tokens.clear();
            posts.clear();
            requests.clear();
            events.clear();
            purchases.clear();
        }
        AccessToken.setCurrentAccessToken(null);
    }

    public static synchronized List<String> posts() {
        return texts(posts);
    }

    public static synchronized List<String> requests() {
        return texts(requests);
    }

    public static synchronized List<String> events() {
        return texts(events);
    }

    public static synchronized List<String> purchases() {
        return texts(purchases);
    }

    private static List<String> texts(List<JSONObject> records) {
        List<String> list = new ArrayList<>();
        for (JSONObject record : records) {
            list.add(record.toString());
        }
        return list;
    }

    // ----- the service (used by the stand-in's classes) -----

    /**
     * The user's answer to a login asking for these permissions: a new token with what was granted
     * before and what the user allows of the asked ones, or null (cancelled) with no user set up.
     */
    public static synchronized AccessToken logIn(Collection<String> asked) {
        if (user == null) {
            return null;
        }
        Set<String> granted = new LinkedHashSet<>();
        granted.add("public_profile");
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && user.id.equals(current.getUserId())) {
            granted.addAll(current.getPermissions());
        }
        // Asked permissions the user does not allow are dropped silently, whereas the real login
        // reports them as declined.
        for (String permission : asked) {
            if (allowed.contains(permission)) {
                granted.add(permission);
            }
        }
        String token = "standin-" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new AccessToken(token, user.id, granted, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
    }

    /**
     * Answers a GET of a Graph path: me, me/friends (friends who play), me/invitable_friends (the
     * others, with their picture unless other fields are asked).
     */
    public static synchronized JSONObject answer(AccessToken token, String path, Bundle parameters) throws GraphError {
        if (token == null) {
            throw new GraphError(104, "An access token is required to request this resource.");
        }
        if (user == null || !tokens.contains(token.getToken()) || !user.id.equals(token.getUserId())) {
            throw new GraphError(190, "Invalid OAuth access token.");
        }
        String graphPath = path.startsWith("/") ? path.substring(1) : path;
        String fields = parameters.getString(GraphRequest.FIELDS_PARAM,
                graphPath.equals("me/invitable_friends") ? "id,name,picture" : "id,name");
        try {
            if (graphPath.equals("me")) {
                return person(user, fields);
            }
            if (graphPath.equals("me/friends") || graphPath.equals("me/invitable_friends")) {
                if (!token.getPermissions().contains("user_friends")) {
                    throw new GraphError(200, "Requires user_friends permission.");
                }
                boolean appUsers = graphPath.equals("me/friends");
                int limit = Integer.parseInt(parameters.getString("limit", String.valueOf(Integer.MAX_VALUE)));
                JSONArray data = new JSONArray();
                int total = 0;
                for (Person friend : friends) {
                    if (friend.appUser == appUsers) {
                        total++;
                        // Friends past the limit are dropped with no paging cursors, whereas the
                        // Graph API adds paging for the rest.
                        if (data.length() < limit) {
                            data.put(person(friend, fields));
                        }
                    }
                }
                // total_count counts only friends of the asked kind, whereas the Graph API's
                // me/friends summary counts all of the user's friends.
                return new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", total));
            }
        } catch (JSONException e) {
            throw new GraphError(1, e.getMessage());
        }
        throw new GraphError(2500, "Unknown path components: /" + graphPath);
    }

    private static JSONObject person(Person person, String fields) throws JSONException {
        JSONObject json = new JSONObject().put("id", person.id);
        for (String field : fields.split(",")) {
            field = field.trim();
            if (field.equals("name")) {
                json.put("name", person.name);
            } else if (field.equals("email") && person.email != null) {
                json.put("email", person.email);
            } else if (field.startsWith("picture")) {
                int width = size(WIDTH, field);
                int height = size(HEIGHT, field);
                json.put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", "https://graph.facebook.standin.example/" + person.id + "/picture?width=" + width + "&height=" + height)
                        .put("width", width).put("height", height).put("is_silhouette", false)));
            }
        }
        return json;
    }

    private static int size(Pattern pattern, String field) {
        Matcher matcher = pattern.matcher(field);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 50;
    }

    /** Posts on the user's timeline what a share dialog shares; its post id, or null with no user. */
    public static synchronized String post(JSONObject post) {
        if (user == null) {
            return null;
        }
        String id = user.id + "_" + (++counter);
        try {
            posts.add(new JSONObject(post.toString()).put("id", id).put("from", user.id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /**
     * Sends a game request to the given ids, or else to the friends the filter names (APP_USERS,
     * APP_NON_USERS, or null for all); the request with its id and recipients ("to"), or null when
     * there is no user or nobody to send it to.
     */
    public static synchronized JSONObject request(String title, String message, String data, String filters, String to) {
        if (user == null) {
            return null;
        }
        JSONArray recipients = new JSONArray();
        if (to != null && !to.isEmpty()) {
            for (String id : to.split(",")) {
                recipients.put(id.trim());
            }
        } else {
            for (Person friend : friends) {
                if (filters == null || friend.appUser == filters.equals("APP_USERS")) {
                    recipients.put(friend.id);
                }
            }
        }
        if (recipients.length() == 0) {
            return null;
        }
        try {
            JSONObject request = new JSONObject().put("id", String.valueOf(100000000L + (++counter)))
                    .put("from", user.id).put("to", recipients).put("title", title).put("message", message)
                    .put("data", data).put("filters", filters);
            requests.add(request);
            return request;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps an app event that the app logged. */
    public static synchronized void logEvent(String name, Bundle parameters) {
        try {
            events.add(new JSONObject().put("app_id", FacebookSdk.getApplicationId()).put("name", name)
                    .put("params", json(parameters)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a purchase that the app logged. */
    public static synchronized void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        try {
            purchases.add(new JSONObject().put("app_id", FacebookSdk.getApplicationId())
                    .put("amount", amount.toPlainString()).put("currency", currency.getCurrencyCode())
                    .put("params", json(parameters)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                json.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return json;
    }
}
