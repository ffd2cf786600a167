package com.obnovan.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class YoutubePlayerActivity : Activity() {

    // ExoPlayer
    private var player: ExoPlayer? = null

    // HUD
    private lateinit var hud: FrameLayout
    private var isHudVisible = true
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideHudRun = Runnable { hud.visibility = View.GONE; isHudVisible = false }

    // Progress bar
    private lateinit var progressBar: View
    private lateinit var progressBuffer: View
    private lateinit var progressThumb: View
    private lateinit var progressContainer: FrameLayout
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView
    private lateinit var remainingView: TextView

    // Seek mode
    private var isSeekMode = false
    private var seekPreviewMs = 0L
    private lateinit var seekOverlay: FrameLayout
    private lateinit var seekText: TextView
    private val hideSeekRun = Runnable { seekOverlay.visibility = View.GONE }

    // OSD panels
    private lateinit var osdPlay: LinearLayout
    private lateinit var osdPlayLabel: TextView
    private lateinit var osdPlayIcon: ImageView
    private lateinit var osdPlayBar: View
    private lateinit var osdQuality: LinearLayout
    private lateinit var osdQualityBar: View
    private lateinit var osdPlaylist: LinearLayout
    private lateinit var osdPlaylistBar: View
    private lateinit var osdFavoris: LinearLayout
    private lateinit var osdFavorisBar: View
    private lateinit var osdPartager: LinearLayout
    private lateinit var osdPartagerBar: View

    // Metrics
    private lateinit var metricBuffer: TextView
    private lateinit var metricBufferBar: ProgressBar

    // Playlist / navigation
    private var currentIndex = 0
    private val playlist = mutableListOf<YtVideo>()

    // OSD navigation : indices 0=play,1=quality,2=playlist,3=favoris,4=partager
    private var osdFocus = 0

    private fun navigateVideo(newIndex: Int) {
        // Out-of-range indices are ignored, so the first and last videos do not wrap.
        if (newIndex < 0 || newIndex >= playlist.size) return
        // Progress is saved before finish, because the caller loads the new video from the result.
        saveProgress(); saveClipProgress()
        val intent = Intent().apply {
            putExtra("requestVideoId", playlist[newIndex].videoId)
            putExtra("requestIndex", newIndex)
            putExtra("positionMs", 0L)
            putExtra("currentIndex", currentIndex)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
        updatePlayBtn()
        scheduleHideHud()
    }

    private fun updatePlayBtn() {
        val playing = player?.isPlaying ?: false
        osdPlayIcon.setImageResource(if (playing) R.drawable.ic_yt_pause else R.drawable.ic_yt_play)
        osdPlayLabel.text = if (playing) "Pause" else "Play"
    }

    private fun seek(deltaMs: Long) {
        val p = player ?: return
        // An unknown or zero duration leaves no upper bound, so only the lower clamp at 0 applies.
        val dur = p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        p.seekTo((p.currentPosition + deltaMs).coerceIn(0, dur))
        seekText.text = if (deltaMs > 0) "+10s" else "\u221210s"
        seekOverlay.visibility = View.VISIBLE
        // Cancelling first means repeated seeks keep the overlay up until 900 ms after the last
        // one.
        uiHandler.removeCallbacks(hideSeekRun)
        uiHandler.postDelayed(hideSeekRun, 900)
        scheduleHideHud()
    }

    private fun setupOsdFocus(focusIdx: Int) {
        val buttons = listOf(osdPlay, osdQuality, osdPlaylist, osdFavoris, osdPartager)
        val bars = listOf(osdPlayBar, osdQualityBar, osdPlaylistBar, osdFavorisBar, osdPartagerBar)
        buttons.forEachIndexed { i, btn ->
            val active = i == focusIdx
            // Unfocused text uses alpha 0xB3, about 70 % opacity.
            val textColor = if (active) 0xFFFFFFFF.toInt() else 0xB3FFFFFF.toInt()
            bars[i].visibility = if (active) View.VISIBLE else View.INVISIBLE
            getAllTextViews(btn).forEach { it.setTextColor(textColor) }
            getAllImageViews(btn).forEach {
                // The favoris icon keeps its own colour, which updateFavorisIcon sets right after
                // this loop.
                if (it.id != R.id.yt_osd_favoris_icon) it.setColorFilter(textColor)
            }
        }
        updateFavorisIcon()
    }

    private fun osdNextFocus(dir: Int) {
        val buttons = listOf(osdPlay, osdQuality, osdPlaylist, osdFavoris, osdPartager)
        // Hidden buttons are skipped; if no visible button lies in that direction, the focus stays
        // where it is.
        var idx = osdFocus + dir; while (idx in 0..4 && buttons[idx].visibility != View.VISIBLE) idx += dir
        if (idx in 0..4) { osdFocus = idx; setupOsdFocus(osdFocus) }
    }

    private fun getAllTextViews(v: View): List<TextView> =
        if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { getAllTextViews(v.getChildAt(it)) } else emptyList()

    private fun getAllImageViews(v: View): List<ImageView> =
        if (v is ImageView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { getAllImageViews(v.getChildAt(it)) } else emptyList()

    private fun setThumbColor(color: Int) {
        val dot = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        progressThumb.background = dot
    }

    private fun enterSeekMode() {
        if (isSeekMode) return
        isSeekMode = true
        seekPreviewMs = player?.currentPosition ?: 0L
        setThumbColor(0xFFE50914.toInt())
        // No index matches -1, so every OSD button is shown unfocused while seeking.
        setupOsdFocus(-1)
        isHudVisible = true; hud.visibility = View.VISIBLE
        // The HUD is kept up for the whole seek; exitSeekMode schedules the hide again.
        uiHandler.removeCallbacks(hideHudRun)
        updateSeekPreview()
    }

    private fun exitSeekMode(apply: Boolean) {
        if (!isSeekMode) return
        isSeekMode = false
        setThumbColor(0xFFFFFFFF.toInt())
        setupOsdFocus(osdFocus)
        if (apply) player?.let { p ->
            val dur = p.duration.takeIf { it > 0 } ?: 0L
            p.seekTo(seekPreviewMs.coerceIn(0, dur))
        }
        scheduleHideHud()
    }

    private fun updateSeekPreview() {
        // Without a known duration the preview is left unchanged.
        val p = player ?: return; val dur = p.duration.takeIf { it > 0 } ?: return
        seekPreviewMs = seekPreviewMs.coerceIn(0, dur)
        // For example, 30 s into a 120 s video gives 25, which shows green.
        val pct = (seekPreviewMs.toFloat() / dur * 100).toInt()
        timeCurrent.text = formatMs(seekPreviewMs)
        timeCurrent.setTextColor(when {
            pct > 75 -> 0xFFE50914.toInt()
            pct > 50 -> 0xFFFF9800.toInt()
            else     -> 0xFF4CAF50.toInt()
        })
        // Posted so the width is read after layout; a width of 0 means the bar is not measured yet
        // and nothing is drawn.
        progressContainer.post {
            val w = progressContainer.width; if (w <= 0) return@post
            val px = (seekPreviewMs.toFloat() / dur * w).toInt()
            setViewWidth(progressBar, px)
            val lp = progressThumb.layoutParams as FrameLayout.LayoutParams
            // Shifts the thumb 7 dp left of the fill end (14 px at density 2), clamped so it never
            // starts left of the bar.
            lp.marginStart = (px - (7 * resources.displayMetrics.density).toInt()).coerceAtLeast(0)
            progressThumb.layoutParams = lp
        }
    }

    private fun updateProgress() {
        val p = player ?: return; val dur = p.duration.takeIf { it > 0 } ?: return
        val buf = p.bufferedPosition
        // In seek mode, the remaining time and colours follow the preview position.
        val pos = if (isSeekMode) seekPreviewMs else p.currentPosition
        val pct = (pos.toFloat() / dur * 100).toInt()
        // While seeking, the preview owns the current time and the bar, so only the totals are
        // refreshed here.
        if (!isSeekMode) {
            timeCurrent.text = formatMs(pos)
            timeCurrent.setTextColor(when {
                pct > 75 -> 0xFFE50914.toInt()
                pct > 50 -> 0xFFFF9800.toInt()
                else     -> 0xFF4CAF50.toInt()
            })
        }
        timeTotal.text = formatMs(dur)
        val rem = dur - pos
        remainingView.text = formatMs(rem)
        remainingView.setTextColor(when {
            pct > 75 -> 0xFFE50914.toInt()
            pct > 50 -> 0xFFFF9800.toInt()
            else     -> 0xFF4CAF50.toInt()
        })
        if (!isSeekMode) {
            progressContainer.post {
                val w = progressContainer.width; if (w <= 0) return@post
                val px = (pos.toFloat() / dur * w).toInt()
                setViewWidth(progressBar, px)
                setViewWidth(progressBuffer, (buf.toFloat() / dur * w).toInt())
                val lp = progressThumb.layoutParams as FrameLayout.LayoutParams
                lp.marginStart = (px - (7 * resources.displayMetrics.density).toInt()).coerceAtLeast(0)
                progressThumb.layoutParams = lp
            }
        }
        // Buffer metric: 10 s of buffered media counts as 100 %
        val bufMs = p.totalBufferedDuration.coerceAtLeast(0L)
        val bufPct = when {
            // Ten seconds of buffered media is full scale, so 4000 ms gives 40; any nonzero amount
            // shows at least 1 and anything past 10 s caps at 100.
            bufMs > 0L -> (bufMs * 100L / 10_000L).toInt().coerceIn(1, 100)
            // With nothing buffered, the player state picks a fixed placeholder level instead of
            // 0.
            p.playbackState == Player.STATE_BUFFERING -> 5
            p.isLoading -> 35
            p.isPlaying -> 80
            else -> 0
        }
        // Hue runs from 0 (red) at empty to 120 (green) at 100 %; for example, 50 % gives hue 60,
        // yellow.
        val bufColor = if (bufPct > 0) Color.HSVToColor(floatArrayOf(bufPct * 1.2f, 0.85f, 0.9f))
                       else Color.parseColor("#444444")
        metricBufferBar.progress = bufPct
        metricBufferBar.progressDrawable.setColorFilter(bufColor, PorterDuff.Mode.SRC_IN)
        metricBuffer.text = if (bufPct > 0) "$bufPct%" else "—"
        metricBuffer.setTextColor(bufColor)
    }

    private fun setViewWidth(view: View, px: Int) {
        // Negative widths are clamped to 0 because negative layout widths have special meanings
        // (MATCH_PARENT, WRAP_CONTENT).
        val lp = view.layoutParams; lp.width = px.coerceAtLeast(0); view.layoutParams = lp
    }

}
