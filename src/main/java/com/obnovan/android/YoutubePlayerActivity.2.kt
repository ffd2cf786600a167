package com.obnovan.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/**
 * Lecteur YouTube natif Android basé sur NewPipe Extractor.
 */
class YoutubePlayerActivity : Activity() {

    // ── Données reçues via Intent ─────────────────────────────────────────────
    private var streams         = listOf<YtStream>()
    private val playlist        = mutableListOf<YtVideo>()
    private var currentIndex    = 0
    private var currentTitle    = ""
    private var startPositionMs = 0L
    private var preferredQuality = ""
    private var serverUrl       = ""
    private var code            = ""
    private var mac             = ""
    private var serial          = ""
    private var model           = ""
    private var selectedStreamIdx = 0   // index du stream de qualité sélectionné

    // ── Auth + données (reçues via Intent) ────────────────────────────────────
    private var token           = ""
    private var profileId       = "principal"
    private var categoryName    = ""
    private var niv2            = ""
    private var niv3            = ""
    private var hasVodFeatures  = false   // false → masquer Favoris/Partager
    private var movieId         = ""
    private var moviePoster     = ""      // poster URL
    private var movieRating     = ""      // rating string
    private var moviePlot       = ""      // plot/description
    private var movieRaw        = ""
    private var isFavori        = false

    // ── UI ────────────────────────────────────────────────────────────────────

    private lateinit var thumbView:      ImageView
    private lateinit var videoTitleView: TextView
    private lateinit var osdFavoris:     LinearLayout
    private lateinit var osdPartager:    LinearLayout
    private lateinit var categoryView:   TextView
    private lateinit var titleTopView:   TextView
    private lateinit var chipCategory:   TextView

    // ── Chargement UI ─────────────────────────────────────────────────────────

    private fun parseExtras() {
        currentIndex     = intent.getIntExtra("yt_index",        0)
        currentTitle     = intent.getStringExtra("yt_title")        ?: ""
        startPositionMs  = intent.getLongExtra("yt_start_ms",   0L)
        preferredQuality = intent.getStringExtra("yt_quality")      ?: ""
        serverUrl        = intent.getStringExtra("yt_server_url")   ?: ""
        code             = intent.getStringExtra("yt_code")         ?: ""
        mac              = intent.getStringExtra("yt_mac")          ?: ""
        serial           = intent.getStringExtra("yt_serial")       ?: ""
        model            = intent.getStringExtra("yt_model")        ?: ""
        token            = intent.getStringExtra("yt_token")        ?: ""
        hasVodFeatures   = intent.getBooleanExtra("yt_has_vod",     false)
        categoryName     = intent.getStringExtra("yt_category")     ?: ""
        niv2             = intent.getStringExtra("yt_niv2")         ?: ""
        niv3             = intent.getStringExtra("yt_niv3")         ?: ""
        movieId          = intent.getStringExtra("yt_movie_id")     ?: ""
        moviePoster      = intent.getStringExtra("yt_movie_poster") ?: ""
        movieRating      = intent.getStringExtra("yt_movie_rating") ?: ""
        moviePlot        = intent.getStringExtra("yt_movie_plot")   ?: ""
        movieRaw         = intent.getStringExtra("yt_movie_raw")    ?: ""

        // Streams pré-résolus
        val streamsJson = intent.getStringExtra("yt_streams") ?: "[]"
        // A missing extra parses as "[]", giving an empty list.
        streams = parseStreams(streamsJson)

        val playlistJson = intent.getStringExtra("yt_playlist") ?: "[]"
        // Clearing first makes a repeated parse replace the playlist instead of appending to it.
        playlist.clear()
        playlist.addAll(parsePlaylist(playlistJson))

        // Captures the height digits of labels such as "720p" for the fallback ranking.
        val hi = Regex("""(\d+)p""")
        // Qualité préférée si un label la contient ; sinon meilleure ≤ 1080p
        val preferIdx = streams.indexOfFirst { it.label.contains(preferredQuality, ignoreCase = true) }
        // A blank preferredQuality is contained in every label, so it selects index 0 whenever
        // streams exist. The highest-≤1080p rule runs only when a non-empty preference matches no
        // label. Labels with no digits count as 0 and stay eligible. Example: labels
        // ["2160p","1080p","720p"] with preference "480" give index 1. An empty list gives 0.
        selectedStreamIdx = preferIdx.takeIf { it >= 0 }
            ?: streams.withIndex()
                .filter { (_, s) -> hi.find(s.label)?.groupValues?.get(1)?.toIntOrNull().let { (it ?: 0) <= 1080 } }
                .maxByOrNull { (_, s) -> hi.find(s.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
                ?.index
                ?: 0

        // Profil actif : lu depuis SharedPreferences
        try {
            // Reads the preferences file written by the Flutter side, where keys carry a
            // "flutter." prefix. A missing or blank value, or any exception, keeps the "principal"
            // default.
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val active = prefs.getString("flutter.profiles_active_id_v3", "principal")
                ?.trim()
            if (!active.isNullOrBlank()) profileId = active
        } catch (e: Exception) {}

        // ── Remplir les UI ───────────────────────────────────────────────────
        titleTopView.text    = currentTitle
        videoTitleView.text  = currentTitle

        val catFull = when {
            // With both levels set, only niv3 is uppercased. Example: niv3 "films", niv2 "Action"
            // gives "FILMS  ›  Action".
            niv2.isNotBlank() && niv3.isNotBlank() -> "${niv3.uppercase()}  ›  $niv2"
            niv3.isNotBlank()                      -> niv3.uppercase()
            niv2.isNotBlank()                      -> niv2.uppercase()
            else                                   -> ""
        }
        // When the text is blank, the view's existing text and visibility are left unchanged.
        if (catFull.isNotBlank()) { categoryView.text = catFull; categoryView.visibility = android.view.View.VISIBLE }
        // The chip prefers niv2, whereas the category line leads with niv3.
        val chip = when {
            niv2.isNotBlank() -> niv2.uppercase()
            niv3.isNotBlank() -> niv3.uppercase()
            else              -> ""
        }
        if (chip.isNotBlank()) { chipCategory.text = chip; chipCategory.visibility = android.view.View.VISIBLE }

        // Boutons Favoris/Partager : masqués sans fonctionnalités VOD
        if (!hasVodFeatures) {
            osdFavoris.visibility  = android.view.View.GONE
            osdPartager.visibility = android.view.View.GONE
        } else {
            // Favourite state is keyed by the playlist entry at currentIndex. An out-of-range
            // index looks up "".
            val ytVideoId = playlist.getOrNull(currentIndex)?.videoId ?: ""
            isFavori = loadFavoriFromCache(ytVideoId)
            updateFavorisIcon()
        }

        // ── Charger la miniature dès l'ouverture ────────────────────────────
        val initCurrentVideo = playlist.getOrNull(currentIndex) ?: return
        thumbView.visibility = android.view.View.VISIBLE
        Glide.with(this)
            .load(initCurrentVideo.thumbUrl)
            .placeholder(ColorDrawable(Color.parseColor("#161A22")))
            .into(thumbView)
    }

    // ── Parsing JSON ──────────────────────────────────────────────────────────

    private fun buildYtOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response =
                    chain.proceed(chain.request())
            })
            .build()
    }

    private fun parseStreams(json: String): List<YtStream> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            YtStream(
                label    = o.optString("label", "?"),
                videoUrl = o.optString("videoUrl", ""),
                audioUrl = o.optString("audioUrl", "").ifBlank { null },
                isHls    = o.optBoolean("isHls", false)
            )
        }.filter { it.videoUrl.isNotBlank() }
    } catch (e: Exception) { android.util.Log.e("YtPlayer", "parseStreams:${e.message}"); emptyList() }

    private fun parsePlaylist(json: String): List<YtVideo> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            YtVideo(
                videoId    = o.optString("videoId", ""),
                title      = o.optString("title", ""),
                author     = o.optString("author", ""),
                durationMs = o.optLong("durationMs", 0L)
            )
        }
    } catch (e: Exception) { emptyList() }

    // ── Extracteur YouTube via NewPipe ──────────────────────────────────────

    /**
     * Récupère les streams YouTube via NewPipe Extractor.
     * Retourne la liste des [YtStream] trouvés.
     */
    @Throws(IOException::class, ExtractionException::class)
    private fun fetchStreamsNewPipe(videoId: String): List<YtStream> {
        // NewPipe must be initialised before the extractor is requested.
        ensureNewPipeInit()

        val url = "https://www.youtube.com/watch?v=$videoId"
        val extractor = org.schabi.newpipe.extractor.ServiceList.YouTube.getStreamExtractor(url)
        // The page must be fetched before any stream getter is called on the extractor.
        extractor.fetchPage()

        val result = mutableListOf<YtStream>()

        // Streams vidéo-only, chacun associé au meilleur audio-only
        try {
            val videoOnly = extractor.getVideoOnlyStreams().filter { s: org.schabi.newpipe.extractor.stream.VideoStream -> !s.getUrl().isNullOrBlank() }
            val audioOnly = extractor.getAudioStreams().filter { s: org.schabi.newpipe.extractor.stream.AudioStream -> !s.getUrl().isNullOrBlank() }
            if (videoOnly.isNotEmpty() && audioOnly.isNotEmpty()) {
                val bestAudio = audioOnly.maxByOrNull { s: org.schabi.newpipe.extractor.stream.AudioStream -> s.getAverageBitrate() }
                // Sorting by height before distinctBy keeps the first stream seen for each height.
                // Every entry shares the single highest-bitrate audio track.
                videoOnly.sortedByDescending { s: org.schabi.newpipe.extractor.stream.VideoStream -> s.getHeight() }.distinctBy { s: org.schabi.newpipe.extractor.stream.VideoStream -> s.getHeight() }.forEach { s: org.schabi.newpipe.extractor.stream.VideoStream ->
                    result.add(YtStream(
                        label    = "${s.getHeight()}p",
                        videoUrl = s.getUrl()!!,
                        audioUrl = bestAudio?.url,
                        isHls    = false
                    ))
                }
            }
        } catch (e: Exception) {
            Log.w("YtPlayer", "NewPipe: video-only indisponibles: ${e.message}")
        }

        // Streams muxés (video+audio en un seul stream) — complètent les hauteurs absentes
        try {
            // Seeded with the video-only labels, so muxed streams only fill heights that are still
            // missing. Example: video-only 1080p/720p plus muxed 720p/360p adds only 360p.
            val existingLabels = result.map { it.label }.toMutableSet()
            val muxed = extractor.getVideoStreams().filter { s: org.schabi.newpipe.extractor.stream.VideoStream -> !s.getUrl().isNullOrBlank() }
            muxed.sortedByDescending { s: org.schabi.newpipe.extractor.stream.VideoStream -> s.getHeight() }.forEach { s: org.schabi.newpipe.extractor.stream.VideoStream ->
                val label = "${s.getHeight()}p"
                if (label !in existingLabels) {
                    existingLabels.add(label)
                    result.add(YtStream(label = label, videoUrl = s.getUrl()!!, audioUrl = null, isHls = false))
                }
            }
        } catch (e: Exception) {
            Log.w("YtPlayer", "NewPipe: muxed indisponibles: ${e.message}")
        }

        // HLS fallback si aucun stream
        if (result.isEmpty()) {
            try {
                val hlsUrl = extractor.hlsUrl
                if (hlsUrl.isNotBlank()) {
                    result.add(YtStream(label = "Auto (HLS)", videoUrl = hlsUrl, audioUrl = null, isHls = true))
                }
            } catch (e: Exception) {
                Log.w("YtPlayer", "NewPipe: HLS indisponible: ${e.message}")
            }
        }

        Log.d("YtPlayer", "NewPipe: ${result.size} streams pour $videoId — ${result.map { it.label }}")
        return result
    }

}
