/*
 * Builds display metadata for a video from a sidecar .nfo XML file and nearby image files, falling
 * back to a caller-supplied title and year. resolve locates the .nfo, parses it into NfoParsed,
 * searches for a local poster using any file hints the .nfo contained, then assembles an Info.
 * Results are cached per absolute path in a concurrent map shared by all callers, and clearCache
 * empties it. toJsonFields turns an Info into a trimmed JSON object.
 */
package com.belsavo.server

import android.util.Xml
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/** Sidecar metadata: .nfo file and poster image beside a video. */
object MediaLibraryMeta {

    /**
     * Keyed by the video's absolute path; an entry is reused only while its stamp still matches.
     */
    private val cache = ConcurrentHashMap<String, Cached>()

    data class Info(
        val title: String? = null,
        val year: String? = null,
        val plot: String? = null,
        val rating: String? = null,
        val genres: List<String> = emptyList(),
        val posterFile: File? = null,
        val posterRemoteUrl: String? = null,
        val hasNfo: Boolean = false,
    )

    private data class Cached(val stamp: Long, val info: Info)

    fun resolve(video: File, nameFallback: Pair<String, String>): Info {
        // A missing or non-regular file gets the fallback pair (title first, year second) without
        // any lookup or caching.
        if (!video.isFile) return Info(title = nameFallback.first, year = nameFallback.second)
        // The stamp mixes the video's and its folder's modification times, so a change to either
        // produces a different stamp and forces a rebuild.
        val stamp = video.lastModified() xor (video.parentFile?.lastModified() ?: 0L)
        val key = video.absolutePath
        cache[key]?.let { if (it.stamp == stamp) return it.info }

        val nfo = findNfo(video)
        // With no .nfo or a failed parse, the empty NfoParsed makes every field below use its
        // fallback or stay empty.
        val parsed = nfo?.let { parseNfo(it) } ?: NfoParsed()
        val poster = findLocalPoster(video, parsed.localPosterHints)
        val fallbackTitle = nameFallback.first
        val fallbackYear = nameFallback.second
        // Blank title or year from the .nfo falls back to the name-derived values; blank plot and
        // rating become null.
        val info = Info(
            title = parsed.title?.takeIf { it.isNotBlank() } ?: fallbackTitle,
            year = parsed.year?.takeIf { it.isNotBlank() } ?: fallbackYear,
            plot = parsed.plot?.takeIf { it.isNotBlank() },
            rating = parsed.rating?.takeIf { it.isNotBlank() },
            genres = parsed.genres,
            posterFile = poster,
            posterRemoteUrl = parsed.remotePosterUrl,
            hasNfo = nfo != null,
        )
        // Two threads may build the same entry at once; the later write simply replaces the
        // earlier one.
        cache[key] = Cached(stamp, info)
        return info
    }

    fun clearCache() = cache.clear()

    /**
     * Fixed names are tried first; otherwise a lone .nfo in the folder is used whatever its name.
     * With several, one whose base name matches the video ignoring case is chosen, e.g. a.NFO for
     * A.mkv.
     */
    private fun findNfo(video: File): File? {
        val parent = video.parentFile ?: return null
        val base = video.nameWithoutExtension
        val candidates = listOf(
            File(parent, "$base.nfo"),
            File(parent, "movie.nfo"),
            File(parent, "Movie.nfo"),
            File(parent, "tvshow.nfo"),
        )
        candidates.firstOrNull { it.isFile }?.let { return it }
        // An unlistable folder gives an empty list and so no .nfo.
        val nfoFiles = parent.listFiles()?.filter { it.isFile && it.extension.lowercase(Locale.US) == "nfo" }
            ?: emptyList()
        if (nfoFiles.size == 1) return nfoFiles[0]
        return nfoFiles.firstOrNull { it.nameWithoutExtension.equals(base, ignoreCase = true) }
    }

    private data class NfoParsed(
        val title: String? = null,
        val year: String? = null,
        val plot: String? = null,
        val rating: String? = null,
        val genres: List<String> = emptyList(),
        val localPosterHints: List<String> = emptyList(),
        val remotePosterUrl: String? = null,
    )

    /**
     * For most tags the first non-blank value wins. Title falls back to originaltitle or
     * sorttitle, and plot falls back to outline.
     */
    private fun parseNfo(nfo: File): NfoParsed {
        var title: String? = null
        var altTitle: String? = null
        var year: String? = null
        var plot: String? = null
        var outline: String? = null
        var rating: String? = null
        val genres = ArrayList<String>()
        val localHints = ArrayList<String>()
        var remotePoster: String? = null

        return try {
            nfo.inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, null)
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // Lower-casing lets <Title> and <title> match alike.
                        when (parser.name.lowercase(Locale.US)) {
                            "title" -> if (title.isNullOrBlank()) title = readText(parser)
                            "originaltitle", "sorttitle" -> if (altTitle.isNullOrBlank()) altTitle = readText(parser)
                            "plot" -> if (plot.isNullOrBlank()) plot = readText(parser)
                            "outline" -> if (outline.isNullOrBlank()) outline = readText(parser)
                            "rating", "value" -> {
                                val v = readText(parser)
                                // For <rating>\n<value>7.8</value>, the rating tag yields "" and
                                // is ignored, then the loop reaches <value> and stores "7.8".
                                if (rating.isNullOrBlank() && !v.isNullOrBlank()) rating = v
                            }
                            "year" -> if (year.isNullOrBlank()) year = readText(parser)?.take(4)
                            "premiered", "aired" -> if (!year.isNullOrBlank()) {
                                skip(parser)
                            } else {
                                // Only a four-digit prefix is accepted here, e.g. "2019-05-03"
                                // gives "2019", while a "year" tag is cut to four characters
                                // unchecked.
                                year = readText(parser)?.take(4)?.takeIf { it.matches(Regex("\\d{4}")) }
                            }
                            "genre" -> readText(parser)?.takeIf { it.isNotBlank() }?.let { genres.add(it) }
                            "poster", "thumb", "cover" -> {
                                // The attribute must be read before readText moves the parser off
                                // the start tag.
                                val aspect = parser.getAttributeValue(null, "aspect").orEmpty()
                                val url = readText(parser)?.trim().orEmpty()
                                if (url.isNotEmpty()) {
                                    when {
                                        url.startsWith("http://", ignoreCase = true) ||
                                            url.startsWith("https://", ignoreCase = true) -> {
                                            // The first remote URL is kept unless a later one has
                                            // a poster aspect, e.g. thumb aspect="landscape" A
                                            // then aspect="poster" B keeps B.
                                            if (remotePoster == null || aspect.contains("poster", ignoreCase = true))
                                                remotePoster = url
                                        }
                                        else -> localHints.add(url.removePrefix("file://"))
                                    }
                                }
                            }
                            "fanart" -> skip(parser)
                        }
                    }
                    event = parser.next()
                }
            }
            // No usable year tag: look for a 19xx/20xx year inside the title
            if (year.isNullOrBlank()) {
                val t = title
                if (!t.isNullOrBlank()) {
                    // Word boundaries require a standalone year, e.g. "Heat (1995)" gives "1995".
                    year = Regex("\\b((?:19|20)\\d{2})\\b").find(t)?.groupValues?.getOrNull(1)
                }
            }
            NfoParsed(
                title = title ?: altTitle,
                year = year,
                plot = plot ?: outline,
                rating = rating,
                genres = genres.distinct(),
                localPosterHints = localHints,
                remotePosterUrl = remotePoster,
            )
        } catch (_: Exception) {
            // Any parse or read failure discards everything gathered so far.
            NfoParsed()
        }
    }

    /**
     * Returns trimmed text when the next event is text, or null for an empty element. For real
     * text it steps onto the end tag so the caller's next() moves past the element.
     */
    private fun readText(parser: XmlPullParser): String? {
        return try {
            val t = parser.next()
            // Whitespace before a child element is not stepped past, so the loop still meets
            // the child's start tag, as in <rating>\n  <value>7.8</value>.
            if (t == XmlPullParser.TEXT) parser.text?.trim().also { if (!parser.isWhitespace) parser.next() } else null
        } catch (_: Exception) {
            // A failure here only loses this one value; parsing continues.
            null
        }
    }

    /**
     * Consumes everything up to the matching end tag by counting nesting depth, and does nothing
     * unless positioned on a start tag.
     */
    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * setOf keeps insertion order, so when probing names below, jpg is tried before the other
     * extensions.
     */
    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "gif")

    /**
     * Poster lookup goes through three stages: hints from the .nfo, then conventional file names,
     * then any image in the folder.
     */
    private fun findLocalPoster(video: File, hints: List<String>): File? {
        val parent = video.parentFile ?: return null
        val base = video.nameWithoutExtension
        // If the folder cannot be canonicalized, every hint is skipped.
        val parentDir = runCatching { parent.canonicalFile }.getOrNull()
        for (hint in hints) {
            val hintPath = hint.trim().trim('"', '\'')
            if (hintPath.isBlank()) continue
            val f = when {
                // Unix-absolute and drive-letter paths are taken as given, and anything else is
                // resolved against the video's folder.
                hintPath.startsWith("/") || hintPath.matches(Regex("^[A-Za-z]:[\\\\/].*")) ->
                    File(hintPath)
                else -> File(parent, hintPath)
            }
            val canonical = runCatching { f.canonicalFile }.getOrNull() ?: continue
            // After canonicalization a hint must lie below the video's folder, so "../x.jpg" or an
            // absolute path elsewhere is passed over.
            if (parentDir == null || !isInside(parentDir, canonical)) continue
            if (canonical.isFile && canonical.extension.lowercase(Locale.US) in imageExt)
                return canonical
        }
        val names = listOf(
            "$base-poster",
            "$base.poster",
            "${base}_poster",
            base,
            "poster",
            "folder",
            "cover",
            "movie",
            "default",
        )
        // Names are checked in list order with each extension, so Film-poster.png is found before
        // poster.jpg.
        for (name in names) {
            for (ext in imageExt) {
                val f = File(parent, "$name.$ext")
                if (f.isFile) return f
            }
        }
        val anyImg = parent.listFiles()
            ?.filter { it.isFile && it.extension.lowercase(Locale.US) in imageExt }
            ?: emptyList()
        // A single image in the folder is used whatever its name. With several, listFiles order
        // decides which matching name is returned.
        if (anyImg.size == 1) return anyImg[0]
        return anyImg.firstOrNull {
            val n = it.nameWithoutExtension.lowercase(Locale.US)
            n.contains("poster") || n == "folder" || n == "cover"
        }
    }

    private fun isInside(dir: File, file: File): Boolean {
        val dirPath = dir.path.trimEnd(File.separatorChar)
        // Appending the separator keeps "/media/a" from matching "/media/ab/x.jpg". Trimming it
        // first lets the root "/" work as "/" rather than "//".
        return file.path.startsWith(dirPath + File.separator)
    }

    /**
     * The year key is always written, as JSON null when absent. Plot is cut to 400 characters and
     * genres to the first six. The caller supplies the local poster path, and the remote URL goes
     * out separately as posterUrl.
     */
    fun toJsonFields(info: Info, posterPublicPath: String?): JSONObject {
        val o = JSONObject()
            .put("title", info.title)
            .put("year", info.year ?: JSONObject.NULL)
            .put("hasNfo", info.hasNfo)
        if (!info.plot.isNullOrBlank()) o.put("plot", info.plot.take(400))
        if (!info.rating.isNullOrBlank()) o.put("rating", info.rating)
        if (info.genres.isNotEmpty()) {
            val ga = JSONArray()
            info.genres.take(6).forEach { ga.put(it) }
            o.put("genres", ga)
        }
        if (!posterPublicPath.isNullOrBlank()) o.put("poster", posterPublicPath)
        if (!info.posterRemoteUrl.isNullOrBlank()) o.put("posterUrl", info.posterRemoteUrl)
        return o
    }
}
