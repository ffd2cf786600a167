package com.obnovan.android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import org.videolan.libvlc.MediaPlayer

/**
 * VodPlayerActivity — player VOD.
 *
 * VLC as alternate engine.
 */
class VodPlayerActivity : Activity() {

    private lateinit var loading: View

    private var player: ExoPlayer? = null
    private var vlcPlayer: MediaPlayer? = null

    private enum class PlayerEngine { EXOPLAYER, VLC }

    // External subtitle entry
    data class ExtSubEntry(
        val key: String,
        val label: String,
        val lang: String,
        val url: String
    )
    // Subtitle search result
    data class OsSubEntry(val fileId: Int, val lang: String, val label: String)


    /** VOD episode entry. */
    data class VodEpisode(
        val id: String,
        val title: String,
        val url: String,
        val season: Int,
        val episode: Int
    )

    /** Subtitle header info. */
    private data class SubtitleInfo(
        val key: String,
        val cleanTitle: String,
        val year: String,
        val lang: String
    )

    /**
     * Whole seconds, sub-second part dropped; hours shown only when non-zero: 3725000 ms gives
     * "1:02:05", 65000 ms gives "01:05".
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%02d:%02d".format(m, ss)
    }

    override fun onPause() { super.onPause(); if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.pause() else player?.pause() }
    /**
     * Resumes only the selected engine, and only if playback was on before the pause.
     */
    override fun onResume() { super.onResume(); if (isPlaying) if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.play() else player?.play() }
    /**
     * Queued handler callbacks are dropped before either engine is released, so none of them runs
     * against a released player.
     */
    override fun onDestroy() { super.onDestroy(); saveProgress(); mainHandler.removeCallbacksAndMessages(null); releaseVlc(); player?.release(); player = null }

    /**
     * Starts true, so a resume before any pause restarts playback.
     */
    private var isPlaying = true
    private var selectedEngine = PlayerEngine.EXOPLAYER
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private fun dpToPx(metrics: android.util.DisplayMetrics, dp: Float): Int {
            // Adding 0.5 before truncating rounds to nearest for non-negative values: 3 dp at
            // density 2.625 is 7.875, giving 8 px.
            return (dp * metrics.density + 0.5f).toInt()
        }
    }

    private fun showLoading() { loading.visibility = View.VISIBLE; startSpinAnimation(loading) }
    /**
     * The animation repeats forever, so it must be cleared when hiding.
     */
    private fun hideLoading() { loading.clearAnimation(); loading.visibility = View.GONE }

    private fun startSpinAnimation(view: View) {
        // Pivot at the view's centre, one full turn every 900 ms.
        val anim = android.view.animation.RotateAnimation(
            0f, 360f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 900
        anim.repeatCount = android.view.animation.Animation.INFINITE
        anim.interpolator = android.view.animation.LinearInterpolator()
        view.startAnimation(anim)
    }

    // ── Settings panel ───────────────────────────────────────────────────────
    // Settings display mode: MAIN (root) | ENGINE | BUFFER | TRACK | RESOLUTION | SUBTITLE
    private enum class SettingsScreenVod { MAIN, ENGINE, BUFFER, TRACK, RESOLUTION, SUBTITLE }

    private fun setupSettingsPanel() {}

    data class TrackEntry(val groupIdx: Int, val trackIdx: Int, val label: String)

    // ── Subtitle rows ────────────────────────────────────────────────────────
    private enum class SubRowKind { DISABLED, HEADER, NATIVE, EXT, OS_RESULT, LOADING }
    /**
     * idx stays -1 for rows that carry no index.
     */
    private data class SubRow(val kind: SubRowKind, val label: String = "", val idx: Int = -1)
}
