/*
 * Declares the entry point that lists the players' current media sessions.
 */
package dev.brarorel.mediaplayerinfo

interface MediaPlayerInfo {
    fun getMediaSessions(): List<IMediaSession>
}
