/*
 * Shows service prices in a list. It sets up a toolbar with a title and an up arrow, gives the
 * list a linear layout, and fetches prices from the server. A PriceAdapter is attached only when a
 * reply with data arrives, so until then, or if the call fails or returns null, the list stays
 * empty.
 */
package net.taltetix.app.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.PriceAdapter
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.ServicePrice

class PriceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price)

        setSupportActionBar(findViewById<Toolbar>(R.id.priceToolbar))
        supportActionBar?.title = "Prices"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initRecyclerView()
    }

    private fun initRecyclerView() {
        // The layout manager is set before the request, so the list can draw as soon as the
        // adapter arrives.
        findViewById<RecyclerView>(R.id.productList).layoutManager = LinearLayoutManager(this)

        ServerAPI.shared.getPrices(object : APIListCallback<ServicePrice> {
            override fun onFailure(code: Int, message: String?) {
            }

            override fun onSuccess(data: List<ServicePrice>?) {
                // A null list leaves no adapter attached; an empty list gets an adapter with no
                // rows.
                data?.let {
                    findViewById<RecyclerView>(R.id.productList).adapter = PriceAdapter(data)
                }
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow acts as back, and super is still called afterwards, with its result
            // returned.
            android.R.id.home -> { onBackPressed() }
        }
        return super.onOptionsItemSelected(item)
    }
}
