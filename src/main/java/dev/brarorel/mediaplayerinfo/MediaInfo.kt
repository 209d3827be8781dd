package dev.brarorel.mediaplayerinfo

/**
 * What a player reports of its current track; position and duration are in seconds, and artwork
 * is PNG when it could be decoded, otherwise the bytes as found, or empty.
 */
class MediaInfo(
    val title: String,
    val artist: String,
    val artwork: ByteArray,
    val position: Long,
    val duration: Long,
    val isPlaying: Boolean
)
