/*
 * Shows audio track labels in settings rows and checks the row whose position equals the
 * activity's selectedAudioIdx.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class VodTrackAdapter(
    private val activity: VodPlayerActivity,
    private val opts: List<String>
) : ArrayAdapter<String>(activity, 0, opts) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        view.setBackgroundColor(if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000)
        view.findViewById<TextView>(R.id.settings_opt_label).text = opts[position]
        view.findViewById<TextView>(R.id.settings_opt_subtitle).visibility = View.GONE
        // When audioTracks is empty, no row is checked, even the one at selectedAudioIdx;
        // otherwise positions must line up with audioTracks indices.
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (activity.audioTracks.isNotEmpty() && position == activity.selectedAudioIdx)
                View.VISIBLE else View.INVISIBLE
        return view
    }
}
