package dev.brarorel.mediaplayerinfo

/**
 * One player's session as it was when listed; each control goes to the player itself.
 */
interface IMediaSession {
    /** The player that owns the session, such as "Music" or "Spotify". */
    val owner: String
    val media: MediaInfo

    fun play()
    fun pause()
    fun playPause()
    fun stop()
    fun next()
    fun previous()
    fun seek(positionSeconds: Long)
}
