/*
 * Runs the example host under Robolectric against a VMAP served on loopback by an in-process
 * HttpServer, checking ad events, overlay views, marks, tracking requests and the circle progress
 * view. serve() starts the server and registers shadow media before each test, and start() builds
 * the activity and idles until the manager is prepared. Ad playback moves only with the main
 * looper's clock, which play() advances.
 */
package vn.zentalix.vast

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import app.ads.events.AdEventType.*
import app.ads.vast.util.TimeParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import vn.zentalix.vast.example.ExampleHostActivity
import vn.zentalix.vast.layout.VastLayout
import vn.zentalix.vast.view.CustomCircleProgressBar

/** The jobs through the example host, with the ad server's VMAP served on loopback. */
@RunWith(RobolectricTestRunner::class)
class VastAdTest {
    /**
     * Filled on the server's own thread and read by the test, hence synchronized; each entry is a
     * request URI with its query.
     */
    private val hits = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 binds any free port, so base reads the port back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://localhost:${server.address.port}"
    private lateinit var host: ExampleHostActivity
    private val layout get() = host.manager.getViewAd() as VastLayout

    @Before
    fun serve() {
        // Read relative to the working directory; its localhost:8000 URLs are pointed at this
        // server.
        val vmap = File("stubs/ad-server/vmap.xml").readText().replace("http://localhost:8000", base).toByteArray()
        server.createContext("/") {
            hits.add(it.requestURI.toString())
            // Other paths, such as /empty.xml or /ad.mp4, get 200 with an empty body.
            val body = if (it.requestURI.path == "/vmap.xml") vmap else ByteArray(0)
            // -1 tells HttpServer that no body follows; 0 would announce a chunked body.
            it.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        // MediaInfo takes a duration in ms and a preparation delay: 10 s of content, and a 2 s ad
        // that a 2500 ms play outlasts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CONTENT), MediaInfo(10000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$base/ad.mp4"), MediaInfo(2000, 0))
    }

    @After
    fun stop() = server.stop(0)

    private fun start(adTag: String = "$base/vmap.xml", until: () -> Boolean = { host.manager.isPrepareAd() }) {
        val intent = Intent().putExtra(ExampleHostActivity.EXTRA_AD_TAG, adTag)
            .putExtra(ExampleHostActivity.EXTRA_CONTENT_URL, CONTENT)
        host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        idleUntil(until)
    }

    private fun idleUntil(done: () -> Boolean) {
        // About 3 s of real time in all; the sleeps let the server thread answer between idles.
        for (step in 1..300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out; events: ${host.events}")
    }

    /**
     * Advances the looper clock by ms and runs what falls due, so the shadow players progress and
     * complete.
     */
    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The overlay shares the host player's RelativeLayout parent; child order is draw order, so
     * the later child is on top.
     */
    private fun overlayAndHostPlayer(): List<View> {
        val container = layout.parent as RelativeLayout
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun visibility(id: Int) = layout.findViewById<View>(id).visibility

    @Test
    fun builderAttachesOverlayOverHostPlayer() {
        start()
        assertEquals(listOf(host.getLayoutPlayer(), layout), overlayAndHostPlayer())
    }

    @Test
    fun loadsAdTagAndPreparesItsMedia() {
        start()
        assertEquals(PREPARE, host.events[0])
        assertEquals(listOf("$base/?event=impression", "$base/?event=start"), layout.trackingUrls)
        assertEquals(3, layout.marks.size)
    }

    @Test
    fun reportsErrorForTagThatCannotBeParsedOrRead() {
        for (adTag in listOf("$base/empty.xml", "file:/missing.xml")) {
            // Each tag must end with ERROR alone, without PREPARE.
            start(adTag) { ERROR in host.events }
            assertEquals(listOf(ERROR), host.events)
        }
    }

    @Test
    fun givesOneMarkInMillisecondsPerAdBreak() {
        start()
        // Break offsets in ms; the last, 10000, equals the content's length.
        assertArrayEquals(longArrayOf(0, 5000, 10000), layout.getAllMark())
        assertEquals(3725L, TimeParser.toSeconds("01:02:05"))
    }

    @Test
    fun playsAdOncePerMarkInPlaceOfHostVideo() {
        start()
        // The break at 0 plays at once, so the ad has replaced the content before any play().
        assertEquals(listOf(PREPARE, PLAY_AD), host.events)
        assertFalse(host.isPlaying())
        assertEquals(View.GONE, host.getLayoutPlayer().visibility)
        assertEquals(View.VISIBLE, visibility(R.id.layout_ads_container))
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar_update_ad))
        play(2500)
        assertEquals(FINISH_AD, host.events.last())
        assertTrue(host.isPlaying())
        assertEquals(View.VISIBLE, host.getLayoutPlayer().visibility)
        assertEquals(View.GONE, visibility(R.id.layout_ads_container))
        // 15 s more carries the content past the 5000 and 10000 marks, and each mark plays the ad
        // once.
        play(15000)
        assertEquals(listOf(PREPARE) + List(3) { listOf(PLAY_AD, FINISH_AD) }.flatten(), host.events)
        // Tracking requests reach the server on its own thread after their events, so the count is
        // awaited.
        idleUntil { hits.size == 7 }
        assertEquals(3, hits.count { it == "/?event=start" })
    }

    @Test
    fun answersStateOfPlayingAd() {
        start()
        play(1200)
        assertTrue(host.manager.isPlayingAd())
        assertEquals(2000, host.manager.getDurationAd())
        assertTrue(host.manager.getCurrentTimeAd() in 1200..1300)
        assertTrue(layout.progressBarUpdateAd.progress in 45..55)
    }

    @Test
    fun pausesAndResumesAd() {
        start()
        host.manager.pauseAd()
        assertFalse(host.manager.isPlayingAd())
        assertEquals(View.VISIBLE, layout.imageViewResumeAd.visibility)
        layout.imageViewResumeAd.performClick()
        assertTrue(host.manager.isPlayingAd())
        assertEquals(View.GONE, layout.imageViewResumeAd.visibility)
        host.manager.pauseAd()
        host.manager.resumeAd()
        assertTrue(host.manager.isPlayingAd())
    }

    @Test
    fun learnMoreOpensClickThrough() {
        start()
        layout.findViewById<View>(R.id.tv_learn_more).performClick()
        // The VMAP's click-through URL is the data of the next started activity.
        assertEquals("$base/?event=click", shadowOf(host).nextStartedActivity.dataString)
        assertEquals(CLICK_LEARN_MORE, host.events.last())
    }

    @Test
    fun rotationReattachesOverlayOnce() {
        start()
        // Called directly, so no activity restart happens; only the host's handler and the manager
        // run.
        host.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay must still appear once, after the host player.
        assertEquals(listOf(host.getLayoutPlayer(), layout), overlayAndHostPlayer())
    }

    @Test
    fun destroyStopsChecksAndReleaseClearsTwice() {
        start()
        host.manager.destroy()
        // 8 s passes the 5000 mark, yet after destroy only the preroll's PLAY_AD may be seen.
        play(8000)
        assertEquals(1, host.events.count { it == PLAY_AD })
        host.manager.release()
        host.manager.release()
        assertTrue(layout.marks.isEmpty())
        assertNull(layout.downloadCache)
        assertFalse(host.manager.isPlayingAd())
    }

    @Test
    fun circleProgressBarAnimatesArcAndLabelAndSettersRedraw() {
        val view = CustomCircleProgressBar(RuntimeEnvironment.getApplication())
        view.setProgress(25)
        // 100 ms of looper time lets the arc and label reach 25 before drawing.
        play(100)
        val canvas = Canvas()
        view.draw(canvas)
        // 0.25 of 360° gives a 90° sweep.
        assertEquals(90f, shadowOf(canvas).getDrawnArc(0).sweepAngle)
        assertEquals("25", shadowOf(canvas).getDrawnTextEvent(0).text)
        for (setter in listOf({ view.setProgressColor(Color.RED) }, { view.setProgressWidth(9) })) {
            // Cleared first, so the setter alone must cause the redraw.
            shadowOf(view).clearWasInvalidated()
            setter()
            assertTrue(shadowOf(view).wasInvalidated())
        }
    }

    companion object {
        /**
         * A file: URL needs no server; serve() gives it 10 s.
         */
        const val CONTENT = "file:/content.mp4"
    }
}
