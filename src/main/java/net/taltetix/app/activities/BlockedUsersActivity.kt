/*
 * Lists the user's blocked users in an empty-state recycler view. DataManager is first asked to
 * update the blacklist, then returns live Realm results that the adapter shows. A change listener
 * on those results redraws the list and its background. onDestroy removes that listener.
 */
package net.taltetix.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.BlockedUserAdapter
import net.taltetix.app.core.DataManager
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.views.EmptyStateRecyclerView

class BlockedUsersActivity : AppCompatActivity() {

    var adapter: BlockedUserAdapter? = null
    /**
     * Live Realm results that stay attached to the listener added in initAdapter until onDestroy.
     */
    private lateinit var users: RealmResults<RealmBriefUser>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)
        val myToolbar : Toolbar = findViewById(R.id.blockedUsersToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Blocked Users"

        initAdapter()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every change listener on users, including the one initAdapter added.
        users.removeAllChangeListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow closes the screen. Every item is reported as handled by returning
        // true.
        if (id == android.R.id.home) finish()

        return true
    }

    private fun initAdapter() {
        // getInstance is called with this context before the no-argument getInstance on the next
        // line.
        DataManager.getInstance(this).updateBlackList()
        users = DataManager.getInstance().getBlackList()

        adapter = BlockedUserAdapter(this, users)
        val emptyStateView = findViewById<RelativeLayout>(R.id.emptyItemBackgroundViewBlockedUsers)
        // The empty view is attached before the adapter, so the recycler view can toggle it.
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).setEmptyView(emptyStateView)
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).adapter = adapter
        // The change details are ignored. Any change resets the background and rebinds the whole
        // list.
        users.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<RealmBriefUser>> { _, _ ->
            findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).setBackground()
            findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).adapter?.notifyDataSetChanged()
        })
    }
}
