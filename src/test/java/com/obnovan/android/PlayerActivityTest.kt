/*
 * Robolectric tests drive the live-channel PlayerActivity through a DartSide host. Each test
 * launches the activity with a JSON list of three channels whose URLs point at a local
 * StandInServer. It then presses keys and checks the server's request log, the top bar's labels,
 * the engine and settings state, and the map handed back on BACK. JUnit makes a new instance for
 * each test, so each test gets its own temp directory of ch0.wav to ch2.wav and its own started
 * server, which @After stops. A request for /chN.wav shows that channel N was opened.
 */
package com.obnovan.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.obnovan.android.PlayerActivity.PlayerEngine
import com.obnovan.android.host.DartSide
import com.obnovan.android.host.PlayerRun
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val dart = DartSide()
    /**
     * Each chN.wav is 60 s long in wav's default format, so channel index N always maps to file
     * chN.wav.
     */
    private val data: File = Files.createTempDirectory("live").toFile().also { d ->
        for (i in 0..2) wav(File(d, "ch$i.wav"), 60)
    }
    private val server = StandInServer(data).also { it.start(0) }
    /**
     * Builds one JSON string of the form [{name: "Chaîne 0", url: <base>/ch0.wav}, …], which the
     * player receives as its channels argument.
     */
    private val channels = JSONArray((0..2).map { mapOf("name" to "Chaîne $it", "url" to "${server.baseUrl}/ch$it.wav") }).toString()

    @After
    fun stopServer() { server.stop() }

    /**
     * The test's pairs come after the defaults in mapOf, so a repeated key replaces the default;
     * favouriteStoredWithProviderAndBreadcrumb passes its own channels this way.
     */
    private fun launch(vararg args: Pair<String, Any?>): PlayerRun =
        dart.launch("launchLivePlayer", mapOf("channels" to channels, "sourceName" to "Bouquet", *args))

    private fun text(run: PlayerRun, id: Int) = run.activity.findViewById<TextView>(id).text.toString()

    /**
     * Matches a whole request line such as "GET /ch1.wav" and uses that same line as the label of
     * the wait.
     */
    private fun awaitRequest(run: PlayerRun, path: String) = run.runUntil("GET $path") { server.requests().contains("GET $path") }

    /** Runs the step, then waits for a request that came after it. */
    private fun awaitNewRequest(run: PlayerRun, step: () -> Unit) {
        // Letting the player settle first puts requests from earlier steps into the baseline, so
        // they cannot satisfy the wait below.
        run.run(500)
        val asked = server.requests().size
        step()
        // Any later request ends the wait, whatever its path.
        run.runUntil("a new request") { server.requests().size > asked }
    }

    @Test
    fun playsChannelAtIndexOnExoPlayerWithTopBar() {
        val run = launch("index" to 1, "headers" to """{"X-Token":"abc"}""")
        awaitRequest(run, "/ch1.wav")
        // requests() and requestHeaders() are read as parallel lists: the header map at the index
        // of the GET line belongs to that request.
        assertEquals(listOf("abc"), server.requestHeaders()[server.requests().indexOf("GET /ch1.wav")]["X-token"])
        assertEquals("Chaîne 1", text(run, R.id.top_channel_name))
        assertEquals("Bouquet", text(run, R.id.top_source_name))
        // No defaultEngine is passed, so ExoPlayer is the expected choice.
        assertEquals(PlayerEngine.EXOPLAYER, (run.activity as PlayerActivity).selectedEngine)
    }

    @Test
    fun vlcPlaysChannelsFileFallingBackToUrl() {
        // The file's only channel has a name but no url. The name shown comes from the file even
        // though the default channels are also passed, and the stream comes from the url argument.
        val file = File(data, "channels.json").apply { writeText("""[{"name":"Radio"}]""") }
        val run = launch("channelsFile" to file.path, "url" to "${server.baseUrl}/ch2.wav", "defaultEngine" to "vlc")
        awaitRequest(run, "/ch2.wav")
        assertEquals("Radio", text(run, R.id.top_channel_name))
        assertEquals(PlayerEngine.VLC, (run.activity as PlayerActivity).selectedEngine)
    }

    @Test
    fun channelUpDownSwitchAndWrap() {
        val run = launch("index" to 0)
        run.press("DPAD_UP")
        awaitRequest(run, "/ch1.wav")
        assertEquals("Chaîne 1", text(run, R.id.top_channel_name))
        // From channel 1, two steps down give 0 and then wrap to 2, the last of three channels.
        run.press("CHANNEL_DOWN", "CHANNEL_DOWN")
        awaitRequest(run, "/ch2.wav")
        assertEquals("Chaîne 2", text(run, R.id.top_channel_name))
    }

    @Test
    fun backRepliesChannelFavouriteAndWatchLog() {
        val run = launch("index" to 1, "isFavorite" to false)
        // Plays about 2 s on channel 1, toggles the favourite, moves up to channel 2 and plays 1 s
        // more.
        run.run(2000)
        run.press("DPAD_CENTER", "CHANNEL_UP")
        run.run(1000)
        val reply = run.back().value as Map<*, *>
        assertEquals(2, reply["index"])
        assertEquals(true, reply["isFavorite"])
        // Index, name and whole seconds watched of each channel, in the order watched.
        val log = JSONArray(reply["watchLog"] as String)
        assertEquals(listOf(listOf(1, "Chaîne 1", 2L), listOf(2, "Chaîne 2", 1L)), (0 until log.length()).map {
            // durationMs / 1000 drops the remainder, so the few extra milliseconds of key handling
            // still give 2 and 1.
            log.getJSONObject(it).run { listOf(getInt("index"), getString("name"), getLong("durationMs") / 1000) }
        })
    }

    @Test
    fun favouriteStoredWithProviderAndBreadcrumb() {
        // The server's favourites file starts with b2 stored for client c1 under category live;
        // the test watches this file for the server's changes.
        val favs = File(data, "favorites.json").apply { writeText("""{"c1":{"favorites":[{"id_cat":"live","id_ch":"b2"}],"shares":[]}}""") }
        val ids = JSONArray(listOf(mapOf("name" to "A", "url" to "${server.baseUrl}/ch0.wav", "id" to "a1"),
            mapOf("name" to "B", "url" to "${server.baseUrl}/ch1.wav", "id" to "b2"))).toString()
        // Channel 1 is B (id b2) and starts as a favourite. The empty second subcategory leaves a
        // breadcrumb of just the source and Sport.
        val run = launch("channels" to ids, "index" to 1, "isFavorite" to true, "subCategoryName" to "Sport", "subCategoryName2" to "",
            "serverUrl" to server.baseUrl.removePrefix("http://"), "code" to "c1", "mac" to "m", "serial" to "s", "model" to "x", "token" to "t")
        assertEquals("Bouquet  ›  Sport", text(run, R.id.top_source_name))
        run.press("DPAD_CENTER")
        run.runUntil("b2 removed") { !favs.readText().contains("b2") }
        // With two channels, up from index 1 wraps to index 0 (A, id a1), whose favourite centre
        // then sets.
        run.press("CHANNEL_UP", "DPAD_CENTER")
        run.runUntil("a1 added") { favs.readText().contains("\"id_ch\":\"a1\"") }
        // action=05 goes with adding a1 and action=06 with removing b2. Each request carries the
        // launch's code, mac, serial, token and model as query parameters in this fixed order.
        assertTrue(server.requests().contains("GET /cat.php?code=c1&mac_adress=m&serial=s&token=t&model=x&action=05&id_cat=live&id_ch=a1"))
        assertTrue(server.requests().contains("GET /cat.php?code=c1&mac_adress=m&serial=s&token=t&model=x&action=06&id_cat=live&id_ch=b2"))
    }

    @Test
    fun settingsPanelSwitchesEngineAndRebuildsWithCache() {
        val run = launch("index" to 0)
        val player = run.activity as PlayerActivity
        val list = player.findViewById<ListView>(R.id.settings_list_view)
        // Builds a new row view from the adapter on each call, so it reads the adapter's current
        // data rather than a view on screen.
        fun row(pos: Int, id: Int) = list.adapter.getView(pos, null, list).findViewById<TextView>(id).text.toString()
        awaitRequest(run, "/ch0.wav")
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(list.adapter is MainSettingsAdapter)
        assertEquals("ExoPlayer", row(0, R.id.settings_row_value))
        // Centre opens the engine list, and down then centre picks VLC; the switch restarts
        // playback, which issues a new request.
        awaitNewRequest(run) { run.press("DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER") }
        assertEquals(PlayerEngine.VLC, player.selectedEngine)
        assertEquals("VLC", row(0, R.id.settings_row_value))
        // Down then centre opens the cache list from row 1, and the panel keeps that row as its
        // focused index.
        run.press("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(list.adapter is CacheOptionAdapter)
        assertEquals(1, player.settingsFocusedIndex)
        // Picking the second cache option restarts playback with 8000 ms of cache.
        awaitNewRequest(run) { run.press("DPAD_DOWN", "DPAD_CENTER") }
        assertEquals(8000, player.selectedCacheMs)
        assertTrue(row(1, R.id.settings_row_value).startsWith("8 s"))
        run.press("BACK")
        assertEquals(View.GONE, player.findViewById<View>(R.id.settings_panel).visibility)
    }

    @Test
    fun radioShowsVisualizerAndStepsModes() {
        val run = launch("index" to 0, "isRadio" to true)
        assertEquals(View.VISIBLE, run.activity.findViewById<View>(R.id.radio_visualizer).visibility)
        assertEquals("Barres", text(run, R.id.action_eq))
        run.press("DPAD_LEFT", "DPAD_CENTER")
        assertEquals("Ondes", text(run, R.id.action_eq))
        // The wave's points as (x, y), from the last path the view draws.
        val view = run.activity.findViewById<RadioVisualizerView>(R.id.radio_visualizer)
        fun wave(): List<Pair<Float, Float>> {
            var points = FloatArray(0)
            // A Canvas subclass over a bitmap of the view's own size keeps only the points of the
            // last path drawn, since each drawPath call overwrites them.
            view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
                override fun drawPath(path: Path, paint: Paint) { points = path.approximate(0.5f) }
            })
            // Path.approximate returns flat triples of (fraction of length, x, y), so each chunk
            // of three keeps its x and y.
            return points.toList().chunked(3).map { it[1] to it[2] }
        }
        // Before any wave data the simulated wave moves; it is not a flat line.
        assertTrue(wave().map { it.second }.distinct().size > 1)
        // With data, the curve runs left to right and ends at the right edge, with no line back to x=0.
        view.onWaveData(ByteArray(256) { it.toByte() })
        // The data is a ramp of 256 bytes; toByte wraps 128 to -128, so values climb to 127, jump
        // to -128 and climb again. Only the x of each point is kept.
        val xs = wave().map { it.first }
        assertEquals(view.width.toFloat(), xs.last(), 0.01f)
        // A sorted copy equal to the list means x never decreases, which rules out a segment back
        // to the left edge.
        assertEquals(xs.sorted(), xs)
    }

    @Test
    fun commenceSecondsComparatorOrdersAdSpecs() {
        val ads = listOf(AdSpec(30), AdSpec(5), AdSpec(12))
        // Sorts by commenceSeconds in ascending order: 30, 5, 12 become 5, 12, 30.
        assertEquals(listOf(5, 12, 30), ads.sortedWith(CommenceSecondsComparator()).map { it.commenceSeconds })
    }
}
