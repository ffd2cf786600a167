package com.obnovan.android

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

// This file holds one slice of the YoutubePlayerActivity class: the share-code dialog,
// and the playlist panel with its refresh, show and hide handling. The members below
// are declared in other slices of the class and are used here:
// private fun parsePlaylist(json: String): List<YtVideo>
// private fun buildShareCodeFromCode(clientCode: String): String
// private fun showHud()
// private fun scheduleHideHud()
// private fun apiCallAsync(url: String, params: Map<String, String>, onDone: (Boolean) -> Unit)
// private fun showToast(msg: String)
// private fun updatePlaylistCounter()
// private inner class PlaylistAdapter : BaseAdapter
// class YtVideo
class YoutubePlayerActivity : Activity() {

    companion object {
        @Volatile private var pendingNewItemsJson: String? = null   // resultat API recu
        @Volatile private var isFetchingMore: Boolean = false        // flag "appel en cours"
    }

    // -- State ---------------------------------------------------------------
    private var hasVodFeatures = false
    private var currentIndex = 0

    // Playlist
    private lateinit var osdPlaylist:      LinearLayout
    private lateinit var osdPlaylistLabel: TextView
    private lateinit var playlistList:    ListView
    private lateinit var playlistCount:   TextView

    // Playlist panel
    private lateinit var playlistPanel:   LinearLayout
    private lateinit var playlistLoading: ProgressBar
    private lateinit var playlistClose:   TextView
    private var isPlaylistVisible = false
    private var playlistFocusIndex = 0     // index focus clavier dans la playlist
    private var playlistXFocused   = false
    private var serverUrl = ""; private var code = ""; private var mac = ""
    private var serial    = ""; private var model = ""; private var token = ""
    private val playlist = mutableListOf<YtVideo>()
    private val uiHandler = Handler(Looper.getMainLooper())

    private fun showShareDialog() {
        if (!hasVodFeatures) return
        if (serverUrl.isEmpty() || code.isEmpty()) return
        showHud()
        val videoId = playlist.getOrNull(currentIndex)?.videoId ?: return

        // Code du client actuel → sert de reference pour empecher l'auto-partage
        val ownShareCode = buildShareCodeFromCode(code)

        val density = resources.displayMetrics.density

        fun dp(v: Int) = (v * density).toInt()

        // -- Fonds du champ de saisie (normal / focus) ------------------------
        val inputBg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dp(18).toFloat()
            setColor(0xFF181B22.toInt())
            setStroke(dp(1), 0x14FFFFFF)
        }
        val inputBgFocused = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = dp(18).toFloat()
            setColor(0xFF181B22.toInt())
            setStroke(dp(2), 0xFFE50914.toInt())
        }

        // -- Champ de saisie --------------------------------------------------
        val codeInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "6 chiffres"
            setHintTextColor(0x47FFFFFF)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            letterSpacing = 0.15f
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = inputBg
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            setOnFocusChangeListener { _, hasFocus ->
                background = if (hasFocus) inputBgFocused else inputBg
            }
        }

        // -- Message d'erreur (cache par defaut) ------------------------------
        val errorText = TextView(this).apply {
            setTextColor(0xFFE50914.toInt())
            textSize = 12f
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) }
        }

        // -- Dialog -----------------------------------------------------------
        val dialog = Dialog(this)

        // -- Bouton Annuler --------------------------------------------------
        val btnCancel = TextView(this).apply {
            text = "Annuler"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0x00000000)
                setStroke(dp(1), 0x24FFFFFF)
            }
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { dialog.dismiss() }
        }

        // -- Bouton Valider ---------------------------------------------------
        val btnValidate = TextView(this).apply {
            text = "Valider"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0xFFE50914.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dp(12) }
            setOnClickListener {
                val enteredCode = codeInput.text.toString().trim()
                // 1. Validation longueur
                if (enteredCode.length != 6) {
                    errorText.text = "Le code doit contenir 6 chiffres"
                    errorText.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                // 2. Empecher de se partager une video a soi-meme
                if (enteredCode == ownShareCode) {
                    errorText.text = "Veuillez saisir un code différent de votre code client"
                    errorText.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                dialog.dismiss()
                doShare(videoId, enteredCode)
            }
        }

        // -- Ligne boutons ---------------------------------------------------
        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) }
            addView(btnCancel)
            addView(btnValidate)
        }

        // -- Navigation clavier TV -------------------------------------------
        btnCancel.isFocusable = true
        btnCancel.isFocusableInTouchMode = false
        btnValidate.isFocusable = true
        btnValidate.isFocusableInTouchMode = false

        // Touche OK sur le champ → passer sur Valider
        codeInput.imeOptions = EditorInfo.IME_ACTION_DONE
        codeInput.setOnEditorActionListener { _, _, _ ->
            btnValidate.requestFocus()
            true
        }
        codeInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                btnValidate.requestFocus()
                true
            } else false
        }

        btnCancel.setOnFocusChangeListener { _, hasFocus ->
            btnCancel.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(0x00000000)
                setStroke(dp(if (hasFocus) 2 else 1), if (hasFocus) 0xFFE50914.toInt() else 0x24FFFFFF)
            }
        }
        btnCancel.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { codeInput.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnValidate.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER      -> { btnCancel.performClick(); true }
                else -> false
            }
        }

        fun applyValidateBg(pressed: Boolean, focused: Boolean = btnValidate.isFocused) {
            btnValidate.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(16).toFloat()
                setColor(when {
                    pressed  -> 0xFFFFFFFF.toInt()
                    focused  -> 0xFF4CAF50.toInt()
                    else     -> 0xFFD4AF37.toInt()
                })
            }
            btnValidate.setTextColor(if (pressed) 0xFF4CAF50.toInt() else 0xFFFFFFFF.toInt())
        }

        btnValidate.setOnFocusChangeListener { _, hasFocus -> applyValidateBg(pressed = false, focused = hasFocus) }

        btnValidate.setOnKeyListener { _, keyCode, event ->
            when {
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    if (event.action == KeyEvent.ACTION_DOWN) codeInput.requestFocus(); true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) btnCancel.requestFocus(); true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> { applyValidateBg(pressed = true); true }
                        KeyEvent.ACTION_UP   -> { applyValidateBg(pressed = false); btnValidate.performClick(); true }
                        else -> false
                    }
                }
                else -> false
            }
        }
        btnValidate.setOnTouchListener { _, ev ->
            when (ev.action) {
                android.view.MotionEvent.ACTION_DOWN -> applyValidateBg(pressed = true)
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> applyValidateBg(pressed = false)
            }
            false
        }

        // -- Panel ------------------------------------------------------------
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(22), dp(22), dp(22))
            elevation = dp(12).toFloat()
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = dp(24).toFloat()
                setColor(0xFF12141A.toInt())
                setStroke(dp(1), 0x14FFFFFF)
            }
        }

        // -- Titres -----------------------------------------------------------
        val tvTitle = TextView(this).apply {
            text = "Partager"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 22f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val tvSub = TextView(this).apply {
            text = "Entrez le code de partage de votre ami(e). Vous trouverez votre code dans Paramètres > Compte."
            setTextColor(0xAEFFFFFF.toInt())
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        val tvLabel = TextView(this).apply {
            text = "Code partage"
            setTextColor(0xD6FFFFFF.toInt())
            textSize = 13f
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18) }
        }

        panel.addView(tvTitle)
        panel.addView(tvSub)
        panel.addView(tvLabel)
        panel.addView(codeInput)
        panel.addView(errorText)
        panel.addView(buttonRow)

        val panelWidth = minOf(dp(420), resources.displayMetrics.widthPixels - dp(48))
        val wrapper = FrameLayout(this).apply {
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(panel, FrameLayout.LayoutParams(
                panelWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            ))
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(wrapper)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog.show()
    }

    private fun doShare(videoId: String, shareCode: String) {
        val url = "http://$serverUrl/cat.php"
        val params = mapOf(
            "code"        to code,
            "mac_adress"  to mac,
            "serial"      to serial,
            "token"       to token,
            "model"       to model,
            "action"      to "08",
            "id_cat"      to "clip",
            "cde_shared"  to shareCode,
            "movie_id"    to videoId
        )
        apiCallAsync(url, params) { success ->
            uiHandler.post {
                showToast(if (success) "Partage envoyé" else "Erreur lors du partage")
            }
        }
    }
    private fun buildPlaylistPanel() {

        if (playlist.size <= 1) {
            osdPlaylist.visibility = View.GONE
            return
        }

        osdPlaylist.visibility = View.VISIBLE
        osdPlaylistLabel.text = "${playlist.size} vidéo${if (playlist.size > 1) "s" else ""}"
        playlistCount.text = "${currentIndex + 1}/${playlist.size}"

        // Selecteur transparent
        playlistList.selector = ColorDrawable(0x00000000)

        playlistList.adapter = PlaylistAdapter()

        playlistList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView?, s: Int) {}
            override fun onScroll(
                v: AbsListView?,
                first: Int,
                visible: Int,
                total: Int
            ) {
            }
        })

        // Verification periodique des elements en attente
        scheduleConsumeCheck()
    }
    private fun scheduleConsumeCheck() {
        uiHandler.postDelayed({
            // Loader visible tant qu'un fetch est en cours
            val loading = isFetchingMore
            playlistLoading.visibility = if (loading) View.VISIBLE else View.GONE
            consumePendingItems()
            scheduleConsumeCheck()   // relance apres 2s
        }, 2000L)
    }

    private fun consumePendingItems() {

        val json = pendingNewItemsJson ?: return

        pendingNewItemsJson = null
        isFetchingMore = false
        playlistLoading.visibility = View.GONE

        try {

            val newItems = parsePlaylist(json)

            if (newItems.isNotEmpty()) {

                playlist.addAll(newItems)

                osdPlaylistLabel.text =
                    "${playlist.size} vidéo${if (playlist.size > 1) "s" else ""}"

                updatePlaylistCounter()

                (playlistList.adapter as? PlaylistAdapter)?.notifyDataSetChanged()
            }

        } catch (_: Exception) { }
    }

    private fun showPlaylist() {
        isPlaylistVisible = true
        playlistFocusIndex = currentIndex
        playlistXFocused   = false
        playlistPanel.visibility = View.VISIBLE
        (playlistList.adapter as? PlaylistAdapter)?.notifyDataSetChanged()
        playlistList.setSelection(currentIndex)
        updatePlaylistCounter()
        scheduleHideHud()
    }

    private fun hidePlaylist() {
        isPlaylistVisible = false
        playlistPanel.visibility = View.GONE
        setPlaylistXFocus(false)
    }

    private fun setPlaylistXFocus(focused: Boolean) {
        playlistXFocused = focused
        if (focused) {
            playlistClose.setBackgroundResource(R.drawable.bg_yt_playlist_item)
            playlistClose.isActivated = true
        } else {
            playlistClose.background  = null
            playlistClose.isActivated = false
        }
    }
}
