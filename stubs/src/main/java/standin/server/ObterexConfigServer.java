/*
 * Stand-in for the Obterex config server (config*.gamevendor.example/api/config), a game's
 * server: not the real service. It holds the games it knows (game id, game key, config set),
 * checks the "FP <gameId>:<md5>" signature of each request and answers with the game's config
 * set, encrypted with the game key for config versions 3.0 and 4.0. The config points the
 * passport and log servers at the other stand-ins.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObterexConfigServer {

    /** A game the server knows: its key and the config set it serves. */
    static final class Game {
        final String key;
        final JSONObject config;

        Game(String key, JSONObject config) {
            this.key = key;
            this.config = config;
        }
    }

    static final Map<String, Game> GAMES = new ConcurrentHashMap<>();

    /** The host name of each config request, in order. */
    private static final List<String> HOSTS = new CopyOnWriteArrayList<>();

    static {
        addGame("g1", "g1-secret-key", "g1.global.sandbox", "g1-bi-key", "g1-rum", "g1-rum-key");
    }

    private ObterexConfigServer() {
    }

    static void register() {
        for (String host : new String[]{"config", "config-sandbox", "config-dev", "config-test", "config-production", "config-backup"}) {
            StandinServers.route(host + ".gamevendor.example", "/api/config", ObterexConfigServer::config);
        }
        ObterexLogServer.register();
    }

    /** Adds a game whose config lists the modules of the Obterex part, as a game's server would hold it. */
    public static void addGame(String gameId, String gameKey, String biTag, String biKey, String rumTag, String rumKey) {
        JSONObject config = new JSONObject();
        try {
            config.put("modules", new JSONArray().put("bi").put("rum").put("account").put("social").put("marketing").put("helpshift").put("payment"));
            config.put("rum", new JSONObject().put("rum_app_id", gameId).put("rum_app_tag", rumTag).put("rum_app_key", rumKey)
                    .put("rum_version", "1.0").put("log_server_url", "https://rum.gamevendor.example/rum/collect"));
            config.put("bi", new JSONObject().put("bi_app_tag", biTag).put("bi_app_key", biKey).put("data_version", "2.0")
                    .put("log_server_url", "https://log.gamevendor.example/bi/collect").put("offline_timeout", 2).put("cache_threshold", 1));
            config.put("account", new JSONObject().put("passport_client_api_endpoint", "https://passport.gamevendor.example")
                    .put("enable_welcome_msg", true).put("enable_bind_account", true).put("enable_switch_account", true)
                    .put("enable_change_password", true).put("enable_logout", true).put("show_email", true).put("show_guest", true));
            config.put("social", new JSONObject().put("adapters", new JSONArray().put("facebook").put("google"))
                    .put("facebook", new JSONObject().put("app_id", gameId + "-fb-app"))
                    .put("google", new JSONObject().put("client_id", gameId + "-client.apps.googleusercontent.com")));
            config.put("marketing", new JSONObject().put("adapters", new JSONArray().put("adjust"))
                    .put("adjust", new JSONObject().put("app_token", "g1adjusttokn").put("first_launch_event_token", "fl0001")
                            .put("new_user_event_token", "nu0001")));
            config.put("payment", new JSONObject().put("googleiab", new JSONObject().put("products", new JSONArray().put("gem_1").put("gem_2"))));
            config.put("helpshift", new JSONObject().put("helpshift_app_id", gameId + "_platform").put("helpshift_app_key", gameId + "-hs-key")
                    .put("helpshift_domain", gameId + ".helpshift.example").put("helpshift_prefix", ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GAMES.put(gameId, new Game(gameKey, config));
        ObterexLogServer.APP_KEYS.put(biTag, biKey);
        ObterexLogServer.APP_KEYS.put(rumTag, rumKey);
    }

    /** The game's config set as the server holds it; a change to it is served from then on. */
    public static JSONObject gameConfig(String gameId) {
        return GAMES.get(gameId).config;
    }

    /** The game's config set encrypted with its key: what a game ships as its pre-config. */
    public static String preConfig(String gameId) throws Exception {
        Game game = GAMES.get(gameId);
        return encrypt(game.config.toString(), game.key);
    }

    /** The host names the config requests were sent to, in order. */
    public static List<String> hostsAsked() {
        return new ArrayList<>(HOSTS);
    }

    private static void config(HttpExchange exchange) throws java.io.IOException {
        HOSTS.add(String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", ""));
        Map<String, String> form = StandinServers.form(StandinServers.body(exchange));
        String gameId = form.get("game_id");
        Game game = gameId == null ? null : GAMES.get(gameId);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            if (game == null) {
                StandinServers.respond(exchange, 200, "{\"status\":0,\"error\":1103}");
                return;
            }
            StringBuilder signed = new StringBuilder();
            for (String value : new TreeMap<>(form).values()) {
                signed.append(value).append('#');
            }
            signed.append(game.key);
            if (!("FP " + gameId + ":" + md5(signed.toString())).equals(auth)) {
                StandinServers.respond(exchange, 200, "{\"status\":0,\"error\":1101}");
                return;
            }
            String version = form.get("version");
            JSONObject answer = new JSONObject().put("status", 1).put("ts", System.currentTimeMillis());
            if ("3.0".equals(version) || "4.0".equals(version)) {
                answer.put("config_set", encrypt(game.config.toString(), game.key));
            } else {
                answer.put("config_set", game.config);
            }
            StandinServers.respond(exchange, 200, answer.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding cipher text, keyed by MD5(game key). */
    static String encrypt(String text, String gameKey) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] key = MessageDigest.getInstance("MD5").digest(gameKey.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
