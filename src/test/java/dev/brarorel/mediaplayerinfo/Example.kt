package dev.brarorel.mediaplayerinfo

import dev.brarorel.mediaplayerinfo.impl.mac.MacOSMediaPlayerInfo

/**
 * Lists the media sessions and, given an owner and an action (play, pause, playpause, stop, next,
 * previous, seek N), runs that action on the owner's session.
 */
fun main(args: Array<String>) {
    val sessions = MacOSMediaPlayerInfo.getMediaSessions()
    sessions.forEach { session ->
        val media = session.media
        val playing = if (media.isPlaying) "playing" else "not playing"
        println("${session.owner}: ${media.artist} - ${media.title}, ${media.position}/${media.duration} s, $playing, artwork ${media.artwork.size} bytes")
    }
    if (args.size < 2) return
    val session = sessions.firstOrNull { it.owner == args[0] } ?: error("${args[0]} has no session")
    when (args[1]) {
        "play" -> session.play()
        "pause" -> session.pause()
        "playpause" -> session.playPause()
        "stop" -> session.stop()
        "next" -> session.next()
        "previous" -> session.previous()
        "seek" -> session.seek(args[2].toLong())
        else -> error("Unknown action ${args[1]}")
    }
}
