/*
 * Opens a TCP socket to an endpoint's control port and exchanges newline-terminated text with it.
 * open must succeed before call, since call uses the socket that open creates. close, or a later
 * open, releases that socket.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A plain TCP connection to the endpoint's control port.
 */
public class SocketConnection implements EndpointConnection {
	/**
	 * The value is in milliseconds and serves both as the connect timeout and as the read timeout
	 * for call.
	 */
	private static final int TIMEOUT = 5000;
	private Socket socket;

	@Override
	public String open(Endpoint endpoint) throws IOException {
		Integer port = endpoint.getPort();
		if (null == port) {
			// The port falls back in order: the endpoint's own port, else its control protocol's
			// default, else 80 when no protocol is set.
			port = endpoint.getControlProtocol() == null ? 80 : endpoint.getControlProtocol().getDefaultControlPort();
		}
		// Releases any socket from an earlier open so it is not left open.
		close();
		socket = new Socket();
		socket.connect(new InetSocketAddress(endpoint.getIpAddress(), port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		return null;
	}

	/**
	 * Sends the request as one line and returns the first line of the answer.
	 */
	@Override
	public String call(String request) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to release
			}
			socket = null;
		}
	}

	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true after the socket is closed, so isClosed is checked as
		// well.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
}
