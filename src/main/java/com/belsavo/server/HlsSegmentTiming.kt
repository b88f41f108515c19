/*
 * Derives one HLS segment's EXTINF length and sums a playlist's positive EXTINF values.
 */
package com.belsavo.server

/** HLS 段时长计算：每段 EXTINF = 结束点 − segStartRel。 */
internal object HlsSegmentTiming {

    const val DEFAULT_SEG_US: Long = 4_000_000L

    /**
     * @param forcedEndRelUs 强制结束点（微秒，相对 0；为负表示无）
     * @param lastVideoRelPtsUs 无强制结束点时的回退结束点
     * @return 段时长（微秒），已 clamp
     */
    fun segmentDurationUs(
        segStartRelUs: Long,
        forcedEndRelUs: Long,
        lastVideoRelPtsUs: Long,
        maxUs: Long = 6_000_000L,
        minUs: Long = 200_000L
    ): Long {
        // A forced end wins, then the last video PTS, then a 4 s default. For example, a start of
        // 8 s with a last PTS of 9 s gives 1 s, and a forced end of 10 s from 0 is clamped to 6 s.
        val endRel = when {
            forcedEndRelUs >= 0L -> forcedEndRelUs
            lastVideoRelPtsUs >= 0L -> lastVideoRelPtsUs
            else -> segStartRelUs + DEFAULT_SEG_US
        }
        return (endRel - segStartRelUs).coerceIn(minUs, maxUs)
    }

    fun playlistDurationSec(extinfSeconds: List<Double>): Double =
        extinfSeconds.filter { it > 0.0 }.sum()
}
