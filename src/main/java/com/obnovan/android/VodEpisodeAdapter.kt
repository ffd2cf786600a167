/*
 * Builds plain TextView rows for episodes, each labelled with a zero-padded episode number and its
 * title. The current episode is found by looking the item up in the activity's full episodes list
 * and comparing the result with currentEpisodeIdx. That row gets a filled red gradient, while
 * other rows show a red outline only while selected or focused.
 */
package com.obnovan.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class VodEpisodeAdapter(
    private val activity: VodPlayerActivity,
    episodes: List<VodPlayerActivity.VodEpisode>,
    private val dm: DisplayMetrics
) : ArrayAdapter<VodPlayerActivity.VodEpisode>(activity, 0, episodes) {

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val ep = getItem(pos)!!
        // The adapter's own position is not used, because it may differ from the global index;
        // indexOf relies on VodEpisode equality and gives -1 when the episode is missing.
        val globalIdx = activity.episodes.indexOf(ep)
        val isCurrent = globalIdx == activity.currentEpisodeIdx
        // The cast expects every recycled view to be a TextView created here; text size and
        // padding are applied only when the view is first created.
        val tv = (convertView as TextView?) ?: TextView(context).apply {
            textSize = 15f
            // Converts dp to pixels, e.g. 16 dp at density 2.0 gives 32 px.
            val pad = (16 * dm.density).toInt(); val vpad = (14 * dm.density).toInt()
            setPadding(pad, vpad, pad, vpad)
        }
        // Episode 7 titled Pilot shows as "E07  Pilot"; numbers with two or more digits are left
        // unchanged.
        tv.text = "E${ep.episode.toString().padStart(2, '0')}  ${ep.title}"

        if (isCurrent) {
            tv.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF8E1010.toInt(), 0xFFE50914.toInt())).apply { cornerRadius = 10f * dm.density }
            tv.setTextColor(Color.WHITE)
        } else {
            tv.background = StateListDrawable().apply {
                val solid = GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * dm.density).toInt(), 0xFFE50914.toInt())
                    cornerRadius = 8f * dm.density
                }
                addState(intArrayOf(android.R.attr.state_selected),  solid)
                addState(intArrayOf(android.R.attr.state_focused),   solid)
                // The empty state set must be added last, because a StateListDrawable uses the
                // first state that matches.
                addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            }
            tv.setTextColor(0xCCffffff.toInt())
        }
        return tv
    }
}
