/*
 * Stand-in for the game's account server (passport.game-service.example and its test server
 * test-passport.game-service.example, /api/v1/...): device accounts by client uuid, accounts bound
 * to a social account (bind type 10, Facebook) by that account's id, session keys, creation times.
 * Each host keeps its own accounts in memory. Replies are {"code":0,"data":{...}} or
 * {"code":n,"msg":"..."}.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountServer {

    static final int BAD_REQUEST = 20010;
    static final int UNKNOWN_SESSION = 20012;
    static final int BOUND_ELSEWHERE = 20013;
    static final int SOCIAL_NOT_BOUND = 20014;
    static final int UNSUPPORTED_TYPE = 20015;
    static final int NOT_BOUND = 20016;
    static final int ALREADY_BOUND = 20018;
    static final int SOCIAL_MISMATCH = 20019;

    private static final AtomicLong NEXT_ID = new AtomicLong(100001);

    private static final class Account {
        final String fpid = String.valueOf(NEXT_ID.getAndIncrement());
        final long createTimeMs = System.currentTimeMillis();
        String clientUuid;
        final Map<String, JSONObject> binds = new LinkedHashMap<>();
    }

    private final Map<String, Account> byClient = new HashMap<>();
    private final Map<String, Account> bySocial = new HashMap<>();
    private final Map<String, Account> bySession = new HashMap<>();

    /** Called from StandinServers.start(). */
    public static void register() {
        StandinServers.route("passport.game-service.example", "/api/v1/", new AccountServer()::handle);
        StandinServers.route("test-passport.game-service.example", "/api/v1/", new AccountServer()::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        String reply;
        try {
            JSONObject request = new JSONObject(StandinServers.body(exchange));
            synchronized (this) {
                reply = answer(path, request).toString();
            }
        } catch (JSONException e) {
            reply = error(BAD_REQUEST, "bad request: " + e.getMessage()).toString();
        }
        StandinServers.respond(exchange, "POST".equals(exchange.getRequestMethod()) ? 200 : 405, reply);
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/login": {
                String clientUuid = required(request, "clientUuid");
                Account account = byClient.get(clientUuid);
                boolean isNew = account == null;
                if (isNew) {
                    account = newAccount(clientUuid);
                }
                return success(account, isNew);
            }
            case "/new_account":
                return success(newAccount(required(request, "clientUuid")), true);
            case "/social_login": {
                String key = socialKey(request);
                if (key == null) {
                    return error(UNSUPPORTED_TYPE, "unsupported bind type");
                }
                Account account = bySocial.get(key);
                if (account != null) {
                    return success(account, false);
                }
                account = newAccount(required(request, "clientUuid"));
                bind(account, request, key);
                return success(account, true);
            }
            case "/switch": {
                String key = socialKey(request);
                if (key == null) {
                    return error(UNSUPPORTED_TYPE, "unsupported bind type");
                }
                Account account = bySocial.get(key);
                return account == null ? error(SOCIAL_NOT_BOUND, "social account is not bound to any account")
                        : success(account, false);
            }
            case "/bind": {
                Account account = bySession.get(required(request, "sessionKey"));
                String key = socialKey(request);
                if (account == null) {
                    return error(UNKNOWN_SESSION, "unknown session");
                } else if (key == null) {
                    return error(UNSUPPORTED_TYPE, "unsupported bind type");
                } else if (bySocial.containsKey(key)) {
                    return error(BOUND_ELSEWHERE, "social account is already bound to an account");
                } else if (account.binds.containsKey(request.getString("bindType"))) {
                    return error(ALREADY_BOUND, "account is already bound to another social account");
                }
                bind(account, request, key);
                return success(account, false);
            }
            case "/unbind": {
                Account account = bySession.get(required(request, "sessionKey"));
                String key = socialKey(request);
                if (account == null) {
                    return error(UNKNOWN_SESSION, "unknown session");
                } else if (key == null) {
                    return error(UNSUPPORTED_TYPE, "unsupported bind type");
                }
                JSONObject bound = account.binds.get(request.getString("bindType"));
                if (bound == null) {
                    return error(NOT_BOUND, "account is not bound");
                } else if (bySocial.get(key) != account) {
                    return error(SOCIAL_MISMATCH, "social account does not match the bound one");
                }
                account.binds.remove(request.getString("bindType"));
                bySocial.remove(key);
                return success(account, false);
            }
            default:
                return error(BAD_REQUEST, "unknown endpoint " + path);
        }
    }

    private Account newAccount(String clientUuid) {
        Account account = new Account();
        account.clientUuid = clientUuid;
        byClient.put(clientUuid, account);
        return account;
    }

    /** The key of the social account a request names: "bindType:id", or null for a type other than 10. */
    private static String socialKey(JSONObject request) throws JSONException {
        String bindType = required(request, "bindType");
        required(request, "accessToken");
        String id = request.getJSONObject("bindInfo").getString("id");
        return "10".equals(bindType) && !id.isEmpty() ? bindType + ":" + id : null;
    }

    private void bind(Account account, JSONObject request, String key) throws JSONException {
        account.binds.put(request.getString("bindType"), request.getJSONObject("bindInfo"));
        bySocial.put(key, account);
    }

    private static String required(JSONObject request, String name) throws JSONException {
        String value = request.getString(name);
        if (value.isEmpty()) {
            throw new JSONException(name + " is empty");
        }
        return value;
    }

    /** The account with a new session key. */
    private JSONObject success(Account account, boolean isNew) throws JSONException {
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        bySession.put(sessionKey, account);
        JSONArray bindInfos = new JSONArray();
        for (Map.Entry<String, JSONObject> bind : account.binds.entrySet()) {
            bindInfos.put(new JSONObject().put("bindType", Integer.parseInt(bind.getKey())).put("bindInfo", bind.getValue()));
        }
        JSONObject data = new JSONObject()
                .put("fpid", account.fpid)
                .put("sessionKey", sessionKey)
                .put("createTimeMs", account.createTimeMs)
                .put("clientUuid", account.clientUuid)
                .put("isNew", isNew)
                .put("bindInfos", bindInfos);
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
