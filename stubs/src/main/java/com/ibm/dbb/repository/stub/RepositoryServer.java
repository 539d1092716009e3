/*
 * Stand-in for the build-repository server that com.ibm.dbb.repository.RepositoryClient talks to, which cannot
 * be had here: a small in-memory REST server on the JDK's com.sun.net.httpserver, serving every route the client
 * calls (collections, logical files and impacted files, build results with their properties, attachments and
 * build report, the version) and the sign-in the client does (BASIC with a 401 challenge, or the FORM login
 * posts and the session cookie they give). It listens on the loopback address only and keeps nothing on disk.
 *
 * Start: java com.ibm.dbb.repository.stub.RepositoryServer [port]
 * Settings (system properties): repository.port (default 9080; 0 picks a free port),
 * repository.users ("user:password,user2:password2"; none means no sign-in is asked for),
 * repository.authentication (BASIC, the default, or FORM).
 */
package com.ibm.dbb.repository.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The in-memory repository server. Collections and build results are JSON objects in the form the client reads;
 * attachment contents and build reports are kept as bytes beside them.
 */
public class RepositoryServer {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryServer.class);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private final HttpServer server;
    private final Map<String, String> users;
    private final boolean form;
    private long nextId = 1;
    private long updates = 0;
    private final Map<Long, JSONObject> collections = new LinkedHashMap<>();
    private final Map<Long, Map<String, JSONObject>> logicalFiles = new LinkedHashMap<>();
    private final Map<Long, JSONObject> results = new LinkedHashMap<>();
    private final Map<Long, Long> resultUpdates = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, String> contentTypes = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();

    /** A request's path segments below /rest/ (percent-decoded, a plus sign stays), its query pairs in order, and the user. */
    private static class Request {
        HttpExchange exchange;
        String method;
        List<String> path;
        List<Map.Entry<String, String>> query;
        String user;

        String param(String name) {
            return query.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue).findFirst().orElse(null);
        }
    }

    /** An answer: status, content type and body (none for an empty body). */
    private static class Response {
        int status;
        String contentType;
        byte[] body;
        String location;

        Response(int status) {
            this.status = status;
        }

        Response(int status, Object json) {
            this(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * @param port the port on the loopback address, 0 for a free one
     * @param users user names and passwords; when empty no sign-in is asked for
     * @param authentication BASIC (the REST routes ask for BASIC sign-in) or FORM (the login posts check the
     *            user and give a session cookie, which the REST routes ask for)
     */
    public RepositoryServer(int port, Map<String, String> users, String authentication) throws IOException {
        this.users = users;
        this.form = "FORM".equalsIgnoreCase(authentication);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/", this::handleRest);
        server.createContext("/authenticated/", this::handleLogin);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("repository.port", "9080"));
        Map<String, String> users = new LinkedHashMap<>();
        for (String user : System.getProperty("repository.users", "").split(",")) {
            if (user.contains(":")) {
                users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            }
        }
        RepositoryServer repositoryServer = new RepositoryServer(port, users,
                System.getProperty("repository.authentication", "BASIC"));
        repositoryServer.start();
    }

    public void start() {
        server.start();
        logger.info("Repository server listening on {}", getUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the base URL to give RepositoryClient.setUrl */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + getPort();
    }

    // ---------------------------------------------------------------------------------------------- sign-in

    /** The FORM login posts: authenticated/identity opens the login, authenticated/j_security_check checks. */
    private synchronized void handleLogin(HttpExchange exchange) throws IOException {
        Response response = new Response(404);
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/authenticated/identity")) {
            response = new Response(200);
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/authenticated/j_security_check")) {
            List<Map.Entry<String, String>> fields = parseQuery(new String(readBody(exchange), StandardCharsets.ISO_8859_1));
            Request login = new Request();
            login.query = fields;
            String user = login.param("j_username");
            boolean valid = users.isEmpty() || (user != null && Objects.equals(users.get(user), login.param("j_password")));
            response = new Response(valid ? 200 : 401);
            if (valid) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user == null ? "anonymous" : user);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            }
        }
        send(exchange, response);
    }

    /** @return the signed-in user, "anonymous" when no sign-in is asked for, or null when the sign-in fails */
    private String signIn(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (form && cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=") && sessions.containsKey(cookie.trim().substring(11))) {
                    return sessions.get(cookie.trim().substring(11));
                }
            }
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
            int colon = pair.indexOf(':');
            if (colon > 0 && Objects.equals(users.get(pair.substring(0, colon)), pair.substring(colon + 1))) {
                return pair.substring(0, colon);
            }
        }
        return users.isEmpty() ? "anonymous" : null;
    }

    // ---------------------------------------------------------------------------------------------- dispatch

    private synchronized void handleRest(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            request.path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().substring("/rest/".length()).split("/")) {
                if (!segment.isEmpty()) {
                    request.path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            request.query = parseQuery(exchange.getRequestURI().getRawQuery());
            request.user = signIn(exchange);
            if (request.user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repository\"");
                // The client sends the signed-in retry on a new connection: one it keeps open could be closed
                // when the JDK server holds more idle connections than its limit
                exchange.getResponseHeaders().add("Connection", "close");
                response = new Response(401);
            } else {
                response = route(request);
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("Bad request {}", exchange.getRequestURI(), e);
            response = new Response(400, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, response);
    }

    private Response route(Request request) throws IOException {
        List<String> path = request.path;
        String service = path.isEmpty() ? "" : path.get(0);
        switch (service) {
        case "collection":
            return collection(request);
        case "logicalFile":
            if (path.size() == 2 && path.get(1).equals("impactedFiles") && request.method.equals("GET")) {
                return impactedFiles(request);
            }
            return path.size() == 1 ? logicalFile(request) : new Response(404);
        case "buildResult":
            return buildResult(request);
        case "version":
            // The version route answers with fixed name, version and build values, where the real
            // server reports its own.
            JSONObject version = new JSONObject();
            version.put("name", "Repository server stand-in");
            version.put("version", "1.0.0");
            version.put("build", "1");
            version.put("date", "2024-01-01T00:00:00.000Z");
            return new Response(200, version);
        default:
            return new Response(404);
        }
    }

    // ---------------------------------------------------------------------------------------------- collections

    private Response collection(Request request) throws IOException {
        List<String> path = request.path;
        String method = request.method;
        if (path.size() == 1 && method.equals("GET")) {
            JSONArray all = new JSONArray();
            all.addAll(collections.values());
            return new Response(200, all);
        }
        if (path.size() == 1 && method.equals("POST")) {
            JSONObject body = JSONObject.parse(new String(readBody(request.exchange), StandardCharsets.UTF_8));
            String name = (String) body.get("name");
            if (name == null || findCollection(name) != null) {
                return new Response(name == null ? 400 : 409);
            }
            JSONObject collection = newObject(request.user, body);
            collection.put("name", name);
            collections.put((Long) collection.get("id"), collection);
            logicalFiles.put((Long) collection.get("id"), new LinkedHashMap<>());
            return created(request, "collection/" + collection.get("id") + "/minimal", collection);
        }
        if (path.size() == 2 && method.equals("POST") && request.param("source") != null) {
            JSONObject source = findCollection(request.param("source"));
            if (source == null || findCollection(path.get(1)) != null) {
                return new Response(source == null ? 404 : 409);
            }
            JSONObject copy = newObject(request.user, source);
            copy.put("name", path.get(1));
            collections.put((Long) copy.get("id"), copy);
            Map<String, JSONObject> files = new LinkedHashMap<>();
            logicalFiles.get(source.get("id")).forEach((file, json) -> files.put(file, copyOf(json)));
            logicalFiles.put((Long) copy.get("id"), files);
            return created(request, "collection/" + copy.get("id") + "/minimal", copy);
        }
        JSONObject collection = path.size() > 1 ? findCollection(path.get(1)) : null;
        if (collection == null) {
            return new Response(404);
        }
        if (path.size() == 3 && path.get(2).equals("minimal") && method.equals("GET")) {
            return new Response(200, collection);
        }
        if (path.size() == 2 && method.equals("DELETE")) {
            collections.remove(collection.get("id"));
            logicalFiles.remove(collection.get("id"));
            return new Response(200);
        }
        if (path.size() == 2 && method.equals("PUT")) {
            mergeOwnership(collection, readJSON(request), request.user);
            return new Response(200, collection);
        }
        return new Response(405);
    }

    /** A collection by exact name first, then by numeric id. */
    private JSONObject findCollection(String nameOrId) {
        for (JSONObject collection : collections.values()) {
            if (nameOrId.equals(collection.get("name"))) {
                return collection;
            }
        }
        return nameOrId.matches("\\d+") ? collections.get(Long.valueOf(nameOrId)) : null;
    }

    // ---------------------------------------------------------------------------------------------- logical files

    private Response logicalFile(Request request) throws IOException {
        String name = request.param("collection");
        JSONObject collection = name == null ? null : findCollection(name);
        if (collection == null) {
            return new Response(404);
        }
        Map<String, JSONObject> files = logicalFiles.get(collection.get("id"));
        String file = request.param("file");
        switch (request.method) {
        case "GET":
            String lname = request.param("lname");
            List<Map<String, String>> dependencies = dependencyQueries(request);
            JSONArray found = new JSONArray();
            for (JSONObject logicalFile : files.values()) {
                if ((file == null || file.equals(logicalFile.get("file")))
                        && (lname == null || file != null || lname.equals(logicalFile.get("lname")))
                        && (dependencies.isEmpty() || dependsOn(logicalFile, dependencies.get(0)))) {
                    found.add(logicalFile);
                }
            }
            return new Response(200, found);
        case "POST":
            Object body = readJSON(request);
            List<Object> saved = body instanceof JSONArray ? (JSONArray) body : Arrays.asList(body);
            for (Object logicalFile : saved) {
                files.put((String) ((JSONObject) logicalFile).get("file"), (JSONObject) logicalFile);
            }
            touch(collection, request.user);
            return new Response(200);
        case "DELETE":
            if (file == null || files.remove(file) == null) {
                return new Response(404);
            }
            touch(collection, request.user);
            return new Response(200);
        default:
            return new Response(405);
        }
    }

    /**
     * The files of the given collections that have a logical dependency matching one of the ld.* groups. The
     * client sends the fields of each dependency in the order lname, library, category and leaves out empty ones,
     * so a field that does not come later in that order than the one before starts a new group.
     */
    private Response impactedFiles(Request request) {
        List<Map<String, String>> dependencies = dependencyQueries(request);
        JSONArray impacts = new JSONArray();
        for (Map.Entry<String, String> param : request.query) {
            JSONObject collection = param.getKey().equals("collection") ? findCollection(param.getValue()) : null;
            if (collection == null) {
                continue;
            }
            for (JSONObject logicalFile : logicalFiles.get(collection.get("id")).values()) {
                if (dependencies.stream().anyMatch(dependency -> dependsOn(logicalFile, dependency))) {
                    JSONObject impact = new JSONObject();
                    impact.put("collection", collection.get("name"));
                    impact.put("logicalFile", logicalFile);
                    impacts.add(impact);
                }
            }
        }
        return new Response(200, impacts);
    }

    private List<Map<String, String>> dependencyQueries(Request request) {
        List<String> order = Arrays.asList("ld.lname", "ld.library", "ld.category");
        List<Map<String, String>> groups = new ArrayList<>();
        int last = order.size();
        for (Map.Entry<String, String> param : request.query) {
            int index = order.indexOf(param.getKey());
            if (index < 0) {
                continue;
            }
            if (index <= last) {
                groups.add(new LinkedHashMap<>());
            }
            groups.get(groups.size() - 1).put(param.getKey().substring(3), param.getValue());
            last = index;
        }
        return groups;
    }

    private static boolean dependsOn(JSONObject logicalFile, Map<String, String> query) {
        JSONArray dependencies = (JSONArray) logicalFile.get("logicalDependencies");
        return dependencies != null && dependencies.stream().anyMatch(dependency -> query.entrySet().stream()
                .allMatch(field -> field.getValue().equals(((JSONObject) dependency).get(field.getKey()))));
    }

    // ---------------------------------------------------------------------------------------------- build results

    private Response buildResult(Request request) throws IOException {
        List<String> path = request.path;
        String method = request.method;
        if (path.size() == 1 && method.equals("GET")) {
            return new Response(200, queryResults(request));
        }
        if (path.size() == 1 && method.equals("POST")) {
            JSONObject body = readJSON(request);
            String group = (String) body.get("group");
            String label = (String) body.get("label");
            if (group == null || label == null) {
                return new Response(400);
            }
            if (results.values().stream().anyMatch(r -> group.equals(r.get("group")) && label.equals(r.get("label")))) {
                return new Response(409);
            }
            JSONObject result = newObject(request.user, body);
            result.put("group", group);
            result.put("label", label);
            result.put("state", 0L);
            result.put("status", 0L);
            result.put("properties", new JSONArray());
            result.put("attachments", new JSONArray());
            results.put((Long) result.get("id"), result);
            resultUpdates.put((Long) result.get("id"), ++updates);
            return created(request, "buildResult/" + result.get("id"), result);
        }
        if (path.size() == 2 && path.get(1).equals("groups") && method.equals("GET")) {
            TreeSet<Object> groups = results.values().stream().map(r -> r.get("group")).collect(Collectors.toCollection(TreeSet::new));
            JSONArray list = new JSONArray();
            list.addAll(groups);
            return new Response(200, list);
        }
        if (path.size() == 2 && path.get(1).equals("labels") && method.equals("GET")) {
            JSONArray labels = new JSONArray();
            results.values().stream().filter(r -> r.get("group").equals(request.param("group"))).forEach(r -> labels.add(r.get("label")));
            return new Response(200, labels);
        }
        JSONObject result = path.size() > 1 && path.get(1).matches("\\d+") ? results.get(Long.valueOf(path.get(1))) : null;
        if (result == null) {
            return new Response(404);
        }
        String id = path.get(1);
        if (path.size() == 2) {
            switch (method) {
            case "GET":
                return new Response(200, result);
            case "DELETE":
                results.remove(result.get("id"));
                contents.keySet().removeIf(key -> key.startsWith(id + "/"));
                return new Response(200);
            case "PUT":
                JSONObject body = readJSON(request);
                for (String field : new String[] { "state", "status" }) {
                    if (body.containsKey(field)) {
                        result.put(field, ((Number) body.get(field)).longValue());
                    }
                }
                mergeOwnership(result, body, request.user);
                touch(result, request.user);
                return new Response(200, result);
            default:
                return new Response(405);
            }
        }
        Response response;
        switch (path.get(2)) {
        case "buildReport":
        case "buildReportData":
            response = content(request, id + "/" + path.get(2), path.size() == 3);
            break;
        case "attachment":
            response = attachment(request, result);
            break;
        case "property":
            response = property(request, result);
            break;
        default:
            response = new Response(404);
        }
        if (!method.equals("GET") && response.status < 300) {
            touch(result, request.user);
        }
        return response;
    }

    /** Results filtered by any of group, label, state and status, sorted by orderBy (order asc or desc). */
    private JSONArray queryResults(Request request) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject result : results.values()) {
            boolean matches = true;
            for (String field : new String[] { "group", "label", "state", "status" }) {
                String value = request.param(field);
                matches &= value == null || value.equals(String.valueOf(result.get(field)));
            }
            if (matches) {
                found.add(result);
            }
        }
        String orderBy = request.param("orderBy");
        if (orderBy != null) {
            Comparator<JSONObject> comparator = Comparator.comparing((JSONObject r) -> String.valueOf(r.get(orderBy)));
            if (orderBy.equals("lastUpdated")) {
                comparator = comparator.thenComparing(r -> resultUpdates.get(r.get("id")));
            }
            found.sort("desc".equalsIgnoreCase(request.param("order")) ? comparator.reversed() : comparator);
        }
        JSONArray list = new JSONArray();
        list.addAll(found);
        return list;
    }

    /** GET, PUT or DELETE of the bytes kept under a key (a build report or an attachment's content). */
    private Response content(Request request, String key, boolean pathEnds) throws IOException {
        if (!pathEnds) {
            return new Response(404);
        }
        switch (request.method) {
        case "GET":
            return contents.containsKey(key) ? new Response(200, contentTypes.get(key), contents.get(key)) : new Response(404);
        case "PUT":
            contents.put(key, readBody(request.exchange));
            String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null || !contentTypes.containsKey(key)) {
                contentTypes.put(key, type != null ? type : "application/octet-stream");
            }
            return new Response(200);
        case "DELETE":
            return new Response(contents.remove(key) != null ? 200 : 404);
        default:
            return new Response(405);
        }
    }

    private Response attachment(Request request, JSONObject result) throws IOException {
        List<String> path = request.path;
        JSONArray attachments = (JSONArray) result.get("attachments");
        String prefix = result.get("id") + "/attachment/";
        if (path.size() == 4 && request.method.equals("POST")) {
            byte[] content = readBody(request.exchange);
            JSONObject attachment = newObject(request.user, new JSONObject());
            attachment.put("name", path.get(3));
            String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
            attachment.put("contentType", type != null ? type : "application/octet-stream");
            attachment.put("size", (long) content.length);
            attachment.keySet().removeAll(Arrays.asList("owner", "team", "permission"));
            attachments.add(attachment);
            contents.put(prefix + attachment.get("id"), content);
            contentTypes.put(prefix + attachment.get("id"), (String) attachment.get("contentType"));
            return new Response(201, attachment);
        }
        if (path.size() == 3 && request.method.equals("DELETE") && request.param("name") != null) {
            List<Object> named = attachments.stream().filter(a -> request.param("name").equals(((JSONObject) a).get("name")))
                    .collect(Collectors.toList());
            named.forEach(a -> contents.remove(prefix + ((JSONObject) a).get("id")));
            attachments.removeAll(named);
            return new Response(named.isEmpty() ? 404 : 200);
        }
        JSONObject attachment = null;
        for (Object a : attachments) {
            if (path.size() > 3 && path.get(3).equals(String.valueOf(((JSONObject) a).get("id")))) {
                attachment = (JSONObject) a;
            }
        }
        if (attachment == null) {
            return new Response(404);
        }
        if (path.size() == 4 && request.method.equals("DELETE")) {
            attachments.remove(attachment);
            contents.remove(prefix + attachment.get("id"));
            return new Response(200);
        }
        if (path.size() == 5 && path.get(4).equals("content")) {
            String key = prefix + attachment.get("id");
            Response response = content(request, key, true);
            if (request.method.equals("PUT")) {
                attachment.put("size", (long) contents.get(key).length);
                attachment.put("contentType", contentTypes.get(key));
                touch(attachment, request.user);
            }
            return response;
        }
        return new Response(405);
    }

    /** POST adds {name, value} entries; DELETE with name (and value) removes them. */
    private Response property(Request request, JSONObject result) throws IOException {
        JSONArray properties = (JSONArray) result.get("properties");
        if (request.path.size() != 3) {
            return new Response(404);
        }
        if (request.method.equals("POST")) {
            for (Object property : (JSONArray) readJSON(request)) {
                JSONObject entry = new JSONObject();
                entry.put("name", ((JSONObject) property).get("name"));
                entry.put("value", ((JSONObject) property).get("value"));
                properties.add(entry);
            }
            return new Response(200);
        }
        if (request.method.equals("DELETE")) {
            String name = request.param("name");
            String value = request.param("value");
            properties.removeIf(p -> Objects.equals(name, ((JSONObject) p).get("name"))
                    && (value == null || value.equals(((JSONObject) p).get("value"))));
            return new Response(200);
        }
        return new Response(405);
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** A new object with an id, owner, team, permission (octal text) and the created and updated stamps. */
    private JSONObject newObject(String user, JSONObject ownership) {
        JSONObject object = new JSONObject();
        object.put("id", nextId++);
        object.put("owner", ownership.get("owner") != null ? ownership.get("owner") : user);
        object.put("team", ownership.get("team"));
        object.put("permission", ownership.get("permission") != null ? ownership.get("permission") : "664");
        object.put("created", now());
        object.put("createdBy", user);
        touch(object, user);
        return object;
    }

    private void mergeOwnership(JSONObject object, JSONObject changes, String user) {
        for (String field : new String[] { "owner", "team", "permission" }) {
            if (changes.containsKey(field)) {
                object.put(field, changes.get(field));
            }
        }
        touch(object, user);
    }

    private void touch(JSONObject object, String user) {
        object.put("lastUpdated", now());
        object.put("lastUpdatedBy", user);
        if (results.containsValue(object)) {
            resultUpdates.put((Long) object.get("id"), ++updates);
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    private static JSONObject copyOf(JSONObject json) {
        try {
            return JSONObject.parse(json.serialize());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 201 with the absolute URL of the new object in the Location header. */
    private Response created(Request request, String path, JSONObject object) {
        Response response = new Response(201, object);
        String host = request.exchange.getRequestHeaders().getFirst("Host");
        response.location = "http://" + (host != null ? host : server.getAddress().getHostString() + ":" + getPort())
                + "/rest/" + path;
        return response;
    }

    private static <T> T readJSON(Request request) throws IOException {
        String body = new String(readBody(request.exchange), StandardCharsets.UTF_8).trim();
        @SuppressWarnings("unchecked")
        T json = (T) (body.startsWith("[") ? JSONArray.parse(body) : JSONObject.parse(body.isEmpty() ? "{}" : body));
        return json;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Form-decoded name=value pairs in their order; a name may repeat. */
    private static List<Map.Entry<String, String>> parseQuery(String query) {
        List<Map.Entry<String, String>> pairs = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    pairs.add(new SimpleEntry<>(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8)));
                }
            }
        }
        return pairs;
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        if (response.contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", response.contentType);
        }
        if (response.location != null) {
            exchange.getResponseHeaders().add("Location", response.location);
        }
        byte[] body = response.body != null ? response.body : new byte[0];
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
