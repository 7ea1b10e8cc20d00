// Stand-in for the app's servers (mobile service, ODM and pulse hosts) and for the two AWS services the app's
// AWS SDK calls (SNS and Cognito Identity), which can't be had here.
// It follows the backend contract: replies come from the data files in stubs/backend/data/ and from what was sent.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * A small HTTP server on loopback that answers the app's backend calls under {@code /<env>/...}
 * and keeps every request it gets, so tests can read them back.
 */
public final class BackendStandIn {
    public static final int DEFAULT_PORT = 8089;
    /** Subject CN of the proxy CA certificate the stand-in makes at start. */
    public static final String PROXY_CA_CN = "Stand-in Proxy CA";

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<ReceivedRequest> RECEIVED = new CopyOnWriteArrayList<>();
    /** Issued device id -> member id. */
    private static final Map<String, Integer> DEVICES = new ConcurrentHashMap<>();
    /** SNS platform endpoints made by CreatePlatformEndpoint: endpoint ARN -> its attributes (Token, Enabled, CustomUserData). */
    private static final Map<String, Map<String, String>> SNS_ENDPOINTS = new ConcurrentHashMap<>();
    /** Cognito identity ids issued by GetId. */
    private static final Set<String> COGNITO_IDENTITIES = ConcurrentHashMap.newKeySet();
    /** Path prefix -> {status, replies left to fail}; guarded by itself. */
    private static final Map<String, int[]> FAILURES = new LinkedHashMap<>();

    private static final List<Route> ROUTES = List.of(
            post("devices/activate", BackendStandIn::activate),
            post("events/log", c -> emptyJsonReply(c.object())),
            post("devices/upgrade", c -> emptyJsonReply(c.object())),
            post("devices/featurePermissions", BackendStandIn::featurePermissions),
            post("vpn/connectionConfig", BackendStandIn::vpnConnectionConfig),
            get("certs/proxy-ca.crt", c -> new Reply(200, "application/x-x509-ca-cert", proxyCaCertificate())),
            post("hibernation/config", c -> dataReply(c, "hibernation-config.json")),
            new Route("pages/forgot-password", false, List.of("GET", "POST"), false, BackendStandIn::forgotPassword),
            get("pages/login", BackendStandIn::loginPage),
            get("pages/sign-up", BackendStandIn::signUpPage),
            get("pages/recent-activity", BackendStandIn::recentActivityPage),
            post("accessibility/config", c -> dataReply(c, "accessibility-config.json")),
            post("meter/config", c -> dataReply(c, "meter-config.json")),
            new Route("meter/report/", true, List.of("POST"), true, c -> emptyJsonReply(c.json)),
            get("androidConfigs", c -> Reply.json(readData("pulse-config.json"))),
            new Route("pulses/add/", true, List.of("POST"), true, c -> new Reply(200, null, new byte[0])),
            new Route("sns/", false, List.of("POST"), false, BackendStandIn::sns),
            post("cognito-identity/", BackendStandIn::cognitoIdentity));

    private static HttpServer server;
    private static ExecutorService executor;
    private static byte[] proxyCa;

    private BackendStandIn() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts on {@code port} (0: any free port) on loopback and returns the port; a no-op when already running there. */
    public static synchronized int start(int port) {
        if (server != null) {
            int running = server.getAddress().getPort();
            if (port == 0 || port == running) {
                return running;
            }
            throw new IllegalStateException("backend stand-in already runs on port " + running);
        }
        proxyCaCertificate();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            s.setExecutor(executor);
            s.createContext("/", BackendStandIn::handle);
            s.start();
            server = s;
            return s.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException("backend stand-in could not listen on port " + port, e);
        }
    }

    /** Stops the server and forgets pending {@link #failNext} failures; received requests and issued devices stay. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        synchronized (FAILURES) {
            FAILURES.clear();
        }
    }

    /** The port it listens on, or -1 when it is not running. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** All requests received so far, in arrival order (a snapshot). */
    public static List<ReceivedRequest> received() {
        return List.copyOf(RECEIVED);
    }

    /** Requests whose path (without the env segment) is {@code pathPrefix} or lies under it, e.g. "events/log" or "meter/report". */
    public static List<ReceivedRequest> received(String pathPrefix) {
        List<ReceivedRequest> result = new ArrayList<>();
        for (ReceivedRequest request : RECEIVED) {
            if (pathMatches(request.getPath(), pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }

    /**
     * Makes the next {@code count} requests whose path is {@code pathPrefix} or lies under it get {@code status}
     * (with a short text body) instead of their usual reply; count 0 cancels.
     */
    public static void failNext(String pathPrefix, int status, int count) {
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("not an HTTP status: " + status);
        }
        synchronized (FAILURES) {
            if (count <= 0) {
                FAILURES.remove(trimSlashes(pathPrefix));
            } else {
                FAILURES.put(trimSlashes(pathPrefix), new int[] {status, count});
            }
        }
    }

    /** Device ids issued by devices/activate so far -> member id. */
    public static Map<String, Integer> issuedDevices() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(DEVICES));
    }

    /** SNS platform endpoints made so far: endpoint ARN -> a copy of its attributes. */
    public static Map<String, Map<String, String>> snsEndpoints() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        SNS_ENDPOINTS.forEach((arn, attributes) -> copy.put(arn, new LinkedHashMap<>(attributes)));
        return copy;
    }

    /** The proxy CA certificate (self-signed, CA:true, CN=Stand-in Proxy CA), DER-encoded; made once per JVM. */
    public static synchronized byte[] proxyCaCertificate() {
        if (proxyCa == null) {
            try {
                proxyCa = makeProxyCa();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return proxyCa.clone();
    }

    /** Starts on 8089 or on args[0] and blocks. */
    public static void main(String[] args) throws InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(BackendStandIn::stop));
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/<env>/ (data from "
                + dataDir().toAbsolutePath().normalize() + "; requests at /_received)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- request handling

    private static void handle(HttpExchange exchange) {
        try {
            send(exchange, dispatch(exchange));
        } catch (IOException e) {
            // the client went away; nothing to tell it
        } finally {
            exchange.close();
        }
    }

    private static Reply dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (fullPath.equals("/_received")) {
            if (!method.equals("GET")) {
                return Reply.text(405, "use GET").header("Allow", "GET");
            }
            String prefix = queryParam(query, "path");
            return new Reply(200, "application/json; charset=utf-8",
                    PRETTY.toJson(prefix == null ? received() : received(prefix)).getBytes(StandardCharsets.UTF_8));
        }
        String[] parts = fullPath.substring(1).split("/", 2);
        if (parts.length < 2 || parts[0].isEmpty()) {
            return Reply.text(404, "no such path: " + fullPath);
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        String body = readBody(exchange.getRequestBody(), encoding);
        ReceivedRequest record = new ReceivedRequest(parts[0], method, parts[1], query,
                exchange.getRequestHeaders().getFirst("Content-Type"), encoding, body);
        RECEIVED.add(record);
        Reply reply;
        try {
            reply = route(exchange, record);
        } catch (IOException | RuntimeException e) { // e.g. a data file is missing or broken
            e.printStackTrace();
            reply = Reply.text(500, "stand-in error: " + e);
        }
        record.setStatus(reply.status);
        return reply;
    }

    private static Reply route(HttpExchange exchange, ReceivedRequest record) throws IOException {
        String path = record.getPath();
        Route route = null;
        for (Route candidate : ROUTES) {
            if (candidate.matches(path)) {
                route = candidate;
                break;
            }
        }
        if (route == null) {
            return Reply.text(404, "no such path: " + path);
        }
        if (!route.methods.contains(record.getMethod())) {
            return Reply.text(405, "use " + String.join(" or ", route.methods)).header("Allow", String.join(", ", route.methods));
        }
        Integer failure = takeFailure(path);
        if (failure != null) {
            return Reply.text(failure, "failure asked for by failNext");
        }
        if (record.getBody() == null) {
            return Reply.text(400, "the gzipped body could not be read");
        }
        JsonElement json = null;
        if (route.json) {
            json = parseStrictly(record.getBody());
            if (json == null) {
                return Reply.text(400, "malformed JSON");
            }
        }
        try {
            return route.handler.handle(new Call(exchange, record, json));
        } catch (BadRequest e) {
            return Reply.text(400, e.getMessage());
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean noBody = reply.body.length == 0 || exchange.getRequestMethod().equals("HEAD")
                || reply.status < 200 || reply.status == 204 || reply.status == 304;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            exchange.getResponseBody().write(reply.body);
        }
    }

    // ---------------------------------------------------------------- the calls

    private static Reply activate(Call call) throws IOException {
        JsonObject request = call.object();
        String username = string(request, "username");
        String password = string(request, "password");
        JsonObject member = null;
        for (JsonElement candidate : readDataArray("members.json")) {
            if (username != null && username.equalsIgnoreCase(string(candidate.getAsJsonObject(), "email"))) {
                member = candidate.getAsJsonObject();
                break;
            }
        }
        if (member == null || password == null || !password.equals(string(member, "password"))) {
            return Reply.text(401, "Unknown user or wrong password");
        }
        String deviceId = UUID.randomUUID().toString();
        int memberId = member.get("memberId").getAsInt();
        DEVICES.put(deviceId, memberId);

        JsonObject activation = readData("activation.json");
        byte[] secret = new byte[18];
        RANDOM.nextBytes(secret);
        JsonObject response = new JsonObject();
        response.add("vpnHostname", activation.get("vpnHostname"));
        response.addProperty("vpnUsername", deviceId);
        response.addProperty("vpnPassword", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        response.add("certRegex", readData("vpn-config.json").get("proxyCertRegex"));
        response.add("certScheduleInterval", activation.get("certScheduleInterval"));
        response.add("updateScheduleInterval", activation.get("updateScheduleInterval"));
        response.addProperty("memberId", memberId);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.add("response", response);
        return Reply.json(reply);
    }

    private static Reply featurePermissions(Call call) throws IOException {
        JsonObject member = memberById(integer(call.object(), "memberId"));
        if (member == null) {
            return Reply.text(404, "unknown member");
        }
        JsonObject reply = new JsonObject();
        reply.add("permissionList", member.get("permissions").deepCopy());
        readData("feature-permissions.json").entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        return Reply.json(reply);
    }

    private static Reply vpnConnectionConfig(Call call) throws IOException {
        call.object();
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            host = "localhost:" + port();
        }
        JsonObject reply = readData("vpn-config.json");
        reply.addProperty("proxyCertDownloadLink", "http://" + host + "/" + call.record.getEnv() + "/certs/proxy-ca.crt");
        return Reply.json(reply);
    }

    private static Reply dataReply(Call call, String dataFile) throws IOException {
        call.object();
        return Reply.json(readData(dataFile));
    }

    private static Reply emptyJsonReply(JsonElement ignored) {
        return Reply.json(new JsonObject());
    }

    // ---------------------------------------------------------------- AWS: SNS (Query protocol) and Cognito Identity (JSON 1.1)

    /**
     * The SNS actions the app makes: the form-encoded Action with its parameters in, an XML reply out. As SNS does,
     * CreatePlatformEndpoint for a token that already has an endpoint returns that endpoint when the custom user data
     * agrees and fails with InvalidParameter naming it otherwise; an unknown endpoint ARN gives NotFound.
     */
    private static Reply sns(Call call) {
        // No request signature is read or checked, so unsigned or wrongly signed calls succeed
        // here, while SNS refuses them with an authentication error.
        Map<String, String> params = formParams(call.record.getBody());
        String action = String.valueOf(params.get("Action"));
        Map<String, String> endpoint = SNS_ENDPOINTS.get(String.valueOf(params.get("EndpointArn")));
        switch (action) {
            case "CreatePlatformEndpoint":
                return createPlatformEndpoint(params);
            case "GetEndpointAttributes":
                if (endpoint == null) {
                    return snsError(404, "NotFound", "Endpoint does not exist");
                }
                StringBuilder entries = new StringBuilder();
                endpoint.forEach((key, value) -> entries.append("<entry><key>").append(html(key)).append("</key><value>")
                        .append(html(value)).append("</value></entry>"));
                return snsReply(action, "<Attributes>" + entries + "</Attributes>");
            case "SetEndpointAttributes":
                if (endpoint == null) {
                    return snsError(404, "NotFound", "Endpoint does not exist");
                }
                // Attribute names are stored as given. SNS accepts only its defined endpoint
                // attributes and rejects others with InvalidParameter.
                endpoint.putAll(awsMap(params, "Attributes"));
                return snsReply(action, null);
            default:
                // Every other action, for example Publish or DeleteEndpoint, gets InvalidAction
                // here, although SNS supports them.
                return snsError(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private static synchronized Reply createPlatformEndpoint(Map<String, String> params) {
        String application = params.get("PlatformApplicationArn");
        String token = params.get("Token");
        // Any ARN that contains ":app/" is accepted, and no platform application has to exist,
        // whereas SNS rejects an application that was never created.
        if (application == null || !application.contains(":app/") || token == null || token.isEmpty()) {
            return snsError(400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token");
        }
        String endpointPrefix = application.replace(":app/", ":endpoint/") + "/";
        Map<String, String> attributes = new LinkedHashMap<>(awsMap(params, "Attributes"));
        if (params.containsKey("CustomUserData")) {
            attributes.put("CustomUserData", params.get("CustomUserData"));
        }
        for (Map.Entry<String, Map<String, String>> existing : SNS_ENDPOINTS.entrySet()) {
            if (existing.getKey().startsWith(endpointPrefix) && token.equals(existing.getValue().get("Token"))) {
                Map<String, String> current = existing.getValue();
                boolean same = attributes.entrySet().stream().allMatch(a -> a.getValue().equals(current.get(a.getKey())));
                return same ? snsReply("CreatePlatformEndpoint", "<EndpointArn>" + html(existing.getKey()) + "</EndpointArn>")
                        : snsError(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + existing.getKey()
                        + " already exists with the same Token, but different attributes.");
            }
        }
        String arn = endpointPrefix + UUID.randomUUID();
        Map<String, String> endpoint = new ConcurrentHashMap<>();
        endpoint.put("Enabled", "true");
        endpoint.putAll(attributes);
        endpoint.put("Token", token);
        SNS_ENDPOINTS.put(arn, endpoint);
        return snsReply("CreatePlatformEndpoint", "<EndpointArn>" + html(arn) + "</EndpointArn>");
    }

    private static Reply snsReply(String action, String resultXml) {
        String result = resultXml == null ? "" : "<" + action + "Result>" + resultXml + "</" + action + "Result>";
        return xml(200, "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" + result
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static Reply snsError(int status, String code, String message) {
        return xml(status, "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + html(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>");
    }

    private static Reply xml(int status, String xml) {
        return new Reply(status, "text/xml", ("<?xml version=\"1.0\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** The map a Query-protocol request sends as name.entry.N.key / name.entry.N.value. */
    private static Map<String, String> awsMap(Map<String, String> params, String name) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int n = 1; params.containsKey(name + ".entry." + n + ".key"); n++) {
            map.put(params.get(name + ".entry." + n + ".key"), String.valueOf(params.get(name + ".entry." + n + ".value")));
        }
        return map;
    }

    private static Map<String, String> formParams(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].isEmpty()) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /**
     * The Cognito Identity calls of the SDK's credentials provider, named by the X-Amz-Target header: GetId issues an
     * identity id in the pool's region, GetCredentialsForIdentity gives fresh session credentials (an hour) for an issued one.
     */
    private static Reply cognitoIdentity(Call call) {
        String target = String.valueOf(call.exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject request = call.object();
        JsonObject reply = new JsonObject();
        if (target.equals("AWSCognitoIdentityService.GetId")) {
            String pool = string(request, "IdentityPoolId");
            // Any pool id with a colon gets an identity, using the part before the colon as its
            // region. Cognito Identity answers ResourceNotFoundException for a pool that does not
            // exist.
            if (pool == null || !pool.contains(":")) {
                return cognitoError("InvalidParameterException", "IdentityPoolId is required");
            }
            String identityId = pool.substring(0, pool.indexOf(':')) + ":" + UUID.randomUUID();
            COGNITO_IDENTITIES.add(identityId);
            reply.addProperty("IdentityId", identityId);
        } else if (target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")) {
            String identityId = string(request, "IdentityId");
            if (!COGNITO_IDENTITIES.contains(identityId)) {
                return cognitoError("ResourceNotFoundException", "Identity '" + identityId + "' not found.");
            }
            JsonObject credentials = new JsonObject();
            // These keys are random text that no AWS service accepts, so requests signed with them
            // only work against this server.
            credentials.addProperty("AccessKeyId", "ASIA" + randomText(12));
            credentials.addProperty("SecretKey", randomText(30));
            credentials.addProperty("SessionToken", randomText(60));
            credentials.addProperty("Expiration", Instant.now().getEpochSecond() + 3600);
            reply.addProperty("IdentityId", identityId);
            reply.add("Credentials", credentials);
        } else {
            return cognitoError("UnknownOperationException", "Unknown operation " + target);
        }
        return new Reply(200, "application/x-amz-json-1.1", COMPACT.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply cognitoError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return new Reply(400, "application/x-amz-json-1.1", COMPACT.toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    // ---------------------------------------------------------------- web pages

    private static Reply forgotPassword(Call call) {
        String env = call.record.getEnv();
        if (call.record.getMethod().equals("POST")) {
            return new Reply(302, null, new byte[0]).header("Location", "/" + env + "/pages/login");
        }
        return Reply.page("Forgot password",
                "<form method=\"post\" action=\"/" + html(env) + "/pages/forgot-password\">\n"
                        + "<label>E-mail <input type=\"email\" name=\"email\" required></label>\n"
                        + "<button type=\"submit\">Send reset link</button>\n</form>");
    }

    private static Reply loginPage(Call call) {
        String env = html(call.record.getEnv());
        return Reply.page("Log in", "<p>Log in from the app with your e-mail and password.</p>\n"
                + "<p><a href=\"/" + env + "/pages/forgot-password\">Forgot password?</a> | "
                + "<a href=\"/" + env + "/pages/sign-up\">Sign up</a></p>");
    }

    private static Reply signUpPage(Call call) {
        return Reply.page("Sign up", "<p>Accounts on this stand-in come from its members.json; there is no sign-up here.</p>\n"
                + "<p><a href=\"/" + html(call.record.getEnv()) + "/pages/login\">Log in</a></p>");
    }

    private static Reply recentActivityPage(Call call) {
        String deviceId = queryParam(call.record.getQuery(), "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return Reply.text(400, "deviceId is required");
        }
        List<ReceivedRequest> events = new ArrayList<>();
        for (ReceivedRequest request : RECEIVED) {
            JsonObject event = request.getJson();
            if (request.getEnv().equals(call.record.getEnv()) && request.getPath().equals("events/log")
                    && request.getStatus() == 200 && event != null && deviceId.equals(string(event, "deviceId"))) {
                events.add(0, request); // newest first
            }
        }
        StringBuilder body = new StringBuilder("<p>Device " + html(deviceId));
        Integer memberId = DEVICES.get(deviceId);
        body.append(memberId == null ? "" : " (member " + memberId + ")").append("</p>\n");
        if (events.isEmpty()) {
            body.append("<p>No activity received from this device.</p>");
        } else {
            body.append("<table>\n<tr><th>Time</th><th>Event code</th><th>Data</th></tr>\n");
            for (ReceivedRequest request : events) {
                JsonObject event = request.getJson();
                JsonElement timestamp = event.get("timestamp");
                JsonElement data = event.get("data");
                String when = timestamp != null && timestamp.isJsonPrimitive() && timestamp.getAsJsonPrimitive().isNumber()
                        ? Instant.ofEpochMilli(timestamp.getAsLong()).toString() : Instant.ofEpochMilli(request.getReceivedAt()).toString();
                String dataText = data == null || data.isJsonNull() ? "" : data.isJsonPrimitive() ? data.getAsString() : data.toString();
                body.append("<tr><td>").append(html(when)).append("</td><td>").append(html(String.valueOf(event.get("eventCode"))))
                        .append("</td><td>").append(html(dataText)).append("</td></tr>\n");
            }
            body.append("</table>");
        }
        return Reply.page("Recent activity", body.toString());
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- data files, JSON, paths

    static Path dataDir() {
        return Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
    }

    private static JsonObject readData(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir().resolve(name))).getAsJsonObject();
    }

    private static JsonArray readDataArray(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir().resolve(name))).getAsJsonArray();
    }

    private static JsonObject memberById(Integer memberId) throws IOException {
        for (JsonElement member : readDataArray("members.json")) {
            if (memberId != null && memberId.equals(integer(member.getAsJsonObject(), "memberId"))) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    /** Parses strict JSON (the whole text, one value); null when it is not. */
    private static JsonElement parseStrictly(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement element = COMPACT.getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Integer integer(JsonObject object, String field) {
        JsonElement value = object.get(field);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readBody(InputStream in, String contentEncoding) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            try (InputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = gunzip.readAllBytes();
            } catch (IOException e) {
                return null;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(name)) {
                return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static String trimSlashes(String path) {
        String trimmed = path == null ? "" : path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** True when {@code path} is {@code prefix} or lies under it ("meter/report" matches "meter/report/abc"). */
    private static boolean pathMatches(String path, String prefix) {
        String p = trimSlashes(prefix);
        return p.isEmpty() || path.equals(p) || path.startsWith(p + "/");
    }

    private static Integer takeFailure(String path) {
        synchronized (FAILURES) {
            for (Iterator<Map.Entry<String, int[]>> it = FAILURES.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, int[]> entry = it.next();
                if (pathMatches(path, entry.getKey())) {
                    int[] failure = entry.getValue();
                    if (--failure[1] <= 0) {
                        it.remove();
                    }
                    return failure[0];
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the proxy CA

    /** Has the JDK's keytool make a self-signed CA key pair in a temp dir and export its certificate (DER). */
    private static byte[] makeProxyCa() throws IOException {
        Path dir = Files.createTempDirectory("stand-in-proxy-ca");
        Path keystore = dir.resolve("ca.p12");
        Path certificate = dir.resolve("ca.der");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String password = "stand-in";
        try {
            runKeytool(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + PROXY_CA_CN, "-ext", "bc:c", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", password, "-keypass", password);
            runKeytool(keytool, "-exportcert", "-alias", "ca", "-keystore", keystore.toString(), "-storepass", password,
                    "-file", certificate.toString());
            return Files.readAllBytes(certificate);
        } finally {
            Files.deleteIfExists(certificate);
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(dir);
        }
    }

    private static void runKeytool(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("keytool failed: " + String.join(" ", command) + "\n" + output);
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while keytool ran", e);
        }
    }

    // ---------------------------------------------------------------- small types

    private interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static Route post(String path, Handler handler) {
        return new Route(path, false, List.of("POST"), true, handler);
    }

    private static Route get(String path, Handler handler) {
        return new Route(path, false, List.of("GET"), false, handler);
    }

    /** A path (or, when prefix, a path plus one more segment such as a device id), its methods and handler. */
    private static final class Route {
        final String path;
        final boolean prefix;
        final List<String> methods;
        final boolean json;
        final Handler handler;

        Route(String path, boolean prefix, List<String> methods, boolean json, Handler handler) {
            this.path = path;
            this.prefix = prefix;
            this.methods = methods;
            this.json = json;
            this.handler = handler;
        }

        boolean matches(String requestPath) {
            if (!prefix) {
                return requestPath.equals(path);
            }
            String rest = requestPath.startsWith(path) ? requestPath.substring(path.length()) : "";
            return !rest.isEmpty() && !rest.contains("/");
        }
    }

    /** One request being answered: the exchange, its record and its body as JSON (null for non-JSON routes). */
    private static final class Call {
        final HttpExchange exchange;
        final ReceivedRequest record;
        final JsonElement json;

        Call(HttpExchange exchange, ReceivedRequest record, JsonElement json) {
            this.exchange = exchange;
            this.record = record;
            this.json = json;
        }

        JsonObject object() {
            if (json == null || !json.isJsonObject()) {
                throw new BadRequest("a JSON object is expected");
            }
            return json.getAsJsonObject();
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", COMPACT.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply page(String title, String bodyHtml) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h1>"
                    + title + "</h1>\n" + bodyHtml + "\n</body></html>\n";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
