/*
 * Stores the online subtitle service token in private shared preferences, trimming it on both
 * write and read.
 */
package com.belsavo.server

import android.content.Context
import android.content.SharedPreferences

/** 在线字幕配置（ASSRT token 等，本地持久化） */
object SubtitleConfig {
    private const val PREFS = "belsavo_subs"
    private const val KEY_ASSRT_TOKEN = "assrt_token"

    fun assrtToken(context: Context): String =
        prefs(context).getString(KEY_ASSRT_TOKEN, "")?.trim().orEmpty()

    fun setAssrtToken(context: Context, token: String) {
        // apply() updates memory at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_ASSRT_TOKEN, token.trim()).apply()
    }

    /**
     * A token counts as configured only when it is at least 16 characters after trimming; an empty
     * or shorter one counts as missing.
     */
    fun isConfigured(context: Context): Boolean = assrtToken(context).length >= 16

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
