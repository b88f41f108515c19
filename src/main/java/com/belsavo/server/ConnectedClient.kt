/*
 * Mutable per-address record that ClientTracker updates in place.
 */
package com.belsavo.server

data class ConnectedClient(
    val ip: String,
    var userAgent: String,
    var lastPath: String,
    var lastSeenMs: Long,
    var playing: Boolean
)
