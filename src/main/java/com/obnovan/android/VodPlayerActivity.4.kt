package com.obnovan.android

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class VodPlayerActivity : Activity() {

    private var apiBaseUrl: String = ""
    private var osApiKey: String = ""
    private var vodTitle: String = ""
    private val episodes = mutableListOf<VodEpisode>()
    private var currentEpisodeIdx = 0
    private var isSeries = false

    val audioTracks = mutableListOf<TrackEntry>()
    private val subsTracks = mutableListOf<TrackEntry>()
    private val videoTracks = mutableListOf<TrackEntry>()

    private enum class SettingsScreenVod { MAIN, ENGINE, BUFFER, TRACK, RESOLUTION, SUBTITLE }
    private var settingsScreenVod = SettingsScreenVod.MAIN
    private lateinit var settingsList: ListView

    val extSubTracks = mutableListOf<ExtSubEntry>()
    var selectedExtSubKey: String? = null

    /** Résultats OpenSubtitles affichés dans le menu (rechercher en ligne). */
    private val osSubResults = mutableListOf<OsSubEntry>()
    /** Vrai pendant la recherche (affiche "Recherche en cours…"). */
    private var subFetchLoading = false
    /** Vrai une fois la recherche effectuée. */
    private var subFetchDone    = false

    /** Lignes du menu sous-titres telles qu'affichées (avec index interne). */
    private val subRows = mutableListOf<SubRow>()

    enum class SubRowKind { DISABLED, HEADER, NATIVE, EXT, OS_RESULT, LOADING }

    private fun buildVodEngineAdapter(): ArrayAdapter<String> {
        val data = listOf(
            Pair("ExoPlayer",           "Android Media3 · Par défaut"),
            Pair("",                    "libvlc · Compatibilité maximale")
        )
        return object : ArrayAdapter<String>(
            this, android.R.layout.simple_list_item_2, android.R.id.text1, data.map { it.first }
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text2).text = data[position].second
                return view
            }
        }
    }

    private fun buildVodTrackAdapter(): ArrayAdapter<String> {
        val items = if (audioTracks.isEmpty()) listOf("Aucune piste disponible")
                    else audioTracks.map { it.label }
        return object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {}
    }

    private fun buildVodResolutionAdapter(): ArrayAdapter<String> {
        val items = listOf("Auto · Adaptatif") + videoTracks.map { it.label }
        return object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {}
    }

    /** Construit la liste plate des lignes du menu sous-titres. */
    private fun buildVodSubtitleAdapter(): ArrayAdapter<String> {
        subRows.clear()
        subRows.add(SubRow(SubRowKind.DISABLED, ""))
        if (subsTracks.isNotEmpty()) {
            subRows.add(SubRow(SubRowKind.HEADER, "Inclus"))
            subsTracks.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.NATIVE, e.label, i)) }
        }
        if (subFetchLoading) {
            subRows.add(SubRow(SubRowKind.HEADER, "Web"))
            subRows.add(SubRow(SubRowKind.LOADING, "Recherche en cours…"))
        } else {
            if (extSubTracks.isNotEmpty()) {
                subRows.add(SubRow(SubRowKind.HEADER, "Cache serveur"))
                extSubTracks.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.EXT, e.label, i)) }
            }
            if (osSubResults.isNotEmpty()) {
                subRows.add(SubRow(SubRowKind.HEADER, "OpenSubtitles"))
                osSubResults.forEachIndexed { i, e -> subRows.add(SubRow(SubRowKind.OS_RESULT, e.label, i)) }
            }
        }
        return object : ArrayAdapter<String>(
            this, android.R.layout.simple_list_item_1, subRows.map { it.label }
        ) {}
    }

    /** Gère le clic sur une ligne du menu sous-titres VOD. */
    private fun selectSubtitleFromSettings(index: Int) {
        val row = subRows.getOrNull(index) ?: return
        when (row.kind) {
            SubRowKind.HEADER, SubRowKind.LOADING -> { /* non sélectionnable */ }
            SubRowKind.DISABLED -> {
                selectedExtSubKey = null
                applySubsTrack(-1)
            }
            SubRowKind.NATIVE -> {
                selectedExtSubKey = null
                applySubsTrack(row.idx)
            }
            SubRowKind.EXT -> {
                extSubTracks.getOrNull(row.idx)?.let { entry ->
                    selectedExtSubKey = entry.key
                    applyExternalSubtitle(entry)
                }
            }
            SubRowKind.OS_RESULT -> {
                osSubResults.getOrNull(row.idx)?.let { downloadAndApplyOsSub(it) }
            }
        }
    }

    private fun buildSubtitleInfo(lang: String): SubtitleInfo {
        // Normalise une chaîne pour produire une clé cohérente avec le serveur.
        fun norm(s: String): String =
            s.lowercase(Locale.ROOT)
                .replace(Regex(""), "")
                .replace(Regex(""), "_")
                .replace(Regex("_+"), "_")
                .trim(*charArrayOf())

        var raw = vodTitle.trim()
        raw = raw.replace(Regex(""), "")
        raw = raw.replace("_", " ")
        val yearMatch = Regex("").find(raw)
        val year = yearMatch?.value ?: ""
        var title = if (yearMatch != null) raw.replace(yearMatch.value, "") else raw
        title = title.trim()
        title = title.replace(Regex(""), " ")
        title = title.replace(Regex(""), "").trim()
        val normTitle = norm(title)
        val normYear  = norm(year)
        val key = if (normYear.isNotBlank()) "${normTitle}_${normYear}_$lang" else "${normTitle}_$lang"
        Log.d("", "SubInfo vodTitle='$vodTitle' cleanedTitle='$title' year='$year' key=$key")
        return SubtitleInfo(key, title, year, lang)
    }

    /**
     * Point d'entrée du menu sous-titres : cherche dans le cache serveur en premier,
     * les langues manquantes seront recherchées en ligne via OpenSubtitles uniquement.
     */
    private fun fetchExternalSubtitles() {
        val base = apiBaseUrl.trimEnd(*charArrayOf())
        Log.d("", "SubFetch START base='$base' title='$vodTitle' osKey=${osApiKey.isNotBlank()}")
        if (base.isBlank()) return

        subFetchLoading = true
        osSubResults.clear()
        if (settingsScreenVod == SettingsScreenVod.SUBTITLE) {
            settingsList.adapter = buildVodSubtitleAdapter()
        }

        val languages = listOf(
            Pair("",   "Français"),
            Pair("",   "Anglais"),
            Pair("",    "Arabe"),
            Pair("",   "Espagnol"),
            Pair("", "Portugais"),
            Pair("",  "Italien"),
            Pair("",  "Allemand"),
        )
        Thread {
            val foundEntries = ArrayList<ExtSubEntry>()
            val missingLangs = ArrayList<String>()

            // ── 1. Vérifier le cache serveur pour chaque langue ──────────────
            for ((lang, label) in languages) {
                val info = buildSubtitleInfo(lang)
                val url = "$base/sous-titre.php?key=${encode(info.key)}"
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 5_000; conn.readTimeout = 8_000
                    conn.requestMethod = "GET"; conn.connect()
                    val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).readText() }
                               catch (e: Throwable) { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "" }
                    conn.disconnect()
                    val json = JSONObject(body)
                    if (json.optBoolean("found", false)) {
                        val subUrl = json.optString("url", "")
                        if (subUrl.isNotBlank()) {
                            foundEntries.add(ExtSubEntry(info.key, label, lang, subUrl))
                            continue
                        }
                    }
                    missingLangs.add(lang)
                } catch (e: Throwable) {
                    Log.e("", "SubFetch cache [$lang] EXCEPTION: $e")
                    missingLangs.add(lang)
                }
            }
            Log.d("", "SubFetch cache: found=${foundEntries.size} missing=${missingLangs.size}")

            // ── 2. Recherche OpenSubtitles pour les langues manquantes ────────
            val osResults = ArrayList<OsSubEntry>()
            if (missingLangs.isNotEmpty() && osApiKey.isNotBlank()) {
                osResults.addAll(searchOpenSubtitles(missingLangs))
                Log.d("", "SubFetch OS: ${osResults.size} résultat(s)")
            }

            runOnUiThread {
                subFetchLoading = false
                subFetchDone    = true
                extSubTracks.clear(); extSubTracks.addAll(foundEntries)
                osSubResults.clear(); osSubResults.addAll(osResults)
                if (settingsScreenVod == SettingsScreenVod.SUBTITLE) {
                    settingsList.adapter = buildVodSubtitleAdapter()
                }
            }
        }.start()
    }

    /** Interroge l'API OpenSubtitles et retourne jusqu'à 3 sous-titres par langue trouvée. */
    private fun searchOpenSubtitles(langs: List<String>): List<OsSubEntry> {
        return try {
            val info  = buildSubtitleInfo("")
            // Détecter si c'est une série et en extraire saison/épisode
            val ep    = if (isSeries && episodes.isNotEmpty()) episodes.getOrNull(currentEpisodeIdx) else null
            val isEp  = ep != null && ep.season > 0 && ep.episode > 0
            val url = buildString {
                append("query=${encode(info.cleanTitle)}")
                append("&languages=${langs.joinToString(",")}")
                append("&type=${if (isEp) "episode" else "movie"}")
                append("&machine_translated=include")
                if (isEp) append("&season_number=${ep!!.season}&episode_number=${ep.episode}")
            }
            val conn = URL("https://api.opensubtitles.com/api/v1/subtitles?$url")
                .openConnection() as HttpURLConnection
            conn.setRequestProperty("Api-Key", osApiKey)
            conn.setRequestProperty("User-Agent", "")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 10_000; conn.readTimeout = 20_000; conn.connect()
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            conn.disconnect()
            val root = JSONObject(body)
            val data = root.optJSONArray("data") ?: return emptyList()
            // Garder max 3 résultats par langue
            val byLang = mutableMapOf<String, Int>()
            val results = ArrayList<OsSubEntry>()
            for (i in 0 until data.length()) {
                val attrs  = data.getJSONObject(i).optJSONObject("attributes") ?: continue
                val files  = attrs.optJSONArray("files") ?: continue
                if (files.length() == 0) continue
                val fileId = files.getJSONObject(0).optInt("file_id", 0).takeIf { it != 0 } ?: continue
                val lang   = attrs.optString("language", "").lowercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: continue
                if ((byLang[lang] ?: 0) >= 3) continue
                byLang[lang] = (byLang[lang] ?: 0) + 1
                val hi    = attrs.optBoolean("hearing_impaired", false)
                results.add(OsSubEntry(fileId, lang, langLabel(lang, hi)))
            }
            results
        } catch (e: Throwable) { Log.e("", "searchOpenSubtitles EXCEPTION: $e"); emptyList() }
    }

    /** Retourne le label localisé d'un code langue OpenSubtitles. */
    private fun langLabel(lang: String, hi: Boolean): String {
        val base = when (lang) {
            "" -> "Français"; "" -> "Anglais";    "" -> "Arabe"
            "" -> "Espagnol"; "" -> "Portugais";  "" -> "Italien"
            "" -> "Allemand"; else -> lang.uppercase(Locale.ROOT)
        }
        return if (hi) "$base" else base
    }

}
