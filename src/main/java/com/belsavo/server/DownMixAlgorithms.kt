package com.belsavo.server

import java.util.Locale

/**
 * Reusable FFmpeg audio filter strings for multichannel-to-stereo downmix.
 */
object DownMixAlgorithms {
    val DEFAULT_ALGORITHM = Algorithm.Ac4
    const val DEFAULT_BOOST = 1.0f

    enum class Algorithm {
        /** No downmix; pass multichannel through unchanged. */
        None,
        /** Fixed pan matrices from [AC4_FILTERS]. */
        Ac4,
        /** Reserved; no filter yet. */
        NightmodeDialogue,
        /** Reserved; no filter yet. */
        Dave750,
        /** Reserved; no filter yet. */
        Rfc7845
    }

    /**
     * Pan filters per normalized layout; center and surrounds are mixed in at 0.707 (-3 dB).
     */
    private val AC4_FILTERS = mapOf(
        // 3.0 FL FR FC
        "3.0" to "pan=stereo|c0=c0+0.707*c2|c1=c1+0.707*c2",
        // 5.0 FL FR FC SL SR
        "5.0" to "pan=stereo|c0=c0+0.707*c2+0.707*c3|c1=c1+0.707*c2+0.707*c4",
        // 5.1 FL FR FC LFE SL SR, LFE dropped
        "5.1" to "pan=stereo|c0=c0+0.707*c2+0.707*c4|c1=c1+0.707*c2+0.707*c5",
        // 7.1: folded to 5.1(side) first, then to stereo
        "7.1" to "pan=5.1(side)|c0=c0|c1=c1|c2=c2|c3=c3|c4=0.707*c4+0.707*c6|c5=0.707*c5+0.707*c7,pan=stereo|c0=c0+0.707*c2+0.707*c4|c1=c1+0.707*c2+0.707*c5",
        // 7.0: folded to 5.0(side) first, then to stereo
        "7.0" to "pan=5.0(side)|c0=c0|c1=c1|c2=c2|c3=0.707*c3+0.707*c5|c4=0.707*c4+0.707*c6,pan=stereo|c0=c0+0.707*c2+0.707*c3|c1=c1+0.707*c2+0.707*c4"
    )

    fun filterForLayout(
        algorithm: Algorithm = DEFAULT_ALGORITHM,
        layout: String,
        boost: Float = DEFAULT_BOOST
    ): String? {
        if (algorithm == Algorithm.None) return null
        val key = normalizeLayout(layout) ?: return null
        // Only Ac4 has filters, so the reserved algorithms return null just like unsupported
        // layouts do.
        val base = when (algorithm) {
            Algorithm.Ac4 -> AC4_FILTERS[key]
            else -> return null
        } ?: return null
        // Gain is applied before the pan. A whole-number boost is printed without a fraction, so
        // 2.0f gives "volume=2,pan=..." and 1.5f gives "volume=1.5,pan=...".
        return if (boost == 1f) base else "volume=${boost.toLong().takeIf { boost == it.toFloat() }?.toString() ?: boost.toString()},$base"
    }

    private fun normalizeLayout(layout: String): String? {
        val value = layout.trim().lowercase(Locale.ROOT)
        if (value.isEmpty()) return null
        // A qualifier such as "5.1(side)" is dropped so it matches the "5.1" key.
        return value.substringBefore('(').trim().let { named ->
            when (named) {
                "stereo", "1", "2", "1.0", "2.0", "mono" -> null
                "3.0", "5.0", "5.1", "7.0", "7.1" -> named
                else -> named.toIntOrNull()?.let { count ->
                    when (count) {
                        2 -> null
                        // A bare channel count maps to a layout: 6 becomes 5.1 and 8 becomes 7.1,
                        // while other counts get no filter.
                        6 -> "5.1"
                        8 -> "7.1"
                        else -> null
                    }
                } ?: named.takeIf { it in AC4_FILTERS }
            }
        }
    }

    /**
     * Mono and stereo sources pass through, and anything above two channels is downmixed.
     */
    fun needsDownmix(channels: Int): Boolean = channels > 2
}
