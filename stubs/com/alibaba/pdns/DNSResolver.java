// Working replacement for AliDNS's DNSResolver (not served), over the system resolver (InetAddress) with an IPv4 cache.
package com.alibaba.pdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DNSResolver {
    private static final long TTL_MS = 60_000L;
    private static final DNSResolver INSTANCE = new DNSResolver();

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private static final class Entry {
        final String[] ips;
        final long time = System.currentTimeMillis();

        Entry(String[] ips) { this.ips = ips; }
    }

    public static DNSResolver getInstance() { return INSTANCE; }

    /** Resolves now (blocking) and caches the IPv4 addresses; returns the first one, or null if there is none. */
    public String getIPV4ByHost(String host) {
        if (host == null || host.isEmpty()) return null;
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            return null;
        }
        if (ips.isEmpty()) return null;
        cache.put(host, new Entry(ips.toArray(new String[0])));
        return ips.get(0);
    }

    /** The IPv4 addresses an earlier lookup cached for host (older than 60 s only if allowExpired), else an empty array. */
    public String[] getIpsByHostFromCache(String host, boolean allowExpired) {
        Entry entry = host == null ? null : cache.get(host);
        if (entry == null || (!allowExpired && System.currentTimeMillis() - entry.time > TTL_MS)) return new String[0];
        return entry.ips.clone();
    }
}
