/*
 * Serves one endpoint over SSH when the kind is LIFESIZE_SSH, and over HTTP otherwise. Call,
 * number and mute state are volatile fields, and bookings and sessions are synchronized
 * collections, so server threads and other readers see each other's changes. For HTTP, handle
 * dispatches on kind to one method per protocol, and an unknown kind gets 404. Each of these
 * methods checks that protocol's credentials: Basic for Tandberg and HDX, a session from a login
 * call for RealPresence and Icon, or a token query parameter for Tely. It then changes state
 * through call and hangUp and answers with reply.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for a video-conferencing endpoint (a device): plays one endpoint of the given kind on a
 * local port, keeps its state (in a call or not and the number dialled, microphone muted or not,
 * bookings received, login sessions), checks credentials the way the device does, and prints each
 * command it gets.
 *
 * Usage: Device KIND PORT USERNAME PASSWORD [OPTION]
 * KIND is a control protocol: TANDBERG_HTTP, POLYCOM_HTTP_HDX, POLYCOM_HTTP_REALPRESENCE,
 * LIFESIZE_HTTP_ICON, TELY_HTTP or LIFESIZE_SSH. OPTION: cuil1 (a Tandberg of the older XML API),
 * vsx (an HDX-family VSX, without "mute near get"), nolicense (a Tely without the API licence).
 */
public class Device {
    private static final ObjectMapper JSON = new ObjectMapper();

    public final String kind;
    public final String username;
    public final String password;
    public final String option;

    public volatile boolean inCall;
    public volatile String number;
    public volatile boolean muted;
    public final List<String> bookings = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

    private HttpServer http;
    private SshServer ssh;

    public Device(String kind, String username, String password, String option) {
        this.kind = kind;
        this.username = username;
        this.password = password;
        this.option = option;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: Device KIND PORT USERNAME PASSWORD [cuil1|vsx|nolicense]");
            System.exit(2);
        }
        new Device(args[0], args[2], args[3], args.length > 4 ? args[4] : "").start(Integer.parseInt(args[1]));
        System.out.println(args[0] + " device listening on 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        if ("LIFESIZE_SSH".equals(kind)) {
            ssh = SshServer.setUpDefaultServer();
            ssh.setHost("127.0.0.1");
            ssh.setPort(port);
            ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "device-hostkey.ser")));
            ssh.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
            ssh.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
                @Override
                public void run() {
                    try {
                        getOutputStream().write((ssh(getCommand()) + "\n").getBytes(StandardCharsets.UTF_8));
                        getOutputStream().flush();
                        onExit(0);
                    } catch (IOException e) {
                        onExit(1, e.getMessage());
                    }
                }
            });
            ssh.start();
            return ssh.getPort();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the client went away without reading the answer, as some dispatchers do
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", e.toString());
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        if (http != null) {
            http.stop(0);
        }
        if (ssh != null) {
            ssh.stop(true);
        }
    }

    private void call(String dialled) {
        inCall = true;
        number = dialled;
    }

    private void hangUp() {
        inCall = false;
        number = null;
    }

    // ---- HTTP devices

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(kind + " <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
        switch (kind) {
        case "TANDBERG_HTTP":
            if (basicAuthorized(exchange)) {
                tandberg(exchange, path, query, body);
            }
            break;
        case "POLYCOM_HTTP_HDX":
            if (basicAuthorized(exchange)) {
                hdx(exchange, path, form(new String(body, StandardCharsets.UTF_8)));
            }
            break;
        case "POLYCOM_HTTP_REALPRESENCE":
            realPresence(exchange, path, body);
            break;
        case "LIFESIZE_HTTP_ICON":
            icon(exchange, path, body);
            break;
        case "TELY_HTTP":
            tely(exchange, path, query);
            break;
        default:
            reply(exchange, 404, "text/plain", "unknown device kind " + kind);
        }
    }

    /** Basic credentials, asked for with a challenge when they are missing or wrong. */
    private boolean basicAuthorized(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
        reply(exchange, 401, "text/plain", "Unauthorized");
        return false;
    }

    private void tandberg(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        boolean cuil1 = "cuil1".equals(option);
        String xmlns = cuil1 ? "http://www.tandberg.no/XML/CUIL/1.0" : "http://www.tandberg.com/XML/CUIL/2.0";
        if (path.equals("/getxml") && "/Status".equals(query.get("location"))) {
            String call = cuil1 ? "<Call item=\"1\" status=\"" + (inCall ? "Synced" : "Disconnected") + "\"><RemoteNumber>" + (inCall ? number : "") + "</RemoteNumber></Call>"
                    : inCall ? "<Call item=\"1\"><RemoteNumber>" + number + "</RemoteNumber></Call>" : "";
            String audio = cuil1 ? "" : "<Audio><Microphones><Mute>" + (muted ? "On" : "Off") + "</Mute></Microphones></Audio>";
            reply(exchange, 200, "text/xml", "<Status xmlns=\"" + xmlns + "\">" + audio + call + "</Status>");
        } else if (path.equals("/getxml") && "/Configuration".equals(query.get("location"))) {
            reply(exchange, 200, "text/xml", "<Configuration xmlns=\"" + xmlns + "\"><Audio><Microphones><Mode>" + (muted ? "Off" : "On") + "</Mode></Microphones></Audio></Configuration>");
        } else if (path.equals("/putxml")) {
            Document command = xml(body);
            if (has(command, "Dial")) {
                call(text(command, "Number"));
            } else if (has(command, "DisconnectAll") || has(command, "ConferenceDisconnect")) {
                hangUp();
            } else if (has(command, "Mute") || has(command, "Unmute")) {
                muted = has(command, "Mute");
            } else if (has(command, "Mode")) {
                muted = "Off".equals(text(command, "Mode").trim());
            }
            reply(exchange, 200, "text/xml", "<Result/>");
        } else if (path.equals("/bookingsputxml")) {
            bookings.add(new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "text/xml", "<Result/>");
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private void hdx(HttpExchange exchange, String path, Map<String, String> form) throws Exception {
        if (path.equals("/systemstatus.xml")) {
            reply(exchange, 200, "application/xml", "<SystemStatus><INACALL><STATE>" + (inCall ? "on" : "off") + "</STATE></INACALL></SystemStatus>");
        } else if (path.equals("/a_manualdial.cgi")) {
            call(form.get("dialnumber"));
            reply(exchange, 200, "text/html", "<html>dialling</html>");
        } else if (path.equals("/a_nearvideoi.htm")) {
            reply(exchange, 200, "text/html", "<script>var muteMe = \"" + (muted ? "on" : "off") + "\";</script>");
        } else if (path.equals("/a_apicommand.cgi")) {
            String command = form.getOrDefault("apicommand", "");
            if (command.equals("mute near get") && !"vsx".equals(option)) {
                reply(exchange, 200, "application/xml", "<api><command status=\"success\"/><result>mute near " + (muted ? "on" : "off") + "</result></api>");
            } else if (command.equals("mute near on") || command.equals("mute near off")) {
                muted = command.endsWith("on");
                reply(exchange, 200, "application/xml", "<api><command status=\"success\"/></api>");
            } else if (command.equals("hangup all")) {
                String status = inCall ? "success" : "failed";
                hangUp();
                reply(exchange, 200, "application/xml", "<api><command status=\"" + status + "\"/></api>");
            } else {
                reply(exchange, 404, "text/html", "<html>unknown command</html>");
            }
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private void realPresence(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/rest/session")) {
            JsonNode login = JSON.readTree(body);
            if ("Login".equals(login.path("action").asText()) && username.equals(login.path("user").asText()) && password.equals(login.path("password").asText())) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                reply(exchange, 200, "application/json", "{\"success\":true,\"session\":{\"sessionId\":\"" + session + "\"}}");
            } else {
                reply(exchange, 401, "application/json", "{\"success\":false}");
            }
            return;
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (!cookie.startsWith("session_id=") || !sessions.contains(cookie.substring("session_id=".length()))) {
            reply(exchange, 401, "application/json", "{\"success\":false}");
            return;
        }
        String method = exchange.getRequestMethod();
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/rest/conferences") && method.equals("GET")) {
            // an idle device lists no conferences
            reply(exchange, 200, "application/json", inCall ? "[{\"id\":0,\"connections\":[{\"address\":\"" + number + "\"}]}]" : "[]");
        } else if (path.equals("/rest/conferences") && method.equals("POST")) {
            if (inCall) {
                // a new conference can't start beside the running one; a connection is added to it instead
                reply(exchange, 409, "application/json", "{\"success\":false,\"reason\":\"busy\"}");
            } else {
                call(form.get("address"));
                reply(exchange, 200, "application/json", "{\"success\":true}");
            }
        } else if (path.equals("/rest/conferences/0/connections") && method.equals("POST")) {
            call(form.get("address"));
            reply(exchange, 200, "application/json", "{\"success\":true}");
        } else if (path.equals("/rest/conferences/0") && "hangup".equals(form.get("action"))) {
            hangUp();
            reply(exchange, 200, "application/json", "{\"success\":true}");
        } else if (path.equals("/rest/audio/muted") && method.equals("GET")) {
            reply(exchange, 200, "application/json", String.valueOf(muted));
        } else if (path.equals("/rest/audio/muted") && method.equals("PUT")) {
            muted = JSON.readTree(body).booleanValue();
            reply(exchange, 200, "application/json", "{\"success\":true}");
        } else {
            reply(exchange, 404, "application/json", "{\"success\":false}");
        }
    }

    private void icon(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/rest/new")) {
            String expected = "LSBasic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                reply(exchange, 200, "application/json", "{\"session\":\"" + session + "\"}");
            } else {
                reply(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            }
            return;
        }
        String[] parts = path.split("/");
        // /rest/request/<session>/<command>
        if (parts.length != 5 || !parts[2].equals("request") || !sessions.contains(parts[3])) {
            reply(exchange, 401, "application/json", "{\"error\":\"no session\"}");
            return;
        }
        JsonNode request = JSON.readTree(body);
        String command = request.path("call").asText();
        String answer = "{}";
        switch (command) {
        case "Conf_dialCall":
            call(request.path("params").path("number").asText());
            break;
        case "Conf_terminateConferenceCalls":
            hangUp();
            break;
        case "Conf_getNumConnectedCalls":
            answer = "{\"total\":" + (inCall ? 1 : 0) + "}";
            break;
        case "Audio_mute":
        case "Audio_unmute":
            muted = command.equals("Audio_mute");
            break;
        case "Audio_getMuteState":
            answer = "{\"state\":\"" + (muted ? "muted" : "unmuted") + "\"}";
            break;
        default:
            reply(exchange, 404, "application/json", "{\"error\":\"unknown call\"}");
            return;
        }
        reply(exchange, 200, "application/json", answer);
    }

    private void tely(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        // the device answers refusals as plain text, not as JSON
        if ("nolicense".equals(option)) {
            reply(exchange, 200, "text/plain", "Tely Device API license not found!");
            return;
        }
        if (!password.equals(query.get("token"))) {
            reply(exchange, 200, "text/plain", "Authentication failure");
            return;
        }
        JsonNode value = query.containsKey("value") ? JSON.readTree(query.get("value")) : JSON.createObjectNode();
        switch (path) {
        case "/api/v1/callstatus":
            reply(exchange, 200, "application/json", "{\"incall\":" + inCall + ",\"callid\":\"7\",\"status\":[{\"7\":{\"audiomuted\":" + muted + "}}]}");
            return;
        case "/api/v1/service/sip/call/start/":
            call(value.path("touri").asText());
            break;
        case "/api/v1/service/bluejeans/call/start/":
            call(value.path("meetingid").asText() + (value.path("passcode").asText().isEmpty() ? "" : "." + value.path("passcode").asText()));
            break;
        case "/api/v1/service/sip/call/end/":
            hangUp();
            break;
        case "/api/v1/service/sip/call/mutemic":
            muted = value.path("mutemic").asBoolean();
            break;
        default:
            reply(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        reply(exchange, 200, "application/json", "{\"result\":\"ok\"}");
    }

    // ---- SSH device

    private String ssh(String command) {
        System.out.println(kind + " <- " + command);
        if (command.equals("control wakeup")) {
            return "ok";
        } else if (command.startsWith("control call dial -p ")) {
            String[] words = command.split(" ");
            call(words[words.length - 1]);
            return "ok";
        } else if (command.equals("control call hangup -a")) {
            hangUp();
            return "ok";
        } else if (command.equals("status call active")) {
            return inCall ? "1,Connected," + number : "0 calls";
        } else if (command.equals("get audio mute")) {
            return muted ? "on" : "off";
        } else if (command.equals("set audio mute on") || command.equals("set audio mute off")) {
            muted = command.endsWith("on");
            return "ok";
        }
        return "error,unknown command";
    }

    // ---- helpers

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static Document xml(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    private static boolean has(Document document, String element) {
        return document.getElementsByTagName(element).getLength() > 0;
    }

    private static String text(Document document, String element) {
        NodeList nodes = document.getElementsByTagName(element);
        return nodes.getLength() == 0 ? null : ((Element) nodes.item(0)).getTextContent();
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
