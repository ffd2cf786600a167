package com.obnovan.android

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.ui.SubtitleView

class VodPlayerActivity : Activity() {

    // ── Vues ──
    private lateinit var surface: SurfaceView
    private lateinit var subtitleView: SubtitleView
    // ── Métriques ──
    private lateinit var metricBitrate: TextView
    private lateinit var metricPing: TextView
    private lateinit var metricBufferBar: ProgressBar
    private lateinit var metricBuffer: TextView
    private lateinit var loading: View
    private lateinit var errorContainer: View
    private lateinit var errorText: TextView
    private lateinit var retryBtn: View
    private lateinit var reconnectOverlay: LinearLayout
    private lateinit var reconnectText: TextView

    // ── Seek overlay ──
    private lateinit var seekOverlay: View
    private lateinit var seekText: TextView
    private lateinit var seekLabel: TextView
    private var isSeekMode = false
    private var seekPositionMs = 0L

    // ── HUD ──
    private lateinit var hudContainer: FrameLayout

    // Top
    private lateinit var backBtn: View
    private lateinit var titleTop: TextView
    private lateinit var categoryTop: TextView

    // QuickInfo chips
    private lateinit var chipCategory: TextView
    private lateinit var chipVideoCodec: TextView
    private lateinit var chipResolution: TextView
    private lateinit var chipCodecDivider: View
    private lateinit var chipAudioCodec: TextView

    // Badges
    private lateinit var badgeSD: TextView
    private lateinit var badgeSdPlus: TextView
    private lateinit var badgeHD: TextView
    private lateinit var badgeHDR: TextView
    private lateinit var badgeFHD: TextView
    private lateinit var badge2K: TextView
    private lateinit var badge4K: TextView
    private lateinit var badge8K: TextView

    // Thumb + métadonnées
    private lateinit var thumb: ImageView
    private lateinit var videoTitle: TextView
    private lateinit var remainingView: TextView

    // Progress (custom seekbar OSD)
    private lateinit var progressContainer: FrameLayout
    private lateinit var progressBar: View
    private lateinit var progressBuffer: View
    private lateinit var progressThumb: View
    private lateinit var timeCurrent: TextView
    private lateinit var timeTotal: TextView

    // Boutons action + top labels
    private lateinit var actionEpisodes: FrameLayout

    private lateinit var actionPlay: FrameLayout

    private lateinit var actionFavoris: FrameLayout

    private lateinit var actionReglage: FrameLayout

    private val actionBtnViews = mutableListOf<FrameLayout>()
    private val actionTopViews = mutableListOf<View>()

    // Icônes des boutons
    private lateinit var iconPlay: ImageView
    private lateinit var labelPlay: TextView

    private lateinit var iconFavoris: ImageView
    private lateinit var labelFavoris: TextView

    // ── Panels drawer ──
    private lateinit var panelEpisodes: FrameLayout
    private lateinit var panelSettings: FrameLayout
    private lateinit var episodesList: ListView
    private lateinit var episodesSeasonSep: View
    private lateinit var episodesTabsScroll: ScrollView
    private lateinit var episodesTabsRow: LinearLayout
    private lateinit var settingsList: ListView

    private lateinit var settingsTitle: TextView
    private lateinit var settingsSubtitle: TextView
    private lateinit var settingsBackBtn: FrameLayout

    private var hudBtnFocus = 1 // Play par défaut
    private var currentEpisodeIdx = 0

    // ── État ──
    private var vodTitle: String? = null
    private var genre: String = ""
    private var categoryName: String = ""
    private var niv3: String = ""
    private var niv2: String = ""
    private var isSeries = false
    private var hasVodFeatures = false
    private var currentSeasonTab = 0

    private val episodes = mutableListOf<VodEpisode>()

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var hudHideRunnable: Runnable

    // ── Init ──

    private fun bindViews() {
        // Reads vodTitle, genre, the category levels, isSeries, episodes and hasVodFeatures, so
        // those must be set before this runs. Otherwise the texts and the optional buttons come
        // out empty or hidden.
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
        // The order here fixes the meaning of hudBtnFocus and must match actionTopViews: 0
        // episodes, 1 play, 2 subtitles, 3 favourites, 4 settings.
        actionBtnViews += listOf(
            actionEpisodes,
            actionPlay,
            findViewById<FrameLayout>(R.id.action_subs),

            actionFavoris,
            actionReglage
        )
        // This list runs in parallel with actionBtnViews. The top label at the same index is shown
        // when that button has focus.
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
            // Chip priority is genre, then niv2, then categoryName, then niv3. If all are blank,
            // the chip keeps its layout visibility.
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
        // With both levels the crumb reads "NIV3  ›  niv2". Only niv3 is upper-cased in that case.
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
        // A series with a single episode gets no episodes button.
        if (isSeries && episodes.size > 1) {
            actionEpisodes.visibility = View.VISIBLE
        }
        if (hasVodFeatures) {
            actionFavoris.visibility = View.VISIBLE
            checkFavoriState()
        }
        // Boutons top-side
        backBtn.setOnClickListener { handleBack() }
        retryBtn.setOnClickListener { retryPlayback() }
        // Tap sur la vidéo : si HUD caché → afficher ; si HUD visible → play/pause
        surface.setOnClickListener {
            // The first tap only reveals the HUD. Play/pause is not toggled while a panel is open
            // or a seek drag is in progress.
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
        progressContainer.setOnTouchListener { v, event ->
            val dur = currentDuration()
            // With no known duration or no measured width, the touch is not consumed and no seek
            // is possible.
            if (dur <= 0) return@setOnTouchListener false
            val totalW = v.width.toFloat()
            if (totalW <= 0) return@setOnTouchListener false
            // The touch is clamped to the bar. For example, width 1000 px, x 250 and duration
            // 3,600,000 ms give 900,000 ms.
            val fraction = (event.x / totalW).coerceIn(0f, 1f)

            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    showHud()
                    // Seek mode is entered only once per drag. The hide timer is cancelled so the
                    // HUD stays up while the finger is down.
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
                    // Only a real release seeks, using the final finger position. A cancelled
                    // gesture leaves playback where it was.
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

    private fun setupOsdButtons() {
        actionPlay.setOnClickListener { togglePlayPause() }
        actionEpisodes.setOnClickListener { openEpisodesPanel() }
        // Index 2 is the subtitles button, which has no named field.
        actionBtnViews[2].setOnClickListener { openSubtitlePanelDirect() }
        actionFavoris.setOnClickListener { toggleFavori() }
        actionReglage.setOnClickListener {
            // Focus is set to the settings slot so it sits on the settings button when the HUD
            // shows again.
            hudBtnFocus = 4
            openVodSettingsPanel()  // ← panel Réglages VOD unifié
        }
    }

    /**
     * INVISIBLE rather than GONE keeps every label's space, so the button row does not shift as
     * focus moves.
     */
    private fun updateHudButtonFocus() {
        actionTopViews.forEachIndexed { idx, v ->
            v.visibility = if (idx == hudBtnFocus) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Moves focus by delta, wrapping at both ends and skipping GONE buttons.
     */
    private fun moveHudFocus(delta: Int) {
        var next = hudBtnFocus
        // This loop makes at most one full turn. If no button is visible, focus stays where it
        // was.
        repeat(actionBtnViews.size) {
            // Adding size keeps the value non-negative for delta -1. For example, with 5 buttons,
            // from 0 the focus moves to (−1+5)%5 = 4.
            next = ((next + delta) + actionBtnViews.size) % actionBtnViews.size
            if (actionBtnViews[next].visibility != View.GONE) {
                hudBtnFocus = next; updateHudButtonFocus(); resetHudTimer(); return
            }
        }
    }

    private fun activateHudButton() {
        // getOrNull guards against a focus index beyond the list.
        actionBtnViews.getOrNull(hudBtnFocus)?.performClick()
    }

    private fun setupPanels() {

        setupSettingsPanel()
    }

    // ── Panel Episodes ──

    /** Ouvre le panel des épisodes, avec les tabs de saison s'il y en a plusieurs. */
    private fun openEpisodesPanel() {
        // Focus goes to the episodes slot, which is the button that opened this panel.
        hudBtnFocus = 0
        // 1. Calculer les saisons disponibles
        val seasons = episodes.map { it.season }.distinct().sorted()

        // 2. Build les tabs de saisons si plus d'une saison
        if (seasons.size > 1) {
            // The tab opens on the current episode's season, falling back to the lowest season
            // when the index is out of range.
            episodesSeasonSep.visibility = View.VISIBLE
            episodesTabsScroll.visibility = View.VISIBLE
            // Tab active = saison de l'épisode courant
            currentSeasonTab =
                episodes.getOrNull(currentEpisodeIdx)?.season ?: seasons.first()
            buildSeasonTabs(seasons)
        } else {
            episodesSeasonSep.visibility = View.GONE
            episodesTabsScroll.visibility = View.GONE
            // With one season or none there are no tabs. If the episode list is empty, season 1 is
            // assumed.
            currentSeasonTab = seasons.firstOrNull() ?: 1
        }

        // 3. Build adapter
        refreshEpisodesAdapter(focusList = false)

        // The adapter is filled before the panel is shown, so it never opens empty or stale.
        openPanel(panelEpisodes)
        // Focus sur la liste
        episodesList.post {
            // Posted so focus is requested after the list has laid out its rows.
            episodesList.requestFocus()
        }
    }

}
