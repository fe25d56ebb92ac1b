/*
 * Shows each PackageInfo of a fixed list as a row with its app label and icon, and forwards row
 * taps to an optional listener. RecyclerView asks onCreateViewHolder for inflated rows, then
 * onBindViewHolder hands the entry at each position to bind, which fills the views and attaches
 * the click handler.
 */
package app.packages

import android.content.Context
import android.content.pm.PackageInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mibelix.R

/**
 * RecyclerView adapter that shows the label and icon of each package and reports taps
 * through [onItemClickListener].
 */
class PackageListAdapter (
    private val context: Context,
    private val infoList: List<PackageInfo>
) : RecyclerView.Adapter<PackageListAdapter.PackageViewHolder>() {

    /**
     * When this is null, taps are ignored. It is read at tap time, so a listener set after rows
     * are bound still receives their clicks.
     */
    var onItemClickListener: ((PackageInfo) -> Unit)? = null

    inner class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(info: PackageInfo) {
            val layout = itemView.findViewById<LinearLayout>(R.id.itemLayout)
            val nameView = itemView.findViewById<TextView>(R.id.appLabel)
            val iconView = itemView.findViewById<ImageView>(R.id.appIcon)

            info.apply {
                // A missing applicationInfo is shown as the text "null".
                nameView.text = applicationInfo?.loadLabel(context.packageManager).toString()
                // A missing applicationInfo passes null here, which leaves the icon view without
                // an image.
                iconView.setImageDrawable(applicationInfo?.loadIcon(context.packageManager))
            }

            // Each bind replaces the previous click handler, so a recycled row reports the package
            // it currently shows.
            layout.setOnClickListener {
                dispatchClick(info)
            }
        }

        private fun dispatchClick(info: PackageInfo) {
            onItemClickListener?.invoke(info)
        }
    }

    override fun getItemCount(): Int = infoList.size

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        holder.bind(infoList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        val itemView = LayoutInflater
            .from(context)
            .inflate(R.layout.package_list_item, parent, false)
        return PackageViewHolder(itemView)
    }
}
