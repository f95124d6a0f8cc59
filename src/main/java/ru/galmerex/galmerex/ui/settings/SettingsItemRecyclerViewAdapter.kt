/*
 * Binds each SettingsItem to a row that shows its icon and text, and passes the row's id to the
 * delegate when the row is tapped. The list is read by index on each bind, and the item count
 * comes from its current size.
 */
package ru.galmerex.galmerex.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.ui.settings.dummy.SettingsItems

class SettingsItemRecyclerViewAdapter(
    private val mValues: List<SettingsItems.SettingsItem>,
    private val delegate: SettingsItemRecyclerViewDelegate
) : RecyclerView.Adapter<SettingsItemRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_settings, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mIconView.setImageDrawable(item.icon)
        holder.mContentView.text = item.content

        with(holder.mView) {
            // The row's tag holds the whole item so other code can read it from the view.
            tag = item
            // The listener is replaced on every bind, so a recycled row reports the id of the item
            // it now shows.
            setOnClickListener { delegate.clickItem(item.id) }
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIconView: ImageView = mView.findViewById(R.id.item_icon)
        val mContentView: TextView = mView.findViewById(R.id.content)

    }
}
