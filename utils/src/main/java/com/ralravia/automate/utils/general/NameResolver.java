/*
 * Resolves host names and IP addresses while bounding how long a slow DNS lookup can block the
 * caller. getByName, getRemoteName and resolveName each start a thread named "Name Resolver", join
 * it for nameResolutionTimeout milliseconds, and then read whatever that thread has put into a
 * shared collection. An empty collection means no answer arrived in time. getRemoteName builds on
 * getByName, and namesNetworkEquivalent compares the name sets that resolveName produces;
 * getLocalIpAddresses and getHostIps call the platform lookups directly, with no timeout.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class NameResolver
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NameResolver.class);

	/**
	 * Milliseconds passed to Thread.join by the three bounded lookups; 0 makes join wait until the
	 * lookup thread finishes.
	 */
	private long nameResolutionTimeout;

	public NameResolver(long nameResolutionTimeout){
		this.nameResolutionTimeout = nameResolutionTimeout;
	}

	public Collection<String> getLocalIpAddresses()
	{
		Set<String> ipAddresses = new TreeSet<>();

		try {

			final Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();

			InetAddress ip = null;
			while (allNetInterfaces.hasMoreElements()) {

				final NetworkInterface netInterface = allNetInterfaces.nextElement();
				final Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {

					ip = addresses.nextElement();

					if (ip != null) {

						ipAddresses.add(ip.getHostAddress());
					}
				}
			}
		}
		catch (Exception e) {
			// Enumeration errors are only printed, so the caller gets whatever addresses were
			// collected before the failure, possibly none, in sorted order without duplicates.
			System.err.println(e.getMessage());
		}

		return ipAddresses;
	}

	public Set<String> getHostIps(String hostname) throws UnknownHostException
	{
		Set<String> results = new HashSet<>();
		// A name that does not resolve makes getAllByName throw UnknownHostException, which
		// reaches the caller.
		for (InetAddress addr : InetAddress.getAllByName(hostname)) {
			String result = addr.getHostAddress();
			// IPv6 addresses should be enclosed in brackets
			if (addr instanceof Inet6Address && !result.startsWith("[")) {
				// For the loopback ::1, getHostAddress gives 0:0:0:0:0:0:0:1, which is stored as
				// [0:0:0:0:0:0:0:1].
				result = "["+result+"]";
			}
			results.add(result);
		}
		return results;
	}

	public String getRemoteName(HttpServletRequest request)
	{
		// Starting from the numeric address means it is returned unchanged when the lookup fails
		// or times out.
		String name = request.getRemoteAddr();
		final InetAddress address = getByName(request.getRemoteAddr());
		if(address != null){
			// Synchronized because the lookup thread adds to this list while this thread reads it
			// after the join.
			final List<String> canonicalNames = Collections.synchronizedList(new ArrayList<String>());
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					canonicalNames.add(address.getCanonicalHostName());
				}
			});
			thread.setName("Name Resolver");
			thread.start();
			try {
				thread.join(nameResolutionTimeout);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for callers further up; the method still goes on
				// with whatever has arrived.
				Thread.currentThread().interrupt();
			}
			if(!canonicalNames.isEmpty()){
				String canonicalName = canonicalNames.get(0);
				if(!canonicalName.equals(name)){
					name = canonicalName+" ("+name+")";
				}
			}
		}
		return name;
	}

	public boolean namesNetworkEquivalent(InetSocketAddress address1, InetSocketAddress address2)
	{
		Set<String> names1 = resolveName(address1);
		Set<String> names2 = resolveName(address2);

		return namesNetworkEquivalent(names1, names2);
	}

	/**
	 * True when either set holds "*" or the sets share at least one exactly equal, case-sensitive
	 * string. Because the intersection runs on a copy, neither argument is modified; for example,
	 * {"a:80","b:80"} and {"b:80"} share "b:80".
	 */
	public boolean namesNetworkEquivalent(Set<String> names1, Set<String> names2)
	{
		// If either name is * (meaning matches any possible name) then they are
		// network equivalent
		if(names1.contains("*") || names2.contains("*")) {
			return true;
		}

		Set<String> copy1 = new TreeSet<>();
		copy1.addAll(names1);
		copy1.retainAll(names2);
		if(copy1.size() > 0) {
			return true;
		}

		return false;
	}

	public Set<String> resolveName(final InetSocketAddress address)
	{
		Set<String> names = Collections.synchronizedSet(new TreeSet<String>());

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				InetSocketAddress resolvedAddress = address;
				String[] locationSplits = resolvedAddress.toString().split(":");
				String hostname = locationSplits[0];

				String[] hosts = hostname.split("/");
				Collections.addAll(names, hosts);
				// Only an unresolved address gets a second attempt, by building a new
				// InetSocketAddress, which performs a lookup; locationSplits[1] must hold the
				// port.
				if (resolvedAddress.getAddress() == null) {
					if (hostname.contains("/")) {
						hostname = hostname.substring(hostname.indexOf("/"));
					}

					if (!hostname.equals("<unresolved>")) {
						resolvedAddress = new InetSocketAddress(hostname, Integer.parseInt(locationSplits[1]));
					}
				}

				if (resolvedAddress.getAddress() != null) {
					if (resolvedAddress.getAddress().getHostAddress() != null) {
						names.add(resolvedAddress.getAddress().getHostAddress().toLowerCase() + ":" + resolvedAddress.getPort());
					}
					if (resolvedAddress.getAddress().getCanonicalHostName() != null) {
						names.add(resolvedAddress.getAddress().getCanonicalHostName().toLowerCase() + ":" + resolvedAddress.getPort());
					}
					if (resolvedAddress.getAddress().getHostName() != null) {
						names.add(resolvedAddress.getAddress().getHostName().toLowerCase() + ":" + resolvedAddress.getPort());
					}
				}

				if (resolvedAddress.getHostName() != null) {
					names.add(resolvedAddress.getHostName());
				}

				if (resolvedAddress.getHostString() != null) {
					names.add(resolvedAddress.getHostString());
				}

				if (names.isEmpty()) {
					LOGGER.warn("Could not resolve address " + resolvedAddress);
				}
			}
		});
		thread.setName("Name Resolver");
		thread.start();

		try {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Waiting " + nameResolutionTimeout * 2 + " ms for resolution");
			}
			// After the wait the thread is only interrupted; it may keep running and keep adding
			// to names, so the caller receives a copy.
			thread.join(nameResolutionTimeout);
			if(thread.isAlive()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Resolution did not complete during timeout");
				}
				thread.interrupt();
			}
		} catch (InterruptedException e) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Resolution did not complete during timeout");
			}
			thread.interrupt();
		}

		LOGGER.info("Resolve Name Done");

		// A copy is returned so that an overrunning lookup cannot change the caller's set.
		synchronized (names) {
			return new TreeSet<>(names);
		}
	}

	/**
	 * Returns null when the name does not resolve, because UnknownHostException is swallowed, or
	 * when no answer arrives within nameResolutionTimeout.
	 */
	public InetAddress getByName(final String ip)
	{
		final List<InetAddress> addresses = new ArrayList<>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					addresses.add(InetAddress.getByName(ip));
				}catch (UnknownHostException e){
					// Just fall through
				}
			}
		});
		thread.setName("Name Resolver");
		thread.start();

		try {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Waiting " + nameResolutionTimeout  + " ms for "+ip+" resolution");
			}
			thread.join(nameResolutionTimeout);
			if(thread.isAlive()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Resolution did not complete during timeout");
				}
				thread.interrupt();
			}
		} catch (InterruptedException e) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Resolution did not complete during timeout");
			}
			thread.interrupt();
		}
		
		if(addresses.size() > 0) {
			return addresses.get(0);
		}else{
			return null;
		}
	}

}
