/*
 * Tests that SplashActivity opens the clients panel exactly once, on whichever trigger comes
 * first: a tap, the video ending or failing, a 15-second fallback, or a timer set from the
 * prepared video's duration. The main looper is advanced by hand with idleFor to step through
 * those timers.
 */
package cl.ixlarix.app

import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun SplashActivity.video(): ShadowVideoView = shadowOf(findViewById<VideoView>(R.id.splashVideo))

    private fun idleFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * Returns and removes the next started intent, so a second call that gives null shows there
     * was only one start.
     */
    private fun SplashActivity.opened() = shadowOf(this).nextStartedActivity

    @Test
    fun opensTheClientsPanelOnceOnTheFirstTrigger() {
        val splash = splash()
        // The video is the packaged raw resource, addressed by its numeric id.
        assertTrue(splash.video().videoURIString.endsWith("/${R.raw.splash_intro}"))
        splash.findViewById<View>(R.id.splashRoot).performClick()
        splash.video().onCompletionListener.onCompletion(null)
        // Tap, completion and the elapsed fallback together still lead to a single start.
        idleFor(15_000)

        val next = splash.opened()
        assertEquals(WebPanelActivity::class.java.name, next.component!!.className)
        assertEquals(AccessTarget.CLIENTES.url, next.getStringExtra("extra_url"))
        assertEquals("clientes", next.getStringExtra("extra_access_target"))
        assertTrue(next.getBooleanExtra("extra_skip_trusted_session", false))
        assertNull(splash.opened())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun videoEndErrorAndTimersEachOpenThePanel() {
        splash().apply { video().onCompletionListener.onCompletion(null) }.let { assertTrue(it.opened() != null) }
        splash().apply { video().onErrorListener.onError(null, 1, 0) }.let { assertTrue(it.opened() != null) }

        val timedOut = splash()
        // No start at 14 seconds; the fallback fires by the 15-second mark.
        idleFor(14_000)
        assertNull(timedOut.opened())
        idleFor(1_000)
        assertTrue(timedOut.opened() != null)

        val played = splash()
        val oneSecondVideo = object : MediaPlayer() {
            override fun getDuration() = 1_000
        }
        // For a video of 1,000 ms the panel opens after 1,300 ms but by 1,500 ms, so the timer
        // runs somewhat past the video's length.
        played.video().onPreparedListener.onPrepared(oneSecondVideo)
        idleFor(1_300)
        assertNull(played.opened())
        idleFor(200)
        assertTrue(played.opened() != null)
    }
}
