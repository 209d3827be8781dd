/*
 * Drives MacOSMediaPlayerInfo end to end. Each test writes both players' state as JSON into the
 * file named by OSASCRIPT_STATE, then lists sessions and checks what they report or what a control
 * changed. Two artwork-search processes start once before all tests, each serving a folder under
 * target/test-artwork, and their URLs are set as system properties. Sessions are fetched anew
 * after every control, because a listing captures MediaInfo only at that moment.
 */
package dev.brarorel.mediaplayerinfo.impl.mac

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Runs against stubs/osascript, which Surefire puts first on the PATH, and two stubs/artwork-search
 * stand-ins: one for the iTunes search and Spotify's artwork URLs, one for the Deezer search.
 */
class MacOSMediaPlayerInfoTest {
    companion object {
        private val itunesFolder = File("target/test-artwork/itunes")
        private val deezerFolder = File("target/test-artwork/deezer")
        private val searches = mutableListOf<Process>()
        /**
         * Base URL of the first process; tests build Spotify artwork URLs from it, so it must be
         * set before any test runs.
         */
        private lateinit var itunes: String

        @JvmStatic
        @BeforeAll
        fun startSearches() {
            itunes = startSearch(itunesFolder)
            System.setProperty("mediaplayerinfo.itunes.url", itunes)
            System.setProperty("mediaplayerinfo.deezer.url", startSearch(deezerFolder))
        }

        @JvmStatic
        @AfterAll
        fun stopSearches() = searches.forEach { it.destroy() }

        private fun startSearch(folder: File): String {
            folder.mkdirs()
            val process = ProcessBuilder("stubs/artwork-search", "0", folder.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            searches += process
            return "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()
        }
    }

    /**
     * Default for each player in players(); not running, so it yields no session.
     */
    private val notRunning = player("stopped", running = false)

    /**
     * Every track has artist Tester and duration 200; empty artwork sends the lookup to the
     * searches.
     */
    private fun track(name: String, artwork: String = "") =
        """{"name": "$name", "artist": "Tester", "duration": 200, "artwork": "$artwork"}"""

    /**
     * track 0 selects the first of the joined tracks; position 12.5 should come back as 12.
     */
    private fun player(state: String, vararg tracks: String, running: Boolean = true) =
        """{"running": $running, "state": "$state", "position": 12.5, "track": 0, "tracks": [${tracks.joinToString()}]}"""

    /**
     * Overwrites the whole state, so a player not passed is reset to not running.
     */
    private fun players(music: String = notRunning, spotify: String = notRunning) =
        File(System.getenv("OSASCRIPT_STATE")).writeText("""{"Music": $music, "Spotify": $spotify}""")

    /**
     * single throws unless exactly one listed session has that owner.
     */
    private fun session(owner: String) = MacOSMediaPlayerInfo.getMediaSessions().single { it.owner == owner }

    private fun image(folder: File, name: String, width: Int, height: Int, format: String = "png") =
        File(folder, name).also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }

    /**
     * Compares artwork by decoded dimensions rather than bytes.
     */
    private fun size(bytes: ByteArray) = ImageIO.read(ByteArrayInputStream(bytes)).let { it.width to it.height }

    @Test
    fun `lists one session for each running player that is not stopped`() {
        players(music = player("playing", track("Morning")), spotify = player("paused", track("Evening")))
        val (music, spotify) = MacOSMediaPlayerInfo.getMediaSessions().also { sessions ->
            assertEquals(listOf("Music", "Spotify"), sessions.map { it.owner })
        }.map { it.media }
        assertEquals(listOf("Morning", "Tester", 12L, 200L, true), with(music) { listOf(title, artist, position, duration, isPlaying) })
        assertEquals(listOf("Evening", false), listOf(spotify.title, spotify.isPlaying))
    }

    @Test
    fun `a stopped player or one that does not run gives no session`() {
        // Each player fails one condition: Music runs but is stopped, and Spotify plays but is not
        // running.
        players(music = player("stopped", track("Silent")), spotify = player("playing", track("Closed"), running = false))
        assertEquals(emptyList<String>(), MacOSMediaPlayerInfo.getMediaSessions().map { it.owner })
    }

    @Test
    fun `controls drive the session's own player`() {
        // Music also plays, so the last assertion shows that Spotify's controls left it alone.
        players(music = player("playing", track("Untouched")), spotify = player("playing", track("First"), track("Second")))
        session("Spotify").pause()
        assertFalse(session("Spotify").media.isPlaying)
        session("Spotify").play()
        assertTrue(session("Spotify").media.isPlaying)
        session("Spotify").playPause()
        assertFalse(session("Spotify").media.isPlaying)
        session("Spotify").next()
        assertEquals("Second", session("Spotify").media.title)
        session("Spotify").previous()
        // previous returns to the first track, and its position reads 0, not the 12.5 written.
        assertEquals(listOf("First", 0L), with(session("Spotify").media) { listOf(title, position) })
        assertTrue(session("Music").media.isPlaying)
    }

    @Test
    fun `stop pauses Spotify and keeps its session but ends Music's`() {
        players(music = player("playing", track("Ending")), spotify = player("playing", track("Pausing")))
        MacOSMediaPlayerInfo.getMediaSessions().forEach { it.stop() }
        val sessions = MacOSMediaPlayerInfo.getMediaSessions()
        // After stop, Music drops out of the listing while Spotify stays, paused.
        assertEquals(listOf("Spotify"), sessions.map { it.owner })
        assertFalse(sessions.single().media.isPlaying)
    }

    @Test
    fun `seek goes to a position in seconds and a negative one to 0`() {
        players(music = player("playing", track("Seeking")))
        session("Music").seek(90)
        assertEquals(90L, session("Music").media.position)
        // A negative target is clamped to 0.
        session("Music").seek(-5)
        assertEquals(0L, session("Music").media.position)
    }

    @Test
    fun `a Music track's image arrives as PNG`() {
        val bitmap = image(itunesFolder, "embedded.bmp", 7, 5, format = "bmp")
        players(music = player("playing", track("Embedded", bitmap.absolutePath)))
        val artwork = session("Music").media.artwork
        // A PNG starts with one signature byte and then the letters PNG, which decodeToString
        // reads from indices 1 to 3, its end index being exclusive.
        assertEquals("PNG", artwork.decodeToString(1, 4))
        assertEquals(7 to 5, size(artwork))
    }

    @Test
    fun `a Spotify track's image is downloaded once and then cached`() {
        val cover = image(itunesFolder, "streamed.jpg", 16, 9, format = "jpg")
        players(spotify = player("playing", track("Streamed", "$itunes/streamed.jpg")))
        assertEquals(16 to 9, size(session("Spotify").media.artwork))
        // With the served file gone, the repeated 16x9 can only come from a cached copy.
        cover.delete()
        assertEquals(16 to 9, size(session("Spotify").media.artwork))
    }

    @Test
    fun `bytes that are no image pass through and a failed download gives no artwork`() {
        val notes = File(itunesFolder, "notes.txt").apply { writeText("not an image") }
        players(
            music = player("playing", track("Unreadable", notes.absolutePath)),
            spotify = player("playing", track("Unreachable", "$itunes/missing.png"))
        )
        // Music's artwork is the raw text bytes; Spotify's URL names no file, so its artwork is
        // empty.
        val (music, spotify) = MacOSMediaPlayerInfo.getMediaSessions().map { it.media.artwork }
        assertEquals("not an image", music.decodeToString())
        assertEquals(0, spotify.size)
    }

    @Test
    fun `a track without artwork is looked up in the iTunes search, then in the Deezer search`() {
        // Names follow "artist - title", and each title exists in only one folder.
        image(itunesFolder, "Tester - Found Online.png", 20, 10)
        image(deezerFolder, "Tester - Deezer Only.jpg", 30, 15, format = "jpg")
        players(music = player("playing", track("Found Online")), spotify = player("playing", track("Deezer Only")))
        // The 30x15 image can only come from Deezer, after the iTunes search found nothing.
        assertEquals(listOf(20 to 10, 30 to 15), MacOSMediaPlayerInfo.getMediaSessions().map { size(it.media.artwork) })
        // This also resets Spotify to not running; a title in neither folder gives empty artwork.
        players(music = player("playing", track("Found Nowhere")))
        assertEquals(0, session("Music").media.artwork.size)
    }
}
