package com.belsavo.server

import android.content.Context
import java.io.File

/**
 * Resolves FFmpeg/FFprobe executables shipped as lib*.so in the app's native library directory.
 */
object FfmpegBinary {
    fun ffmpeg(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "libffmpeg_bin.so")

    fun ffprobe(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "libffprobe_bin.so")

    /**
     * True only when both files exist. Whether they can be executed is not checked.
     */
    fun available(context: Context): Boolean =
        ffmpeg(context).isFile && ffprobe(context).isFile
}
