package com.obnovan.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.net.HttpURLConnection
import java.net.URL

class VodPlayerActivity : Activity() {

    private enum class PlayerEngine { EXOPLAYER, VLC }

    private var selectedEngine = PlayerEngine.EXOPLAYER

    private lateinit var hudContainer: FrameLayout

    private lateinit var titleTop: TextView
    private lateinit var videoTitle: TextView

    private lateinit var thumb: ImageView

    private lateinit var actionEpisodes: FrameLayout
    private lateinit var actionPlay: FrameLayout
    private lateinit var actionFavoris: FrameLayout
    private lateinit var actionReglage: FrameLayout


    private lateinit var iconFavoris: ImageView
    private lateinit var labelFavoris: TextView


    private var vodTitle: String = ""

    private var serverUrl: String = ""
    private var code: String = ""
    private var mac: String = ""
    private var serial: String = ""
    private var model: String = ""
    private var token: String = ""
    private var profileId: String = ""

    private var isSeries: Boolean = false
    private var movieId: String = ""
    private var seriesId: String = ""

    private var seekEpLabel: String = ""

    private val episodes = mutableListOf<VodEpisode>()
    private var currentEpisodeIdx: Int = 0

    private var selectedAudioIdx: Int = -1
    private var selectedSubsIdx: Int = -1
    private var selectedVideoIdx: Int = -1
    private var selectedExtSubKey: String? = null
    private val extSubTracks = mutableListOf<ExtSubEntry>()
    private var subFetchDone: Boolean = false
    private var subFetchLoading: Boolean = false

    private var posterUrl: String = ""
    private var progressKey: String = ""

    private var isFavori: Boolean = false
    private lateinit var reconnectOverlay: LinearLayout
    private lateinit var errorContainer: View


    private var player: ExoPlayer? = null

    private var isSeekMode: Boolean = false

    private var reconnectAttempts: Int = 0

    private fun playEpisode(idx: Int) {
        if (idx < 0 || idx >= episodes.size) return
        saveProgress()
        currentEpisodeIdx = idx
        val ep = episodes[idx]
        seekEpLabel = buildEpLabel(ep)
        movieId = ep.id
        if (profileId.isNotBlank())
            progressKey = "vod_progress|$serverUrl|$code|$profileId|${ep.id}"
        vodTitle = ep.title
        titleTop.text = vodTitle
        videoTitle.text = vodTitle
        selectedAudioIdx = -1
        selectedSubsIdx = -1
        selectedVideoIdx = -1
        selectedExtSubKey = null
        extSubTracks.clear()
        subFetchDone = false
        subFetchLoading = false
        cancelStallWatchdog()
        cancelReconnect()
        reconnectAttempts = 0
        reconnectOverlay.visibility = View.GONE
        when (selectedEngine) {
            PlayerEngine.VLC -> loadAndPlayVlc(ep.url, 0L)
            else -> {
                player?.apply {
                    setMediaItem(MediaItem.fromUri(ep.url))
                    prepare()
                    play()
                }
            }
        }
        refreshEpisodesAdapter()
    }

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


    private fun fnvHash(key: String): String {
        var h = -0x340d631b7bdddcdbL
        for (c in key) { h = h xor c.code.toLong(); h *= 0x100000001b3L }
        return h.toULong().toString(16).padStart(16, '0')
    }

    private fun fileCacheDir(): java.io.File {
        val dir = java.io.File(filesDir, "api_cache")
        dir.mkdirs()
        return dir
    }

    private fun jsonArrayFromList(list: List<String>): org.json.JSONArray {
        val arr = org.json.JSONArray()
        for (s in list) arr.put(s)
        return arr
    }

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


    private fun favId(): String = if (isSeries && seriesId.isNotBlank()) seriesId else movieId

    private fun vodFavoriteKey(): String {
        if (isSeries) return "series_favorites|$serverUrl|$code|$profileId"
        return "vod_favorites|$serverUrl|$code|$profileId"
    }

    private fun checkFavoriState() {
        val key = vodFavoriteKey()
        val ids = readFileCacheStringList(key)
        isFavori = ids.contains(favId())
        updateFavoriIcon()
    }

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
        val type = if (isSeries) "series" else "films"
        val keys = mutableListOf("home_api_cache|$serverUrl|$code|favorites_${type}_api|principal")
        if (profileId.isNotBlank()) keys.add("home_api_cache|$serverUrl|$code|favorites_${type}_api|$profileId")
        val dir = fileCacheDir()
        for (key in keys) {
            val hash = fnvHash(key)
            java.io.File(dir, "$hash.json").delete()
        }
    }

    private fun syncFavoriServer(adding: Boolean) {
        val chId = favId()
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

    private fun encode(v: String) = java.net.URLEncoder.encode(v, "UTF-8")

    private fun updateFavoriIcon() {
        if (isFavori) {
            iconFavoris.setImageResource(R.drawable.ic_yt_favorite_on)
            labelFavoris.text = "Retiré"
        } else {
            iconFavoris.setImageResource(R.drawable.ic_yt_favorite_off)
            labelFavoris.text = "Favoris"
        }
    }


    private fun saveProgress() {
        val pos = currentPosition()
        if (progressKey.isNotBlank() && pos >= 5_000L)
            getSharedPreferences("vod_prefs", Context.MODE_PRIVATE).edit()
                .putLong(progressKey, pos).apply()
    }

    private fun retryPlayback() {
        errorContainer.visibility = View.GONE
        showLoading()
        player?.prepare()
        player?.play()
    }

    // ── Touch ─────────────────────────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && hudContainer.visibility == View.GONE)
            showHud()
        return true
    }

    // ── Remote control ────────────────────────────────────────────────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val hudWasHidden = hudContainer.visibility == View.GONE
        if (event.action == KeyEvent.ACTION_DOWN) showHud()
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                when {
                    isSeekMode    -> exitSeekMode(apply = true)
                    activePanel() != null -> return super.dispatchKeyEvent(event)
                    !hudWasHidden -> activateHudButton()
                }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE      -> { togglePlayPause(); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD     -> { if (!isSeekMode) enterSeekMode(); seekBy(-10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> { if (!isSeekMode) enterSeekMode(); seekBy(10_000L); return true }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (activePanel() != null || isSeekMode) return super.dispatchKeyEvent(event)
                enterSeekMode()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                when {
                    isSeekMode -> exitSeekMode(apply = false)
                    activePanel() == null && hudWasHidden -> {}
                    else       -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                when {
                    isSeekMode            -> seekBy(-10_000L)
                    activePanel() == null -> moveHudFocus(-1)
                    else                  -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    isSeekMode            -> seekBy(10_000L)
                    activePanel() == null -> moveHudFocus(+1)
                    else                  -> return super.dispatchKeyEvent(event)
                }
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                handleBack(); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleBack() {
        when {
            isSeekMode            -> exitSeekMode(apply = false)
            activePanel() != null -> closePanel()
            else                  -> sendResultAndFinish()
        }
    }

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
        val dpDensity = resources.configuration.smallestScreenWidthDp
        val m = resources.displayMetrics
        // Panel width
        val panelWidth = (m.widthPixels * 0.35f).toInt()
        findViewById<FrameLayout?>(R.id.vod_settings_panel)
            ?.getChildAt(0)?.let { child ->
                child.layoutParams = child.layoutParams.also { it.width = panelWidth }
            }
        // HUD margins
        val marginH = if (dpDensity < 600) dpToPx(m, 8f) else dpToPx(m, 22f)
        val marginBot = if (dpDensity < 600) dpToPx(m, 8f) else dpToPx(m, 22f)
        findViewById<LinearLayout?>(R.id.vod_bottom_panel)?.let { panel ->
            (panel.layoutParams as? FrameLayout.LayoutParams)?.apply {
                marginStart = marginH; marginEnd = marginH; bottomMargin = marginBot
                panel.layoutParams = this
            }
        }
        // Icon + text sizes on phone
        if (dpDensity < 600) {
            val iconPx = dpToPx(m, 18f)
            val txtSpSmall = 10f
            val pad = dpToPx(m, 10f)
            val cardPadV = dpToPx(m, 6f)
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

}
