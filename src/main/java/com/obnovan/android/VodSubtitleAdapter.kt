/*
 * Draws the activity's subRows as subtitle picker rows. The labels list only sets the count, and
 * each row's kind, label and idx are read from subRows by position, so both lists must stay the
 * same length. Headers use their own view type and, like loading rows, are disabled so they cannot
 * be picked. Checkmarks compare native rows with selectedSubsIdx and external rows with
 * selectedExtSubKey.
 */
package com.obnovan.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** Sub-drawer adapter for the subtitle picker (native and external tracks). */
internal class VodSubtitleAdapter(
    private val activity: VodPlayerActivity,
    labels: List<String>
) : ArrayAdapter<String>(activity, 0, labels) {

    // View types: 0 = header (non-selectable), 1 = normal item
    private val TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    override fun getViewTypeCount() = 2
    /**
     * Separate view types mean header views are only recycled for other headers and item views
     * only for items.
     */
    override fun getItemViewType(position: Int) =
        if (activity.subRows[position].kind == VodPlayerActivity.SubRowKind.HEADER) TYPE_HEADER else TYPE_ITEM
    override fun areAllItemsEnabled() = false
    /**
     * The list only asks this per row because areAllItemsEnabled returns false.
     */
    override fun isEnabled(position: Int): Boolean {
        val row = activity.subRows[position]
        return row.kind != VodPlayerActivity.SubRowKind.HEADER &&
               row.kind != VodPlayerActivity.SubRowKind.LOADING
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = activity.subRows[position]
        val isHeader = row.kind == VodPlayerActivity.SubRowKind.HEADER
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_settings_option, parent, false)
        val labelView  = view.findViewById<TextView>(R.id.settings_opt_label)
        val subView    = view.findViewById<TextView>(R.id.settings_opt_subtitle)
        val checkView  = view.findViewById<TextView>(R.id.settings_opt_check)
        // Hidden on every bind because this picker never shows a subtitle line in the shared
        // option layout.
        subView.visibility = View.GONE

        // Each branch sets its own background, colour, text size and check visibility, so no
        // styling carries over from a previous bind.
        if (isHeader) {
            // Section header — greyed-out, smaller, non-interactive
            view.setBackgroundColor(0x18FFFFFF)
            labelView.text = row.label.uppercase()
            labelView.setTextColor(0x80FFFFFF.toInt())
            labelView.textSize = 11f
            checkView.visibility = View.GONE
        } else {
            view.setBackgroundColor(
                if (position == activity.settingsFocusedIndex) 0x33FFFFFF else 0x00000000
            )
            val isLoading = row.kind == VodPlayerActivity.SubRowKind.LOADING
            labelView.text = row.label
            labelView.setTextColor(if (isLoading) 0x66FFFFFF else 0xCCFFFFFF.toInt())
            labelView.textSize = 14f
            checkView.visibility = if (!isLoading) {
                val active = when (row.kind) {
                    // The off row is checked only when neither a native track nor an external
                    // track is selected.
                    VodPlayerActivity.SubRowKind.DISABLED -> activity.selectedSubsIdx < 0 && activity.selectedExtSubKey == null
                    VodPlayerActivity.SubRowKind.NATIVE   -> row.idx == activity.selectedSubsIdx
                    // External rows are matched by the key of the track at row.idx, not by the
                    // index itself.
                    VodPlayerActivity.SubRowKind.EXT      -> activity.extSubTracks.getOrNull(row.idx)?.key == activity.selectedExtSubKey
                    else                                  -> false
                }
                if (active) View.VISIBLE else View.INVISIBLE
            } else View.INVISIBLE
        }
        return view
    }
}
