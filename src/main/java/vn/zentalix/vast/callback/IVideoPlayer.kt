package vn.zentalix.vast.callback

import android.widget.RelativeLayout

/**
 * The host video player that the ad layout overlays and controls.
 */
interface IVideoPlayer {
    abstract fun isPlaying(): Boolean

    abstract fun seekTo(currentPosition: Long)

    abstract fun getPlayerPosition(): Long

    abstract fun getPlayerDuration(): Long

    abstract fun getLayoutPlayer(): RelativeLayout

    abstract fun hideVideo()

    abstract fun showVideo()
}
