/*
 * Contract the ad layout uses on the host player: read its position and duration, seek it, and
 * swap its views.
 */
package vn.zentalix.vast.callback

import android.widget.RelativeLayout

interface IVideoPlayer {
    fun isPlaying(): Boolean

    fun seekTo(currentPosition: Long)

    fun getPlayerPosition(): Long

    fun getPlayerDuration(): Long

    fun getLayoutPlayer(): RelativeLayout

    fun hideVideo()

    fun showVideo()
}
