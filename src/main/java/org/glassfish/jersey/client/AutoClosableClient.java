package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A JAX-RS client that can be used in try-with-resources.
 */
public interface AutoClosableClient extends Client, AutoCloseable {
	@Override
	void close();
}
