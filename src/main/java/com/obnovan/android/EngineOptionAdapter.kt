/*
 * Draws the playback-engine rows, taking label and subtitle from opts by position and highlighting
 * the row that matches the activity's focused index. The row count comes from the separate labels
 * list, so opts must have at least that many entries.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.obnovan.android.PlayerActivity.PlayerEngine

class EngineOptionAdapter(
    private val activity: PlayerActivity,
    private val opts: List<Pair<String, String>>,
    labels: List<String>
) : ArrayAdapter<String>(activity, 0, labels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row gets its background, texts, subtitle visibility and check reset on every
        // call.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        val (label, sub) = opts[position]

        // Highlight focused row
        view.setBackgroundColor(
            if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000
        )
        view.findViewById<TextView>(R.id.settings_opt_label).text = label
        view.findViewById<TextView>(R.id.settings_opt_subtitle).apply {
            text = sub
            visibility = View.VISIBLE
        }
        // The check follows list order: position 0 means ExoPlayer and position 1 means VLC. A row
        // at any other position is never checked, and reordering opts would put the mark on the
        // wrong row.
        val checked = (position == 0 && activity.selectedEngine == PlayerEngine.EXOPLAYER) ||
                      (position == 1 && activity.selectedEngine == PlayerEngine.VLC)
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (checked) View.VISIBLE else View.INVISIBLE

        return view
    }
}
