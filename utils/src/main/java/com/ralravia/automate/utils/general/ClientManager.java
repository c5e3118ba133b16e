package com.ralravia.automate.utils.general;

import java.net.URI;
import java.security.GeneralSecurityException;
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
 * A client that holds how to build its underlying client, so that it can be rebuilt in place
 * (restart) while callers keep their reference. Every call goes to the current underlying client.
 */
public abstract class ClientManager implements Client {

	/**
	 * Volatile so that calls made without the lock see the client built by the latest restart.
	 */
	private volatile Client client;

	protected ClientManager() throws GeneralSecurityException {
		// createClient runs before any subclass constructor body or field initializer, so it may
		// use only what needs no such setup.
		this.client = createClient();
	}

	protected abstract Client createClient() throws GeneralSecurityException;

	/**
	 * Builds a new underlying client, then closes the previous one.
	 */
	public void restart() throws GeneralSecurityException {
		Client previousClient;
		// Swapping under the lock keeps two restarts from taking the same previous client; the old
		// one is closed after the lock is released, so closing it never holds the lock.
		synchronized (this) {
			previousClient = client;
			client = createClient();
		}
		if (previousClient != null) {
			previousClient.close();
		}
	}

	@Override
	public void close() {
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

	@Override
	public Client property(String name, Object value) {
		// Settings reach only the current client; a client built by a later restart does not get
		// them. This wrapper is returned so chained calls keep going through it.
		client.property(name, value);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass) {
		client.register(componentClass);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, int priority) {
		client.register(componentClass, priority);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, Class<?>... contracts) {
		client.register(componentClass, contracts);
		return this;
	}

	@Override
	public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
		client.register(componentClass, contracts);
		return this;
	}

	@Override
	public Client register(Object component) {
		client.register(component);
		return this;
	}

	@Override
	public Client register(Object component, int priority) {
		client.register(component, priority);
		return this;
	}

	@Override
	public Client register(Object component, Class<?>... contracts) {
		client.register(component, contracts);
		return this;
	}

	@Override
	public Client register(Object component, Map<Class<?>, Integer> contracts) {
		client.register(component, contracts);
		return this;
	}
}
