package com.obnovan.android

import android.app.Activity
import android.content.Intent
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Live TV and radio player opened by MainActivity's "launchLivePlayer".
 *
 * Each channel of "channels" (or of the file "channelsFile") is a JSON object with "name", "url"
 * and "id"; a channel without "url" plays the "url" extra. Toggling the favourite stores it with the
 * provider under the channel's "id" (cat.php, id_cat "live"), as the VOD player does. BACK returns
 * resultIndex (the channel shown), resultIsFavorite and resultWatchLog: a JSON array of
 * {"index", "name", "durationMs"}, one entry per channel watched, in the order first watched.
 */
@UnstableApi
class PlayerActivity : Activity() {

    // ── Player ────────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null

    // ── Player engine ────────────────────────────────────────────────────────
    enum class PlayerEngine { EXOPLAYER, VLC }
    private var vlcPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    var selectedEngine = PlayerEngine.EXOPLAYER
    /**
     * Buffer length in milliseconds, used by both engines.
     */
    var selectedCacheMs = 3000

    // ── Settings panel ─────────────────────────────────────────────────────────
    private enum class SettingsScreen { MAIN, ENGINE, CACHE }
    private var settingsScreen = SettingsScreen.MAIN
    internal var settingsFocusedIndex = 0
    internal val panelTextScale = 1f
    private val engineOpts = listOf(
        Pair("ExoPlayer", "Android Media3 · Par défaut"),
        Pair("VLC",       "libvlc · Compatibilité maximale")
    )
    private val cacheOpts = listOf(
        CacheOpt(1000, "1 s  — Direct",    "Faible latence · zapping rapide"),
        CacheOpt(3000, "3 s  — Normal",    "Usage général · connexion stable"),
        CacheOpt(8000, "8 s  — Stabilité", "Connexion lente ou instable")
    )

    // ── State ──────────────────────────────────────────────────────────────────
    private var channels     = JSONArray()
    private var currentIndex = 0
    private var streamUrl    = ""
    private val headers      = mutableMapOf<String, String>()
    private var sourceName   = ""
    private var subCategories = listOf<String>()
    private var code = ""; private var serverUrl = ""; private var mac = ""
    private var serial = ""; private var model = ""; private var token = ""
    private var isFavorite   = false
    private var isRadio      = false
    /** Watched milliseconds per channel index, in the order first watched. */
    private val watchLog     = linkedMapOf<Int, Long>()
    private var watchStartMs = 0L
    private var hudBtnFocus  = 0
    private var visualizer: Visualizer? = null

    // ── View references ────────────────────────────────────────────────────────
    private lateinit var surface: SurfaceView
    private lateinit var radioVisualizer: RadioVisualizerView
    private lateinit var topChannelName: TextView
    private lateinit var topSourceName: TextView
    private lateinit var actionFavoris: View
    private lateinit var iconFavoris: ImageView
    private lateinit var actionReglage: TextView
    private lateinit var actionEq: TextView
    private lateinit var panelSettings: View
    private lateinit var settingsTitle: TextView
    private lateinit var settingsList: ListView
    private val actionBtnViews = mutableListOf<View>()

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        readExtras()
        bindViews()
        watchStartMs = SystemClock.elapsedRealtime()
        updateTopBar()
        startPlayback()
    }

    override fun onResume() { super.onResume(); if (isRadio) radioVisualizer.startAnimation() }

    override fun onPause() { super.onPause(); radioVisualizer.stopAnimation() }

    override fun onDestroy() {
        super.onDestroy()
        visualizer?.release()
        releaseVlc()
        player?.release()
        player = null
    }

    // ── Read extras ────────────────────────────────────────────────────────────

    private fun readExtras() {
        val i = intent
        streamUrl    = i.getStringExtra("url") ?: ""
        currentIndex = i.getIntExtra("index", 0)
        isFavorite   = i.getBooleanExtra("isFavorite", false)
        sourceName   = i.getStringExtra("sourceName") ?: ""
        isRadio      = i.getBooleanExtra("isRadio", false)
        subCategories = listOf(i.getStringExtra("subCategoryName") ?: "", i.getStringExtra("subCategoryName2") ?: "")
        code      = i.getStringExtra("code") ?: ""
        serverUrl = i.getStringExtra("serverUrl") ?: ""
        mac       = i.getStringExtra("mac") ?: ""
        serial    = i.getStringExtra("serial") ?: ""
        model     = i.getStringExtra("model") ?: ""
        token     = i.getStringExtra("token") ?: ""
        if (i.getStringExtra("defaultEngine") == "vlc") selectedEngine = PlayerEngine.VLC
        val file = i.getStringExtra("channelsFile") ?: ""
        channels = JSONArray(if (file.isNotEmpty()) File(file).readText() else i.getStringExtra("channels") ?: "[]")
        val h = JSONObject(i.getStringExtra("headers") ?: "{}")
        h.keys().forEach { headers[it] = h.getString(it) }
    }

    private fun bindViews() {
        surface         = findViewById(R.id.surface_view)
        radioVisualizer = findViewById(R.id.radio_visualizer)
        topChannelName  = findViewById(R.id.top_channel_name)
        topSourceName   = findViewById(R.id.top_source_name)
        actionFavoris   = findViewById(R.id.action_favoris)
        iconFavoris     = findViewById(R.id.icon_favoris)
        actionReglage   = findViewById(R.id.action_reglage)
        actionEq        = findViewById(R.id.action_eq)
        panelSettings   = findViewById(R.id.settings_panel)
        settingsTitle   = findViewById(R.id.settings_title)
        settingsList    = findViewById(R.id.settings_list_view)

        // The source, then the sub-categories, as the other players' breadcrumbs: "Source  ›  Sport".
        topSourceName.text = (listOf(sourceName) + subCategories).filter { it.isNotBlank() }.joinToString("  ›  ")
        actionFavoris.setOnClickListener { isFavorite = !isFavorite; updateFavoriIcon(); syncFavoriServer(isFavorite) }
        actionReglage.setOnClickListener { openSettingsPanel() }
        actionEq.setOnClickListener { stepVisualizerMode() }
        settingsList.setOnItemClickListener { _, _, idx, _ -> onSettingsItemSelected(idx) }
        actionBtnViews += listOf(actionFavoris, actionReglage)
        // The visualizer and its mode action exist only for radio.
        if (isRadio) {
            radioVisualizer.visibility = View.VISIBLE
            actionEq.visibility = View.VISIBLE
            actionEq.text = radioVisualizer.mode.label
            actionBtnViews += actionEq
        }
        updateFavoriIcon()
        updateHudButtonFocus()
    }

    // ── Playback ───────────────────────────────────────────────────────────────

    private fun channelName(idx: Int): String = channels.optJSONObject(idx)?.optString("name") ?: ""

    private fun currentUrl(): String =
        channels.optJSONObject(currentIndex)?.optString("url")?.takeIf { it.isNotEmpty() } ?: streamUrl

    private fun updateTopBar() { topChannelName.text = channelName(currentIndex) }

    /**
     * Plays the current channel on the selected engine and releases the other one. An ExoPlayer
     * that already exists is reused; a null one is built with selectedCacheMs.
     */
    private fun startPlayback() {
        visualizer?.release()
        visualizer = null
        if (selectedEngine == PlayerEngine.VLC) {
            player?.release()
            player = null
            loadAndPlayVlc(currentUrl())
        } else {
            releaseVlc()
            val p = player ?: buildExoPlayer().also { player = it }
            p.setMediaItem(MediaItem.fromUri(currentUrl()))
            p.prepare()
            p.play()
        }
        if (isRadio) attachVisualizer()
    }

    /**
     * Arguments are min, max, start-playback and after-rebuffer buffer, as in the VOD player:
     * 3000 gives 3 s min, 18 s max, start after 1.5 s and resume after 3 s.
     */
    private fun buildExoPlayer(): ExoPlayer {
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(selectedCacheMs, selectedCacheMs * 6, selectedCacheMs / 2, selectedCacheMs)
            .build()
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        return ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http)))
            .setLoadControl(loadControl)
            .build().also { it.setVideoSurfaceView(surface) }
    }

    /**
     * libvlc takes only the User-Agent and Referer headers, as media options.
     */
    private fun loadAndPlayVlc(url: String) {
        releaseVlc()
        libVLC = LibVLC(this, arrayListOf("--network-caching=$selectedCacheMs"))
        vlcPlayer = MediaPlayer(libVLC!!).also { vlc ->
            vlc.vlcVout.setVideoView(surface)
            vlc.vlcVout.attachViews(null)
            val media = Media(libVLC!!, Uri.parse(url))
            headers["User-Agent"]?.let { media.addOption(":http-user-agent=$it") }
            headers["Referer"]?.let { media.addOption(":http-referrer=$it") }
            // The player keeps the media it was given, so the local reference is released.
            vlc.setMedia(media); media.release()
            vlc.play()
        }
    }

    private fun releaseVlc() {
        vlcPlayer?.let { mp ->
            mp.vlcVout.detachViews()
            mp.stop()
            mp.release()
        }
        vlcPlayer = null
        libVLC?.release()
        libVLC = null
    }

    /** Wraps around at both ends of the channel list. */
    private fun switchChannel(delta: Int) {
        if (channels.length() == 0) return
        logWatch()
        currentIndex = (currentIndex + delta + channels.length()) % channels.length()
        updateTopBar()
        startPlayback()
    }

    private fun logWatch() {
        val now = SystemClock.elapsedRealtime()
        watchLog[currentIndex] = (watchLog[currentIndex] ?: 0L) + now - watchStartMs
        watchStartMs = now
    }

    private fun updateFavoriIcon() {
        iconFavoris.setImageResource(if (isFavorite) R.drawable.ic_yt_favorite_on else R.drawable.ic_yt_favorite_off)
    }

    /**
     * Adds (action 05) or removes (06) the current channel's favourite with the provider, in the VOD
     * player's form, on a background thread. Nothing is sent when serverUrl or the channel's id is blank.
     */
    private fun syncFavoriServer(adding: Boolean) {
        val chId = channels.optJSONObject(currentIndex)?.optString("id") ?: ""
        if (serverUrl.isBlank() || chId.isBlank()) return
        fun encode(v: String) = URLEncoder.encode(v, "UTF-8")
        val params = "code=${encode(code)}&mac_adress=${encode(mac)}&serial=${encode(serial)}" +
                "&token=${encode(token)}&model=${encode(model)}&action=${if (adding) "05" else "06"}" +
                "&id_cat=live&id_ch=${encode(chId)}"
        Thread {
            try {
                val conn = (URL("http://$serverUrl/cat.php?$params").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 5_000
                }
                conn.inputStream.use { it.readBytes() }
                conn.disconnect()
            } catch (_: Exception) {}
        }.start()
    }

    // ── Radio visualizer ───────────────────────────────────────────────────────

    /**
     * VLC exposes no audio session, so with VLC the visualizer listens to the output mix
     * (session 0). A Visualizer that can't be created (no RECORD_AUDIO, no audio effect) leaves
     * the view on its own simulation.
     */
    private fun attachVisualizer() {
        val session = if (selectedEngine == PlayerEngine.VLC) 0 else player?.audioSessionId ?: 0
        try {
            visualizer = Visualizer(session).apply {
                captureSize = 512
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer, data: ByteArray, rate: Int) = radioVisualizer.onWaveData(data)
                    override fun onFftDataCapture(v: Visualizer, data: ByteArray, rate: Int) = radioVisualizer.onFftData(data)
                }, Visualizer.getMaxCaptureRate() / 2, true, true)
                enabled = true
            }
        } catch (_: Exception) {}
    }

    private fun stepVisualizerMode() {
        val modes = VisualizerMode.values()
        radioVisualizer.mode = modes[(radioVisualizer.mode.ordinal + 1) % modes.size]
        actionEq.text = radioVisualizer.mode.label
    }

    // ── Settings panel ─────────────────────────────────────────────────────────

    private fun openSettingsPanel() {
        panelSettings.visibility = View.VISIBLE
        showSettings(SettingsScreen.MAIN, 0)
    }

    private fun showSettings(screen: SettingsScreen, focusIdx: Int) {
        settingsScreen = screen
        settingsFocusedIndex = focusIdx
        settingsList.adapter = when (screen) {
            SettingsScreen.MAIN -> {
                settingsTitle.text = "Réglage"
                val cache = cacheOpts.firstOrNull { it.ms == selectedCacheMs }?.label ?: "${selectedCacheMs / 1000} s"
                val items = listOf("Lecteur" to engineOpts[selectedEngine.ordinal].first, "Cache" to cache)
                MainSettingsAdapter(this, items, items.map { it.first })
            }
            SettingsScreen.ENGINE -> {
                settingsTitle.text = "Lecteur"
                EngineOptionAdapter(this, engineOpts, engineOpts.map { it.first })
            }
            SettingsScreen.CACHE -> {
                settingsTitle.text = "Cache"
                CacheOptionAdapter(this, cacheOpts, cacheOpts.map { it.label })
            }
        }
        settingsList.setSelection(focusIdx)
    }

    /**
     * Engine rows are in PlayerEngine order; picking a value returns to the main list, focused on
     * the row just changed.
     */
    private fun onSettingsItemSelected(index: Int) {
        when (settingsScreen) {
            SettingsScreen.MAIN ->
                if (index == 0) showSettings(SettingsScreen.ENGINE, selectedEngine.ordinal)
                else showSettings(SettingsScreen.CACHE, cacheOpts.indexOfFirst { it.ms == selectedCacheMs }.coerceAtLeast(0))
            SettingsScreen.ENGINE -> {
                applyEngine(PlayerEngine.values()[index])
                showSettings(SettingsScreen.MAIN, 0)
            }
            SettingsScreen.CACHE -> {
                applyCache(cacheOpts[index].ms)
                showSettings(SettingsScreen.MAIN, 1)
            }
        }
    }

    private fun onSettingsBack() {
        if (settingsScreen == SettingsScreen.MAIN) panelSettings.visibility = View.GONE
        else showSettings(SettingsScreen.MAIN, 0)
    }

    private fun moveSettingsFocus(delta: Int) {
        settingsFocusedIndex = (settingsFocusedIndex + delta).coerceIn(0, settingsList.count - 1)
        (settingsList.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        settingsList.setSelection(settingsFocusedIndex)
    }

    private fun applyEngine(engine: PlayerEngine) {
        if (selectedEngine == engine) return
        selectedEngine = engine
        startPlayback()
    }

    /** The ExoPlayer is released so that startPlayback builds one with the new buffer. */
    private fun applyCache(ms: Int) {
        if (selectedCacheMs == ms) return
        selectedCacheMs = ms
        player?.release()
        player = null
        startPlayback()
    }

    // ── Remote control ────────────────────────────────────────────────────────

    private fun updateHudButtonFocus() {
        actionBtnViews.forEachIndexed { idx, v -> v.setBackgroundColor(if (idx == hudBtnFocus) 0xFF1E88E5.toInt() else 0x00000000) }
    }

    /**
     * Up/down switch channels, or move the focus while the settings panel is open; left/right
     * move the focus between the action buttons, which centre activates.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val inPanel = panelSettings.visibility == View.VISIBLE
        when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP   -> switchChannel(+1)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> switchChannel(-1)
            KeyEvent.KEYCODE_DPAD_UP      -> if (inPanel) moveSettingsFocus(-1) else switchChannel(+1)
            KeyEvent.KEYCODE_DPAD_DOWN    -> if (inPanel) moveSettingsFocus(+1) else switchChannel(-1)
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> if (!inPanel) {
                val d = if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                hudBtnFocus = (hudBtnFocus + d + actionBtnViews.size) % actionBtnViews.size
                updateHudButtonFocus()
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (inPanel) onSettingsItemSelected(settingsFocusedIndex) else actionBtnViews[hudBtnFocus].performClick()
            KeyEvent.KEYCODE_BACK -> if (inPanel) onSettingsBack() else sendResultAndFinish()
            else -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    private fun sendResultAndFinish() {
        logWatch()
        val log = JSONArray()
        watchLog.forEach { (idx, ms) ->
            log.put(JSONObject().put("index", idx).put("name", channelName(idx)).put("durationMs", ms))
        }
        setResult(RESULT_OK, Intent().apply {
            putExtra("resultIndex", currentIndex)
            putExtra("resultIsFavorite", isFavorite)
            putExtra("resultWatchLog", log.toString())
        })
        finish()
    }
}
