/*
 * Builds Jersey web targets for an endpoint's HTTP control interface and attaches the credentials
 * its control protocol expects. forEndpoint picks a port and scheme, creates the target through
 * getTarget, then passes it to configureAuth, which decrypts the password only when a username or
 * password is set. Clients come from an injected provider, either raw or wrapped so
 * try-with-resources can close them.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.http.PostAuthenticationFilter;

@Component
@Profile("default")
public class WebTargetFactory {

	@Autowired
	private PasswordDecryptionService decrypter;
	@Autowired
	private Provider<Client> clientProvider;

	public WebTarget forEndpoint(Client client, Endpoint endpoint) {
		Integer port = endpoint.getPort();
		ControlProtocol controlProtocol = endpoint.getControlProtocol();
		// Port order: the endpoint's own port, else the protocol default, else 80.
		if (null == port) {
			if (null == controlProtocol) {
				// no protocol known, so just default to 80
				port = 80;
			} else {
				port = controlProtocol.getDefaultControlPort();
			}
		}
		try {
			// Only ports 443 and 8443 select https; for example, a null port with a protocol
			// default of 443 gives https on 443, while 8080 stays http.
			String scheme = port == 443 || port == 8443 ? "https" : "http";
			URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);

			// Build a target and configure its authentication:
			WebTarget target = getTarget(client, uri);
			target = configureAuth(endpoint, controlProtocol, target);
			
			return target;
		} catch (URISyntaxException e) {
			// Both checked failures are rethrown unchecked, so callers of forEndpoint see a
			// RuntimeException.
			throw new RuntimeException(e);
		} catch (EncryptionException e) {
			throw new RuntimeException(e);
		}
	}

	public WebTarget configureAuth(Endpoint endpoint, ControlProtocol controlProtocol, WebTarget target) throws EncryptionException {
		String username = endpoint.getUsername();
		// Auth is skipped entirely when neither username nor stored password has text, leaving the
		// target unauthenticated.
		if (StringUtils.hasText(username) || StringUtils.hasText(endpoint.getPassword())) {
			if (username == null) {
				username = "";
			}
			String decryptedPassword = decrypter.decryptPassword(endpoint);
			
			if (ControlProtocol.POLYCOM_HTTP_REALPRESENCE.equals(controlProtocol)) {
				target.register(new PostAuthenticationFilter(username, decryptedPassword));
			} else if (ControlProtocol.TELY_HTTP.equals(controlProtocol)) {
				/* Piggyback the apikey as the token param, even for GET requests. */
				target = target.queryParam("token", decryptedPassword);
			} else {
				/* Universal (digest-capable) auth if there is a username, basic auth otherwise or for MESH. */
				HttpAuthenticationFeature authenticationFeature;

				// Basic auth sends credentials up front; universal lets the server's challenge
				// choose basic or digest. An empty username or the MESH protocol uses basic.
				if (username.isEmpty() || ControlProtocol.MESH.equals(controlProtocol)) {
					authenticationFeature = HttpAuthenticationFeature.basic(username, decryptedPassword);
				} else {
					authenticationFeature = HttpAuthenticationFeature.universal(username, decryptedPassword);
				}
				target.register(authenticationFeature);
			}
		}
		// The returned target can differ from the one passed in, because the token branch replaces
		// it with a derived target, so callers must use the return value.
		return target;
	}

	public WebTarget getTarget(Client client, URI uri) {
		return client.target(uri);
	}
	
	public Client getRawClient() {
		return clientProvider.get();
	}
	public AutoClosableClient newAutoClosableClient() {
		return new AutoClosableClientImpl(getRawClient());
	}

}
