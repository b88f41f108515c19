/*
 * Keeps the list of watched directories as a JSON array in private SharedPreferences, where list
 * reads it back and save rewrites it whole. Save also writes filesDir/config.json with the same
 * array plus a host and ServerService.PORT. The mutators add and remove each read the current
 * list, change it and save the full list again.
 */
package com.belsavo.server

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object DirConfig {
    private const val PREF = "car_media_config"
    private const val KEY_DIRS = "dirs"
    private val idRegex = Regex("""^[A-Za-z0-9_-]{1,32}$""")

    fun list(context: Context): List<WatchDir> {
        val raw = prefs(context).getString(KEY_DIRS, "[]") ?: "[]"
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing recursive flag reads as true, while a missing id or path makes getString
            // throw.
            WatchDir(
                id = o.getString("id"),
                path = o.getString("path"),
                recursive = o.optBoolean("recursive", true),
            )
        }
    }

    fun save(context: Context, dirs: List<WatchDir>) {
        val arr = JSONArray()
        dirs.forEach { d ->
            arr.put(JSONObject()
                .put("id", d.id)
                .put("path", d.path)
                .put("recursive", d.recursive))
        }
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // config.json is written synchronously right after.
        prefs(context).edit().putString(KEY_DIRS, arr.toString()).apply()
        // 同时写 filesDir/config.json
        File(context.filesDir, "config.json").writeText(
            JSONObject()
                .put("host", "0.0.0.0")
                .put("port", ServerService.PORT)
                .put("dirs", arr)
                .toString(2)
        )
    }

    fun add(context: Context, path: String, idInput: String?, recursive: Boolean, create: Boolean): WatchDir {
        val p = path.trim()
        require(p.isNotEmpty()) { "path 不能为空" }
        val f = File(p)
        if (create) f.mkdirs()
        require(f.exists()) { "目录不存在: ${f.absolutePath}" }
        require(f.isDirectory) { "不是目录: ${f.absolutePath}" }

        val current = list(context).toMutableList()
        // A null or blank id falls back to one derived from the folder name that avoids every
        // existing id.
        val finalId = (idInput?.trim()).orEmpty().ifEmpty { suggestId(f.name, current.map { it.id }.toSet()) }
        // The pattern allows 1 to 32 letters, digits, underscores or hyphens.
        require(finalId.matches(idRegex)) { "id 仅允许字母数字、下划线、短横线" }
        require(current.none { it.id == finalId }) { "id 已存在: $finalId" }

        // 存 absolutePath 而非用户输入
        val dir = WatchDir(id = finalId, path = f.absolutePath, recursive = recursive)
        current += dir
        save(context, current)
        return dir
    }

    fun remove(context: Context, id: String) {
        // An unknown id leaves the list unchanged, but both stores are still rewritten.
        save(context, list(context).filter { it.id != id })
    }

    /** 原始 path 与绝对路径都返回，并附带目录是否存在 */
    fun payload(context: Context): List<Map<String, Any>> =
        list(context).map { d ->
            val f = File(d.path)
            mapOf(
                "id" to d.id,
                "path" to d.path,
                "resolved" to f.absolutePath,
                "recursive" to d.recursive,
                "exists" to f.isDirectory,
            )
        }

    private fun suggestId(name: String, used: Set<String>): String {
        // Runs of disallowed characters become one underscore, so "My Movies!" becomes
        // "My_Movies". A name with no usable characters becomes "media".
        val raw = name.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').ifEmpty { "media" }.take(32)
        var cand = raw; var i = 2
        // If "My_Movies" is taken, this tries "My_Movies_2", then "My_Movies_3", cutting the base
        // so the result stays within 32 characters.
        while (cand in used) { cand = "${raw.take(32 - "_$i".length)}_$i"; i++ }
        return cand
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
