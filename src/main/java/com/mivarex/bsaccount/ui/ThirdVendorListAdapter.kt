/*
 * Shows a list of vendor names as icons in a RecyclerView and reports the tapped name through the
 * callback. Each name is matched to a drawable when its row is bound. The adapter only reads the
 * list, so the list's size is the item count.
 */
package com.mivarex.bsaccount.ui

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.bsaccount.R

class ThirdVendorListAdapter (
        private val mContext: Context,
        private val vendorList: List<String>,
        private val callback: (String) -> Unit): RecyclerView.Adapter<ThirdVendorListAdapter.VendorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorViewHolder {
        // The item layout's root must be an ImageView with the id vendorIconIv, because the holder
        // looks itself up by that id.
        return VendorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vendor_entry, parent, false))
    }

    override fun getItemCount(): Int {
        return vendorList.size
    }

    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {
        // Matches exact lowercase names only; any other string, such as "WeChat", is logged and
        // leaves whatever icon the recycled view showed last.
        when (vendorList[position]) {
            "wechat" -> holder.vendorIconIv.setImageResource(R.drawable.icon_wechat)
            "qq" -> holder.vendorIconIv.setImageResource(R.drawable.icon_qq)
            "weibo" -> holder.vendorIconIv.setImageResource(R.drawable.icon_weibo)
            "xiaomi" -> holder.vendorIconIv.setImageResource(R.drawable.icon_xiaomi)
            else -> Log.i(TAG, "unknown vendor")
        }
        // The listener is replaced on every bind, so a recycled view reports the name for the
        // position it was last bound to.
        holder.itemView.setOnClickListener {
            callback.invoke(vendorList[position])
        }
    }

    class VendorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var vendorIconIv: ImageView = itemView.findViewById(R.id.vendorIconIv)
    }

    companion object {
        const val TAG = "ThirdVendorListAdapter"
    }
}
