/*
 * Plays a film or a series' episodes full screen from the launching Intent's extras, and on exit
 * returns position, duration, id and favourite state as the activity result. Playback runs on
 * ExoPlayer by default or on libVLC when chosen in settings; engine-aware helpers such as
 * currentPosition, currentDuration, togglePlayPause and loadAndPlayVlc let the HUD, seek bar,
 * pollers and reconnect logic follow whichever engine selectedEngine names. Three self-reposting
 * Runnables on mainHandler refresh the timeline, metrics and ping, while a stall watchdog and a
 * backoff reconnect loop recover from long buffering and errors. Subtitles come from embedded
 * tracks, a server-side cache and OpenSubtitles searches run on plain threads, whose results are
 * applied back on the UI thread. Favourites live as JSON files in an on-device cache directory and
 * are mirrored to the server, and remote keys are routed through dispatchKeyEvent to HUD buttons,
 * panels and seek mode.
 */
package com.obnovan.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.SubtitleView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * VodPlayerActivity — player VOD.
 *
 * VLC as alternate engine.
 *
 * Media3 marks ExoPlayer, DefaultTrackSelector and SubtitleView as unstable API, so the whole
 * class opts in here.
 */
@UnstableApi
class VodPlayerActivity : Activity() {

    // ── Player ────────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    /**
     * Created once in setupPlayer and handed to every ExoPlayer built afterwards, including the
     * one applyVodBuffer rebuilds, so the same selector instance outlives player rebuilds.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Process-wide instance from getSingletonInstance; its bitrateEstimate is the first source for
     * the bitrate metric under ExoPlayer, and it is passed to each rebuilt player.
     */
    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    // ── Player engine ────────────────────────────────────────────────────────
    enum class PlayerEngine { EXOPLAYER, VLC }
    /**
     * Set by loadAndPlayVlc and cleared by releaseVlc; while ExoPlayer is the engine it stays
     * null, so every VLC call goes through a safe call.
     */
    private var vlcPlayer: MediaPlayer? = null
    /**
     * Built anew in every loadAndPlayVlc call because the caching options derived from
     * selectedBufferMs are only given at construction; releaseVlc frees it after the MediaPlayer
     * that depends on it.
     */
    private var libVLC: LibVLC? = null
    /**
     * Every engine-aware helper branches on this value. Listeners of both engines test it as well,
     * so a late callback from the inactive engine cannot change isPlaying or the play button.
     */
    var selectedEngine = PlayerEngine.EXOPLAYER
    /**
     * Buffer length in ms; the settings menu only offers 2000, 5000 and 12000. It sets libVLC
     * caching and the rebuilt ExoPlayer's load control, while the first ExoPlayer from setupPlayer
     * keeps the library's default load control.
     */
    var selectedBufferMs = 5000
    /**
     * Key of the chosen external subtitle, matching ExtSubEntry.key. It is re-attached after
     * player rebuilds and VLC restarts, and onTracksChanged consumes it, resetting it to null once
     * a matching embedded text track has been selected.
     */
    var selectedExtSubKey: String? = null

    // ── Settings panel ─────────────────────────────────────────────────────────
    // Settings display mode: MAIN (root) | ENGINE | BUFFER | TRACK | RESOLUTION | SUBTITLE
    private enum class SettingsScreenVod { MAIN, ENGINE, BUFFER, TRACK, RESOLUTION, SUBTITLE }
    /**
     * Decides how a list click is read in onVodSettingsItemSelected and where onVodSettingsBack
     * leads.
     */
    private var settingsScreenVod = SettingsScreenVod.MAIN
    /**
     * Row index that setSettingsAdapter last asked the list to select.
     */
    internal var settingsFocusedIndex = 0

    // ── State ──────────────────────────────────────────────────────────────────
    private var startMs          = 0L
    /**
     * Stream URL from the Intent. For series it only serves when the current episode entry is
     * missing, but measurePing always probes this URL's host.
     */
    private var streamUrl        = ""
    private var vodTitle         = ""
    private var seriesName       = ""
    /**
     * Series name plus season and episode of the current episode, shown on the seek overlay; stays
     * blank for films, where showSeekOverlay falls back to vodTitle.
     */
    private var seekEpLabel      = ""
    /**
     * Replaced by the episode id on each playEpisode call and returned as movie_id in the activity
     * result.
     */
    private var movieId          = ""
    /**
     * Falls back to movieId when the extra is missing or blank, so favId never gets an empty
     * series id while a movie id exists.
     */
    private var seriesId         = ""
    private var posterUrl        = ""
    /**
     * SharedPreferences key for the resume position; an empty key disables saveProgress.
     * playEpisode rebuilds it per episode only when profileId is set.
     */
    private var progressKey      = ""
    /**
     * Server host without scheme: syncFavoriServer adds the scheme itself, and the value also
     * appears in every favourite, cache and progress key.
     */
    private var serverUrl        = ""
    /**
     * code, mac, serial, model and token are only sent, URL-encoded, in the favourites sync
     * request; code also appears in the local cache keys.
     */
    private var code             = ""
    private var mac              = ""
    private var serial           = ""
    private var model            = ""
    private var token            = ""
    /**
     * niv2 and niv3 are category levels used only by bindViews to build the category chip and the
     * breadcrumb.
     */
    private var niv2             = ""
    private var niv3             = ""
    private var categoryName     = ""
    private var genre            = ""
    /**
     * When true, bindViews shows the favourites button and reads the stored favourite state.
     */
    private var hasVodFeatures   = false
    /**
     * Part of the favourite and progress keys; may be blank, in which case it still appears as an
     * empty segment in the favourite key.
     */
    private var profileId        = ""
    /**
     * Base of the subtitle cache endpoint sous-titre.php; when blank, fetchExternalSubtitles
     * returns before any request and uploadToServerCache skips the upload.
     */
    private var apiBaseUrl       = ""
    /**
     * Sent as the Api-Key header to OpenSubtitles; when blank, searchOpenSubtitles is never
     * called, so only server-cache results are listed.
     */
    private var osApiKey         = ""
    // Token and base URL of the server-side subtitle cache
    private var subtitleToken    = ""
    private var isSeries         = false
    /**
     * Mirror of the active engine's playing state, written from ExoPlayer's onIsPlayingChanged or
     * from VLC events posted to the main thread; updatePlayButton renders it.
     */
    private var isPlaying        = true
    // Whether playback was on when onPause ran; the pause itself sets isPlaying to false.
    private var resumeOnStart    = true
    /**
     * Pending seek target in ms, meaningful only while isSeekMode is true; steps accumulate on it,
     * and updateProgress measures remaining time from it during seek mode.
     */
    private var seekPositionMs   = 0L

    // ── Episodes ───────────────────────────────────────────────────────────────
    internal val episodes = mutableListOf<VodEpisode>()
    /**
     * Index into the full episodes list, never the season-filtered list shown in the panel;
     * lookups use getOrNull, so an out-of-range Intent value falls back to streamUrl.
     */
    internal var currentEpisodeIdx = 0
    /**
     * Season whose episodes the episodes panel lists; changed by the season tabs and reset from
     * the current episode when the panel opens.
     */
    private var currentSeasonTab = 1

    // ── Tracks ─────────────────────────────────────────────────────────────────
    internal val audioTracks = mutableListOf<TrackEntry>()
    /**
     * audioTracks, subsTracks and videoTracks are rebuilt from ExoPlayer's Tracks on every
     * onTracksChanged; VLC never fills them, so under VLC the menus show whatever ExoPlayer last
     * reported.
     */
    private val subsTracks   = mutableListOf<TrackEntry>()
    private val videoTracks  = mutableListOf<TrackEntry>()
    /**
     * -1 means automatic selection; playEpisode resets all three selections to -1.
     */
    internal var selectedAudioIdx = -1
    internal var selectedSubsIdx  = -1
    /**
     * -1 means adaptive selection; the resolution menu puts Auto at row 0, so row n maps to
     * videoTracks[n - 1].
     */
    internal var selectedVideoIdx = -1

    // ── Subtitles ──────────────────────────────────────────────────────────────
    internal val extSubTracks = mutableListOf<ExtSubEntry>()
    /** Résultats OpenSubtitles affichés dans le menu (rechercher en ligne). */
    private val osSubResults  = mutableListOf<OsSubEntry>()
    /** Lignes du menu sous-titres telles qu'affichées (avec index interne). */
    internal val subRows      = mutableListOf<SubRow>()
    /** Vrai pendant la recherche (affiche "Recherche en cours…"). */
    private var subFetchLoading = false
    /** Vrai une fois la recherche effectuée. */
    private var subFetchDone    = false

    // ── Live metrics ───────────────────────────────────────────────────────────
    // Last known video track bitrate; used when VLC's media stats report none.
    @Volatile
    private var vlcTrackBitrate = -1L

    /**
     * Local favourite state read from the file cache at start and flipped by toggleFavori;
     * returned in the result as is_favorite.
     */
    private var isFavori = false

    // ── Handlers ───────────────────────────────────────────────────────────────

    private val mainHandler  = Handler(Looper.getMainLooper())
    /**
     * At most one watchdog is pending, because startStallWatchdog removes the previous one before
     * posting.
     */
    private var stallRunnable: Runnable?     = null
    /**
     * Pending delayed retry from scheduleReconnect; cancelReconnect removes it so at most one
     * retry waits at a time.
     */
    private var reconnectRunnable: Runnable? = null

    // ── Reconnect ──────────────────────────────────────────────────────────────
    private var reconnectAttempts = 0
    /**
     * Once reconnectAttempts reaches this count, scheduleReconnect shows the error overlay instead
     * of retrying.
     */
    private val maxReconnectAttempts = 5

    // ── Companion ─────────────────────────────────────────────────────────────
    companion object {
        /**
         * Keys of the Intent extras read by readExtras; a launcher must use exactly these names.
         */
        const val EXTRA_URL                = "vod_url"
        const val EXTRA_TITLE              = "vod_title"
        const val EXTRA_MOVIE_ID           = "vod_movie_id"
        /**
         * Unlike the other keys this one has no vod_ prefix.
         */
        const val EXTRA_SERIES_ID          = "seriesId"
        const val EXTRA_POSTER             = "vod_poster"
        const val EXTRA_START_MS           = "vod_start_ms"
        const val EXTRA_IS_SERIES          = "vod_is_series"
        const val EXTRA_PROGRESS_KEY       = "vod_progress_key"
        /**
         * JSON array of objects with id, title, url, season and episode, parsed by parseEpisodes.
         */
        const val EXTRA_EPISODES_JSON      = "vod_episodes_json"
        /**
         * Index of the episode to start with, counted in the full episode array.
         */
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
         * Each rewind, fast-forward, or left/right press in seek mode moves the seek target by
         * this step, 10 s.
         */
        private const val SEEK_STEP_MS        = 10_000L
        /**
         * Delay between TCP connect probes made by measurePing.
         */
        private const val PING_INTERVAL       = 30_000L
        /**
         * Idle time before hudHideRunnable hides the HUD; resetHudTimer restarts the countdown.
         */
        private const val HUD_TIMEOUT_MS      = 4000L

        /**
         * OpenSubtitles API address; the system property "obnovan.opensubtitles.url" points it
         * elsewhere (e.g. a local stand-in server).
         */
        private val openSubtitlesUrl: String
            get() = System.getProperty("obnovan.opensubtitles.url", "https://api.opensubtitles.com")

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating: 8 dp at density 2.625 gives
         * 21.0 + 0.5, so 21 px, and 22 dp gives 57.75 + 0.5, so 58 px.
         */
        private fun dpToPx(metrics: android.util.DisplayMetrics, dp: Float): Int {
            return (dp * metrics.density + 0.5f).toInt()
        }
    }

    // ── VLC buffering ─────────────────────────────────────────────────────────
    // true quand libvlc signale un buffering en cours.
    private var vlcIsBuffering    = false
    // % de buffering libvlc (0-100) tant que vlcIsBuffering est true.
    private var vlcBufferingPercent = 0
    /**
     * Start position set in loadAndPlayVlc and applied on the first Playing event, then zeroed so
     * a later Playing event after a pause does not seek again; zero means no seek.
     */
    private var vlcPendingSeekMs  = 0L

    // ── View references ────────────────────────────────────────────────────────
    // Root
    private lateinit var surface: SurfaceView
    private lateinit var subtitleView: SubtitleView
    private lateinit var loading: View
    private lateinit var thumb: ImageView
    private lateinit var progressContainer: FrameLayout
    /**
     * Played part of the custom seek bar; updateProgress and updateSeekPreview set its width
     * directly in pixels.
     */
    private lateinit var progressBar: View
    /**
     * Buffered part of the seek bar; under VLC it is sized from the play position, so it matches
     * progressBar.
     */
    private lateinit var progressBuffer: View
    /**
     * Moved with translationX so its centre sits on the tip of progressBar; its drawable changes
     * while seeking.
     */
    private lateinit var progressThumb: View
    private lateinit var seekOverlay: View
    private lateinit var seekLabel: TextView
    private lateinit var seekText: TextView
    private lateinit var errorContainer: View
    private lateinit var retryBtn: View
    private lateinit var errorText: TextView
    /**
     * Shown while scheduleReconnect waits for a retry, and hidden again when playback resumes or
     * the error overlay replaces it.
     */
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
    private lateinit var actionEpisodes: FrameLayout
    private lateinit var actionFavoris: FrameLayout
    private lateinit var iconFavoris: ImageView
    private lateinit var labelFavoris: TextView
    private lateinit var actionReglage: FrameLayout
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
    /**
     * Focus markers parallel to actionBtnViews; updateHudButtonFocus shows only the marker at
     * hudBtnFocus.
     */
    private val actionTopViews = mutableListOf<View>()
    /**
     * Focused HUD button index, starting on play (1); Enter clicks the button at this index.
     */
    private var hudBtnFocus = 1

    // ── Runnables ─────────────────────────────────────────────────────────────
    // Hides the HUD unless a side panel is open
    private val hudHideRunnable = Runnable {
        if (activePanel() == null) {
            // With a panel open the HUD stays as it is; openPanel has already hidden it and
            // removed this callback.
            hudContainer.visibility = View.GONE
        }
    }

    /**
     * Reposts itself every 500 ms on the main handler until removed; applyVodBuffer removes it
     * before swapping players, and onDestroy clears all callbacks.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            mainHandler.postDelayed(this, 500L)
        }
    }

    /**
     * Refreshes bitrate and buffer metrics every 2 s; applyVodEngine and applyVodBuffer remove and
     * repost it, which restarts its cycle.
     */
    private val metricsRunnable = object : Runnable {
        override fun run() {
            updateMetrics()
            mainHandler.postDelayed(this, 2000L)
        }
    }

    /**
     * Every 30 s starts measurePing, which does the network work on its own thread and posts the
     * result back.
     */
    private val pingRunnable = object : Runnable {
        override fun run() {
            measurePing()
            mainHandler.postDelayed(this, PING_INTERVAL)
        }
    }

    /**
     * Posted 900 ms after each seek step, so the overlay disappears shortly after the last key
     * press.
     */
    private val seekHideRunnable = Runnable {
        seekOverlay.visibility = View.GONE
    }

    // ── ExoPlayer listener ────────────────────────────────────────────────────
    private val playerListener = object : Player.Listener {
        // Buffering shows the spinner and arms a 20 s stall watchdog; Ready cancels it through
        // onPlaybackResumed. If Ready does not arrive within 20 s, the watchdog calls
        // scheduleReconnect.
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    showLoading()
                    startStallWatchdog(20_000L)
                }
                Player.STATE_READY -> {
                    hideLoading()
                    errorContainer.visibility = View.GONE
                    onPlaybackResumed()
                }
                Player.STATE_ENDED -> {
                    cancelStallWatchdog()
                    cancelReconnect()
                    // Saving here stores the final position under the finished item's key before
                    // playEpisode replaces progressKey.
                    saveProgress()
                    // Auto-advance to the next episode of a series, otherwise leave
                    val next = currentEpisodeIdx + 1
                    // The index is global, so after the last episode of one season playback moves
                    // on to the first episode of the next.
                    if (isSeries && next < episodes.size) {
                        playEpisode(next)
                        return
                    }
                    sendResultAndFinish()
                }
            }
        }

        // Ignored while VLC is active, so callbacks from the stopped ExoPlayer cannot flip
        // isPlaying under VLC.
        override fun onIsPlayingChanged(playing: Boolean) {
            if (selectedEngine == PlayerEngine.EXOPLAYER) {
                isPlaying = playing
                runOnUiThread { updatePlayButton() }
            }
        }

        // Each cue update replaces the text shown by the SubtitleView.
        override fun onCues(cueGroup: CueGroup) {
            runOnUiThread { subtitleView.setCues(cueGroup.cues) }
        }

        // Track lists are rebuilt, but selectedAudioIdx, selectedSubsIdx and selectedVideoIdx are
        // not remapped to the new lists.
        override fun onTracksChanged(tracks: Tracks) {
            loadAudioTracks(tracks)
            loadSubsTracks(tracks)
            loadVideoTracks(tracks)
            // Select the embedded subtitle track matching the chosen external subtitle language
            if (selectedExtSubKey != null && subsTracks.isNotEmpty()) {
                // Finds the embedded text track whose label contains the chosen entry's language;
                // when no label matches, or the key is no longer in extSubTracks, index 0 is used,
                // so the first text track is selected.
                val entry = extSubTracks.firstOrNull { it.key == selectedExtSubKey }
                val idx = entry?.let { e ->
                    subsTracks.indexOfFirst { it.label.contains(e.lang, ignoreCase = true) }
                        .takeIf { it >= 0 }
                } ?: 0
                // Cleared before applying, so later track changes do not override a subtitle
                // choice the user makes afterwards.
                selectedExtSubKey = null
                runOnUiThread {
                    applySubsTrack(idx)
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

        // Heights of 0 are skipped, so an unknown size leaves the badges from updateQualityBadges
        // untouched.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val height = videoSize.height
            if (height > 0) {
                runOnUiThread { updateQualityBadgesByHeight(height) }
            }
        }

        // Every playback error enters the backoff reconnect; the error overlay only appears once
        // maxReconnectAttempts retries have been used.
        override fun onPlayerError(error: PlaybackException) {
            cancelStallWatchdog()
            scheduleReconnect()
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on during playback without a wake lock; the flag lasts as long as the
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // readExtras must run before bindViews, because bindViews fills titles, chips and button
        // visibility from the extracted fields and the parsed episodes.
        setContentView(R.layout.activity_vod_player)
        readExtras()
        bindViews()
        setupSeekBar()
        setupOsdButtons()
        setupPanels()
        // Runs after bindViews because it reads the action cells' visibility, which bindViews has
        // just set.
        applyPhoneDimsIfNeeded()
        loadThumbIfNeeded()
        // setupPlayer comes after the views are bound, because it attaches ExoPlayer to the
        // surface and starts pollers that write into views.
        setupPlayer()
        showHud()
    }

    // ── Read extras ────────────────────────────────────────────────────────────

    private fun readExtras() {
        // Missing string extras become empty strings and missing numbers become 0 or false, so no
        // field stays null.
        val i = intent
        streamUrl    = i.getStringExtra(EXTRA_URL)          ?: ""
        vodTitle     = i.getStringExtra(EXTRA_TITLE)        ?: ""
        movieId      = i.getStringExtra(EXTRA_MOVIE_ID)     ?: ""
        // A missing or blank series id falls back to movieId.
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
        // Defaults to 0, the first episode in the array.
        currentEpisodeIdx = i.getIntExtra(EXTRA_EPISODE_IDX, 0)

        // Keeps the launch title as the series name, because playEpisode later replaces vodTitle
        // with each episode title while buildEpLabel still needs the series name.
        seriesName   = vodTitle
        if (isSeries) {
            // A missing episodes extra parses as an empty array, which leaves episodes empty and
            // makes playback use streamUrl.
            parseEpisodes(i.getStringExtra(EXTRA_EPISODES_JSON) ?: "[]")
            episodes.getOrNull(currentEpisodeIdx)?.let { seekEpLabel = buildEpLabel(it) }
        }
    }

    /**
     * A missing season becomes 1 and a missing episode number becomes its 1-based array position;
     * missing strings become empty. A malformed element ends parsing there, keeping the episodes
     * already added.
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

    // true while the user is scrubbing.
    // Prevents updateProgress() from snapping the bar back to the actual playhead.
    private var isSeekMode = false

    // ── Init ──

    private fun bindViews() {
        // Looks up every view, then fills texts, chips and button visibility from the extracted
        // fields, and wires the top-level click listeners; findViewById results are assumed
        // non-null.
        surface = findViewById(R.id.vod_surface)
        subtitleView = findViewById(R.id.vod_subtitle_view)
        loading = findViewById(R.id.vod_loading)
        startSpinAnimation(loading)
        errorContainer = findViewById(R.id.vod_error)
        errorText = findViewById(R.id.vod_error_text)
        retryBtn = findViewById(R.id.vod_retry_btn)
        reconnectOverlay = findViewById(R.id.vod_reconnect_overlay)
        reconnectText = findViewById(R.id.vod_reconnect_text)
        // Seek overlay
        seekOverlay = findViewById(R.id.vod_seek_overlay)
        seekText = findViewById(R.id.vod_seek_text)
        seekLabel = findViewById(R.id.vod_seek_label)
        hudContainer = findViewById(R.id.vod_hud)

        // Top
        backBtn = findViewById(R.id.vod_back_btn)
        titleTop = findViewById(R.id.vod_title_top)
        categoryTop = findViewById(R.id.vod_category_top)

        // QuickInfo chips
        chipCategory = findViewById(R.id.vod_chip_category)
        chipVideoCodec = findViewById(R.id.vod_chip_video_codec)
        chipResolution = findViewById(R.id.vod_chip_resolution)
        chipCodecDivider = findViewById(R.id.vod_codec_divider)
        chipAudioCodec = findViewById(R.id.vod_chip_audio_codec)

        // Badges
        badgeSD = findViewById(R.id.badge_sd)
        badgeSdPlus = findViewById(R.id.badge_sdplus)
        badgeHD = findViewById(R.id.badge_hd)
        badgeHDR = findViewById(R.id.badge_hdr)
        badgeFHD = findViewById(R.id.badge_fhd)
        badge2K = findViewById(R.id.badge_2k)
        badge4K = findViewById(R.id.badge_4k)
        badge8K = findViewById(R.id.badge_8k)

        // Thumb + métadonnées
        thumb = findViewById(R.id.vod_thumb)
        videoTitle = findViewById(R.id.vod_video_title)
        remainingView = findViewById(R.id.vod_remaining)

        // Progress (custom seekbar OSD)
        progressContainer = findViewById(R.id.vod_progress_container)
        progressBar = findViewById(R.id.vod_progress_bar)
        progressBuffer = findViewById(R.id.vod_progress_buffer)
        progressThumb = findViewById(R.id.vod_progress_thumb)
        timeCurrent = findViewById(R.id.vod_time_current)
        timeTotal = findViewById(R.id.vod_time_total)




        // Action
        actionEpisodes = findViewById(R.id.action_episodes)
        actionPlay = findViewById(R.id.action_play)

        actionFavoris = findViewById(R.id.action_favoris)
        actionReglage = findViewById(R.id.action_reglage)
        // Order matters: hudBtnFocus and the fixed indices used elsewhere count on episodes, play,
        // subtitles, favourites, settings.
        actionBtnViews += listOf(
            actionEpisodes,
            actionPlay,
            findViewById<FrameLayout>(R.id.action_subs),

            actionFavoris,
            actionReglage
        )
        actionTopViews += listOf(
            findViewById<View>(R.id.top_episodes),
            findViewById<View>(R.id.top_play),
            findViewById<View>(R.id.top_subs),

            findViewById<View>(R.id.top_favoris),
            findViewById<View>(R.id.top_reglage)
        )

        // Play
        iconPlay = findViewById(R.id.icon_play)
        labelPlay = findViewById(R.id.label_play)

        // Favoris

        iconFavoris = findViewById(R.id.icon_favoris)
        labelFavoris = findViewById(R.id.label_favoris)

        // Métriques
        metricBitrate = findViewById(R.id.metric_bitrate)
        metricPing = findViewById(R.id.metric_ping)
        metricBufferBar = findViewById(R.id.metric_buffer_bar)
        metricBuffer = findViewById(R.id.metric_buffer)

        // Panels
        panelEpisodes = findViewById(R.id.vod_episodes_panel)
        panelSettings = findViewById(R.id.vod_settings_panel)
        episodesList = findViewById(R.id.episodes_list)
        episodesSeasonSep = findViewById(R.id.episodes_season_sep)
        episodesTabsScroll = findViewById(R.id.episodes_tabs_scroll)
        episodesTabsRow = findViewById(R.id.episodes_tabs_row)

        settingsList = findViewById(R.id.settings_list)
        // Initialiser les textes
        titleTop.text = vodTitle
        videoTitle.text = vodTitle
        // Chip catégorie et breadcrumb avec hiérarchie
        val chipText = when {
            genre.isNotBlank() -> genre
            niv2.isNotBlank() -> niv2
            categoryName.isNotBlank() -> categoryName
            niv3.isNotBlank() -> niv3
            else -> ""
        }
        if (chipText.isNotBlank()) {
            chipCategory.text = chipText.uppercase()
            chipCategory.visibility = View.VISIBLE
        }
        // When both levels exist niv3 comes first and only niv3 is uppercased: niv3 "Films" with
        // niv2 "Action" gives "FILMS  ›  Action".
        val breadcrumbText = when {
            niv2.isNotBlank() && niv3.isNotBlank() -> "${niv3.uppercase()}  ›  $niv2"
            niv2.isNotBlank() -> niv2.uppercase()
            niv3.isNotBlank() -> niv3.uppercase()
            categoryName.isNotBlank() -> categoryName.uppercase()
            else -> ""
        }
        if (breadcrumbText.isNotBlank()) {
            categoryTop.text = breadcrumbText
            categoryTop.visibility = View.VISIBLE
        }
        // A single-episode series gets no episodes button.
        if (isSeries && episodes.size > 1) {
            actionEpisodes.visibility = View.VISIBLE
        }
        if (hasVodFeatures) {
            actionFavoris.visibility = View.VISIBLE
            // Reads the favourites file synchronously on the main thread and sets the icon before
            // the first frame.
            checkFavoriState()
        }
        // Boutons top-side
        backBtn.setOnClickListener { handleBack() }
        retryBtn.setOnClickListener { retryPlayback() }
        // Tap sur la vidéo : si HUD caché → afficher ; si HUD visible → play/pause
        surface.setOnClickListener {
            if (hudContainer.visibility == View.GONE) {
                showHud()
            } else if (activePanel() == null && !isSeekMode) {
                togglePlayPause()
            }
        }
        // Panel settings header
        settingsTitle = findViewById(R.id.vod_settings_title)
        settingsSubtitle = findViewById(R.id.vod_settings_subtitle)
        settingsBackBtn = findViewById(R.id.settings_back_btn)
        findViewById<View>(R.id.episodes_back_btn).setOnClickListener { closePanel() }
        settingsBackBtn.setOnClickListener { onVodSettingsBack() }
    }

    // ── Seekbar OSD ──

    @SuppressLint("ClickableViewAccessibility")
    private fun setupSeekBar() {
        // Maps the touch x onto the duration: on an 800 px bar, x = 200 over a 3,600,000 ms video
        // gives fraction 0.25 and a target of 900,000 ms (15:00). Dragging only previews;
        // ACTION_UP applies the seek and ACTION_CANCEL discards it. With unknown duration or zero
        // width the listener returns false and does not consume the touch.
        progressContainer.setOnTouchListener { v, event ->
            val dur = currentDuration()
            if (dur <= 0) return@setOnTouchListener false
            val totalW = v.width.toFloat()
            if (totalW <= 0) return@setOnTouchListener false
            val fraction = (event.x / totalW).coerceIn(0f, 1f)

            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    showHud()
                    // Only the first touch event of a drag switches to seek mode and swaps the
                    // thumb to its seek drawable; exitSeekMode swaps it back.
                    if (!isSeekMode) {
                        isSeekMode = true
                        progressThumb.setBackgroundResource(R.drawable.bg_vod_thumb_seek)
                        mainHandler.removeCallbacks(hudHideRunnable)
                    }
                    seekPositionMs = (fraction * dur).toLong()
                    updateSeekPreview()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Recomputed from the lift position, so the applied target is where the finger
                    // left the bar.
                    if (event.action == MotionEvent.ACTION_UP) {
                        seekPositionMs = (fraction * dur).toLong()
                        exitSeekMode(apply = true)
                    } else {
                        exitSeekMode(apply = false)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Wires the five HUD buttons; the subtitles button has no field of its own and is reached as
     * actionBtnViews[2].
     */
    private fun setupOsdButtons() {
        actionPlay.setOnClickListener { togglePlayPause() }
        actionEpisodes.setOnClickListener { openEpisodesPanel() }
        actionBtnViews[2].setOnClickListener { openSubtitlePanelDirect() }
        actionFavoris.setOnClickListener { toggleFavori() }
        actionReglage.setOnClickListener {
            // Marks the settings button as focused, so the HUD focus index agrees with the panel
            // being opened.
            hudBtnFocus = 4
            openVodSettingsPanel()  // ← panel Réglages VOD unifié
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each marker's space, so the buttons do not shift when focus
     * moves.
     */
    private fun updateHudButtonFocus() {
        actionTopViews.forEachIndexed { idx, v ->
            v.visibility = if (idx == hudBtnFocus) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Wraps around and skips GONE buttons, trying at most as many steps as there are buttons: with
     * 5 buttons, focus 0 and delta -1 gives (0 - 1 + 5) % 5 = 4. If no visible button is found,
     * focus and the HUD timer stay unchanged.
     */
    private fun moveHudFocus(delta: Int) {
        var next = hudBtnFocus
        repeat(actionBtnViews.size) {
            next = ((next + delta) + actionBtnViews.size) % actionBtnViews.size
            if (actionBtnViews[next].visibility != View.GONE) {
                hudBtnFocus = next; updateHudButtonFocus(); resetHudTimer(); return
            }
        }
    }

    /**
     * performClick runs the same listener as a touch, so remote Enter and touch share one path; an
     * out-of-range focus does nothing.
     */
    private fun activateHudButton() {
        actionBtnViews.getOrNull(hudBtnFocus)?.performClick()
    }

    private fun setupPanels() {

        setupSettingsPanel()
    }

    // ── Panel Episodes ──

    /** Ouvre le panel des épisodes, avec les tabs de saison s'il y en a plusieurs. */
    private fun openEpisodesPanel() {
        // Marks the episodes button as focused before the panel opens.
        hudBtnFocus = 0
        // 1. Calculer les saisons disponibles
        val seasons = episodes.map { it.season }.distinct().sorted()

        // 2. Build les tabs de saisons si plus d'une saison
        if (seasons.size > 1) {
            episodesSeasonSep.visibility = View.VISIBLE
            episodesTabsScroll.visibility = View.VISIBLE
            // Tab active = saison de l'épisode courant
            currentSeasonTab =
                episodes.getOrNull(currentEpisodeIdx)?.season ?: seasons.first()
            buildSeasonTabs(seasons)
        } else {
            episodesSeasonSep.visibility = View.GONE
            episodesTabsScroll.visibility = View.GONE
            // With no episodes the season is 1 and the list is empty.
            currentSeasonTab = seasons.firstOrNull() ?: 1
        }

        // 3. Build adapter
        refreshEpisodesAdapter(focusList = false)

        openPanel(panelEpisodes)
        // Focus sur la liste
        episodesList.post {
            episodesList.requestFocus()
        }
    }


    // ── Season tabs (thin red line style) ────────────────────────────────────
    private fun buildSeasonTabs(seasons: List<Int>) {
        // Rebuilt from scratch on every tab click; each tab is a focusable column holding the
        // label and a 3 dp underline, and focus is then moved to the selected tab.
        episodesTabsRow.removeAllViews()
        val dm = resources.displayMetrics
        var focusView: View? = null

        seasons.forEach { season ->
            val isSelected = season == currentSeasonTab

            val bg = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    // When focused, a tab shows a 2 dp red outline with 6 dp corners; otherwise
                    // its background is transparent.
                    setColor(Color.TRANSPARENT); setStroke((2 * dm.density).toInt(), 0xFFE50914.toInt()); cornerRadius = 6 * dm.density
                })
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }

            val col = LinearLayout(this@VodPlayerActivity).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true; isClickable = true
                background = bg
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = (6 * dm.density).toInt()
                }
                // A click rebuilds both the tabs and the list for the chosen season without moving
                // focus into the list.
                setOnClickListener {
                    currentSeasonTab = season
                    buildSeasonTabs(episodes.map { it.season }.distinct().sorted())
                    refreshEpisodesAdapter(focusList = false)
                }
            }

            val txt = TextView(this@VodPlayerActivity).apply {
                text           = "Saison $season"
                textSize       = 12f
                setTypeface(null, Typeface.BOLD)
                gravity        = Gravity.CENTER_VERTICAL
                // The selected season is drawn in full white, the others in half-transparent
                // white.
                setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0x80FFFFFF.toInt())
                setPadding((10 * dm.density).toInt(), (8 * dm.density).toInt(), (10 * dm.density).toInt(), (8 * dm.density).toInt())
                layoutParams   = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            val line = View(this@VodPlayerActivity).apply {
                setBackgroundColor(if (isSelected) 0xFFE50914.toInt() else Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (3 * dm.density).toInt())
            }

            col.addView(txt); col.addView(line); episodesTabsRow.addView(col)
            if (isSelected) focusView = col
        }

        if (focusView != null) episodesTabsRow.post { focusView!!.requestFocus() }
    }

    /**
     * List positions are season-local; a click maps back to the global index with indexOf on the
     * full list. With seasons 1 (indices 0-9) and 2 (10-19), row 3 of season 2 gives index 13.
     * indexOf compares by data-class equality.
     */
    private fun refreshEpisodesAdapter(focusList: Boolean = true) {
        val seasonEps = episodes.filter { it.season == currentSeasonTab }
        val dm = resources.displayMetrics
        episodesList.adapter = VodEpisodeAdapter(this, seasonEps, dm)
        episodesList.setOnItemClickListener { _, _, idx, _ ->
            val global = episodes.indexOf(seasonEps[idx])
            closePanel()
            playEpisode(global)
        }
        // -1 when the current episode belongs to another season, in which case no row is
        // preselected.
        val focusIdx = seasonEps.indexOfFirst { episodes.indexOf(it) == currentEpisodeIdx }
        if (focusList) {
            // playEpisode calls this with the default true, so after switching episodes the list
            // also takes focus.
            episodesList.post { if (focusIdx >= 0) episodesList.setSelection(focusIdx); episodesList.requestFocus() }
        } else if (focusIdx >= 0) {
            episodesList.post { episodesList.setSelection(focusIdx) }
        }
    }


    // ── VOD Settings (HUD settings button) ───────────────────────────────────
    private fun openVodSettingsPanel() {
        // Marks the settings button as focused, then shows the panel on its main screen.
        hudBtnFocus = 4
        openPanel(panelSettings)
        settingsScreenVod = SettingsScreenVod.MAIN
        settingsTitle.text = "Réglage"
        settingsSubtitle.text = vodTitle
        // Installed on every opening because openSubtitlePanelDirect shares the same list.
        settingsList.setOnItemClickListener { _, _, idx, _ -> onVodSettingsItemSelected(idx) }
        setSettingsAdapter(buildVodMainSettingsAdapter(), 0)
    }

    /**
     * The subtitle screen closes the panel instead of returning to MAIN, because it is opened
     * straight from the HUD and the main menu lists only four rows (engine, buffer, audio,
     * resolution).
     */
    private fun onVodSettingsBack() {
        when (settingsScreenVod) {
            SettingsScreenVod.MAIN       -> closePanel()
            SettingsScreenVod.ENGINE,
            SettingsScreenVod.BUFFER,
            SettingsScreenVod.TRACK,
            SettingsScreenVod.RESOLUTION -> {
                settingsScreenVod = SettingsScreenVod.MAIN
                settingsTitle.text = "Réglage"
                settingsSubtitle.text = vodTitle
                setSettingsAdapter(buildVodMainSettingsAdapter(), 0)
            }
            SettingsScreenVod.SUBTITLE   -> closePanel()
        }
    }

    /**
     * MAIN rows map by position to engine, buffer, audio and resolution. Every sub-screen applies
     * the choice and then calls onVodSettingsBack, so one click returns to MAIN or, for subtitles,
     * closes the panel.
     */
    private fun onVodSettingsItemSelected(index: Int) {
        when (settingsScreenVod) {
            SettingsScreenVod.MAIN -> when (index) {
                0 -> openVodEngineSubPanel()
                1 -> openVodBufferSubPanel()
                2 -> openVodTrackSubPanel()
                3 -> openVodResolutionSubPanel()
            }
            SettingsScreenVod.ENGINE -> {
                // Row 1 selects VLC and any other row ExoPlayer, so the order in
                // buildVodEngineAdapter must match.
                applyVodEngine(if (index == 1) PlayerEngine.VLC else PlayerEngine.EXOPLAYER)
                onVodSettingsBack()
            }
            SettingsScreenVod.BUFFER -> {
                // Rows 0-2 map to 2000, 5000 and 12000 ms; any other index changes nothing.
                listOf(2000, 5000, 12000).getOrNull(index)?.let { applyVodBuffer(it) }
                onVodSettingsBack()
            }
            SettingsScreenVod.TRACK -> {
                // With no audio tracks, row 0 is the placeholder; applyAudioTrack(0) then sets
                // selectedAudioIdx to 0 and stops at the failed lookup.
                applyAudioTrack(index); onVodSettingsBack()
            }
            SettingsScreenVod.RESOLUTION -> {
                // Row 0, Auto, becomes -1; row n selects videoTracks[n - 1].
                selectVideoTrack(index - 1); onVodSettingsBack()
            }
            SettingsScreenVod.SUBTITLE -> {
                selectSubtitleFromSettings(index)
                onVodSettingsBack()
            }
        }
    }

    /**
     * The adapter is set at once, but focus and selection are posted so they apply after the list
     * has taken the new adapter.
     */
    private fun setSettingsAdapter(adapter: ArrayAdapter<*>, focusIdx: Int = 0) {
        settingsFocusedIndex = focusIdx
        settingsList.adapter = adapter
        settingsList.post {
            settingsList.requestFocus()
            settingsList.setSelection(focusIdx)
        }
    }

    private fun openVodEngineSubPanel() {
        settingsScreenVod = SettingsScreenVod.ENGINE
        settingsTitle.text = "Lecteur"
        settingsSubtitle.text = vodTitle
        // Focuses the row of the engine in use: row 1 for VLC, row 0 for ExoPlayer.
        setSettingsAdapter(buildVodEngineAdapter(), if (selectedEngine == PlayerEngine.VLC) 1 else 0)
    }

    private fun openVodBufferSubPanel() {
        settingsScreenVod = SettingsScreenVod.BUFFER
        settingsTitle.text = "Buffer vidéo"
        settingsSubtitle.text = vodTitle
        // A buffer value that is not one of the three presets focuses row 1, the 5 s preset.
        val idx = listOf(2000, 5000, 12000).indexOf(selectedBufferMs).takeIf { it >= 0 } ?: 1
        setSettingsAdapter(buildVodBufferAdapter(), idx)
    }

    private fun openVodTrackSubPanel() {
        settingsScreenVod = SettingsScreenVod.TRACK
        settingsTitle.text = "Piste audio"
        settingsSubtitle.text = vodTitle
        // Automatic selection (-1) focuses row 0.
        setSettingsAdapter(buildVodTrackAdapter(), selectedAudioIdx.coerceAtLeast(0))
    }

    private fun openVodResolutionSubPanel() {
        settingsScreenVod = SettingsScreenVod.RESOLUTION
        settingsTitle.text = "Résolution"
        settingsSubtitle.text = vodTitle
        // Auto sits at row 0, so a chosen track n is focused at row n + 1.
        setSettingsAdapter(buildVodResolutionAdapter(), if (selectedVideoIdx < 0) 0 else selectedVideoIdx + 1)
    }

    /**
     * The online fetch runs at most once per item: subFetchDone stays true until playEpisode
     * resets it, and subFetchLoading blocks a second fetch while one is running.
     */
    private fun openVodSubtitleSubPanel() {
        settingsScreenVod = SettingsScreenVod.SUBTITLE
        settingsTitle.text = "Sous-titre"
        settingsSubtitle.text = vodTitle
        setSettingsAdapter(buildVodSubtitleAdapter(), 0)
        if (!subFetchDone && !subFetchLoading) fetchExternalSubtitles()
    }

    // ── HUD Subtitle button → directly opens subtitle sub-panel ──────────────
    private fun openSubtitlePanelDirect() {
        // Opens the subtitle screen without passing through the main screen, so it installs the
        // list click listener itself.
        hudBtnFocus = 2
        openPanel(panelSettings)
        settingsList.setOnItemClickListener { _, _, idx, _ -> onVodSettingsItemSelected(idx) }
        openVodSubtitleSubPanel()
    }

    /**
     * Each row pairs a setting with its current value. The buffer label shows 5 s for any value
     * other than 2000 or 12000, and the resolution label shows Auto when no video tracks are
     * known.
     */
    private fun buildVodMainSettingsAdapter(): ArrayAdapter<String> {
        val engineLabel  = if (selectedEngine == PlayerEngine.VLC) "VLC" else "ExoPlayer"
        val bufferLabel  = when (selectedBufferMs) { 2000 -> "2 s · Direct"; 12000 -> "12 s · Stabilité"; else -> "5 s · Normal" }
        val trackLabel   = audioTracks.getOrNull(selectedAudioIdx)?.label ?: "Auto"
        val resLabel     = if (selectedVideoIdx < 0 || videoTracks.isEmpty()) "Auto" else (videoTracks.getOrNull(selectedVideoIdx)?.label ?: "Auto")
        val items        = listOf("Lecteur" to engineLabel, "Buffer vidéo" to bufferLabel, "Piste audio" to trackLabel, "Résolution" to resLabel)
        val keys         = items.map { it.first }
        // Each row shows the setting name with its current value underneath
        return VodMainSettingsAdapter(this, items, keys)
    }


    /**
     * Row order must match onVodSettingsItemSelected: row 0 is ExoPlayer and row 1 is VLC.
     */
    private fun buildVodEngineAdapter(): ArrayAdapter<String> {
        val data = listOf(
            Pair("ExoPlayer",           "Android Media3 · Par défaut"),
            Pair("",                    "libvlc · Compatibilité maximale")
        )
        return VodEngineAdapter(this, data, data.map { it.first })
    }

    /**
     * With no tracks a single placeholder row is shown, which applyAudioTrack handles as a no-op.
     */
    private fun buildVodTrackAdapter(): ArrayAdapter<String> {
        val items = if (audioTracks.isEmpty()) listOf("Aucune piste disponible")
                    else audioTracks.map { it.label }
        return VodTrackAdapter(this, items)
    }

    /**
     * Auto is prepended at row 0, which is why selection indices are shifted by one.
     */
    private fun buildVodResolutionAdapter(): ArrayAdapter<String> {
        val items = listOf("Auto · Adaptatif") + videoTracks.map { it.label }
        return VodResolutionAdapter(this, items)
    }

    /** Construit la liste plate des lignes du menu sous-titres. */
    private fun buildVodSubtitleAdapter(): ArrayAdapter<String> {
        // subRows and the returned labels share indices, so the clicked position is looked up in
        // subRows. Headers are rows too: 2 embedded tracks, 1 cache hit and no online results give
        // disabled, header, native 0, native 1, header, ext 0, six rows in all.
        subRows.clear()
        subRows.add(SubRow(SubRowKind.DISABLED, ""))
        if (subsTracks.isNotEmpty()) {
            subRows.add(SubRow(SubRowKind.HEADER, "Inclus"))
            subsTracks.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.NATIVE, e.label, i)) }
        }
        // While loading, the cache and OpenSubtitles sections are replaced by a single loading
        // row.
        if (subFetchLoading) {
            subRows.add(SubRow(SubRowKind.HEADER, "Web"))
            subRows.add(SubRow(SubRowKind.LOADING, "Recherche en cours…"))
        } else {
            if (extSubTracks.isNotEmpty()) {
                subRows.add(SubRow(SubRowKind.HEADER, "Cache serveur"))
                extSubTracks.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.EXT, e.label, i)) }
            }
            if (osSubResults.isNotEmpty()) {
                subRows.add(SubRow(SubRowKind.HEADER, "OpenSubtitles"))
                osSubResults.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.OS_RESULT, e.label, i)) }
            }
        }
        return VodSubtitleAdapter(this, subRows.map { it.label })
    }

    /** Gère le clic sur une ligne du menu sous-titres VOD. */
    private fun selectSubtitleFromSettings(index: Int) {
        val row = subRows.getOrNull(index) ?: return
        when (row.kind) {
            // Clicking a header or the loading row changes nothing, but the caller still calls
            // onVodSettingsBack, which closes the panel.
            SubRowKind.HEADER, SubRowKind.LOADING -> { /* non sélectionnable */ }
            SubRowKind.DISABLED -> {
                selectedExtSubKey = null
                applySubsTrack(-1)
            }
            SubRowKind.NATIVE -> {
                selectedExtSubKey = null
                applySubsTrack(row.idx)
            }
            SubRowKind.EXT -> {
                extSubTracks.getOrNull(row.idx)?.let { entry ->
                    selectedExtSubKey = entry.key
                    applyExternalSubtitle(entry)
                }
            }
            SubRowKind.OS_RESULT -> {
                // Runs in the background; downloadAndApplyOsSub closes the panel and shows the
                // spinner itself.
                osSubResults.getOrNull(row.idx)?.let { downloadAndApplyOsSub(it) }
            }
        }
    }

    /**
     * The key joins the normalized title, the normalized year when one was found, and the language
     * with underscores, as in "title_2010_lang" or "title_lang". Lookups in fetchExternalSubtitles
     * and uploads in downloadAndApplyOsSub both build their keys here.
     */
    private fun buildSubtitleInfo(lang: String): SubtitleInfo {
        // Normalise une chaîne pour produire une clé cohérente avec le serveur.
        fun norm(s: String): String =
            s.lowercase(Locale.ROOT)
                .replace(Regex(""), "")
                .replace(Regex(""), "_")
                .replace(Regex("_+"), "_")
                .trim(*charArrayOf())

        var raw = vodTitle.trim()
        raw = raw.replace(Regex(""), "")
        // Underscores in the title become spaces before the year is searched for.
        raw = raw.replace("_", " ")
        val yearMatch = Regex("").find(raw)
        val year = yearMatch?.value ?: ""
        // Every occurrence of the matched year text is removed from the title.
        var title = if (yearMatch != null) raw.replace(yearMatch.value, "") else raw
        title = title.trim()
        title = title.replace(Regex(""), " ")
        title = title.replace(Regex(""), "").trim()
        val normTitle = norm(title)
        val normYear  = norm(year)
        val key = if (normYear.isNotBlank()) "${normTitle}_${normYear}_$lang" else "${normTitle}_$lang"
        Log.d("", "SubInfo vodTitle='$vodTitle' cleanedTitle='$title' year='$year' key=$key")
        return SubtitleInfo(key, title, year, lang)
    }

    /**
     * Point d'entrée du menu sous-titres : cherche dans le cache serveur en premier,
     * les langues manquantes seront recherchées en ligne via OpenSubtitles uniquement.
     */
    private fun fetchExternalSubtitles() {
        val base = apiBaseUrl.trimEnd(*charArrayOf())
        Log.d("", "SubFetch START base='$base' title='$vodTitle' osKey=${osApiKey.isNotBlank()}")
        // A blank base returns before the loading flag is set, so subFetchDone stays false and the
        // fetch is tried again each time the subtitle screen opens.
        if (base.isBlank()) return

        // The adapter is rebuilt at once, so the menu shows the loading row while the thread runs.
        subFetchLoading = true
        osSubResults.clear()
        if (settingsScreenVod == SettingsScreenVod.SUBTITLE) {
            settingsList.adapter = buildVodSubtitleAdapter()
        }

        // Each pair is a language code and its French label; the cache is queried once per pair,
        // one after another on the worker thread.
        val languages = listOf(
            Pair("",   "Français"),
            Pair("",   "Anglais"),
            Pair("",    "Arabe"),
            Pair("",   "Espagnol"),
            Pair("", "Portugais"),
            Pair("",  "Italien"),
            Pair("",  "Allemand"),
        )
        // Results are gathered in local lists and only handed to extSubTracks and osSubResults
        // inside runOnUiThread, so the UI-thread adapters never see a half-filled list.
        Thread {
            val foundEntries = ArrayList<ExtSubEntry>()
            val missingLangs = ArrayList<String>()

            // ── 1. Vérifier le cache serveur pour chaque langue ──────────────
            for ((lang, label) in languages) {
                val info = buildSubtitleInfo(lang)
                val url = "$base/sous-titre.php?key=${encode(info.key)}"
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5_000; conn.readTimeout = 8_000
                    conn.requestMethod = "GET"; conn.connect()
                    // When the input stream throws on an HTTP error status, the error stream is
                    // read instead, so a JSON error body is still parsed.
                    val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).readText() }
                               catch (e: Throwable) { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "" }
                    conn.disconnect()
                    val json = JSONObject(body)
                    // A language counts as cached only when found is true and the url is
                    // non-blank; any other reply, a network failure or a body that is not JSON
                    // sends it to the online search.
                    if (json.optBoolean("found", false)) {
                        val subUrl = json.optString("url", "")
                        if (subUrl.isNotBlank()) {
                            foundEntries.add(ExtSubEntry(info.key, label, lang, subUrl))
                            continue
                        }
                    }
                    missingLangs.add(lang)
                } catch (e: Throwable) {
                    Log.e("", "SubFetch cache [$lang] EXCEPTION: $e")
                    missingLangs.add(lang)
                }
            }
            Log.d("", "SubFetch cache: found=${foundEntries.size} missing=${missingLangs.size}")

            // ── 2. Recherche OpenSubtitles pour les langues manquantes ────────
            val osResults = ArrayList<OsSubEntry>()
            // The online search covers only the languages the cache lacked, and only with an API
            // key.
            if (missingLangs.isNotEmpty() && osApiKey.isNotBlank()) {
                osResults.addAll(searchOpenSubtitles(missingLangs))
                Log.d("", "SubFetch OS: ${osResults.size} résultat(s)")
            }

            // The menu is redrawn only if the subtitle screen is still open; otherwise the results
            // wait for its next opening.
            runOnUiThread {
                subFetchLoading = false
                subFetchDone    = true
                extSubTracks.clear(); extSubTracks.addAll(foundEntries)
                osSubResults.clear(); osSubResults.addAll(osResults)
                if (settingsScreenVod == SettingsScreenVod.SUBTITLE) {
                    settingsList.adapter = buildVodSubtitleAdapter()
                }
            }
        }.start()
    }

    /** Interroge l'API OpenSubtitles et retourne jusqu'à 3 sous-titres par langue trouvée. */
    private fun searchOpenSubtitles(langs: List<String>): List<OsSubEntry> {
        return try {
            // Only cleanTitle is used, so the language passed here does not affect the query.
            val info  = buildSubtitleInfo("")
            // Détecter si c'est une série et en extraire saison/épisode
            val ep    = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx) else null
            val isEp  = ep != null && ep.season > 0 && ep.episode > 0
            // Builds a query such as
            // query=Title&languages=a,b&type=episode&machine_translated=include&season_number=2&episode_number=5;
            // the title is URL-encoded, the language codes are joined as they are.
            val url = buildString {
                append("query=${encode(info.cleanTitle)}")
                append("&languages=${langs.joinToString(",")}")
                append("&type=${if (isEp) "episode" else "movie"}")
                append("&machine_translated=include")
                if (isEp) append("&season_number=${ep!!.season}&episode_number=${ep.episode}")
            }
            val conn = URL("$openSubtitlesUrl/api/v1/subtitles?$url")
                .openConnection() as HttpURLConnection
            conn.setRequestProperty("Api-Key", osApiKey)
            conn.setRequestProperty("User-Agent", "")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 10_000; conn.readTimeout = 20_000; conn.connect()
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            conn.disconnect()
            val root = JSONObject(body)
            // A reply without a data array gives an empty list; network errors, error statuses
            // that make inputStream throw, and bad JSON are caught below and also give an empty
            // list.
            val data = root.optJSONArray("data") ?: return emptyList()
            // Garder max 3 résultats par langue
            val byLang = mutableMapOf<String, Int>()
            val results = ArrayList<OsSubEntry>()
            for (i in 0 until data.length()) {
                val attrs  = data.getJSONObject(i).optJSONObject("attributes") ?: continue
                val files  = attrs.optJSONArray("files") ?: continue
                if (files.length() == 0) continue
                // Only the first file of each result is used, and results whose file id is missing
                // or 0 are skipped.
                val fileId = files.getJSONObject(0).optInt("file_id", 0).takeIf { it != 0 } ?: continue
                val lang   = attrs.optString("language", "").lowercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: continue
                // byLang counts accepted entries per language, so the fourth result in the same
                // language is skipped; results with an empty language are dropped before counting.
                if ((byLang[lang] ?: 0) >= 3) continue
                byLang[lang] = (byLang[lang] ?: 0) + 1
                val hi    = attrs.optBoolean("hearing_impaired", false)
                results.add(OsSubEntry(fileId, lang, langLabel(lang, hi)))
            }
            results
        } catch (e: Throwable) { Log.e("", "searchOpenSubtitles EXCEPTION: $e"); emptyList() }
    }

    /** Retourne le label localisé d'un code langue OpenSubtitles. */
    private fun langLabel(lang: String, hi: Boolean): String {
        // Codes not listed fall back to the uppercase code itself.
        val base = when (lang) {
            "" -> "Français"; "" -> "Anglais";    "" -> "Arabe"
            "" -> "Espagnol"; "" -> "Portugais";  "" -> "Italien"
            "" -> "Allemand"; else -> lang.uppercase(Locale.ROOT)
        }
        return if (hi) "$base" else base
    }


    /** Télécharge depuis OpenSubtitles, envoie au cache serveur, ajoute à extSubTracks et applique */
    private fun downloadAndApplyOsSub(entry: OsSubEntry) {
        // The spinner is shown and the panel closed before the thread starts; every exit path of
        // the thread, including errors, hides the spinner again.
        showLoading()
        onVodSettingsBack()
        Thread {
            try {
                // 1. Récupérer lien direct
                val bodyBytes = """{"file_id":${entry.fileId}}""".toByteArray(Charsets.UTF_8)
                val linkConn = java.net.URL("$openSubtitlesUrl/api/v1/download")
                    .openConnection() as java.net.HttpURLConnection
                linkConn.requestMethod = "POST"; linkConn.doOutput = true
                linkConn.setRequestProperty("Api-Key", osApiKey)
                linkConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                linkConn.setRequestProperty("Accept", "application/json")
                linkConn.setRequestProperty("User-Agent", "ObnoVan v1.0")
                linkConn.connectTimeout = 10_000; linkConn.readTimeout = 15_000
                linkConn.outputStream.write(bodyBytes); linkConn.outputStream.flush()
                // Reading responseCode sends the request and waits for the status.
                val linkCode = linkConn.responseCode
                val linkBody = if (linkCode < 400) linkConn.inputStream.bufferedReader().readText()
                               else linkConn.errorStream?.bufferedReader()?.readText() ?: ""
                linkConn.disconnect()
                android.util.Log.d("FAV_VOD", "OS download HTTP=$linkCode resp=$linkBody")
                // The toast prefers the server's message field, then the first 120 characters of
                // the body, then the bare status code.
                if (linkCode >= 400) {
                    val errMsg = try { JSONObject(linkBody).optString("message","") } catch (_:Throwable){""}
                    android.util.Log.e("FAV_VOD", "OS download error $linkCode: $linkBody")
                    runOnUiThread { hideLoading()
                        val msg = when {
                            errMsg.isNotBlank() -> "OpenSubtitles: $errMsg"
                            linkBody.isNotBlank() -> "OS $linkCode: ${linkBody.take(120)}"
                            else -> "Erreur OpenSubtitles ($linkCode)"
                        }
                        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val link = JSONObject(linkBody).optString("link","")
                android.util.Log.d("FAV_VOD", "OS download link=$link")
                // A reply without a link stops silently after hiding the spinner.
                if (link.isBlank()) { runOnUiThread { hideLoading() }; return@Thread }
                // 2. Télécharger le SRT
                val srtConn = java.net.URL(link).openConnection() as java.net.HttpURLConnection
                srtConn.connectTimeout = 10_000; srtConn.readTimeout = 30_000
                val srtContent = srtConn.inputStream.bufferedReader().readText()
                srtConn.disconnect()
                android.util.Log.d("FAV_VOD", "OS srtContent length=${srtContent.length}")
                if (srtContent.isBlank()) { runOnUiThread { hideLoading() }; return@Thread }
                // 3. Uploader sur le serveur (cache partagé)
                val info = buildSubtitleInfo(entry.lang)
                val serverUrl = uploadToServerCache(info.key, srtContent)
                android.util.Log.d("FAV_VOD", "OS upload serverUrl=$serverUrl")
                // Falls back to the direct download link when the upload fails, so the subtitle
                // plays this session but is not cached.
                val extEntry = ExtSubEntry(key = info.key, label = entry.label, lang = entry.lang, url = serverUrl ?: link)
                // Any earlier entry for the same language is removed, so the cache section keeps
                // one entry per language.
                extSubTracks.removeAll { it.lang == entry.lang }
                extSubTracks.add(extEntry)
                runOnUiThread {
                    hideLoading()
                    val msg = if (serverUrl != null) "✓ Sous-titre sauvegardé" else "Sous-titre chargé (non sauvegardé)"
                    android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
                    selectedExtSubKey = extEntry.key
                    applyExternalSubtitle(extEntry)
                }
            } catch (e: Throwable) {
                android.util.Log.e("FAV_VOD", "downloadAndApplyOsSub EXCEPTION: $e")
                runOnUiThread { hideLoading() }
            }
        }.start()
    }

    /**
     * Posts JSON with key, token and content to sous-titre.php and returns the stored URL only
     * when the reply has success true and a non-blank url. Missing base or token, error statuses,
     * non-JSON replies and exceptions all return null.
     */
    private fun uploadToServerCache(key: String, content: String): String? {
        val base = apiBaseUrl.trimEnd('/')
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
            if (json.optBoolean("success", false)) json.optString("url", "").takeIf { it.isNotBlank() }
            else null
        } catch (e: Throwable) {
            android.util.Log.e("FAV_VOD", "uploadToServerCache EXCEPTION: $e"); null
        }
    }

    /**
     * Under ExoPlayer, sidecar subtitles are attached through the MediaItem, so the current item
     * is rebuilt with the subtitle configuration and set again at the current position, which
     * reloads the stream. Under VLC the file is added as a slave without a reload.
     */
    private fun applyExternalSubtitle(entry: ExtSubEntry) {
        if (entry.url.isBlank()) { return }
        subtitleView.visibility = android.view.View.VISIBLE
        when (selectedEngine) {
            PlayerEngine.EXOPLAYER -> {
                val subUri = Uri.parse(entry.url)
                // Any URL containing ".vtt" is treated as WebVTT; everything else as SubRip.
                val mime = if (entry.url.contains(".vtt", ignoreCase = true)) "text/vtt" else "application/x-subrip"
                val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(subUri)
                    .setMimeType(mime).setLanguage(entry.lang).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                // Without a player or a current item this returns after making the SubtitleView
                // visible, and nothing is loaded.
                val p = player ?: return
                val mediaItem = p.currentMediaItem ?: return
                val pos = player?.currentPosition ?: 0L
                val newItem = mediaItem.buildUpon()
                    .setSubtitleConfigurations(listOf(subtitleConfig)).build()
                // Text tracks are enabled again, since choosing "no subtitle" disables them, and
                // manual text overrides are cleared so the default-flagged sidecar track can be
                // chosen.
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
                    vlcPlayer?.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(entry.url), true)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Switching to the same engine does nothing. The position is read before selectedEngine
     * changes, because currentPosition asks whichever engine that field names.
     */
    private fun applyVodEngine(engine: PlayerEngine) {
        if (selectedEngine == engine) return
        val currentPos = currentPosition()
        selectedEngine = engine
        showLoading()
        isPlaying = true
        updatePlayButton()
        // Metrics and ping are removed here and posted again at the end, restarting their cycles;
        // the progress poller keeps running.
        mainHandler.removeCallbacks(metricsRunnable)
        mainHandler.removeCallbacks(pingRunnable)

        when (engine) {
            PlayerEngine.VLC -> {
                // ExoPlayer is stopped and detached from the surface but kept, so switching back
                // reuses the same instance.
                player?.stop()
                player?.clearVideoSurface()
                val url = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl
                loadAndPlayVlc(url, currentPos)
            }
            PlayerEngine.EXOPLAYER -> {
                // releaseVlc detaches VLC's views from the surface before ExoPlayer is attached to
                // it.
                releaseVlc()
                player?.setVideoSurfaceView(surface)
                val url = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl
                player?.stop()
                player?.setMediaItem(MediaItem.fromUri(url))
                player?.prepare()
                // The seek is issued after prepare so it applies to the new item.
                player?.seekTo(currentPos)
                player?.play()
            }
        }
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    /**
     * Every call discards any previous VLC instance and builds a new LibVLC whose caching comes
     * from selectedBufferMs: 5000 gives --network-caching=5000 and --file-caching=5000. The start
     * position is stored and applied on the first Playing event.
     */
    private fun loadAndPlayVlc(url: String, seekToMs: Long = 0L) {
        releaseVlc()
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
            // The aspect ratio is set to the screen's pixel size, for example 1920:1080, rather
            // than the video's own ratio.
            vlc.setAspectRatio("${sw}:${sh}")
            vlc.scale = 0f
            // When the layout reports a video height, the quality badges are updated on the main
            // thread.
            vout.attachViews { v, _, videoHeight, _, _, _, _ ->
                v.setWindowSize(sw, sh)
                if (videoHeight > 0) mainHandler.post { updateQualityBadgesByHeight(videoHeight) }
            }
            val media = org.videolan.libvlc.Media(libVLC!!, Uri.parse(url))
            // The media is handed to the player first and this reference released right after.
            vlc.media = media; media.release()
            // UI changes from these events are posted to mainHandler; isPlaying and the play
            // button are only changed while VLC is still the selected engine.
            vlc.setEventListener { ev ->
                when (ev.type) {
                    org.videolan.libvlc.MediaPlayer.Event.Playing -> {
                        vlcIsBuffering = false; vlcBufferingPercent = 100
                        mainHandler.post { onPlaybackResumed() }
                        // The pending start position is applied once and cleared, so later Playing
                        // events after a pause do not seek again.
                        if (vlcPendingSeekMs > 0) { vlc.setTime(vlcPendingSeekMs); vlcPendingSeekMs = 0L }
                        // On every Playing event the chosen external subtitle, if still in
                        // extSubTracks, is attached again.
                        val selKey = selectedExtSubKey
                        if (selKey != null) {
                            val entry = extSubTracks.firstOrNull { it.key == selKey }
                            if (entry != null) {
                                try { vlc.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(entry.url), true) } catch (_: Throwable) {}
                            }
                        }
                        if (selectedEngine == PlayerEngine.VLC) mainHandler.post { hideLoading(); isPlaying = true; updatePlayButton() }
                        // The first video track with a positive bitrate is stored for
                        // updateMetrics, which uses it when VLC's media stats report no input
                        // bitrate.
                        try {
                            val m = vlc.media
                            if (m != null) {
                                var tc = 0
                                try { tc = m.trackCount } catch (_: Exception) {}
                                for (i in 0 until tc) { val t = m.getTrack(i); if (t is org.videolan.libvlc.interfaces.IMedia.VideoTrack && t.bitrate > 0) { vlcTrackBitrate = t.bitrate.toLong(); break } }
                                m.release()
                            }
                        } catch (_: Exception) {}
                    }
                    org.videolan.libvlc.MediaPlayer.Event.Paused -> {
                        if (selectedEngine == PlayerEngine.VLC) mainHandler.post { isPlaying = false; updatePlayButton() }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.Stopped -> {
                        if (selectedEngine == PlayerEngine.VLC) mainHandler.post { isPlaying = false; updatePlayButton() }
                    }
                    // Mirrors ExoPlayer's STATE_ENDED: stop recovery, save progress, then play the
                    // next episode or finish.
                    org.videolan.libvlc.MediaPlayer.Event.EndReached -> {
                        mainHandler.post {
                            cancelStallWatchdog()
                            cancelReconnect()
                            saveProgress()
                            val next = currentEpisodeIdx + 1
                            if (isSeries && next < episodes.size) playEpisode(next)
                            else sendResultAndFinish()
                        }
                    }
                    org.videolan.libvlc.MediaPlayer.Event.EncounteredError -> {
                        mainHandler.post {
                            hideLoading()
                            cancelStallWatchdog()
                            scheduleReconnect()
                        }
                    }
                    // Anything below 100 % counts as buffering and arms the 20 s watchdog, while
                    // 100 cancels it; 42.7 is stored as 42.
                    org.videolan.libvlc.MediaPlayer.Event.Buffering -> {
                        vlcIsBuffering = ev.buffering < 100f; vlcBufferingPercent = ev.buffering.toInt()
                        if (vlcIsBuffering) mainHandler.post { startStallWatchdog(20_000L) }
                        else mainHandler.post { cancelStallWatchdog() }
                    }
                }
            }
        }
        // Zero means start from the beginning without a seek.
        vlcPendingSeekMs = seekToMs
        vlcPlayer!!.play()
    }

    /** Détruit VLCVout, MediaPlayer et LibVLC dans le bon ordre. Idempotent.
     *  Ordre : detachViews() → stop() → release() → libVLC.release(). */
    private fun releaseVlc() {
        // Clears the metric state as well, so a new VLC instance starts with no stale bitrate,
        // buffering percentage or pending seek.
        vlcPlayer?.let { mp ->
            try { mp.vlcVout?.detachViews() } catch (_: Exception) {}
            mp.stop()
            mp.release()
        }
        vlcPlayer = null
        libVLC?.release()
        libVLC = null
        vlcIsBuffering = false
        vlcBufferingPercent = 0
        vlcTrackBitrate = -1L
        vlcPendingSeekMs = 0L
    }

    // ── VOD Buffer configuration ──────────────────────────────────────────────

    /** 3 buffer presets for VOD / series playback. */
    private fun buildVodBufferAdapter(): ArrayAdapter<String> {
        // Rows here must stay in the same order as the list of values in onVodSettingsItemSelected
        // and openVodBufferSubPanel.
        val opts = listOf(
            VodBufOpt(2000, "2 s  — Direct",    "Faible latence · démarrage rapide"),
            VodBufOpt(5000, "5 s  — Normal",    "Usage général · connexion stable"),
            VodBufOpt(12000, "12 s — Stabilité", "Connexion lente ou instable"),
        )
        val labels = opts.map { it.label }
        return VodBufferOptionAdapter(this, opts, labels)
    }

    /** Reconstruct the ExoPlayer with a new buffer duration, preserving position. */
    private fun applyVodBuffer(bufferMs: Int) {
        // Choosing the current value does nothing; the value is stored before either path runs,
        // since loadAndPlayVlc reads it.
        if (selectedBufferMs == bufferMs) return
        selectedBufferMs = bufferMs

        // ── VLC path ──────────────────────────────────────────────────────────
        if (selectedEngine == PlayerEngine.VLC) {
            // VLC takes the new caching only when it is rebuilt, so the stream restarts at the
            // current time.
            val pos = vlcPosition()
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

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(bufferMs, bufferMs * 6, bufferMs / 2, bufferMs)
            .build()

        // The new player reuses the first player's track selector and bandwidth meter.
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
        // An active external subtitle is rebuilt into the new item so it survives the player swap.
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
        newPlayer.seekTo(pos)
        // The previous play state is kept, so a paused video stays paused after the rebuild.
        newPlayer.playWhenReady = wasPlaying

        // The field is swapped only once the new player is fully set up, and the pollers are
        // posted again against it.
        player = newPlayer

        mainHandler.post(progressRunnable)
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    // ── Player setup ──────────────────────────────────────────────────────────

    private fun setupPlayer() {
        // The first player uses ExoPlayer's default load control rather than selectedBufferMs;
        // startMs is applied only when positive.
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
                if (startMs > 0) p.seekTo(startMs)
            }

        // The three pollers start here and run until removed by an engine or buffer change or by
        // onDestroy.
        mainHandler.post(progressRunnable)
        mainHandler.post(metricsRunnable)
        mainHandler.post(pingRunnable)
    }

    // ── Auto-reconnect ────────────────────────────────────────────────────────
    // Backoff exponentiel à partir de 3s, plafonné à 30s/essai, jusqu'à
    // maxReconnectAttempts essais ; ensuite l'overlay d'erreur est affiché.

    private fun currentStreamUrl(): String = if (isSeries && episodes.isNotEmpty())
        episodes.getOrNull(currentEpisodeIdx)?.url ?: streamUrl else streamUrl

    /**
     * The delay doubles from 3 s and is capped at 30 s: attempts 1-5 wait 3, 6, 12, 24 and 30 s,
     * since 3000 shl 4 = 48000 is capped. The counter rises before the wait, so the overlay shows
     * 1/5 first. Once five attempts are used, later calls only show the error overlay.
     */
    private fun scheduleReconnect() {
        if (reconnectAttempts >= maxReconnectAttempts) {
            mainHandler.post {
                reconnectOverlay.visibility = View.GONE
                errorContainer.visibility = View.VISIBLE
                errorText.text = "Échec de reconnexion après $maxReconnectAttempts tentatives"
            }
            return
        }
        // Any retry still waiting is dropped, so at most one is ever pending.
        cancelReconnect()
        val delayMs = (3000L shl reconnectAttempts).coerceAtMost(30_000L)
        val attemptIdx = ++reconnectAttempts
        mainHandler.post {
            reconnectOverlay.visibility = View.VISIBLE
            reconnectText.text = "Reconnexion… ($attemptIdx/$maxReconnectAttempts)"
            hideLoading()
            errorContainer.visibility = View.GONE
        }
        val r = Runnable {
            // The position is read when the retry runs, not when it was scheduled.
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

    /**
     * Also called on end of playback and episode change, so no retry fires after the item has
     * changed.
     */
    private fun cancelReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    // ── Watchdog de stall ──────────────────────────────────────────────────────
    // Si la lecture ne reprend pas toute seule dans `timeoutMs`, on relance.
    private fun startStallWatchdog(timeoutMs: Long = 20_000) {
        // Restarting the timer means repeated buffering events push the deadline further back
        // rather than stacking watchdogs.
        stallRunnable?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable { scheduleReconnect() }
        stallRunnable = r
        mainHandler.postDelayed(r, timeoutMs)
    }

    /**
     * Called on end of playback, on errors and on resume, so a finished or failed item never
     * triggers a stall retry.
     */
    private fun cancelStallWatchdog() {
        stallRunnable?.let { mainHandler.removeCallbacks(it) }
        stallRunnable = null
    }

    /** Annule watchdog + reconnect, cache l'overlay de reconnexion et les
     *  erreurs, et remet le compteur d'essais à 0 après 15s. */
    private fun onPlaybackResumed() {
        // Runs on ExoPlayer's Ready state and VLC's Playing event.
        cancelStallWatchdog()
        cancelReconnect()
        reconnectOverlay.visibility = View.GONE
        errorContainer.visibility = View.GONE
        // Remise à zéro différée.
        mainHandler.postDelayed({ reconnectAttempts = 0 }, 15_000)
    }

    // ── Track loading ─────────────────────────────────────────────────────────

    private fun loadAudioTracks(tracks: Tracks) {
        // Only supported tracks are listed; labels prefer the format label, then "LANG ·
        // channels", then "Audio n". A track in language "fr" with 6 channels becomes "FR · 6ch".
        audioTracks.clear()
        var idx = 0
        for (gi in 0 until tracks.groups.size) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                val fmt  = group.getTrackFormat(ti)
                val lang = fmt.language?.uppercase() ?: ""
                val ch   = when (fmt.channelCount) { 1 -> "Mono"; 2 -> "Stéréo"; else -> "${fmt.channelCount}ch" }
                // idx counts listed tracks only, so the fallback numbers have no gaps.
                val name = fmt.label ?: if (lang.isNotBlank()) "$lang · $ch" else "Audio ${idx + 1}"
                audioTracks.add(TrackEntry(gi, ti, name))
                idx++
            }
        }
    }

    /**
     * Same scheme as audio: format label, else uppercase language, else "Sous-titre n".
     */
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

    /**
     * A track of height 1080 and bitrate 4,500,000 becomes "1080p · 4500 kbps"; a track of unknown
     * height becomes "Vidéo n".
     */
    private fun loadVideoTracks(tracks: Tracks) {
        videoTracks.clear()
        for (gi in 0 until tracks.groups.size) {
            val group = tracks.groups[gi]
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                val fmt      = group.getTrackFormat(ti)
                val height   = if (fmt.height > 0) "${fmt.height}p" else ""
                val bitrate  = if (fmt.bitrate > 0) " · ${fmt.bitrate / 1000} kbps" else ""
                val name     = if (height.isNotBlank()) "$height$bitrate" else "Vidéo ${videoTracks.size + 1}"
                videoTracks.add(TrackEntry(gi, ti, name))
            }
        }
    }

    /**
     * Acts on ExoPlayer's parameters only. The index is stored even when the lookup fails, and the
     * new override replaces any earlier override on the same track group.
     */
    private fun applyAudioTrack(idx: Int) {
        selectedAudioIdx = idx
        val entry = audioTracks.getOrNull(idx) ?: return
        val tracks = player?.currentTracks ?: return
        val group = tracks.groups.getOrNull(entry.groupIdx) ?: return
        player?.let { p ->
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(entry.trackIdx)))
                .build()
        }
    }

    /**
     * -1 hides and empties the SubtitleView and disables text tracks; any other index enables
     * text, clears earlier text overrides and pins the chosen track.
     */
    private fun applySubsTrack(idx: Int) {
        selectedSubsIdx = idx
        if (idx == -1) {
            subtitleView.visibility = View.INVISIBLE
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
     * -1 clears video overrides so adaptive selection resumes; any other index pins the chosen
     * rendition.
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
     * Only selected tracks count, and when several of one type are selected the last wins;
     * resolution is written as width×height, for example "1920×1080".
     */
    private fun updateCodecChips(tracks: Tracks) {
        var videoCodec = ""; var resolution = ""; var audioCodec = ""
        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val f = group.getTrackFormat(i)
                when (group.type) {
                    C.TRACK_TYPE_VIDEO -> { videoCodec = simplifyCodec(f.codecs ?: ""); if (f.width > 0 && f.height > 0) resolution = "${f.width}×${f.height}" }
                    C.TRACK_TYPE_AUDIO -> audioCodec = simplifyCodec(f.codecs ?: "")
                }
            }
        }
        bindChip(chipVideoCodec, videoCodec); bindChip(chipResolution, resolution); bindChip(chipAudioCodec, audioCodec)
        // The divider between video and audio codec is hidden when no audio codec is known.
        chipCodecDivider.visibility = if (audioCodec.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Blank text hides the chip entirely instead of leaving an empty box.
     */
    private fun bindChip(tv: TextView, text: String) {
        if (text.isNotBlank()) { tv.text = text; tv.visibility = View.VISIBLE } else tv.visibility = View.GONE
    }

    /**
     * Looks at every video track, selected or not, so an adaptive stream shows the badge of its
     * tallest rendition; HDR means an ST 2084 or HLG transfer on any of them.
     */
    private fun updateQualityBadges(tracks: Tracks) {
        var maxHeight = 0
        var hasHdr = false
        for (group in tracks.groups) if (group.type == C.TRACK_TYPE_VIDEO)
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                if (fmt.height > maxHeight) maxHeight = fmt.height
                if (fmt.colorInfo?.colorTransfer  == C.COLOR_TRANSFER_ST2084 || fmt.colorInfo?.colorTransfer  == C.COLOR_TRANSFER_HLG) hasHdr = true
            }
        resetQualityBadges()
        if (maxHeight > 0) updateQualityBadgesByHeight(maxHeight)
        badgeHDR.setTextColor(if (hasHdr) 0xFFE50914.toInt() else 0xCCFFFFFF.toInt())
    }

    /**
     * Returns all eight badges, HDR included, to the dim default look before one is highlighted.
     */
    private fun resetQualityBadges() {
        listOf(badgeSD, badgeSdPlus, badgeHD, badgeFHD, badge2K, badge4K, badge8K, badgeHDR).forEach {
            it.setTextColor(0xCCFFFFFF.toInt()); it.setBackgroundResource(R.drawable.bg_res_badge)
        }
    }

    /**
     * Height bands: 240-479 SD, 480-719 SD+, 720-1079 HD, 1080-1439 FHD, 1440-2159 2K, 2160-4319
     * 4K, 4320 and above 8K; below 240 nothing is highlighted. A height of 1088 lands on FHD.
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
     * Matches the codec string's prefix: "avc1.640028" gives H.264 and "mp4a.40.2" gives AAC.
     * Unknown strings are cut to 7 characters, and a blank string stays blank.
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

    /**
     * Only commands the engine; the button follows later through onIsPlayingChanged or VLC's
     * Paused and Playing events.
     */
    private fun togglePlayPause() {
        if (selectedEngine == PlayerEngine.VLC) {
            val vlc = vlcPlayer ?: return
            if (vlc.isPlaying) vlc.pause() else vlc.play()
        } else {
            val p = player ?: return
            if (p.isPlaying) p.pause() else p.play()
        }
    }

    /**
     * Shows the action a press will do: pause while playing, play while paused.
     */
    private fun updatePlayButton() {
        iconPlay.setImageResource(if (isPlaying) R.drawable.ic_yt_pause else R.drawable.ic_yt_play)
        labelPlay.text = if (isPlaying) "Pause" else "Play"
    }

    /**
     * VLC reports length and time in ms; no player yields 0, which callers treat as unknown.
     */
    private fun vlcDuration(): Long = vlcPlayer?.length ?: 0L
    private fun vlcPosition(): Long = vlcPlayer?.time   ?: 0L

    /**
     * ExoPlayer's duration is C.TIME_UNSET, a negative value, until known, which the callers' <= 0
     * checks reject.
     */
    private fun exoDuration(): Long = player?.duration ?: 0L
    private fun exoPosition(): Long = player?.currentPosition ?: 0L

    private fun currentDuration(): Long = if (selectedEngine == PlayerEngine.VLC) vlcDuration() else exoDuration()
    private fun currentPosition(): Long = if (selectedEngine == PlayerEngine.VLC) vlcPosition() else exoPosition()

    /**
     * Does nothing while the duration is unknown. The preview starts from the real position, and
     * the HUD hide callback is removed.
     */
    private fun enterSeekMode() {
        if (currentDuration() <= 0) return
        isSeekMode = true
        seekPositionMs = currentPosition()
        progressThumb.setBackgroundResource(R.drawable.bg_vod_thumb_seek)
        mainHandler.removeCallbacks(hudHideRunnable)
    }

    /**
     * With apply false nothing seeks, and the next updateProgress tick puts the bar back at the
     * real position.
     */
    private fun exitSeekMode(apply: Boolean) {
        isSeekMode = false
        if (apply) {
            if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.setTime(seekPositionMs)
            else player?.seekTo(seekPositionMs)
        }
        progressThumb.setBackgroundResource(R.drawable.bg_yt_thumb)
        resetHudTimer()
    }

    /**
     * Steps add up on seekPositionMs and are clamped to the duration: at 00:05 a -10 s step gives
     * 0, and three right presses preview +30 s before Enter applies them.
     */
    private fun seekBy(deltaMs: Long) {
        val duration = currentDuration()
        if (duration <= 0) return
        seekPositionMs = (seekPositionMs + deltaMs).coerceIn(0L, duration)
        updateSeekPreview()
        showSeekOverlay(deltaMs)
    }

    /**
     * Draws the preview without seeking: on a 1000 px bar at 25 %, the played bar is 250 px and
     * the thumb centre sits at 250 px, clamped to 0 at the left edge.
     */
    private fun updateSeekPreview() {
        val duration = currentDuration()
        if (duration <= 0) return
        val trackWidth = progressContainer.width.toFloat()
        if (trackWidth <= 0) return
        val fraction = seekPositionMs.toFloat() / duration.toFloat()
        progressBar.layoutParams.width = (trackWidth * fraction).toInt()
        progressBar.requestLayout()
        val thumbX = (trackWidth * fraction) - (progressThumb.width / 2f)
        progressThumb.translationX = thumbX.coerceAtLeast(0f)
        timeCurrent.text = formatTime(seekPositionMs)
    }

    // ════════════════════════════════════════════════════════════
    private fun showSeekOverlay(deltaMs: Long) {
        // Shows only the single step, for example "−10s" with a true minus sign, and restarts the
        // 900 ms hide timer, so the overlay stays while keys repeat.
        val sign = if (deltaMs > 0) "+" else "−"
        seekText.text  = "$sign${Math.abs(deltaMs) / 1000}s"
        seekLabel.text = seekEpLabel.ifBlank { vodTitle }
        seekLabel.visibility = if (seekLabel.text.isNotBlank()) android.view.View.VISIBLE else android.view.View.GONE
        seekOverlay.visibility = android.view.View.VISIBLE
        mainHandler.removeCallbacks(seekHideRunnable)
        mainHandler.postDelayed(seekHideRunnable, 900)
    }

    // ── TIMELINE ──────────────────────────────────────────────────────────────

    @OptIn(UnstableApi::class)
    private fun updateProgress() {
        // Resolve raw ms values from whichever engine is active.
        val duration: Long
        val position: Long
        val buffered: Long

        // A missing player or an unknown length skips the whole tick, including the time labels;
        // the poller still runs again 500 ms later.
        if (selectedEngine == PlayerEngine.VLC) {
            val vlc = vlcPlayer ?: return
            duration = vlc.length.takeIf { it > 0 } ?: return
            position = vlc.time.coerceAtLeast(0L)
            buffered = position   // VLC has no separate buffered position; treat as equal
        } else {
            val exo = player ?: return
            duration = exo.duration.takeIf { it > 0 } ?: return
            position = exo.currentPosition
            buffered = exo.bufferedPosition
        }

        val containerW = progressContainer.width.toFloat()
        if (containerW <= 0f) return

        // During seek mode, leave the progress bar and current time untouched.
        if (!isSeekMode) {
            // Half an hour into a two-hour video on a 1200 px bar gives fraction 0.25 and a 300 px
            // played bar.
            val progressFrac = position.toFloat() / duration
            val bufferedFrac = buffered.toFloat() / duration

            val progressW = (containerW * progressFrac).toInt()
            val bufferedW = (containerW * bufferedFrac).toInt()

            progressBar.layoutParams.width = progressW
            progressBuffer.layoutParams.width = bufferedW
            progressBar.requestLayout()
            progressBuffer.requestLayout()

            // Position the seek thumb at the tip of the progress bar
            progressThumb.translationX = (containerW * progressFrac - progressThumb.width / 2f)
                .coerceAtLeast(0f)

            timeCurrent.text = formatTime(position)
        }
        timeTotal.text = formatTime(duration)

        // Remaining time badge — measured from the seek target while seeking
        val effectivePosition = if (isSeekMode) seekPositionMs else position
        val remaining = duration - effectivePosition
        // A remaining time of zero or less leaves the badge blank, rather than showing 00:00.
        remainingView.text = if (remaining > 0L) formatTime(remaining) else ""
    }

    // ── METRICS ───────────────────────────────────────────────────────────────

    @OptIn(UnstableApi::class)
    private fun updateMetrics() {
        // Bitrate comes from the bandwidth meter, else the current video format under ExoPlayer;
        // under VLC it comes from the media stats, else the stored track bitrate. Buffer fullness
        // follows the active engine's own signals.
        val exo = player ?: return
        val currentEngine = selectedEngine

        // ── Bitrate: bandwidth meter estimate, then per-engine fallbacks ──
        var bitrate = if (currentEngine == PlayerEngine.VLC) -1L else bandwidthMeter.bitrateEstimate
        if (bitrate <= 0L) {
            if (currentEngine == PlayerEngine.VLC) {
                try {
                    val m = vlcPlayer?.media
                    if (m != null) {
                        m.stats?.let { s ->
                            if (s.inputBitrate > 0f)
                                // The stats value is scaled by 8,000,000: an input bitrate of 0.5
                                // gives 4,000,000, shown as "4.0 Mbps".
                                bitrate = (s.inputBitrate * 8_000_000f).toLong()
                        }
                        m.release()
                    }
                } catch (_: Exception) {}
                // Stats not yet populated — fall back to the track bitrate.
                if (bitrate <= 0L) bitrate = vlcTrackBitrate
            }
            else if (currentEngine == PlayerEngine.EXOPLAYER)
                bitrate = exo.videoFormat?.bitrate?.toLong() ?: -1L
        }
        if (bitrate > 0L) {
            val kbps = bitrate / 1000
            // At 1000 kbps and above the value is shown in Mbps with one decimal, so 4500 kbps
            // reads "4.5 Mbps", with the default locale's decimal separator. Green from 2000 kbps,
            // orange from 500, red below.
            if (kbps >= 1000) {
                val mbps = String.format("%.1f", kbps / 1000.0)
                metricBitrate.text = "$mbps Mbps"
            } else {
                metricBitrate.text = "$kbps kbps"
            }
            metricBitrate.setTextColor(
                when {
                    kbps >= 2000 -> Color.parseColor("#4CAF50")
                    kbps >= 500  -> Color.parseColor("#FF9800")
                    else         -> Color.parseColor("#E53935")
                }
            )
        } else {
            // Bitrate not available.
            metricBitrate.text = "—"
            metricBitrate.setTextColor(Color.parseColor("#444444"))
        }

        // ── Buffer fullness: engine-aware ───────────────────────────────
        val bufPct: Int
        if (currentEngine == PlayerEngine.VLC) {
            // VLC: use the live Buffering event percentage (0-100), or 80 when playing.
            bufPct = when {
                // A running buffering event shows at least 1 %, so even 0 % buffering gets a
                // coloured bar.
                vlcIsBuffering -> vlcBufferingPercent.coerceAtLeast(1)
                vlcPlayer?.isPlaying == true -> 80   // buffering done — show a solid green
                else -> 0
            }
        } else {
            // ExoPlayer: totalBufferedDuration gives the ms of media buffered ahead.
            // 10 s of buffered media counts as a full bar.
            val isBuffering = exo.playbackState == Player.STATE_BUFFERING
            val bufferedMs  = exo.totalBufferedDuration.coerceAtLeast(0L)
            bufPct = when {
                // 10 s of media ahead counts as 100 %: 3 s gives 30 %, 12 s is capped at 100, and
                // 50 ms computes to 0 and is raised to 1.
                bufferedMs > 0 -> (bufferedMs * 100L / 10_000L).toInt().coerceIn(1, 100)
                isBuffering    -> 5    // open-connection, no bytes decoded yet
                exo.isLoading  -> 35   // reading from stream but nothing rendered yet
                exo.isPlaying  -> 80   // playing with nothing reported as buffered
                else           -> 0    // idle / ended
            }
        }
        val bufColor = if (bufPct > 0)
            // Hue is the percentage times 1.2, so 0-100 spans red to green: 50 % gives hue 60,
            // yellow.
            Color.HSVToColor(floatArrayOf(bufPct * 1.2f, 0.85f, 0.9f))
        else
            Color.parseColor("#444444")
        metricBufferBar.progress = bufPct
        metricBufferBar.progressDrawable.setColorFilter(bufColor, android.graphics.PorterDuff.Mode.SRC_IN)
        metricBuffer.text = if (bufPct > 0) "$bufPct%" else "—"
        metricBuffer.setTextColor(bufColor)
    }

    // ── PING ──────────────────────────────────────────────────────────────────

    private fun measurePing() {
        // Times a TCP connect to the stream host, on the URL's port or 443/80 by scheme, with a 3
        // s timeout. Under 100 ms is green, under 300 orange, slower red; any failure shows "—".
        if (streamUrl.isBlank()) return
        val urlToResolve = streamUrl
        Thread {
            try {
                val url  = java.net.URL(urlToResolve)
                val host = url.host ?: return@Thread
                val port = if (url.port > 0) url.port else if (url.protocol == "https") 443 else 80
                val t    = System.currentTimeMillis()
                java.net.Socket().use { sock ->
                    sock.connect(java.net.InetSocketAddress(host, port), 3000)
                }
                val ms = System.currentTimeMillis() - t
                mainHandler.post {
                    metricPing.text = "${ms}ms"
                    metricPing.setTextColor(
                        when { ms < 100 -> Color.parseColor("#4CAF50")
                               ms < 300 -> Color.parseColor("#FF9800")
                               else     -> Color.parseColor("#E53935") }
                    )
                }
            } catch (_: Exception) {
                mainHandler.post {
                    metricPing.text = "—"
                    metricPing.setTextColor(Color.parseColor("#444444"))
                }
            }
        }.start()
    }

    /**
     * When the HUD was hidden, focus resets to the first visible button: episodes when shown,
     * otherwise play.
     */
    private fun showHud() {
        if (activePanel() != null) return   // panel has focus — don't touch HUD
        val wasHidden = hudContainer.visibility == android.view.View.GONE
        hudContainer.visibility = android.view.View.VISIBLE
        resetHudTimer()
        if (wasHidden) {
            // Reset focus to the first VISIBLE button
            val firstVisible = actionBtnViews.indexOfFirst { it.visibility != android.view.View.GONE }
            hudBtnFocus = if (firstVisible >= 0) firstVisible else 0
            updateHudButtonFocus()
        }
    }

    /**
     * The removal before posting keeps a single hide pending, so each call moves the deadline to 4
     * s from now.
     */
    private fun resetHudTimer() {
        mainHandler.removeCallbacks(hudHideRunnable)
        mainHandler.postDelayed(hudHideRunnable, HUD_TIMEOUT_MS)
    }

    // ── PANELS ────────────────────────────────────────────────────────────────

    private fun openPanel(panel: FrameLayout) {
        // Only one panel is visible at a time; the HUD and its hide timer are removed so the HUD
        // does not return over the panel.
        panelEpisodes.visibility = android.view.View.GONE
        panelSettings.visibility = android.view.View.GONE
        panel.visibility         = android.view.View.VISIBLE
        hudContainer.visibility  = android.view.View.GONE
        mainHandler.removeCallbacks(hudHideRunnable)
    }

    /**
     * Focus always returns to play (1), whichever button opened the panel, and the HUD countdown
     * starts again.
     */
    private fun closePanel() {
        panelEpisodes.visibility = android.view.View.GONE
        panelSettings.visibility = android.view.View.GONE
        hudContainer.visibility  = android.view.View.VISIBLE
        hudBtnFocus = 1
        updateHudButtonFocus()
        resetHudTimer()
    }

    /**
     * Episodes take precedence when both are visible; null means no side panel is open.
     */
    private fun activePanel(): FrameLayout? =
        if (panelEpisodes.visibility == android.view.View.VISIBLE) panelEpisodes
        else if (panelSettings.visibility == android.view.View.VISIBLE) panelSettings
        else null

    // ── UTIL ──────────────────────────────────────────────────────────────────

    private fun buildEpLabel(ep: VodEpisode): String =
        "$seriesName  ·  S${ep.season} E${ep.episode.toString().padStart(2, '0')}"

    /**
     * Out-of-range indices do nothing. Progress is saved under the outgoing key first, then
     * per-item track, subtitle and reconnect state is reset, the new URL is loaded from the start,
     * and the episode list is refreshed with focus.
     */
    private fun playEpisode(idx: Int) {
        if (idx < 0 || idx >= episodes.size) return
        saveProgress()
        currentEpisodeIdx = idx
        val ep = episodes[idx]
        // For series name "Show", season 2 and episode 5 the label is "Show  ·  S2 E05": the
        // episode is padded to two digits, the season is not.
        seekEpLabel = buildEpLabel(ep)
        movieId = ep.id
        if (profileId.isNotBlank())
            // The per-episode key joins server, code, profile and episode id; it is rebuilt only
            // when profileId is set.
            progressKey = "vod_progress|$serverUrl|$code|$profileId|${ep.id}"
        vodTitle = ep.title
        titleTop.text = vodTitle
        videoTitle.text = vodTitle
        selectedAudioIdx = -1
        selectedSubsIdx = -1
        selectedVideoIdx = -1
        selectedExtSubKey = null
        // Cache results belong to the old title, so the next subtitle screen opening fetches again
        // for the new one.
        extSubTracks.clear()
        subFetchDone = false
        subFetchLoading = false
        cancelStallWatchdog()
        cancelReconnect()
        // A new episode starts with the full retry budget.
        reconnectAttempts = 0
        reconnectOverlay.visibility = View.GONE
        when (selectedEngine) {
            PlayerEngine.VLC -> loadAndPlayVlc(ep.url, 0L)
            else -> {
                player?.apply {
                    // setMediaItem without a position starts the new episode from the beginning.
                    setMediaItem(MediaItem.fromUri(ep.url))
                    prepare()
                    play()
                }
            }
        }
        refreshEpisodesAdapter()
    }

    /**
     * Decodes the poster on a plain thread and posts it back; a failed download hides the image,
     * while a stream that does not decode sets a null bitmap.
     */
    private fun loadThumbIfNeeded() {
        if (posterUrl.isBlank()) {
            thumb.visibility = View.GONE
            return
        }
        thumb.visibility = View.VISIBLE
        Thread {
            try {
                val bmp = BitmapFactory.decodeStream(URL(posterUrl).openStream())
                runOnUiThread { thumb.setImageBitmap(bmp) }
            } catch (_: Exception) {
                runOnUiThread { thumb.visibility = View.GONE }
            }
        }.start()
    }


    /**
     * Folds each UTF-16 code unit into a 64-bit state with XOR then a multiply, wrapping on
     * overflow, and prints the result as unsigned hex padded to 16 digits, giving a fixed-length
     * file name for any key.
     */
    private fun fnvHash(key: String): String {
        var h = -0x340d631b7bdddcdbL
        for (c in key) { h = h xor c.code.toLong(); h *= 0x100000001b3L }
        return h.toULong().toString(16).padStart(16, '0')
    }

    /**
     * Uses the api_cache folder in app-private storage and creates it on first use.
     */
    private fun fileCacheDir(): java.io.File {
        val dir = java.io.File(filesDir, "api_cache")
        dir.mkdirs()
        return dir
    }

    /**
     * Converts a string list to a JSONArray in the same order.
     */
    private fun jsonArrayFromList(list: List<String>): org.json.JSONArray {
        val arr = org.json.JSONArray()
        for (s in list) arr.put(s)
        return arr
    }

    /**
     * A missing file, unreadable file or bad JSON all give an empty set, so callers cannot tell
     * "no favourites" from a read error.
     */
    private fun readFileCacheStringList(key: String): MutableSet<String> {
        val hash = fnvHash(key)
        val file = java.io.File(fileCacheDir(), "$hash.json")
        android.util.Log.d("FAV_VOD", "READ key=$key hash=$hash exists=${file.exists()}")
        return try {
            if (!file.exists()) return mutableSetOf()
            val raw = file.readText()
            android.util.Log.d("FAV_VOD", "READ raw=$raw")
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
        } catch (t: Throwable) {
            android.util.Log.e("FAV_VOD", "READ ERROR: $t")
            mutableSetOf()
        }
    }

    /**
     * The ids are sorted for stable output and written to a .tmp file that is then renamed onto
     * the .json name, so the target is replaced in one rename rather than rewritten in place; the
     * rename result is only logged.
     */
    private fun writeFileCacheStringList(key: String, ids: MutableSet<String>) {
        try {
            val dir = fileCacheDir()
            val hash = fnvHash(key)
            val content = jsonArrayFromList(ids.sorted()).toString()
            android.util.Log.d("FAV_VOD", "WRITE key=$key hash=$hash content=$content")
            val tmp = java.io.File(dir, "$hash.json.tmp")
            tmp.writeText(content)
            val renamed = tmp.renameTo(java.io.File(dir, "$hash.json"))
            android.util.Log.d("FAV_VOD", "WRITE rename=$renamed path=${dir.absolutePath}")
        } catch (t: Throwable) {
            android.util.Log.e("FAV_VOD", "WRITE ERROR: $t")
        }
    }


    /**
     * Series use seriesId, which readExtras already falls back to movieId.
     */
    private fun favId(): String = if (isSeries && seriesId.isNotBlank()) seriesId else movieId

    /**
     * Films and series keep separate lists per server, code and profile.
     */
    private fun vodFavoriteKey(): String {
        if (isSeries) return "series_favorites|$serverUrl|$code|$profileId"
        return "vod_favorites|$serverUrl|$code|$profileId"
    }

    /**
     * Runs synchronously on the main thread during bindViews.
     */
    private fun checkFavoriState() {
        val key = vodFavoriteKey()
        val ids = readFileCacheStringList(key)
        isFavori = ids.contains(favId())
        updateFavoriIcon()
    }

    /**
     * Order: local file, cache invalidation, icon, then the server sync on a background thread;
     * the server's reply never changes the local state.
     */
    private fun toggleFavori() {
        val key = vodFavoriteKey()
        val ids = readFileCacheStringList(key)
        val nowFavori = !isFavori
        if (nowFavori) ids.add(favId()) else ids.remove(favId())
        // Sauvegarde synchrone avant tout
        writeFileCacheStringList(key, ids)
        // Invalide le cache Flutter des favoris
        invalidateFlutterFavoritesApiCache()
        isFavori = nowFavori
        updateFavoriIcon()
        Thread { syncFavoriServer(nowFavori) }.start()
    }

    /** Supprime les entrées de api_cache correspondant aux favoris films/séries. */
    private fun invalidateFlutterFavoritesApiCache() {
        // The "principal" entry is always deleted, plus the profile-specific one when profileId is
        // set.
        val type = if (isSeries) "series" else "films"
        val keys = mutableListOf("home_api_cache|$serverUrl|$code|favorites_${type}_api|principal")
        if (profileId.isNotBlank()) keys.add("home_api_cache|$serverUrl|$code|favorites_${type}_api|$profileId")
        val dir = fileCacheDir()
        for (key in keys) {
            val hash = fnvHash(key)
            java.io.File(dir, "$hash.json").delete()
        }
    }

    /**
     * Sends a GET to cat.php with the URL-encoded device values; the action code differs between
     * adding and removing, and id_cat is series or vod. The reply is only logged and failures are
     * swallowed.
     */
    private fun syncFavoriServer(adding: Boolean) {
        val chId = favId()
        // Without a server host or an id nothing is sent.
        if (serverUrl.isBlank() || chId.isBlank()) return
        val action = if (adding) "05" else "06"
        val idCat = if (isSeries) "series" else "vod"
        val params = "code=${encode(code)}&mac_adress=${encode(mac)}&serial=${encode(serial)}" +
                "&token=${encode(token)}&model=${encode(model)}&action=$action" +
                "&id_cat=$idCat&id_ch=${encode(chId)}"
        val reqUrl = "http://$serverUrl/cat.php?$params"
        android.util.Log.d("FAV_VOD", "syncFavoriServer URL: http://$serverUrl/cat.php")
        Thread {
            try {
                val conn = (URL(reqUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 5_000; connect()
                }
                val resp = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                android.util.Log.d("FAV_VOD", "syncFavoriServer RESPONSE: $resp")
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * Form encoding: spaces become "+" and reserved characters are percent-escaped.
     */
    private fun encode(v: String) = java.net.URLEncoder.encode(v, "UTF-8")

    /**
     * The label names what a press will do next: while favourite, it offers removal.
     */
    private fun updateFavoriIcon() {
        if (isFavori) {
            iconFavoris.setImageResource(R.drawable.ic_yt_favorite_on)
            labelFavoris.text = "Retiré"
        } else {
            iconFavoris.setImageResource(R.drawable.ic_yt_favorite_off)
            labelFavoris.text = "Favoris"
        }
    }


    /**
     * Positions below 5 s are not saved, so an earlier stored value stays: quitting at 00:03 keeps
     * whatever was saved before.
     */
    private fun saveProgress() {
        val pos = currentPosition()
        if (progressKey.isNotBlank() && pos >= 5_000L)
            getSharedPreferences("vod_prefs", Context.MODE_PRIVATE).edit()
                .putLong(progressKey, pos).apply()
    }

    /**
     * VLC is rebuilt at the current position; ExoPlayer is prepared again with its existing item
     * and position.
     */
    private fun retryPlayback() {
        errorContainer.visibility = View.GONE
        showLoading()
        if (selectedEngine == PlayerEngine.VLC) loadAndPlayVlc(currentStreamUrl(), currentPosition())
        else { player?.prepare(); player?.play() }
    }

    // ── Touch ─────────────────────────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Reached only by touches that no child view handled; a lift on a hidden HUD shows it, and
        // every event is consumed.
        if (event.action == MotionEvent.ACTION_UP && hudContainer.visibility == View.GONE)
            showHud()
        return true
    }

    // ── Remote control ────────────────────────────────────────────────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Captured before showHud runs, so the first key on a hidden HUD only wakes it: Enter then
        // activates nothing and Down is consumed. Every key-down shows the HUD; key-ups go to
        // default handling.
        val hudWasHidden = hudContainer.visibility == View.GONE
        if (event.action == KeyEvent.ACTION_DOWN) showHud()
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                when {
                    // Enter applies a pending seek first, then lets an open panel's list handle
                    // it, and only then clicks the focused HUD button.
                    isSeekMode    -> exitSeekMode(apply = true)
                    activePanel() != null -> return super.dispatchKeyEvent(event)
                    !hudWasHidden -> activateHudButton()
                }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE      -> { togglePlayPause(); return true }
            // Rewind and fast-forward enter seek mode from the current position on first press;
            // the target is applied only by Enter or a touch release.
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD     -> { if (!isSeekMode) enterSeekMode(); seekBy(-SEEK_STEP_MS); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> { if (!isSeekMode) enterSeekMode(); seekBy(SEEK_STEP_MS); return true }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Inside a panel, Up moves through the list; otherwise it starts seek mode without
                // moving the target.
                if (activePanel() != null || isSeekMode) return super.dispatchKeyEvent(event)
                enterSeekMode()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when {
                    // Down cancels a pending seek, or is swallowed when it only woke the HUD.
                    isSeekMode -> exitSeekMode(apply = false)
                    activePanel() == null && hudWasHidden -> {}
                    else       -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when {
                    isSeekMode            -> seekBy(-SEEK_STEP_MS)
                    activePanel() == null -> moveHudFocus(-1)
                    else                  -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    isSeekMode            -> seekBy(SEEK_STEP_MS)
                    activePanel() == null -> moveHudFocus(+1)
                    else                  -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            // Back is always consumed here and handled by handleBack, never by the default
            // activity handling.
            KeyEvent.KEYCODE_BACK -> {
                handleBack(); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Priority: cancel a pending seek, then close an open panel, and only then leave the player.
     */
    private fun handleBack() {
        when {
            isSeekMode            -> exitSeekMode(apply = false)
            activePanel() != null -> closePanel()
            else                  -> sendResultAndFinish()
        }
    }

    /**
     * Saves progress, then returns position, duration, movie id and favourite state; episode_id is
     * added only for a series with a valid index.
     */
    private fun sendResultAndFinish() {
        saveProgress()
        setResult(RESULT_OK, Intent().apply {
            putExtra("position_ms", currentPosition())
            putExtra("duration_ms", currentDuration())
            putExtra("movie_id", movieId)
            putExtra("is_favorite", isFavori)
            if (isSeries && currentEpisodeIdx < episodes.size)
                putExtra("episode_id", episodes[currentEpisodeIdx].id)
        })
        finish()
    }

    // ── Responsive phone ──────────────────────────────────────────────
    private fun applyPhoneDimsIfNeeded() {
        // The settings panel's first child takes 35 % of the screen width, 1920 px giving 672 px.
        // Screens under 600 dp smallest width get 8 dp HUD margins, others 22 dp; on those smaller
        // screens the visible action cells also get 18 dp icons and 10 sp labels.
        val smallestWidthDp = resources.configuration.smallestScreenWidthDp
        val dm = resources.displayMetrics
        // Panel width
        val panelWidth = (dm.widthPixels * 0.35f).toInt()
        findViewById<FrameLayout?>(R.id.vod_settings_panel)
            ?.getChildAt(0)?.let { child ->
                child.layoutParams = child.layoutParams.also { it.width = panelWidth }
            }
        // HUD margins
        val marginH = if (smallestWidthDp < 600) dpToPx(dm, 8f) else dpToPx(dm, 22f)
        val marginBot = if (smallestWidthDp < 600) dpToPx(dm, 8f) else dpToPx(dm, 22f)
        findViewById<LinearLayout?>(R.id.vod_bottom_panel)?.let { panel ->
            (panel.layoutParams as? FrameLayout.LayoutParams)?.apply {
                marginStart = marginH; marginEnd = marginH; bottomMargin = marginBot
                panel.layoutParams = this
            }
        }
        // Icon + text sizes on phone
        if (smallestWidthDp < 600) {
            val iconPx = dpToPx(dm, 18f)
            val txtSpSmall = 10f
            val pad = dpToPx(dm, 10f)
            val cardPadV = dpToPx(dm, 6f)
            listOf(actionEpisodes, actionPlay, actionFavoris, actionReglage)
                .forEach { cell ->
                    if (cell.visibility == View.GONE) return@forEach
                    val col = cell.getChildAt(0) as? LinearLayout ?: return@forEach
                    col.setPadding(pad, 0, pad, cardPadV)
                    (col.getChildAt(0) as? ImageView)?.layoutParams =
                        LinearLayout.LayoutParams(iconPx, iconPx)
                    (col.getChildAt(1) as? TextView)?.textSize = txtSpSmall
                }
        }
    }

    // External subtitle entry
    data class ExtSubEntry(
        val key: String,
        val label: String,
        val lang: String,
        val url: String
    )
    // Subtitle search result
    data class OsSubEntry(val fileId: Int, val lang: String, val label: String)


    /** VOD episode entry. */
    data class VodEpisode(
        val id: String,
        val title: String,
        val url: String,
        val season: Int,
        val episode: Int
    )

    /** Subtitle header info. */
    private data class SubtitleInfo(
        val key: String,
        val cleanTitle: String,
        val year: String,
        val lang: String
    )

    /**
     * One hour and above uses H:MM:SS, otherwise MM:SS, and sub-second time is dropped: 3,725,000
     * ms gives "1:02:05", 65,000 ms gives "01:05".
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%02d:%02d".format(m, ss)
    }

    /**
     * Pauses whichever engine is active and records whether it was playing before the pause.
     */
    override fun onPause() { super.onPause(); resumeOnStart = isPlaying; if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.pause() else player?.pause() }
    /**
     * Resumes the active engine only when it was playing before onPause.
     */
    override fun onResume() { super.onResume(); if (resumeOnStart) if (selectedEngine == PlayerEngine.VLC) vlcPlayer?.play() else player?.play() }
    /**
     * Progress is saved before release while currentPosition can still read the engine, and all
     * handler callbacks are removed so no poller or retry touches a released player.
     */
    override fun onDestroy() { super.onDestroy(); saveProgress(); mainHandler.removeCallbacksAndMessages(null); releaseVlc(); player?.release(); player = null }

    /**
     * The spin is restarted on every show, and hideLoading clears it before hiding.
     */
    private fun showLoading() { loading.visibility = View.VISIBLE; startSpinAnimation(loading) }
    private fun hideLoading() { loading.clearAnimation(); loading.visibility = View.GONE }

    /**
     * One turn every 900 ms around the view's centre, repeating forever at constant speed.
     */
    private fun startSpinAnimation(view: View) {
        val anim = android.view.animation.RotateAnimation(
            0f, 360f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 900
        anim.repeatCount = android.view.animation.Animation.INFINITE
        anim.interpolator = android.view.animation.LinearInterpolator()
        view.startAnimation(anim)
    }

    private fun setupSettingsPanel() {}

    /**
     * Group and track indices into ExoPlayer's Tracks; they are looked up again in currentTracks
     * when applied, so they only fit the track layout they were read from.
     */
    data class TrackEntry(val groupIdx: Int, val trackIdx: Int, val label: String)

    // ── Subtitle rows ────────────────────────────────────────────────────────
    enum class SubRowKind { DISABLED, HEADER, NATIVE, EXT, OS_RESULT, LOADING }
    /**
     * idx points into subsTracks, extSubTracks or osSubResults depending on kind, and is -1 for
     * rows with no target.
     */
    internal data class SubRow(val kind: SubRowKind, val label: String = "", val idx: Int = -1)
}
