package com.obnovan.android

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class VodPlayerActivity : Activity() {

    private var selectedEngine: PlayerEngine = PlayerEngine.EXOPLAYER
    private var selectedBufferMs = 5000
    // ── Episodes panel ────────────────────────────────────────────────────────
    private lateinit var episodesList: ListView
    private lateinit var episodesTabsRow: LinearLayout

    // ── Settings panel ────────────────────────────────────────────────────────
    private lateinit var panelSettings: FrameLayout
    private lateinit var settingsTitle: TextView
    private lateinit var settingsSubtitle: TextView
    private lateinit var settingsList: ListView

    // ── Episode data ──────────────────────────────────────────────────────────
    private val episodes: MutableList<VodEpisode> = mutableListOf()
    private var currentEpisodeIdx = 0
    private var currentSeasonTab = 0
    private var vodTitle: String? = null
    private var subFetchDone = false
    private var subFetchLoading = false
    private val audioTracks: MutableList<TrackEntry> = mutableListOf()
    private val videoTracks: MutableList<TrackEntry> = mutableListOf()

    private var selectedAudioIdx = 0
    /**
     * The resolution list puts "Auto" at row 0, so row N selects video track N-1 and row 0 passes
     * -1.
     */
    private var selectedVideoIdx = 0  // -1 = auto

    private enum class PlayerEngine { EXOPLAYER, VLC }

    // ── Settings sub-screen state ─────────────────────────────────────────────
    private enum class SettingsScreenVod { MAIN, ENGINE, BUFFER, TRACK, RESOLUTION, SUBTITLE }

    // ── Season tabs (thin red line style) ────────────────────────────────────
    private fun buildSeasonTabs(seasons: List<Int>) {
        // Tabs are rebuilt on every season click, so old views must be cleared first or tabs would
        // pile up.
        episodesTabsRow.removeAllViews()
        val dm = resources.displayMetrics
        var focusView: View? = null

        seasons.forEach { season ->
            val isSelected = season == currentSeasonTab

            val bg = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    // The dp values are scaled by density. At density 2.0 this gives a 4 px stroke
                    // and a 12 px corner radius.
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
                setOnClickListener {
                    currentSeasonTab = season
                    // The whole row is rebuilt so every tab's text colour and underline match the
                    // new selection. Seasons are recomputed from the episodes, sorted and without
                    // duplicates.
                    buildSeasonTabs(episodes.map { it.season }.distinct().sorted())
                    refreshEpisodesAdapter(focusList = false)
                }
            }

            val txt = TextView(this@VodPlayerActivity).apply {
                text           = "Saison $season"
                textSize       = 12f
                setTypeface(null, Typeface.BOLD)
                gravity        = Gravity.CENTER_VERTICAL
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

        // Posted so focus is requested after the new tabs are laid out. If the current season is
        // not in the list, no tab is focused.
        if (focusView != null) episodesTabsRow.post { focusView!!.requestFocus() }
    }

    private fun refreshEpisodesAdapter(focusList: Boolean = true) {
        val seasonEps = episodes.filter { it.season == currentSeasonTab }
        val dm = resources.displayMetrics
        episodesList.adapter = object : ArrayAdapter<VodEpisode>(this, android.R.layout.simple_list_item_1, seasonEps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val pad = (12 * dm.density).toInt()
                view.setPadding(pad, pad, pad, pad)
                return view
            }
        }
        episodesList.setOnItemClickListener { _, _, idx, _ ->
            val global = episodes.indexOf(seasonEps[idx])
            closePanel()
            playEpisode(global)
        }
        // This is -1 when the playing episode belongs to another season. In that case the
        // selection is left unchanged.
        val focusIdx = seasonEps.indexOfFirst { episodes.indexOf(it) == currentEpisodeIdx }
        if (focusList) {
            episodesList.post { if (focusIdx >= 0) episodesList.setSelection(focusIdx); episodesList.requestFocus() }
        } else if (focusIdx >= 0) {
            episodesList.post { episodesList.setSelection(focusIdx) }
        }
    }

    private var hudBtnFocus = 1

    private var settingsScreenVod = SettingsScreenVod.MAIN
    private var settingsFocusedIndex = 0

    // ── VOD Settings (HUD settings button) ───────────────────────────────────
    private fun openVodSettingsPanel() {
        hudBtnFocus = 4
        openPanel(panelSettings)
        settingsScreenVod = SettingsScreenVod.MAIN
        settingsTitle.text = "Réglage"
        settingsSubtitle.text = vodTitle
        settingsList.setOnItemClickListener { _, _, idx, _ -> onVodSettingsItemSelected(idx) }
        setSettingsAdapter(buildVodMainSettingsAdapter(), 0)
    }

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
            // The main list has no subtitle row, so back closes the panel instead of returning to
            // the main list.
            SettingsScreenVod.SUBTITLE   -> closePanel()
        }
    }

    private fun onVodSettingsItemSelected(index: Int) {
        when (settingsScreenVod) {
            SettingsScreenVod.MAIN -> when (index) {
                0 -> openVodEngineSubPanel()
                1 -> openVodBufferSubPanel()
                2 -> openVodTrackSubPanel()
                3 -> openVodResolutionSubPanel()
            }
            SettingsScreenVod.ENGINE -> {
                // Only row 1 picks VLC, and any other row falls back to ExoPlayer. The focus on
                // opening uses the same 0/1 mapping.
                applyVodEngine(if (index == 1) PlayerEngine.VLC else PlayerEngine.EXOPLAYER)
                onVodSettingsBack()
            }
            SettingsScreenVod.BUFFER -> {
                // These values must stay in the same order as the buffer rows and the list used
                // when the panel opens. An out-of-range row leaves the buffer unchanged.
                listOf(2000, 5000, 12000).getOrNull(index)?.let { applyVodBuffer(it) }
                onVodSettingsBack()
            }
            SettingsScreenVod.TRACK -> {
                applyAudioTrack(index); onVodSettingsBack()
            }
            SettingsScreenVod.RESOLUTION -> {
                // Row 0 is "Auto" and maps to -1. The other rows shift down by one to reach the
                // video track index.
                selectVideoTrack(index - 1); onVodSettingsBack()
            }
            SettingsScreenVod.SUBTITLE -> {
                selectSubtitleFromSettings(index)
                onVodSettingsBack()
            }
        }
    }

    private fun setSettingsAdapter(adapter: ArrayAdapter<*>, focusIdx: Int = 0) {
        settingsFocusedIndex = focusIdx
        settingsList.adapter = adapter
        // Focus and selection are posted so they run after the new adapter has been attached.
        settingsList.post {
            settingsList.requestFocus()
            settingsList.setSelection(focusIdx)
        }
    }

    private fun openVodEngineSubPanel() {
        settingsScreenVod = SettingsScreenVod.ENGINE
        settingsTitle.text = "Lecteur"
        settingsSubtitle.text = vodTitle
        setSettingsAdapter(buildVodEngineAdapter(), if (selectedEngine == PlayerEngine.VLC) 1 else 0)
    }

    private fun openVodBufferSubPanel() {
        settingsScreenVod = SettingsScreenVod.BUFFER
        settingsTitle.text = "Buffer vidéo"
        settingsSubtitle.text = vodTitle
        // An unlisted buffer value focuses row 1 (5000 ms), which matches the "5 s · Normal"
        // fallback label in the main list.
        val idx = listOf(2000, 5000, 12000).indexOf(selectedBufferMs).takeIf { it >= 0 } ?: 1
        setSettingsAdapter(buildVodBufferAdapter(), idx)
    }

    private fun openVodTrackSubPanel() {
        settingsScreenVod = SettingsScreenVod.TRACK
        settingsTitle.text = "Piste audio"
        settingsSubtitle.text = vodTitle
        // A negative audio index focuses the first row.
        setSettingsAdapter(buildVodTrackAdapter(), selectedAudioIdx.coerceAtLeast(0))
    }

    private fun openVodResolutionSubPanel() {
        settingsScreenVod = SettingsScreenVod.RESOLUTION
        settingsTitle.text = "Résolution"
        settingsSubtitle.text = vodTitle
        // This is the inverse of the mapping on selection: -1 focuses row 0, and track i focuses
        // row i+1.
        setSettingsAdapter(buildVodResolutionAdapter(), if (selectedVideoIdx < 0) 0 else selectedVideoIdx + 1)
    }

    private fun openVodSubtitleSubPanel() {
        settingsScreenVod = SettingsScreenVod.SUBTITLE
        settingsTitle.text = "Sous-titre"
        settingsSubtitle.text = vodTitle
        setSettingsAdapter(buildVodSubtitleAdapter(), 0)
        // Subtitles are fetched at most once. The loading flag stops a second fetch while one is
        // still running.
        if (!subFetchDone && !subFetchLoading) fetchExternalSubtitles()
    }

    // ── HUD Subtitle button → directly opens subtitle sub-panel ──────────────
    private fun openSubtitlePanelDirect() {
        hudBtnFocus = 2
        openPanel(panelSettings)
        // Both entry points share settingsList, so the click listener is reattached here.
        // Otherwise the handler from the other entry point would be used.
        settingsList.setOnItemClickListener { _, _, idx, _ -> onVodSettingsItemSelected(idx) }
        openVodSubtitleSubPanel()
    }

    private fun buildVodMainSettingsAdapter(): ArrayAdapter<String> {
        val engineLabel  = if (selectedEngine == PlayerEngine.VLC) "VLC" else "ExoPlayer"
        val bufferLabel  = when (selectedBufferMs) { 2000 -> "2 s · Direct"; 12000 -> "12 s · Stabilité"; else -> "5 s · Normal" }
        // An index outside the track list, including an empty list, shows "Auto".
        val trackLabel   = audioTracks.getOrNull(selectedAudioIdx)?.label ?: "Auto"
        val resLabel     = if (selectedVideoIdx < 0 || videoTracks.isEmpty()) "Auto" else (videoTracks.getOrNull(selectedVideoIdx)?.label ?: "Auto")
        val items        = listOf("Lecteur" to engineLabel, "Buffer vidéo" to bufferLabel, "Piste audio" to trackLabel, "Résolution" to resLabel)
        val keys         = items.map { it.first }
        // Each row shows the setting name with its current value underneath
        return object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, keys) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                // The value text relies on items and keys sharing the same order and positions.
                view.findViewById<TextView>(android.R.id.text2).text = items[position].second
                return view
            }
        }
    }

}
