package com.obnovan.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.SubtitleView
import org.json.JSONArray
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Media3 marks ExoPlayer, DefaultTrackSelector and SubtitleView as unstable API, so the whole
 * class opts in here.
 */
@UnstableApi
class VodPlayerActivity : Activity() {

    // ── Player ────────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var bandwidthMeter: DefaultBandwidthMeter? = null

    // ── Player engine ────────────────────────────────────────────────────────
    enum class PlayerEngine { EXOPLAYER, VLC }
    private var vlcPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    /**
     * ExoPlayer is the default engine. Listener callbacks check this value so that ExoPlayer
     * events do not overwrite state while VLC is in use.
     */
    var selectedEngine = PlayerEngine.EXOPLAYER
    /**
     * This is a buffer length in milliseconds, so 5000 is 5 s.
     */
    var selectedBufferMs = 5000
    var selectedExtSubKey: String? = null

    // ── Settings panel ─────────────────────────────────────────────────────────
    private enum class SettingsScreenVod { MAIN, ENGINE, BUFFER, TRACK, RESOLUTION, SUBTITLE }
    private var settingsScreenVod = SettingsScreenVod.MAIN
    internal var settingsFocusedIndex = 0

    // ── State ──────────────────────────────────────────────────────────────────
    private var startMs          = 0L
    private var streamUrl        = ""
    private var vodTitle         = ""
    private var seriesName       = ""
    private var seekEpLabel      = ""
    private var movieId          = ""
    private var seriesId         = ""
    private var posterUrl        = ""
    private var progressKey      = ""
    private var serverUrl        = ""
    private var code             = ""
    private var mac              = ""
    private var serial           = ""
    private var model            = ""
    private var token            = ""
    private var niv2             = ""
    private var niv3             = ""
    private var categoryName     = ""
    private var genre            = ""
    private var hasVodFeatures   = false
    private var profileId        = ""
    private var apiBaseUrl       = ""
    private var osApiKey         = ""
    private var subtitleToken    = ""
    private var isSeries         = false
    private var isPlaying        = true
    private var seekPositionMs   = 0L

    // ── Episodes ───────────────────────────────────────────────────────────────
    internal val episodes = mutableListOf<VodEpisode>()
    internal var currentEpisodeIdx = 0
    /**
     * Seasons are numbered from 1, which matches the default season that parseEpisodes gives to
     * entries without one.
     */
    private var currentSeasonTab = 1

    // ── Tracks ─────────────────────────────────────────────────────────────────
    internal val audioTracks = mutableListOf<TrackEntry>()
    private val subsTracks   = mutableListOf<TrackEntry>()
    private val videoTracks  = mutableListOf<TrackEntry>()
    /**
     * An index of -1 in these three fields means no track of that kind is selected.
     */
    internal var selectedAudioIdx = -1
    internal var selectedSubsIdx  = -1
    internal var selectedVideoIdx = -1

    // ── Subtitles ──────────────────────────────────────────────────────────────
    internal val extSubTracks = mutableListOf<ExtSubEntry>()
    private val osSubResults  = mutableListOf<OsSubEntry>()
    internal val subRows      = mutableListOf<SubRow>()
    private var subFetchLoading = false
    private var subFetchDone    = false

    // ── Live metrics ───────────────────────────────────────────────────────────
    @Volatile
    private var vlcTrackBitrate = -1L

    private var isFavori = false

    // ── Handlers ───────────────────────────────────────────────────────────────

    private val mainHandler  = Handler(Looper.getMainLooper())
    private var stallRunnable: Runnable?     = null
    private var reconnectRunnable: Runnable? = null

    // ── Reconnect ──────────────────────────────────────────────────────────────
    private var reconnectAttempts = 0
    /**
     * This caps how many times scheduleReconnect retries after player errors.
     */
    private val maxReconnectAttempts = 5

    // ── Companion ─────────────────────────────────────────────────────────────
    companion object {
        const val EXTRA_URL                = "vod_url"
        const val EXTRA_TITLE              = "vod_title"
        const val EXTRA_MOVIE_ID           = "vod_movie_id"
        const val EXTRA_SERIES_ID          = "seriesId"
        const val EXTRA_POSTER             = "vod_poster"
        const val EXTRA_START_MS           = "vod_start_ms"
        const val EXTRA_IS_SERIES          = "vod_is_series"
        const val EXTRA_PROGRESS_KEY       = "vod_progress_key"
        const val EXTRA_EPISODES_JSON      = "vod_episodes_json"
        const val EXTRA_EPISODE_IDX        = "vod_episode_idx"
        const val EXTRA_SERVER_URL         = "vod_server_url"
        const val EXTRA_CODE               = "vod_code"
        const val EXTRA_MAC                = "vod_mac"
        const val EXTRA_SERIAL             = "vod_serial"
        const val EXTRA_MODEL              = "vod_model"
        const val EXTRA_TOKEN              = "vod_token"
        const val EXTRA_NIV2               = "vod_niv2"
        const val EXTRA_NIV3               = "vod_niv3"
        const val EXTRA_CATEGORY           = "vod_category"
        const val EXTRA_GENRE              = "vod_genre"
        const val EXTRA_HAS_VOD            = "vod_has_features"
        const val EXTRA_PROFILE_ID         = "vod_profile_id"
        const val EXTRA_API_BASE_URL       = "vod_api_base_url"
        const val EXTRA_OS_API_KEY         = "vod_os_api_key"
        const val EXTRA_SUBTITLE_TOKEN    = "vod_subtitle_token"

        /**
         * Each seek step moves the position by 10 s.
         */
        private const val SEEK_STEP_MS        = 10_000L
        private const val PING_INTERVAL       = 30_000L
        /**
         * The HUD auto-hides after 4 s of inactivity.
         */
        private const val HUD_TIMEOUT_MS      = 4000L
    }

    // ── VLC buffering ─────────────────────────────────────────────────────────
    private var vlcIsBuffering    = false
    private var vlcBufferingPercent = 0
    private var vlcPendingSeekMs  = 0L

    // ── View references ────────────────────────────────────────────────────────
    // Root
    private lateinit var surface: SurfaceView
    private lateinit var subtitleView: SubtitleView
    private lateinit var loading: View
    private lateinit var thumb: ImageView
    private lateinit var progressContainer: FrameLayout
    private lateinit var progressBar: View
    private lateinit var progressBuffer: View
    private lateinit var progressThumb: View
    private lateinit var seekOverlay: View
    private lateinit var seekLabel: TextView
    private lateinit var seekText: TextView
    private lateinit var errorContainer: View
    private lateinit var retryBtn: View
    private lateinit var errorText: TextView
    private lateinit var reconnectOverlay: LinearLayout
    private lateinit var reconnectText: TextView
    private lateinit var backBtn: View

    // Title panel
    private lateinit var titleTop: TextView
    private lateinit var categoryTop: TextView
    private lateinit var videoTitle: TextView

    // Chips
    private lateinit var chipCategory: TextView
    private lateinit var chipResolution: TextView
    private lateinit var chipVideoCodec: TextView
    private lateinit var chipCodecDivider: View
    private lateinit var chipAudioCodec: TextView

    // Time
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView
    private lateinit var remainingView: TextView

    // Metrics panel
    private lateinit var metricPing: TextView
    private lateinit var metricBitrate: TextView
    private lateinit var metricBuffer: TextView
    private lateinit var metricBufferBar: ProgressBar

    // Badges
    private lateinit var badgeHD: TextView
    private lateinit var badgeFHD: TextView
    private lateinit var badge2K: TextView
    private lateinit var badge4K: TextView
    private lateinit var badge8K: TextView
    private lateinit var badgeSD: TextView
    private lateinit var badgeSdPlus: TextView
    private lateinit var badgeHDR: TextView

    // Action buttons
    private lateinit var actionPlay: FrameLayout
    private lateinit var iconPlay: ImageView
    private lateinit var labelPlay: TextView
    private var actionEpisodes: FrameLayout? = null
    private lateinit var actionFavoris: FrameLayout
    private lateinit var iconFavoris: ImageView
    private lateinit var labelFavoris: TextView
    private var actionReglage: FrameLayout? = null
    private lateinit var hudContainer: FrameLayout

    // Episodes panel
    private lateinit var panelEpisodes: FrameLayout
    private lateinit var episodesList: ListView
    private lateinit var episodesSeasonSep: View
    private lateinit var episodesTabsRow: LinearLayout
    private lateinit var episodesTabsScroll: ScrollView

    // Settings panel
    private lateinit var panelSettings: FrameLayout
    private lateinit var settingsBackBtn: FrameLayout
    private lateinit var settingsList: ListView
    private lateinit var settingsTitle: TextView
    private lateinit var settingsSubtitle: TextView

    // HUD focus tracking
    private val actionBtnViews = mutableListOf<FrameLayout>()
    private val actionTopViews = mutableListOf<View>()
    private var hudBtnFocus = 1

    // ── Runnables ─────────────────────────────────────────────────────────────
    // Hides the HUD unless a side panel is open
    private val hudHideRunnable = Runnable {
        if (activePanel() == null) {
            hudContainer.visibility = View.GONE
        }
    }

    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            // The runnable reschedules itself every 500 ms until it is removed from mainHandler.
            // Without that removal it keeps the activity referenced.
            mainHandler.postDelayed(this, 500L)
        }
    }

    private val metricsRunnable = object : Runnable {
        override fun run() {
            updateMetrics()
            // The metrics refresh every 2 s.
            mainHandler.postDelayed(this, 2000L)
        }
    }

    private val pingRunnable = object : Runnable {
        override fun run() {
            measurePing()
            // The runnable pings again every 30 s.
            mainHandler.postDelayed(this, 30_000L)
        }
    }

    private val seekHideRunnable = Runnable {
        seekOverlay.visibility = View.GONE
    }

    // ── ExoPlayer listener ────────────────────────────────────────────────────
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    showLoading()
                    // If buffering lasts 20 s without reaching READY, the watchdog fires. READY,
                    // ENDED and errors are the paths that settle it.
                    startStallWatchdog(20_000L)
                }
                Player.STATE_READY -> {
                    hideLoading()
                    errorContainer.visibility = View.GONE
                    // Reaching READY also clears any error panel left over from an earlier failure
                    // or reconnect.
                    onPlaybackResumed()
                }
                Player.STATE_ENDED -> {
                    // Pending watchdog and reconnect callbacks are cancelled first so neither
                    // fires after playback has finished or the next episode has started.
                    cancelStallWatchdog()
                    cancelReconnect()
                    // Progress is saved before playEpisode changes currentEpisodeIdx, so it is
                    // stored against the episode that just ended.
                    saveProgress()
                    // Auto-advance to the next episode of a series, otherwise leave
                    val next = currentEpisodeIdx + 1
                    // Auto-advance happens only for series with a following entry. After the last
                    // episode, or for a movie, the activity returns its result and closes.
                    if (isSeries && next < episodes.size) {
                        playEpisode(next)
                        return
                    }
                    sendResultAndFinish()
                }
            }
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            // ExoPlayer callbacks are ignored while VLC drives playback, so VLC's play state is
            // not clobbered.
            if (selectedEngine == PlayerEngine.EXOPLAYER) {
                isPlaying = playing
                runOnUiThread { updatePlayButton() }
            }
        }

        override fun onCues(cueGroup: CueGroup) {
            runOnUiThread { subtitleView.setCues(cueGroup.cues) }
        }

        override fun onTracksChanged(tracks: Tracks) {
            loadAudioTracks(tracks)
            loadSubsTracks(tracks)
            loadVideoTracks(tracks)
            // Select the embedded subtitle track matching the chosen external subtitle language
            if (selectedExtSubKey != null && subsTracks.isNotEmpty()) {
                val entry = extSubTracks.firstOrNull { it.key == selectedExtSubKey }
                // This picks the first embedded track whose label contains the external entry's
                // language. If the key has no entry or no label matches, it falls back to track 0.
                // For example, with lang "fr", a label of "French" does not match but "fr-FR"
                // does.
                val idx = entry?.let { e ->
                    subsTracks.indexOfFirst { it.label.contains(e.lang, ignoreCase = true) }
                        .takeIf { it >= 0 }
                } ?: 0
                // The key is cleared before the selection is applied. This makes the
                // auto-selection run once and not repeat on every later track change.
                selectedExtSubKey = null
                runOnUiThread {
                    applySubsTrack(idx)
                    // The subtitle list is rebuilt only while it is on screen, so the new
                    // selection shows at once.
                    if (settingsScreenVod == SettingsScreenVod.SUBTITLE) {
                        settingsList.adapter = buildVodSubtitleAdapter()
                    }
                }
            }
            runOnUiThread {
                updateCodecChips(tracks)
                updateQualityBadges(tracks)
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val height = videoSize.height
            // A height of 0 means the size is not known yet. It is skipped so the badges are not
            // reset.
            if (height > 0) {
                runOnUiThread { updateQualityBadgesByHeight(height) }
            }
        }

        // Errors lead to a reconnect attempt rather than an immediate error screen. The stall
        // watchdog is cancelled so the two do not both restart playback.
        override fun onPlayerError(error: PlaybackException) {
            cancelStallWatchdog()
            scheduleReconnect()
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This keeps the display awake during playback, since there is no touch input to reset the
        // screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The deprecated flags are used for sticky immersive mode. Swipes reveal the system bars
        // only briefly.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setContentView(R.layout.activity_vod_player)
        // Order matters here. Extras must be read before views and the player use them, views must
        // be bound before the panels and the player listener touch them, and the player is built
        // last, just before the HUD is shown.
        readExtras()
        bindViews()
        setupSeekBar()
        setupOsdButtons()
        setupPanels()
        applyPhoneDimsIfNeeded()
        loadThumbIfNeeded()
        setupPlayer()
        showHud()
    }

    // ── Read extras ────────────────────────────────────────────────────────────

    private fun readExtras() {
        val i = intent
        streamUrl    = i.getStringExtra(EXTRA_URL)          ?: ""
        vodTitle     = i.getStringExtra(EXTRA_TITLE)        ?: ""
        movieId      = i.getStringExtra(EXTRA_MOVIE_ID)     ?: ""
        // A missing or blank series id falls back to the movie id, so seriesId is never blank
        // unless movieId is too.
        seriesId     = i.getStringExtra(EXTRA_SERIES_ID)?.takeIf { it.isNotBlank() } ?: movieId
        posterUrl    = i.getStringExtra(EXTRA_POSTER)       ?: ""
        startMs      = i.getLongExtra(EXTRA_START_MS, 0L)
        isSeries     = i.getBooleanExtra(EXTRA_IS_SERIES, false)
        progressKey  = i.getStringExtra(EXTRA_PROGRESS_KEY) ?: ""
        serverUrl    = i.getStringExtra(EXTRA_SERVER_URL)   ?: ""
        code         = i.getStringExtra(EXTRA_CODE)         ?: ""
        mac          = i.getStringExtra(EXTRA_MAC)          ?: ""
        serial       = i.getStringExtra(EXTRA_SERIAL)       ?: ""
        model        = i.getStringExtra(EXTRA_MODEL)        ?: ""
        token        = i.getStringExtra(EXTRA_TOKEN)        ?: ""
        niv2         = i.getStringExtra(EXTRA_NIV2)         ?: ""
        niv3         = i.getStringExtra(EXTRA_NIV3)         ?: ""
        categoryName = i.getStringExtra(EXTRA_CATEGORY)     ?: ""
        genre        = i.getStringExtra(EXTRA_GENRE)        ?: ""
        hasVodFeatures = i.getBooleanExtra(EXTRA_HAS_VOD, false)
        profileId    = i.getStringExtra(EXTRA_PROFILE_ID)   ?: ""
        apiBaseUrl      = i.getStringExtra(EXTRA_API_BASE_URL)    ?: ""
        osApiKey        = i.getStringExtra(EXTRA_OS_API_KEY)      ?: ""
        subtitleToken   = i.getStringExtra(EXTRA_SUBTITLE_TOKEN) ?: ""
        // This defaults to 0 and is not range-checked here. Lookups use getOrNull.
        currentEpisodeIdx = i.getIntExtra(EXTRA_EPISODE_IDX, 0)

        // The launch title is kept as the series name before any per-episode title replaces
        // vodTitle.
        seriesName   = vodTitle
        if (isSeries) {
            parseEpisodes(i.getStringExtra(EXTRA_EPISODES_JSON) ?: "[]")
            // seekEpLabel stays empty when the index is outside the parsed list.
            episodes.getOrNull(currentEpisodeIdx)?.let { seekEpLabel = buildEpLabel(it) }
        }
    }

    /**
     * Malformed JSON is swallowed, and any episodes parsed before the failure are kept. A missing
     * "season" becomes 1, and a missing "episode" becomes the 1-based position, so the third
     * object without one gets 3.
     */
    private fun parseEpisodes(json: String) {
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                episodes.add(VodEpisode(
                    id      = obj.optString("id"),
                    title   = obj.optString("title"),
                    url     = obj.optString("url"),
                    season  = obj.optInt("season", 1),
                    episode = obj.optInt("episode", i + 1)
                ))
            }
        } catch (_: Exception) {}
    }

    private var isSeekMode = false

}
