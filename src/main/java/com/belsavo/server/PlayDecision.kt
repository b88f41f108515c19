/*
 * Maps a stream's compatibility flags to one of four delivery tiers and reports which tracks need
 * re-encoding, plus a short reason tag. Any video trouble (forced or unsupported codec) yields
 * Transcode. Audio-only trouble yields DirectStream with only audio re-encoded. With neither, the
 * container flag picks Remux over DirectPlay.
 */
package com.belsavo.server

/** 串流档位判定：DirectPlay / Remux / DirectStream / Transcode */
object PlayDecision {

    enum class Tier { DirectPlay, Remux, DirectStream, Transcode }

    data class Result(
        val tier: Tier,
        val forceVideo: Boolean,
        val forceAudio: Boolean,
        val reason: String,
    )

    fun decide(
        forceVideo: Boolean,
        forceAudio: Boolean,
        videoCodecUnsupported: Boolean,
        audioChannels: Int,
        maxAudioChannels: Int = 2,
        needsContainerRemux: Boolean = false,
    ): Result {
        val videoBad = forceVideo || videoCodecUnsupported
        /**
         * Audio counts as bad when forced or when it has more channels than allowed; for example,
         * 6 channels with the default limit of 2 sets it.
         */
        val audioBad = forceAudio || audioChannels > maxAudioChannels

        if (!videoBad && !audioBad) {
            return if (needsContainerRemux) {
                Result(Tier.Remux, false, false, "containerRemux")
            } else {
                Result(Tier.DirectPlay, false, false, "compatible")
            }
        }
        if (!videoBad && audioBad) {
            // Reason strings embed the limit, so maxAudioChannels 2 gives "channels>2"; the remux
            // variants are checked first and win over the others.
            val reason = when {
                needsContainerRemux && forceAudio -> "remux+forceAudio"
                needsContainerRemux -> "remux+channels>$maxAudioChannels"
                forceAudio && audioChannels > maxAudioChannels -> "forceAudio+channels>$maxAudioChannels"
                forceAudio -> "forceAudio"
                else -> "channels>$maxAudioChannels"
            }
            return Result(Tier.DirectStream, false, true, reason)
        }
        val reason = when {
            forceVideo && videoCodecUnsupported -> "forceVideo+codecUnsupported"
            forceVideo -> "forceVideo"
            else -> "codecUnsupported"
        }
        /**
         * The audio flag is recomputed, so in Transcode audio is re-encoded only if it is also
         * bad; needsContainerRemux plays no part in this branch or its reason.
         */
        return Result(
            Tier.Transcode,
            forceVideo = videoBad,
            forceAudio = forceAudio || audioChannels > maxAudioChannels,
            reason = reason,
        )
    }
}
