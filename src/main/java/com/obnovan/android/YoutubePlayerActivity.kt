package com.obnovan.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import java.util.ArrayList

/**
 * Lecteur natif dédié aux streams YouTube : HUD, contrôles télécommande
 * (lecture/pause, ±10 s), choix de qualité, playlist, favoris et partage.
 */
class YoutubePlayerActivity : Activity() {

    // ── Views ──
    private lateinit var surface: SurfaceView
    private lateinit var loadingView: View
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button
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
     * Valid range is 0..4, one value per OSD button.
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
    private var isPlaylistVisible = false
    private var playlistXFocused = false   // false = liste, true = bouton X
    private var playlistFocusIndex = 0

    private var player: ExoPlayer? = null

    // ── Extras ──
    private var streams: List<YtStream> = emptyList()
    private var startPositionMs: Long = 0
    private val playlist = ArrayList<YtVideo>()
    private var currentIndex = 0
    private var currentTitle = ""
    private var isHudVisible = true
    private var selectedStreamIdx = 0
    private var preferredQuality = ""
    private var splitFallbackDone = false

    // ── Contexte (playlist / favoris / partage / résultat) ──
    private var serverUrl = ""
    private var code = ""
    private var mac = ""
    private var serial = ""
    private var model = ""
    private var token = ""
    private var profileId = "principal"
    private var categoryName = ""
    private var niv2 = ""
    private var niv3 = ""
    private var movieId = ""
    private var isFavori = false
    private var hasVodFeatures = false

    private var moviePoster = ""
    private var movieRating = ""
    private var moviePlot = ""
    private var movieRaw = ""

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread and may touch
     * views.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideHudRun = Runnable { hideHud() }
    private val hideSeekRun = Runnable { seekOverlay.visibility = View.GONE }
    /**
     * Reposts itself every PROGRESS_INTERVAL (500 ms). The loop only stops through
     * removeCallbacksAndMessages in onDestroy.
     */
    private val progressRun = object : Runnable {
        override fun run() {
            updateProgress()
            uiHandler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }
    /**
     * Reposts itself every PROGRESS_SAVE_MS (5 s) and saves both progress values on each pass.
     * Like progressRun, it stops only when onDestroy clears the handler.
     */
    private val saveProgressRun = object : Runnable {
        override fun run() {
            saveProgress()
            saveClipProgress()
            uiHandler.postDelayed(this, PROGRESS_SAVE_MS)
        }
    }

    /**
     * bindViews() must run first because the following steps touch lateinit views, and reading one
     * before assignment throws UninitializedPropertyAccessException. Extras are parsed before
     * playback is built.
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
     * play() is called on every resume, whatever the playback state was before the pause.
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

    /**
     * Callbacks are removed first so no queued runnable runs once the player is gone. The last
     * save runs while the player is still set, before it is released and nulled.
     */
    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        saveProgress()
        saveClipProgress()
        player?.release()
        player = null
        super.onDestroy()
    }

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
        // Returns false, leaving the touch unhandled, while there is no player, the duration is
        // not yet known (ExoPlayer reports an unknown duration as a negative value) or the bar has
        // no width. The ratio is clamped so a drag past either edge maps to 0 or the full
        // duration. Example: width 800 px, x = 200, duration 600 000 ms gives a preview of 150 000
        // ms.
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
                // The preview is recomputed from the final finger position before
                // exitSeekMode(true) applies it. A cancelled gesture passes false and drops the
                // preview instead.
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
        // The error view is hidden before the rebuild, so a new failure can show it again.
        retryBtn.setOnClickListener {
            errorView.visibility = View.GONE
            buildAndPlay()
        }
        // Each click stores the index in osdFocus before calling setupOsdFocus, so remote
        // navigation continues from the button that was touched.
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
        surface.setOnTouchListener { v, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) {
                val now = System.currentTimeMillis()
                if (now - lastTapTime < 350L) {
                    val w = v.width
                    // Left half rewinds and right half skips forward by SEEK_DELTA_MS. The first
                    // tap of the pair has already toggled the HUD, so showHud() makes sure it ends
                    // up visible.
                    seek(if (ev.x < w / 2f) -SEEK_DELTA_MS else SEEK_DELTA_MS)
                    showHud()
                } else if (!isPlaylistVisible) {
                    toggleHud()
                }
                lastTapTime = now
            }
            // Every touch is consumed, so nothing under the surface receives it.
            true
        }
        // Touching the HUD restarts its hide timer instead of hiding it.
        hud.setOnClickListener { scheduleHideHud() }
    }

    companion object {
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
        const val RESULT_REQUEST_VIDEO_ID = "requestVideoId"
        const val RESULT_REQUEST_INDEX = "requestIndex"
        const val RESULT_CURRENT_INDEX = "currentIndex"

        private const val TAG = "YtPlayer"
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

        /**
         * These three flags sit in the companion, so they survive the activity and are seen by the
         * next instance.
         */
        @Volatile private var pendingNewItemsJson: String? = null
        @Volatile private var needsMoreItems: Boolean = false
        @Volatile private var isFetchingMore: Boolean = false
    }
}
