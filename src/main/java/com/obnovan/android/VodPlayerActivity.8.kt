package com.obnovan.android

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import org.videolan.libvlc.MediaPlayer

class VodPlayerActivity : Activity() {

    @OptIn(UnstableApi::class)
    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    private val mainHandler = Handler(Looper.getMainLooper())

    private var player:    ExoPlayer? = null
    private var vlcPlayer: MediaPlayer? = null

    // true while the user is scrubbing.
    // Prevents updateProgress() from snapping the bar back to the actual playhead.
    private var isSeekMode = false

    // ── VLC-specific buffering state ──────────────────────────────────────
    private var vlcIsBuffering    = false
    private var vlcBufferingPercent = 0

    // ── HUD views ─────────────────────────────────────────────────────────
    private lateinit var hudContainer:        FrameLayout
    private lateinit var progressBar:         View
    private lateinit var progressBuffer:      View
    private lateinit var progressContainer:   FrameLayout
    private lateinit var progressThumb:       View
    private lateinit var timeCurrent:         TextView
    private lateinit var timeTotal:           TextView
    private lateinit var remainingView:       TextView
    private lateinit var metricBitrate:    TextView
    private lateinit var metricBuffer:     TextView
    private lateinit var metricPing:       TextView
    private lateinit var metricBufferBar:  ProgressBar
    // ── Seek overlay (shown while rewinding / forwarding) ─────────────────
    private lateinit var seekOverlay: View
    private lateinit var seekText:    TextView
    private lateinit var seekLabel:   TextView

    // ── Action buttons ────────────────────────────────────────────────────
    private val actionBtnViews = mutableListOf<FrameLayout>()
    private var hudBtnFocus = 1

    // ── Panels ────────────────────────────────────────────────────────────
    private lateinit var panelEpisodes: FrameLayout
    private lateinit var panelSettings: FrameLayout

    private var streamUrl: String = ""
    private var vodTitle:  String = ""

    private var seriesName:  String = ""
    private var seekEpLabel: String = ""

    private var seekPositionMs = 0L

    private val hudHideRunnable = Runnable { hudContainer.visibility = View.GONE }
    private val seekHideRunnable = Runnable { seekOverlay.visibility = View.GONE }

    // ── Engine tracking ───────────────────────────────────────────────────
    enum class PlayerEngine { EXOPLAYER, VLC }
    var selectedEngine: PlayerEngine = PlayerEngine.EXOPLAYER

    // ── VLC bitrate fallback ──────────────────────────────────────────────
    // Last known video track bitrate; used when VLC's media stats report none.
    @Volatile private var vlcTrackBitrate: Long = -1L

    // ════════════════════════════════════════════════════════════
    private fun showSeekOverlay(deltaMs: Long) {
        // A delta of 0 is shown with the minus sign.
        val sign = if (deltaMs > 0) "+" else "−"
        // Whole seconds, truncated, e.g. -1,500 ms shows "−1s".
        seekText.text  = "$sign${Math.abs(deltaMs) / 1000}s"
        seekLabel.text = seekEpLabel.ifBlank { vodTitle }
        seekLabel.visibility = if (seekLabel.text.isNotBlank()) android.view.View.VISIBLE else android.view.View.GONE
        seekOverlay.visibility = android.view.View.VISIBLE
        // Removing the pending hide first means repeated seeks keep the overlay up for 900 ms
        // after the last one.
        mainHandler.removeCallbacks(seekHideRunnable)
        mainHandler.postDelayed(seekHideRunnable, 900)
    }

    // ── TIMELINE ──────────────────────────────────────────────────────────────

    @OptIn(UnstableApi::class)
    private fun updateProgress() {
        // Resolve raw ms values from whichever engine is active.
        val duration: Long
        val position: Long
        val buffered: Long

        if (selectedEngine == PlayerEngine.VLC) {
            val vlc = vlcPlayer ?: return
            // A length of 0 or less means VLC has no duration yet, so nothing is drawn rather than
            // dividing by zero.
            duration = vlc.length.takeIf { it > 0 } ?: return
            position = vlc.time.coerceAtLeast(0L)
            buffered = position   // VLC has no separate buffered position; treat as equal
        } else {
            val exo = player ?: return
            duration = exo.duration.takeIf { it > 0 } ?: return
            position = exo.currentPosition
            buffered = exo.bufferedPosition
        }

        val containerW = progressContainer.width.toFloat()
        // Before the first layout pass the width is 0, and every computed width would then be 0.
        if (containerW <= 0f) return

        // During seek mode, leave the progress bar and current time untouched.
        if (!isSeekMode) {
            // e.g. a 1,000 px container at 30,000 of 120,000 ms gives 0.25, so a 250 px bar.
            val progressFrac = position.toFloat() / duration
            val bufferedFrac = buffered.toFloat() / duration

            val progressW = (containerW * progressFrac).toInt()
            val bufferedW = (containerW * bufferedFrac).toInt()

            progressBar.layoutParams.width = progressW
            progressBuffer.layoutParams.width = bufferedW
            progressBar.requestLayout()
            progressBuffer.requestLayout()

            // Position the seek thumb at the tip of the progress bar
            progressThumb.translationX = (containerW * progressFrac - progressThumb.width / 2f)
                .coerceAtLeast(0f)

            timeCurrent.text = formatTime(position)
        }
        timeTotal.text = formatTime(duration)

        // Remaining time badge — measured from the seek target while seeking
        val effectivePosition = if (isSeekMode) seekPositionMs else position
        val remaining = duration - effectivePosition
        // A blank badge replaces a zero or negative remaining time.
        remainingView.text = if (remaining > 0L) formatTime(remaining) else ""
    }

    // ── METRICS ───────────────────────────────────────────────────────────────

    @OptIn(UnstableApi::class)
    private fun updateMetrics() {
        val exo = player ?: return
        val currentEngine = selectedEngine

        // ── Bitrate: bandwidth meter estimate, then per-engine fallbacks ──
        var bitrate = if (currentEngine == PlayerEngine.VLC) -1L else bandwidthMeter.bitrateEstimate
        if (bitrate <= 0L) {
            if (currentEngine == PlayerEngine.VLC) {
                try {
                    val m = vlcPlayer?.media
                    if (m != null) {
                        m.stats?.let { s ->
                            if (s.inputBitrate > 0f)
                                // The factor 8,000,000 turns the stats value into bits per second,
                                // e.g. 0.25 becomes 2,000,000 bps, shown as 2.0 Mbps.
                                bitrate = (s.inputBitrate * 8_000_000f).toLong()
                        }
                        // The Media handle taken from the player is released here once its stats
                        // have been read.
                        m.release()
                    }
                } catch (_: Exception) {}
                // Stats not yet populated — fall back to the track bitrate.
                if (bitrate <= 0L) bitrate = vlcTrackBitrate
            }
            else if (currentEngine == PlayerEngine.EXOPLAYER)
                bitrate = exo.videoFormat?.bitrate?.toLong() ?: -1L
        }
        if (bitrate > 0L) {
            // Integer division, so 2,400,000 bps gives 2400 kbps and "2.4 Mbps". String.format
            // uses the default locale, so the decimal separator may be a comma.
            val kbps = bitrate / 1000
            if (kbps >= 1000) {
                val mbps = String.format("%.1f", kbps / 1000.0)
                metricBitrate.text = "$mbps Mbps"
            } else {
                metricBitrate.text = "$kbps kbps"
            }
            metricBitrate.setTextColor(
                when {
                    kbps >= 2000 -> Color.parseColor("#4CAF50")
                    kbps >= 500  -> Color.parseColor("#FF9800")
                    else         -> Color.parseColor("#E53935")
                }
            )
        } else {
            // Bitrate not available.
            metricBitrate.text = "—"
            metricBitrate.setTextColor(Color.parseColor("#444444"))
        }

        // ── Buffer fullness: engine-aware ───────────────────────────────
        val bufPct: Int
        if (currentEngine == PlayerEngine.VLC) {
            // VLC: use the live Buffering event percentage (0-100), or 80 when playing.
            bufPct = when {
                // Kept at 1 or more so that a 0% Buffering event still counts as buffering rather
                // than falling to the grey "—" state.
                vlcIsBuffering -> vlcBufferingPercent.coerceAtLeast(1)
                vlcPlayer?.isPlaying == true -> 80   // buffering done — show a solid green
                else -> 0
            }
        } else {
            // ExoPlayer: totalBufferedDuration gives the ms of media buffered ahead.
            // 10 s of buffered media counts as a full bar.
            val isBuffering = exo.playbackState == Player.STATE_BUFFERING
            val bufferedMs  = exo.totalBufferedDuration.coerceAtLeast(0L)
            bufPct = when {
                // 10,000 ms fills the bar, e.g. 4,500 ms gives 45%. The floor of 1 keeps a tiny
                // buffer from reading as empty, and the cap stops anything over 10 s at 100.
                bufferedMs > 0 -> (bufferedMs * 100L / 10_000L).toInt().coerceIn(1, 100)
                isBuffering    -> 5    // open-connection, no bytes decoded yet
                exo.isLoading  -> 35   // reading from stream but nothing rendered yet
                exo.isPlaying  -> 80   // playing with nothing reported as buffered
                else           -> 0    // idle / ended
            }
        }
        val bufColor = if (bufPct > 0)
            // Hue runs from 0 (red) at 0% to 120 (green) at 100%; 50% gives hue 60, a yellow.
            Color.HSVToColor(floatArrayOf(bufPct * 1.2f, 0.85f, 0.9f))
        else
            Color.parseColor("#444444")
        metricBufferBar.progress = bufPct
        metricBufferBar.progressDrawable.setColorFilter(bufColor, android.graphics.PorterDuff.Mode.SRC_IN)
        metricBuffer.text = if (bufPct > 0) "$bufPct%" else "—"
        metricBuffer.setTextColor(bufColor)
    }

    // ── PING ──────────────────────────────────────────────────────────────────

    private fun measurePing() {
        if (streamUrl.isBlank()) return
        // The URL is copied before the thread starts, so a later change to streamUrl does not
        // affect this measurement.
        val urlToResolve = streamUrl
        val activity = this
        Thread {
            try {
                val url  = java.net.URL(urlToResolve)
                val host = url.host ?: return@Thread
                // This is TCP connect time, not ICMP. Without an explicit port, the scheme's
                // default is used.
                val port = if (url.port > 0) url.port else if (url.protocol == "https") 443 else 80
                val t    = System.currentTimeMillis()
                java.net.Socket().use { sock ->
                    sock.connect(java.net.InetSocketAddress(host, port), 3000)
                }
                val ms = System.currentTimeMillis() - t
                // Views are only updated from the main thread, so the result is posted back.
                activity.mainHandler.post {
                    activity.metricPing.text = "${ms}ms"
                    activity.metricPing.setTextColor(
                        when { ms < 100 -> Color.parseColor("#4CAF50")
                               ms < 300 -> Color.parseColor("#FF9800")
                               else     -> Color.parseColor("#E53935") }
                    )
                }
            } catch (_: Exception) {
                // A bad URL, an unreachable host or a 3 s connect timeout all end here and show
                // "—".
                activity.mainHandler.post {
                    activity.metricPing.text = "—"
                    activity.metricPing.setTextColor(Color.parseColor("#444444"))
                }
            }
        }.start()
    }

    private fun showHud() {
        // While a panel is open the HUD stays hidden and its timer stays off, as openPanel left
        // them.
        if (activePanel() != null) return   // panel has focus — don't touch HUD
        val wasHidden = hudContainer.visibility == android.view.View.GONE
        hudContainer.visibility = android.view.View.VISIBLE
        resetHudTimer()
        // Focus is only reset when the HUD was hidden, so key presses on a visible HUD don't move
        // focus.
        if (wasHidden) {
            // Reset focus to the first VISIBLE button
            val firstVisible = actionBtnViews.indexOfFirst { it.visibility != android.view.View.GONE }
            // If every button is GONE, focus falls back to index 0.
            hudBtnFocus = if (firstVisible >= 0) firstVisible else 0
            updateHudButtonFocus()
        }
    }

    private fun resetHudTimer() {
        mainHandler.removeCallbacks(hudHideRunnable)
        mainHandler.postDelayed(hudHideRunnable, 4_000)
    }

    // ── PANELS ────────────────────────────────────────────────────────────────

    private fun openPanel(panel: FrameLayout) {
        // Both panels are hidden first so at most one is ever visible.
        panelEpisodes.visibility = android.view.View.GONE
        panelSettings.visibility = android.view.View.GONE
        panel.visibility         = android.view.View.VISIBLE
        hudContainer.visibility  = android.view.View.GONE
        // The HUD is already gone; cancelling the timer keeps it from firing while the panel is
        // open.
        mainHandler.removeCallbacks(hudHideRunnable)
    }

    private fun closePanel() {
        panelEpisodes.visibility = android.view.View.GONE
        panelSettings.visibility = android.view.View.GONE
        hudContainer.visibility  = android.view.View.VISIBLE
        hudBtnFocus = 1
        updateHudButtonFocus()
        resetHudTimer()
    }

    /**
     * If both panels are visible, panelEpisodes wins.
     */
    private fun activePanel(): FrameLayout? =
        if (panelEpisodes.visibility == android.view.View.VISIBLE) panelEpisodes
        else if (panelSettings.visibility == android.view.View.VISIBLE) panelSettings
        else null

    // ── UTIL ──────────────────────────────────────────────────────────────────

    private fun buildEpLabel(ep: VodEpisode): String =
        "$seriesName  ·  S${ep.season} E${ep.episode.toString().padStart(2, '0')}"

}
