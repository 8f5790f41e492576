/*
 * Wraps a JAX-RS Client so it can be used as an AutoClosableClient in try-with-resources. Each
 * method passes its arguments straight to the wrapped client and returns that client's result
 * unchanged. The only state is the wrapped instance, and closing this object closes that client.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * Hands every call on to the wrapped client; close() closes it.
 */
public class AutoClosableClientImpl implements AutoClosableClient {
	/**
	 * The delegate for every call. It is set once in the constructor and never replaced.
	 */
	private final Client client;

	/**
	 * No null check is made here, so a null client only shows up as a NullPointerException on the
	 * first call.
	 */
	public AutoClosableClientImpl(Client client) {
		this.client = client;
	}

	@Override
	public void close() {
		// Runs when a try-with-resources block exits, also when it exits with an exception, so the
		// wrapped client is released without an explicit call.
		client.close();
	}

	@Override
	public WebTarget target(String uri) {
		return client.target(uri);
	}

	@Override
	public WebTarget target(URI uri) {
		return client.target(uri);
	}

	@Override
	public WebTarget target(UriBuilder uriBuilder) {
		return client.target(uriBuilder);
	}

	@Override
	public WebTarget target(Link link) {
		return client.target(link);
	}

	@Override
	public Invocation.Builder invocation(Link link) {
		return client.invocation(link);
	}

	@Override
	public SSLContext getSslContext() {
		return client.getSslContext();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return client.getHostnameVerifier();
	}

	@Override
	public Configuration getConfiguration() {
		return client.getConfiguration();
	}

	/**
	 * Returns what the wrapped client returns, never this wrapper, so a chain of calls that starts
	 * here goes on against the wrapped client.
	 */
	@Override
	public Client property(String name, Object value) {
		return client.property(name, value);
	}

	@Override
	public Client register(Class<?> componentClass) {
		return client.register(componentClass);
	}

	@Override
	public Client register(Class<?> componentClass, int priority) {
		return client.register(componentClass, priority);
	}

	@Override
	public Client register(Class<?> componentClass, Class<?>... contracts) {
		return client.register(componentClass, contracts);
	}

	@Override
	public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
		return client.register(componentClass, contracts);
	}

	@Override
	public Client register(Object component) {
		return client.register(component);
	}

	@Override
	public Client register(Object component, int priority) {
		return client.register(component, priority);
	}

	@Override
	public Client register(Object component, Class<?>... contracts) {
		return client.register(component, contracts);
	}

	@Override
	public Client register(Object component, Map<Class<?>, Integer> contracts) {
		return client.register(component, contracts);
	}
}
