/*
 * Shows service prices in a RecyclerView, one item_price row per entry with its description and
 * price as text. The adapter reads straight from productList, so setItems only swaps that
 * reference and redraws every row.
 */
package net.taltetix.app.adapters.listadapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.taltetix.app.R
import net.taltetix.app.models.ServicePrice

class PriceAdapter(var productList: List<ServicePrice>) : RecyclerView.Adapter<PriceAdapter.PriceViewHolder>() {

    override fun onBindViewHolder(holder: PriceViewHolder, position: Int) {
        holder.bind(productList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_price, parent, false)
        return PriceViewHolder(itemView)
    }

    override fun getItemCount() = productList.size

    /**
     * Views are looked up again on every bind rather than cached in the holder.
     */
    class PriceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(price: ServicePrice) {
            itemView.findViewById<TextView>(R.id.productNameEditText).text = price.description
            itemView.findViewById<TextView>(R.id.priceEditText).text = price.price
        }
    }

    /**
     * Shows the given list in place of productList and redraws all rows.
     */
    fun setItems(list: List<ServicePrice>){
        productList = list
        notifyDataSetChanged()
    }
}
