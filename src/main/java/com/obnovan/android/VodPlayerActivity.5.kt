package com.obnovan.android

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

class VodPlayerActivity : Activity() {

    private var streamUrl: String = ""
    private var isSeries = false
    private var currentEpisodeIdx = 0
    private val episodes = mutableListOf<VodEpisode>()
    private val extSubTracks = mutableListOf<ExtSubEntry>()
    private var selectedExtSubKey: String? = null

    private lateinit var surface: SurfaceView
    private lateinit var subtitleView: SubtitleView
    private var isPlaying = true

    enum class PlayerEngine { EXOPLAYER, VLC }

    private var player: ExoPlayer? = null
    private var vlcPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    private var vlcPendingSeekMs = 0L
    @Volatile private var vlcTrackBitrate: Long = -1L
    private var vlcIsBuffering = false
    private var vlcBufferingPercent = 0

    private val mainHandler = Handler()
    private var selectedEngine = PlayerEngine.EXOPLAYER

    private var selectedBufferMs = 5000

    // Token and base URL of the server-side subtitle cache
    private var subtitleToken: String = ""
    private var apiBaseUrl: String = ""
    private var osApiKey: String = ""

    private val metricsRunnable = object : Runnable { override fun run() {} }
    private val pingRunnable    = object : Runnable { override fun run() {} }

    /** Télécharge depuis OpenSubtitles, envoie au cache serveur, ajoute à extSubTracks et applique */
    private fun downloadAndApplyOsSub(entry: OsSubEntry) {
        showLoading()
        onVodSettingsBack()
        // Network calls run off the main thread; every UI change goes through runOnUiThread.
        Thread {
            try {
                // 1. Récupérer lien direct
                val bodyBytes = """{"file_id":${entry.fileId}}""".toByteArray(Charsets.UTF_8)
                val c1 = java.net.URL("https://api.opensubtitles.com/api/v1/download")
                    .openConnection() as java.net.HttpURLConnection
                c1.requestMethod = "POST"; c1.doOutput = true
                c1.setRequestProperty("Api-Key", osApiKey)
                c1.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c1.setRequestProperty("Accept", "application/json")
                c1.setRequestProperty("User-Agent", "ObnoVan v1.0")
                c1.connectTimeout = 10_000; c1.readTimeout = 15_000
                c1.outputStream.write(bodyBytes); c1.outputStream.flush()
                val code1 = c1.responseCode
                // The error stream can be null, which gives an empty body.
                val body1 = if (code1 < 400) c1.inputStream.bufferedReader().readText()
                            else c1.errorStream?.bufferedReader()?.readText() ?: ""
                c1.disconnect()
                android.util.Log.d("FAV_VOD", "OS download HTTP=$code1 resp=$body1")
                if (code1 >= 400) {
                    val errMsg = try { JSONObject(body1).optString("message","") } catch (_:Throwable){""}
                    android.util.Log.e("FAV_VOD", "OS download error $code1: $body1")
                    runOnUiThread { hideLoading()
                        val msg = when {
                            errMsg.isNotBlank() -> "OpenSubtitles: $errMsg"
                            // The raw error body is cut to 120 characters to keep the toast
                            // readable.
                            body1.isNotBlank() -> "OS $code1: ${body1.take(120)}"
                            else -> "Erreur OpenSubtitles ($code1)"
                        }
                        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val link = JSONObject(body1).optString("link","")
                android.util.Log.d("FAV_VOD", "OS download link=$link")
                // A blank link or blank content stops quietly after the spinner is hidden.
                if (link.isBlank()) { runOnUiThread { hideLoading() }; return@Thread }
                // 2. Télécharger le SRT
                val c2 = java.net.URL(link).openConnection() as java.net.HttpURLConnection
                c2.connectTimeout = 10_000; c2.readTimeout = 30_000
                val srtContent = c2.inputStream.bufferedReader().readText()
                c2.disconnect()
                android.util.Log.d("FAV_VOD", "OS srtContent length=${srtContent.length}")
                if (srtContent.isBlank()) { runOnUiThread { hideLoading() }; return@Thread }
                // 3. Uploader sur le serveur (cache partagé)
                val info = buildSubtitleInfo(entry.lang)
                val serverUrl = uploadToServerCache(info.key, srtContent)
                android.util.Log.d("FAV_VOD", "OS upload serverUrl=$serverUrl")
                // If the cache upload fails, the direct OpenSubtitles link is used, which the
                // toast reports as not saved.
                val entry2 = ExtSubEntry(key = info.key, label = entry.label, lang = entry.lang, url = serverUrl ?: link)
                // Only one external track is kept per language; a new download replaces the old
                // one.
                extSubTracks.removeAll { it.lang == entry.lang }
                extSubTracks.add(entry2)
                runOnUiThread {
                    hideLoading()
                    val msg = if (serverUrl != null) "✓ Sous-titre sauvegardé" else "Sous-titre chargé (non sauvegardé)"
                    android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
                    selectedExtSubKey = entry2.key
                    applyExternalSubtitle(entry2)
                }
            } catch (e: Throwable) {
                android.util.Log.e("FAV_VOD", "downloadAndApplyOsSub EXCEPTION: $e")
                runOnUiThread { hideLoading() }
            }
        }.start()
    }

    private fun uploadToServerCache(key: String, content: String): String? {
        // Trailing slashes are trimmed so a base ending in "/" gets a single slash before
        // sous-titre.php.
        val base = apiBaseUrl.trimEnd('/')
        // Without a base URL or token, nothing is uploaded and null is returned.
        if (base.isBlank() || subtitleToken.isBlank()) {
            android.util.Log.w("FAV_VOD", "upload SKIP base=${base.isBlank()} token=${subtitleToken.isBlank()}")
            return null
        }
        return try {
            val payload = org.json.JSONObject().apply {
                put("key", key); put("token", subtitleToken); put("content", content)
            }.toString()
            val bytes = payload.toByteArray(Charsets.UTF_8)
            val conn = java.net.URL("$base/sous-titre.php").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.connectTimeout = 8_000; conn.readTimeout = 15_000
            conn.outputStream.write(bytes); conn.outputStream.flush()
            val code = conn.responseCode
            val resp = if (code < 400) conn.inputStream.bufferedReader().readText()
                       else conn.errorStream?.bufferedReader()?.readText() ?: ""
            conn.disconnect()
            android.util.Log.d("FAV_VOD", "upload HTTP=$code resp=$resp")
            val json = org.json.JSONObject(resp)
            // The upload counts only when success is true and a non-blank url is returned; a
            // non-JSON reply throws and is caught below as null.
            if (json.optBoolean("success", false)) json.optString("url", "").takeIf { it.isNotBlank() }
            else null
        } catch (e: Throwable) {
            android.util.Log.e("FAV_VOD", "uploadToServerCache EXCEPTION: $e"); null
        }
    }

    private fun applyExternalSubtitle(entry: ExtSubEntry) {
        if (entry.url.isBlank()) { return }
        subtitleView.visibility = android.view.View.VISIBLE
        when (selectedEngine) {
            PlayerEngine.EXOPLAYER -> {
                val subUri = Uri.parse(entry.url)
                // Any URL containing ".vtt" is treated as WebVTT; everything else is handled as
                // SubRip.
                val mime = if (entry.url.contains(".vtt", ignoreCase = true)) "text/vtt" else "application/x-subrip"
                val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(subUri)
                    .setMimeType(mime).setLanguage(entry.lang).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                val p = player ?: return
                val mediaItem = p.currentMediaItem ?: return
                // The position is captured before setMediaItem, which restarts the item, so
                // playback resumes where it was.
                val pos = player?.currentPosition ?: 0L
                val newItem = mediaItem.buildUpon()
                    .setSubtitleConfigurations(listOf(subtitleConfig)).build()
                // Text tracks are re-enabled and overrides cleared so the new default-flagged
                // subtitle can be selected.
                player?.let { pl ->
                    pl.trackSelectionParameters = pl.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .build()
                }
                showLoading()
                player?.setMediaItem(newItem, pos)
                player?.prepare()
                player?.play()
            }
            PlayerEngine.VLC -> {
                try {
                    // VLC adds the subtitle to the running player without reloading; true selects
                    // it.
                    vlcPlayer?.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(entry.url), true)
                } catch (_: Throwable) {}
            }
        }
    }

    private fun applyVodEngine(engine: PlayerEngine) {
        // Choosing the current engine again does nothing, so playback is not restarted.
        if (selectedEngine == engine) return
        // The position is read before selectedEngine changes, so the new engine resumes from the
        // same point.
        val currentPos = currentPosition()
        selectedEngine = engine
        showLoading()
        isPlaying = true
        updatePlayButton()
        // Both runnables are removed here and posted again at the end, so only one copy of each
        // stays queued.
        mainHandler.removeCallbacks(metricsRunnable)
        mainHandler.removeCallbacks(pingRunnable)

        when (engine) {
            PlayerEngine.VLC -> {
                player?.stop()
                player?.clearVideoSurface()
                // An index outside the episode list falls back to streamUrl.
                val url = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl
                loadAndPlayVlc(url, currentPos)
            }
            PlayerEngine.EXOPLAYER -> {
                releaseVlc()
                player?.setVideoSurfaceView(surface)
                val url = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl
                player?.stop()
                player?.setMediaItem(MediaItem.fromUri(url))
                player?.prepare()
                player?.seekTo(currentPos)
                player?.play()
            }
        }
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    private fun loadAndPlayVlc(url: String, seekToMs: Long = 0L) {
        // Any previous instance is released before a new LibVLC and player are built.
        releaseVlc()
        val activity = this
        // Network and file caching both use selectedBufferMs, so 5000 gives a 5 s buffer.
        val opts = arrayListOf(
            "--network-caching=${selectedBufferMs}",
            "--file-caching=${selectedBufferMs}",
            "--clock-jitter=0",
            "--clock-synchro=0",
            "--no-audio-time-stretch",
            "--aout=opensles"
        )
        libVLC = LibVLC(this, opts)
        vlcPlayer = MediaPlayer(libVLC!!).also { vlc ->
            val dm = resources.displayMetrics
            val sw = dm.widthPixels
            val sh = dm.heightPixels
            val vout = vlc.vlcVout
            vout.setVideoView(surface)
            // The aspect ratio is forced to the screen size; with scale 0, VLC fits the video to
            // the view.
            vlc.setAspectRatio("${sw}:${sh}")
            vlc.scale = 0f
            vout.attachViews { v, _, hH, _, _, _, _ ->
                v.setWindowSize(sw, sh)
                if (hH > 0) mainHandler.post { activity.updateQualityBadgesByHeight(hH) }
            }
            val media = org.videolan.libvlc.Media(libVLC!!, Uri.parse(url))
            // The player keeps the media it was given, so the local reference is released right
            // away.
            vlc.media = media; media.release()
            vlc.setEventListener { ev ->
                when (ev.type) {
                    org.videolan.libvlc.MediaPlayer.Event.Playing -> {
                        vlcIsBuffering = false; vlcBufferingPercent = 100
                        activity.mainHandler.post { activity.onPlaybackResumed() }
                        // The start position is applied only once Playing arrives, then reset to 0
                        // so later Playing events after a pause or rebuffer do not jump back to
                        // it.
                        if (vlcPendingSeekMs > 0) { vlc.setTime(vlcPendingSeekMs); vlcPendingSeekMs = 0L }
                        val selKey = selectedExtSubKey
                        if (selKey != null) {
                            val entry = extSubTracks.firstOrNull { it.key == selKey }
                            if (entry != null) {
                                // A fresh MediaPlayer has no subtitle slaves, so the selected
                                // external track is reattached each time playback starts.
                                try { vlc.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(entry.url), true) } catch (_: Throwable) {}
                            }
                        }
                        // Events from this listener can still arrive after switching to ExoPlayer;
                        // the guard keeps them from touching the shared loading and play-button
                        // state.
                        if (selectedEngine == PlayerEngine.VLC) activity.mainHandler.post { hideLoading(); isPlaying = true; updatePlayButton() }
                        try {
                            val m = vlc.media
                            if (m != null) {
                                var tc = 0
                                try { tc = m.trackCount } catch (_: Exception) {}
                                // The first video track with a positive bitrate wins; if none
                                // qualifies, vlcTrackBitrate keeps its previous value (-1
                                // initially).
                                for (i in 0 until tc) { val t = m.getTrack(i); if (t is org.videolan.libvlc.interfaces.IMedia.VideoTrack && t.bitrate > 0) { vlcTrackBitrate = t.bitrate.toLong(); break } }
                                // The media returned by vlc.media holds its own reference, which
                                // is released here.
                                m.release()
                            }
                        } catch (_: Exception) {}
                    }
                    org.videolan.libvlc.MediaPlayer.Event.Paused -> {
                        if (selectedEngine == PlayerEngine.VLC) activity.mainHandler.post { isPlaying = false; updatePlayButton() }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.Stopped -> {
                        if (selectedEngine == PlayerEngine.VLC) activity.mainHandler.post { isPlaying = false; updatePlayButton() }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.EndReached -> {
                        activity.mainHandler.post {
                            activity.cancelStallWatchdog()
                            activity.cancelReconnect()
                            activity.saveProgress()
                            val next = activity.currentEpisodeIdx + 1
                            // With 3 episodes and index 2, next is 3, which is not < 3, so the
                            // activity finishes instead of playing on.
                            if (activity.isSeries && next < activity.episodes.size) activity.playEpisode(next)
                            else activity.sendResultAndFinish()
                        }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.EncounteredError -> {
                        activity.mainHandler.post {
                            activity.hideLoading()
                            activity.cancelStallWatchdog()
                            activity.scheduleReconnect()
                        }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.Buffering -> {
                        // Any level under 100 counts as buffering and restarts the 20 s stall
                        // watchdog; reaching 100 cancels it.
                        vlcIsBuffering = ev.buffering < 100f; vlcBufferingPercent = ev.buffering.toInt()
                        if (vlcIsBuffering) activity.mainHandler.post { activity.startStallWatchdog(20_000L) }
                        else activity.mainHandler.post { activity.cancelStallWatchdog() }
                    }
                }
            }
        }
        // Set on every load, after the player is built, so a default of 0 starts from the
        // beginning and an old pending seek never carries over.
        vlcPendingSeekMs = seekToMs
        vlcPlayer!!.play()
    }
}
