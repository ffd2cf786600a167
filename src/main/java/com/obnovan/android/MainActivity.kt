/*
 * Bridges the Flutter UI to Android services over one method channel, covering volume queries,
 * device identifiers, offline movie downloads, APK installation and the native live, VOD and
 * YouTube player screens. Each player launch stores the channel's Result in a pending field and
 * starts the activity for a result. onActivityResult later completes that Result with whatever the
 * player sent back, then clears the field. The download calls work as a set: startMovieDownload
 * returns a download id and a path, and Dart passes these back to getMovieDownloadStatus and
 * removeMovieDownload. The device serial is cached in shared preferences on first lookup, so later
 * calls return the same value.
 */
package com.obnovan.android

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.NetworkInterface

class MainActivity: FlutterActivity() {

    /**
     * Transparent background mode makes the Flutter surface transparent, so anything behind it
     * shows through wherever Flutter paints nothing.
     */
    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
        return FlutterActivityLaunchConfigs.BackgroundMode.transparent
    }

    /**
     * Each player type has one slot. If the same player is launched again before it returns, the
     * slot is overwritten, and only the newest Result is completed in onActivityResult.
     */
    private var pendingLiveResult: MethodChannel.Result? = null
    private var pendingYoutubeResult: MethodChannel.Result? = null
    private var pendingVodResult: MethodChannel.Result? = null

    /**
     * These request codes are how onActivityResult tells which player returned, so they must stay
     * distinct from each other.
     */
    private val REQUEST_LIVE_PLAYER = 1001
    private val REQUEST_YOUTUBE_PLAYER = 1002
    private val REQUEST_VOD_PLAYER = 1003

    /**
     * The keep-screen-on flag and the notification channel are set up once the window exists.
     * Creating a channel whose id already exists does not duplicate it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyKeepScreenOn()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // ✅ Canal de notification pour les rappels de programme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Anything posting to this channel must use the same id string. High importance allows
            // the notification to appear as heads-up.
            val channel = android.app.NotificationChannel(
                "obnovan_channel",
                "ObnoVan — Rappels programmes",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications pour vos programmes et chaînes favoris"
                enableLights(true)
                enableVibration(true)
            }
            val manager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * The flag is reapplied every time the activity comes back to the foreground, including after
     * a player activity started from here finishes.
     */
    override fun onResume() {
        super.onResume()
        applyKeepScreenOn()
    }

    /**
     * The handler is registered on the channel named by CHANNEL. Every branch must answer its
     * Result exactly once, either right away or, for the players, later from onActivityResult.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->

            when (call.method) {

                "getVolumeInfo" -> {
                    // Returns the raw music-stream level and its maximum, for example 7 and 15,
                    // and leaves it to Dart to work out the ratio.
                    val am = getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                    result.success(mapOf(
                        "musicVolume" to am.getStreamVolume(AudioManager.STREAM_MUSIC),
                        "maxMusicVolume" to am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    ))

                }
                "isAudioActive" -> {
                    val am = getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                    // A muted stream always reports true, even when nothing is playing. Otherwise
                    // the answer follows isMusicActive. For example, volume 0 gives true, while
                    // volume 5 with no playback gives false.
                    val volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)

                    result.success(
                        if (volume <= 0) true else am.isMusicActive
                    )

                }

                "checkNeedsMorePlaylist" -> {

                    // The flag lives in YoutubePlayerActivity's companion object. It is cleared
                    // once it has been read as true, so each request for more items is reported
                    // only once. Fetching mode stays on until appendYoutubePlaylist ends it.
                    val needsMore = YoutubePlayerActivity.needsMoreItems

                    if (needsMore) {
                        YoutubePlayerActivity.needsMoreItems = false

                        // 🔥 IMPORTANT : activer mode pagination
                        YoutubePlayerActivity.isFetchingMore = true
                    }

                    result.success(needsMore)
                }

                "appendYoutubePlaylist" -> {
                    // A missing argument becomes an empty JSON array, so fetching mode still ends
                    // and the player receives a parseable, empty batch.
                    val itemsJson =
                        call.argument<String>("items") ?: "[]"
                    YoutubePlayerActivity.isFetchingMore = false
                    YoutubePlayerActivity.pendingNewItemsJson = itemsJson

                    result.success(null)
                }

                "getSerial" -> {
                    result.success(getDeviceSerial())
                }

                "getMac" -> {
                    result.success(getDeviceMac())
                }

                "getAllMacs" -> {
                    result.success(getAllMacs())
                }

                "launchLivePlayer" -> {

                    // Every extra has a default, so PlayerActivity always receives the full set of
                    // keys. The "{}" and "[]" defaults keep the headers and channels values
                    // parseable as JSON, and the engine falls back to "exo".
                    val intent = Intent(this, PlayerActivity::class.java).apply {

                        putExtra("url", call.argument<String>("url") ?: "")
                        putExtra("headers", call.argument<String>("headers") ?: "{}")
                        putExtra("channels", call.argument<String>("channels") ?: "[]")
                        putExtra("index", call.argument<Int>("index") ?: 0)
                        putExtra("isFavorite", call.argument<Boolean>("isFavorite") ?: false)
                        putExtra("sourceName", call.argument<String>("sourceName") ?: "")
                        putExtra("subCategoryName", call.argument<String>("subCategoryName") ?: "")
                        putExtra("subCategoryName2", call.argument<String>("subCategoryName2") ?: "")

                        putExtra("code", call.argument<String>("code") ?: "")
                        putExtra("serverUrl", call.argument<String>("serverUrl") ?: "")
                        putExtra("mac", call.argument<String>("mac") ?: "")
                        putExtra("serial", call.argument<String>("serial") ?: "")
                        putExtra("model", call.argument<String>("model") ?: "")
                        putExtra("token", call.argument<String>("token") ?: "")

                        putExtra("defaultEngine", call.argument<String>("defaultEngine") ?: "exo")
                        putExtra("isRadio", call.argument<Boolean>("isRadio") ?: false)
                        putExtra("channelsFile", call.argument<String>("channelsFile") ?: "")

                    }

                    // The call is not answered here. The Result waits in pendingLiveResult until
                    // PlayerActivity finishes and onActivityResult replies.
                    pendingLiveResult = result
                    startActivityForResult(intent, REQUEST_LIVE_PLAYER)
                }

                "canInstallUnknownApps" -> {
                    result.success(canInstallUnknownApps())
                }

                "openUnknownAppSourcesSettings" -> {
                    openUnknownAppSourcesSettings()
                    result.success(null)
                }

                "clearOfflineMovies" -> {
                    try {
                        // walkTopDown visits the directory, its subfolders and their files. Only
                        // regular files are deleted, so the folder tree itself remains. Each
                        // file's length is added to the total before it is deleted.
                        val moviesDir =
                            File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "offline_movies")
                        var deletedBytes = 0L
                        if (moviesDir.exists()) {
                            moviesDir.walkTopDown().forEach { file ->
                                if (file.isFile) {
                                    deletedBytes += file.length()
                                    file.delete()
                                }
                            }
                        }
                        // The total is sent as a Double. Any exception, such as an unreadable
                        // directory, is reported as 0.0 rather than as a channel error.
                        result.success(deletedBytes.toDouble())
                    } catch (_: Exception) {
                        result.success(0.0)
                    }
                }

                "readFile" -> {
                    val path = call.argument<String>("path") ?: ""
                    try {
                        // trim strips surrounding whitespace, including a trailing newline. An
                        // empty or missing path throws while reading and comes back to Dart as
                        // FILE_ERROR.
                        val content = File(path).readText().trim()
                        result.success(content)
                    } catch (e: Exception) {
                        result.error("FILE_ERROR", e.message, null)
                    }
                }

                "getFreeDiskSpace" -> {
                    try {
                        // StatFs measures the filesystem that holds internal storage. Free space
                        // is the number of blocks available to apps times the block size; for
                        // example, 1,000,000 blocks × 4096 bytes gives 4,096,000,000 bytes.
                        val stat = android.os.StatFs(filesDir.absolutePath)
                        val free = stat.availableBlocksLong * stat.blockSizeLong
                        val total = stat.blockCountLong * stat.blockSizeLong
                        result.success(mapOf("freeBytes" to free.toDouble(), "totalBytes" to total.toDouble()))
                    } catch (e: Exception) {
                        result.success(mapOf("freeBytes" to 0.0, "totalBytes" to 0.0))
                    }
                }
                "startMovieDownload" -> {
                    val url = call.argument<String>("url") ?: ""
                    val fileName = call.argument<String>("fileName") ?: ""
                    // The work runs on a plain Thread because startMovieDownload makes a blocking
                    // HEAD request. The reply is posted back through runOnUiThread, because
                    // channel results must be sent on the main thread.
                    Thread {
                        val response = startMovieDownload(url, fileName)
                        runOnUiThread {
                            result.success(response)
                        }
                    }.start()
                }

                "getMovieDownloadStatus" -> {
                    // Dart integers can arrive as either Integer or Long depending on their size,
                    // so the value is read as a Number. A missing id becomes -1, which the status
                    // and remove helpers treat as having no DownloadManager entry.
                    val downloadId = when (val raw = call.argument<Number>("downloadId")) {
                        null -> -1L
                        else -> raw.toLong()
                    }
                    val path = call.argument<String>("path") ?: ""
                    result.success(getMovieDownloadStatus(downloadId, path))
                }

                "removeMovieDownload" -> {
                    val downloadId = when (val raw = call.argument<Number>("downloadId")) {
                        null -> -1L
                        else -> raw.toLong()
                    }
                    val path = call.argument<String>("path") ?: ""
                    removeMovieDownload(downloadId, path)
                    result.success(null)
                }

                "getOfflineMoviesSize" -> {
                    try {
                        // This walks the same directory as clearOfflineMovies and sums file sizes
                        // without deleting anything. A failure reports 0.0.
                        val moviesDir = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "offline_movies")
                        var totalBytes = 0L
                        if (moviesDir.exists()) {
                            moviesDir.walkTopDown().forEach { file ->
                                if (file.isFile) totalBytes += file.length()
                            }
                        }
                        result.success(totalBytes.toDouble())
                    } catch (e: Exception) {
                        result.success(0.0)
                    }
                }

                "getCacheDir" -> {
                    result.success(cacheDir.absolutePath)
                }

                "installApk" -> {
                    // The call is answered with null straight away, whatever the outcome.
                    // installApk only logs its failures, so Dart never sees them.
                    val path = call.argument<String>("path") ?: ""
                    installApk(path)
                    result.success(null)
                }

                "setKeepScreenOn" -> {
                    val enabled =
                        call.argument<Boolean>("enabled") ?: false
                    setKeepScreenOn(enabled)
                    result.success(null)
                }

                "launchVodPlayer" -> {
                    // Dart argument names are mapped to extras prefixed with "vod_". startMs may
                    // arrive as an Integer or a Long, so it is widened to Long. Missing values
                    // fall back to empty strings, false, 0 or "[]".
                    val intent = Intent(this, VodPlayerActivity::class.java).apply {
                        putExtra("vod_url",          call.argument<String>("url")           ?: "")
                        putExtra("vod_title",        call.argument<String>("title")         ?: "")
                        putExtra("vod_movie_id",     call.argument<String>("movieId")       ?: "")
                        putExtra("seriesId",         call.argument<String>("seriesId")      ?: "")
                        putExtra("vod_poster",       call.argument<String>("poster")        ?: "")
                        putExtra("vod_start_ms",     call.argument<Number>("startMs")?.toLong() ?: 0L)
                        putExtra("vod_is_series",    call.argument<Boolean>("isSeries")    ?: false)
                        putExtra("vod_episodes_json",call.argument<String>("episodesJson") ?: "[]")
                        putExtra("vod_episode_idx",  call.argument<Int>("episodeIdx")      ?: 0)
                        putExtra("vod_server_url",   call.argument<String>("serverUrl")    ?: "")
                        putExtra("vod_code",         call.argument<String>("code")         ?: "")
                        putExtra("vod_mac",          call.argument<String>("mac")          ?: "")
                        putExtra("vod_serial",       call.argument<String>("serial")       ?: "")
                        putExtra("vod_model",        call.argument<String>("model")        ?: "")
                        putExtra("vod_token",        call.argument<String>("token")        ?: "")
                        putExtra("vod_niv2",      call.argument<String>("niv2")         ?: "")
                        putExtra("vod_niv3",      call.argument<String>("niv3")         ?: "")
                        putExtra("vod_category",     call.argument<String>("category")     ?: "")
                        putExtra("vod_genre",        call.argument<String>("genre")        ?: "")
                        putExtra("vod_progress_key", call.argument<String>("progressKey")  ?: "")
                        // ✅ Fonctionnalités VOD
                        putExtra("vod_has_features", call.argument<Boolean>("hasVodFeatures") ?: false)
                        putExtra("vod_profile_id",      call.argument<String>("profileId")        ?: "")
                        putExtra("vod_api_base_url",    call.argument<String>("apiBaseUrl")       ?: "")
                        putExtra("vod_os_api_key",      call.argument<String>("osApiKey")         ?: "")
                        putExtra("vod_subtitle_token", call.argument<String>("subtitleToken")     ?: "")
                    }
                    // As with the live player, the reply waits until VodPlayerActivity finishes.
                    pendingVodResult = result
                    startActivityForResult(intent, REQUEST_VOD_PLAYER)
                }

                "launchYoutubePlayer" -> {
                    // Dart's currentIndex, startPositionMs and categoryNiv2/3 arguments are
                    // renamed to "yt_" extras. Missing playlist and stream lists default to "[]"
                    // so they stay parseable as JSON.
                    val intent = Intent(
                        this,
                        YoutubePlayerActivity::class.java).apply {
                        putExtra("yt_streams",         call.argument<String>("streams") ?: "[]")
                        putExtra("yt_playlist",        call.argument<String>("playlist") ?: "[]")
                        putExtra("yt_index",           call.argument<Int>("currentIndex") ?: 0)
                        putExtra("yt_title",           call.argument<String>("title") ?: "")
                        putExtra("yt_start_ms",        call.argument<Number>("startPositionMs")?.toLong() ?: 0L)
                        putExtra("yt_quality",         call.argument<String>("defaultQuality") ?: "")
                        putExtra("yt_server_url",      call.argument<String>("serverUrl") ?: "")
                        putExtra("yt_code",            call.argument<String>("code") ?: "")
                        putExtra("yt_mac",             call.argument<String>("mac") ?: "")
                        putExtra("yt_serial",          call.argument<String>("serial") ?: "")
                        putExtra("yt_model",           call.argument<String>("model") ?: "")
                        putExtra("yt_token",           call.argument<String>("token") ?: "")
                        putExtra("yt_has_vod",         call.argument<Boolean>("hasVodFeatures") ?: false)
                        putExtra("yt_niv2",         call.argument<String>("categoryNiv2") ?: "")
                        putExtra("yt_niv3",         call.argument<String>("categoryNiv3") ?: "")
                        putExtra("yt_movie_id",        call.argument<String>("movieId") ?: "")
                        putExtra("yt_movie_poster",    call.argument<String>("moviePoster") ?: "")
                        putExtra("yt_movie_rating",    call.argument<String>("movieRating") ?: "")
                        putExtra("yt_movie_plot",      call.argument<String>("moviePlot") ?: "")
                        putExtra("yt_movie_raw",       call.argument<String>("movieRaw") ?: "")
                    }

                    // The reply is deferred to onActivityResult. While the player is open, Dart
                    // can still call checkNeedsMorePlaylist and appendYoutubePlaylist, because
                    // those calls use static state rather than this Result.
                    pendingYoutubeResult = result
                    startActivityForResult(intent, REQUEST_YOUTUBE_PLAYER)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * resultCode is never checked, so a player closed with Back or without setResult still gets a
     * reply, built entirely from defaults. The safe call on each pending field means a return that
     * has no stored Result is simply dropped.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

        super.onActivityResult(requestCode, resultCode, data)

        // ── VOD : position + infos renvoyées par le lecteur ──────────
        if (requestCode == REQUEST_VOD_PLAYER) {
            // Each value falls back to 0, an empty string or false when data is null or the player
            // did not set the extra.
            pendingVodResult?.success(mapOf(
                "positionMs"  to (data?.getLongExtra("position_ms",  0L)    ?: 0L),
                "durationMs"  to (data?.getLongExtra("duration_ms",  0L)    ?: 0L),
                "movieId"     to (data?.getStringExtra("movie_id")   ?: ""),
                "episodeId"   to (data?.getStringExtra("episode_id") ?: ""),
                "isFavorite"  to (data?.getBooleanExtra("is_favorite", false) ?: false)
            ))
            pendingVodResult = null
        }

        // The watch log is passed through as the JSON string the player supplied, or "[]" when
        // there is none, and Dart parses it.
        if (requestCode == REQUEST_LIVE_PLAYER) {

            val index =
                data?.getIntExtra("resultIndex", 0) ?: 0

            val isFavorite =
                data?.getBooleanExtra("resultIsFavorite", false) ?: false

            val watchLog =
                data?.getStringExtra("resultWatchLog") ?: "[]"

            pendingLiveResult?.success(
                mapOf(
                    "index" to index,
                    "isFavorite" to isFavorite,
                    "watchLog" to watchLog
                )
            )

            pendingLiveResult = null
        }

        // The reply always includes positionMs and currentIndex. A request for a specific video is
        // added only when both parts are valid.
        if (requestCode == REQUEST_YOUTUBE_PLAYER) {

            val requestVideoId =
                data?.getStringExtra("requestVideoId")

            val requestIndex =
                data?.getIntExtra("requestIndex", -1) ?: -1

            val positionMs =
                data?.getLongExtra("positionMs", 0L) ?: 0L

            val currentIndex =
                data?.getIntExtra("currentIndex", 0) ?: 0

            val resultMap =
                mutableMapOf<String, Any>(
                    "positionMs" to positionMs,
                    "currentIndex" to currentIndex
                )

            // For example, a requestVideoId of "abc" with requestIndex 3 adds both keys. A blank
            // id, or the default index of -1, leaves the reply with just position and index.
            if (!requestVideoId.isNullOrBlank() && requestIndex >= 0) {

                resultMap["requestVideoId"] = requestVideoId
                resultMap["requestIndex"] = requestIndex
            }

            pendingYoutubeResult?.success(resultMap)

            pendingYoutubeResult = null
        }
    }

    /**
     * Window flags must be changed on the UI thread. runOnUiThread runs the block immediately when
     * it is called from that thread, as it is from onCreate and onResume.
     */
    private fun applyKeepScreenOn() {

        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setKeepScreenOn(enabled: Boolean) {

        runOnUiThread {
            if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * The authority must match a FileProvider declared as packageName plus ".fileprovider", and
     * the file must sit under one of its configured paths. Otherwise getUriForFile throws, and the
     * exception is only logged.
     */
    private fun installApk(path: String) {
        try {
            val file = File(path)
            if (!file.exists()) {
                Log.e("InstallAPK", "File not found: $path")
                return
            }

            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )

            Log.d("InstallAPK", "Installing from: $uri")

            // The read-URI grant lets the package installer open the content URI. NEW_TASK lets
            // the installer start in its own task.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e("InstallAPK", "Error: ${e.message}")
        }
    }

    /**
     * The answer is false only on a non-TV device at API 26 or higher where this app has not been
     * allowed to install packages. TVs, older versions and any exception all report true.
     */
    private fun canInstallUnknownApps(): Boolean {
        // Sur Android TV (LeanBack), la permission est considérée comme accordée.
        val isTv = packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
        if (isTv) return true
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else {
                true // pré-API 26 : pas de restriction
            }
        } catch (e: Exception) {
            Log.w("UnknownSources", "canRequestPackageInstalls error: ${e.message}")
            true
        }
    }

    private fun openUnknownAppSourcesSettings() {
        try {
            // From API 26, the package URI opens the install-unknown-apps toggle for this app
            // specifically. Earlier versions open the general security settings, where the single
            // system-wide switch lives.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // ✅ Garde-fou : vérifie que l'activité cible existe
            if (intent.resolveActivity(packageManager) == null) {
                Log.w("UnknownSources", "ACTION_MANAGE_UNKNOWN_APP_SOURCES non disponible sur cet appareil")
                return
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("UnknownSources", "Error: ${e.message}")
        }
    }

    /**
     * This runs on a background thread. It returns ok=false with an error string, or ok=true with
     * a DownloadManager id and the absolute target path, which Dart keeps for status polling and
     * removal.
     */
    private fun startMovieDownload(url: String, fileName: String): Map<String, Any?> {
        val cleanUrl = url.trim()
        if (cleanUrl.isEmpty()) {
            return mapOf("ok" to false, "error" to "URL vide")
        }

        return try {
            // A blank name is derived from the URL; for example, a URL ending in "/film.mp4" gives
            // "film.mp4".
            val safeFileName = if (fileName.trim().isEmpty()) {
                URLUtil.guessFileName(cleanUrl, null, null)
            } else {
                fileName.trim()
            }

            // The same relative path is joined to the Movies directory here and passed to
            // setDestinationInExternalFilesDir below, which writes under the app-specific Movies
            // directory.
            val relativePath = "offline_movies/$safeFileName"
            val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
            val targetFile = File(dir, relativePath)
            // The directories are created first, so the usableSpace check reads from an existing
            // folder.
            targetFile.parentFile?.mkdirs()

            // ✅ CONTRÔLE ESPACE DISQUE
            val freeBytes = targetFile.parentFile?.usableSpace ?: dir.usableSpace
            val contentLength = tryGetContentLength(cleanUrl)
            // Integer division rounds down when reporting sizes. For example, a 2,147,483,648-byte
            // file with 1,073,741,824 bytes free is refused with 1024 MB available and 2048 MB
            // required.
            if (contentLength > 0 && freeBytes < contentLength) {
                val needMb = contentLength / (1024 * 1024)
                val freeMb = freeBytes / (1024 * 1024)
                return mapOf("ok" to false, "error" to "Espace insuffisant : $freeMb Mo disponibles, $needMb Mo requis")
            }
            // ✅ Garde 2 : refuser si moins de 500 Mo libres (content-length inconnu)
            if (contentLength <= 0 && freeBytes < 500L * 1024 * 1024) {
                val freeMb = freeBytes / (1024 * 1024)
                return mapOf("ok" to false, "error" to "Espace insuffisant : $freeMb Mo disponibles (500 Mo minimum requis)")
            }
            // Any earlier file at the target path is removed, so the new download starts into an
            // empty destination.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(cleanUrl)).apply {
                setTitle(safeFileName)
                setDescription("Telechargement du film")
                // Hidden visibility requires the DOWNLOAD_WITHOUT_NOTIFICATION permission. Without
                // it, enqueue throws a SecurityException, which the catch below turns into
                // ok=false.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalFilesDir(this@MainActivity, Environment.DIRECTORY_MOVIES, relativePath)
            }
            // enqueue returns as soon as the request is queued, while the transfer carries on in
            // the system download service. That is why "running" is only the initial state and
            // getMovieDownloadStatus reports the real one.
            val id = dm.enqueue(req)

            mapOf(
                "ok" to true,
                "downloadId" to id,
                "path" to targetFile.absolutePath,
                "status" to "running"
            )
        } catch (e: Exception) {
            mapOf("ok" to false, "error" to (e.message ?: "Erreur telechargement"))
        }
    }

    // ✅ Tente de lire la taille via une requête HEAD légère
    private fun tryGetContentLength(url: String): Long {
        // The HEAD request asks only for headers, with up to six seconds each to connect and to
        // read. A missing or zero Content-Length, a non-HTTP URL (which fails the cast) or any
        // network error all give -1.
        return try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 6000
            conn.readTimeout    = 6000
            conn.instanceFollowRedirects = true
            conn.connect()
            val len = conn.contentLengthLong
            conn.disconnect()
            if (len > 0) len else -1L
        } catch (_: Exception) { -1L }
    }

    /**
     * With no valid id, only the file's existence decides the status. With an id, the live
     * DownloadManager row is used, and every outcome returns the same map keys.
     */
    private fun getMovieDownloadStatus(downloadId: Long, path: String): Map<String, Any?> {
        val fileExists = path.isNotBlank() && File(path).exists()
        // An id of 0 or less, as sent when Dart had none, skips the query: an existing file counts
        // as successful, otherwise the status is not_found.
        if (downloadId <= 0) {
            return mapOf(
                "status" to if (fileExists) "successful" else "not_found",
                "bytesDownloaded" to 0L,
                "totalBytes" to 0L,
                "path" to path,
                "exists" to fileExists
            )
        }

        return try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor: Cursor? = dm.query(query)
            cursor?.use {
                // When there is no row, for example after the download was removed, the use block
                // yields null and the elvis branch below falls back to checking the file.
                if (!it.moveToFirst()) return@use null
                val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytesDownloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val totalBytes = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // The local URI column is looked up leniently. The other columns use
                // getColumnIndexOrThrow, whose failure lands in the catch.
                val localUriIndex = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val localUri = if (localUriIndex >= 0) it.getString(localUriIndex) else null
                val downloadedPath = when {
                    !localUri.isNullOrBlank() && localUri.startsWith("file://") -> Uri.parse(localUri).path ?: path
                    path.isNotBlank() -> path
                    else -> ""
                }
                val finalExists = downloadedPath.isNotBlank() && File(downloadedPath).exists()

                mapOf(
                    "status" to when (status) {
                        DownloadManager.STATUS_PENDING -> "pending"
                        DownloadManager.STATUS_RUNNING -> "running"
                        DownloadManager.STATUS_PAUSED -> "paused"
                        DownloadManager.STATUS_SUCCESSFUL -> "successful"
                        DownloadManager.STATUS_FAILED -> "failed"
                        else -> "unknown"
                    },
                    "bytesDownloaded" to bytesDownloaded,
                    "totalBytes" to totalBytes,
                    "path" to downloadedPath,
                    "exists" to finalExists
                )
            } ?: mapOf(
                "status" to if (fileExists) "successful" else "not_found",
                "bytesDownloaded" to 0L,
                "totalBytes" to 0L,
                "path" to path,
                "exists" to fileExists
            )
        } catch (e: Exception) {
            // On an exception the status is "failed" rather than "not_found", unless the file
            // already exists, and the message is added under "error".
            mapOf(
                "status" to if (fileExists) "successful" else "failed",
                "bytesDownloaded" to 0L,
                "totalBytes" to 0L,
                "path" to path,
                "exists" to fileExists,
                "error" to (e.message ?: "Erreur statut telechargement")
            )
        }
    }

    /**
     * DownloadManager.remove cancels the entry and drops its file. The explicit delete by path
     * then covers files left without an entry. Every failure is swallowed, so removal never
     * reports an error.
     */
    private fun removeMovieDownload(downloadId: Long, path: String) {
        if (downloadId > 0) {
            try {
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.remove(downloadId)
            } catch (_: Exception) {}
        }

        try {
            if (path.isNotBlank()) {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
        } catch (_: Exception) {}
    }

    companion object {

        /**
         * The Dart side must create its MethodChannel with exactly this name, or none of the calls
         * above reach the handler.
         */
        private const val CHANNEL =
            "samples.flutter.dev/device"
    }

    /**
     * Sources are tried in order: the cached value, three system properties, Build.getSerial, then
     * ANDROID_ID. The first acceptable answer is stored under "device_serial", so every later call
     * returns it without looking again, even if it was the final "unknown".
     */
    private fun getDeviceSerial(): String {

        val prefs =
            getSharedPreferences(
                "obnovan_device",
                MODE_PRIVATE
            )

        val saved =
            prefs.getString("device_serial", "")
                ?: ""

        if (saved.isNotEmpty()) {
            return saved
        }

        var serial = ""

        // getSystemProperty returns an empty string both when a property is unset and when
        // reflection fails, so the isNotEmpty check rejects both cases. The literal "unknown" is
        // rejected as well.
        val prop =
            getSystemProperty("ro.serialno")

        if (
            prop.isNotEmpty() &&
            prop != "unknown"
        ) {

            serial = prop

            prefs.edit()
                .putString(
                    "device_serial",
                    serial
                )
                .apply()

            return serial
        }

        val prop2 =
            getSystemProperty("ro.boot.serialno")

        if (
            prop2.isNotEmpty() &&
            prop2 != "unknown"
        ) {

            serial = prop2

            prefs.edit()
                .putString(
                    "device_serial",
                    serial
                )
                .apply()

            return serial
        }

        val prop3 =
            getSystemProperty("sys.serialnumber")

        if (
            prop3.isNotEmpty() &&
            prop3 != "unknown"
        ) {

            serial = prop3

            prefs.edit()
                .putString(
                    "device_serial",
                    serial
                )
                .apply()

            return serial
        }

        try {

            // Build.getSerial is only available from API 26. Without the phone-state permission it
            // throws a SecurityException, which the empty catch absorbs before moving on to
            // ANDROID_ID.
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O
            ) {

                serial = Build.getSerial()!!

                if (
                    serial.isNotEmpty() &&
                    serial != "unknown"
                ) {

                    prefs.edit()
                        .putString(
                            "device_serial",
                            serial
                        )
                        .apply()

                    return serial
                }
            }

        } catch (e: Exception) {
        }

        // From API 26, ANDROID_ID is scoped to the app's signing key and user, so it differs
        // between apps on the same device.
        serial = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        prefs.edit()
            .putString(
                "device_serial",
                serial
            )
            .apply()

        return serial
    }

    /**
     * Three sources are tried in turn. First, `ip addr show` output is scanned for a "link/ether"
     * address; then NetworkInterface hardware addresses; then a boot property. An all-zero address
     * counts as missing at every step.
     */
    private fun getDeviceMac(): String {

        val ifaces = listOf("wlan0", "eth0", "eth1", "wlan1", "p2p0")

        // 1) Tentative via commande shell ip addr show
        for (iface in ifaces) {
            try {
                val output = Runtime.getRuntime()
                    .exec(arrayOf("ip", "addr", "show", iface))
                    .let { proc ->
                        try { proc.inputStream.bufferedReader().use { it.readText() } }
                        finally { proc.destroy() }
                    }

                // The pattern needs exactly 17 lowercase hex-and-colon characters, such as
                // "12:34:56:78:9a:bc". Because `let` is inline, the return inside it exits
                // getDeviceMac directly.
                Regex("link/ether ([0-9a-f:]{17})").find(output)?.groupValues?.get(1)
                    ?.takeIf { it != "00:00:00:00:00:00" }
                    ?.let { return it }
            } catch (_: Exception) {}
        }

        // 2) Fallback : NetworkInterface API Java
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?.toList() ?: emptyList()

            // This tier checks wlan1 in the ip step above but not here. A null hardwareAddress,
            // meaning no address or no access, skips to the next name.
            for (name in listOf("wlan0", "eth0", "eth1", "p2p0")) {
                val nif = interfaces.find { it.name == name } ?: continue
                val bytes = nif.hardwareAddress ?: continue
                if (bytes.size != 6) continue
                // %02x prints each signed byte as unsigned two-digit hex; for example, the byte
                // -84 becomes "ac".
                val mac = bytes.joinToString(":") { "%02x".format(it) }
                if (mac != "00:00:00:00:00:00") return mac
            }
        } catch (_: Exception) {}

        // 3) Fallback : propriété système ro.boot.wifimacaddr
        val prop = getSystemProperty("ro.boot.wifimacaddr")
        if (prop.isNotEmpty()) return prop

        return "00:00:00:00:00:00"
    }

    /**
     * Only wlan0 and eth0 are checked, so the list holds zero, one or two distinct addresses, in
     * that interface order.
     */
    private fun getAllMacs(): List<String> {
        val macs = mutableListOf<String>()
        val ifaces = listOf("wlan0", "eth0")

        for (iface in ifaces) {
            try {
                val output = Runtime.getRuntime()
                    .exec(arrayOf("ip", "addr", "show", iface))
                    .let { proc ->
                        try { proc.inputStream.bufferedReader().use { it.readText() } }
                        finally { proc.destroy() }
                    }

                val mac = Regex("link/ether ([0-9a-f:]{17})")
                    .find(output)?.groupValues?.get(1)
                // `continue` skips the NetworkInterface fallback once ip has added a new address.
                // If ip found nothing, or only a duplicate, the fallback runs, and its own
                // duplicate check stops a second copy.
                if (mac != null && mac != "00:00:00:00:00:00" && mac !in macs) {
                    macs.add(mac)
                    continue
                }
            } catch (_: Exception) {}

            // Repli NetworkInterface si la commande n'a rien ajouté pour cette interface
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                    ?.toList() ?: emptyList()

                val bytes = interfaces.find { it.name == iface }?.hardwareAddress
                if (bytes != null && bytes.size == 6) {
                    val mac = bytes.joinToString(":") { "%02x".format(it) }
                    if (mac != "00:00:00:00:00:00" && mac !in macs) {
                        macs.add(mac)
                    }
                }
            } catch (_: Exception) {}
        }

        return macs
    }

    /**
     * SystemProperties is a hidden class, so its static get(key, default) is reached by reflection
     * and invoked with a null receiver. Any failure, including the class or method being
     * unavailable, yields an empty string.
     */
    private fun getSystemProperty(key: String): String {

        return try {

            val clazz =
                Class.forName("android.os.SystemProperties")

            val get =
                clazz.getMethod(
                    "get",
                    String::class.java,
                    String::class.java
                )

            get.invoke(
                null,
                key,
                ""
            ) as String

        } catch (e: Exception) {

            ""
        }
    }
}
