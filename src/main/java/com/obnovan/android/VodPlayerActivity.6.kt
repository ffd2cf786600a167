package com.obnovan.android

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

@UnstableApi
class VodPlayerActivity : Activity() {

    private var player: ExoPlayer? = null
    private var vlcPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    internal var selectedEngine: PlayerEngine = PlayerEngine.EXOPLAYER
    private lateinit var surface: SurfaceView

    private var streamUrl: String = ""
    private lateinit var trackSelector: DefaultTrackSelector
    private lateinit var playerListener: Player.Listener

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var progressRunnable: Runnable
    private lateinit var metricsRunnable: Runnable
    private lateinit var pingRunnable: Runnable
    internal var selectedExtSubKey: String? = null
    private var reconnectAttempts = 0
    private val maxReconnectAttempts: Int
    private var reconnectRunnable: Runnable? = null
    private var stallRunnable: Runnable? = null

    private lateinit var reconnectOverlay: LinearLayout
    private lateinit var reconnectText: TextView
    private lateinit var errorContainer: View
    private lateinit var errorText: TextView

    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    private var isSeries = false
    internal var currentEpisodeIdx = 0
    private var startMs = 0L
    internal var selectedBufferMs = 5000
    internal var selectedAudioIdx = 0

    internal val episodes = mutableListOf<VodEpisode>()
    internal val audioTracks = mutableListOf<TrackEntry>()
    private val subsTracks = mutableListOf<TrackEntry>()
    private val videoTracks = mutableListOf<TrackEntry>()
    internal val extSubTracks = mutableListOf<ExtSubEntry>()

    @Volatile private var vlcTrackBitrate = -1L
    // true quand libvlc signale un buffering en cours.
    private var vlcIsBuffering = false
    // % de buffering libvlc (0-100) tant que vlcIsBuffering est true.
    private var vlcBufferingPercent = 0
    private var vlcPendingSeekMs = 0L

    enum class PlayerEngine { EXOPLAYER, VLC }

    /** Détruit VLCVout, MediaPlayer et LibVLC dans le bon ordre. Idempotent.
     *  Ordre : detachViews() → stop() → release() → libVLC.release(). */
    private fun releaseVlc() {
        vlcPlayer?.let { mp ->
            try { mp.vlcVout?.detachViews() } catch (_: Exception) {}
            mp.stop()
            mp.release()
        }
        vlcPlayer = null
        libVLC?.release()
        libVLC = null
        // Reset to the initial values so the next VLC session starts without stale buffering,
        // bitrate or pending seek state.
        vlcIsBuffering = false
        vlcBufferingPercent = 0
        vlcTrackBitrate = -1L
        vlcPendingSeekMs = 0L
    }

    // ── VOD Buffer configuration ──────────────────────────────────────────────

    /** 3 buffer presets for VOD / series playback. */
    private fun buildVodBufferAdapter(): ArrayAdapter<String> {
        class BufOpt(val ms: Int, val label: String, val desc: String)

        val opts = listOf(
            BufOpt(2000, "2 s  — Direct",    "Faible latence · démarrage rapide"),
            BufOpt(5000, "5 s  — Normal",    "Usage général · connexion stable"),
            BufOpt(12000, "12 s — Stabilité", "Connexion lente ou instable"),
        )
        val labels = opts.map { it.label }
        // Liste déroulante : libellé du preset suivi de sa description.
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
            /**
             * Only the drop-down shows the description on a second line; the closed spinner shows
             * the label alone.
             */
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.text = "${opts[position].label}\n${opts[position].desc}"
                return view
            }
        }
    }

    /** Reconstruct the ExoPlayer with a new buffer duration, preserving position. */
    private fun applyVodBuffer(bufferMs: Int) {
        // Re-selecting the current preset does nothing, so neither engine reloads.
        if (selectedBufferMs == bufferMs) return
        selectedBufferMs = bufferMs

        // ── VLC path ──────────────────────────────────────────────────────────
        if (selectedEngine == PlayerEngine.VLC) {
            // VLC is reloaded at its own position; the ExoPlayer pollers are left untouched.
            val pos = vlcPosition()
            // Use the current episode's URL for a series, falling back to streamUrl when
            // currentEpisodeIdx is out of range.
            val url = if (isSeries && episodes.isNotEmpty())
                episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl
            else streamUrl
            loadAndPlayVlc(url, pos)
            return
        }

        // ── ExoPlayer path ────────────────────────────────────────────────────
        val pos        = player?.currentPosition ?: 0L
        val wasPlaying = player?.isPlaying ?: false

        // Cancel running pollers before releasing old player
        mainHandler.removeCallbacks(progressRunnable)
        mainHandler.removeCallbacks(metricsRunnable)
        mainHandler.removeCallbacks(pingRunnable)

        // Release current instance
        player?.release()

        // Arguments are min, max, start-playback and after-rebuffer buffer. For example, 5000
        // gives 5 s min, 30 s max, start after 2.5 s and resume after 5 s. The /2 and *6 keep
        // start ≤ min ≤ max, which DefaultLoadControl requires.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(bufferMs, bufferMs * 6, bufferMs / 2, bufferMs)
            .build()

        // This reuses trackSelector and bandwidthMeter, which are lateinit and set in setupPlayer.
        // Calling this before setupPlayer throws.
        val newPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setLoadControl(loadControl)
            .build()

        val vUrl = if (isSeries && episodes.isNotEmpty())
            episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl
        else streamUrl

        newPlayer.setVideoSurfaceView(surface)
        newPlayer.addListener(playerListener)

        // Restaurer la piste sous-titres externes active
        val activeExtSub = selectedExtSubKey
            ?.let { key -> extSubTracks.firstOrNull { it.key == key } }
        // A MediaItem built from the URL alone would drop the active external subtitle, so it is
        // attached again here. ".vtt" anywhere in the URL, in any case, selects WebVTT; anything
        // else is treated as SubRip.
        val mediaItem = if (activeExtSub != null) {
            val subMime = if (activeExtSub.url.contains(".vtt", true))
                MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP
            val subConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(activeExtSub.url))
                .setMimeType(subMime)
                .setLanguage(activeExtSub.lang)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            MediaItem.fromUri(vUrl).buildUpon()
                .setSubtitleConfigurations(listOf(subConfig))
                .build()
        } else {
            MediaItem.fromUri(vUrl)
        }
        newPlayer.setMediaItem(mediaItem)
        newPlayer.prepare()
        // The seek uses the old player's position, and playWhenReady restores whether it was
        // playing rather than always resuming.
        newPlayer.seekTo(pos)
        newPlayer.playWhenReady = wasPlaying

        player = newPlayer

        mainHandler.post(progressRunnable)
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    // ── Player setup ──────────────────────────────────────────────────────────

    private fun setupPlayer() {
        trackSelector = DefaultTrackSelector(this)
        bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this)

        val url = if (isSeries && episodes.isNotEmpty()) {
            episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl
        } else {
            streamUrl
        }

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .build().also { p ->
                p.setVideoSurfaceView(surface)
                p.addListener(playerListener)
                p.setMediaItem(MediaItem.fromUri(url))
                p.prepare()
                p.playWhenReady = true
                // A startMs of 0 or less starts from the beginning.
                if (startMs > 0) p.seekTo(startMs)
            }

        mainHandler.post(progressRunnable)
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    // ── Auto-reconnect ────────────────────────────────────────────────────────
    // Backoff exponentiel à partir de 3s, plafonné à 30s/essai, jusqu'à
    // maxReconnectAttempts essais ; ensuite l'overlay d'erreur est affiché.

    private fun currentStreamUrl(): String = if (isSeries && episodes.isNotEmpty())
        episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl

    private fun scheduleReconnect() {
        // Once attempts are exhausted, the error overlay replaces the reconnect overlay. The
        // counter stays at the maximum until onPlaybackResumed resets it.
        if (reconnectAttempts >= maxReconnectAttempts) {
            mainHandler.post {
                reconnectOverlay.visibility = View.GONE
                errorContainer.visibility = View.VISIBLE
                errorText.text = "Échec de reconnexion après $maxReconnectAttempts tentatives"
            }
            return
        }
        // Only one reconnect runnable may be pending, so a new schedule drops any earlier one.
        cancelReconnect()
        // The delay is computed before the counter is incremented, so the first attempt waits 3 s,
        // then 6, 12 and 24 s. From the fifth attempt on, 48 s and beyond are capped to 30 s.
        val delayMs = (3000L shl reconnectAttempts).coerceAtMost(30_000L)
        val attemptIdx = ++reconnectAttempts
        mainHandler.post {
            reconnectOverlay.visibility = View.VISIBLE
            reconnectText.text = "Reconnexion… ($attemptIdx/$maxReconnectAttempts)"
            hideLoading()
            errorContainer.visibility = View.GONE
        }
        val r = Runnable {
            // The position is read when the attempt runs, not when it was scheduled.
            val pos = currentPosition()
            when (selectedEngine) {
                PlayerEngine.VLC -> loadAndPlayVlc(currentStreamUrl(), pos)
                else -> {
                    player?.apply {
                        // Recharge le flux à la position courante
                        setMediaItem(MediaItem.fromUri(currentStreamUrl()), pos)
                        prepare()
                        play()
                    }
                }
            }
        }
        reconnectRunnable = r
        mainHandler.postDelayed(r, delayMs)
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    // ── Watchdog de stall ──────────────────────────────────────────────────────
    // Si la lecture ne reprend pas toute seule dans `timeoutMs`, on relance.
    private fun startStallWatchdog(timeoutMs: Long = 20_000) {
        // Restarting the watchdog replaces the pending one, so the timeout restarts from now.
        stallRunnable?.let { mainHandler.removeCallbacks(it) }
        // An expired watchdog goes through scheduleReconnect, so it counts toward
        // maxReconnectAttempts.
        val r = Runnable { scheduleReconnect() }
        stallRunnable = r
        mainHandler.postDelayed(r, timeoutMs)
    }

    private fun cancelStallWatchdog() {
        stallRunnable?.let { mainHandler.removeCallbacks(it) }
        stallRunnable = null
    }

    /** Annule watchdog + reconnect, cache l'overlay de reconnexion et les
     *  erreurs, et remet le compteur d'essais à 0 après 15s. */
    private fun onPlaybackResumed() {
        cancelStallWatchdog()
        cancelReconnect()
        reconnectOverlay.visibility = View.GONE
        errorContainer.visibility = View.GONE
        // Remise à zéro différée.
        mainHandler.postDelayed({ reconnectAttempts = 0 }, 15_000)
    }

    // ── Track loading ─────────────────────────────────────────────────────────

    private fun loadAudioTracks(tracks: Tracks) {
        audioTracks.clear()
        // idx counts only supported audio tracks, so fallback names are numbered 1, 2, … across
        // all groups.
        var idx = 0
        for (gi in 0 until tracks.groups.size) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                val fmt  = group.getTrackFormat(ti)
                val lang = fmt.language?.uppercase() ?: ""
                val ch   = when (fmt.channelCount) { 1 -> "Mono"; 2 -> "Stéréo"; else -> "${fmt.channelCount}ch" }
                // The format label wins. Otherwise the name is like "EN · Stéréo" or "FR · 6ch",
                // and without a language it is "Audio 2".
                val name = fmt.label ?: if (lang.isNotBlank()) "$lang · $ch" else "Audio ${idx + 1}"
                // gi indexes tracks.groups of every type, not the filtered list, so entries only
                // match the Tracks they were built from.
                audioTracks.add(TrackEntry(gi, ti, name))
                idx++
            }
        }
    }

    private fun loadSubsTracks(tracks: Tracks) {
        subsTracks.clear()
        var idx = 0
        for (gi in 0 until tracks.groups.size) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                val fmt  = group.getTrackFormat(ti)
                val lang = fmt.language?.uppercase() ?: ""
                val name = fmt.label ?: if (lang.isNotBlank()) lang else "Sous-titre ${idx + 1}"
                subsTracks.add(TrackEntry(gi, ti, name))
                idx++
            }
        }
    }

    private fun loadVideoTracks(tracks: Tracks) {
        videoTracks.clear()
        for (gi in 0 until tracks.groups.size) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                val fmt      = group.getTrackFormat(ti)
                val height   = if (fmt.height > 0) "${fmt.height}p" else ""
                // For example, 2 500 000 bps shows as "1080p · 2500 kbps". Without a height the
                // bitrate is dropped and the name becomes "Vidéo n".
                val bitrate  = if (fmt.bitrate > 0) " · ${fmt.bitrate / 1000} kbps" else ""
                val name     = if (height.isNotBlank()) "$height$bitrate" else "Vidéo ${videoTracks.size + 1}"
                videoTracks.add(TrackEntry(gi, ti, name))
            }
        }
    }

    private fun applyAudioTrack(idx: Int) {
        // The index is recorded even when the entry or player is missing.
        selectedAudioIdx = idx
        val entry = audioTracks.getOrNull(idx) ?: return
        val tracks = player?.currentTracks ?: return
        val group = tracks.groups.getOrNull(entry.groupIdx) ?: return
        // The override pins the chosen track within its group on the current player.
        player?.let { p ->
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(entry.trackIdx)))
                .build()
        }
    }
}
