/*
 * Binds the engine choices to settings rows. Each row's label and subtitle pair comes from opts by
 * position, and that position is compared with the activity's selected engine to place the
 * checkmark.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Sub-drawer adapter for the player engine picker: ExoPlayer / VLC and their
 * descriptions, with a checkmark on the engine currently selected.
 */
internal class VodEngineAdapter(
    private val activity: VodPlayerActivity,
    private val opts: List<Pair<String, String>>,  // label, subtitle
    names: List<String>
) : ArrayAdapter<String>(activity, 0, names) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        val (label, sub) = opts[position]
        // Reset on each bind so a recycled row cannot keep a stale focus highlight.
        view.setBackgroundColor(if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000)
        view.findViewById<TextView>(R.id.settings_opt_label).text = label
        view.findViewById<TextView>(R.id.settings_opt_subtitle).apply {
            text = sub
            visibility = View.VISIBLE
        }
        // The engine is tied to row position, not to the label: row 0 means EXOPLAYER and row 1
        // means VLC. Reordering opts would therefore put the checkmark on the wrong label, and a
        // row past index 1 is never checked.
        val isActive = when {
            position == 0 && activity.selectedEngine == VodPlayerActivity.PlayerEngine.EXOPLAYER -> true
            position == 1 && activity.selectedEngine == VodPlayerActivity.PlayerEngine.VLC -> true
            else -> false
        }
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (isActive) View.VISIBLE else View.INVISIBLE
        return view
    }
}
