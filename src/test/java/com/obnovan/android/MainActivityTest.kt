/*
 * Checks MainActivity's channel methods under Robolectric by sending each call through DartSide,
 * as Dart would, and comparing the reply with Android state that the test first sets through
 * Robolectric shadows. JUnit makes a new instance per test, so every test gets its own freshly
 * set-up MainActivity. The download tests serve a temporary directory from a StandInServer on a
 * free port, and stopServer stops it after each test. value keeps only the reply's value, so tests
 * that check an error code or "not implemented" call dart.call themselves.
 */
package com.obnovan.android

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.os.Environment
import android.provider.Settings
import android.view.WindowManager
import com.obnovan.android.host.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowStatFs
import standin.StandInServer
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs once per test instance and builds and sets up MainActivity before any test body runs.
     */
    private val dart = DartSide()
    private val main get() = dart.main
    private var server: StandInServer? = null

    @After
    fun stopServer() { server?.stop() }

    /**
     * An error or not-implemented reply has a null value, so those cases read as null here.
     */
    private fun value(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(method, args).value

    @Test
    fun volumeInfoAndAudioActivity() {
        val am = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // The expected map pairs the volume just set (5) with the stream's maximum, as the shadow
        // AudioManager reports it.
        assertEquals(mapOf("musicVolume" to 5, "maxMusicVolume" to am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), value("getVolumeInfo"))
        assertEquals(false, value("isAudioActive"))
        shadowOf(am).setIsMusicActive(true)
        assertEquals(true, value("isAudioActive"))
        shadowOf(am).setIsMusicActive(false)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // Music is inactive again, yet the reply is true because the volume is now 0, while at
        // volume 5 with music inactive it was false.
        assertEquals(true, value("isAudioActive"))
    }

    @Test
    fun serialIsCachedOnFirstLookup() {
        val first = value("getSerial") as String
        // The first lookup stores the serial under "device_serial" in the "obnovan_device"
        // preferences.
        assertEquals(first, main.getSharedPreferences("obnovan_device", Context.MODE_PRIVATE).getString("device_serial", ""))
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "changed-id")
        // Changing ANDROID_ID afterwards leaves the reply unchanged, so later lookups come from
        // the stored value.
        assertEquals(first, value("getSerial"))
    }

    @Test
    fun macsAreDistinctHardwareAddresses() {
        // Six lower-case hex pairs joined by colons, e.g. "0a:1b:2c:3d:4e:5f".
        val mac = Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")
        assertTrue(mac.matches(value("getMac") as String))
        val all = value("getAllMacs") as List<*>
        // At most two addresses come back, with no repeats.
        assertTrue(all.size <= 2 && all.distinct() == all)
        all.forEach { assertTrue(mac.matches(it as String) && it != "00:00:00:00:00:00") }
    }

    @Test
    fun cacheDirAndReadFile() {
        assertEquals(main.cacheDir.absolutePath, value("getCacheDir"))
        val file = File(main.cacheDir, "code.txt").apply { writeText("  123456\n") }
        // Surrounding whitespace is trimmed: "  123456\n" comes back as "123456".
        assertEquals("123456", value("readFile", mapOf("path" to file.path)))
        assertEquals("FILE_ERROR", dart.call("readFile", mapOf("path" to File(main.cacheDir, "none").path)).errorCode)
    }

    @Test
    fun freeDiskSpaceOfInternalStorage() {
        // Registers 1000 blocks in total, 300 free and 250 available, so freeBytes is the
        // available count (250) times the block size, returned as a Double.
        ShadowStatFs.registerStats(main.filesDir, 1000, 300, 250)
        val blockSize = android.os.StatFs(main.filesDir.path).blockSizeLong
        assertEquals(mapOf("freeBytes" to 250.0 * blockSize, "totalBytes" to 1000.0 * blockSize), value("getFreeDiskSpace"))
    }

    @Test
    fun offlineMoviesSizeAndClear() {
        val dir = File(main.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "offline_movies")
        File(dir, "a.mp4").apply { parentFile!!.mkdirs(); writeText("abc") }
        File(dir, "sub/b.mp4").apply { parentFile!!.mkdirs(); writeText("12345") }
        // 3 bytes plus 5 bytes in a subdirectory give 8, so the size counts nested files.
        assertEquals(8.0, value("getOfflineMoviesSize"))
        // Clearing returns the bytes it removed (8), and the subdirectory itself is kept.
        assertEquals(8.0, value("clearOfflineMovies"))
        assertTrue(File(dir, "sub").isDirectory)
        assertEquals(0.0, value("getOfflineMoviesSize"))
    }

    @Test
    fun movieDownloadStartStatusAndRemove() {
        val data = Files.createTempDirectory("media").toFile()
        File(data, "film.mp4").writeText("movie bytes")
        server = StandInServer(data).also { it.start(0) }
        val url = "${server!!.baseUrl}/film.mp4"
        val dm = main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Robolectric numbers downloads from 0, which the app takes for "no id" (Android's start at 1).
        dm.enqueue(DownloadManager.Request(android.net.Uri.parse(url)))

        // With an empty fileName, the saved path takes its name from the URL, film.mp4.
        val started = value("startMovieDownload", mapOf("url" to url, "fileName" to "")) as Map<*, *>
        assertEquals(true, started["ok"])
        // A HEAD request for the file reaches the server when the download starts.
        assertTrue(server!!.requests().contains("HEAD /film.mp4"))
        val id = started["downloadId"] as Long
        val path = started["path"] as String
        assertTrue(path.endsWith("offline_movies/film.mp4"))
        val request = shadowOf(dm).getRequest(id)
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(request).notificationVisibility)

        // Makes the shadow request report a running download at 4 of 11 bytes.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).apply {
            status = DownloadManager.STATUS_RUNNING; bytesSoFar = 4; totalSize = 11
        }
        // The id goes in as an Int here and as a Long below, so both forms are accepted.
        val running = value("getMovieDownloadStatus", mapOf("downloadId" to id.toInt(), "path" to path)) as Map<*, *>
        // exists is false because nothing has been written at the path yet.
        assertEquals(listOf("running", 4L, 11L, path, false),
            listOf(running["status"], running["bytesDownloaded"], running["totalBytes"], running["path"], running["exists"]))

        File(path).writeText("movie bytes")
        value("removeMovieDownload", mapOf("downloadId" to id, "path" to path))
        assertFalse(File(path).exists())
        // Removal deletes both the file and the DownloadManager request.
        assertNull(shadowOf(dm).getRequest(id))
        assertEquals("not_found", (value("getMovieDownloadStatus", mapOf("downloadId" to id, "path" to path)) as Map<*, *>)["status"])
        File(path).writeText("kept")
        // With no downloadId, an existing file at the path is reported as "successful".
        assertEquals("successful", (value("getMovieDownloadStatus", mapOf("path" to path)) as Map<*, *>)["status"])
    }

    @Test
    fun movieDownloadRefusals() {
        // A blank URL is refused with "URL vide".
        assertEquals(mapOf("ok" to false, "error" to "URL vide"), value("startMovieDownload", mapOf("url" to "  ")))
        val data = Files.createTempDirectory("media").toFile()
        // setLength makes a file 1 GiB larger than the free space of the temporary directory,
        // without writing its bytes.
        RandomAccessFile(File(data, "huge.mp4"), "rw").use { it.setLength(data.usableSpace + (1L shl 30)) }
        server = StandInServer(data).also { it.start(0) }
        val refused = value("startMovieDownload", mapOf("url" to "${server!!.baseUrl}/huge.mp4", "fileName" to "huge.mp4")) as Map<*, *>
        assertEquals(false, refused["ok"])
        assertTrue(refused["error"] as String, (refused["error"] as String).startsWith("Espace insuffisant"))
    }

    @Test
    fun unknownAppSourcesAndApkInstall() {
        shadowOf(main.packageManager).setCanRequestPackageInstalls(false)
        // With package installs not allowed the reply is false; setting the leanback feature makes
        // it true.
        assertEquals(false, value("canInstallUnknownApps"))
        shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, value("canInstallUnknownApps"))

        value("openUnknownAppSourcesSettings")
        // The settings intent does not resolve yet, so no activity is started.
        assertNull(shadowOf(main).nextStartedActivity)
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:${main.packageName}"))
        shadowOf(main.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
        })
        value("openUnknownAppSourcesSettings")
        // Once the intent resolves, the settings screen is opened for this app's package URI.
        assertEquals(settings.data, shadowOf(main).nextStartedActivity.data)

        val apk = File(main.cacheDir, "update.apk").apply { writeText("apk") }
        value("installApk", mapOf("path" to apk.path))
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's FileProvider under its "cache" path, with read
        // permission granted.
        assertEquals("content://com.obnovan.android.fileprovider/cache/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        value("installApk", mapOf("path" to File(main.cacheDir, "missing.apk").path))
        // A missing APK starts no installer.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun keepScreenOnFollowsTheSetting() {
        // Reads the window flags at each call, so each assertion sees the state after the latest
        // call.
        val flags = { main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        value("setKeepScreenOn", mapOf("enabled" to false))
        assertEquals(0, flags())
        value("setKeepScreenOn", mapOf("enabled" to true))
        assertTrue(flags() != 0)
    }

    @Test
    fun notificationChannelAndUnknownMethod() {
        val nm = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Setup has already created "obnovan_channel" with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("obnovan_channel").importance)
        assertTrue(dart.call("noSuchMethod").notImplemented)
    }
}
