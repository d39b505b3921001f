package com.zalletix.nom.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalletix.nom.R
import com.zalletix.nom.model.MembershipPackage

/**
 * 会员套餐列表适配器：点击一行即选中（高亮）并回调
 */
class VipPackageAdapter(
    private val packages: List<MembershipPackage>,
    private val onPackageClick: (MembershipPackage) -> Unit
) : RecyclerView.Adapter<VipPackageAdapter.PackageViewHolder>() {

    // -1 means no row is selected yet.
    private var selectedPosition = RecyclerView.NO_POSITION

    class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_package_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_package_price)
        val tvDays: TextView = itemView.findViewById(R.id.tv_package_days)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_package_description)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vip_package, parent, false)
        return PackageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PackageViewHolder, position: Int) {
        val pkg = packages[position]
        holder.tvName.text = pkg.name
        holder.tvPrice.text = "${pkg.price}积分"
        holder.tvDays.text = "${pkg.days}天"
        holder.tvDescription.text = pkg.description
        holder.tvDescription.visibility = if (pkg.description.isEmpty()) View.GONE else View.VISIBLE
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setBackgroundColor(
            if (position == selectedPosition) Color.parseColor("#FFF3E0") else Color.WHITE
        )
        holder.itemView.setOnClickListener {
            val current = holder.adapterPosition
            if (current == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelectedPosition(current)
            onPackageClick(packages[current])
        }
    }

    override fun getItemCount(): Int = packages.size

    fun setSelectedPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        if (previous in packages.indices) notifyItemChanged(previous)
        if (position in packages.indices) notifyItemChanged(position)
    }
}
