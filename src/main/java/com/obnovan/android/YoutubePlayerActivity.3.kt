package com.obnovan.android

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource

class YoutubePlayerActivity : Activity() {

    // ── State
    private lateinit var surface:   SurfaceView
    private var player: ExoPlayer? = null
    private lateinit var osdQualityLabel:  TextView
    private lateinit var qualityBadgesRow: LinearLayout

    private var streams:            List<YtStream>  = emptyList()
    private var selectedStreamIdx:  Int             = 0
    private var preferredQuality:   String          = ""
    private var currentTitle:       String          = ""
    private var startPositionMs:    Long            = 0
    private var isFavori:           Boolean         = false

    // Playlist / navigation
    private val playlist            = mutableListOf<YtVideo>()
    private var currentIndex        = 0

    // Contexte API pour le favori
    private var serverUrl = ""; private var code = ""; private var mac = ""
    private var serial    = ""; private var model = ""; private var token = ""

    // Repli depuis un flux vidéo/audio séparé : tenté une seule fois
    private var splitFallbackDone = false

    private val uiHandler = Handler(Looper.getMainLooper())
    private lateinit var progressRun:     Runnable
    private lateinit var saveProgressRun: Runnable

    // ── Player
    private fun buildAndPlay() {
        if (streams.isEmpty()) {
            // ⚠️ Les mises à jour UI issues du thread de fond passent TOUJOURS par uiHandler.post { }
            val videoId = playlist.getOrNull(currentIndex)?.videoId.orEmpty()
            if (videoId.isEmpty()) { showError("ID vidéo manquant."); return }

            showLoading()
            Thread {
                try {
                    val fetched = fetchStreamsNewPipe(videoId)

                    uiHandler.post {
                        if (fetched.isEmpty()) {
                            showError("Aucun flux YouTube disponible pour $videoId")
                            return@post
                        }
                        streams = fetched
                        val resRegex = Regex("""(\d+)p""")
                        fun streamRes(stream: YtStream): Int =
                            resRegex.find(stream.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                        selectedStreamIdx = streams.indexOfFirst {
                            it.label.contains(preferredQuality, ignoreCase = true)
                        }.takeIf { it >= 0 }
                            ?: streams.withIndex().filter {
                                streamRes(it.value) <= 1080
                            }.maxByOrNull {
                                streamRes(it.value)
                            }?.index
                            ?: 0

                        buildAndPlay()
                    }
                } catch (e: Exception) {
                    Log.e("YtPlayer", "NewPipe extraction: ${e.message}", e)
                    // showError touche l'UI : on repasse sur le thread principal
                    uiHandler.post { showError("Extraction YouTube échouée :\n${e.message}") }
                }
            }.start()
            return
        }

        // ── streams déjà disponibles : on peut construire le player directement depuis le main thread
        showLoading()
        player?.release()

        val okHttpClient = buildYtOkHttpClient()
        val msFactory    = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.18 Safari/537.36")
        )

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 1_500, 6_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val exo = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
            .also { player = it }
        exo.setVideoSurfaceHolder(surface.holder)

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        splitFallbackDone = false
                        hideLoading(); updatePlayBtn(); scheduleHideHud()
                        uiHandler.post(progressRun)
                        uiHandler.removeCallbacks(saveProgressRun)
                        uiHandler.postDelayed(saveProgressRun, 5_000)
                        buildQualityBadges()
                        saveHistory()
                    }
                    Player.STATE_BUFFERING -> showLoading()
                    Player.STATE_ENDED     -> if (currentIndex + 1 < playlist.size) navigateVideo(currentIndex + 1)
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { updatePlayBtn() }
            override fun onTracksChanged(tracks: Tracks) { updateCodecUi(tracks) }
            override fun onPlayerError(error: PlaybackException) {
                val httpCode = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: -1
                val cur      = streams.getOrNull(selectedStreamIdx)
                Log.e("YtPlayer", "Error code=${error.errorCode} http=$httpCode msg=${error.message} url=${cur?.videoUrl?.take(80).orEmpty()}")
                if (cur?.audioUrl != null && !splitFallbackDone) {
                    val fb = streams.withIndex()
                        .filter { it.value.audioUrl == null && it.index != selectedStreamIdx }
                        .maxByOrNull { it.value.label.filter(Char::isDigit).toIntOrNull() ?: 0 }
                    if (fb != null) { splitFallbackDone = true; selectedStreamIdx = fb.index; buildAndPlay(); return }
                }
                val label = cur?.label ?: "NO-STREAM(idx=$selectedStreamIdx/tot=${streams.size})"
                showError("Erreur de lecture.\nhttp=$httpCode exo=${error.errorCode}\n$label")
            }
        })

        playStream(msFactory, streams[selectedStreamIdx], startPositionMs)
        startPositionMs = 0L
    }

    /**
     * Prépare la source média sur le player (HLS direct, MergingMediaSource
     * si audio séparé, sinon flux direct) et lance la lecture. Utilisé au
     * démarrage comme lors d'un changement de qualité manuel.
     */
    private fun playStream(msFactory: DefaultMediaSourceFactory, stream: YtStream, startMs: Long = 0L) {
        val exo = player ?: return
        val source = when {
            stream.isHls -> msFactory.createMediaSource(
                MediaItem.Builder().setUri(stream.videoUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build()
            )
            // Source multiple (vidéo + audio séparés)
            stream.audioUrl != null -> MergingMediaSource(
                msFactory.createMediaSource(MediaItem.fromUri(stream.videoUrl)),
                msFactory.createMediaSource(MediaItem.fromUri(stream.audioUrl))
            )
            else -> msFactory.createMediaSource(MediaItem.fromUri(stream.videoUrl))
        }
        exo.setMediaSource(source)
        if (startMs > 0) exo.seekTo(startMs)
        exo.prepare()
        exo.playWhenReady = true
        osdQualityLabel.text = stream.label
    }

    // ── Quality badges
    /** Convertit un label "1080p" → "HD+", "720p" → "HD", "480p" → "SD+", etc. */
    private fun resolutionLabel(label: String): String {
        val px = Regex("""(\d+)p""").find(label)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return when {
            px >= 4320 -> "8K"
            px >= 2160 -> "4K"
            px >= 1440 -> "2K"
            px >= 1080 -> "HD+"
            px >= 720  -> "HD"
            px >= 480  -> "SD+"
            px >= 360  -> "SD"
            px > 0     -> "${px}p"
            else       -> label
        }
    }

    /** Retourne la liste des streams pré-triés du plus petit au plus grand */
    private fun sortedStreamsByRes(): List<IndexedValue<YtStream>> =
        streams.withIndex().sortedBy {
            Regex("""(\d+)p""").find(it.value.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }

    private fun buildQualityBadges() {
        qualityBadgesRow.removeAllViews()
        sortedStreamsByRes().forEachIndexed { _, (origIdx, stream) ->
            val isSelected = origIdx == selectedStreamIdx
            qualityBadgesRow.addView(TextView(this).apply {
                text     = resolutionLabel(stream.label)
                textSize = 11f
                setTextColor(if (isSelected) Color.WHITE else 0x60FFFFFF)
                background = GradientDrawable().apply {
                    shape        = GradientDrawable.RECTANGLE
                    cornerRadius = 3 * resources.displayMetrics.density
                    setStroke(
                        resources.displayMetrics.density.toInt(),
                        if (isSelected) 0xFFFFFFFF.toInt() else 0x40FFFFFF
                    )
                    setColor(Color.TRANSPARENT)
                }
                val pH = (5 * resources.displayMetrics.density).toInt()
                val pV = (2 * resources.displayMetrics.density).toInt()
                setPadding(pH, pV, pH, pV)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = (6 * resources.displayMetrics.density).toInt() }
                setOnClickListener { if (origIdx != selectedStreamIdx) switchQuality(origIdx) }
            })
        }
    }

    /** Ouvre une boîte de dialogue pour changer la qualité vidéo */
    private fun showQualityPicker() {
        if (streams.size <= 1) return
        showHud()
        val sorted = sortedStreamsByRes()
        val labels = sorted.map { resolutionLabel(it.value.label) }.toTypedArray()
        val checkedIdx = sorted.indexOfFirst { it.index == selectedStreamIdx }

        AlertDialog.Builder(this)
            .setTitle("Qualité vidéo")
            .setSingleChoiceItems(labels, checkedIdx) { dialog, which ->
                dialog.dismiss()
                val origIdx = sorted[which].index
                if (origIdx != selectedStreamIdx) switchQuality(origIdx)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun switchQuality(idx: Int) {
        val pos = player?.currentPosition ?: 0L
        selectedStreamIdx = idx
        val okHttpClient  = buildYtOkHttpClient()
        val msFactory     = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.18 Safari/537.36")
        )
        showLoading()
        playStream(msFactory, streams[idx], pos)
        buildQualityBadges()
    }

    private fun toggleFavori() {
        val video   = playlist.getOrNull(currentIndex) ?: return
        val videoId = video.videoId ?: return
        isFavori    = !isFavori
        updateFavorisIcon()
        val title  = currentTitle
        val author = playlist.getOrNull(currentIndex)?.author.orEmpty()
        val thumb  = "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
        saveFavoriToCache(videoId, isFavori, title, author, thumb)
        showToast(if (isFavori) "Ajouté aux favoris" else "Retiré des favoris")

        // Sync serveur si disponible
        if (serverUrl.isNotEmpty()) {
            apiCallAsync("http://$serverUrl/cat.php", mapOf(
                "code" to code, "mac_adress" to mac, "serial" to serial,
                "token" to token, "model" to model,
                "action"      to if (isFavori) "05" else "06",   // "05"=ajout, "06"=suppression
                "id_cat"      to "clip",
                "id_ch"       to videoId,
                "name"        to title,
                "stream_icon" to thumb
            ))
        }
        scheduleHideHud()
    }

}
