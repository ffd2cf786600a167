/*
 * Renders each buffer-cache choice as a settings row, taking duration, label and sub-text from
 * opts by position. The row count comes from the labels list held by the ArrayAdapter base. Focus
 * highlight, text scale and check mark all read the activity's current state, so the list must be
 * redrawn after those fields change.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class CacheOptionAdapter(
    private val activity: PlayerActivity,
    private val opts: List<CacheOpt>,
    labels: List<String>
) : ArrayAdapter<String>(activity, 0, labels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given; every field below is set on each call, so an
        // old row shows the current entry.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        // opts is indexed by adapter position, so it needs at least as many entries as labels.
        val (ms, label, sub) = opts[position]

        // Highlight focused item
        view.setBackgroundColor(
            if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000
        )

        // Label
        view.findViewById<TextView>(R.id.settings_opt_label).apply {
            text = label
            // The scaled size is clamped, so a scale of 1.5 gives 21f, which is capped to 16f.
            textSize = (14f * activity.panelTextScale).coerceIn(9f, 16f)
        }
        // Sub-text
        view.findViewById<TextView>(R.id.settings_opt_subtitle).apply {
            text = sub
            textSize = (11f * activity.panelTextScale).coerceIn(8f, 13f)
            visibility = View.VISIBLE
        }
        // Check mark
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (activity.selectedCacheMs == ms) View.VISIBLE else View.INVISIBLE

        return view
    }
}
