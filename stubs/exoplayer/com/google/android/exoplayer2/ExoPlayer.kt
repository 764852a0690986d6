// Stand-in for ExoPlayer 2 (no reachable registry serves it): the members this project calls.
// SimpleExoPlayer hands playback to android.media.MediaPlayer.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.view.SurfaceView
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import java.io.IOException

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

        fun onPlayerError(error: ExoPlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class ExoPlaybackException internal constructor(cause: Throwable) : Exception(cause)

class SimpleExoPlayer private constructor() : Player {
    private val mediaPlayer = MediaPlayer()
    private val listeners = mutableListOf<Player.EventListener>()
    private var playbackState = Player.STATE_IDLE

    init {
        mediaPlayer.setOnPreparedListener { update(Player.STATE_READY) }
        mediaPlayer.setOnCompletionListener { update(Player.STATE_ENDED) }
        mediaPlayer.setOnErrorListener { _, what, _ ->
            fail(IOException("MediaPlayer error $what"))
            true
        }
    }

    /**
     * Unlike ExoPlayer, which reports a change of playWhenReady through onPlayerStateChanged, this
     * setter notifies no listener.
     */
    var playWhenReady = false
        set(value) {
            field = value
            if (playbackState == Player.STATE_READY) {
                if (value) mediaPlayer.start() else mediaPlayer.pause()
            }
        }

    val isPlaying: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY

    val currentPosition: Long
        get() = if (playbackState > Player.STATE_BUFFERING) mediaPlayer.currentPosition.toLong() else 0

    // Long.MIN_VALUE + 1 is C.TIME_UNSET: no duration is known before the media is ready.
    val duration: Long
        get() = if (playbackState > Player.STATE_BUFFERING) mediaPlayer.duration.toLong() else Long.MIN_VALUE + 1

    val contentDuration: Long
        get() = duration

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        mediaPlayer.setDisplay(surfaceView?.holder)
    }

    fun prepare(mediaSource: MediaSource) {
        update(Player.STATE_BUFFERING)
        try {
            // Any source but ProgressiveMediaSource fails this cast and becomes a player error;
            // ExoPlayer prepares any MediaSource.
            mediaPlayer.setDataSource((mediaSource as ProgressiveMediaSource).uri.toString())
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun seekTo(positionMs: Long) {
        mediaPlayer.seekTo(positionMs.toInt())
        if (playbackState == Player.STATE_ENDED) update(Player.STATE_READY)
    }

    fun release() {
        mediaPlayer.release()
        playbackState = Player.STATE_IDLE
    }

    private fun update(state: Int) {
        playbackState = state
        if (state == Player.STATE_READY && playWhenReady) mediaPlayer.start()
        for (listener in listeners.toList()) listener.onPlayerStateChanged(playWhenReady, state)
    }

    private fun fail(cause: Exception) {
        update(Player.STATE_IDLE)
        for (listener in listeners.toList()) listener.onPlayerError(ExoPlaybackException(cause))
    }

    class Builder(context: Context) {
        fun build() = SimpleExoPlayer()
    }
}
