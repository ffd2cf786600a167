package com.obnovan.android

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

class YoutubePlayerActivity : Activity() {

    // ── OSD ───────────────────────────────────────────────────────────────
    private lateinit var hud            : FrameLayout
    // ── Codec chips ───────────────────────────────────────────────────────
    private lateinit var chipResolution  : TextView
    private lateinit var chipVideoCodec  : TextView
    private lateinit var codecDivider    : TextView
    private lateinit var chipAudioCodec  : TextView
    private lateinit var catDivider      : View
    private lateinit var chipCategory    : TextView

    // ── Loading / error ───────────────────────────────────────────────────
    private lateinit var loadingView : View
    private lateinit var errorView   : LinearLayout
    private lateinit var errorText   : TextView

    private var isHudVisible = true
    private var osdFocus     = 0  // 0=play,1=quality,2=list,3=fav,4=share

    private val uiHandler   = Handler(Looper.getMainLooper())
    private val hideHudRun  = Runnable { hideHud() }

    // ── Seek mode ─────────────────────────────────────────────────────────
    private var isSeekMode      = false
    private var seekPreviewMs   = 0L

    // ── Playlist ──────────────────────────────────────────────────────────
    private lateinit var playlistList   : ListView
    private lateinit var playlistCount  : TextView
    private val playlist = mutableListOf<YtVideo>()
    private var isPlaylistVisible = false
    private var currentIndex      = 0

    // ── KEY HANDLING ──────────────────────────────────────────────────────
    private var playlistXFocused  = false  // true = bouton X sélectionné
    private var playlistFocusIndex = 0     // index dans la liste

    // ── Player ────────────────────────────────────────────────────────────
    private var player       : ExoPlayer? = null


    // ── Categorie / codecs ────────────────────────────────────────────────

    private fun mimeToCodecName(mime: String?): String? {
        // Null or blank yields null, which hides the chip.
        if (mime.isNullOrBlank()) return null
        return when (mime) {
            MimeTypes.VIDEO_H264  -> "H.264"
            MimeTypes.VIDEO_H265  -> "H.265"
            MimeTypes.VIDEO_AV1   -> "AV1"
            MimeTypes.VIDEO_VP9   -> "VP9"
            MimeTypes.VIDEO_VP8   -> "VP8"
            MimeTypes.VIDEO_MPEG2 -> "MPEG2"
            MimeTypes.VIDEO_MP4V  -> "MPEG2"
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

    private fun updateCodecUi(tracks: Tracks) {
        var videoCodec: String? = null; var audioCodec: String? = null
        var width  = 0; var height = 0; var hasCodec = false

        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                // A track is skipped only if it is neither selected nor supported; supported but
                // unselected tracks still count.
                if (!group.isTrackSelected(i) && !group.isTrackSupported(i)) continue
                val fmt = group.getTrackFormat(i); val mime = fmt.sampleMimeType ?: continue
                when {
                    mime.startsWith("video/") -> {
                        // The first usable track fills the chip; a selected track then overrides
                        // it. Width and height change only when the new format knows them.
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

        if (width > 0 && height > 0) {
            chipResolution.text = "${width}×${height}"
            chipResolution.visibility = View.VISIBLE
        } else {
            chipResolution.visibility = View.GONE
        }

        // Pas d'audio codec affiché
        codecDivider.visibility   = View.GONE
        chipAudioCodec.visibility = View.GONE

        // Catégorie
        catDivider.visibility = if (chipCategory.visibility == View.VISIBLE && hasCodec) View.VISIBLE else View.GONE
    }

    // ── HUD helpers ───────────────────────────────────────────────────────
    private fun formatMs(ms: Long): String {
        // E.g. 3 725 000 ms gives "1:02:05"; 65 000 ms gives "1:05".
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    private fun toggleHud() { if (isHudVisible) hideHud() else showHud() }

    private fun showHud() {
        isHudVisible = true; hud.visibility = View.VISIBLE; scheduleHideHud()
    }

    private fun hideHud() {
        // During playlist or seek mode the pending hideHudRun does nothing, so the HUD stays up
        // until a later schedule.
        if (isPlaylistVisible || isSeekMode) return
        isHudVisible = false; hud.visibility = View.GONE
        uiHandler.removeCallbacks(hideHudRun)
    }

    private fun scheduleHideHud() {
        uiHandler.removeCallbacks(hideHudRun)
        // Removing first keeps at most one pending hide; each call restarts the 4 s countdown.
        uiHandler.postDelayed(hideHudRun, HIDE_DELAY)
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
        startSpinAnimation(loadingView)
        errorView.visibility   = View.GONE
    }

    private fun hideLoading() {
        loadingView.clearAnimation()
        loadingView.visibility = View.GONE
    }

    private fun showError(msg: String) {
        hideLoading()
        errorText.text = msg
        errorView.visibility = View.VISIBLE
        // The HUD view is shown directly and no hide is scheduled, so the error stays on screen.
        hud.visibility = View.VISIBLE   // force HUD pour voir le message
    }


    // ── Result retour MainActivity ────────────────────────────────────────
    private fun finishWithResult() {
        // Progress is saved before the result is built and finish() is called.
        saveProgress(); saveClipProgress()
        val result = Intent().apply {
            putExtra("positionMs", player?.currentPosition ?: 0L)
            putExtra("currentIndex", currentIndex)
        }
        setResult(Activity.RESULT_OK, result); finish()
    }

    // ── KEY HANDLING ──────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // Held keys send repeats; outside the playlist they go straight to the system.
        val isRepeat = event.repeatCount > 0

        // ── Hors playlist, les repeats passent au système ─────────────────
        if (isRepeat && !isPlaylistVisible) return super.dispatchKeyEvent(event)

        // ── MODE PLAYLIST ─────────────────────────────────────────────────
        if (isPlaylistVisible) {
            // Keys not matched here fall through to the normal-mode handling below.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> { hidePlaylist(); return true }

                // Both branches close the list; choosing the video already playing does not reload
                // it.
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

                // Repeats 1, 3, 5… are dropped, so a held key moves the focus on every other
                // repeat only.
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
                        // From the first entry, UP moves focus onto the X button above the list.
                        setPlaylistXFocus(true)
                        updatePlaylistFocusView()
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Ignore un repeat sur deux
                    if (isRepeat && event.repeatCount % 2 != 0) return true
                    // DOWN from the X button returns to the first entry.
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
                // OK confirms the seek (true); DOWN and BACK leave it with false.
                if (isSeekMode) { exitSeekMode(true); return true }
                // While the HUD is hidden, OK only reveals it.
                if (!isHudVisible) { showHud(); return true }
                when (osdFocus) {
                    0 -> togglePlayPause()
                    1 -> showQualityPicker()
                    // osdFocus values follow the mapping next to its declaration.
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
            KeyEvent.KEYCODE_MEDIA_REWIND       -> { seek(-10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seek(10_000L); return true }

            // HAUT — entre en mode seek
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (!isHudVisible) { showHud(); return true }
                if (!isSeekMode) enterSeekMode()
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // BAS → on sort du mode seek
                if (isSeekMode) exitSeekMode(false)
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (isSeekMode) {
                    // Each press only moves the preview by 10 s; the player moves when seek mode
                    // is left.
                    seekPreviewMs -= 10_000L
                    updateSeekPreview()
                    return true
                }
                if (!isHudVisible) { showHud(); return true }
                osdNextFocus(-1); scheduleHideHud()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isSeekMode) {
                    seekPreviewMs += 10_000L
                    updateSeekPreview()
                    return true
                }
                if (!isHudVisible) { showHud(); return true }
                osdNextFocus(1); scheduleHideHud()
                return true
            }

            // BACK
            KeyEvent.KEYCODE_BACK -> {
                if (isSeekMode) { exitSeekMode(false); return true }
                if (isPlaylistVisible) { hidePlaylist(); return true }
                finishWithResult(); return true
            }
        }

        // Any other key pressed while the HUD is hidden is consumed just to reveal it.
        if (!isHudVisible) { showHud(); return true }
        return super.dispatchKeyEvent(event)
    }

    // ── System UI ────────────────────────────────────────────────────────
    private fun applyImmersive() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    // ── Cache fichier ─────────────────────────────────────────────────────
    private fun fnv1a64(key: String): String {
        val mask = BigInteger("ffffffffffffffff", 16)
        val prime = BigInteger("100000001b3", 16)
        var hash = BigInteger("cbf29ce484222325", 16)
        // FNV-1a 64-bit: xor each UTF-16 char code into the hash, then multiply by the FNV prime;
        // the mask keeps the product to 64 bits, since BigInteger never overflows.
        key.forEach { hash = hash xor BigInteger.valueOf(it.code.toLong()); hash = hash * prime and mask }
        // toString(16) drops leading zeros, so padding keeps every name exactly 16 hex chars.
        return hash.toString(16).padStart(16, '0')
    }

    private fun fileCachePath(key: String): File {
        val h = fnv1a64(key)
        return File(File(filesDir, "api_cache"), "$h.json")
    }

    @Throws(IOException::class)
    private fun writeCacheFile(key: String, json: String) {
        val file = fileCachePath(key); file.parentFile?.mkdirs()
        // The JSON is written to a .tmp sibling first and then renamed, so a reader never finds a
        // half-written cache file.
        val tmp = File(file.parent, file.name + ".tmp"); tmp.writeText(json)
        tmp.renameTo(file); updateFileCacheIndex(key, fnv1a64(key))
    }

    private fun updateFileCacheIndex(key: String, hash: String) {
        try {
            val indexFile = File(File(filesDir, "api_cache"), "_index.json")
            val index = if (indexFile.exists())
                JSONObject(indexFile.readText()).let { obj ->
                    mutableMapOf<String, String>().also { m -> obj.keys().forEach { k -> m[k] = obj.getString(k) } }
                } else mutableMapOf<String, String>()
            // The index maps hash back to key so a cache file name can be traced to its request;
            // rewriting the same key overwrites the same entry.
            index[hash] = key
            val json = JSONObject(); for ((h, k) in index) json.put(h, k)
            val tmp = File(indexFile.parent, "_index.tmp"); tmp.writeText(json.toString())
            tmp.renameTo(indexFile)
        } catch (e: Exception) { Log.e(TAG, "updateIndex:${e.message}") }
    }

    // ── API externe ───────────────────────────────────────────────────────
    private fun apiCallAsync(url: String, params: Map<String, String>, onDone: ((Boolean) -> Unit)? = null) {
        // Runs on a new thread; onDone is invoked on that thread, not the UI thread.
        Thread {
            var ok = false
            try {
                val body = params.entries.joinToString("&") {
                    "${java.net.URLEncoder.encode(it.key,"UTF-8")}=${java.net.URLEncoder.encode(it.value,"UTF-8")}" }
                // Parameters are URL-encoded as UTF-8 into the query string of a GET.
                val conn = URL("$url?$body").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"; conn.connectTimeout = 10_000
                conn.readTimeout = 15_000; conn.connect()
                // ok is true only for a 2xx response; any exception leaves it false.
                ok = conn.responseCode in 200..299; conn.disconnect()
            } catch (e: Exception) { Log.e(TAG, "apiCall:${e.message}") }
            onDone?.invoke(ok)
        }.start()
    }

    // ── Helper toast sur UI thread ────────────────────────────────────────
    private fun showToast(msg: String) {
        // Posting to the main looper lets worker threads such as apiCallAsync callbacks call this.
        uiHandler.post { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show() }
    }

    // ══════════════════════════════════════════════════════════════════════
    companion object {

        private const val HIDE_DELAY = 4000L


        private const val TAG                    = "YtPlayer"
    }

    private fun updatePlaylistCounter() {
        // One-based for display, e.g. focus index 0 in a list of 12 shows "1/12".
        playlistCount.text = "${playlistFocusIndex + 1}/${playlist.size}"
    }

    private fun updatePlaylistFocusView() {
        // Only visible rows exist as children; child i shows adapter position first + i. A target
        // of -1 clears every row while X is focused.
        val first = playlistList.firstVisiblePosition
        val target = if (playlistXFocused) -1 else playlistFocusIndex
        for (i in 0 until playlistList.childCount) {
            playlistList.getChildAt(i)?.isActivated = (first + i == target)
        }
    }

    private fun startSpinAnimation(view: View) {
        // Rotates around the view's centre, one turn per 900 ms, forever, until hideLoading clears
        // it.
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
}
