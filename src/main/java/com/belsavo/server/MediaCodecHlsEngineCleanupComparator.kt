/*
 * A missing file reports lastModified 0, so it sorts first, and equal timestamps compare as equal.
 */
package com.belsavo.server

import java.io.File

/** HLS 缓存清理：按修改时间排序，最旧文件在前。 */
class MediaCodecHlsEngineCleanupComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        a.lastModified().compareTo(b.lastModified())
}
