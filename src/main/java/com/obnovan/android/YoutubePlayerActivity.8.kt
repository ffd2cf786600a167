package com.obnovan.android

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import org.schabi.newpipe.extractor.NewPipe

class YoutubePlayerActivity : Activity() {

    data class YtStream(
        val label: String,
        val videoUrl: String,
        val audioUrl: String?,
        val isHls: Boolean = false
    )

    data class YtVideo(
        val videoId: String,
        val title: String,
        val author: String,
        val durationMs: Long
    ) {
        /**
         * The thumbnail address is built from videoId alone, with no lookup.
         */
        val thumbUrl get() = "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
    }

    private var currentIndex = 0
    private var playlistFocusIndex = 0
    private val playlist = mutableListOf<YtVideo>()

    // ── Adapter liste de lecture ──────────────────────────────────────────────

    private inner class PlaylistAdapter : android.widget.BaseAdapter() {
        override fun getCount() = playlist.size
        override fun getItem(pos: Int) = playlist[pos]
        // The item id is the position, so it is not stable when the playlist changes.
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
            val isCurrent = pos == currentIndex
            val isHovered = pos == playlistFocusIndex
            val video = playlist[pos]

            val density = resources.displayMetrics.density
            // The conversion truncates. At density 2.625, dp(72f) gives 189 px.
            fun dp(x: Float) = (x * density).toInt()

            // A recycled row is reused only if it is a LinearLayout. The binding code below finds
            // its parts by child index, so the order of the addView calls must not change.
            val root: LinearLayout = if (convertView is LinearLayout) {
                convertView
            } else {
                LinearLayout(this@YoutubePlayerActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(72f))
                    setPadding(0, dp(8f), dp(12f), dp(8f))
                    isClickable = true; isFocusable = true
                    setBackgroundResource(R.drawable.bg_yt_playlist_item)

                    // This is the accent bar. It stays transparent until the bind step colours it
                    // for the current video.
                    addView(android.view.View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(3f),
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                        setBackgroundColor(0)
                    })
                    addView(FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(100f), dp(56f)).apply {
                            marginStart = dp(9f); marginEnd = dp(10f)
                        }
                        addView(ImageView(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setBackgroundColor(android.graphics.Color.parseColor("#161A22"))
                        })
                        // This overlay is hidden by default and shown only for the current video.
                        addView(android.view.View(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                            setBackgroundColor(0x73000000)
                            visibility = android.view.View.GONE
                        })
                        addView(TextView(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM or Gravity.END).apply {
                                bottomMargin = dp(2f); rightMargin = dp(3f)
                            }
                            textSize = 10f; setTextColor(android.graphics.Color.WHITE)
                            setTypeface(typeface, android.graphics.Typeface.BOLD)
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE; cornerRadius = 4 * density
                                // The alpha byte makes this literal a Long, so it needs toInt. The
                                // 0x73000000 literal above fits in an Int as it is.
                                setColor(0xD9000000.toInt())
                            }
                            // The vertical padding is 1 raw pixel, not dp.
                            setPadding(dp(3f), 1, dp(3f), 1)
                        })
                    })
                    val infoCol = LinearLayout(context).apply {
                        // Zero width with weight 1 lets the text column take all remaining width.
                        layoutParams = LinearLayout.LayoutParams(0,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    infoCol.addView(TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                        textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                        maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                        setTextColor(android.graphics.Color.WHITE)
                    })
                    infoCol.addView(TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(2f) }
                        textSize = 11f
                        setTextColor(android.graphics.Color.parseColor("#7A8094"))
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    })
                    addView(infoCol)
                }
            }

            // The activated state marks the row holding playlist focus, which may differ from the
            // row that is playing.
            root.isActivated = isHovered
            // The listener is set again on every bind because recycled rows would otherwise keep
            // the pos of an earlier item.
            root.setOnClickListener {
                hidePlaylist()
                // Clicking the current video only closes the playlist and does not restart it.
                if (pos != currentIndex) navigateVideo(pos)
            }

            val accentView = root.getChildAt(0)
            accentView?.setBackgroundColor(if (isCurrent) 0xFFE50914.toInt() else 0)

            val thumbFrame = root.getChildAt(1) as? FrameLayout
            val infoCol   = root.getChildAt(2) as? LinearLayout

            (thumbFrame?.getChildAt(0) as? ImageView)?.let { iv ->
                Glide.with(this@YoutubePlayerActivity)
                    .load(video.thumbUrl)
                    .placeholder(ColorDrawable(android.graphics.Color.parseColor("#161A22")))
                    .into(iv)
                // The dark overlay appears only on the current row. It is reset on every bind so a
                // recycled row does not keep it.
                thumbFrame.getChildAt(1)?.visibility = if (isCurrent)
                    android.view.View.VISIBLE else android.view.View.GONE
                val badge = thumbFrame.getChildAt(2) as? TextView
                // A zero or negative duration hides the badge. Both branches set visibility
                // because the row may be recycled.
                if (video.durationMs > 0) { badge?.text = formatMs(video.durationMs); badge?.visibility = android.view.View.VISIBLE }
                else badge?.visibility = android.view.View.GONE
            }

            (infoCol?.getChildAt(0) as? TextView)?.let { tv ->
                tv.text = video.title.ifBlank { "Vidéo ${pos + 1}" }
                tv.setTextColor(if (isCurrent) 0xFFE50914.toInt() else android.graphics.Color.WHITE)
            }
            (infoCol?.getChildAt(1) as? TextView)?.let { tv ->
                tv.text = video.author
                // A blank author hides the second line so the title stays centred alone.
                tv.visibility = if (video.author.isBlank()) android.view.View.GONE else android.view.View.VISIBLE
            }
            return root
        }
    }

    // ── NewPipe init ──────────────────────────────────────────────────────────

    companion object {
        @Volatile private var newPipeInitialized = false

        /**
         * Synchronized with a volatile flag, so NewPipe.init runs at most once across threads. The
         * flag is set only after init returns, so a throwing init is retried on the next call.
         */
        @Synchronized
        fun ensureNewPipeInit() {
            if (!newPipeInitialized) {
                NewPipe.init(YtDownloaderImpl.getInstance())
                newPipeInitialized = true
            }
        }

        /**
         * These are volatile because more than one thread reads and writes them.
         */
        @Volatile var needsMoreItems = false
        @Volatile var isFetchingMore  = false
        @Volatile var pendingNewItemsJson: String? = null

    }
}
