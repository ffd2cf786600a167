package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Compact list adapter for the main player-settings panel.
 * Each item is a (title, value) pair shown in item_settings_main.xml.
 */
class MainSettingsAdapter(
    private val activity: PlayerActivity,
    private val items: List<Pair<String, String>>,
    labels: List<String>
) : ArrayAdapter<String>(activity, 0, labels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row still carries its previous background and texts, so each one is set again
        // below.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_main, parent, false)
        // items must cover every position that labels does.
        val (title, value) = items[position]
        // Highlight the focused row with a semi-transparent white overlay
        view.setBackgroundColor(
            if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000
        )
        view.findViewById<TextView>(R.id.settings_row_title).apply {
            text = title
            // With a scale of 0.5, 7.5 is raised to the 10 minimum.
            textSize = (15f * activity.panelTextScale).coerceIn(10f, 17f)
        }
        view.findViewById<TextView>(R.id.settings_row_value).apply {
            text = value
            textSize = (13f * activity.panelTextScale).coerceIn(9f, 15f)
        }
        return view
    }
}
