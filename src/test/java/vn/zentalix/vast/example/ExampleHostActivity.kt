/*
 * An activity that plays a content video and gives an ad manager both the player controls and the
 * event sink. onCreate prepares and starts the content synchronously on a SurfaceView inside
 * layoutPlayer, and leaves layoutPlayer out of the container. It then builds the SHAdManager with
 * that container and the ad tag; the tests find layoutPlayer and the overlay as the container's
 * children afterwards. The manager reaches the content through the IVideoPlayer methods, and every
 * ad event is appended to events in arrival order.
 */
package vn.zentalix.vast.example

import android.app.Activity
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceView
import android.widget.RelativeLayout

import app.ads.events.AdEventType

import vn.zentalix.vast.callback.IVideoPlayer
import vn.zentalix.vast.event.OnAdEventListener
import vn.zentalix.vast.manager.SHAdManager

/** The example host: plays EXTRA_CONTENT_URL with ads from EXTRA_AD_TAG and logs each ad event. */
class ExampleHostActivity : Activity(), IVideoPlayer, OnAdEventListener {
    lateinit var manager: SHAdManager
    val events = mutableListOf<AdEventType>()
    private val content = MediaPlayer()
    private lateinit var layoutPlayer: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = RelativeLayout(this)
        setContentView(container)
        val surface = SurfaceView(this)
        layoutPlayer = RelativeLayout(this)
        layoutPlayer.addView(surface)
        content.setDataSource(intent.getStringExtra(EXTRA_CONTENT_URL))
        content.setDisplay(surface.holder)
        // prepare() is synchronous, so duration and position are known before the manager is
        // built.
        content.prepare()
        content.start()
        // The ad tag extra is required: !! throws when it is absent.
        manager = SHAdManager.Builder(this, this, container, intent.getStringExtra(EXTRA_AD_TAG)!!, this).build()
    }

    override fun onAdEventListener(event: AdEventType) {
        println("ad event: $event at ${content.currentPosition} ms")
        events.add(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        manager.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // The manager is stopped and released before the content player it drives through this
        // class.
        manager.destroy()
        manager.release()
        content.release()
        super.onDestroy()
    }

    override fun isPlaying() = content.isPlaying

    override fun seekTo(currentPosition: Long) = content.seekTo(currentPosition.toInt())

    override fun getPlayerPosition() = content.currentPosition.toLong()

    override fun getPlayerDuration() = content.duration.toLong()

    override fun getLayoutPlayer() = layoutPlayer

    /**
     * Only pauses; hiding layoutPlayer is left to the manager, since the tests see it go GONE.
     */
    override fun hideVideo() = content.pause()

    // The content does not start over once it has played to its end.
    override fun showVideo() {
        if (content.currentPosition < content.duration) content.start()
    }

    companion object {
        const val EXTRA_AD_TAG = "ad_tag"
        const val EXTRA_CONTENT_URL = "content_url"
    }
}
