package vn.zentalix.vast.manager

import android.widget.RelativeLayout

/**
 * Read-only view of ad playback state and the ad view.
 */
interface ISHManager {
    abstract fun isPlayingAd(): Boolean
    abstract fun isPrepareAd(): Boolean
    abstract fun getCurrentTimeAd(): Long
    abstract fun getDurationAd(): Long
    abstract fun getViewAd(): RelativeLayout
}
