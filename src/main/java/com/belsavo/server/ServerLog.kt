/*
 * Mirrors each message to logcat and, once init has set a cache directory, appends a timestamped
 * line to a rotating file. One lock serialises writes, rotation, reads and clearing, so the
 * current file and its single backup stay consistent. Calls to log before init reach only logcat.
 */
package com.belsavo.server

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 文件日志（轮转，UTF-8） */
object ServerLog {
    /**
     * The size is checked before each append; once it is exceeded, the current file becomes the
     * backup, so disk use stays near two files of this size.
     */
    private const val MAX_BYTES = 1_500_000L

    @Volatile private var dir: File? = null
    private val lock = Any()
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        // The volatile dir allows this unlocked fast path, and the second check under the lock
        // stops two threads from both setting it.
        if (dir != null) return
        synchronized(lock) {
            if (dir != null) return
            dir = File(context.applicationContext.cacheDir, "logs").apply { mkdirs() }
            // This runs while the lock is held; JVM monitors are re-entrant, so the synchronized
            // block inside log does not deadlock.
            log("ServerLog", "日志初始化: ${dir?.absolutePath}")
        }
    }

    fun log(tag: String, msg: String) {
        Log.i("BelsaVoLog", "$tag: $msg")
        val d = dir ?: return
        synchronized(lock) {
            // The shared formatter is not thread-safe, so it is used under the lock too.
            val line = "${fmt.format(Date())} [$tag] $msg\n"
            // Any I/O failure is swallowed, so logging never throws to callers and a failed line
            // is simply lost.
            try {
                val f = File(d, "server.log")
                if (f.length() > MAX_BYTES) {
                    val old = File(d, "server.1.log")
                    // Any earlier backup is deleted first, so only one older generation is kept.
                    if (old.exists()) old.delete()
                    f.renameTo(old)
                }
                f.appendText(line)
            } catch (_: Exception) {}
        }
    }

    /** 读取现有日志内容（旧文件+当前文件） */
    fun readAll(): String {
        val d = dir ?: return "(日志未初始化)"
        return synchronized(lock) {
            buildString {
                // The backup is read before the current file so the text stays in chronological
                // order.
                File(d, "server.1.log").takeIf { it.isFile }?.let { append(it.readText()) }
                File(d, "server.log").takeIf { it.isFile }?.let { append(it.readText()) }
            }.ifEmpty { "(暂无日志)" }
        }
    }

    fun clear() {
        val d = dir ?: return
        synchronized(lock) {
            File(d, "server.1.log").delete()
            File(d, "server.log").delete()
        }
        // This is logged after the lock is released, so the fresh file starts with this line.
        log("ServerLog", "日志已清空")
    }
}
