/*
 * Plays a muted intro video at launch, then opens WebPanelActivity once with the CLIENTES target.
 * A tap, video completion, a playback error or a delayed fallback runnable can each trigger that
 * step, and hasNavigated lets only the first one count. The fallback is first posted at 15 s and
 * is moved to shortly after the video's end once the video is prepared. The fallback view stays
 * shown until then and fades out as playback starts.
 */
package cl.ixlarix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

class SplashActivity : AppCompatActivity() {
  private lateinit var splashVideo: VideoView
  private lateinit var fallback: View
  private lateinit var splashRoot: View

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Shared by every navigation trigger, so the target is started and this activity finished only
   * once.
   */
  private var hasNavigated = false

  /**
   * A single instance is kept so removeCallbacks cancels exactly the pending post.
   */
  private val fallbackNavigate = Runnable { openMainIfNeeded() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    splashRoot = findViewById(R.id.splashRoot)
    splashVideo = findViewById(R.id.splashVideo)
    fallback = findViewById(R.id.splashFallback)
    splashRoot.setOnClickListener { openMainIfNeeded() }

    playIntroVideo()
    mainHandler.postDelayed(fallbackNavigate, HARD_TIMEOUT_MS)
  }

  override fun onStop() {
    super.onStop()
    if (::splashVideo.isInitialized) {
      splashVideo.stopPlayback()
    }
  }

  override fun onDestroy() {
    // Stops a pending fallback from starting the target after this activity is destroyed.
    mainHandler.removeCallbacks(fallbackNavigate)
    super.onDestroy()
  }

  private fun playIntroVideo() {
    val uri = Uri.parse("android.resource://$packageName/${R.raw.splash_intro}")
    splashVideo.setVideoURI(uri)
    splashVideo.setOnPreparedListener { player ->
      player.isLooping = false
      player.setVolume(0f, 0f)
      // A non-positive duration falls back to 4.2 s.
      val durationMs = player.duration.takeIf { it > 0 }?.toLong() ?: DEFAULT_VIDEO_MS
      // Reschedule the fallback to fire shortly after the video ends
      mainHandler.removeCallbacks(fallbackNavigate)
      // For example, a 4000 ms video fires at 4500 ms, and a 20 s video is capped at 15000 ms.
      mainHandler.postDelayed(fallbackNavigate, minOf(durationMs + 500L, HARD_TIMEOUT_MS))
      // Posting to the root defers sizing until layout has given it real dimensions.
      splashRoot.post {
        applyFitCenterVideo(player.videoWidth, player.videoHeight)
        fallback.animate()
          .alpha(0f)
          .setDuration(180)
          .withEndAction { fallback.visibility = View.GONE }
          .start()
        splashVideo.start()
      }
    }
    splashVideo.setOnCompletionListener { openMainIfNeeded() }
    splashVideo.setOnErrorListener { _, _, _ ->
      openMainIfNeeded()
      // Returning true marks the error as handled by this listener.
      true
    }
  }

  private fun applyFitCenterVideo(videoWidth: Int, videoHeight: Int) {
    // Unknown sizes leave the layout unchanged.
    if (videoWidth <= 0 || videoHeight <= 0) return
    val rootWidth = splashRoot.width
    val rootHeight = splashRoot.height
    if (rootWidth <= 0 || rootHeight <= 0) return

    // The smaller ratio fits the whole frame: a 1080x1920 root with 1920x1080 video gives 0.5625,
    // so the video becomes 1080x607.
    val scale = min(
      rootWidth / videoWidth.toFloat(),
      rootHeight / videoHeight.toFloat(),
    )
    val scaledWidth = (videoWidth * scale).toInt()
    val scaledHeight = (videoHeight * scale).toInt()

    val frameLp = (splashVideo.layoutParams as? FrameLayout.LayoutParams)
      ?: FrameLayout.LayoutParams(scaledWidth, scaledHeight)
    frameLp.width = scaledWidth
    frameLp.height = scaledHeight
    frameLp.gravity = android.view.Gravity.CENTER
    splashVideo.layoutParams = frameLp
  }

  private fun openMainIfNeeded() {
    if (hasNavigated) return
    hasNavigated = true
    val target = Intent(this, WebPanelActivity::class.java).apply {
      putExtra("extra_url", AccessTarget.CLIENTES.url)
      putExtra("extra_access_target", AccessTarget.CLIENTES.key)
      putExtra("extra_skip_trusted_session", true)
    }
    startActivity(target)
    finish()
  }

  companion object {
    private const val HARD_TIMEOUT_MS = 15_000L
    private const val DEFAULT_VIDEO_MS = 4_200L
  }
}
