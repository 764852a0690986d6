/*
 * State a host can poll about the ad: whether it is playing or prepared, its times, and its view.
 */
package vn.zentalix.vast.manager

import android.widget.RelativeLayout

interface ISHManager {
    fun isPlayingAd(): Boolean
    fun isPrepareAd(): Boolean
    fun getCurrentTimeAd(): Long
    fun getDurationAd(): Long
    fun getViewAd(): RelativeLayout
}
