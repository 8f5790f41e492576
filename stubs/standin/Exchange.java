/*
 * Credentials are checked before the body is parsed. The SOAP request is then read with a
 * namespace-aware parser, and only the first CalendarView and the first EmailAddress element are
 * used. A request lacking either element gets a SOAP fault with status 500. For a known mailbox,
 * the answer lists the file's appointments whose start is before the view's end and whose end is
 * after its start, with ids numbered from 1 in file order. For example, a 10:00–11:00 meeting is
 * left out of an 11:00–12:00 view, since its end is not after 11:00.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * STAND-IN for an Exchange server's Web Services (EWS), for the calendar reads the listener makes:
 * answers the FindItem calendar-view search on a mailbox's calendar from a calendar data file,
 * with the appointments that overlap the window the request asks for, after checking the Basic
 * credentials ("DOMAIN\\user" when a domain is given). A mailbox that the file does not hold gets
 * the error Exchange answers for it.
 *
 * Usage: Exchange PORT USERNAME PASSWORD DOMAIN CALENDAR_FILE
 * (then calendar.exchange.soapUri=http://127.0.0.1:PORT/EWS/Exchange.asmx). The file is JSON:
 * {"mailbox@example.com": [{"subject":"...","organizer":"...","start":"2026-12-17T10:00:00Z",
 * "end":"2026-12-17T11:00:00Z","private":false}, ...], ...}
 */
public class Exchange {
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final String authorization;
    private final JsonNode calendars;
    private HttpServer http;

    public Exchange(String username, String password, String domain, File calendarFile) throws IOException {
        String user = domain.isEmpty() ? username : domain.toUpperCase(Locale.ROOT) + "\\" + username;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        calendars = new ObjectMapper().readTree(calendarFile);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: Exchange PORT USERNAME PASSWORD DOMAIN CALENDAR_FILE");
            System.exit(2);
        }
        new Exchange(args[1], args[2], args[3], new File(args[4])).start(Integer.parseInt(args[0]));
        System.out.println("Exchange Web Services at http://127.0.0.1:" + args[0] + "/EWS/Exchange.asmx");
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/EWS/Exchange.asmx", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                Device.reply(exchange, 500, "text/plain", e.toString());
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"exchange\"");
            Device.reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element view = (Element) request.getElementsByTagNameNS(MESSAGES, "CalendarView").item(0);
        Element mailbox = (Element) request.getElementsByTagNameNS(TYPES, "EmailAddress").item(0);
        if (view == null || mailbox == null) {
            Device.reply(exchange, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>Only calendar views of a mailbox are served here</faultstring></s:Fault>"));
            return;
        }
        String address = mailbox.getTextContent();
        Instant from = Instant.parse(view.getAttribute("StartDate"));
        Instant to = Instant.parse(view.getAttribute("EndDate"));
        System.out.println("EWS <- calendar of " + address + " from " + from + " to " + to);

        JsonNode appointments = calendars.get(address);
        if (appointments == null) {
            Device.reply(exchange, 200, "text/xml", envelope(response("Error",
                    "<m:MessageText>The SMTP address has no mailbox associated with it.</m:MessageText>"
                    + "<m:ResponseCode>ErrorNonExistentMailbox</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>")));
            return;
        }
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (JsonNode appointment : appointments) {
            Instant start = Instant.parse(appointment.path("start").asText());
            Instant end = Instant.parse(appointment.path("end").asText());
            if (start.isBefore(to) && end.isAfter(from)) {
                count++;
                items.append("<t:CalendarItem><t:ItemId Id=\"").append(address).append('-').append(count).append("\" ChangeKey=\"1\"/>")
                        .append("<t:Subject>").append(escape(appointment.path("subject").asText())).append("</t:Subject>")
                        .append("<t:Sensitivity>").append(appointment.path("private").asBoolean() ? "Private" : "Normal").append("</t:Sensitivity>")
                        .append("<t:Start>").append(start.truncatedTo(ChronoUnit.SECONDS)).append("</t:Start><t:End>").append(end.truncatedTo(ChronoUnit.SECONDS)).append("</t:End>")
                        .append("<t:Organizer><t:Mailbox><t:Name>").append(escape(appointment.path("organizer").asText()))
                        .append("</t:Name></t:Mailbox></t:Organizer></t:CalendarItem>");
            }
        }
        Device.reply(exchange, 200, "text/xml", envelope(response("Success", "<m:ResponseCode>NoError</m:ResponseCode>"
                + "<m:RootFolder TotalItemsInView=\"" + count + "\" IncludesLastItemInRange=\"true\"><t:Items>" + items + "</t:Items></m:RootFolder>")));
    }

    private static String response(String responseClass, String content) {
        return "<m:FindItemResponse xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
                + "<m:FindItemResponseMessage ResponseClass=\"" + responseClass + "\">" + content
                + "</m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
