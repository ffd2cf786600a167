/*
 * Full-screen Android activity that plays one video from a list passed in the launch Intent. It
 * streams through a Media3 ExoPlayer and draws its own HUD, OSD button row, seek bar, quality
 * badges and a side playlist. Control runs onCreate → bindViews → parseExtras → buildPlaylistPanel
 * → buildAndPlay; when no pre-resolved streams arrive, buildAndPlay extracts them with NewPipe on
 * a worker thread, posts back to uiHandler and calls itself again. Remote keys come in through
 * dispatchKeyEvent and touches through view listeners, and both act on shared state (osdFocus,
 * isSeekMode, isHudVisible, isPlaylistVisible) that the HUD helpers read. Progress, history and
 * favourites are written as JSON files under filesDir/api_cache on background threads, keyed by
 * server, code and profile, and favourite and share actions also send GET requests to the server.
 */
package com.obnovan.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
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
import com.bumptech.glide.Glide
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/**
 * Lecteur natif dédié aux streams YouTube : HUD, contrôles télécommande
 * (lecture/pause, ±10 s), choix de qualité, playlist, favoris et partage.
 * Basé sur NewPipe Extractor. OSD: PLAY · QUALITY · >> PLAYLIST · Favoris · PARTAGER
 */
class YoutubePlayerActivity : Activity() {

    // ── Views ──
    private lateinit var surface: SurfaceView
    private lateinit var loadingView: View
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button
    /**
     * Shown briefly by seek() with the ±10 s label, then hidden again by hideSeekRun after
     * SEEK_OVERLAY_MS; each new seek restarts that timer.
     */
    private lateinit var seekOverlay: FrameLayout
    private lateinit var seekText: TextView

    private lateinit var hud: FrameLayout
    private lateinit var backBtn: LinearLayout
    private lateinit var titleTopView: TextView
    private lateinit var qualityRow: LinearLayout
    private lateinit var thumbView: ImageView
    private lateinit var videoTitleView: TextView
    private lateinit var remainingView: TextView
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView
    private lateinit var progressContainer: FrameLayout
    private lateinit var progressBar: View
    private lateinit var progressBuffer: View
    /**
     * True while the progress bar is being scrubbed by touch or D-pad. seekPreviewMs then holds
     * the target position, which the timers show instead of the player position until exitSeekMode
     * applies or drops it.
     */
    private var isSeekMode = false
    private var seekPreviewMs = 0L
    private lateinit var progressThumb: View
    private lateinit var osdPlay: LinearLayout
    private lateinit var osdPlayBar: View
    private lateinit var osdPlayIcon: ImageView
    private lateinit var osdPlayLabel: TextView
    private lateinit var osdQuality: LinearLayout
    private lateinit var osdQualityBar: View
    private lateinit var osdQualityLabel: TextView
    private lateinit var osdPlaylist: LinearLayout
    private lateinit var osdPlaylistBar: View
    private lateinit var osdPlaylistLabel: TextView
    private lateinit var osdPartager: LinearLayout
    private lateinit var osdPartagerBar: View
    private lateinit var osdFavoris: LinearLayout
    private lateinit var osdFavorisBar: View
    private lateinit var osdFavorisIcon: ImageView
    /**
     * The same 0–4 order is used by the button lists in setupOsdFocus and osdNextFocus and by the
     * OK-key switch in dispatchKeyEvent, so all three must change together.
     */
    private var osdFocus = 0  // 0:Lecture 1:Qualité 2:Liste 3:Favoris 4:Partager
    private lateinit var categoryView: TextView
    private lateinit var chipCategory: TextView
    private lateinit var catDivider: View
    private lateinit var chipVideoCodec: TextView
    private lateinit var chipResolution: TextView
    private lateinit var chipAudioCodec: TextView
    private lateinit var codecDivider: TextView
    private lateinit var qualityBadgesRow: LinearLayout
    private lateinit var metricBuffer: TextView
    private lateinit var metricBufferBar: ProgressBar

    // ── Playlist ──
    private lateinit var playlistPanel: LinearLayout
    private lateinit var playlistCount: TextView
    private lateinit var playlistClose: TextView
    private lateinit var playlistList: ListView
    private lateinit var playlistLoading: ProgressBar
    /**
     * While true, dispatchKeyEvent sends BACK, OK and up/down to the panel, and hideHud refuses to
     * hide the HUD.
     */
    private var isPlaylistVisible = false
    private var playlistXFocused = false   // false = liste, true = bouton X
    private var playlistFocusIndex = 0     // index focus clavier dans la playlist

    /**
     * Null until buildAndPlay creates it and again after onDestroy; every user of it goes through
     * a null check or a safe call.
     */
    private var player: ExoPlayer? = null

    // ── Extras ──
    private var streams: List<YtStream> = emptyList()
    /**
     * Resume point from the Intent, in milliseconds; 0 means start at the beginning, because
     * playStream only seeks for values above zero.
     */
    private var startPositionMs: Long = 0
    /**
     * Mutable because consumePendingItems appends later pages to it; currentIndex points into it
     * and is never reassigned after parseExtras.
     */
    private val playlist = ArrayList<YtVideo>()
    private var currentIndex = 0
    private var currentTitle = ""
    private var isHudVisible = true
    private var selectedStreamIdx = 0   // index du stream de qualité sélectionné
    /**
     * Matched case-insensitively as a substring of stream labels, so "720" and "720p" both select
     * the "720p" entry.
     */
    private var preferredQuality = ""
    private var splitFallbackDone = false   // repli depuis un flux vidéo/audio séparé : tenté une seule fois

    // ── Contexte (playlist / favoris / partage / résultat) ──
    private var serverUrl = ""
    /**
     * Server context: together with profileId these values build every cache key and are sent as
     * query parameters with favourite and share requests. The cache writers and the share dialog
     * return early when serverUrl or code is empty.
     */
    private var code = ""
    private var mac = ""
    private var serial = ""
    private var model = ""
    private var token = ""
    /**
     * Kept when SharedPreferences holds no usable active profile or reading it fails.
     */
    private var profileId = "principal"
    private var categoryName = ""
    private var niv2 = ""
    private var niv3 = ""
    private var movieId = ""   // non vide pour un clip VOD → pas d'historique YouTube
    private var isFavori = false
    private var hasVodFeatures = false   // false → masquer Favoris/Partager

    private var moviePoster = ""
    private var movieRating = ""
    private var moviePlot = ""
    private var movieRaw = ""   // JSON brut enregistré dans le champ "raw"

    /**
     * All delayed UI work runs on this main-thread handler, and onDestroy clears every callback on
     * it with a single call.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideHudRun = Runnable { hideHud() }
    private val hideSeekRun = Runnable { seekOverlay.visibility = View.GONE }
    /**
     * Self-rescheduling loop: each run refreshes the seek bar and timers, then posts itself again
     * PROGRESS_INTERVAL later. Once started, it keeps running until onDestroy removes it.
     */
    private val progressRun = object : Runnable {
        override fun run() {
            updateProgress()
            uiHandler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }
    /**
     * Every PROGRESS_SAVE_MS it runs both savers. Each saver decides for itself whether it
     * applies: YouTube progress needs a video id, clip progress needs movieId.
     */
    private val saveProgressRun = object : Runnable {
        override fun run() {
            saveProgress()
            saveClipProgress()
            uiHandler.postDelayed(this, PROGRESS_SAVE_MS)
        }
    }

    /**
     * Order matters. Views must be bound before parseExtras writes titles and chips into them, and
     * parseExtras must fill playlist and isFavori before setupOsdFocus repaints the favourite icon
     * and buildPlaylistPanel counts entries. buildAndPlay comes last because it may start a
     * background extraction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersive()
        setContentView(R.layout.activity_youtube_player)

        bindViews()
        applyPhoneDimsIfNeeded()
        parseExtras()
        setupOsdFocus(osdFocus)
        buildPlaylistPanel()
        buildAndPlay()
    }

    /**
     * Re-applies the immersive flags, which the system can drop while the activity is away, and
     * resumes the playback that onPause paused.
     */
    override fun onResume() {
        super.onResume()
        applyImmersive()
        player?.play()
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        // Callbacks are cleared first so no progress or HUD runnable touches the player after it
        // is released. The saves still run before release because they read the player's position
        // and duration.
        uiHandler.removeCallbacksAndMessages(null)
        saveProgress()
        saveClipProgress()
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Looks up every view once, setting the lateinit fields, and wires the click and touch
     * listeners; it must run before any method that reads those fields.
     */
    private fun bindViews() {
        surface = findViewById(R.id.yt_surface)
        loadingView = findViewById(R.id.yt_loading)
        startSpinAnimation(loadingView)
        errorView = findViewById(R.id.yt_error)
        errorText = findViewById(R.id.yt_error_text)
        retryBtn = findViewById(R.id.yt_retry_btn)
        seekOverlay = findViewById(R.id.yt_seek_overlay)
        seekText = findViewById(R.id.yt_seek_text)

        hud = findViewById(R.id.yt_hud)
        backBtn = findViewById(R.id.yt_back_btn)
        titleTopView = findViewById(R.id.yt_title)
        qualityRow = findViewById(R.id.yt_quality_row)
        thumbView = findViewById(R.id.yt_thumb)
        videoTitleView = findViewById(R.id.yt_video_title)
        remainingView = findViewById(R.id.yt_remaining)
        timeCurrent = findViewById(R.id.yt_time_current)
        timeTotal = findViewById(R.id.yt_time_total)
        progressContainer = findViewById(R.id.yt_progress_container)
        progressBar = findViewById(R.id.yt_progress_bar)
        progressBuffer = findViewById(R.id.yt_progress_buffer)
        // Scrubbing by touch turns the finger's x, as a fraction of the bar width, into a
        // position: x = 200 on an 800 px bar of a 600 000 ms video gives 0.25, so 150 000 ms. DOWN
        // and MOVE only preview, UP commits through exitSeekMode(true) and CANCEL drops the
        // preview. With no player or an unknown duration the event is not consumed.
        progressContainer.setOnTouchListener { v, event ->
            val p = player ?: return@setOnTouchListener false
            val dur = p.duration
            if (dur <= 0) return@setOnTouchListener false
            val x = event.x
            val w = v.width.toFloat()
            if (w <= 0f) return@setOnTouchListener false
            val ratio = (x / w).coerceIn(0f, 1f)
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    if (!isSeekMode) enterSeekMode()
                    seekPreviewMs = (ratio * dur).toLong()
                    updateSeekPreview()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    seekPreviewMs = (ratio * dur).toLong()
                    exitSeekMode(true)
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    exitSeekMode(false)
                    true
                }
                else -> false
            }
        }
        progressThumb = findViewById(R.id.yt_progress_thumb)
        osdPlay = findViewById(R.id.yt_osd_play)
        osdPlayBar = findViewById(R.id.yt_osd_play_bar)
        osdPlayIcon = findViewById(R.id.yt_osd_play_icon)
        osdPlayLabel = findViewById(R.id.yt_osd_play_label)
        osdQuality = findViewById(R.id.yt_osd_quality)
        osdQualityBar = findViewById(R.id.yt_osd_quality_bar)
        osdQualityLabel = findViewById(R.id.yt_osd_quality_label)
        osdPlaylist = findViewById(R.id.yt_osd_playlist)
        osdPlaylistBar = findViewById(R.id.yt_osd_playlist_bar)
        osdPlaylistLabel = findViewById(R.id.yt_osd_playlist_label)
        osdFavoris = findViewById(R.id.yt_osd_favoris)
        osdFavorisBar = findViewById(R.id.yt_osd_favoris_bar)
        osdFavorisIcon = findViewById(R.id.yt_osd_favoris_icon)
        osdPartager = findViewById(R.id.yt_osd_partager)
        osdPartagerBar = findViewById(R.id.yt_osd_partager_bar)
        categoryView = findViewById(R.id.yt_category)
        chipCategory = findViewById(R.id.yt_chip_category)
        catDivider = findViewById(R.id.yt_cat_divider)
        chipVideoCodec = findViewById(R.id.yt_chip_video_codec)
        chipResolution = findViewById(R.id.yt_chip_resolution)
        chipAudioCodec = findViewById(R.id.yt_chip_audio_codec)
        codecDivider = findViewById(R.id.yt_codec_divider)
        qualityBadgesRow = findViewById(R.id.yt_quality_badges)
        metricBuffer = findViewById(R.id.yt_metric_buffer)
        metricBufferBar = findViewById(R.id.yt_metric_buffer_bar)

        // Playlist panel
        playlistPanel = findViewById(R.id.yt_playlist_panel)
        playlistCount = findViewById(R.id.yt_playlist_count)
        playlistClose = findViewById(R.id.yt_playlist_close)
        playlistList = findViewById(R.id.yt_playlist_list)
        playlistLoading = findViewById(R.id.yt_playlist_loading)

        backBtn.setOnClickListener { finishWithResult() }
        // Retry clears the error and rebuilds the player from the current streams list, or
        // extracts again when that list is still empty.
        retryBtn.setOnClickListener {
            errorView.visibility = View.GONE
            buildAndPlay()
        }
        osdPlay.setOnClickListener { osdFocus = 0; setupOsdFocus(0); togglePlayPause() }
        osdQuality.setOnClickListener {
            osdFocus = 1; setupOsdFocus(1)
            showQualityPicker()
        }
        osdPlaylist.setOnClickListener {
            osdFocus = 2; setupOsdFocus(2)
            if (isPlaylistVisible) hidePlaylist() else showPlaylist()
        }
        osdFavoris.setOnClickListener {
            osdFocus = 3; setupOsdFocus(3)
            toggleFavori()
        }
        osdPartager.setOnClickListener {
            osdFocus = 4; setupOsdFocus(4)
            showShareDialog()
        }
        playlistClose.setOnClickListener { hidePlaylist() }

        // Double tap : ±10 s selon le côté touché ; simple tap : HUD
        var lastTapTime = 0L
        // Two ACTION_UP events less than 350 ms apart count as a double tap and seek 10 s back or
        // forward depending on the half touched; x = 300 on a 1920 px surface seeks back. A single
        // tap toggles the HUD unless the playlist is open. lastTapTime is updated on every tap, so
        // a third quick tap seeks again.
        surface.setOnTouchListener { v, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) {
                val now = System.currentTimeMillis()
                if (now - lastTapTime < 350L) {
                    val w = v.width
                    seek(if (ev.x < w / 2f) -SEEK_DELTA_MS else SEEK_DELTA_MS)
                    showHud()
                } else if (!isPlaylistVisible) {
                    toggleHud()
                }
                lastTapTime = now
            }
            true
        }
        // Touching the HUD background only restarts the auto-hide countdown.
        hud.setOnClickListener { scheduleHideHud() }
    }

    // ── Chargement UI ─────────────────────────────────────────────────────────

    private fun parseExtras() {
        // Uses the same literal keys as the EXTRA_* constants. Missing strings become empty and
        // missing numbers zero, so every later check works on non-null values.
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
        // An empty result (missing extra, bad JSON, or entries without videoUrl) makes
        // buildAndPlay extract streams with NewPipe instead.
        streams = parseStreams(streamsJson)

        val playlistJson = intent.getStringExtra("yt_playlist") ?: "[]"
        playlist.clear()
        playlist.addAll(parsePlaylist(playlistJson))

        val heightRegex = Regex("""(\d+)p""")
        // Qualité préférée si un label la contient ; sinon meilleure ≤ 1080p
        val preferIdx = streams.indexOfFirst { it.label.contains(preferredQuality, ignoreCase = true) }
        // Worked example: with labels [2160p, 1080p, 720p], preference "720" gives index 2;
        // preference "480" matches nothing and falls back to index 1 (1080p). Labels without a
        // number count as height 0, so they pass the ≤1080 filter but lose to any real height.
        selectedStreamIdx = preferIdx.takeIf { it >= 0 }
            ?: streams.withIndex()
                .filter { (_, s) -> heightRegex.find(s.label)?.groupValues?.get(1)?.toIntOrNull().let { (it ?: 0) <= 1080 } }
                .maxByOrNull { (_, s) -> heightRegex.find(s.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
                ?.index
                ?: 0

        // Profil actif : lu depuis SharedPreferences
        try {
            // The active profile id comes from the app's shared preferences file. A blank value or
            // any read failure leaves profileId at "principal", which then scopes every cache key.
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val active = prefs.getString("flutter.profiles_active_id_v3", "principal")
                ?.trim()
            if (!active.isNullOrBlank()) profileId = active
        } catch (e: Exception) {}

        // ── Remplir les UI ───────────────────────────────────────────────────
        titleTopView.text    = currentTitle
        videoTitleView.text  = currentTitle

        // With both levels the line reads "NIV3  ›  niv2" (only niv3 is upper-cased), a single
        // level is shown upper-cased, and nothing is shown when both are blank. The chip prefers
        // niv2 over niv3.
        val catFull = when {
            niv2.isNotBlank() && niv3.isNotBlank() -> "${niv3.uppercase()}  ›  $niv2"
            niv3.isNotBlank()                      -> niv3.uppercase()
            niv2.isNotBlank()                      -> niv2.uppercase()
            else                                   -> ""
        }
        if (catFull.isNotBlank()) { categoryView.text = catFull; categoryView.visibility = android.view.View.VISIBLE }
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
            // The favourite state is read synchronously from the local cache file, keyed by the
            // current playlist entry's video id.
            val ytVideoId = playlist.getOrNull(currentIndex)?.videoId ?: ""
            isFavori = loadFavoriFromCache(ytVideoId)
            updateFavorisIcon()
        }

        // ── Charger la miniature dès l'ouverture ────────────────────────────
        val initCurrentVideo = playlist.getOrNull(currentIndex) ?: return
        // Reached only when currentIndex lies inside the playlist; otherwise the early return
        // above skips just this thumbnail step, which is the last one.
        thumbView.visibility = android.view.View.VISIBLE
        Glide.with(this)
            .load(initCurrentVideo.thumbUrl)
            .placeholder(ColorDrawable(Color.parseColor("#161A22")))
            .into(thumbView)
    }

    // ── Parsing JSON ──────────────────────────────────────────────────────────

    private fun buildYtOkHttpClient(): OkHttpClient {
        // Builds a new client on each call, following plain redirects and redirects between HTTP
        // and HTTPS. buildAndPlay and switchQuality each build one for their media source factory.
        return OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response =
                    chain.proceed(chain.request())
            })
            .build()
    }

    /**
     * Maps each JSON object to a YtStream with defaults: label "?", and a blank audioUrl becomes
     * null, meaning muxed or HLS. Entries without a videoUrl are dropped, and any JSON error is
     * logged and yields an empty list instead of throwing.
     */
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

    /**
     * Same pattern for playlist entries, but nothing is filtered: an entry without videoId is kept
     * with an empty id, and a malformed array gives an empty list without logging.
     */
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
        // NewPipe must be initialised once per process before any extractor is used; the companion
        // guard makes repeat calls cheap.
        ensureNewPipeInit()

        val url = "https://www.youtube.com/watch?v=$videoId"
        val extractor = org.schabi.newpipe.extractor.ServiceList.YouTube.getStreamExtractor(url)
        // fetchPage does the network work and can throw; the exception reaches the try/catch
        // around the worker thread in buildAndPlay.
        extractor.fetchPage()

        val result = mutableListOf<YtStream>()

        // Streams vidéo-only, chacun associé au meilleur audio-only
        try {
            // Adaptive streams: every video-only stream is paired with the single audio-only
            // stream of highest average bitrate. Sorting by height, descending, and then
            // distinctBy keeps one entry per height, the first in sorted order, so labels such as
            // "1080p" are unique.
            val videoOnly = extractor.getVideoOnlyStreams().filter { s -> !s.getUrl().isNullOrBlank() }
            val audioOnly = extractor.getAudioStreams().filter { s -> !s.getUrl().isNullOrBlank() }
            if (videoOnly.isNotEmpty() && audioOnly.isNotEmpty()) {
                val bestAudio = audioOnly.maxByOrNull { s -> s.getAverageBitrate() }
                videoOnly.sortedByDescending { s -> s.getHeight() }.distinctBy { s -> s.getHeight() }.forEach { s ->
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
            // Muxed streams only fill heights the adaptive pass did not produce. For example,
            // adaptive [1080p, 720p] plus muxed [720p, 360p] adds just 360p, with audioUrl null.
            val existingLabels = result.map { it.label }.toMutableSet()
            val muxed = extractor.getVideoStreams().filter { s -> !s.getUrl().isNullOrBlank() }
            muxed.sortedByDescending { s -> s.getHeight() }.forEach { s ->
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
            // HLS is tried only when both passes found nothing. Its single entry has no height in
            // its label, so the ≤1080 filter and resolutionLabel treat it as height 0.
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

    // ── Player
    private fun buildAndPlay() {
        // Works in two passes. With no streams it extracts on a worker thread and, back on the
        // main thread, picks selectedStreamIdx and calls itself. With streams present it replaces
        // any existing player and starts streams[selectedStreamIdx].
        if (streams.isEmpty()) {
            // ⚠️ Les mises à jour UI issues du thread de fond passent TOUJOURS par uiHandler.post { }
            val videoId = playlist.getOrNull(currentIndex)?.videoId.orEmpty()
            // Without a video id there is nothing to extract, so the error view is shown at once.
            if (videoId.isEmpty()) { showError("ID vidéo manquant."); return }

            showLoading()
            Thread {
                try {
                    val fetched = fetchStreamsNewPipe(videoId)

                    // On the main thread, an empty result shows an error and stops. Otherwise
                    // streams is replaced, and the recursive buildAndPlay takes the player branch
                    // because the list is no longer empty.
                    uiHandler.post {
                        if (fetched.isEmpty()) {
                            showError("Aucun flux YouTube disponible pour $videoId")
                            return@post
                        }
                        streams = fetched
                        val resRegex = Regex("""(\d+)p""")
                        fun streamRes(stream: YtStream): Int =
                            resRegex.find(stream.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                        // Same selection rule as in parseExtras, applied to the freshly extracted
                        // labels.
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
        // Each call here creates a new ExoPlayer bound to the same surface, so the previous
        // instance is released before the new one is built.
        player?.release()

        // Media requests go through OkHttp with a desktop-browser User-Agent; the factory picks
        // the source type from each MediaItem.
        val okHttpClient = buildYtOkHttpClient()
        val msFactory    = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.18 Safari/537.36")
        )

        // Buffering policy: keep at least 15 s and at most 60 s buffered, start playback after 1.5
        // s, and after a rebuffer wait for 6 s. Time thresholds take priority over byte-size
        // limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 1_500, 6_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val exo = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
            .also { player = it }
        exo.setVideoSurfaceHolder(surface.holder)

        // The player is built on the main thread, so its listener callbacks arrive there and can
        // touch views directly.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // Each READY re-arms the one-shot split fallback, starts the progress
                        // loop, and restarts the periodic save timer (remove, then post, so only
                        // one is pending). It also refreshes the quality badges and records
                        // history.
                        splitFallbackDone = false
                        hideLoading(); updatePlayBtn(); scheduleHideHud()
                        uiHandler.post(progressRun)
                        uiHandler.removeCallbacks(saveProgressRun)
                        uiHandler.postDelayed(saveProgressRun, PROGRESS_SAVE_MS)
                        buildQualityBadges()
                        saveHistory()
                    }
                    Player.STATE_BUFFERING -> showLoading()
                    // At the end of an entry the next index goes back to the caller through
                    // navigateVideo. On the last entry nothing happens and the player stays ended.
                    Player.STATE_ENDED     -> if (currentIndex + 1 < playlist.size) navigateVideo(currentIndex + 1)
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { updatePlayBtn() }
            override fun onTracksChanged(tracks: Tracks) { updateCodecUi(tracks) }
            override fun onPlayerError(error: PlaybackException) {
                // For diagnostics, the HTTP status is extracted when the cause is a bad response
                // code (-1 otherwise) and logged with the first 80 characters of the stream URL.
                val httpCode = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: -1
                val cur      = streams.getOrNull(selectedStreamIdx)
                Log.e("YtPlayer", "Error code=${error.errorCode} http=$httpCode msg=${error.message} url=${cur?.videoUrl?.take(80).orEmpty()}")
                // One-shot fallback for split video and audio sources: choose another stream with
                // no separate audio, highest numeric label first ("Auto (HLS)" counts as 0), and
                // rebuild. With [1080p split, 720p split, 360p muxed], a failure on 1080p switches
                // to 360p. splitFallbackDone blocks a second attempt until playback reaches READY
                // again.
                if (cur?.audioUrl != null && !splitFallbackDone) {
                    val fallback = streams.withIndex()
                        .filter { it.value.audioUrl == null && it.index != selectedStreamIdx }
                        .maxByOrNull { it.value.label.filter(Char::isDigit).toIntOrNull() ?: 0 }
                    if (fallback != null) { splitFallbackDone = true; selectedStreamIdx = fallback.index; buildAndPlay(); return }
                }
                // With no fallback available, the error view shows the HTTP code, the ExoPlayer
                // error code, and the stream label or its index and total.
                val label = cur?.label ?: "NO-STREAM(idx=$selectedStreamIdx/tot=${streams.size})"
                showError("Erreur de lecture.\nhttp=$httpCode exo=${error.errorCode}\n$label")
            }
        })

        // startPositionMs is used for this first start only and reset just after, so a later retry
        // or fallback rebuild starts at 0.
        playStream(msFactory, streams[selectedStreamIdx], startPositionMs)
        startPositionMs = 0L
    }

    /**
     * Prépare la source média sur le player (HLS direct, MergingMediaSource
     * si audio séparé, sinon flux direct) et lance la lecture. Utilisé au
     * démarrage comme lors d'un changement de qualité manuel.
     */
    private fun playStream(msFactory: DefaultMediaSourceFactory, stream: YtStream, startMs: Long = 0L) {
        // Does nothing when no player exists. The HLS branch sets the M3U8 MIME type so the
        // factory builds an HLS source even if the URL has no .m3u8 extension. A separate audio
        // URL is merged with the video so both play on one timeline.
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
        // The seek is queued before prepare so loading begins at the requested position instead of
        // at 0.
        if (startMs > 0) exo.seekTo(startMs)
        exo.prepare()
        exo.playWhenReady = true
        osdQualityLabel.text = stream.label
    }

    // ── Quality badges
    /** Convertit un label "1080p" → "HD+", "720p" → "HD", "480p" → "SD+", etc. */
    private fun resolutionLabel(label: String): String {
        // Only the first "<digits>p" in the label counts: "1440p" gives "2K", "240p" stays "240p",
        // and a label without a height, such as "Auto (HLS)", is returned unchanged.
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
            // Keeps the original indexes so callers can compare them with selectedStreamIdx.
            // sortedBy is stable, so equal heights keep their list order.
            Regex("""(\d+)p""").find(it.value.label)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }

    /**
     * Rebuilt from scratch on READY and after switchQuality: one outlined chip per stream from
     * lowest to highest height, with the selected one drawn brighter and each chip clickable to
     * switch.
     */
    private fun buildQualityBadges() {
        qualityBadgesRow.removeAllViews()
        sortedStreamsByRes().forEach { (origIdx, stream) ->
            val isCurrentQuality = origIdx == selectedStreamIdx
            qualityBadgesRow.addView(TextView(this).apply {
                text     = resolutionLabel(stream.label)
                textSize = 11f
                setTextColor(if (isCurrentQuality) Color.WHITE else 0x60FFFFFF)
                background = GradientDrawable().apply {
                    shape        = GradientDrawable.RECTANGLE
                    cornerRadius = 3 * resources.displayMetrics.density
                    setStroke(
                        resources.displayMetrics.density.toInt(),
                        if (isCurrentQuality) 0xFFFFFFFF.toInt() else 0x40FFFFFF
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
        // With one stream or none there is nothing to choose, so no dialog opens.
        if (streams.size <= 1) return
        showHud()
        val sorted = sortedStreamsByRes()
        val labels = sorted.map { resolutionLabel(it.value.label) }.toTypedArray()
        // Maps the selected original index to its row in the sorted list so the dialog checks the
        // right entry; a pick maps back through sorted[which].index.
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

    /**
     * Keeps the current position and reuses the existing player, swapping only its media source,
     * then repaints the badges to mark the new selection.
     */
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

    /**
     * Flips the state and updates the icon at once. The cache write runs on its own thread, and
     * the server sync is sent without waiting for or checking the reply.
     */
    private fun toggleFavori() {
        val video   = playlist.getOrNull(currentIndex) ?: return
        val videoId = video.videoId
        isFavori    = !isFavori
        updateFavorisIcon()
        val title  = currentTitle
        val author = playlist.getOrNull(currentIndex)?.author.orEmpty()
        val thumb  = "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
        saveFavoriToCache(videoId, isFavori, title, author, thumb)
        showToast(if (isFavori) "Ajouté aux favoris" else "Retiré des favoris")

        // Sync serveur si disponible
        if (serverUrl.isNotEmpty()) {
            // Sent as a GET query to cat.php on the configured server; the action code follows the
            // new state.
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

    // ── Historique cache ──────────────────
    // Persistant entre sessions — clé = contexte serveur (URL+code+profil)
    private fun saveHistory() {
        // ✅ Ne jamais sauvegarder l'historique pour les vidéos VOD (movieId non vide).
        if (movieId.isNotEmpty()) return
        // Per-profile history list: the file is read, any entry for this video is dropped, the
        // video is inserted at the front, the list is cut to 30 and rewritten. Watching B when the
        // file holds [A, B, C] gives [B, A, C]. File I/O runs on a new thread.
        val video = playlist.getOrNull(currentIndex) ?: return
        val videoId = video.videoId
        if (videoId.isEmpty() || serverUrl.isEmpty() || code.isEmpty()) return
        val cacheKey = "youtube_history|$serverUrl|$code|$profileId"
        Thread {
            try {
                val file = fileCachePath(cacheKey)
                val arr = if (file.exists()) JSONArray(file.readText()) else JSONArray()
                val list = mutableListOf<org.json.JSONObject>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { list.add(it) }
                }
                list.removeAll { it.optString("video_id") == videoId }
                list.add(0, org.json.JSONObject().apply {
                    put("video_id",   videoId)
                    put("title",      currentTitle)
                    put("author",     video.author)
                    put("watched_at", System.currentTimeMillis())
                })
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
        // Nothing is written during the first 30 s or while the duration is unknown. At 95 % or
        // more the entry is deleted as finished: 570 000 ms of 600 000 ms gives 0.95, so delete,
        // while 120 000 ms of 600 000 ms writes a record with position, duration and a thumbnail
        // URL.
        if (playlist.getOrNull(currentIndex)?.videoId.isNullOrEmpty()) return
        if (serverUrl.isEmpty() || code.isEmpty()) return
        val p = player ?: return
        val posMs = p.currentPosition
        val durMs = p.duration.takeIf { it > 0 } ?: return
        if (posMs / 1000 < 30) return
        val videoId  = playlist.getOrNull(currentIndex)?.videoId ?: return
        // One file per video, scoped by server, code and profile.
        val cacheKey = "youtube_progress|$serverUrl|$code|$profileId|$videoId"
        val ratio    = posMs.toDouble() / durMs
        Thread {
            try {
                if (ratio >= 0.95) {
                    // Terminé → effacer
                    val f = fileCachePath(cacheKey)
                    if (f.exists()) f.delete()
                    return@Thread
                }
                val data = org.json.JSONObject().apply {
                    put("video_id",    videoId)
                    put("title",       currentTitle)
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
        // Same thresholds as saveProgress, but keyed by movieId. The record also carries the
        // clip's poster, rating, plot and the parsed raw JSON; a malformed movieRaw is stored as
        // an empty object instead of failing the save.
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
        // The 0.95 ratio and the title are computed on the calling thread; the thread only reads
        // them.
        Thread {
            try {
                if (ratio >= 0.95) {
                    // Regardé jusqu'au bout → effacer
                    val f = fileCachePath(cacheKey)
                    if (f.exists()) f.delete()
                    return@Thread
                }
                val videoId = playlist.getOrNull(currentIndex)?.videoId ?: ""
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
        // Rolling hash over the trimmed, upper-cased code: hash = (hash × 131 + char) mod 900000,
        // then + 100000, so the result always lies in 100000–999999. For "AB": 65, then 65 × 131 +
        // 66 = 8581, giving "108581". The product stays within Int range because hash is below
        // 900000 before each step. A blank code gets a fixed value outside that range.
        val normalized = clientCode.trim().uppercase()
        if (normalized.isEmpty()) return "000000"
        var hash = 0
        for (ch in normalized) {
            hash = (hash * 131 + ch.code) % 900000
        }
        return (hash + 100000).toString().padStart(6, '0')
    }

    // ── Favoris vidéos — cache local ────────────────────────────────────────

    private fun updateFavorisIcon() {
        // The favourite icon is tinted by its own state, which is why setupOsdFocus skips it and
        // then calls this again.
        osdFavorisIcon.setImageResource(
            if (isFavori) R.drawable.ic_yt_favorite_on
            else          R.drawable.ic_yt_favorite_off
        )
        osdFavorisIcon.setColorFilter(
            if (isFavori) 0xFFE50914.toInt() else 0xB3FFFFFF.toInt()
        )
    }

    /**
     * Returns true when any entry in the clip_favorites file has a streamId equal to the video id.
     * Missing context, a missing file or unreadable JSON all count as not favourite.
     */
    private fun loadFavoriFromCache(videoId: String): Boolean {
        if (videoId.isEmpty() || serverUrl.isEmpty() || code.isEmpty()) return false
        val cacheKey = "clip_favorites|$serverUrl|$code|$profileId"
        return try {
            val file = fileCachePath(cacheKey)
            if (!file.exists()) return false
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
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
        // Same file that loadFavoriFromCache reads. Adding is skipped when the id is already
        // present, so repeated toggles cannot create duplicates; removing deletes every entry with
        // that id.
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
                    // A new entry carries the display fields, empty defaults for the others, and a
                    // nested raw object holding the watch URL and type_ch "clip".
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
        // A screen whose smallest width is under 600 dp counts as a phone. The bottom panel
        // margins are set in both cases (8 dp on a phone, 22 dp otherwise); everything after the
        // early return applies to phones only.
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
        // Each OSD button is expected to hold its icon at child 2 and its label at child 3; the
        // safe casts skip a child of another type instead of failing.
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
     * Rounds to the nearest pixel: 11 dp at density 1.5 is 16.5, plus 0.5 gives 17.
     */
    private fun dpToPixels(metrics: DisplayMetrics, dp: Float): Int =
        (dp * metrics.density + 0.5f).toInt()

    /**
     * Builds the share dialog entirely in code: a six-digit field, an error line, and Cancel and
     * Validate buttons with their own D-pad focus handling for remote use. The dialog only opens
     * with VOD features and server context, and the current video id is captured now for doShare.
     */
    private fun showShareDialog() {
        if (!hasVodFeatures) return
        if (serverUrl.isEmpty() || code.isEmpty()) return
        showHud()
        val videoId = playlist.getOrNull(currentIndex)?.videoId ?: return

        // Code du client actuel → sert de reference pour empecher l'auto-partage
        val ownShareCode = buildShareCodeFromCode(code)

        // The local dp() truncates instead of rounding, unlike dpToPixels.
        val density = resources.displayMetrics.density

        fun dp(v: Int) = (v * density).toInt()

        // -- Fonds du champ de saisie (normal / focus) ------------------------
        val inputBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dp(18).toFloat()
            setColor(0xFF181B22.toInt())
            setStroke(dp(1), 0x14FFFFFF)
        }
        val inputBgFocused = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dp(18).toFloat()
            setColor(0xFF181B22.toInt())
            setStroke(dp(2), 0xFFE50914.toInt())
        }

        // -- Champ de saisie --------------------------------------------------
        val codeInput = EditText(this).apply {
            // Numeric input with a length filter of 6; the submit handler then checks that the
            // length is exactly 6.
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "6 chiffres"
            setHintTextColor(0x47FFFFFF)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            letterSpacing = 0.15f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = inputBg
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            // Swaps between the two prepared backgrounds so remote focus shows as a thicker
            // stroke.
            setOnFocusChangeListener { _, hasFocus ->
                background = if (hasFocus) inputBgFocused else inputBg
            }
        }

        // -- Message d'erreur (cache par defaut) ------------------------------
        val shareErrorText = TextView(this).apply {
            setTextColor(0xFFE50914.toInt())
            textSize = 12f
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) }
        }

        // -- Dialog -----------------------------------------------------------
        val dialog = Dialog(this)

        // -- Bouton Annuler --------------------------------------------------
        val btnCancel = TextView(this).apply {
            text = "Annuler"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0x00000000)
                setStroke(dp(1), 0x24FFFFFF)
            }
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { dialog.dismiss() }
        }

        // -- Bouton Valider ---------------------------------------------------
        val btnValidate = TextView(this).apply {
            text = "Valider"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0xFFE50914.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dp(12) }
            setOnClickListener {
                // Trimmed input is rejected when it is not 6 characters long or equals
                // ownShareCode, and the message appears under the field while the dialog stays
                // open. A valid code closes the dialog before doShare starts.
                val enteredCode = codeInput.text.toString().trim()
                // 1. Validation longueur
                if (enteredCode.length != 6) {
                    shareErrorText.text = "Le code doit contenir 6 chiffres"
                    shareErrorText.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                // 2. Empecher de se partager une video a soi-meme
                if (enteredCode == ownShareCode) {
                    shareErrorText.text = "Veuillez saisir un code différent de votre code client"
                    shareErrorText.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                dialog.dismiss()
                doShare(videoId, enteredCode)
            }
        }

        // -- Ligne boutons ---------------------------------------------------
        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) }
            addView(btnCancel)
            addView(btnValidate)
        }

        // -- Navigation clavier TV -------------------------------------------
        btnCancel.isFocusable = true
        // The buttons take focus from the D-pad but not from touch, so a tap fires the click
        // directly instead of first moving focus.
        btnCancel.isFocusableInTouchMode = false
        btnValidate.isFocusable = true
        btnValidate.isFocusableInTouchMode = false

        // Touche OK sur le champ → passer sur Valider
        codeInput.imeOptions = EditorInfo.IME_ACTION_DONE
        // Both the keyboard action and D-pad down on the field jump to Validate, so a remote user
        // can submit without extra navigation.
        codeInput.setOnEditorActionListener { _, _, _ ->
            btnValidate.requestFocus()
            true
        }
        codeInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                btnValidate.requestFocus()
                true
            } else false
        }

        btnCancel.setOnFocusChangeListener { _, hasFocus ->
            btnCancel.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0x00000000)
                setStroke(dp(if (hasFocus) 2 else 1), if (hasFocus) 0xFFE50914.toInt() else 0x24FFFFFF)
            }
        }
        // On Cancel, up returns to the field, right moves to Validate and OK/ENTER fires the
        // click; other keys get default handling.
        btnCancel.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { codeInput.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnValidate.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER      -> { btnCancel.performClick(); true }
                else -> false
            }
        }

        // Repaints Validate in three states, where pressed beats focused and focused beats idle.
        // The default focused argument reads the live focus state at call time.
        fun applyValidateBg(pressed: Boolean, focused: Boolean = btnValidate.isFocused) {
            btnValidate.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(when {
                    pressed  -> 0xFFFFFFFF.toInt()
                    focused  -> 0xFF4CAF50.toInt()
                    else     -> 0xFFD4AF37.toInt()
                })
            }
            btnValidate.setTextColor(if (pressed) 0xFF4CAF50.toInt() else 0xFFFFFFFF.toInt())
        }

        btnValidate.setOnFocusChangeListener { _, hasFocus -> applyValidateBg(pressed = false, focused = hasFocus) }

        // On Validate, OK/ENTER paints the pressed state on key down and fires the click on key
        // up. Up and left move focus only on key down but consume both phases, so default focus
        // search does not also act.
        btnValidate.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    if (event.action == KeyEvent.ACTION_DOWN) codeInput.requestFocus(); true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) btnCancel.requestFocus(); true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> { applyValidateBg(pressed = true); true }
                        KeyEvent.ACTION_UP   -> { applyValidateBg(pressed = false); btnValidate.performClick(); true }
                        else -> false
                    }
                }
                else -> false
            }
        }
        // Touch only recolours the button; returning false lets normal click handling run.
        btnValidate.setOnTouchListener { _, ev ->
            when (ev.action) {
                android.view.MotionEvent.ACTION_DOWN -> applyValidateBg(pressed = true)
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> applyValidateBg(pressed = false)
            }
            false
        }

        // -- Panel ------------------------------------------------------------
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(22), dp(22), dp(22))
            elevation = dp(12).toFloat()
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(24).toFloat()
                setColor(0xFF12141A.toInt())
                setStroke(dp(1), 0x14FFFFFF)
            }
        }

        // -- Titres -----------------------------------------------------------
        val tvTitle = TextView(this).apply {
            text = "Partager"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 22f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val tvSub = TextView(this).apply {
            text = "Entrez le code de partage de votre ami(e). Vous trouverez votre code dans Paramètres > Compte."
            setTextColor(0xAEFFFFFF.toInt())
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        val tvLabel = TextView(this).apply {
            text = "Code partage"
            setTextColor(0xD6FFFFFF.toInt())
            textSize = 13f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) }
        }

        panel.addView(tvTitle)
        panel.addView(tvSub)
        panel.addView(tvLabel)
        panel.addView(codeInput)
        panel.addView(shareErrorText)
        panel.addView(buttonRow)

        // Panel width is 420 dp or the screen width minus 48 dp, whichever is smaller, so a 360
        // dp-wide screen gets 312 dp. The wrapper fills the transparent full-screen window and
        // centres the panel.
        val panelWidth = minOf(dp(420), resources.displayMetrics.widthPixels - dp(48))
        val wrapper = FrameLayout(this).apply {
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(panel, FrameLayout.LayoutParams(
                panelWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            ))
        }

        // The title feature has to be removed before setContentView. The transparent window
        // background means only the rounded panel is drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(wrapper)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog.show()
    }

    /**
     * Sends action 08 with the recipient's code and the video id; the result callback arrives on
     * the worker thread, so the toast is posted to the UI handler.
     */
    private fun doShare(videoId: String, shareCode: String) {
        val url = "http://$serverUrl/cat.php"
        val params = mapOf(
            "code"        to code,
            "mac_adress"  to mac,
            "serial"      to serial,
            "token"       to token,
            "model"       to model,
            "action"      to "08",
            "id_cat"      to "clip",
            "cde_shared"  to shareCode,
            "movie_id"    to videoId
        )
        apiCallAsync(url, params) { success ->
            uiHandler.post {
                showToast(if (success) "Partage envoyé" else "Erreur lors du partage")
            }
        }
    }
    /**
     * With one entry or none, the playlist button is hidden and no adapter or polling is set up.
     * Otherwise the adapter reads playlist live, the scroll listener raises needsMoreItems when
     * the last row is visible, and a 2 s poll merges pages that arrive in pendingNewItemsJson.
     */
    private fun buildPlaylistPanel() {

        if (playlist.size <= 1) {
            osdPlaylist.visibility = View.GONE
            return
        }

        osdPlaylist.visibility = View.VISIBLE
        // The button label shows the total count; consumePendingItems rebuilds it after each
        // appended page.
        osdPlaylistLabel.text = "${playlist.size} vidéo${if (playlist.size > 1) "s" else ""}"
        playlistCount.text = "${currentIndex + 1}/${playlist.size}"

        // Selecteur transparent
        playlistList.selector = ColorDrawable(0x00000000)

        playlistList.adapter = PlaylistAdapter()

        playlistList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView?, s: Int) {}
            // The last row coming into view asks the Dart side for more items, unless a fetch is
            // already running.
            override fun onScroll(
                v: AbsListView?,
                first: Int,
                visible: Int,
                total: Int
            ) {
                if (first + visible >= total && !isFetchingMore) needsMoreItems = true
            }
        })

        // Verification periodique des elements en attente
        scheduleConsumeCheck()
    }
    /**
     * Reschedules itself every 2 s until onDestroy clears uiHandler. Each tick matches the loader
     * to isFetchingMore and merges any pending page.
     */
    private fun scheduleConsumeCheck() {
        uiHandler.postDelayed({
            // Loader visible tant qu'un fetch est en cours
            playlistLoading.visibility = if (isFetchingMore) View.VISIBLE else View.GONE
            consumePendingItems()
            scheduleConsumeCheck()   // relance apres 2s
        }, 2000L)
    }

    /**
     * Takes and clears the pending JSON in one step so a page is appended only once, and marks the
     * fetch finished. An empty or unparseable page only clears the flags.
     */
    private fun consumePendingItems() {

        val json = pendingNewItemsJson ?: return

        pendingNewItemsJson = null
        isFetchingMore = false
        playlistLoading.visibility = View.GONE

        try {

            val newItems = parsePlaylist(json)

            if (newItems.isNotEmpty()) {

                playlist.addAll(newItems)

                osdPlaylistLabel.text =
                    "${playlist.size} vidéo${if (playlist.size > 1) "s" else ""}"

                updatePlaylistCounter()

                (playlistList.adapter as? PlaylistAdapter)?.notifyDataSetChanged()
            }

        } catch (_: Exception) { }
    }

    /**
     * Opens with keyboard focus on the playing entry and the X button unfocused; the adapter is
     * refreshed so row highlights match the new focus index.
     */
    private fun showPlaylist() {
        isPlaylistVisible = true
        playlistFocusIndex = currentIndex
        playlistXFocused   = false
        playlistPanel.visibility = View.VISIBLE
        (playlistList.adapter as? PlaylistAdapter)?.notifyDataSetChanged()
        playlistList.setSelection(currentIndex)
        updatePlaylistCounter()
        scheduleHideHud()
    }

    /**
     * Hiding also resets the X highlight, so the next open starts on the list.
     */
    private fun hidePlaylist() {
        isPlaylistVisible = false
        playlistPanel.visibility = View.GONE
        setPlaylistXFocus(false)
    }

    /**
     * The X button's highlight uses the same item background as the rows, plus the activated
     * state.
     */
    private fun setPlaylistXFocus(focused: Boolean) {
        playlistXFocused = focused
        if (focused) {
            playlistClose.setBackgroundResource(R.drawable.bg_yt_playlist_item)
            playlistClose.isActivated = true
        } else {
            playlistClose.background  = null
            playlistClose.isActivated = false
        }
    }

    /**
     * Videos are not switched in place. Progress is saved, the requested id and index go back as
     * the activity result (with position 0 and the old index), and the activity finishes so the
     * caller can relaunch. Out-of-range indexes are ignored.
     */
    private fun navigateVideo(newIndex: Int) {
        if (newIndex < 0 || newIndex >= playlist.size) return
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

    /**
     * Does nothing without a player; otherwise it flips play and pause, refreshes the button at
     * once and restarts the HUD auto-hide.
     */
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

    /**
     * The target is clamped at 0 and, when the duration is known, at the end; with an unknown
     * duration only the lower bound applies, through Long.MAX_VALUE. The overlay text depends on
     * the sign only, and callers pass ±SEEK_DELTA_MS.
     */
    private fun seek(deltaMs: Long) {
        val p = player ?: return
        val dur = p.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        p.seekTo((p.currentPosition + deltaMs).coerceIn(0, dur))
        seekText.text = if (deltaMs > 0) "+10s" else "\u221210s"
        seekOverlay.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideSeekRun)
        uiHandler.postDelayed(hideSeekRun, SEEK_OVERLAY_MS)
        scheduleHideHud()
    }

    /**
     * Highlights one OSD button by showing its bar and painting its texts and icons bright, and
     * dims the others. Passing -1 for seek mode dims all five. The favourite icon keeps its own
     * tint, which is reapplied at the end.
     */
    private fun setupOsdFocus(focusIdx: Int) {
        val buttons = listOf(osdPlay, osdQuality, osdPlaylist, osdFavoris, osdPartager)
        val bars = listOf(osdPlayBar, osdQualityBar, osdPlaylistBar, osdFavorisBar, osdPartagerBar)
        buttons.forEachIndexed { i, btn ->
            val active = i == focusIdx
            val textColor = if (active) 0xFFFFFFFF.toInt() else 0xB3FFFFFF.toInt()
            bars[i].visibility = if (active) View.VISIBLE else View.INVISIBLE
            getAllTextViews(btn).forEach { it.setTextColor(textColor) }
            getAllImageViews(btn).forEach {
                if (it.id != R.id.yt_osd_favoris_icon) it.setColorFilter(textColor)
            }
        }
        updateFavorisIcon()
    }

    /**
     * Moves focus left or right past hidden buttons; if no visible button remains in that
     * direction, focus stays. From Liste (2) going right with Favoris and Partager hidden, idx
     * runs 3, 4, 5 and the move is dropped.
     */
    private fun osdNextFocus(dir: Int) {
        val buttons = listOf(osdPlay, osdQuality, osdPlaylist, osdFavoris, osdPartager)
        var idx = osdFocus + dir; while (idx in 0..4 && buttons[idx].visibility != View.VISIBLE) idx += dir
        if (idx in 0..4) { osdFocus = idx; setupOsdFocus(osdFocus) }
    }

    /**
     * Recursive collection of all TextView or ImageView descendants, so a button can be recoloured
     * whatever its inner layout.
     */
    private fun getAllTextViews(v: View): List<TextView> =
        if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { getAllTextViews(v.getChildAt(it)) } else emptyList()

    private fun getAllImageViews(v: View): List<ImageView> =
        if (v is ImageView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { getAllImageViews(v.getChildAt(it)) } else emptyList()

    /**
     * Replaces the thumb background with a filled oval; enterSeekMode and exitSeekMode switch its
     * colour.
     */
    private fun setThumbColor(color: Int) {
        progressThumb.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    /**
     * Starts the preview at the current position, removes OSD focus, forces the HUD visible and
     * cancels auto-hide so the bar stays up while scrubbing. LEFT/RIGHT or touch moves then change
     * only seekPreviewMs.
     */
    private fun enterSeekMode() {
        if (isSeekMode) return
        isSeekMode = true
        seekPreviewMs = player?.currentPosition ?: 0L
        setThumbColor(0xFFE50914.toInt())
        setupOsdFocus(-1)
        isHudVisible = true; hud.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideHudRun)
        updateSeekPreview()
    }

    /**
     * Restores OSD focus and the thumb colour. Only with apply = true is the preview clamped and
     * sent to the player, and HUD auto-hide is re-armed either way.
     */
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

    /**
     * Clamps the preview into [0, duration] and shows its time coloured by progress: COLOR_GREEN
     * up to 50 %, COLOR_ORANGE up to 75 %, COLOR_RED above. Geometry is posted so it uses the
     * laid-out width, e.g. 30 s of 120 s on a 1000 px bar gives 250 px.
     */
    private fun updateSeekPreview() {
        val p = player ?: return; val dur = p.duration.takeIf { it > 0 } ?: return
        seekPreviewMs = seekPreviewMs.coerceIn(0, dur)
        val pct = (seekPreviewMs.toFloat() / dur * 100).toInt()
        timeCurrent.text = formatMs(seekPreviewMs)
        timeCurrent.setTextColor(when {
            pct > 75 -> COLOR_RED
            pct > 50 -> COLOR_ORANGE
            else     -> COLOR_GREEN
        })
        progressContainer.post {
            val w = progressContainer.width; if (w <= 0) return@post
            val px = (seekPreviewMs.toFloat() / dur * w).toInt()
            setViewWidth(progressBar, px)
            val lp = progressThumb.layoutParams as FrameLayout.LayoutParams
            // The thumb's start margin is the fill width minus 7 dp, never negative, so at 0 % it
            // sits at the very start.
            lp.marginStart = (px - (7 * resources.displayMetrics.density).toInt()).coerceAtLeast(0)
            progressThumb.layoutParams = lp
        }
    }

    /**
     * Called every PROGRESS_INTERVAL by progressRun, and returns early while the duration is
     * unknown. In seek mode the current-time label and bar belong to updateSeekPreview, so only
     * the total, remaining time and buffer gauge are refreshed here.
     */
    private fun updateProgress() {
        val p = player ?: return; val dur = p.duration.takeIf { it > 0 } ?: return
        val buf = p.bufferedPosition
        // During seeking, the remaining time and its colour follow the preview instead of the
        // playback position.
        val pos = if (isSeekMode) seekPreviewMs else p.currentPosition
        val pct = (pos.toFloat() / dur * 100).toInt()
        if (!isSeekMode) {
            timeCurrent.text = formatMs(pos)
            timeCurrent.setTextColor(when {
                pct > 75 -> COLOR_RED
                pct > 50 -> COLOR_ORANGE
                else     -> COLOR_GREEN
            })
        }
        timeTotal.text = formatMs(dur)
        val rem = dur - pos
        remainingView.text = formatMs(rem)
        remainingView.setTextColor(when {
            pct > 75 -> COLOR_RED
            pct > 50 -> COLOR_ORANGE
            else     -> COLOR_GREEN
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
        // Buffer gauge: 10 s of buffered media counts as 100 %, so 4 000 ms gives 40 % and 25 000
        // ms is capped at 100 %, while any non-zero amount shows at least 1 %. With nothing
        // buffered, a rough value comes from the player state: buffering 5, loading 35, playing
        // 80, otherwise 0, shown as a dash.
        val bufPct = when {
            bufMs > 0L -> (bufMs * 100L / 10_000L).toInt().coerceIn(1, 100)
            p.playbackState == Player.STATE_BUFFERING -> 5
            p.isLoading -> 35
            p.isPlaying -> 80
            else -> 0
        }
        // The hue grows 1.2° per percent, so 0–100 % spans hue 0–120°; for example, 40 % gives
        // 48°.
        val bufColor = if (bufPct > 0) Color.HSVToColor(floatArrayOf(bufPct * 1.2f, 0.85f, 0.9f))
                       else Color.parseColor("#444444")
        metricBufferBar.progress = bufPct
        metricBufferBar.progressDrawable.setColorFilter(bufColor, PorterDuff.Mode.SRC_IN)
        metricBuffer.text = if (bufPct > 0) "$bufPct%" else "—"
        metricBuffer.setTextColor(bufColor)
    }

    /**
     * Negative widths are clamped to 0, and reassigning the layout params triggers a new layout
     * pass.
     */
    private fun setViewWidth(view: View, px: Int) {
        val lp = view.layoutParams; lp.width = px.coerceAtLeast(0); view.layoutParams = lp
    }

    // ── Categorie / codecs ────────────────────────────────────────────────

    private fun mimeToCodecName(mime: String?): String? {
        // Known Media3 MIME constants map to short names. Anything else falls back to its
        // upper-cased subtype, e.g. "audio/flac" gives "FLAC"; null, blank, or a MIME ending in
        // "/" gives null.
        if (mime.isNullOrBlank()) return null
        return when (mime) {
            MimeTypes.VIDEO_H264  -> "H.264"
            MimeTypes.VIDEO_H265  -> "H.265"
            MimeTypes.VIDEO_AV1   -> "AV1"
            MimeTypes.VIDEO_VP9   -> "VP9"
            MimeTypes.VIDEO_VP8   -> "VP8"
            MimeTypes.VIDEO_MPEG2 -> "MPEG2"
            MimeTypes.VIDEO_MP4V  -> "MPEG4"
            MimeTypes.AUDIO_AAC   -> "AAC"
            MimeTypes.AUDIO_AC3   -> "AC3"
            MimeTypes.AUDIO_E_AC3 -> "E-AC3"
            MimeTypes.AUDIO_MPEG  -> "MP3"
            MimeTypes.AUDIO_MPEG_L2 -> "MP2"
            MimeTypes.AUDIO_OPUS  -> "Opus"
            MimeTypes.AUDIO_VORBIS -> "Vorbis"
            MimeTypes.AUDIO_RAW   -> "PCM"
            else -> mime.substringAfterLast("/").uppercase().ifBlank { null }
        }
    }

    /**
     * Scans every track group, skipping tracks that are neither selected nor supported. The first
     * eligible track of each kind sets its codec and a selected one overrides it, so the result is
     * the last selected track, or the first supported one when none is selected. Width and height
     * change only when the format reports values above zero.
     */
    private fun updateCodecUi(tracks: Tracks) {
        var videoCodec: String? = null; var audioCodec: String? = null
        var width  = 0; var height = 0; var hasCodec = false

        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i) && !group.isTrackSupported(i)) continue
                val fmt = group.getTrackFormat(i); val mime = fmt.sampleMimeType ?: continue
                when {
                    mime.startsWith("video/") -> {
                        if (videoCodec == null || group.isTrackSelected(i)) {
                            videoCodec = mimeToCodecName(mime)
                            if (fmt.width > 0) width = fmt.width
                            if (fmt.height > 0) height = fmt.height
                        }
                    }
                    mime.startsWith("audio/") -> {
                        if (audioCodec == null || group.isTrackSelected(i))
                            audioCodec = mimeToCodecName(mime)
                    }
                }
            }
        }

        hasCodec = videoCodec != null || audioCodec != null

        // Codec vidéo chip
        if (videoCodec != null) { chipVideoCodec.text = videoCodec; chipVideoCodec.visibility = View.VISIBLE }
        else chipVideoCodec.visibility = View.GONE

        // The resolution comes from the chosen video track's format, e.g. 1920×1080; if either
        // dimension is unknown the chip hides.
        if (width > 0 && height > 0) {
            chipResolution.text = "${width}×${height}"
            chipResolution.visibility = View.VISIBLE
        } else {
            chipResolution.visibility = View.GONE
        }

        // Pas d'audio codec affiché
        codecDivider.visibility   = View.GONE
        // The audio chip and its divider are always hidden, and the category divider appears only
        // when both the category chip and at least one codec are present.
        chipAudioCodec.visibility = View.GONE

        // Catégorie
        catDivider.visibility = if (chipCategory.visibility == View.VISIBLE && hasCodec) View.VISIBLE else View.GONE
    }

    // ── HUD helpers ───────────────────────────────────────────────────────
    private fun formatMs(ms: Long): String {
        // 3 725 000 ms gives "1:02:05"; under an hour the hour field is dropped, so 65 000 ms
        // gives "1:05".
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    private fun toggleHud() { if (isHudVisible) hideHud() else showHud() }

    /**
     * Always restarts the auto-hide timer, so each interaction keeps the HUD up for another
     * HIDE_DELAY.
     */
    private fun showHud() {
        isHudVisible = true; hud.visibility = View.VISIBLE; scheduleHideHud()
    }

    /**
     * Refused while the playlist or seek mode is open, so an auto-hide that fires then leaves the
     * HUD visible until the next schedule.
     */
    private fun hideHud() {
        if (isPlaylistVisible || isSeekMode) return
        isHudVisible = false; hud.visibility = View.GONE
        uiHandler.removeCallbacks(hideHudRun)
    }

    private fun scheduleHideHud() {
        uiHandler.removeCallbacks(hideHudRun)
        uiHandler.postDelayed(hideHudRun, HIDE_DELAY)
    }

    /**
     * The spinner is restarted every time because hideLoading clears its animation; any previous
     * error is hidden.
     */
    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        startSpinAnimation(loadingView)
        errorView.visibility   = View.GONE
    }

    private fun hideLoading() {
        loadingView.clearAnimation()
        loadingView.visibility = View.GONE
    }

    /**
     * The HUD view is made visible so the back button stays reachable next to the error text.
     */
    private fun showError(msg: String) {
        hideLoading()
        errorText.text = msg
        errorView.visibility = View.VISIBLE
        hud.visibility = View.VISIBLE   // force HUD pour voir le message
    }


    // ── Result retour MainActivity ────────────────────────────────────────
    private fun finishWithResult() {
        // Saves both progress kinds before finishing; the result carries the current position and
        // index so the caller can resume.
        saveProgress(); saveClipProgress()
        val result = Intent().apply {
            putExtra("positionMs", player?.currentPosition ?: 0L)
            putExtra("currentIndex", currentIndex)
        }
        setResult(Activity.RESULT_OK, result); finish()
    }

    // ── KEY HANDLING ──────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up events always go to default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // Outside the playlist every repeat goes to default dispatch, so holding LEFT/RIGHT
        // neither scrubs nor cycles the OSD.
        val isRepeat = event.repeatCount > 0

        // ── Hors playlist, les repeats passent au système ─────────────────
        if (isRepeat && !isPlaylistVisible) return super.dispatchKeyEvent(event)

        // ── MODE PLAYLIST ─────────────────────────────────────────────────
        if (isPlaylistVisible) {
            // Playlist mode consumes BACK, OK and up/down; other keys fall through to the
            // normal-mode switch below.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> { hidePlaylist(); return true }

                // OK on the X only closes the panel; OK on a row closes it and, when that row is
                // not the playing entry, returns the choice to the caller.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (playlistXFocused) {
                        hidePlaylist()
                    } else {
                        hidePlaylist()
                        val idx = playlistFocusIndex
                        if (idx != currentIndex) navigateVideo(idx)
                    }
                    return true
                }

                // Held up/down keys act on every second repeat (repeatCount 2, 4, …), which halves
                // the scroll speed. From the first row, up moves focus to the X button.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Ignore un repeat sur deux
                    if (isRepeat && event.repeatCount % 2 != 0) return true
                    if (playlistXFocused) return true
                    if (playlistFocusIndex > 0) {
                        playlistFocusIndex--
                        updatePlaylistFocusView()
                        updatePlaylistCounter()
                        playlistList.setSelection(playlistFocusIndex)
                    } else {
                        setPlaylistXFocus(true)
                        updatePlaylistFocusView()
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Ignore un repeat sur deux
                    if (isRepeat && event.repeatCount % 2 != 0) return true
                    // From the X, down returns to the first row; at the last row, down does
                    // nothing.
                    if (playlistXFocused) {
                        setPlaylistXFocus(false)
                        playlistFocusIndex = 0
                        updatePlaylistFocusView(); updatePlaylistCounter()
                        playlistList.setSelection(0)
                    } else if (playlistFocusIndex < playlist.size - 1) {
                        playlistFocusIndex++
                        updatePlaylistFocusView(); updatePlaylistCounter()
                        playlistList.setSelection(playlistFocusIndex)
                    }
                    return true
                }
            }
        }

        // ── MODE NORMAL ───────────────────────────────────────────────────
        when (event.keyCode) {

            // OK / Center
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // OK first commits a pending seek, otherwise just reveals a hidden HUD, and only
                // then triggers the focused OSD button.
                if (isSeekMode) { exitSeekMode(true); return true }
                if (!isHudVisible) { showHud(); return true }
                when (osdFocus) {
                    0 -> togglePlayPause()
                    1 -> showQualityPicker()
                    2 -> if (isPlaylistVisible) hidePlaylist() else showPlaylist()
                    3 -> toggleFavori()
                    4 -> showShareDialog()
                }
                return true
            }

            // Touches dédiées playlist
            KeyEvent.KEYCODE_MENU      -> { showPlaylist(); return true }

            // Touches média
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE   -> { togglePlayPause(); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND       -> { seek(-SEEK_DELTA_MS); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seek(SEEK_DELTA_MS); return true }

            // HAUT — entre en mode seek
            KeyEvent.KEYCODE_DPAD_UP -> {
                // UP reveals a hidden HUD, otherwise enters seek mode; LEFT/RIGHT then step the
                // preview by 10 s, and OK or DOWN commits or cancels it.
                if (!isHudVisible) { showHud(); return true }
                if (!isSeekMode) enterSeekMode()
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // BAS → on sort du mode seek
                if (isSeekMode) exitSeekMode(false)
                return true
            }

            // Outside seek mode, LEFT/RIGHT move the OSD focus, or only reveal the HUD if it was
            // hidden.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (isSeekMode) {
                    seekPreviewMs -= SEEK_DELTA_MS
                    updateSeekPreview()
                    return true
                }
                if (!isHudVisible) { showHud(); return true }
                osdNextFocus(-1); scheduleHideHud()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isSeekMode) {
                    seekPreviewMs += SEEK_DELTA_MS
                    updateSeekPreview()
                    return true
                }
                if (!isHudVisible) { showHud(); return true }
                osdNextFocus(1); scheduleHideHud()
                return true
            }

            // BACK
            KeyEvent.KEYCODE_BACK -> {
                // BACK unwinds one layer per press: cancel seeking, then close the playlist, then
                // finish with a result.
                if (isSeekMode) { exitSeekMode(false); return true }
                if (isPlaylistVisible) { hidePlaylist(); return true }
                finishWithResult(); return true
            }
        }

        // Any other key reveals a hidden HUD and is consumed; once the HUD is visible, unhandled
        // keys go to default dispatch.
        if (!isHudVisible) { showHud(); return true }
        return super.dispatchKeyEvent(event)
    }

    // ── System UI ────────────────────────────────────────────────────────
    private fun applyImmersive() {
        // Sticky immersive fullscreen: the status and navigation bars are hidden and the layout
        // extends under them.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    // ── Cache fichier ─────────────────────────────────────────────────────
    private fun fnv1a64(key: String): String {
        // Turns a cache key into a 16-hex-digit file name. For each UTF-16 char the hash is XORed
        // with the char code, multiplied by the prime and masked to 64 bits. BigInteger keeps the
        // value unsigned, and padStart keeps leading zeros so every name has 16 characters.
        val mask = BigInteger("ffffffffffffffff", 16)
        val prime = BigInteger("100000001b3", 16)
        var hash = BigInteger("cbf29ce484222325", 16)
        key.forEach { hash = hash xor BigInteger.valueOf(it.code.toLong()); hash = hash * prime and mask }
        return hash.toString(16).padStart(16, '0')
    }

    /**
     * Every cache key maps to filesDir/api_cache/<hash>.json, so code using the same key string
     * always reaches the same file.
     */
    private fun fileCachePath(key: String): File {
        val h = fnv1a64(key)
        return File(File(filesDir, "api_cache"), "$h.json")
    }

    @Throws(IOException::class)
    private fun writeCacheFile(key: String, json: String) {
        // Writes a sibling .tmp file and renames it over the target, so the file is replaced in
        // one rename instead of being rewritten in place. The key is then recorded in the index.
        val file = fileCachePath(key); file.parentFile?.mkdirs()
        val tmp = File(file.parent, file.name + ".tmp"); tmp.writeText(json)
        tmp.renameTo(file); updateFileCacheIndex(key, fnv1a64(key))
    }

    /**
     * Keeps a hash → original key map in _index.json so cache files can be traced back to their
     * keys. The index is read, updated and rewritten through a temp file, and failures are only
     * logged.
     */
    private fun updateFileCacheIndex(key: String, hash: String) {
        try {
            val indexFile = File(File(filesDir, "api_cache"), "_index.json")
            val index = if (indexFile.exists())
                JSONObject(indexFile.readText()).let { obj ->
                    mutableMapOf<String, String>().also { m -> obj.keys().forEach { k -> m[k] = obj.getString(k) } }
                } else mutableMapOf<String, String>()
            index[hash] = key
            val json = JSONObject(); for ((h, k) in index) json.put(h, k)
            val tmp = File(indexFile.parent, "_index.tmp"); tmp.writeText(json.toString())
            tmp.renameTo(indexFile)
        } catch (e: Exception) { Log.e(TAG, "updateIndex:${e.message}") }
    }

    // ── API externe ───────────────────────────────────────────────────────
    private fun apiCallAsync(url: String, params: Map<String, String>, onDone: ((Boolean) -> Unit)? = null) {
        // Sends a GET on a new thread without waiting for it: params are URL-encoded into the
        // query string, success means a 2xx status, and any exception counts as failure. onDone
        // runs on that worker thread, so UI work inside it must be posted.
        Thread {
            var ok = false
            try {
                val body = params.entries.joinToString("&") {
                    "${java.net.URLEncoder.encode(it.key,"UTF-8")}=${java.net.URLEncoder.encode(it.value,"UTF-8")}" }
                val conn = URL("$url?$body").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"; conn.connectTimeout = 10_000
                conn.readTimeout = 15_000; conn.connect()
                ok = conn.responseCode in 200..299; conn.disconnect()
            } catch (e: Exception) { Log.e(TAG, "apiCall:${e.message}") }
            onDone?.invoke(ok)
        }.start()
    }

    // ── Helper toast sur UI thread ────────────────────────────────────────
    private fun showToast(msg: String) {
        // Posted so it can also be called from worker threads.
        uiHandler.post { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show() }
    }


    /**
     * Shows the focused row, not the playing one, e.g. "3/12" while browsing.
     */
    private fun updatePlaylistCounter() {
        playlistCount.text = "${playlistFocusIndex + 1}/${playlist.size}"
    }

    /**
     * Only rows on screen exist as children, so the focus index is translated through
     * firstVisiblePosition, and no row is activated while the X is focused. Rows scrolled in later
     * get their state from getView.
     */
    private fun updatePlaylistFocusView() {
        val first = playlistList.firstVisiblePosition
        val target = if (playlistXFocused) -1 else playlistFocusIndex
        for (i in 0 until playlistList.childCount) {
            playlistList.getChildAt(i)?.isActivated = (first + i == target)
        }
    }

    /**
     * Infinite 900 ms rotation around the view's centre; hideLoading clears it.
     */
    private fun startSpinAnimation(view: View) {
        val anim = android.view.animation.RotateAnimation(
            0f, 360f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration    = 900L
            repeatCount = android.view.animation.Animation.INFINITE
            interpolator = android.view.animation.LinearInterpolator()
        }
        view.startAnimation(anim)
    }

    /**
     * One playable quality. A set audioUrl means video-only plus separate audio to merge, null
     * means muxed or HLS, and the label is a height such as "720p" or the HLS text.
     */
    data class YtStream(
        val label: String,
        val videoUrl: String,
        val audioUrl: String?,
        val isHls: Boolean = false
    )

    /**
     * Playlist entry; a durationMs of 0 hides the duration badge in its playlist row.
     */
    data class YtVideo(
        val videoId: String,
        val title: String,
        val author: String,
        val durationMs: Long
    ) {
        /**
         * Derived from the id on each access and used for both the player thumbnail and the
         * playlist rows.
         */
        val thumbUrl get() = "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
    }

    // ── Adapter liste de lecture ──────────────────────────────────────────────

    private inner class PlaylistAdapter : android.widget.BaseAdapter() {
        /**
         * Reads playlist directly, so notifyDataSetChanged after an append or a focus change is
         * enough to refresh it.
         */
        override fun getCount() = playlist.size
        override fun getItem(pos: Int) = playlist[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        /**
         * Rows are built once with a fixed child order and then recycled: 0 accent bar, 1
         * thumbnail frame (image, dim overlay, duration badge), 2 text column (title, author).
         * Every bind finds children by index, so the build and bind parts must change together.
         */
        override fun getView(pos: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
            val isCurrent = pos == currentIndex
            val isHovered = pos == playlistFocusIndex
            val video = playlist[pos]

            val density = resources.displayMetrics.density
            fun dp(x: Float) = (x * density).toInt()

            val root: LinearLayout = if (convertView is LinearLayout) {
                convertView
            } else {
                LinearLayout(this@YoutubePlayerActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(72f))
                    setPadding(0, dp(8f), dp(12f), dp(8f))
                    isClickable = true; isFocusable = true
                    setBackgroundResource(R.drawable.bg_yt_playlist_item)

                    addView(android.view.View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(3f),
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                        setBackgroundColor(0)
                    })
                    addView(FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(100f), dp(56f)).apply {
                            marginStart = dp(9f); marginEnd = dp(10f)
                        }
                        addView(ImageView(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setBackgroundColor(android.graphics.Color.parseColor("#161A22"))
                        })
                        addView(android.view.View(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                            setBackgroundColor(0x73000000)
                            visibility = android.view.View.GONE
                        })
                        addView(TextView(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM or Gravity.END).apply {
                                bottomMargin = dp(2f); rightMargin = dp(3f)
                            }
                            textSize = 10f; setTextColor(android.graphics.Color.WHITE)
                            setTypeface(typeface, android.graphics.Typeface.BOLD)
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE; cornerRadius = 4 * density
                                setColor(0xD9000000.toInt())
                            }
                            setPadding(dp(3f), 1, dp(3f), 1)
                        })
                    })
                    val infoCol = LinearLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(0,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    infoCol.addView(TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                        textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                        maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                        setTextColor(android.graphics.Color.WHITE)
                    })
                    infoCol.addView(TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(2f) }
                        textSize = 11f
                        setTextColor(android.graphics.Color.parseColor("#7A8094"))
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    })
                    addView(infoCol)
                }
            }

            // Activated marks keyboard focus. The click listener is set again on each bind so a
            // recycled row opens its current position.
            root.isActivated = isHovered
            root.setOnClickListener {
                hidePlaylist()
                if (pos != currentIndex) navigateVideo(pos)
            }

            // The playing entry gets the accent bar, a dimmed thumbnail and an accent-coloured
            // title.
            val accentView = root.getChildAt(0)
            accentView?.setBackgroundColor(if (isCurrent) 0xFFE50914.toInt() else 0)

            val thumbFrame = root.getChildAt(1) as? FrameLayout
            val infoCol   = root.getChildAt(2) as? LinearLayout

            (thumbFrame?.getChildAt(0) as? ImageView)?.let { iv ->
                Glide.with(this@YoutubePlayerActivity)
                    .load(video.thumbUrl)
                    .placeholder(ColorDrawable(android.graphics.Color.parseColor("#161A22")))
                    .into(iv)
                thumbFrame.getChildAt(1)?.visibility = if (isCurrent)
                    android.view.View.VISIBLE else android.view.View.GONE
                val badge = thumbFrame.getChildAt(2) as? TextView
                // Duration badge example: 245 000 ms gives "4:05".
                if (video.durationMs > 0) { badge?.text = formatMs(video.durationMs); badge?.visibility = android.view.View.VISIBLE }
                else badge?.visibility = android.view.View.GONE
            }

            (infoCol?.getChildAt(0) as? TextView)?.let { tv ->
                tv.text = video.title.ifBlank { "Vidéo ${pos + 1}" }
                tv.setTextColor(if (isCurrent) 0xFFE50914.toInt() else android.graphics.Color.WHITE)
            }
            (infoCol?.getChildAt(1) as? TextView)?.let { tv ->
                tv.text = video.author
                tv.visibility = if (video.author.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
            }
            return root
        }
    }

    /**
     * Holds the Intent and result keys and the timing constants, plus process-wide NewPipe state
     * and the playlist paging flags.
     */
    companion object {
        /**
         * These values match the literal keys read in parseExtras.
         */
        const val EXTRA_TITLE = "yt_title"
        const val EXTRA_STREAMS = "yt_streams"
        const val EXTRA_START_MS = "yt_start_ms"
        const val EXTRA_DEFAULT_QUALITY = "yt_quality"
        const val EXTRA_PLAYLIST = "yt_playlist"
        const val EXTRA_INDEX = "yt_index"          // index dans la playlist
        const val EXTRA_SERVER_URL = "yt_server_url"
        const val EXTRA_CODE = "yt_code"
        const val EXTRA_MAC = "yt_mac"
        const val EXTRA_SERIAL = "yt_serial"
        const val EXTRA_MODEL = "yt_model"
        const val EXTRA_TOKEN = "yt_token"
        const val EXTRA_CATEGORY = "yt_category"
        const val EXTRA_NIV2 = "yt_niv2"
        const val EXTRA_NIV3 = "yt_niv3"
        const val EXTRA_MOVIE_ID = "yt_movie_id"
        const val EXTRA_MOVIE_POSTER = "yt_movie_poster"
        const val EXTRA_MOVIE_RATING = "yt_movie_rating"
        const val EXTRA_MOVIE_PLOT = "yt_movie_plot"
        const val EXTRA_MOVIE_RAW = "yt_movie_raw"
        const val EXTRA_HAS_VOD = "yt_has_vod"

        // Résultat renvoyé à l'appelant
        const val RESULT_POSITION_MS = "positionMs"
        /**
         * Same strings as written by navigateVideo and finishWithResult; the requestVideoId and
         * requestIndex entries are present only when another entry was requested.
         */
        const val RESULT_REQUEST_VIDEO_ID = "requestVideoId"
        const val RESULT_REQUEST_INDEX = "requestIndex"
        const val RESULT_CURRENT_INDEX = "currentIndex"

        private const val TAG = "YtPlayer"
        /**
         * HIDE_DELAY is the HUD auto-hide delay. PROGRESS_SAVE_MS, PROGRESS_INTERVAL,
         * SEEK_OVERLAY_MS and SEEK_DELTA_MS drive the save timer, the progress loop, the seek
         * overlay and the 10 s seek step.
         */
        private const val HIDE_DELAY = 4000L
        private const val HUD_TIMEOUT_MS = 4000L
        private const val PROGRESS_SAVE_MS = 5_000L
        private const val PROGRESS_INTERVAL = 500L
        private const val SEEK_OVERLAY_MS = 900L
        private const val SEEK_DELTA_MS = 10_000L
        private const val COLOR_GREEN = -0xb350b0
        private const val COLOR_ORANGE = -0x6800
        private const val COLOR_RED = -0x1af6ec

        @Volatile private var newPipeInitialized = false
        private const val YT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.18 Safari/537.36"

        // ── NewPipe init ──────────────────────────────────────────────────────────

        @Synchronized
        fun ensureNewPipeInit() {
            if (!newPipeInitialized) {
                NewPipe.init(YtDownloaderImpl.instance)
                newPipeInitialized = true
            }
        }

        /**
         * These three flags sit in the companion, so they survive the activity and are seen by the
         * next instance. They are volatile because more than one thread reads and writes them.
         */
        @Volatile var pendingNewItemsJson: String? = null   // resultat API recu
        /**
         * needsMoreItems is raised by the playlist scroll listener; consumePendingItems takes
         * pendingNewItemsJson and clears isFetchingMore.
         */
        @Volatile var needsMoreItems: Boolean = false
        @Volatile var isFetchingMore: Boolean = false        // flag "appel en cours"
    }
}
