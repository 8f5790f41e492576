package vc.bjn.catalyst.listenerservice.remote.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Logs in to a RealPresence device before each request: POSTs the username and password to the
 * device's /rest/session resource and carries the session it answers with as the session_id
 * cookie. A refused login ends the request with the device's answer.
 */
public class PostAuthenticationFilter implements ClientRequestFilter {
	private final String username;
	private final String password;

	public PostAuthenticationFilter(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		URI sessionUri = UriBuilder.fromUri(requestContext.getUri()).replacePath("/rest/session").replaceQuery(null).build();
		Map<String, String> login = new HashMap<>();
		login.put("action", "Login");
		login.put("user", username);
		login.put("password", password);

		Response response = requestContext.getClient().target(sessionUri).request().post(Entity.json(login));
		if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
			requestContext.abortWith(response);
			return;
		}
		String sessionId = response.readEntity(JsonNode.class).path("session").path("sessionId").asText();
		requestContext.getHeaders().add(HttpHeaders.COOKIE, "session_id=" + sessionId);
	}
}
