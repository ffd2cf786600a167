/*
 * Renders each buffer-duration option as a settings row, taking label and subtitle from the
 * matching VodBufOpt and reading the activity's focus index and chosen buffer to decide the
 * highlight and checkmark.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * The labels list only sets the row count, while rows read opts by the same position, so opts
 * needs an entry for every label in the same order.
 */
internal class VodBufferOptionAdapter(
    private val activity: VodPlayerActivity,
    private val opts: List<VodBufOpt>,
    labels: List<String>
) : ArrayAdapter<String>(activity, 0, labels) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        val opt = opts[position]
        // Set on every bind so a recycled view loses an earlier highlight when focus moves.
        view.setBackgroundColor(if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000)
        view.findViewById<TextView>(R.id.settings_opt_label).text = opt.label
        view.findViewById<TextView>(R.id.settings_opt_subtitle).apply {
            text = opt.sub
            visibility = View.VISIBLE
        }
        // The check is matched by millisecond value, so every option sharing the selected ms shows
        // it.
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (activity.selectedBufferMs == opt.ms) View.VISIBLE else View.INVISIBLE
        return view
    }
}
