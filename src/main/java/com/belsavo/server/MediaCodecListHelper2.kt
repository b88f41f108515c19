package com.belsavo.server

import android.media.MediaCodecList

internal object MediaCodecListHelper2 {
    /**
     * Counts regular-list encoders advertising video/avc, matched case-insensitively; 0 when none.
     */
    fun avcEncoderCount(): Int {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return list.codecInfos.count { info ->
            info.isEncoder && info.supportedTypes.any { it.equals("video/avc", true) }
        }
    }
}
