/*
 * Robolectric tests drive YoutubePlayerActivity through a DartSide host, with a local
 * StandInServer serving both the stream files and the watch pages that NewPipe extraction
 * requests. Each test either passes ready stream URLs or passes none so that extraction runs. It
 * then checks which files were requested, the OSD labels, dialogs and toasts, the reply map and
 * the player's api_cache files. The init block points NewPipe at the server and makes Glide fail
 * thumbnail loads before DartSide is created. The ExoPlayer is a private field read by reflection.
 */
package com.obnovan.android

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.obnovan.android.host.DartSide
import com.obnovan.android.host.PlayerRun
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class YoutubePlayerActivityTest {
    /**
     * youtube/v1 holds three 120 s files, named as a video-only 720p, an audio-only 128k and a
     * muxed 360p stream.
     */
    private val data: File = Files.createTempDirectory("yt").toFile().also { d ->
        for (f in listOf("v1/video-720p", "v1/audio-128k", "v1/muxed-360p")) wav(File(d, "youtube/$f.wav"), 120)
    }
    private val server = StandInServer(data).also { it.start(0) }
    /**
     * Host and port without the scheme, the form in which serverUrl is passed and in which the
     * cache keys below contain it.
     */
    private val host = server.baseUrl.removePrefix("http://")
    private val dart: DartSide

    init {
        System.setProperty("newpipe.youtube.url", server.baseUrl)
        // The thumbnails' fixed outside address (i.ytimg.com) fails at once instead of going out.
        Glide.get(RuntimeEnvironment.getApplication()).registry.replace(GlideUrl::class.java, InputStream::class.java, NoOutside)
        // Created last, after the property and the Glide change, so both are in place when the
        // host starts.
        dart = DartSide()
    }

    @After
    fun stopServer() { server.stop() }

    /**
     * 360p has a single muxed URL, while 720p has separate video and audio URLs, so the player
     * must open both.
     */
    private val streams = JSONArray(listOf(
        mapOf("label" to "360p", "videoUrl" to "${server.baseUrl}/youtube/v1/muxed-360p.wav"),
        mapOf("label" to "720p", "videoUrl" to "${server.baseUrl}/youtube/v1/video-720p.wav",
            "audioUrl" to "${server.baseUrl}/youtube/v1/audio-128k.wav"))).toString()

    private fun playlist(vararg ids: String) =
        JSONArray(ids.map { mapOf("videoId" to it, "title" to "Titre $it", "author" to "Auteur") }).toString()

    /**
     * The defaults ask for quality 720 of video v1 for client code A, and pairs from the test
     * replace them.
     */
    private fun launch(vararg args: Pair<String, Any?>): PlayerRun =
        dart.launch("launchYoutubePlayer", mapOf("streams" to streams, "playlist" to playlist("v1"),
            "defaultQuality" to "720", "serverUrl" to host, "code" to "A", *args))

    /**
     * Null until the activity has built its player.
     */
    private val PlayerRun.player get() =
        activity.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(activity) as ExoPlayer?

    private fun PlayerRun.text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Comparing with == true also covers a null player.
     */
    private fun PlayerRun.ready() = runUntil("playback") { player?.isPlaying == true }

    /**
     * Matches anywhere in a request line, in the path or the query.
     */
    private fun asked(part: String) = server.requests().any { it.contains(part) }

    /** The player's cache file whose key starts with prefix, read through api_cache/_index.json. */
    private fun PlayerRun.cache(prefix: String): String? {
        val dir = File(activity.filesDir, "api_cache")
        val index = File(dir, "_index.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: return null
        // The index maps each hash to its full key; the first key in the index's order that starts
        // with prefix wins.
        val hash = index.keys().asSequence().firstOrNull { index.getString(it).startsWith(prefix) } ?: return null
        // An index entry whose file is gone gives null, as does a missing index or a prefix with
        // no match.
        return File(dir, "$hash.json").takeIf { it.exists() }?.readText()
    }

    @Test
    fun givenStreamsPlayFromStartAtPreferredQualityAndBackRepliesPosition() {
        // Item 1 of the playlist is v1, whose streams are given, and it starts 40 s in.
        val run = launch("playlist" to playlist("v0", "v1"), "currentIndex" to 1, "startPositionMs" to 40_000L)
        run.ready()
        // The preferred 720 picks the split streams, so video and audio are both fetched and the
        // muxed file is not.
        assertTrue(asked("/video-720p.wav") && asked("/audio-128k.wav"))
        assertFalse(asked("/muxed-360p.wav"))
        assertEquals("720p", run.text(R.id.yt_osd_quality_label))
        assertTrue(run.player!!.currentPosition >= 40_000L)
        val reply = run.back().value as Map<*, *>
        assertTrue((reply["positionMs"] as Long) >= 40_000L)
        assertEquals(1, reply["currentIndex"])
        // No other video was chosen, so the reply has no requestVideoId.
        assertFalse(reply.containsKey("requestVideoId"))
    }

    @Test
    fun withoutStreamsVideoIsExtractedThroughNewPipeAndPlays() {
        // With no streams, the player extracts v1's streams by requesting its watch page from the
        // server.
        val run = launch("streams" to null, "defaultQuality" to "")
        run.ready()
        assertTrue(asked("GET /watch?v=v1"))
        assertEquals("720p", run.text(R.id.yt_osd_quality_label))
        assertTrue(asked("/video-720p.wav") && asked("/audio-128k.wav"))
    }

    @Test
    fun failedExtractionShowsItsError() {
        // For an unknown id, extraction fails and the error text names the extraction.
        val run = launch("streams" to null, "playlist" to playlist("unknown"))
        run.runUntil("error") { run.activity.findViewById<View>(R.id.yt_error).visibility == View.VISIBLE }
        assertTrue(asked("GET /watch?v=unknown"))
        assertTrue(run.text(R.id.yt_error_text).startsWith("Extraction YouTube échouée"))
    }

    @Test
    fun osdPlayPauseSeekAndQualitySwitch() {
        val run = launch()
        run.ready()
        run.press("DPAD_CENTER")
        // Centre toggles playWhenReady, and while paused the label offers Play.
        assertFalse(run.player!!.playWhenReady)
        assertEquals("Play", run.text(R.id.yt_osd_play_label))
        run.press("DPAD_CENTER")
        assertTrue(run.player!!.playWhenReady)
        val pos = run.player!!.currentPosition
        run.press("MEDIA_FAST_FORWARD")
        // Fast forward jumps at least 10 s and shows +10s; rewind then brings the position back
        // below that mark.
        assertTrue(run.player!!.currentPosition >= pos + 10_000L)
        assertEquals("+10s", run.text(R.id.yt_seek_text))
        run.press("MEDIA_REWIND")
        assertTrue(run.player!!.currentPosition < pos + 10_000L)
        // Right then centre opens the quality picker, listing 360p as SD first and 720p as HD
        // second.
        run.press("DPAD_RIGHT", "DPAD_CENTER")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("SD", "HD"), (0 until picker.listView.count).map { picker.listView.getItemAtPosition(it) })
        shadowOf(picker).clickOnItem(0)
        // Choosing SD switches playback to the muxed 360p file.
        run.runUntil("360p") { asked("/muxed-360p.wav") }
        assertEquals("360p", run.text(R.id.yt_osd_quality_label))
    }

    @Test
    fun playlistPanelPagesAndPicksAnotherVideo() {
        val run = launch("playlist" to playlist("v1", "v2", "v3"))
        run.ready()
        // MENU opens the playlist panel, which asks the host for more items.
        run.press("MENU")
        run.run(100)
        assertEquals(true, dart.call("checkNeedsMorePlaylist").value)
        // A second ask straight after reports false, so each request is reported once.
        assertEquals(false, dart.call("checkNeedsMorePlaylist").value)
        // The host appends v4 and v5, giving five items in all.
        dart.call("appendYoutubePlaylist", mapOf("items" to playlist("v4", "v5")))
        run.run(2100)
        assertEquals(5, run.activity.findViewById<ListView>(R.id.yt_playlist_list).adapter.count)
        assertEquals("5 vidéos", run.text(R.id.yt_osd_playlist_label))
        // Down then centre picks item 1, v2, and the choice comes back through handBack as
        // requestVideoId and requestIndex.
        run.press("DPAD_DOWN", "DPAD_CENTER")
        val reply = run.handBack().value as Map<*, *>
        assertEquals("v2", reply["requestVideoId"])
        assertEquals(1, reply["requestIndex"])
    }

    @Test
    fun favouriteTogglesCacheFileAndServer() {
        val run = launch("hasVodFeatures" to true)
        run.ready()
        // With VOD features on, two steps right land on the favourite button.
        run.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        // The add reaches the server as action=05 and appears in the cache under clip_favorites|
        // as an item with streamId v1.
        run.runUntil("action 05") { asked("action=05") && run.cache("clip_favorites|")?.contains("\"streamId\":\"v1\"") == true }
        assertTrue(File(data, "favorites.json").readText().contains("\"id_ch\":\"v1\""))
        run.activity.findViewById<View>(R.id.yt_osd_favoris).performClick()
        // Clicking again sends action=06 and empties the cached list to [].
        run.runUntil("action 06") { asked("action=06") && run.cache("clip_favorites|") == "[]" }
        assertFalse(File(data, "favorites.json").readText().contains("\"id_ch\":\"v1\""))
    }

    @Test
    fun shareDialogWantsSixDigitsOtherThanOwnCodeAndSends() {
        val run = launch("hasVodFeatures" to true)
        run.ready()
        // Three steps right land on share, which opens a dialog.
        run.press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // all() lists every view in the dialog, so the field, the button and the messages are
        // found by type and text.
        val views = dialog.window!!.decorView.all()
        val input = views.filterIsInstance<EditText>().single()
        val validate = views.filterIsInstance<TextView>().single { it.text == "Valider" }
        // isShown needs the view and all its ancestors to be visible, so a hidden message does not
        // count.
        fun shows(msg: String) = views.any { it is TextView && it.isShown && it.text.toString() == msg }
        // Five digits fail the length rule.
        input.setText("12345"); validate.performClick()
        assertTrue(shows("Le code doit contenir 6 chiffres"))
        input.setText("100065"); validate.performClick()   // the share code of "A"
        assertTrue(shows("Veuillez saisir un code différent de votre code client"))
        // Six digits that are not the client's own code close the dialog and send the share as
        // action=08 with cde_shared, which the server also stores in its file.
        input.setText("654321"); validate.performClick()
        assertFalse(dialog.isShowing)
        run.runUntil("share") { ShadowToast.getTextOfLatestToast() == "Partage envoyé" }
        assertTrue(asked("action=08") && asked("cde_shared=654321"))
        assertTrue(File(data, "favorites.json").readText().contains("\"to\":\"654321\""))
    }

    @Test
    fun historyAndProgressCacheFiles() {
        val run = launch("startPositionMs" to 40_000L)
        run.ready()
        // Plays 5 s past the 40 s start before the cache is checked.
        run.run(5_000)
        run.runUntil("cache") { run.cache("youtube_progress|") != null }
        // The history key is youtube_history| plus host and client code, and it holds an array
        // whose first entry is v1.
        assertEquals("v1", JSONArray(run.cache("youtube_history|$host|A|")).getJSONObject(0).getString("video_id"))
        // The progress key adds principal and the video id after host and code.
        assertTrue(JSONObject(run.cache("youtube_progress|$host|A|principal|v1")!!).getLong("positionMs") >= 40_000L)
    }

    @Test
    fun vodClipKeepsClipProgressAndNoHistory() {
        // movieId makes this a VOD clip, so progress goes under vod_progress with the movie id and
        // keeps the movieRaw JSON.
        val run = launch("startPositionMs" to 40_000L, "movieId" to "m1", "movieRaw" to """{"id":"m1"}""")
        run.ready()
        run.run(5_000)
        run.runUntil("cache") { run.cache("vod_progress|") != null }
        val clip = JSONObject(run.cache("vod_progress|$host|A|principal|m1")!!)
        assertEquals("v1", clip.getString("youtube_video_id"))
        assertEquals("m1", clip.getJSONObject("raw").getString("id"))
        // A VOD clip writes no YouTube history entry.
        assertEquals(null, run.cache("youtube_history|"))
    }

    /**
     * A pre-order walk: the view first, then each child's subtree in child order.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** 120 s of mono μ-law at 1 kHz: ExoPlayer knows its duration and, with no decoder here, plays it on its own clock. */
    private object NoOutside : ModelLoaderFactory<GlideUrl, InputStream>, ModelLoader<GlideUrl, InputStream>, DataFetcher<InputStream> {
        override fun build(f: MultiModelLoaderFactory) = this
        override fun teardown() {}
        override fun handles(model: GlideUrl) = true
        override fun buildLoadData(model: GlideUrl, w: Int, h: Int, o: Options) = ModelLoader.LoadData(model, this)
        override fun loadData(p: Priority, cb: DataFetcher.DataCallback<in InputStream>) = cb.onLoadFailed(IOException("outside address"))
        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass() = InputStream::class.java
        override fun getDataSource() = DataSource.REMOTE
    }
}
