package com.dornemex.host.graph;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Microsoft identity and Graph: a small HTTP server on loopback.
 * <ul>
 * <li>POST /{tenant}/oauth2/v2.0/token (form, client_credentials): checks the client id and secret
 * it was started with and issues a bearer token that expires after the token lifetime.</li>
 * <li>GET /v1.0/users/{mailbox}/mailFolders/{folder}/messages: the messages of the folder
 * {mailboxes}/{mailbox}/{folder}, one Graph message JSON file each (with its "attachments"),
 * filtered by $filter "receivedDateTime gt {time}", ordered by $orderby, reduced to $select and
 * paged ($skip, "@odata.nextLink").</li>
 * <li>GET .../messages/{id}/attachments: the attachments of a message.</li>
 * </ul>
 * A missing, unknown or expired bearer token is refused with 401.
 * Start: GraphServer [port [clientId [secret [mailboxesDir]]]], else the settings graph.port (0: a
 * free port), graph.clientId, graph.secret, graph.mailboxes; graph.tokenSeconds (3600) and
 * graph.pageSize (10).
 */
public class GraphServer {
    private static final Pattern MESSAGES = Pattern.compile("/v1\\.0/users/([^/]+)/mailFolders/([^/]+)/messages(?:/([^/]+)/attachments)?/?");
    private static final Pattern FILTER = Pattern.compile("receivedDateTime gt (\\S+)");

    private final String clientId;
    private final String secret;
    private final File mailboxes;
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private HttpServer server;
    private long tokenSeconds = Long.getLong("graph.tokenSeconds", 3600L);
    private int pageSize = Integer.getInteger("graph.pageSize", 10);

    public GraphServer(String clientId, String secret, File mailboxes) {
        this.clientId = clientId;
        this.secret = secret;
        this.mailboxes = mailboxes;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("graph.port", 0);
        GraphServer s = new GraphServer(args.length > 1 ? args[1] : System.getProperty("graph.clientId"),
                args.length > 2 ? args[2] : System.getProperty("graph.secret"),
                new File(args.length > 3 ? args[3] : System.getProperty("graph.mailboxes", "mailboxes")));
        s.start(port);
        System.out.println("Graph stand-in on " + s.getBaseUrl() + " (set mailApprove.login.url and mailApprove.graph.url to it)");
    }

    public GraphServer setTokenSeconds(long tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
        return this;
    }

    public GraphServer setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public void start(int port) throws IOException {
        // Plain HTTP bound to loopback, whereas Microsoft identity and Graph answer only over
        // HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Any tenant segment before the token path is accepted and ignored here, whereas
            // Microsoft identity checks the tenant.
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/oauth2/v2.0/token")) {
                token(ex);
                return;
            }
            Matcher m = MESSAGES.matcher(path);
            if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
                send(ex, 404, error("ResourceNotFound", "no such resource " + path));
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, error("InvalidAuthenticationToken", "Access token is empty, invalid or expired."));
            } else if (m.group(3) != null) {
                attachments(ex, new File(new File(mailboxes, m.group(1)), m.group(2)), m.group(3));
            } else {
                messages(ex, new File(new File(mailboxes, m.group(1)), m.group(2)));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("BadRequest", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Only the client_credentials grant is accepted and the scope parameter is ignored, unlike
     * Microsoft identity, which requires a scope for that grant.
     */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            send(ex, 400, new JSONObject().fluentPut("error", "unsupported_grant_type"));
        } else if (clientId == null || !clientId.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))) {
            send(ex, 401, new JSONObject().fluentPut("error", "invalid_client")
                    .fluentPut("error_description", "Invalid client id or secret."));
        } else {
            // The access token is a random UUID rather than the signed JWT that Microsoft identity
            // issues.
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
            send(ex, 200, new JSONObject().fluentPut("token_type", "Bearer").fluentPut("expires_in", tokenSeconds)
                    .fluentPut("ext_expires_in", tokenSeconds).fluentPut("access_token", token));
        }
    }

    /**
     * Any unexpired token reads every mailbox here, whereas Graph also checks the application's
     * permissions and answers 403 without them.
     */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiry = tokens.get(header.substring(7).trim());
        return expiry != null && System.currentTimeMillis() < expiry;
    }

    private void messages(HttpExchange ex, File folder) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        List<JSONObject> list = new ArrayList<JSONObject>();
        // Only a "receivedDateTime gt" clause is honored; any other $filter is silently ignored,
        // where Graph would apply or reject it.
        Matcher f = FILTER.matcher(q.getOrDefault("$filter", ""));
        Instant after = f.find() ? Instant.parse(f.group(1)) : null;
        for (JSONObject msg : read(folder)) {
            if (after == null || Instant.parse(msg.getString("receivedDateTime")).isAfter(after)) {
                list.add(msg);
            }
        }
        String[] order = q.getOrDefault("$orderby", "receivedDateTime desc").trim().split("\\s+");
        // Property values compare as strings, not by their type as Graph sorts them.
        Comparator<JSONObject> by = Comparator.comparing(o -> String.valueOf(o.get(order[0])));
        list.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        // $top is ignored, so the page size stays pageSize, while Graph honors $top.
        int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
        JSONArray page = new JSONArray();
        for (JSONObject msg : list.subList(Math.min(skip, list.size()), Math.min(skip + pageSize, list.size()))) {
            page.add(select(msg, q.get("$select")));
        }
        JSONObject body = new JSONObject().fluentPut("value", page);
        if (skip + pageSize < list.size()) {
            StringBuilder next = new StringBuilder(getBaseUrl()).append(ex.getRequestURI().getRawPath()).append('?');
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (!e.getKey().equals("$skip")) {
                    next.append(e.getKey()).append('=').append(encode(e.getValue())).append('&');
                }
            }
            body.put("@odata.nextLink", next.append("$skip=").append(skip + pageSize).toString());
        }
        send(ex, 200, body);
    }

    private void attachments(HttpExchange ex, File folder, String id) throws IOException {
        for (JSONObject msg : read(folder)) {
            if (id.equals(msg.getString("id"))) {
                JSONArray atts = msg.getJSONArray("attachments");
                send(ex, 200, new JSONObject().fluentPut("value", atts == null ? new JSONArray() : atts));
                return;
            }
        }
        send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
    }

    /** The messages of a folder; a file without "id" takes its file name. */
    private static List<JSONObject> read(File folder) throws IOException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        File[] files = folder.listFiles((d, n) -> n.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject msg = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (msg.getString("id") == null) {
                msg.put("id", file.getName().substring(0, file.getName().length() - 5));
            }
            list.add(msg);
        }
        return list;
    }

    /** The message reduced to id and the selected properties; attachments only through their endpoint. */
    private static JSONObject select(JSONObject msg, String select) {
        JSONObject out = new JSONObject();
        out.put("id", msg.get("id"));
        for (String name : select == null ? msg.keySet().toArray(new String[0]) : select.split(",")) {
            if (!name.trim().equals("attachments") && msg.containsKey(name.trim())) {
                out.put(name.trim(), msg.get(name.trim()));
            }
        }
        return out;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String encode(String v) {
        return java.net.URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().fluentPut("error", new JSONObject().fluentPut("code", code).fluentPut("message", message));
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
