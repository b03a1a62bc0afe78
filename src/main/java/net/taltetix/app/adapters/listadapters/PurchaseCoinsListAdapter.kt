/*
 * Shows purchasable coin packages, one li_purchase_coin row each, with total price, coin amount
 * and price per coin. setItems changes the adapter's own mutable list in place and redraws every
 * row.
 */
package net.taltetix.app.adapters.listadapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.taltetix.app.R
import net.taltetix.app.models.Product

class PurchaseCoinsListAdapter(var products: MutableList<Product>) : RecyclerView.Adapter<PurchaseCoinsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.li_purchase_coin, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(products[position], position)
    }

    /**
     * Clears and refills the list the adapter already holds, so anything else holding the products
     * reference sees the new entries too.
     */
    fun setItems(list: MutableList<Product>){
        products.clear()
        products.addAll(list)
        notifyDataSetChanged()
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * For price 4.99, amount 500 and pricePerUnit 1, the row reads "$4.99", "500" and "1 ¢ /
         * coin".
         */
        fun bindItem(product: Product, index: Int) {
            with(itemView) {
                    findViewById<TextView>(R.id.priceTextView).text = "$" + product.price
                    findViewById<TextView>(R.id.amountTextView).text = product.amount.toString()
                    findViewById<TextView>(R.id.pricePerCoinTextView).text = "${product.pricePerUnit} \u00a2 / coin"

            }
        }
    }

}
