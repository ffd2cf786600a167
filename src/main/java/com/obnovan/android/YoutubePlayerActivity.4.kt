package com.obnovan.android

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray

/**
 * Lecteur YouTube.
 * OSD: PLAY · QUALITY · >> PLAYLIST · Favoris · PARTAGER
 */
class YoutubePlayerActivity : Activity() {

    // Données
    private val playlist = mutableListOf<YtVideo>()
    private var currentIndex = 0
    private var currentTitle = ""

    // OSD views
    private lateinit var osdPlay: LinearLayout
    private lateinit var osdQuality: LinearLayout
    private lateinit var osdPlaylist: LinearLayout
    private lateinit var osdFavoris: LinearLayout
    private lateinit var osdPartager: LinearLayout
    private lateinit var osdFavorisIcon: ImageView
    private lateinit var thumbView: ImageView
    private lateinit var videoTitleView: TextView
    private lateinit var remainingView: TextView
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView

    // ExoPlayer
    private var player: ExoPlayer? = null

    // État favori du clip en cours de lecture
    private var isFavori = false

    // Contexte serveur pour les clés de cache
    private var serverUrl        = ""
    private var code             = ""
    private var profileId        = "principal"
    private var movieId          = ""   // non vide pour un clip VOD → pas d'historique YouTube
    private var moviePoster      = ""
    private var movieRating      = ""
    private var moviePlot        = ""
    private var movieRaw         = ""   // JSON brut enregistré dans le champ "raw"

    // ── Historique cache ──────────────────
    // Persistant entre sessions — clé = contexte serveur (URL+code+profil)
    private fun saveHistory() {
        // ✅ Ne jamais sauvegarder l'historique pour les vidéos VOD (movieId non vide).
        if (movieId.isNotEmpty()) return
        val video = playlist.getOrNull(currentIndex) ?: return
        val videoId = video.videoId
        if (videoId.isEmpty() || serverUrl.isEmpty() || code.isEmpty()) return
        // The profile is part of the key, so each profile keeps its own history.
        val cacheKey = "youtube_history|$serverUrl|$code|$profileId"
        Thread {
            try {
                val file = fileCachePath(cacheKey)
                val arr = if (file.exists()) JSONArray(file.readText()) else JSONArray()
                val list = mutableListOf<org.json.JSONObject>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { list.add(it) }
                }
                // Removing any entry with the same video_id before inserting at index 0 keeps the
                // list free of duplicates and ordered newest first.
                list.removeAll { it.optString("video_id") == videoId }
                list.add(0, org.json.JSONObject().apply {
                    put("video_id",   videoId)
                    put("title",      currentTitle)
                    put("author",     video.author)
                    put("watched_at", System.currentTimeMillis())
                })
                // The list is capped at the 30 most recent videos.
                if (list.size > 30) list.subList(30, list.size).clear()
                val out = JSONArray()
                list.forEach { out.put(it) }
                writeCacheFile(cacheKey, out.toString())
            } catch (e: Exception) {
                Log.e("YtPlayer", "saveHistory:${e.message}")
            }
        }.start()
    }

    // ── Sauvegarde progression cache ─────────────────────────────────────────
    private fun saveProgress() {
        if (playlist.getOrNull(currentIndex)?.videoId.isNullOrEmpty()) return
        if (serverUrl.isEmpty() || code.isEmpty()) return
        val p = player ?: return
        // Position and duration are read here on the calling thread, and only the plain values go
        // to the background thread.
        val posMs = p.currentPosition
        // An unknown or non-positive duration skips the save, which also keeps the ratio below
        // from dividing by zero.
        val durMs = p.duration.takeIf { it > 0 } ?: return
        // This uses integer division, so under 30 s played (posMs < 30000) nothing is written and
        // any earlier entry is kept unchanged.
        if (posMs / 1000 < 30) return
        val videoId  = playlist.getOrNull(currentIndex)?.videoId ?: return
        val cacheKey = "youtube_progress|$serverUrl|$code|$profileId|$videoId"
        val ratio    = posMs.toDouble() / durMs
        Thread {
            try {
                // At 95 % or more the video counts as finished and its entry is removed. Example:
                // 570000 / 600000 = 0.95 deletes it.
                if (ratio >= 0.95) {
                    // Terminé → effacer
                    val f = fileCachePath(cacheKey)
                    if (f.exists()) f.delete()
                    return@Thread
                }
                val data = org.json.JSONObject().apply {
                    put("video_id",    videoId)
                    put("title",       currentTitle)
                    // The poster is built from the video id, not taken from the playlist entry.
                    put("poster",      "https://img.youtube.com/vi/$videoId/mqdefault.jpg")
                    put("positionMs",  posMs)
                    put("durationMs",  durMs)
                    put("updatedAtMs", System.currentTimeMillis())
                }
                writeCacheFile(cacheKey, data.toString())
            } catch (e: Exception) {
                Log.e("YtPlayer", "saveProgress:${e.message}")
            }
        }.start()
    }

    // ── Sauvegarde progression spécifique VOD clip ──
    // Clé : vod_progress|{serverUrl}|{code}|{profileId}|{movieId}
    // ⚠ Uniquement pour les clips (movieId non vide).
    private fun saveClipProgress() {
        if (movieId.isEmpty()) return   // pas de clip → rien à sauvegarder
        if (serverUrl.isEmpty() || code.isEmpty()) return
        val p      = player ?: return
        val posMs  = p.currentPosition
        val durMs  = p.duration.takeIf { it > 0 } ?: return
        if (posMs / 1000 < 30) return
        val cacheKey = "vod_progress|$serverUrl|$code|$profileId|$movieId"
        val ratio    = posMs.toDouble() / durMs
        // Titre de la vidéo courante de la playlist, sinon currentTitle
        val clipTitle = playlist.getOrNull(currentIndex)?.title ?: currentTitle
        Thread {
            try {
                // This uses the same 95 % rule as saveProgress. A finished clip drops out of
                // vod_progress.
                if (ratio >= 0.95) {
                    // Regardé jusqu'au bout → effacer
                    val f = fileCachePath(cacheKey)
                    if (f.exists()) f.delete()
                    return@Thread
                }
                // Without a current playlist entry, youtube_video_id is stored as "".
                val videoId = playlist.getOrNull(currentIndex)?.videoId ?: ""
                // If raw is empty or is not a JSON object, an empty object is stored instead, so
                // the save still succeeds.
                val rawObj  = try {
                    if (movieRaw.isNotEmpty()) org.json.JSONObject(movieRaw) else org.json.JSONObject()
                } catch (_: Exception) { org.json.JSONObject() }
                val data = org.json.JSONObject().apply {
                    put("movieId",          movieId)
                    put("youtube_video_id", videoId)
                    put("title",            clipTitle)
                    put("poster",           moviePoster)
                    put("rating",           movieRating)
                    put("plot",             moviePlot)
                    put("type_ch",          "clip")
                    put("positionMs",       posMs)
                    put("durationMs",       durMs)
                    put("updatedAtMs",      System.currentTimeMillis())
                    put("raw",              rawObj)
                }
                writeCacheFile(cacheKey, data.toString())
            } catch (e: Exception) {
                Log.e("YtPlayer", "saveClipProgress:${e.message}")
            }
        }.start()
    }

    // ── Code de partage à 6 chiffres dérivé du code client ──────────────────
    private fun buildShareCodeFromCode(clientCode: String): String {
        val normalized = clientCode.trim().uppercase()
        if (normalized.isEmpty()) return "000000"
        var hash = 0
        for (ch in normalized) {
            // Because of the modulo, hash stays in 0..899999, so hash * 131 + ch.code stays far
            // below Int.MAX_VALUE and never overflows. Example: "A" gives hash = 65.
            hash = (hash * 131 + ch.code) % 900000
        }
        // Adding 100000 maps hash to 100000..999999, so padStart never adds anything. Example: "A"
        // gives "100065".
        return (hash + 100000).toString().padStart(6, '0')
    }

    // ── Favoris vidéos — cache local ────────────────────────────────────────

    private fun updateFavorisIcon() {
        osdFavorisIcon.setImageResource(
            if (isFavori) R.drawable.ic_yt_favorite_on
            else          R.drawable.ic_yt_favorite_off
        )
        // Colours are ARGB: red when on, semi-transparent white when off.
        osdFavorisIcon.setColorFilter(
            if (isFavori) 0xFFE50914.toInt() else 0xB3FFFFFF.toInt()
        )
    }

    /**
     * This reads the file synchronously on the caller's thread. Any read or parse error counts as
     * "not a favourite".
     */
    private fun loadFavoriFromCache(videoId: String): Boolean {
        if (videoId.isEmpty() || serverUrl.isEmpty() || code.isEmpty()) return false
        val cacheKey = "clip_favorites|$serverUrl|$code|$profileId"
        return try {
            val file = fileCachePath(cacheKey)
            if (!file.exists()) return false
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                // Favourites are matched on "streamId", which saveFavoriToCache fills with the
                // video id.
                if (arr.optJSONObject(i)?.optString("streamId") == videoId) return true
            }
            false
        } catch (e: Exception) {
            Log.e("YtPlayer", "loadFavori:${e.message}")
            false
        }
    }

    // ── Ajoute ou supprime un favori dans le cache local ──────────────────────
    private fun saveFavoriToCache(
        videoId:      String,
        adding:       Boolean,
        videoTitle:   String,
        channelName:  String,
        thumbnailUrl: String
    ) {
        if (serverUrl.isEmpty()) return
        if (code.isEmpty()) return
        // This key must match the one in loadFavoriFromCache, or the icon state and the stored
        // list drift apart.
        val cacheKey = "clip_favorites|$serverUrl|$code|$profileId"
        Thread {
            try {
                val file = fileCachePath(cacheKey)
                val arr = if (file.exists()) JSONArray(file.readText()) else JSONArray()
                val list = mutableListOf<org.json.JSONObject>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { list.add(it) }
                }
                if (adding) {
                    // Adding an id that is already present changes nothing. Removing drops every
                    // entry with that id.
                    if (list.none { it.optString("streamId") == videoId }) {
                        list.add(org.json.JSONObject().apply {
                            put("title",            videoTitle)
                            put("description",      channelName)
                            put("poster",           thumbnailUrl)
                            put("rating",           "")
                            put("isLive",           false)
                            put("streamId",         videoId)
                            put("sourceCategoryId", "")
                            put("liveStreamUrl",    "")
                            put("progressFraction", 0.0)
                            put("raw", org.json.JSONObject().apply {
                                put("video_id",       videoId)
                                put("direct_source",  "https://www.youtube.com/watch?v=$videoId")
                                put("title",          videoTitle)
                                put("author",         channelName)
                                put("type_ch",        "clip")
                            })
                        })
                    }
                } else {
                    list.removeAll { it.optString("streamId") == videoId }
                }
                val out = JSONArray()
                list.forEach { out.put(it) }
                writeCacheFile(cacheKey, out.toString())
            } catch (e: Exception) {
                Log.e("YtPlayer", "saveFavori:${e.message}")
            }
        }.start()
    }

    // ─── Dimensions téléphone ─────────────────────────────────────────────────────

    private fun applyPhoneDimsIfNeeded() {
        val config = resources.configuration
        val dm = resources.displayMetrics
        // Téléphone si swDp < 600
        val isPhone = config.smallestScreenWidthDp < 600

        val marginDp = if (isPhone) 8f else 22f
        val marginPx = dpToPixels(dm, marginDp)
        val bottomDp = if (isPhone) 8f else 22f
        val bottomPx = dpToPixels(dm, bottomDp)

        // Panel OSD — marges latérales et inférieure
        findViewById<LinearLayout>(R.id.yt_bottom_panel)?.let { panel ->
            (panel.layoutParams as? FrameLayout.LayoutParams)?.apply {
                // These margins apply to both phones and tablets. Everything after the early
                // return is for phones only.
                marginStart = marginPx
                marginEnd   = marginPx
                bottomMargin = bottomPx
                panel.layoutParams = this
            }
        }

        if (!isPhone) return

        // ── Téléphone uniquement : réduire les tailles de police et dimensions ──

        // Top bar hauteur réduite
        findViewById<LinearLayout>(R.id.yt_top_bar)?.let { bar ->
            bar.minimumHeight = dpToPixels(dm, 52f)
            bar.setPadding(
                dpToPixels(dm,12f), dpToPixels(dm,6f),
                dpToPixels(dm,12f), dpToPixels(dm,4f)
            )
        }

        // Panel inférieur padding réduit
        findViewById<LinearLayout>(R.id.yt_bottom_panel)?.let { panel ->
            panel.setPadding(
                dpToPixels(dm,12f), dpToPixels(dm,6f),
                dpToPixels(dm,12f), dpToPixels(dm,10f)
            )
        }

        // Titre vidéo
        videoTitleView.textSize = 14f

        // Miniature cachée → libérer de l'espace
        thumbView.visibility = View.GONE

        // Textes de temps (restant, courant, total)
        remainingView.textSize = 12f
        timeCurrent.textSize   = 12f
        timeTotal.textSize     = 12f

        // Boutons OSD — taille icône et texte réduits
        val iconSizePx = dpToPixels(dm, 18f)
        val btnPadH    = dpToPixels(dm, 10f)
        val btnPadB    = dpToPixels(dm, 6f)
        // This assumes each button keeps its icon at child 2 and its label at child 3. Other view
        // types there are skipped by the safe casts.
        listOf(osdPlay, osdQuality, osdPlaylist, osdFavoris, osdPartager).forEach { btn ->
            btn.setPadding(btnPadH, 0, btnPadH, btnPadB)
            // Icône (index 2)
            (btn.getChildAt(2) as? ImageView)?.layoutParams =
                LinearLayout.LayoutParams(iconSizePx, iconSizePx)
            // Label texte (index 3)
            (btn.getChildAt(3) as? TextView)?.textSize = 12f
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. Example: 10 dp at density 1.75 gives 17.5 + 0.5,
     * which is 18 px.
     */
    private fun dpToPixels(metrics: DisplayMetrics, dp: Float): Int =
        (dp * metrics.density + 0.5f).toInt()

}
