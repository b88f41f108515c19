/*
 * Keeps the transcode cache in the hls and fmp4 folders under the app cache directory within
 * bounds by deleting files. sweep makes three passes in order: it trims each session folder's
 * segments, deletes idle sessions, then deletes the oldest unprotected sessions until the size
 * total fits, trimming harder if it still does not. The two atomics are shared by every call: one
 * stops sweeps from overlapping and the other spaces out non-forced runs. trimSessionSegments
 * refreshes a folder's modification time when it deletes, and the idle pass and the oldest-first
 * ordering both read that time.
 */
package com.belsavo.server

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 转码缓存自动清理（后台 GC）。
 *
 * 策略（按顺序执行）：
 * 1. 裁剪分片 — 每个会话目录仅保留最近 KEEP_SEGMENTS 个 seg_xxxxx.ts（活跃会话也会裁剪，
 *    防止单个长视频会话把 cacheDir 撑爆）。
 * 2. 清理空闲会话 — 超过 MAX_IDLE_MS 的会话目录整删。
 * 3. 总量配额 — 若 > MAX_TOTAL_BYTES，再按 lastModified 从老到新删到达标；
 *    排除 protectKeys。仍超限时把各会话裁剪到 KEEP_SEGMENTS / 2 个分片。
 *
 * sweep 内部异常只记录日志，不抛到调用方。
 */
object TranscodeCacheJanitor {

    private const val TAG = "CacheJanitor"

    /** 转码目录总上限（跨 hls/ 与 fmp4/） */
    const val MAX_TOTAL_BYTES: Long = 400L * 1024 * 1024

    /** 每个会话目录默认保留的分片数 */
    const val KEEP_SEGMENTS = 48

    /** 超过此空闲时间删整个会话目录 */
    const val MAX_IDLE_MS = 20 * 60 * 1000L

    /** GC 轮询周期 */
    const val PERIOD_MS = 2 * 60 * 1000L

    /**
     * Taken by compareAndSet and released in finally, so a sweep that throws still frees it for
     * the next call.
     */
    private val running = AtomicBoolean(false)
    /**
     * Start time of the last sweep that got the lock; at 0, the first non-forced call always
     * passes the 15-second check.
     */
    private val lastRunMs = AtomicLong(0L)

    /**
     * Builds both folder handles fresh on each call without creating them, so callers check
     * isDirectory before listing.
     */
    fun cacheRoots(context: Context): List<File> {
        val root = context.cacheDir
        return listOf(
            File(root, "hls"),
            File(root, "fmp4")
        )
    }

    /**
     * A missing root adds 0 through dirSize.
     */
    fun totalBytes(context: Context): Long =
        cacheRoots(context).sumOf { dirSize(it) }

    /**
     * 执行一轮 GC；距上次执行不足 15 秒或已有一轮在运行时直接返回。
     *
     * @param protectKeys 这些会话目录跳过整目录删除
     * @param noTrimKeys 这些会话目录跳过逐段裁剪
     * @param force true 跳过 15 秒间隔检查立即执行
     */
    fun sweep(
        context: Context,
        protectKeys: Set<String> = emptySet(),
        noTrimKeys: Set<String> = emptySet(),
        force: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        // The time check comes before the lock, so a throttled call never holds running.
        if (!force && now - lastRunMs.get() < 15_000L) return
        if (!running.compareAndSet(false, true)) return
        try {
            // Set only after winning the lock, so a call that loses the race does not move the
            // 15-second window.
            lastRunMs.set(now)

            // 1) 裁剪过多分片
            cacheRoots(context).forEach { root ->
                if (!root.isDirectory) return@forEach
                root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                    if (dir.name !in noTrimKeys) trimSessionSegments(dir)
                }
            }

            // 2) 清理过期会话
            cacheRoots(context).forEach { root ->
                if (!root.isDirectory) return@forEach
                root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.lastModified() }
                    ?.forEach { dir ->
                        if (dir.name in protectKeys) return@forEach
                        // Example: MAX_IDLE_MS is 1,200,000 ms, so a folder last modified 21
                        // minutes ago has idle 1,260,000 and is deleted.
                        val idle = now - dir.lastModified()
                        if (idle > MAX_IDLE_MS) {
                            Log.i(TAG, "purge idle ${dir.name} idle=${idle / 1000}s")
                            dir.deleteRecursively()
                        }
                    }
            }

            // 3) 总量配额（从老到新删）
            var total = totalBytes(context)
            if (total <= MAX_TOTAL_BYTES) {
                Log.i(TAG, "cache ok ${formatMb(total)} / ${formatMb(MAX_TOTAL_BYTES)}")
                return
            }
            // Sessions from both roots share one oldest-first list, so quota deletion does not
            // care which root holds them.
            val entries = cacheRoots(context)
                .flatMap { root -> root.listFiles()?.filter { it.isDirectory } ?: emptyList() }
                .filter { it.name !in protectKeys }
                .sortedBy { it.lastModified() }
            for (dir in entries) {
                // Example: total 450MB with the two oldest sessions at 30MB and 40MB; after both
                // are deleted the estimate is 380MB and the loop stops.
                if (total <= MAX_TOTAL_BYTES) break
                val size = dirSize(dir)
                Log.i(TAG, "purge oversized ${dir.name} ${formatMb(size)} (total was ${formatMb(total)})")
                dir.deleteRecursively()
                // total is kept as a running estimate from sizes measured before each delete, not
                // by walking the folders again.
                total -= size
            }
            if (total > MAX_TOTAL_BYTES) {
                cacheRoots(context).forEach { root ->
                    if (!root.isDirectory) return@forEach
                    root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                        if (dir.name !in noTrimKeys) {
                            // KEEP_SEGMENTS / 2 is 24, which is above trim's floor of 8, so this
                            // pass does take effect.
                            trimSessionSegments(dir, keep = KEEP_SEGMENTS / 2)
                        }
                    }
                }
                // Walked again because trimming does not report the bytes it frees.
                total = totalBytes(context)
            }
            Log.i(TAG, "cache after sweep ${formatMb(total)} / ${formatMb(MAX_TOTAL_BYTES)}")
        } catch (e: Throwable) {
            Log.w(TAG, "sweep: ${e.message}")
        } finally {
            running.set(false)
        }
    }

    /**
     * 仅保留最近 [keep] 个 seg_xxxxx.ts；有删除时更新目录 lastModified（空闲计时）。
     */
    fun trimSessionSegments(sessionDir: File, keep: Int = KEEP_SEGMENTS) {
        try {
            // A keep below 8 turns the call into a no-op, which caps how far any session can be
            // trimmed.
            if (!sessionDir.isDirectory || keep < 8) return
            val segments = sessionDir.listFiles()
                ?.filter { it.isFile && it.name.matches(Regex("seg_\\d{5}\\.ts")) }
                ?.sortedBy { it.name }
                ?: return
            if (segments.size <= keep) return
            // Example: 60 segments with keep 48 gives removeCount 12, which deletes list positions
            // 0 through 11.
            val removeCount = segments.size - keep
            var freed = 0L
            for (i in 0 until removeCount) {
                freed += segments[i].length()
                segments[i].delete()
            }
            // freed sums lengths read before deletion, so dropping only zero-length segments
            // leaves the idle clock untouched.
            if (freed > 0) {
                sessionDir.setLastModified(System.currentTimeMillis())
                Log.i(TAG, "trim ${sessionDir.name} drop=$removeCount freed=${formatMb(freed)}")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "trim: ${e.message}")
        }
    }

    /**
     * Returns 0 for a missing path or if the walk throws; for a plain file it returns that file's
     * length.
     */
    fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        return runCatching {
            dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }.getOrDefault(0L)
    }

    /**
     * Example: 419430400 bytes gives 400.0MB.
     */
    private fun formatMb(bytes: Long): String =
        "%.1fMB".format(bytes / (1024.0 * 1024.0))
}
