package com.belsavo.server

import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Returns seconds, or 0.0 when duration is missing, non-positive or probing throws; e.g. 90500 ms
 * gives 90.5.
 */
internal fun probeDurationSec(input: File): Double {
    return try {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(input.absolutePath)
            val d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            if (d != null && d > 0L) d / 1000.0 else 0.0
        } finally {
            try {
                r.release()
            } catch (_: Exception) {
            }
        }
    } catch (_: Throwable) {
        0.0
    }
}
