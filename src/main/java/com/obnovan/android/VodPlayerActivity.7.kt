package com.obnovan.android

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import org.videolan.libvlc.MediaPlayer

class VodPlayerActivity : Activity() {

    private var player: ExoPlayer? = null
    private lateinit var progressBar: View
    private lateinit var progressThumb: View

    /** Resolution quality badges */
    private lateinit var badgeSD      : TextView
    private lateinit var badgeSdPlus  : TextView
    private lateinit var badgeHD      : TextView
    private lateinit var badgeFHD     : TextView
    private lateinit var badge2K      : TextView
    private lateinit var badge4K      : TextView
    private lateinit var badge8K      : TextView
    private lateinit var badgeHDR     : TextView
    private lateinit var progressContainer: FrameLayout

    private lateinit var chipVideoCodec   : TextView
    private lateinit var chipResolution   : TextView
    private lateinit var chipAudioCodec   : TextView
    private lateinit var chipCodecDivider : View
    private lateinit var subtitleView : SubtitleView

    private lateinit var iconPlay    : ImageView
    private lateinit var labelPlay   : TextView
    private lateinit var timeCurrent : TextView

    internal enum class PlayerEngine { EXOPLAYER, VLC }
    internal var selectedEngine = PlayerEngine.EXOPLAYER

    private var vlcPlayer: MediaPlayer? = null

    private var isPlaying = true

    private var isSeekMode = false
    private var seekPositionMs = 0L

    private val videoTracks : MutableList<TrackEntry> = mutableListOf()
    private val subsTracks  : MutableList<TrackEntry> = mutableListOf()

    private var selectedSubsIdx  = 0
    private var selectedVideoIdx = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    private val hudHideRunnable = Runnable { hideHud() }

    /**
     * Index -1 turns subtitles off. Any other index must point into subsTracks, and that entry's
     * groupIdx must still match player.currentTracks. If it doesn't, the override is skipped, but
     * the view is still made visible.
     */
    private fun applySubsTrack(idx: Int) {
        selectedSubsIdx = idx
        if (idx == -1) {
            subtitleView.visibility = View.INVISIBLE
            // Clears cues already on screen, since disabling the text track alone may leave the
            // last cue showing.
            subtitleView.setCues(emptyList())
            player?.let { p -> p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build() }
        } else {
            subtitleView.visibility = View.VISIBLE
            subsTracks.getOrNull(idx)?.let { entry ->
                player?.let { p -> p.currentTracks?.groups?.getOrNull(entry.groupIdx)?.let { group -> p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).clearOverridesOfType(C.TRACK_TYPE_TEXT).addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(entry.trackIdx))).build() } }
            }
        }
    }

    /**
     * Index -1 drops the manual override and returns video to the player's automatic selection.
     */
    private fun selectVideoTrack(idx: Int) {
        selectedVideoIdx = idx
        if (idx == -1) {
            player?.let { p -> p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build() }
        } else {
            videoTracks.getOrNull(idx)?.let { entry ->
                player?.let { p -> p.currentTracks?.groups?.getOrNull(entry.groupIdx)?.let { group -> p.trackSelectionParameters = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(entry.trackIdx))).build() } }
            }
        }
    }

    /**
     * Reads only selected tracks; if several are selected, the last one per type wins. A blank
     * value hides its chip.
     */
    private fun updateCodecChips(tracks: Tracks) {
        var videoCodec = ""; var resolution = ""; var audioCodec = ""
        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val f = group.getTrackFormat(i)
                when (group.type) {
                    // Resolution is shown only when both sides are known, e.g. "1920×1080".
                    C.TRACK_TYPE_VIDEO -> { videoCodec = simplifyCodec(f.codecs ?: ""); if (f.width > 0 && f.height > 0) resolution = "${f.width}×${f.height}" }
                    C.TRACK_TYPE_AUDIO -> audioCodec = simplifyCodec(f.codecs ?: "")
                }
            }
        }
        bindChip(chipVideoCodec, videoCodec); bindChip(chipResolution, resolution); bindChip(chipAudioCodec, audioCodec)
        // The divider separates the audio chip, so it is hidden whenever no audio codec was found.
        chipCodecDivider.visibility = if (audioCodec.isBlank()) View.GONE else View.VISIBLE
    }

    private fun bindChip(tv: TextView, text: String) {
        if (text.isNotBlank()) { tv.text = text; tv.visibility = View.VISIBLE } else tv.visibility = View.GONE
    }

    /**
     * Unlike the chips, this scans every video track, selected or not, so badges reflect the best
     * available rendition.
     */
    private fun updateQualityBadges(tracks: Tracks) {
        var maxHeight = 0
        var hasHdr = false
        for (group in tracks.groups) if (group.type == C.TRACK_TYPE_VIDEO)
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                if (fmt.height > maxHeight) maxHeight = fmt.height
                // PQ (ST 2084) and HLG transfers count as HDR.
                if (fmt.colorInfo?.colorTransfer  == C.COLOR_TRANSFER_ST2084 || fmt.colorInfo?.colorTransfer  == C.COLOR_TRANSFER_HLG) hasHdr = true
            }
        resetQualityBadges()
        if (maxHeight > 0) updateQualityBadgesByHeight(maxHeight)
        badgeHDR.setTextColor(if (hasHdr) 0xFFE50914.toInt() else 0xCCFFFFFF.toInt())
    }

    private fun resetQualityBadges() {
        listOf(badgeSD, badgeSdPlus, badgeHD, badgeFHD, badge2K, badge4K, badge8K, badgeHDR).forEach {
            it.setTextColor(0xCCFFFFFF.toInt()); it.setBackgroundResource(R.drawable.bg_res_badge)
        }
    }

    /**
     * Heights below 240 highlight no badge. Each range includes its lower bound, e.g. 1080 gives
     * FHD and 2160 gives 4K.
     */
    private fun updateQualityBadgesByHeight(h: Int) {
        resetQualityBadges()
        val active = when {
            h in 240 until  480 -> badgeSD
            h in 480 until  720 -> badgeSdPlus
            h in 720 until 1080 -> badgeHD
            h in 1080 until 1440 -> badgeFHD
            h in 1440 until 2160 -> badge2K
            h in 2160 until 4320 -> badge4K
            h >= 4320            -> badge8K
            else                 -> null
        }
        active?.setTextColor(0xFFFFFFFF.toInt())
        active?.let { tv ->
            val d = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(0xFF0E0E0E.toInt()); setStroke(resources.displayMetrics.density.toInt(), 0xFFFFFFFF.toInt()) }
            tv.background = d
        }
    }

    /**
     * Order matters: prefix and name checks come before the blank check. Unknown strings are cut
     * to 7 characters, e.g. "mp4v.20.9" becomes "mp4v.20".
     */
    private fun simplifyCodec(codecs: String): String = when {
        codecs.startsWith("avc") || codecs.contains("h264", ignoreCase = true)  -> "H.264"
        codecs.startsWith("hvc") || codecs.startsWith("hev") || codecs.contains("h265", ignoreCase = true) -> "H.265"
        codecs.startsWith("av01")   -> "AV1"
        codecs.startsWith("vp9")    -> "VP9"
        codecs.startsWith("mp4a")   -> "AAC"
        codecs.startsWith("ac-3") || codecs == "ac3" -> "AC-3"
        codecs.startsWith("ec-3") || codecs == "eac3" -> "E-AC3"
        codecs.startsWith("opus")   -> "Opus"
        codecs.isBlank()            -> ""
        else -> codecs.take(7)
    }

    private fun togglePlayPause() {
        if (selectedEngine == PlayerEngine.VLC) {
            val vlc = vlcPlayer ?: return
            if (vlc.isPlaying) vlc.pause() else vlc.play()
        } else {
            val p = player ?: return
            if (p.isPlaying) p.pause() else p.play()
        }
    }

    private fun updatePlayButton() {
        iconPlay.setImageResource(if (isPlaying) R.drawable.ic_yt_pause else R.drawable.ic_yt_play)
        labelPlay.text = if (isPlaying) "Pause" else "Play"
    }

    private fun vlcDuration(): Long = vlcPlayer?.length ?: 0L
    private fun vlcPosition(): Long = vlcPlayer?.time   ?: 0L

    /**
     * ExoPlayer reports C.TIME_UNSET, which is negative, while the duration is unknown. The
     * callers' "<= 0" checks cover this.
     */
    private fun exoDuration(): Long = player?.duration ?: 0L
    private fun exoPosition(): Long = player?.currentPosition ?: 0L

    private fun currentDuration(): Long = if (selectedEngine == PlayerEngine.VLC) vlcDuration() else exoDuration()
    private fun currentPosition(): Long = if (selectedEngine == PlayerEngine.VLC) vlcPosition() else exoPosition()

    /**
     * Does nothing while the duration is unknown. Otherwise it stops the HUD auto-hide so the HUD
     * stays up during seeking.
     */
    private fun enterSeekMode() {
        if (currentDuration() <= 0) return
        isSeekMode = true
        seekPositionMs = currentPosition()
        progressThumb.setBackgroundResource(R.drawable.bg_vod_thumb_seek)
        mainHandler.removeCallbacks(hudHideRunnable)
    }

    /**
     * With apply false, the previewed position is discarded and playback stays where it was.
     */
    private fun exitSeekMode(apply: Boolean) {
        isSeekMode = false
        if (apply) {
            if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.time = seekPositionMs
            else player?.seekTo(seekPositionMs)
        }
        progressThumb.setBackgroundResource(R.drawable.bg_yt_thumb)
        resetHudTimer()
    }

    private fun seekBy(deltaMs: Long) {
        val duration = currentDuration()
        if (duration <= 0) return
        // Clamped to the media, e.g. at 5000 ms a -10000 ms step lands on 0.
        seekPositionMs = (seekPositionMs + deltaMs).coerceIn(0L, duration)
        updateSeekPreview()
        showSeekOverlay(deltaMs)
    }

    private fun updateSeekPreview() {
        val duration = currentDuration()
        if (duration <= 0) return
        val trackWidth = progressContainer.width.toFloat()
        // Width is 0 before the first layout pass, so no preview is drawn until then.
        if (trackWidth <= 0) return
        val fraction = seekPositionMs.toFloat() / duration.toFloat()
        progressBar.layoutParams.width = (trackWidth * fraction).toInt()
        progressBar.requestLayout()
        // Centers the thumb on the fill end. For example, a 1000 px track at fraction 0.5 with a
        // 20 px thumb gives 490. Clamping keeps it from leaving the left edge near zero.
        val thumbX = (trackWidth * fraction) - (progressThumb.width / 2f)
        progressThumb.translationX = thumbX.coerceAtLeast(0f)
        timeCurrent.text = formatTime(seekPositionMs)
    }

}
