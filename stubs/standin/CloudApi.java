package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the cloud's HTTP API, as the setup wizard uses it: POST /api/listenerservices with
 * the enterprise's Basic credentials and a ListenerService JSON body creates a listener service
 * and answers it with its new id; wrong credentials get 401.
 *
 * Usage: CloudApi PORT USERNAME PASSWORD (then api.root=http://127.0.0.1:PORT/api/)
 */
public class CloudApi {
    private final String authorization;
    private final AtomicInteger nextId = new AtomicInteger(10001);
    /** The listener services created, by id. */
    public final Map<String, String> listenerServices = new ConcurrentHashMap<>();
    private HttpServer http;

    public CloudApi(String username, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: CloudApi PORT USERNAME PASSWORD");
            System.exit(2);
        }
        new CloudApi(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Cloud API at http://127.0.0.1:" + args[0] + "/api/");
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/listenerservices", this::listenerServices);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void listenerServices(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("API <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Device.reply(exchange, 401, "text/plain", "Not authenticated");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            Device.reply(exchange, 405, "text/plain", "Method not allowed");
        } else {
            ObjectNode listener = (ObjectNode) new ObjectMapper().readTree(body);
            String id = String.valueOf(nextId.getAndIncrement());
            listener.put("id", id);
            listenerServices.put(id, listener.path("name").asText());
            Device.reply(exchange, 201, "application/json", listener.toString());
        }
    }
}
