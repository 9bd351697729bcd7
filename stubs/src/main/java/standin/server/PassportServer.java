/*
 * Stand-in for the Obterex passport server (a game's server: passport.gamevendor.example
 * /client_api.php): the account calls of com.obterex.sdk.account, answered from the accounts it
 * holds in memory. Requests are form posts signed "FP <gameId>:<hex HMAC-SHA256 of k=v&k=v>" in
 * the Authorization header, keyed by the game key of the games the config server holds; answers
 * are {status:1, data} or {status:0, error:<passport error code>}.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PassportServer {

    static final int WRONG_SIGNATURE = 1101;
    static final int WRONG_GAME_ID = 1103;
    static final int WRONG_EMAIL = 1104;
    static final int WRONG_PASSWORD = 1105;
    static final int WRONG_GUID = 1106;
    static final int EMAIL_EXISTED = 1107;
    static final int ACCOUNT_BOUND = 1109;
    static final int EMAIL_NOT_FOUND = 1110;
    static final int PASSWORD_LENGTH = 1112;
    static final int PASSWORD_NOT_CHANGED = 1116;
    static final int ACCOUNT_NOT_FOUND = 1118;
    static final int WRONG_PLATFORM_ID = 1123;
    static final int SESSION_NOT_FOUND = 1128;
    static final int BAD_PLATFORM_TOKEN = 1131;
    static final int PLATFORM_INFO_NOT_FOUND = 1135;
    static final int UNSPECIFIC = 9999;

    private static final Pattern SIGNATURE = Pattern.compile("FP ([^:]+):([0-9a-f]{64})");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000;
        String email;
        String password;
        final Set<String> platformIds = new LinkedHashSet<>();

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    private static final AtomicLong nextFpid = new AtomicLong(100001);
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> fpidByGuid = new ConcurrentHashMap<>();
    private static final Map<String, String> fpidByEmail = new ConcurrentHashMap<>();
    private static final Map<String, String> fpidByPlatformId = new ConcurrentHashMap<>();
    private static final Map<String, String> fpidBySessionKey = new ConcurrentHashMap<>();

    private PassportServer() {
    }

    public static void register() {
        StandinServers.route("passport.gamevendor.example", "/client_api.php", PassportServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandinServers.form(StandinServers.body(exchange));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject answer = new JSONObject();
        try {
            try {
                checkSignature(auth, form);
                answer.put("status", 1);
                answer.put("data", answer(form));
            } catch (Refused refused) {
                answer = new JSONObject().put("status", 0).put("error", refused.code);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        StandinServers.respond(exchange, 200, answer.toString());
    }

    private static synchronized JSONObject answer(Map<String, String> form) throws Refused, JSONException {
        String method = String.valueOf(form.get("method"));
        switch (method) {
            case "express_login": {
                String guid = form.get("guid");
                if (empty(guid)) {
                    throw new Refused(WRONG_GUID);
                }
                String fpid = fpidByGuid.get(guid);
                Account account = fpid == null ? newAccount() : accounts.get(fpid);
                fpidByGuid.put(guid, account.fpid);
                return login(account);
            }
            case "email_login": {
                Account account = byEmail(form.get("email"));
                if (!account.password.equals(form.get("password"))) {
                    throw new Refused(WRONG_PASSWORD);
                }
                return login(account);
            }
            case "signup": {
                String email = form.get("email");
                String password = form.get("password");
                if (empty(email) || !EMAIL.matcher(email).matches()) {
                    throw new Refused(WRONG_EMAIL);
                }
                if (password == null || password.length() < 6) {
                    throw new Refused(PASSWORD_LENGTH);
                }
                if (fpidByEmail.containsKey(email)) {
                    throw new Refused(EMAIL_EXISTED);
                }
                Account account;
                if (form.containsKey("fpid")) {
                    account = bySession(form);
                    if (account.email != null) {
                        throw new Refused(ACCOUNT_BOUND);
                    }
                } else {
                    account = newAccount();
                }
                account.email = email;
                account.password = password;
                fpidByEmail.put(email, account.fpid);
                return login(account);
            }
            case "social_login": {
                String platformId = form.get("platform_id");
                if (empty(platformId) || !platformId.matches("[^:]+:.+")) {
                    throw new Refused(WRONG_PLATFORM_ID);
                }
                if (empty(form.get("access_token"))) {
                    throw new Refused(BAD_PLATFORM_TOKEN);
                }
                String boundTo = fpidByPlatformId.get(platformId);
                Account account;
                if (form.containsKey("fpid")) {
                    account = bySession(form);
                    String platform = platformId.substring(0, platformId.indexOf(':') + 1);
                    for (String bound : account.platformIds) {
                        if (bound.startsWith(platform) && !bound.equals(platformId)) {
                            throw new Refused(ACCOUNT_BOUND);
                        }
                    }
                    if (boundTo != null && !boundTo.equals(account.fpid)) {
                        throw new Refused(ACCOUNT_BOUND);
                    }
                } else {
                    account = boundTo == null ? newAccount() : accounts.get(boundTo);
                }
                account.platformIds.add(platformId);
                fpidByPlatformId.put(platformId, account.fpid);
                return login(account);
            }
            case "unbind": {
                Account account = bySession(form);
                if (form.containsKey("platform_id")) {
                    if (!account.platformIds.remove(form.get("platform_id"))) {
                        throw new Refused(PLATFORM_INFO_NOT_FOUND);
                    }
                    fpidByPlatformId.remove(form.get("platform_id"));
                } else {
                    if (account.email == null || !account.email.equals(form.get("email"))) {
                        throw new Refused(EMAIL_NOT_FOUND);
                    }
                    fpidByEmail.remove(account.email);
                    account.email = null;
                    account.password = null;
                }
                return info(account);
            }
            case "reset_password": {
                // The mail with the reset link is not sent from this machine.
                return new JSONObject().put("fpid", byEmail(form.get("email")).fpid);
            }
            case "change_password": {
                Account account = byFpid(form.get("fpid"));
                String newPassword = form.get("new_password");
                if (account.password == null) {
                    throw new Refused(EMAIL_NOT_FOUND);
                }
                if (!account.password.equals(form.get("old_password"))) {
                    throw new Refused(WRONG_PASSWORD);
                }
                if (newPassword == null || newPassword.length() < 6) {
                    throw new Refused(PASSWORD_LENGTH);
                }
                if (newPassword.equals(account.password)) {
                    throw new Refused(PASSWORD_NOT_CHANGED);
                }
                account.password = newPassword;
                return new JSONObject().put("fpid", account.fpid);
            }
            case "get_account_info":
                return info(byFpid(form.get("fpid")));
            case "check_session": {
                Account account = bySession(form);
                JSONObject data = info(account);
                data.put("session_key", form.get("session_key"));
                data.put("created_ts", account.createdTs);
                return data;
            }
            case "retrieve_signin_methods":
                return new JSONObject().put("signin_methods",
                        new JSONArray().put("express").put("email").put("facebook").put("vk").put("wechat")
                                .put("googleplus").put("naver").put("google"));
            case "social_to_fpid": {
                // The fpids of the accounts bound to the given social ids ("fb-business" ids are "fb:<id>").
                String platform = String.valueOf(form.get("social_type")).split("-")[0];
                JSONObject fpids = new JSONObject();
                for (String socialId : String.valueOf(form.get("social_ids")).split(",")) {
                    String fpid = fpidByPlatformId.get(platform + ":" + socialId);
                    if (fpid != null) {
                        fpids.put(socialId, fpid);
                    }
                }
                return new JSONObject().put("social_ids", fpids);
            }
            default:
                throw new Refused(UNSPECIFIC);
        }
    }

    private static void checkSignature(String auth, Map<String, String> form) throws Refused {
        Matcher signature = SIGNATURE.matcher(auth == null ? "" : auth);
        if (!signature.matches()) {
            throw new Refused(WRONG_SIGNATURE);
        }
        ObterexConfigServer.Game game = ObterexConfigServer.GAMES.get(signature.group(1));
        if (game == null) {
            throw new Refused(WRONG_GAME_ID);
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> kv : form.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(kv.getKey()).append('=').append(kv.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(game.key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().equals(signature.group(2))) {
                throw new Refused(WRONG_SIGNATURE);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static Account newAccount() {
        Account account = new Account(String.valueOf(nextFpid.getAndIncrement()));
        accounts.put(account.fpid, account);
        return account;
    }

    private static Account byFpid(String fpid) throws Refused {
        Account account = fpid == null ? null : accounts.get(fpid);
        if (account == null) {
            throw new Refused(ACCOUNT_NOT_FOUND);
        }
        return account;
    }

    private static Account byEmail(String email) throws Refused {
        String fpid = email == null ? null : fpidByEmail.get(email);
        if (fpid == null) {
            throw new Refused(EMAIL_NOT_FOUND);
        }
        return accounts.get(fpid);
    }

    /** The account whose session key was sent; its fpid must match where one was sent too. */
    private static Account bySession(Map<String, String> form) throws Refused {
        String key = form.get("session_key");
        String fpid = key == null ? null : fpidBySessionKey.get(key);
        if (fpid == null || (form.containsKey("fpid") && !fpid.equals(form.get("fpid")))) {
            throw new Refused(SESSION_NOT_FOUND);
        }
        return accounts.get(fpid);
    }

    private static JSONObject info(Account account) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("fpid", account.fpid);
        if (account.email != null) {
            data.put("email", account.email);
        }
        data.put("platform_ids", new JSONArray(account.platformIds));
        return data;
    }

    private static JSONObject login(Account account) throws JSONException {
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        fpidBySessionKey.put(sessionKey, account.fpid);
        JSONObject data = info(account);
        data.put("session_key", sessionKey);
        data.put("created_ts", account.createdTs);
        return data;
    }
}
