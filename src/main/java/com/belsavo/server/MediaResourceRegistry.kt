/*
 * Maps random opaque IDs to canonical files with a sliding 30-minute expiry. issue reuses the live
 * ID recorded in byPath for a path, or mints a new one. resolve returns the file and extends its
 * expiry, or throws IllegalArgumentException for a blank, unknown or expired ID. Removals pass the
 * expected value, so a newer mapping is never dropped.
 */
package com.belsavo.server

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** 受控媒体资源注册表：客户端只能使用签发的资源 ID。 */
object MediaResourceRegistry {
    private const val TTL_MS = 30 * 60 * 1000L
    private const val MAX_ENTRIES = 4000

    private data class Entry(
        val file: File,
        @Volatile var expiresAt: Long
    )

    private val random = SecureRandom()
    private val entries = ConcurrentHashMap<String, Entry>()
    private val byPath = ConcurrentHashMap<String, String>()

    fun issue(file: File): String {
        val canonical = file.canonicalFile
        val path = canonical.path
        val now = System.currentTimeMillis()
        byPath[path]?.let { id ->
            val entry = entries[id]
            if (entry != null && entry.file == canonical) {
                entry.expiresAt = now + TTL_MS
                return id
            }
        }
        cleanup(now)
        var id: String
        do {
            // 18 random bytes encode to exactly 24 unpadded URL-safe Base64 characters, and the
            // loop retries if an ID is already taken.
            val bytes = ByteArray(18).also(random::nextBytes)
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        } while (entries.containsKey(id))
        entries[id] = Entry(canonical, now + TTL_MS)
        byPath[path] = id
        return id
    }

    fun resolve(id: String?): File {
        require(!id.isNullOrBlank()) { "缺少资源标识" }
        val now = System.currentTimeMillis()
        val entry = entries[id] ?: throw IllegalArgumentException("资源标识无效或已过期，请刷新媒体库")
        if (entry.expiresAt < now) {
            entries.remove(id, entry)
            byPath.remove(entry.file.path, id)
            throw IllegalArgumentException("资源标识已过期，请刷新媒体库")
        }
        entry.expiresAt = now + TTL_MS
        return entry.file
    }

    private fun cleanup(now: Long) {
        // Pruning starts only once the map reaches 4000 entries, and it removes only expired ones.
        if (entries.size < MAX_ENTRIES) return
        entries.entries.removeIf { (id, entry) ->
            val expired = entry.expiresAt < now
            if (expired) byPath.remove(entry.file.path, id)
            expired
        }
    }
}
