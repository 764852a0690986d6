/*
 * Drives the example host for the ad tag given in the adTag system property until three ads have
 * finished or an error is reported. Each of up to 600 rounds sleeps 10 ms of real time for network
 * replies and advances the looper clock by 100 ms. At most 60 s of playback is simulated.
 */
package vn.zentalix.vast.example

import android.content.Intent
import android.os.Looper
import app.ads.events.AdEventType.ERROR
import app.ads.events.AdEventType.FINISH_AD
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Runs the example host (README) for the ad tag -DadTag: 12 s of content, 3 s of ad media. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:/content.mp4"), MediaInfo(12000, 0))
        // Ad media at any URL is given 3 s, since its address comes from the tag.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3000, 0) }
        val intent = Intent().putExtra(ExampleHostActivity.EXTRA_AD_TAG, System.getProperty("adTag"))
            .putExtra(ExampleHostActivity.EXTRA_CONTENT_URL, "file:/content.mp4")
        val controller = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup()
        val events = controller.get().events
        for (step in 1..600) {
            if (events.count { it == FINISH_AD } == 3 || ERROR in events) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Takes the activity through onDestroy, which releases the manager and the content player.
        controller.pause().stop().destroy()
        assertEquals(3, events.count { it == FINISH_AD })
    }
}
