/*
 * Holds one SSH session to an endpoint and runs each request on it as a remote command, returning
 * that command's standard output. Callers open with an endpoint, call any number of times, then
 * close; call uses the session that open created. Prototype scope gives each injection point its
 * own instance and therefore its own session.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

@Component
@Scope("prototype")
public class SSHConnection implements EndpointConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(SSHConnection.class);
	private static final int TIMEOUT = 8000;
	private Session session;
	
	@Autowired
	private PasswordDecryptionService decrypter;

	@Override
	public String open(Endpoint endpoint) throws IOException, ListenerServiceException.AuthenticationFailed {
		Integer port = endpoint.getPort();
		if (null == port) {
			port = endpoint.getControlProtocol().getDefaultControlPort();
		}
		final JSch jsch = new JSch();
		// This config is static, so it applies to every JSch session created in the process, not
		// only this one.
		JSch.setConfig("StrictHostKeyChecking", "no");
		try {
			// An earlier session from this instance is disconnected first so it is not left open
			// once the field is overwritten.
			if (session != null && session.isConnected()) {
				LOGGER.warn("Last session was still connected; closing it!");
				session.disconnect();
			}
			session = jsch.getSession(endpoint.getUsername(), endpoint.getIpAddress().getHostAddress(), port);
			session.setPassword(decrypter.decryptPassword(endpoint));
			LOGGER.debug("Connecting to {}:{}...", endpoint.getIpAddress().getHostAddress(), port);
			session.connect(TIMEOUT);
			LOGGER.debug("connected");
			return null;
		} catch (JSchException e) {
			// JSch reports failed logins with messages beginning "Auth" (such as "Auth fail");
			// these become AuthenticationFailed, noting whether a password was configured, while
			// every other JSch error becomes an IOException.
			if (e.getMessage().startsWith("Auth")) {
				throw new ListenerServiceException.AuthenticationFailed(endpoint,
																		endpoint.getUsername(),
																		endpoint.getPassword() != null && !endpoint.getPassword().isEmpty());
			} else {
				throw new IOException("Connection error", e);
			}
		} catch (EncryptionException e) {
			// A password that cannot be decrypted is reported as a login failure, not a connection
			// error.
			throw new ListenerServiceException.AuthenticationFailed(endpoint, "Error decrypting endpoint password", e);
		}
	}

	@Override
	public String call(String request) throws IOException {
		String result = null;
		InputStream stdoutStream = null;
		ChannelExec channel = null;
		try {
			// Each request gets its own exec channel on the shared session, disconnected in the
			// finally block.
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(request);
			LOGGER.debug("Executing command: {}", request);
			channel.setInputStream(null);
			channel.connect(TIMEOUT);
			stdoutStream = channel.getInputStream();
			// Blocks until the remote command closes its stdout, decoding with the platform
			// default charset.
			result = IOUtils.toString(stdoutStream);
			LOGGER.debug("Result: {}", result);
		} catch (JSchException e) {
			throw new IOException(e);
		} finally {
			if (stdoutStream != null) {
				try {
					stdoutStream.close();
				} catch (IOException ex) {

				}
			}

			if (channel != null) {
				channel.disconnect();
			}
		}
		return result;
	}

	@Override
	public void close() {
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	@Override
	public boolean isConnected() {
		return session != null && session.isConnected() && sessionIsAuthenticated(session);
	}

	private boolean sessionIsAuthenticated(Session session) {
		try {
			// Reads JSch's private isAuthed field by reflection; if the field is absent or
			// inaccessible the session counts as not authenticated.
			Field isAuthed = Session.class.getDeclaredField("isAuthed");
			isAuthed.setAccessible(true);
			return isAuthed.getBoolean(session);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			LOGGER.error("Couldn't perform reflection evil");
			return false;
		}
	}

}
