/*
 * Binds one listed MediaInfo to the provider it came from: owner is read from the provider on each
 * access, and each control passes the provider's script to MacOSMediaPlayerInfo.execute, or, for
 * seek, the provider itself to MacOSMediaPlayerInfo.seek.
 */
package dev.brarorel.mediaplayerinfo.impl.mac

import dev.brarorel.mediaplayerinfo.IMediaSession
import dev.brarorel.mediaplayerinfo.MediaInfo

/**
 * media is fixed at construction, so a caller sees a control's effect only by listing sessions
 * again.
 */
internal class MacOSMediaSession(
    private val provider: MacOSMediaPlayerInfo.Provider,
    override val media: MediaInfo
) : IMediaSession {
    override val owner: String get() = provider.owner

    override fun play() = MacOSMediaPlayerInfo.execute(provider.playScript)
    override fun pause() = MacOSMediaPlayerInfo.execute(provider.pauseScript)
    override fun playPause() = MacOSMediaPlayerInfo.execute(provider.playPauseScript)
    override fun stop() = MacOSMediaPlayerInfo.execute(provider.stopScript)
    override fun next() = MacOSMediaPlayerInfo.execute(provider.nextScript)
    override fun previous() = MacOSMediaPlayerInfo.execute(provider.previousScript)
    override fun seek(positionSeconds: Long) = MacOSMediaPlayerInfo.seek(provider, positionSeconds)
}
