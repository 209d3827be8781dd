/*
 * Reads the now-playing track from the macOS Music and Spotify apps by running AppleScript through
 * osascript, and sends playback commands to them the same way. getMediaSessions runs each
 * provider's info script, parses the delimited reply into a MediaInfo and wraps it with its
 * provider in a MacOSMediaSession. Artwork comes from embedded base64 data, a URL or a file path,
 * and when the app gives no reference, from an iTunes search and then a Deezer search. Every
 * artwork result is converted to PNG where possible and kept in one shared LRU cache of at most 64
 * entries, and process or network failures end as null or empty results rather than exceptions.
 */
package dev.brarorel.mediaplayerinfo.impl.mac

import dev.brarorel.mediaplayerinfo.IMediaSession
import dev.brarorel.mediaplayerinfo.MediaInfo
import dev.brarorel.mediaplayerinfo.MediaPlayerInfo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Collections
import java.util.LinkedHashMap

import javax.imageio.ImageIO

object MacOSMediaPlayerInfo : MediaPlayerInfo {
    /**
     * Holds one app's scripts: each infoScript entry becomes one script line, and
     * seekScriptTemplate must contain %SECONDS% for seek to substitute.
     */
    data class Provider(
        val owner: String,
        val infoScript: List<String>,
        val playScript: String,
        val pauseScript: String,
        val playPauseScript: String,
        val stopScript: String,
        val nextScript: String,
        val previousScript: String,
        val seekScriptTemplate: String
    )

    /**
     * Both info scripts return an empty string when stopped, otherwise six fields joined by
     * character 31: title, artist, position, duration, playing flag and artwork reference. Music
     * writes artwork 1 to a temp file, converts it to PNG with sips and base64-encodes it on one
     * line (-b 0) behind "b64:"; Spotify reports duration in milliseconds, so it is divided by
     * 1000 to match Music's seconds, and its artwork URL gets a "url:" prefix. Spotify's stop
     * command is mapped to pause.
     */
    private val providers = listOf(
        Provider(
            owner = "Music",
            infoScript = listOf(
                "tell application \"Music\"",
                "if player state is stopped then return \"\"",
                "set trackTitle to name of current track as text",
                "set trackArtist to artist of current track as text",
                "set trackDuration to duration of current track as real",
                "set trackPosition to player position as real",
                "set isPlaying to (player state is playing)",
                "set sep to ASCII character 31",
                "set artworkB64 to \"\"",
                "set artworkFile to POSIX path of (path to temporary items) & \"mediaplayerinfo_music_artwork.bin\"",
                "set artworkPngFile to POSIX path of (path to temporary items) & \"mediaplayerinfo_music_artwork.png\"",
                "try",
                "if (count of artworks of current track) > 0 then",
                "set artworkData to data of artwork 1 of current track",
                "set artworkHandle to open for access POSIX file artworkFile with write permission",
                "set eof artworkHandle to 0",
                "write artworkData to artworkHandle",
                "close access artworkHandle",
                "do shell script \"/usr/bin/sips -s format png \" & quoted form of artworkFile & \" --out \" & quoted form of artworkPngFile & \" >/dev/null 2>&1\"",
                "set artworkB64 to do shell script \"/usr/bin/base64 -b 0 \" & quoted form of artworkPngFile",
                "end if",
                "on error",
                "try",
                "close access POSIX file artworkFile",
                "end try",
                "set artworkB64 to \"\"",
                "end try",
                "set artworkRef to \"-\"",
                "if artworkB64 is not \"\" then set artworkRef to \"b64:\" & artworkB64",
                "return trackTitle & sep & trackArtist & sep & trackPosition & sep & trackDuration & sep & isPlaying & sep & artworkRef",
                "end tell",
            ),
            playScript = "tell application \"Music\" to play",
            pauseScript = "tell application \"Music\" to pause",
            playPauseScript = "tell application \"Music\" to playpause",
            stopScript = "tell application \"Music\" to stop",
            nextScript = "tell application \"Music\" to next track",
            previousScript = "tell application \"Music\" to previous track",
            seekScriptTemplate = "tell application \"Music\" to set player position to %SECONDS%"
        ),
        Provider(
            owner = "Spotify",
            infoScript = listOf(
                "tell application \"Spotify\"",
                "if player state is stopped then return \"\"",
                "set trackTitle to name of current track as text",
                "set trackArtist to artist of current track as text",
                "set trackDuration to ((duration of current track) / 1000) as real",
                "set trackPosition to player position as real",
                "set isPlaying to (player state is playing)",
                "set sep to ASCII character 31",
                "set artworkRef to \"-\"",
                "try",
                "set artworkRef to artwork url of current track as text",
                "end try",
                "if artworkRef is not \"\" then set artworkRef to \"url:\" & artworkRef",
                "return trackTitle & sep & trackArtist & sep & trackPosition & sep & trackDuration & sep & isPlaying & sep & artworkRef",
                "end tell",
            ),
            playScript = "tell application \"Spotify\" to play",
            pauseScript = "tell application \"Spotify\" to pause",
            playPauseScript = "tell application \"Spotify\" to playpause",
            stopScript = "tell application \"Spotify\" to pause",
            nextScript = "tell application \"Spotify\" to next track",
            previousScript = "tell application \"Spotify\" to previous track",
            seekScriptTemplate = "tell application \"Spotify\" to set player position to %SECONDS%"
        )
    )

    /**
     * The third constructor argument true makes the map access-ordered, so each get moves an entry
     * to the end and the eldest entry is the least recently used.
     */
    private val artworkCache = Collections.synchronizedMap(
        object : LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
            // Checked after each insertion, so adding a 65th key drops the least recently used one
            // and the cache stays at 64 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean {
                return size > 64
            }
        }
    )

    /**
     * A provider is left out when its script fails or its reply is blank or has fewer than six
     * fields, so the list holds zero to two sessions, Music first.
     */
    override fun getMediaSessions(): List<IMediaSession> {
        return providers.mapNotNull { provider ->
            val output = runAppleScript(provider.infoScript) ?: return@mapNotNull null
            val media = parseMedia(output) ?: return@mapNotNull null
            MacOSMediaSession(provider, media)
        }
    }

    /**
     * Output and failures are discarded; only the side effect on the player matters.
     */
    internal fun execute(script: String) {
        runAppleScript(listOf(script))
    }

    internal fun seek(provider: Provider, positionSeconds: Long) {
        // Negative positions are clamped, so -5 produces "set player position to 0".
        val seconds = positionSeconds.coerceAtLeast(0L)
        val script = provider.seekScriptTemplate.replace("%SECONDS%", seconds.toString())
        runAppleScript(listOf(script))
    }

    private fun runAppleScript(scriptLines: List<String>): String? {
        return try {
            val command = mutableListOf("osascript")
            // Each line is passed as its own -e argument, and osascript joins them into one
            // multi-line script.
            scriptLines.forEach {
                command += "-e"
                command += it
            }
            val process = ProcessBuilder(command).start()
            val stdout = process.inputStream.bufferedReader().readText()
            // The error stream is read and discarded so its pipe cannot fill while waiting for the
            // process to exit.
            process.errorStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            // Only one trailing line break is stripped, the one osascript adds after the result; a
            // non-zero exit yields null.
            if (exitCode == 0) stdout.removeSuffix("\r\n").removeSuffix("\n").removeSuffix("\r") else null
        } catch (_: Exception) {
            null
        }
    }

    private fun parseMedia(output: String): MediaInfo? {
        // A blank reply is the stopped case from the info script.
        if (output.isBlank()) return null
        // Fields are separated by the ASCII unit separator (character 31)
        val parts = output.split('\u001F')
        // With fewer than six fields the reply is treated as unusable; extra fields are ignored.
        if (parts.size < 6) return null

        val title = parts[0]
        val artist = parts[1]

        // For "Song␟Band␟12.7␟240.0␟true␟-" this gives position 12, duration 240, playing true and
        // a null reference, which sends loadArtwork to the online search. Unparsable numbers
        // become 0.
        return MediaInfo(
            title = title,
            artist = artist,
            artwork = loadArtwork(parts[5].takeIf { it != "-" }, title, artist),
            position = parts[2].toDoubleOrNull()?.toLong() ?: 0L,
            duration = parts[3].toDoubleOrNull()?.toLong() ?: 0L,
            isPlaying = parts[4].equals("true", ignoreCase = true)
        )
    }

    /**
     * Without a reference the cache key is built from lowercased artist and title, e.g.
     * "search:band|song", so case variants share one entry.
     */
    private fun loadArtwork(reference: String?, title: String, artist: String): ByteArray {
        val referenceOrEmpty = reference?.trim().orEmpty()
        val fallbackKey = "search:${artist.lowercase()}|${title.lowercase()}"
        val cacheKey = referenceOrEmpty.ifBlank { fallbackKey }
        artworkCache[cacheKey]?.let { return it }

        // Any exception in decoding, downloading or reading ends as an empty array, and that empty
        // result is cached like a real image, so it is not retried until evicted.
        val bytes = runCatching {
            when {
                referenceOrEmpty.startsWith("b64:") -> Base64.getMimeDecoder().decode(referenceOrEmpty.removePrefix("b64:"))
                referenceOrEmpty.startsWith("url:") -> downloadBytes(referenceOrEmpty.removePrefix("url:"))
                referenceOrEmpty.startsWith("http://") || referenceOrEmpty.startsWith("https://") -> downloadBytes(referenceOrEmpty)
                // Any other non-blank reference is read as a local file path.
                referenceOrEmpty.isNotBlank() -> Files.readAllBytes(Path.of(referenceOrEmpty))
                else -> fetchFallbackArtwork(title, artist)
            }
        }.getOrDefault(ByteArray(0))

        // The PNG form is what gets cached, so later hits need no conversion.
        val normalized = toPng(bytes)
        artworkCache[cacheKey] = normalized
        return normalized
    }

    /**
     * Deezer is queried only when iTunes yields no bytes.
     */
    private fun fetchFallbackArtwork(title: String, artist: String): ByteArray {
        val itunes = fetchItunesArtwork(title, artist)
        if (itunes.isNotEmpty()) return itunes
        return fetchDeezerArtwork(title, artist)
    }

    private fun fetchItunesArtwork(title: String, artist: String): ByteArray {
        val query = URLEncoder.encode("$artist $title", StandardCharsets.UTF_8)
        // The base URL can be overridden with the mediaplayerinfo.itunes.url system property.
        val url = "${System.getProperty("mediaplayerinfo.itunes.url", "https://itunes.apple.com")}/search?term=$query&media=music&entity=song&limit=1"
        val payload = runCatching { downloadBytes(url).toString(Charsets.UTF_8) }.getOrDefault("")
        if (payload.isBlank()) return ByteArray(0)

        // The JSON is searched with a regex instead of parsed; the first artworkUrl100 value wins
        // and its escaped slashes are restored.
        val artworkPattern = Regex("\"artworkUrl100\"\\s*:\\s*\"([^\"]+)\"")
        val found = artworkPattern.find(payload)?.groupValues?.getOrNull(1)
            ?.replace("\\/", "/")
            ?: return ByteArray(0)

        // The size segment is rewritten for a larger image, e.g. ".../100x100bb.jpg" becomes
        // ".../600x600bb.jpg".
        val upscaled = found.replace(Regex("/\\d{2,4}x\\d{2,4}bb\\."), "/600x600bb.")
        // Only http or https results are downloaded; anything else gives an empty array.
        return if (upscaled.startsWith("http://") || upscaled.startsWith("https://")) {
            downloadBytes(upscaled)
        } else {
            ByteArray(0)
        }
    }

    private fun fetchDeezerArtwork(title: String, artist: String): ByteArray {
        // The query uses Deezer's field syntax, quoting artist and title separately.
        val query = URLEncoder.encode("artist:\"$artist\" track:\"$title\"", StandardCharsets.UTF_8)
        // The base URL can be overridden with the mediaplayerinfo.deezer.url system property.
        val url = "${System.getProperty("mediaplayerinfo.deezer.url", "https://api.deezer.com")}/search?q=$query&limit=1"
        val payload = runCatching { downloadBytes(url).toString(Charsets.UTF_8) }.getOrDefault("")
        if (payload.isBlank()) return ByteArray(0)

        // Fields are tried from largest to smallest cover, and the first one present in the
        // payload is used.
        val preferredFields = listOf("cover_xl", "cover_big", "cover_medium", "cover")
        val imageUrl = preferredFields.firstNotNullOfOrNull { field ->
            Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"")
                .find(payload)
                ?.groupValues
                ?.getOrNull(1)
                ?.replace("\\/", "/")
        } ?: return ByteArray(0)

        return if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            downloadBytes(imageUrl)
        } else {
            ByteArray(0)
        }
    }

    private fun downloadBytes(url: String): ByteArray {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
        // Allows 3 seconds to connect and 5 to read; any failure while reading gives an empty
        // array, and the connection is disconnected in every case.
        return runCatching {
            connection.connectTimeout = 3000
            connection.readTimeout = 5000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "MediaPlayerInfo/0.1.0")
            connection.inputStream.use { it.readBytes() }
        }.getOrDefault(ByteArray(0)).also {
            connection.disconnect()
        }
    }

    private fun toPng(bytes: ByteArray): ByteArray {
        // Empty input is passed through without calling ImageIO.
        if (bytes.isEmpty()) return bytes
        return runCatching {
            // When ImageIO cannot decode the bytes, or writing fails, the original bytes are
            // returned unchanged, so non-PNG data can still reach the cache.
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return bytes
            ByteArrayOutputStream().use { output ->
                ImageIO.write(image, "png", output)
                output.toByteArray()
            }
        }.getOrDefault(bytes)
    }

}
