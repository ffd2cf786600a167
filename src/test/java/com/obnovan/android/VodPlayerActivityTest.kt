/*
 * Robolectric tests drive VodPlayerActivity, the movie and series player, through a DartSide host
 * against a local StandInServer. Each test launches the activity with a movie URL, then uses key
 * presses, clicks on list rows, touches and lifecycle calls. It checks views, reply maps, request
 * counts on the server and files in the server's data directory. The ExoPlayer and libVLC players
 * are private fields read by reflection, so the state of either engine can be asserted. The data
 * directory holds a 120 s A-law movie, a 10 s PCM file that has an audio track to pick, and two 2
 * s episodes. Each launched run is kept in open, so @After can take it down before the server
 * stops.
 */
package com.obnovan.android

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.obnovan.android.VodPlayerActivity.PlayerEngine
import com.obnovan.android.VodPlayerActivity.SubRowKind
import com.obnovan.android.host.DartSide
import com.obnovan.android.host.PlayerRun
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer
import standin.StandInServer
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class VodPlayerActivityTest {
    private val dart = DartSide()
    private val data: File = Files.createTempDirectory("vod").toFile().also { d ->
        wav(File(d, "movie.wav"), 120)
        wav(File(d, "pcm.wav"), 10, pcm = true)
        for (i in 2..3) wav(File(d, "ep$i.wav"), 2)
    }
    private val server = StandInServer(data).also { it.start(0) }

    /**
     * Runs after the fields above, so server.baseUrl already exists. It sets the property before
     * any test launches the player, pointing it at the local server.
     */
    init { System.setProperty("obnovan.opensubtitles.url", server.baseUrl) }

    private var open: PlayerRun? = null

    /** Closes a player the test left open, so its engines stop before the next test. */
    @After
    fun closeAndStopServer() {
        // A run the test already closed is skipped. Otherwise the controller takes the activity
        // through pause, stop and destroy, and only then is the server stopped.
        open?.takeIf { !it.activity.isDestroyed }?.controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /**
     * Writes a silent 8 kHz mono WAV. A-law has no decoder under Robolectric, so ExoPlayer plays it on
     * its own clock, which the looper's clock drives; 16-bit PCM plays through the audio track, which
     * runs as fast as bytes are written, but gives an audio track to pick.
     */
    private fun launch(vararg args: Pair<String, Any?>): PlayerRun = dart.launch("launchVodPlayer",
        mapOf("url" to "${server.baseUrl}/movie.wav", "title" to "Movie", "movieId" to "m1", *args)).also { open = it }

    private fun vod(run: PlayerRun) = run.activity as VodPlayerActivity
    /**
     * Reads a private field of the activity by name through reflection. The cast is unchecked, so
     * a wrong T fails only where the caller uses the value.
     */
    private fun <T> field(run: PlayerRun, name: String): T =
        @Suppress("UNCHECKED_CAST") (VodPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(run.activity) as T)
    private fun exo(run: PlayerRun): ExoPlayer = field(run, "player")
    private fun vlc(run: PlayerRun): MediaPlayer = field(run, "vlcPlayer")
    /**
     * Runs the main looper's tasks that are due now, without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun view(run: PlayerRun, id: Int): View = run.activity.findViewById(id)
    private fun text(run: PlayerRun, id: Int) = (view(run, id) as TextView).text.toString()
    /**
     * Counts request lines that start with "GET path", so requests with a query string after the
     * path count too.
     */
    private fun gets(path: String) = server.requests().count { it.startsWith("GET $path") }

    /** Runs the looper (and real time for other threads) until cond holds, limitMs of looper time at most. */

    private fun list(run: PlayerRun, id: Int = R.id.settings_list): ListView = run.activity.findViewById(id)
    /**
     * Clicks the row at pos with no view, then idles so the work the click posts runs before the
     * next step.
     */
    private fun pick(run: PlayerRun, pos: Int, id: Int = R.id.settings_list) { list(run, id).performItemClick(null, pos, pos.toLong()); idle() }
    /**
     * Unlike in pick, id here names the TextView inside a row of the settings list, not the list.
     */
    private fun row(run: PlayerRun, pos: Int, id: Int = R.id.settings_row_value): String =
        list(run).let { it.adapter.getView(pos, null, it).findViewById<TextView>(id).text.toString() }

    /** Settings panel → Lecteur → VLC, then waits until the stand-in plays. */
    private fun toVlc(run: PlayerRun) {
        view(run, R.id.action_reglage).performClick()
        // Row 0 of the main settings opens the engine list, in which row 1 is VLC.
        pick(run, 0); pick(run, 1)
        run.runUntil("VLC playing") { vlc(run).isPlaying }
    }

    @Test
    fun moviePlaysFromStartMsAndBackRepliesAndSavesProgress() {
        val run = launch("startMs" to 5000L, "progressKey" to "pk")
        assertTrue(exo(run).currentPosition in 5000L..5100L)  // the launch itself lets a few ms pass
        run.runUntil("playing") { exo(run).isPlaying }
        run.run(1000)
        assertTrue(gets("/movie.wav") >= 1)
        val reply = run.back().value as Map<*, *>
        // The position is at least the 5 s start plus the 1 s run: 5000 + 1000 = 6000 ms.
        assertTrue(reply["positionMs"] as Long >= 6000L)
        // 120_000 ms is the length of movie.wav.
        assertEquals(120_000L, reply["durationMs"])
        assertEquals("m1", reply["movieId"])
        // A movie launch has no episode, so episodeId comes back empty.
        assertEquals("", reply["episodeId"])
        assertEquals(false, reply["isFavorite"])
        // The position saved under progressKey "pk" is read from the app's vod_prefs file through
        // the host's main context.
        val prefs = dart.main.getSharedPreferences("vod_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getLong("pk", 0L) >= 5000L)
    }

    @Test
    fun hudPlayPauseResumeSeekAndFocus() {
        val run = launch()
        // Favourites are off, so two steps right from Play skip its button and land on Réglage.
        run.press("DPAD_RIGHT", "DPAD_RIGHT")
        assertEquals(View.VISIBLE, view(run, R.id.top_reglage).visibility)
        assertEquals(View.INVISIBLE, view(run, R.id.top_play).visibility)
        run.press("DPAD_CENTER")
        assertEquals(View.VISIBLE, view(run, R.id.vod_settings_panel).visibility)
        // Switches to VLC from the settings panel; BACK then closes the panel, and the HUD is
        // checked on VLC.
        pick(run, 0); pick(run, 1)
        run.press("BACK")
        run.runUntil("VLC playing") { vlc(run).isPlaying }
        assertEquals(120_000L, vlc(run).length)
        assertEquals(View.VISIBLE, view(run, R.id.vod_hud).visibility)
        // Centre on Play pauses and the label then offers Play; a second press resumes.
        run.press("DPAD_CENTER")
        assertFalse(vlc(run).isPlaying)
        assertEquals("Play", text(run, R.id.label_play))
        run.press("DPAD_CENTER")
        assertEquals("Pause", text(run, R.id.label_play))
        // Leaving pauses the player; coming back resumes it.
        run.controller.pause(); idle()
        assertFalse(vlc(run).isPlaying)
        run.controller.resume(); idle()
        assertTrue(vlc(run).isPlaying)

        // Seeks while paused, so the clock stands still.
        run.press("DPAD_CENTER")
        // The clock is stopped, so t0 is an exact base for the seek check.
        val t0 = vlc(run).time
        // After up, right, right and left, the label shows the last step, −10s, while centre
        // applies the net change of +10 s, as the assert below checks.
        run.press("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_LEFT")
        assertEquals("−10s", text(run, R.id.vod_seek_text))
        run.press("DPAD_CENTER")
        assertEquals(t0 + 10_000L, vlc(run).time)

        val bar = view(run, R.id.vod_progress_container)
        // A tap at a quarter of the bar's width: x / width * 120_000 gives 30_000 ms.
        val x = bar.width / 4f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState); a down and
            // then an up at the same point make a tap.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1f, 0))
        assertEquals((x / bar.width * 120_000L).toLong(), vlc(run).time)
    }

    @Test
    fun seriesEpisodesPanelSeasonTabsPickAndNextAtEnd() {
        // Episode 1 is the long movie file, so only the pick starts episode 2.
        val eps = JSONArray((1..3).map { mapOf("id" to "e$it", "title" to "Ep $it", "url" to "${server.baseUrl}/${if (it == 1) "movie" else "ep$it"}.wav",
            "season" to if (it == 1) 1 else 2, "episode" to if (it == 1) 1 else it - 1) }).toString()
        // Episode n for n ≥ 2 is placed in season 2 as episode n − 1, so e2 and e3 are S2E1 and
        // S2E2, and season 1 holds only e1.
        val run = launch("isSeries" to true, "episodesJson" to eps, "seriesId" to "s1")
        // From Play, left then centre opens the episodes panel.
        run.press("DPAD_LEFT", "DPAD_CENTER")
        assertEquals(View.VISIBLE, view(run, R.id.vod_episodes_panel).visibility)
        val tabs = view(run, R.id.episodes_tabs_row) as LinearLayout
        // There is one tab per season, 1 and 2; the list starts on season 1 with its single
        // episode.
        assertEquals(2, tabs.childCount)
        val episodes = list(run, R.id.episodes_list)
        assertTrue(episodes.adapter is VodEpisodeAdapter)
        assertEquals(1, episodes.adapter.count)
        tabs.getChildAt(1).performClick(); idle()
        assertEquals(2, episodes.adapter.count)
        // A row shows the episode number within its season, padded to two digits, then the title.
        assertEquals("E01  Ep 2", (episodes.adapter.getView(0, null, episodes) as TextView).text.toString())
        pick(run, 0, R.id.episodes_list)
        assertEquals(View.GONE, view(run, R.id.vod_episodes_panel).visibility)
        // Episode 2 ends, episode 3 follows, and the end of the last one closes the player.
        run.runUntil("last episode's end") { run.activity.isFinishing }
        // Each 2 s episode is requested at least once as playback runs from e2 on to e3.
        assertTrue(gets("/ep2.wav") >= 1 && gets("/ep3.wav") >= 1)
        // The activity finished by itself, so the reply is taken with handBack rather than back.
        val reply = run.handBack().value as Map<*, *>
        assertEquals("e3", reply["episodeId"])
        // For an episode, movieId also carries the episode's id.
        assertEquals("e3", reply["movieId"])
    }

    @Test
    fun settingsSwitchEngineBothWaysAndBuffer() {
        val run = launch()
        val vod = vod(run)
        view(run, R.id.action_reglage).performClick()
        // Row 0 of the main list shows the current engine.
        assertTrue(list(run).adapter is VodMainSettingsAdapter)
        assertEquals("ExoPlayer", row(run, 0))
        pick(run, 0)
        assertTrue(list(run).adapter is VodEngineAdapter)
        pick(run, 1)
        assertEquals(PlayerEngine.VLC, vod.selectedEngine)
        assertEquals("VLC", row(run, 0))
        run.runUntil("VLC playing") { vlc(run).isPlaying }
        // After the switch ExoPlayer is left idle, so only VLC plays.
        assertEquals(Player.STATE_IDLE, exo(run).playbackState)

        pick(run, 1)
        assertTrue(list(run).adapter is VodBufferOptionAdapter)
        // Focus returns to row 1, the row that opened the buffer list.
        assertEquals(1, vod.settingsFocusedIndex)
        // A baseline of movie requests, so the wait below can see VLC open the stream again.
        val opened = gets("/movie.wav")
        // Row 2 of the buffer list is 12_000 ms. Picking it returns to the main list, whose row 1
        // then shows the new value.
        pick(run, 2)
        assertEquals(12_000, vod.selectedBufferMs)
        assertEquals("12 s · Stabilité", row(run, 1))
        run.runUntil("VLC reload") { gets("/movie.wav") > opened && vlc(run).isPlaying }

        // Row 0 and then row 0 again open the engine list and pick ExoPlayer.
        pick(run, 0); pick(run, 0)
        assertEquals(PlayerEngine.EXOPLAYER, vod.selectedEngine)
        assertEquals("ExoPlayer", row(run, 0))
        run.runUntil("ExoPlayer playing") { exo(run).isPlaying }
    }

    @Test
    fun settingsAudioTrackAndResolution() {
        // pcm.wav plays through the audio track, so the player has an audio track to list.
        val run = launch("url" to "${server.baseUrl}/pcm.wav")
        val vod = vod(run)
        run.runUntil("audio track") { vod.audioTracks.isNotEmpty() }
        view(run, R.id.action_reglage).performClick()
        pick(run, 2)
        assertTrue(list(run).adapter is VodTrackAdapter)
        pick(run, 0)
        // Index 0 shows as the 1-based label "Audio 1".
        assertEquals(0, vod.selectedAudioIdx)
        assertEquals("Audio 1", row(run, 2))
        pick(run, 3)
        assertTrue(list(run).adapter is VodResolutionAdapter)
        assertEquals("Auto · Adaptatif", row(run, 0, R.id.settings_opt_label))
        pick(run, 0)
        // -1 is the index that stands for Auto, which row 3 then shows.
        assertEquals(-1, vod.selectedVideoIdx)
        assertEquals("Auto", row(run, 3))
    }

    @Test
    fun subtitlesFromOpenSubtitlesAreCachedOnServerAndEmbeddedTrackSelected() {
        // The GET of /opensubtitles/Movie.fr.srt asserted below reads this file from the data
        // directory.
        File(data, "opensubtitles").mkdirs()
        File(data, "opensubtitles/Movie.fr.srt").writeText("1\n00:00:01,000 --> 00:00:04,000\nBonjour\n")
        // Both launches below use these same three arguments.
        val args = arrayOf<Pair<String, Any?>>("apiBaseUrl" to server.baseUrl, "osApiKey" to "key", "subtitleToken" to "tok")
        var run = launch(*args)
        var vod = vod(run)
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        run.runUntil("OpenSubtitles results") { vod.subRows.any { it.kind == SubRowKind.OS_RESULT } }
        // Seven lookups in the server's subtitle cache and one OpenSubtitles search happen before
        // any row is picked.
        assertEquals(7, gets("/sous-titre.php?key="))
        assertEquals(1, gets("/api/v1/subtitles?"))
        pick(run, vod.subRows.indexOfFirst { it.kind == SubRowKind.OS_RESULT })
        // Picking the result leads to the download POST, the GET of the file and a POST to
        // sous-titre.php, after which the file is selected as track 0.
        run.runUntil("embedded track of the download") { vod.selectedSubsIdx == 0 }
        assertTrue(server.requests().containsAll(listOf("POST /api/v1/download", "GET /opensubtitles/Movie.fr.srt", "POST /sous-titre.php")))
        // The server stored exactly one subtitle file, and it holds the downloaded text.
        val cached = File(data, "subtitles").listFiles()!!.single()
        assertTrue(cached.readText().contains("Bonjour"))
        // The side-loaded file now shows as an embedded track: off, then on again.
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(list(run).adapter is VodSubtitleAdapter)
        // Row 0 turns subtitles off and hides the subtitle view.
        pick(run, 0)
        assertEquals(View.INVISIBLE, view(run, R.id.vod_subtitle_view).visibility)
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        pick(run, vod.subRows.indexOfFirst { it.kind == SubRowKind.NATIVE })
        assertEquals(0, vod.selectedSubsIdx)
        assertEquals(View.VISIBLE, view(run, R.id.vod_subtitle_view).visibility)
        // Closes the first run before the second launch, after which open points at the new run.
        run.back()

        // With the file cached under the key the player asks for, the server cache answers and
        // OpenSubtitles is not searched again.
        val key = URLDecoder.decode(server.requests().first { it.startsWith("GET /sous-titre.php") }.substringAfter("key="), "UTF-8")
        // Every character outside letters, digits, dot, underscore and hyphen becomes _, so a key
        // "a b/c" gives a_b_c.srt.
        File(data, "subtitles/${key.replace(Regex("[^A-Za-z0-9._-]"), "_")}.srt").writeText(cached.readText())
        run = launch(*args)
        vod = vod(run)
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        run.runUntil("server cache row") { vod.subRows.any { it.kind == SubRowKind.EXT } }
        // Both runs share one request count, so a count still at 1 means the second run made no
        // search.
        assertEquals(1, gets("/api/v1/subtitles"))
        pick(run, vod.subRows.indexOfFirst { it.kind == SubRowKind.EXT })
        val url = vod.extSubTracks[0].url
        // Picking the cached row makes the player fetch that file by its path on the server.
        run.runUntil("cached file read") { gets(url.removePrefix(server.baseUrl)) >= 1 }
    }

    @Test
    fun favouritesToggleLocalCacheAndServer() {
        val run = launch("hasVodFeatures" to true, "serverUrl" to server.baseUrl.removePrefix("http://"), "code" to "c1")
        val cache = File(run.activity.filesDir, "api_cache")
        // With favourites shown, two steps right from Play land on them, unlike in the HUD test,
        // where the same steps land on Réglage.
        run.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertEquals("Retiré", text(run, R.id.label_favoris))
        // The local cache holds favourite ids as a JSON array. It is checked at once, while the
        // server's file is waited for below.
        assertEquals("[\"m1\"]", cache.listFiles()!!.single().readText())
        val favs = File(data, "favorites.json")
        run.runUntil("cat.php 05") { favs.isFile && favs.readText().contains("\"id_ch\":\"m1\"") }
        assertTrue(server.requests().any { it.startsWith("GET /cat.php?") && "action=05" in it && "code=c1" in it })
        run.press("DPAD_CENTER")
        // A second press removes the favourite: the label returns to Favoris and the array
        // empties.
        assertEquals("Favoris", text(run, R.id.label_favoris))
        assertEquals("[]", cache.listFiles()!!.single().readText())
        run.runUntil("cat.php 06") { !favs.readText().contains("\"m1\"") }
        assertTrue(server.requests().any { "action=06" in it })
        assertEquals(false, (run.back().value as Map<*, *>)["isFavorite"])
    }

    @Test
    fun playerErrorReconnectsThenRetryOnEitherEngine() {
        // 4096 bytes of one value with no RIFF header, so the file cannot be parsed as a WAV.
        val bad = File(data, "bad.wav").apply { writeBytes(ByteArray(4096) { 7 }) }
        val run = launch("url" to "${server.baseUrl}/bad.wav")
        run.runUntil("reconnect overlay") { view(run, R.id.vod_reconnect_overlay).visibility == View.VISIBLE }
        // The overlay counts attempts against a total of five.
        assertEquals("Reconnexion… (1/5)", text(run, R.id.vod_reconnect_text))
        // Attempts wait 3, 6, 12, 24 and 30 s; then the error panel replaces the overlay.
        run.runUntil("error panel", 30_000) { view(run, R.id.vod_error).visibility == View.VISIBLE }
        assertEquals("Échec de reconnexion après 5 tentatives", text(run, R.id.vod_error_text))
        assertEquals(View.GONE, view(run, R.id.vod_reconnect_overlay).visibility)
        // One first open plus five reconnects: 1 + 5 = 6 requests.
        assertEquals(6, gets("/bad.wav"))

        view(run, R.id.vod_retry_btn).performClick()
        // A retry on ExoPlayer requests the file once more, bringing the count to 7, and the error
        // panel shows again.
        run.runUntil("ExoPlayer retry") { gets("/bad.wav") == 7 && view(run, R.id.vod_error).visibility == View.VISIBLE }

        toVlc(run)
        bad.delete()
        view(run, R.id.vod_retry_btn).performClick()
        // There are two more requests after the seventh: one from VLC's open after the switch and
        // one from its retry.
        run.runUntil("VLC retry error") { gets("/bad.wav") == 9 && view(run, R.id.vod_error).visibility == View.VISIBLE }
        // ExoPlayer stays idle while VLC is the engine.
        assertEquals(Player.STATE_IDLE, exo(run).playbackState)
    }
}
