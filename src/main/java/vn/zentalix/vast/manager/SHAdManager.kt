/*
 * Host-facing controller for one VastLayout. Builder creates the layout, attaches it over the host
 * player in the container and starts loading the tag. The layout's events pass through a listener
 * that shows the ad container on PLAY_AD and hides it on FINISH_AD, then reach the host's
 * listener. The host drives playback with pauseAd and resumeAd, and reattaches the layout on
 * rotation through onConfigurationChanged. It tears down with destroy, which stops the poll, and
 * release, which clears the marks and releases the player and cache.
 */
package vn.zentalix.vast.manager

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.ads.events.AdEventType

import vn.zentalix.vast.R
import vn.zentalix.vast.callback.IVideoPlayer
import vn.zentalix.vast.event.OnAdEventListener
import vn.zentalix.vast.layout.VastLayout

class SHAdManager : ISHManager {
    private var videoPlayer: IVideoPlayer? = null
    private var adLayout: VastLayout? = null

    /**
     * Requires a built layout; returns false when the layout has no player.
     */
    override fun isPlayingAd(): Boolean {
        return adLayout!!.player?.isPlaying ?: false
    }

    override fun isPrepareAd(): Boolean {
        if (adLayout != null) {
            return adLayout!!.prepared
        } else {
            return false
        }
    }

    override fun getCurrentTimeAd(): Long {
        if (adLayout != null) {
            return adLayout!!.getCurrentTimeAd()
        } else {
            return 0
        }
    }

    /**
     * Requires a built layout; a null from the layout becomes 0.
     */
    override fun getDurationAd(): Long {
        return adLayout!!.getDurationAd() ?: 0
    }

    override fun getViewAd(): RelativeLayout {
        return adLayout!!
    }

    /**
     * Runs on PLAY_AD: hides the host view, shows the ad container and hides the ads-will-show
     * title.
     */
    fun showAds() {
        videoPlayer!!.getLayoutPlayer().visibility = View.GONE
        if (adLayout != null) {
            val layoutAds = adLayout!!.findViewById<FrameLayout>(R.id.layout_ads_container)
            layoutAds.visibility = View.VISIBLE
            val textTitle = adLayout!!.findViewById<TextView>(R.id.tv_ads_will_show)
            textTitle.visibility = View.GONE
        }
    }

    /**
     * Runs on FINISH_AD: restores the host view, hides the ad container and resets the progress
     * bar, so the next ad starts from 0.
     */
    fun hideAds() {
        videoPlayer!!.getLayoutPlayer().visibility = View.VISIBLE
        if (adLayout != null) {
            val layoutAds = adLayout!!.findViewById<FrameLayout>(R.id.layout_ads_container)
            layoutAds.visibility = View.GONE
            adLayout!!.progressBarUpdateAd.visibility = View.GONE
            adLayout!!.progressBarUpdateAd.progress = 0
        }
    }

    /**
     * Clears every list so that no break can trigger again, then releases the player and the disk
     * cache. The poll callback stays registered; destroy removes it.
     */
    fun release() {
        if (adLayout != null) {
            adLayout!!.marks.clear()
            adLayout!!.trackingUrls.clear()
            adLayout!!.timeMarks.clear()
            adLayout!!.readyMarks.clear()
            adLayout!!.player?.release()
            adLayout!!.downloadCache?.release()
            adLayout!!.marksByKey.clear()
            adLayout!!.downloadCache = null
            adLayout!!.released = true
        }
    }

    fun resumeAd() {
        if (adLayout != null && !adLayout!!.player!!.isPlaying) {
            adLayout!!.player!!.playWhenReady = true
        }
    }

    /**
     * Shows the resume button; tapping it resumes the ad through VastLayout's own click handler.
     */
    fun pauseAd() {
        if (adLayout != null) {
            adLayout!!.player!!.playWhenReady = false
            adLayout!!.imageViewResumeAd.visibility = View.VISIBLE
        }
    }

    /**
     * Container passed in by Builder, reused to reattach the ad layout when the orientation
     * changes.
     */
    private var layoutContainer: RelativeLayout? = null

    /**
     * Both orientations reattach the layout, so it takes the container's newly measured size.
     * Other orientation values are ignored.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                if (adLayout == null)
                    return
                adLayout!!.attachToLayout(layoutContainer!!)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                if (adLayout == null)
                    return
                adLayout!!.attachToLayout(layoutContainer!!)
            }
        }
    }

    /**
     * Removing runnableCheckAds ends the self-reposting poll. The cache is released, but the
     * player and the lists are left for release.
     */
    fun destroy() {
        if (adLayout != null) {
            adLayout!!.downloadCache?.release()
            adLayout!!.handler?.removeCallbacks(adLayout!!.runnableCheckAds)
        }
    }

    /**
     * Creates the ad layout over the host player in the container and starts loading the ad tag.
     */
    class Builder(
        private val context: Context,
        private val videoPlayer: IVideoPlayer,
        private val layoutContainer: RelativeLayout,
        private val adTagUrl: String,
        private val onAdEventListener: OnAdEventListener
    ) {
        /**
         * The event wrapper is set before attachToLayout and loadAd, so no event from loading is
         * missed.
         */
        fun build(): SHAdManager {
            val manager = SHAdManager()
            val layout = VastLayout(context)
            manager.videoPlayer = videoPlayer
            manager.adLayout = layout
            manager.layoutContainer = layoutContainer
            layout.setVideoPlayer(videoPlayer)
            // Shows and hides the ad container around each ad, then hands the event on to the host.
            layout.setOnAdEventListener(object : OnAdEventListener {
                override fun onAdEventListener(event: AdEventType) {
                    when (event) {
                        AdEventType.PLAY_AD -> manager.showAds()
                        AdEventType.FINISH_AD -> manager.hideAds()
                        else -> {}
                    }
                    onAdEventListener.onAdEventListener(event)
                }
            })
            layout.attachToLayout(layoutContainer)
            layout.loadAd(adTagUrl)
            return manager
        }
    }
}
