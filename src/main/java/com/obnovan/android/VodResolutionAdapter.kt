/*
 * Lists resolution labels in settings rows without a subtitle, checking the row that matches the
 * activity's selectedVideoIdx.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Sub-drawer adapter for the video-stream/resolution picker. The first entry is the
 * automatic choice; the rest map to video indices offset by one.
 */
internal class VodResolutionAdapter(
    private val activity: VodPlayerActivity,
    private val opts: List<String>
) : ArrayAdapter<String>(activity, 0, opts) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        view.setBackgroundColor(if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000)
        view.findViewById<TextView>(R.id.settings_opt_label).text = opts[position]
        view.findViewById<TextView>(R.id.settings_opt_subtitle).visibility = View.GONE
        // A negative selectedVideoIdx means automatic and checks row 0.
        val isAutoActive = position == 0 && activity.selectedVideoIdx < 0
        // Video index n checks row n+1, e.g. selectedVideoIdx 2 checks row 3. When the index is
        // -1, row 0 also passes this test.
        val isExplicitActive = position - 1 == activity.selectedVideoIdx
        view.findViewById<TextView>(R.id.settings_opt_check).visibility =
            if (isAutoActive || isExplicitActive) View.VISIBLE else View.INVISIBLE
        return view
    }
}
