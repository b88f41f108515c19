/*
 * Keeps recently seen clients in a concurrent in-memory map keyed by address; touch records each
 * request, and snapshot drops entries idle over five minutes before returning newest first.
 */
package com.belsavo.server

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.ConcurrentHashMap

object ClientTracker {
    private val clients = ConcurrentHashMap<String, ConnectedClient>()
    private const val TTL_MS = 5 * 60_000L

    fun touch(session: NanoHTTPD.IHTTPSession, path: String, playing: Boolean = false) {
        val ip = session.headers["http-client-ip"] ?: session.headers["remote-addr"] ?: "unknown"
        val ua = session.headers["user-agent"] ?: "-"
        val now = System.currentTimeMillis()
        // compute updates each address atomically; playing is only ever set true here, never
        // reset, and clients lacking both address headers share one "unknown" entry.
        clients.compute(ip) { _, existing ->
            val c = existing ?: ConnectedClient(ip, ua, path, now, playing)
            c.userAgent = ua
            c.lastPath = path
            c.lastSeenMs = now
            if (playing) c.playing = true
            c
        }
    }

    fun snapshot(): List<ConnectedClient> {
        val cutoff = System.currentTimeMillis() - TTL_MS
        clients.entries.removeIf { it.value.lastSeenMs < cutoff }
        return clients.values.sortedByDescending { it.lastSeenMs }
    }

    fun clear() {
        clients.clear()
    }
}
