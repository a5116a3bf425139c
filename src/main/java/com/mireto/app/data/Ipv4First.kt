package com.mireto.app.data

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Ipv4First — prefer IPv4 addresses over IPv6 in DNS lookups, so OkHttp tries
 * IPv4 first and IPv6 afterwards.
 *
 * Relies on [List.sortedBy] being STABLE: entries of the same family (IPv4 first,
 * then everything else) keep the order [Dns.SYSTEM] returned.
 */
object Ipv4First : Dns {
    /**
     * false sorts before true, so [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
     */
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
}
