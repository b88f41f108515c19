/*
 * Guards the phone-side HTTP server with one password and bearer-style session tokens. setPassword
 * stores a random 16-byte salt and an iterated SHA-256 hash in SharedPreferences and wipes every
 * issued token; verifyPassword recomputes the hash with the stored salt. Tokens map to expiry
 * times in a concurrent in-memory map that ensureLoaded fills once from a JSON string in
 * preferences, and persist writes the map back after each issue or expiry removal. isAuthorized
 * refuses everything until a password exists, then tries the Authorization header (Bearer or
 * Basic), an x-auth-token header, a token query parameter and finally the cookie, in that order.
 */
package com.belsavo.server

import android.content.Context
import android.util.Base64
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * 手机端：口令（加盐迭代 SHA-256），会话 token 持久化到 SharedPreferences。
 */
object AuthConfig {
    private const val PREF = "car_media_auth"

    private const val KEY_SALT = "pwd_salt"
    private const val KEY_HASH = "pwd_hash"
    private const val KEY_TOKENS = "auth_tokens_json"

    private const val COOKIE = "belsavo_token"
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; the cookie's Max-Age of
     * 2592000 is the same span in seconds.
     */
    private const val TOKEN_TTL_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * Maps each token to its absolute expiry in epoch milliseconds; it only reflects stored tokens
     * after ensureLoaded has run.
     */
    private val tokens = ConcurrentHashMap<String, Long>()
    /**
     * Set once the in-memory tokens reflect preferences; setPassword and revokeAll also set it so
     * a store they just cleared is not read back in.
     */
    @Volatile private var loaded = false

    private val rng = SecureRandom()

    fun isPasswordSet(context: Context): Boolean {
        val p = prefs(context)
        val h = p.getString(KEY_HASH, null)
        val s = p.getString(KEY_SALT, null)
        // Both values must be non-blank; a hash without its salt counts as no password.
        return !h.isNullOrBlank() && !s.isNullOrBlank()
    }

    fun setPassword(context: Context, password: String) {
        require(password.length >= 4) { "口令至少 4 位" }
        val salt = ByteArray(16).also { rng.nextBytes(it) }
        val hash = hash(password, salt)
        prefs(context).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .remove(KEY_TOKENS)
            .apply()
        // Clearing the map here means every session issued under the old password stops validating
        // at once.
        tokens.clear()
        loaded = true
    }

    fun verifyPassword(context: Context, password: String): Boolean {
        if (!isPasswordSet(context)) return false
        val p = prefs(context)
        // The empty-string fallbacks only matter if a key disappears after isPasswordSet returned
        // true.
        val salt = Base64.decode(p.getString(KEY_SALT, "") ?: "", Base64.NO_WRAP)
        val want = Base64.decode(p.getString(KEY_HASH, "") ?: "", Base64.NO_WRAP)
        val got = hash(password, salt)
        // Compares the two digests in constant time.
        return MessageDigest.isEqual(want, got)
    }

    fun issueToken(context: Context): String {
        ensureLoaded(context)
        val bytes = ByteArray(24).also { rng.nextBytes(it) }
        val t = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        // Each new token expires TOKEN_TTL_MS after issue; persist also prunes entries that have
        // already expired.
        tokens[t] = System.currentTimeMillis() + TOKEN_TTL_MS
        persist(context)
        return t
    }

    fun revokeAll(context: Context) {
        tokens.clear()
        prefs(context).edit().remove(KEY_TOKENS).apply()
        loaded = true
    }

    fun isAuthorized(context: Context, session: NanoHTTPD.IHTTPSession): Boolean {
        if (!isPasswordSet(context)) return false
        ensureLoaded(context)
        val authz = session.headers["authorization"]?.trim()
        if (!authz.isNullOrBlank()) {
            when {
                authz.startsWith("Bearer ", ignoreCase = true) ->
                    if (validToken(context, authz.substring(7).trim())) return true
                authz.startsWith("Basic ", ignoreCase = true) ->
                    try {
                        val raw = String(
                            Base64.decode(authz.substring(6).trim(), Base64.DEFAULT),
                            Charsets.UTF_8,
                        )
                        // Only the text after the first colon is checked and the user part is
                        // ignored; with no colon, the whole decoded string is treated as the
                        // password.
                        val pw = raw.substringAfter(':', raw)
                        if (verifyPassword(context, pw)) return true
                    } catch (_: Exception) {
                    }
            }
        }
        // Each later source is consulted only when the earlier ones did not authorize.
        val hdr = session.headers["x-auth-token"]?.trim()
        if (!hdr.isNullOrBlank() && validToken(context, hdr)) return true
        val q = session.parms["token"]?.trim()
        if (!q.isNullOrBlank() && validToken(context, q)) return true
        val cookie = parseCookie(session.headers["cookie"])[COOKIE]
        if (!cookie.isNullOrBlank() && validToken(context, cookie)) return true
        return false
    }

    fun cookieHeader(token: String): String =
        "$COOKIE=$token; Path=/; Max-Age=2592000; SameSite=Lax"

    fun cookieName(): String = COOKIE

    private fun validToken(context: Context, token: String): Boolean {
        if (token.isBlank()) return false
        ensureLoaded(context)
        val exp = tokens[token] ?: return false
        // Expired tokens are dropped lazily on lookup, and the removal is persisted.
        if (exp < System.currentTimeMillis()) {
            tokens.remove(token)
            persist(context)
            return false
        }
        return true
    }

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            // A second check inside the lock, so two threads that both pass the first check load
            // only once.
            if (loaded) return
            try {
                val raw = prefs(context).getString(KEY_TOKENS, null)
                if (!raw.isNullOrBlank()) {
                    val o = JSONObject(raw)
                    val now = System.currentTimeMillis()
                    val it = o.keys()
                    while (it.hasNext()) {
                        val k = it.next()
                        val exp = o.optLong(k, 0)
                        // Missing or non-numeric values read as 0 and are skipped along with
                        // expired ones.
                        if (exp > now) {
                            tokens[k] = exp
                        }
                    }
                }
            } catch (_: Exception) {
            }
            // Marked loaded even when the JSON fails to parse, so a corrupt store yields an empty
            // token set rather than a retry on every call.
            loaded = true
        }
    }

    private fun persist(context: Context) {
        try {
            val o = JSONObject()
            val now = System.currentTimeMillis()
            // Pruning changes the shared map as well as what gets written.
            tokens.entries.removeIf { it.value < now }
            for ((k, v) in tokens) {
                o.put(k, v)
            }
            prefs(context).edit().putString(KEY_TOKENS, o.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Computes H = SHA-256(salt ‖ password), then 1000 rounds of H = SHA-256(H ‖ salt), 1001
     * digests in all; changing the count or order invalidates every stored hash.
     */
    private fun hash(password: String, salt: ByteArray): ByteArray {
        var digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        digest.update(password.toByteArray(Charsets.UTF_8))
        var h = digest.digest()
        repeat(1000) {
            digest = MessageDigest.getInstance("SHA-256")
            digest.update(h)
            digest.update(salt)
            h = digest.digest()
        }
        return h
    }

    private fun parseCookie(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split(';')
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                // Skips fragments with no '=' or with '=' at index 0 (an empty name); if a name
                // repeats, toMap keeps the last value.
                if (idx <= 0) return@mapNotNull null
                part.substring(0, idx).trim() to part.substring(idx + 1).trim()
            }
            .toMap()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
