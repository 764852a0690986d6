/*
 * Plays a VMAP-described video ad over a host player and switches between the two at the break
 * times. loadAd fetches and parses the tag on a worker thread. Back on the main thread it fills
 * marks and trackingUrls and prepares the ExoPlayer with a disk-cached media source. The player's
 * first READY state starts a 500 ms poll on the main looper. Each tick compares the host position
 * from IVideoPlayer with the break times from getAllMark, and plays the ad at most once per mark.
 * Events go to the listener set by setOnAdEventListener. setVideoPlayer must be called before the
 * ad prepares, because the poll and the player callbacks dereference it.
 */
package vn.zentalix.vast.layout

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.ads.events.AdEventType

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import java.io.File
import java.io.IOException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

import app.ads.vast.util.TimeParser

import vn.zentalix.vast.R
import vn.zentalix.vast.callback.IVideoPlayer
import vn.zentalix.vast.event.OnAdEventListener
import vn.zentalix.vast.model.TimeMark

@SuppressLint("ViewConstructor")
class VastLayout(context: Context) : RelativeLayout(context) {
    /**
     * Set once, at the player's first READY state. This stops the poll loop from being started
     * twice, since READY can recur after seeks and rebuffering.
     */
    internal var prepared = false
    internal var released = false

    /**
     * Resume button. SHAdManager.pauseAd shows it, and its own click hides it again and restarts
     * playback.
     */
    internal lateinit var imageViewResumeAd: ImageView
    var adContainer: RelativeLayout? = null
    private var databaseProvider: DatabaseProvider? = null
    /**
     * Disk cache behind the ad's media source. getDownloadCache creates it lazily; SHAdManager
     * releases it and sets it to null.
     */
    internal var downloadCache: Cache? = null
    private var downloadDirectory: File? = null
    internal lateinit var progressBarUpdateAd: ProgressBar
    private var eventListener: OnAdEventListener? = null
    internal var marksByKey: MutableMap<String, MutableList<TimeMark>> =
        mutableMapOf()
    private var iVideoPlayer: IVideoPlayer? = null
    /**
     * Plays only the ad; the host content plays in the IVideoPlayer.
     */
    internal var player: SimpleExoPlayer? = null
    /**
     * Main-looper handler: loader results and poll ticks are posted here so that they run on the
     * UI thread.
     */
    internal var handler: Handler? = null
    /**
     * Reposts itself every 500 ms, so it keeps running until SHAdManager.destroy removes it.
     */
    internal lateinit var runnableCheckAds: Runnable
    /**
     * Marks whose ad has already played. checkAds looks them up by reference, so each break plays
     * at most once.
     */
    var readyMarks: MutableList<TimeMark> = mutableListOf()
    /**
     * One mark per AdBreak, in document order. Index i here matches index i of getAllMark.
     */
    var marks: MutableList<TimeMark> = mutableListOf()
    var timeMarks: MutableList<TimeMark> = mutableListOf()
    /**
     * Impression and Tracking URLs, each requested once every time an ad plays.
     */
    var trackingUrls: MutableList<String> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_vast, this, true)
        imageViewResumeAd = findViewById(R.id.image_view_resume_ad)
        progressBarUpdateAd = findViewById(R.id.progress_bar_update_ad)
        // Tapping the resume button continues the ad and hides the button.
        imageViewResumeAd.setOnClickListener {
            player?.playWhenReady = true
            imageViewResumeAd.visibility = View.GONE
        }
        player = SimpleExoPlayer.Builder(context).build()
        player!!.setVideoSurfaceView(findViewById(R.id.surface_view_ad))
        player!!.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Only the first READY counts: it reports PREPARE and starts the poll. handler and
                // runnableCheckAds are assigned further down in this init, before loadAd can
                // prepare the player.
                if (playbackState == Player.STATE_READY && !prepared) {
                    prepared = true
                    notifyAdEvent(this@VastLayout, AdEventType.PREPARE)
                    handler!!.post(runnableCheckAds)
                } else if (playbackState == Player.STATE_ENDED) {
                    iVideoPlayer!!.showVideo()
                    notifyAdEvent(this@VastLayout, AdEventType.FINISH_AD)
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                notifyAdEvent(this@VastLayout, AdEventType.ERROR)
            }
        })
        handler = Handler(Looper.getMainLooper())
        // Poll loop body: check the marks, then schedule the next tick 500 ms later.
        runnableCheckAds = Runnable {
            checkAds()
            handler!!.postDelayed(runnableCheckAds, 500)
        }
    }

    /**
     * Reads the VMAP ad tag off the main thread: each AdBreak's timeOffset becomes a mark, and the
     * first inline ad's MediaFile is prepared in the player. A tag that can't be read or parsed
     * reports ERROR.
     */
    fun loadAd(adTagUrl: String) {
        Thread {
            try {
                val factory = DocumentBuilderFactory.newInstance()
                // Namespace-aware parsing lets the "*" lookups below match elements whatever
                // prefix they carry.
                factory.isNamespaceAware = true
                val vmap = URL(adTagUrl).openStream().use { factory.newDocumentBuilder().parse(it) }
                val adBreaks = vmap.getElementsByTagNameNS("*", "AdBreak")
                // Only the first Ad element is used, and it serves every break. If there is none,
                // the cast fails and the catch reports ERROR. A missing ClickThrough or MediaFile
                // ends the same way, because [0] throws.
                val ad = vmap.getElementsByTagNameNS("*", "Ad").item(0) as Element
                val clickThrough = textsOf(ad, "ClickThrough")[0]
                val urls = textsOf(ad, "Impression") + textsOf(ad, "Tracking")
                // The media is fetched over HTTP through the disk cache, so replays at later
                // breaks can read bytes that are already cached.
                val mediaSource = ProgressiveMediaSource.Factory(
                    CacheDataSourceFactory(getDownloadCache()!!, DefaultHttpDataSourceFactory("VastLayout"))
                ).createMediaSource(Uri.parse(textsOf(ad, "MediaFile")[0]))
                // Marks, URLs and player preparation are applied on the main thread. The player's
                // READY state later starts the poll.
                handler!!.post {
                    for (i in 0 until adBreaks.length) {
                        // timeOffset is kept as raw text; getAllMark converts it to milliseconds
                        // on every tick.
                        marks.add(TimeMark().apply { time = (adBreaks.item(i) as Element).getAttribute("timeOffset") })
                    }
                    trackingUrls.addAll(urls)
                    setListenerTextLeanMore(clickThrough)
                    player!!.prepare(mediaSource)
                }
            } catch (e: Exception) {
                Log.e("VASTLayout", "ad tag: $adTagUrl", e)
                // ERROR is posted so that listeners receive it on the UI thread.
                handler!!.post { notifyAdEvent(this@VastLayout, AdEventType.ERROR) }
            }
        }.start()
    }

    /**
     * Returns the trimmed text of every descendant with this local name, in document order, or an
     * empty list if there are none.
     */
    private fun textsOf(ad: Element, tag: String): List<String> {
        val nodes = ad.getElementsByTagNameNS("*", tag)
        return (0 until nodes.length).map { nodes.item(it).textContent.trim() }
    }

    /**
     * Plays the ad at the first mark that the host position has reached and that has not played.
     */
    private fun checkAds() {
        // The progress bar is updated only while the ad itself is playing.
        if (player!!.isPlaying) {
            progressBarUpdateAd.progress = getProgressAd()
        }
        val position = iVideoPlayer!!.getPlayerPosition()
        val allMarks = getAllMark()
        // Example: the host is at 31000 ms, the break times are [0, 30000], and the first mark is
        // already in readyMarks. Index 1 then matches and its ad plays; the return limits each
        // tick to one ad.
        for (i in allMarks.indices) {
            if (position >= allMarks[i] && !readyMarks.contains(marks[i])) {
                playAd(marks[i])
                return
            }
        }
    }

    private fun playAd(mark: TimeMark) {
        // The mark is recorded first, so the next tick does not start it again.
        readyMarks.add(mark)
        iVideoPlayer!!.hideVideo()
        // The same ad is replayed from its start at every break.
        player!!.seekTo(0)
        player!!.playWhenReady = true
        progressBarUpdateAd.visibility = View.VISIBLE
        // A snapshot, so the worker thread never iterates the list the main thread may change.
        val urls = trackingUrls.toList()
        Thread {
            for (url in urls) {
                try {
                    // Each URL is requested once per play. The response body is ignored, and
                    // failures are only logged.
                    URL(url).openStream().close()
                } catch (e: IOException) {
                    Log.w("VASTLayout", "tracking: $url", e)
                }
            }
        }.start()
        notifyAdEvent(this, AdEventType.PLAY_AD)
    }

    /**
     * Synchronized because the loader thread calls it. The first call creates the SimpleCache,
     * whose NoOpCacheEvictor never evicts. Through getDownloadDirectory that call also sets
     * downloadDirectory, so later calls return the same cache.
     */
    @Synchronized
    private fun getDownloadCache(): Cache? {
        if (downloadDirectory == null) {
            val downloadContentDirectory =
                File(getDownloadDirectory(), "Download/Ad/Sample-Ad-Plugin")
            downloadCache =
                SimpleCache(
                    downloadContentDirectory,
                    NoOpCacheEvictor(),
                    getDatabaseProvider()
                )
        }
        return downloadCache
    }

    private fun getDatabaseProvider(): DatabaseProvider? {
        if (databaseProvider == null) {
            databaseProvider = ExoDatabaseProvider(context)
        }
        return databaseProvider
    }

    /**
     * Uses the app's external files directory, falling back to the internal files directory when
     * external storage is unavailable.
     */
    private fun getDownloadDirectory(): File? {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = context.filesDir
            }
        }
        return downloadDirectory
    }

    /**
     * Ad progress as a percentage, e.g. 5000 ms of 20000 ms gives 25; returns 0 when there is no
     * player.
     */
    private fun getProgressAd(): Int {
        player?.run {
            return ((currentPosition.toFloat() / duration.toFloat()) * 100).toInt()
        }
        return 0
    }

    fun setOnAdEventListener(onAdEventListener: OnAdEventListener) {
        eventListener = onAdEventListener
    }

    fun setVideoPlayer(videoPlayer: IVideoPlayer) {
        iVideoPlayer = videoPlayer
    }

    /**
     * The click-through opens in a new task, and CLICK_LEARN_MORE is reported after the launch.
     */
    private fun setListenerTextLeanMore(url: String) {
        val tvLeanMore = findViewById<TextView>(R.id.tv_learn_more)
        tvLeanMore.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            notifyAdEvent(this@VastLayout, AdEventType.CLICK_LEARN_MORE)
        }
    }

    fun setLayoutAdContainer(layout: RelativeLayout) {
        this.adContainer = layout
    }

    /**
     * Returns break times in milliseconds, one per entry of marks. "end" becomes the host
     * duration. Any other value is the result of TimeParser.toSeconds on the trimmed text, times
     * 1000; a result of 15 gives 15000. The array is empty when there is no player.
     */
    fun getAllMark(): LongArray {
        val listTimeToSkip = ArrayList<Long>()
        player?.run {
            for (time in marks) {
                if (time.trimMillis() == "end") {
                    Log.d(
                        "VASTLayout",
                        "iVideoPlayer!!.getPlayerDuration(): " + iVideoPlayer!!.getPlayerDuration()
                    )
                    listTimeToSkip.add(iVideoPlayer!!.getPlayerDuration())
                } else {
                    Log.d(
                        "VASTLayout",
                        "iVideoPlayer!!.getPlayerDuration(): " + TimeParser.toSeconds(time.trimMillis()) * 1000
                    )
                    listTimeToSkip.add(TimeParser.toSeconds(time.trimMillis()) * 1000)
                }
            }
        }
        return listTimeToSkip.toLongArray()
    }

    /**
     * Returns the ad length from the player once marks exist, otherwise 0. It is null when the
     * player is null.
     */
    fun getDurationAd(): Long? {
        if (marks.size > 0) {
            Log.d("VASTLayout", "ad duration: " + player?.contentDuration)
            return player?.contentDuration
        } else {
            return 0
        }
    }

    /**
     * Returns the ad position once any break has played, otherwise 0.
     */
    fun getCurrentTimeAd(): Long {
        if (readyMarks.size > 0) {
            return player?.currentPosition!!
        } else {
            return 0
        }
    }

    /**
     * Posted so that the container has been measured when it runs. It rebuilds the container with
     * the host player view underneath and this layout on top, at the container's size. SHAdManager
     * calls it again on rotation.
     */
    fun attachToLayout(layout: RelativeLayout) {
        layout.post {
            layout.removeAllViews()
            layout.addView(iVideoPlayer!!.getLayoutPlayer())
            val params = LayoutParams(
                layout.measuredWidth,
                layout.measuredHeight
            )
            layout.addView(this, params)
        }
    }

    companion object {
        // Forwards an ad event to the listener registered on the given layout.
        internal fun notifyAdEvent(layoutVast: VastLayout, adEvent: AdEventType) {
            layoutVast.eventListener?.onAdEventListener(adEvent)
        }
    }
}
