// Stand-in for the Neptune platform's sign-in service (the OAuth2 SSO provider), its user service and its settings
// service, which the console's WorkflowOAuthFilter, the credentials manager and the settings plug-in's provider call:
// a sign-in service is not rebuilt here. It knows the users it is given (name, password, role sets of the form
// module_permission) and answers:
// - /provider/oauth/authorize?client_id=..&redirect_uri=..&response_type=token[&scope=..]: the user signs in with
//   HTTP Basic or the plain login form that a request without credentials gets; the browser is sent back to
//   redirect_uri with a token issued for that user in its access_token query parameter (where the filter reads it);
// - /provider/oauth/check_token?access_token=..: the user_name, client_id and scope of a token it issued, else 400
//   invalid_token;
// - /cms/services/users/self: the role sets of the caller (Bearer token it issued, or Basic name and password) as
//   {"usersAndRoles":[{"userName":..,"roleSets":[..]}]}, else 401;
// - /cms/services/settings/GROUP: GET answers the group's settings saved here as a JSON object (empty at first), PUT
//   with a JSON object sets the keys it holds (a key sent as null is unset) and leaves the others; the groups are
//   kept in memory.
// Start: java stubs.sso.SsoProvider [port] [users.properties | name=password,roleSet,...]... (default port 8080,
// where the filter sends the browser to sign in); the program reaches it through the setting neptune_base_url
// (http://host:port) of the product's conf/workflow/service.properties.
package stubs.sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoProvider {

    private static final String AUTHORIZE = "/provider/oauth/authorize";
    private static final String CHECK_TOKEN = "/provider/oauth/check_token";
    private static final String USER_SELF = "/cms/services/users/self";
    private static final String SETTINGS = "/cms/services/settings/";

    private final ObjectMapper mapper = new ObjectMapper();
    /** User name to password and role sets. */
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> roleSets = new ConcurrentHashMap<String, List<String>>();
    /** Issued token to its user_name, client_id and scope. */
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<String, Map<String, Object>>();
    /** Setting group to its keys and values. */
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<String, Map<String, Object>>();
    private final HttpServer server;

    /** Listens on all addresses at the port (0 for any free port); start() serves. */
    public SsoProvider(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext(AUTHORIZE, handler);
        server.createContext(CHECK_TOKEN, handler);
        server.createContext(USER_SELF, handler);
        server.createContext(SETTINGS, handler);
    }

    /** A user given as name=password,roleSet,roleSet... */
    public void addUser(String name, String passwordAndRoleSets) {
        List<String> values = Arrays.asList(passwordAndRoleSets.split(","));
        passwords.put(name.trim(), values.get(0).trim());
        String[] roles = new String[values.size() - 1];
        for (int i = 1; i < values.size(); i++) {
            roles[i - 1] = values.get(i).trim();
        }
        roleSets.put(name.trim(), Arrays.asList(roles));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address for the setting neptune_base_url. */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(SETTINGS)) {
            settings(exchange, path.substring(SETTINGS.length()));
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        if (path.equals(AUTHORIZE)) {
            authorize(exchange, params);
        } else if (path.equals(CHECK_TOKEN)) {
            String token = params.get("access_token");
            Map<String, Object> info = token == null ? null : tokens.get(token);
            if (info == null) {
                sendJson(exchange, 400, error("invalid_token", "Token was not recognised"));
            } else {
                sendJson(exchange, 200, info);
            }
        } else if (path.equals(USER_SELF)) {
            String user = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                sendJson(exchange, 401, error("unauthorized", "Full authentication is required"));
                return;
            }
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("userName", user);
            entry.put("roleSets", roleSets.get(user));
            sendJson(exchange, 200, Collections.singletonMap("usersAndRoles", Collections.singletonList(entry)));
        } else {
            send(exchange, 404, "text/plain", ("No handler for " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers a setting group (GET) or sets the keys that the JSON object sent holds (PUT). */
    @SuppressWarnings("unchecked")
    private void settings(HttpExchange exchange, String group) throws IOException {
        Map<String, Object> values = settings.get(group);
        if ("PUT".equals(exchange.getRequestMethod())) {
            Map<String, Object> sent;
            try {
                sent = mapper.readValue(exchange.getRequestBody(), Map.class);
            } catch (IOException e) {
                sendJson(exchange, 400, error("invalid_request", "The settings are not a JSON object"));
                return;
            }
            if (values == null) {
                settings.putIfAbsent(group, Collections.synchronizedMap(new LinkedHashMap<String, Object>()));
                values = settings.get(group);
            }
            for (Map.Entry<String, Object> e : sent.entrySet()) {
                if (e.getValue() == null) {
                    values.remove(e.getKey());
                } else {
                    values.put(e.getKey(), e.getValue());
                }
            }
            send(exchange, 204, "application/json", new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 200, values == null ? Collections.emptyMap() : values);
        } else {
            sendJson(exchange, 405, error("method_not_allowed", "GET or PUT"));
        }
    }

    /** Signs the user in (Basic header or the form's username and password) and sends it back with a new token. */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || params.get("client_id") == null) {
            sendJson(exchange, 400, error("invalid_request", "client_id and redirect_uri are required"));
            return;
        }
        if (!"token".equals(params.get("response_type"))) {
            sendJson(exchange, 400, error("unsupported_response_type", "Only response_type=token is served"));
            return;
        }
        String user = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null && params.containsKey("username")) {
            user = check(params.get("username"), params.get("password"));
        }
        if (user == null) {
            loginForm(exchange, params, params.containsKey("username") ? 401 : 200);
            return;
        }
        String token = UUID.randomUUID().toString();
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("user_name", user);
        info.put("client_id", params.get("client_id"));
        info.put("scope", params.get("scope") == null ? Collections.emptyList()
                : Arrays.asList(params.get("scope").trim().split("\\s+")));
        tokens.put(token, info);
        // The token replaces one that the address back still carries from an earlier callback.
        redirect = redirect.replaceAll("([?&])access_token=[^&#]*(&|$)", "$1").replaceAll("[?&]$", "");
        exchange.getResponseHeaders().add("Location",
                redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "access_token="
                        + URLEncoder.encode(token, "UTF-8"));
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private void loginForm(HttpExchange exchange, Map<String, String> params, int status) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Sign in</title></head><body>");
        if (status != 200) {
            html.append("<p>Wrong user name or password.</p>");
        }
        html.append("<form method=\"post\" action=\"").append(AUTHORIZE).append("\">");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("username") && !param.getKey().equals("password")) {
                html.append("<input type=\"hidden\" name=\"").append(escape(param.getKey())).append("\" value=\"")
                        .append(escape(param.getValue())).append("\"/>");
            }
        }
        html.append("User name <input name=\"username\"/> Password <input type=\"password\" name=\"password\"/> ")
                .append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
        send(exchange, status, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The user that the Authorization header names: a token issued here, or Basic name and password. */
    private String caller(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Map<String, Object> info = tokens.get(authorization.substring(7).trim());
            return info == null ? null : (String) info.get("user_name");
        }
        if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
                String pair = new String(decoded, StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon < 0 ? null : check(pair.substring(0, colon), pair.substring(colon + 1));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private String check(String name, String password) {
        return name != null && password != null && password.equals(passwords.get(name)) ? name : null;
    }

    private static Map<String, Object> error(String error, String description) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        SsoProvider provider = new SsoProvider(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                provider.addUser(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                Properties users = new Properties();
                InputStream in = new FileInputStream(args[i]);
                try {
                    users.load(in);
                } finally {
                    in.close();
                }
                for (String name : users.stringPropertyNames()) {
                    provider.addUser(name, users.getProperty(name));
                }
            }
        }
        provider.start();
        System.out.println("SSO provider stand-in at " + provider.getAddress());
    }
}
