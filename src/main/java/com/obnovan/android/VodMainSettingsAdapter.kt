package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Settings drawer main view: each row shows a section title and the
 * current selection as its value.
 */
internal class VodMainSettingsAdapter(
    private val activity: VodPlayerActivity,
    private val items: List<Pair<String, String>>,  // (title, current value)
    names: List<String>
) : ArrayAdapter<String>(activity, 0, names) {
    /**
     * items is read by position while the row count comes from names, so both lists need the same
     * length.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_main, parent, false)
        val (title, value) = items[position]
        // The transparent branch matters because a recycled row may still carry an earlier focus
        // highlight.
        view.setBackgroundColor(if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000)
        view.findViewById<TextView>(R.id.settings_row_title).text = title
        view.findViewById<TextView>(R.id.settings_row_value).text = value
        return view
    }
}
