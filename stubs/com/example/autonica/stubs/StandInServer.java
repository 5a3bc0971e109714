/*
 * Stand-in for the app's server (BuildConfig.SERVER_URL, its PHP endpoints), which cannot be had.
 * Written from the app's callers: resources/SyncManager.kt (manifest.php, resource.php),
 * registration/DeviceStatusClient.kt (device_status, device_create, device_mac_update, dealer_register),
 * ui/elements/RegisterDevice.kt (device_register), ui/elements/*EmailCode*.kt (email_code_request,
 * email_code_verify). It serves a content folder and keeps devices, e-mail codes and verification
 * tokens in memory (and in stateDir/state.json when a state folder is given). No mail is sent: each
 * code is printed to stdout and kept for lastCodeFor(email). Binds 127.0.0.1 only. JDK only.
 *
 * In tests: server = new StandInServer(folder); url = server.start(0); ... server.stop();
 * Alone:    java -cp target/stand-in com.example.autonica.stubs.StandInServer <content-folder> <port> [state-folder]
 */
package com.example.autonica.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StandInServer implements AutoCloseable {
    static final int CODE_ATTEMPTS = 5;               // the app has texts for 4..1 attempts left
    static final long CODE_LIFETIME_MS = 10 * 60_000L;
    static final long TOKEN_LIFETIME_MS = 30 * 60_000L;
    private static final Pattern UID = Pattern.compile("^[0-9A-F]{48}$");
    private static final Pattern MAC = Pattern.compile("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$");
    private static final Pattern CODE = Pattern.compile("^[0-9]{4}$"); // the app sends exactly 4 digits
    private static final Pattern EMAIL = Pattern.compile(
        "^[A-Za-z0-9+._%\\-]{1,256}@[A-Za-z0-9][A-Za-z0-9\\-]{0,64}(\\.[A-Za-z0-9][A-Za-z0-9\\-]{0,25})+$");

    private final Path root;
    private final Path stateFile;
    private final SecureRandom random = new SecureRandom();
    // uid -> {mac, device_type, dealer_company, dealer_contact_name, dealer_phone, dealer_email,
    //         dealer_contact_info, owner_email}
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> registeredMacs = new LinkedHashMap<>(); // mac -> {registered}
    private final Map<String, Map<String, Object>> codes = new LinkedHashMap<>();   // email -> {code, expires, attempts}
    private final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();  // token -> {email, expires}
    private final Map<String, byte[]> servedInstead = new LinkedHashMap<>();    // content path -> bytes resource.php sends
    private long clockOffsetMs;
    private HttpServer server;

    public StandInServer(Path contentDir) throws IOException {
        this(contentDir, null);
    }

    /** stateDir may be null (state in memory only); otherwise state.json there is loaded and rewritten. */
    public StandInServer(Path contentDir, Path stateDir) throws IOException {
        root = contentDir.toRealPath();
        if (!Files.isDirectory(root)) throw new IOException("not a folder: " + contentDir);
        stateFile = stateDir == null ? null : Files.createDirectories(stateDir).resolve("state.json");
        if (stateFile != null && Files.exists(stateFile)) load();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL, e.g. http://127.0.0.1:PORT/ */
    public synchronized String start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops listening: calls fail with a connection error until start() is called again. */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    @Override public void close() { stop(); }

    // ---- for tests ----

    /** The last code made for this e-mail (still the one to type), or null. */
    public synchronized String lastCodeFor(String email) {
        Map<String, Object> entry = codes.get(emailKey(email));
        return entry == null ? null : (String) entry.get("code");
    }

    /** Adds or replaces a device as if it was created, with a device type (create never sets one). */
    public synchronized void putDevice(String uid, String mac, String deviceType) {
        Map<String, Object> device = newDevice(mac.trim().toUpperCase());
        device.put("device_type", deviceType);
        devices.put(uid.trim().toUpperCase(), device);
        save();
    }

    /** Sets the device's owner e-mail (null = no owner); no endpoint assigns owners. */
    public synchronized void setOwner(String uid, String email) {
        Map<String, Object> device = devices.get(uid.trim().toUpperCase());
        if (device == null) throw new IllegalArgumentException("no device " + uid);
        device.put("owner_email", email);
        save();
    }

    /** A copy of the stored device (keys as in the comment on devices), or null. */
    public synchronized Map<String, Object> device(String uid) {
        Map<String, Object> device = devices.get(uid.trim().toUpperCase());
        return device == null ? null : new LinkedHashMap<>(device);
    }

    /**
     * resource.php sends these bytes for the content path (e.g. "page/index.xml") while the manifest keeps
     * the file's own size and SHA-256, as a broken transfer would; null sends the file again.
     */
    public synchronized void serveInstead(String path, byte[] bytes) {
        if (bytes == null) servedInstead.remove(path); else servedInstead.put(path, bytes.clone());
    }

    /** Moves the stand-in's clock forward, so codes and tokens can expire in a test. */
    public synchronized void advanceClock(long seconds) {
        clockOffsetMs += seconds * 1000L;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = exchange.getRequestMethod();
            if (name.equals("manifest.php") || name.equals("resource.php")) {
                if (!method.equals("GET")) { sendJson(exchange, 405, Map.of("error", "method_not_allowed")); return; }
                if (name.equals("manifest.php")) manifest(exchange); else resource(exchange);
                return;
            }
            boolean known = List.of("device_status.php", "device_create.php", "device_mac_update.php",
                "dealer_register.php", "device_register.php", "email_code_request.php", "email_code_verify.php").contains(name);
            if (!known) { sendJson(exchange, 404, Map.of("error", "not_found")); return; }
            String okKey = name.startsWith("device_") && !name.equals("device_register.php") ? "success" : "ok";
            if (!method.equals("POST")) { sendJson(exchange, 405, reply(okKey, "method_not_allowed")); return; }
            Map<String, Object> body;
            try (InputStream in = exchange.getRequestBody()) {
                Object parsed = new Json(new String(in.readNBytes(1 << 16), StandardCharsets.UTF_8)).parse();
                if (!(parsed instanceof Map)) throw new IllegalArgumentException("not an object");
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) parsed;
                body = map;
            } catch (RuntimeException e) {
                sendJson(exchange, 400, reply(okKey, "invalid_json"));
                return;
            }
            Object[] result;
            synchronized (this) {
                switch (name) {
                    case "device_status.php": result = deviceStatus(body); break;
                    case "device_create.php": result = deviceCreate(body); break;
                    case "device_mac_update.php": result = deviceMacUpdate(body); break;
                    case "dealer_register.php": result = dealerRegister(body); break;
                    case "device_register.php": result = deviceRegister(body); break;
                    case "email_code_request.php": result = emailCodeRequest(body); break;
                    default: result = emailCodeVerify(body); break;
                }
                save();
            }
            @SuppressWarnings("unchecked") Map<String, Object> json = (Map<String, Object>) result[1];
            sendJson(exchange, (Integer) result[0], json);
        } catch (Exception e) {
            e.printStackTrace();
            try { sendJson(exchange, 500, Map.of("error", "server_error")); } catch (Exception ignored) { }
        }
    }

    private void manifest(HttpExchange exchange) throws Exception {
        List<Object> files = new ArrayList<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
        }
        for (Path path : paths) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("path", root.relativize(path).toString().replace(path.getFileSystem().getSeparator(), "/"));
            file.put("modified", Files.getLastModifiedTime(path).toMillis() / 1000L);
            file.put("size", Files.size(path));
            file.put("sha256", sha256(path));
            files.add(file);
        }
        sendJson(exchange, 200, Map.of("files", files));
    }

    private void resource(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("path=")) path = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        if (path == null || path.isBlank()) { sendJson(exchange, 400, Map.of("error", "path_required")); return; }
        Path file;
        try {
            file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        } catch (java.nio.file.InvalidPathException e) {
            file = null;
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || !file.toRealPath().startsWith(root)) {
            sendJson(exchange, 404, Map.of("error", "not_found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        byte[] instead;
        synchronized (this) {
            instead = servedInstead.get(root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"));
        }
        if (instead != null) {
            exchange.sendResponseHeaders(200, instead.length == 0 ? -1 : instead.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(instead); }
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
    }

    // ---- endpoints: each returns {status code, json} and runs under the lock ----

    private Object[] deviceStatus(Map<String, Object> body) {
        String uid = upper(body, "uid");
        if (uid == null || !UID.matcher(uid).matches()) return out(400, reply("success", "invalid_uid"));
        Map<String, Object> device = devices.get(uid);
        Map<String, Object> json = reply("success", null);
        json.put("device_found", device != null);
        json.put("uid", uid);
        json.put("mac", device == null ? null : device.get("mac"));
        json.put("device_type", device == null ? null : device.get("device_type"));
        Map<String, Object> dealer = new LinkedHashMap<>();
        boolean dealerAssigned = device != null && device.get("dealer_email") != null;
        dealer.put("assigned", dealerAssigned);
        for (String key : List.of("company", "contact_name", "phone", "email", "contact_info")) {
            dealer.put(key, dealerAssigned ? device.get("dealer_" + key) : null);
        }
        json.put("dealer", dealer);
        Map<String, Object> owner = new LinkedHashMap<>();
        Object ownerEmail = device == null ? null : device.get("owner_email");
        owner.put("assigned", ownerEmail != null);
        owner.put("email", ownerEmail);
        json.put("owner", owner);
        return out(200, json);
    }

    private Object[] deviceCreate(Map<String, Object> body) {
        String uid = upper(body, "uid");
        String mac = upper(body, "mac");
        if (uid == null || !UID.matcher(uid).matches()) return out(400, reply("success", "invalid_uid"));
        if (mac == null || !MAC.matcher(mac).matches()) return out(400, reply("success", "invalid_mac"));
        Map<String, Object> json = reply("success", null);
        if (devices.containsKey(uid)) {
            json.put("status", "uid_exists");
            json.put("mac", devices.get(uid).get("mac"));
            return out(200, json);
        }
        if (deviceWithMac(mac) != null) return out(409, reply("success", "mac_conflict"));
        devices.put(uid, newDevice(mac));
        json.put("status", "created");
        json.put("mac", mac);
        return out(200, json);
    }

    private Object[] deviceMacUpdate(Map<String, Object> body) {
        String uid = upper(body, "uid");
        String mac = upper(body, "new_mac");
        if (uid == null || !UID.matcher(uid).matches()) return out(400, reply("success", "invalid_uid"));
        if (mac == null || !MAC.matcher(mac).matches()) return out(400, reply("success", "invalid_mac"));
        Map<String, Object> device = devices.get(uid);
        if (device == null) return out(404, reply("success", "device_not_found"));
        String holder = deviceWithMac(mac);
        if (holder != null && !holder.equals(uid)) return out(409, reply("success", "mac_conflict"));
        Map<String, Object> json = reply("success", null);
        json.put("status", mac.equals(device.get("mac")) ? "unchanged" : "updated");
        device.put("mac", mac);
        json.put("mac", mac);
        return out(200, json);
    }

    private Object[] dealerRegister(Map<String, Object> body) {
        String uid = upper(body, "uid");
        if (uid == null || !UID.matcher(uid).matches()) return out(400, reply("ok", "invalid_uid"));
        String company = text(body, "company");
        String contactName = text(body, "contact_name");
        if (company == null || contactName == null) return out(400, reply("ok", "dealer_details_required"));
        String token = text(body, "verification_token");
        Map<String, Object> issued = token == null ? null : tokens.get(token);
        if (issued == null) return out(401, reply("ok", "invalid_verification_token"));
        if (now() > ((Number) issued.get("expires")).longValue()) {
            tokens.remove(token);
            return out(401, reply("ok", "verification_expired"));
        }
        Map<String, Object> device = devices.get(uid);
        if (device == null) return out(404, reply("ok", "device_not_found"));
        if (device.get("dealer_email") != null) return out(409, reply("ok", "dealer_already_assigned"));
        Map<String, Object> dealer = new LinkedHashMap<>();
        dealer.put("company", company);
        dealer.put("contact_name", contactName);
        dealer.put("phone", text(body, "phone"));
        dealer.put("email", issued.get("email"));
        dealer.put("contact_info", text(body, "contact_info"));
        dealer.forEach((key, value) -> device.put("dealer_" + key, value));
        tokens.remove(token);
        Map<String, Object> json = reply("ok", null);
        json.put("status", "registered");
        json.put("dealer", dealer);
        return out(200, json);
    }

    private Object[] deviceRegister(Map<String, Object> body) {
        String mac = upper(body, "mac");
        if (mac == null || !MAC.matcher(mac).matches()) return out(400, reply("ok", "invalid_mac"));
        boolean exists = registeredMacs.containsKey(mac) || deviceWithMac(mac) != null;
        if (!exists) registeredMacs.put(mac, new LinkedHashMap<>(Map.of("registered", now())));
        Map<String, Object> json = reply("ok", null);
        json.put("status", exists ? "exists" : "created");
        json.put("mac", mac);
        return out(200, json);
    }

    private Object[] emailCodeRequest(Map<String, Object> body) {
        String email = text(body, "email");
        if (email == null || !EMAIL.matcher(email).matches()) return out(400, reply("ok", "invalid_email"));
        String code = String.format("%04d", random.nextInt(10_000));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("code", code);
        entry.put("expires", now() + CODE_LIFETIME_MS);
        entry.put("attempts", 0L);
        codes.put(emailKey(email), entry);
        System.out.println("StandInServer: e-mail code for " + email + ": " + code);
        Map<String, Object> json = reply("ok", null);
        json.put("expires_in", CODE_LIFETIME_MS / 1000);
        return out(200, json);
    }

    private Object[] emailCodeVerify(Map<String, Object> body) {
        String email = text(body, "email");
        String code = text(body, "code");
        if (email == null || !EMAIL.matcher(email).matches()) return out(400, reply("ok", "invalid_email"));
        if (code == null || !CODE.matcher(code).matches()) return out(400, reply("ok", "invalid_code_format"));
        Map<String, Object> entry = codes.get(emailKey(email));
        if (entry == null) return out(404, reply("ok", "code_not_found"));
        if (now() > ((Number) entry.get("expires")).longValue()) return out(410, reply("ok", "code_expired"));
        long attempts = ((Number) entry.get("attempts")).longValue();
        if (attempts >= CODE_ATTEMPTS) return out(429, reply("ok", "too_many_attempts"));
        if (!MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8),
                ((String) entry.get("code")).getBytes(StandardCharsets.UTF_8))) {
            entry.put("attempts", attempts + 1);
            Map<String, Object> json = reply("ok", "invalid_code");
            json.put("attempts_left", CODE_ATTEMPTS - attempts - 1);
            return out(401, json);
        }
        codes.remove(emailKey(email));
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = hex(bytes);
        Map<String, Object> issued = new LinkedHashMap<>();
        issued.put("email", email);
        issued.put("expires", now() + TOKEN_LIFETIME_MS);
        tokens.put(token, issued);
        Map<String, Object> json = reply("ok", null);
        json.put("verification_token", token);
        json.put("expires_in", TOKEN_LIFETIME_MS / 1000);
        return out(200, json);
    }

    // ---- helpers ----

    private static Object[] out(int status, Map<String, Object> json) { return new Object[] {status, json}; }

    /** {okKey: true} when error is null, otherwise {okKey: false, "error": error}. */
    private static Map<String, Object> reply(String okKey, String error) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put(okKey, error == null);
        if (error != null) json.put("error", error);
        return json;
    }

    private static Map<String, Object> newDevice(String mac) {
        Map<String, Object> device = new LinkedHashMap<>();
        for (String key : List.of("mac", "device_type", "dealer_company", "dealer_contact_name", "dealer_phone",
                "dealer_email", "dealer_contact_info", "owner_email")) device.put(key, null);
        device.put("mac", mac);
        return device;
    }

    private String deviceWithMac(String mac) {
        for (Map.Entry<String, Map<String, Object>> e : devices.entrySet()) {
            if (mac.equals(e.getValue().get("mac"))) return e.getKey();
        }
        return null;
    }

    /** The trimmed string value, or null when missing, JSON null or blank. */
    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (value == null) return null;
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static String upper(Map<String, Object> body, String key) {
        String s = text(body, key);
        return s == null ? null : s.toUpperCase();
    }

    private static String emailKey(String email) { return email == null ? "" : email.trim().toLowerCase(); }

    private long now() { return System.currentTimeMillis() + clockOffsetMs; }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) >= 0; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    private static void sendJson(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private void save() {
        if (stateFile == null) return;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("devices", devices);
        state.put("registered_macs", registeredMacs);
        state.put("codes", codes);
        state.put("tokens", tokens);
        try {
            Path temp = stateFile.resolveSibling("state.json.tmp");
            Files.writeString(temp, Json.write(state));
            Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        Map<String, Object> state = (Map<String, Object>) new Json(Files.readString(stateFile)).parse();
        for (Object[] pair : new Object[][] {{"devices", devices}, {"registered_macs", registeredMacs},
                {"codes", codes}, {"tokens", tokens}}) {
            Object part = state.get((String) pair[0]);
            if (part != null) ((Map<String, Object>) pair[1]).putAll((Map<String, Object>) part);
        }
    }

    /** Minimal JSON: parses objects, arrays, strings, numbers (Long or Double), booleans, null; writes the same. */
    static final class Json {
        private final String s;
        private int i;

        Json(String text) { s = text; }

        Object parse() {
            Object value = value();
            space();
            if (i != s.length()) throw error();
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) return map;
                do {
                    space();
                    if (i >= s.length() || s.charAt(i) != '"') throw error();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (peek(']')) return list;
                do { list.add(value()); space(); } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw error();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw error();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error();
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!peek(c)) throw error(); }

        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                sb.append(value);
            } else if (value instanceof Map) {
                sb.append('{');
                String comma = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(comma);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    comma = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String comma = "";
                for (Object item : (List<?>) value) { sb.append(comma); write(item, sb); comma = ","; }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <content-folder> [port] [state-folder]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer stand = new StandInServer(Paths.get(args[0]), args.length > 2 ? Paths.get(args[2]) : null);
        String url = stand.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stand::stop));
        System.out.println("StandInServer: " + url + " serving " + stand.root);
    }
}
