/*
 * Runs the main screen shown after sign-in: a side drawer headed by the user's own profile, and a
 * five-page pager with tabs for live chats, online users, inbox, favorites and search results.
 * Each page is a PlaceholderFragment that shows one list adapter. onCreate first loads the stored
 * query results and builds the adapters in initLists. It then registers change listeners that
 * redraw the adapters and stop the page spinners. A listener on the own profile redraws the
 * drawer, sets up the chat connection and reports the push token. onDestroy removes those
 * listeners and gives up the chat delegate role.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmList
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

import net.taltetix.app.DatingApp
import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.BaseListAdapter
import net.taltetix.app.adapters.listadapters.FavoriteListAdapter
import net.taltetix.app.adapters.listadapters.InboxListAdapter
import net.taltetix.app.adapters.listadapters.LivechatListAdapter
import net.taltetix.app.adapters.listadapters.OnlineListAdapter
import net.taltetix.app.core.AppManager
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ChatManager
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.ConversationInfo
import net.taltetix.app.models.Criteria
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmConversation
import net.taltetix.app.models.RealmCorrespondence
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.services.FirebaseService
import net.taltetix.app.views.EmptyStateRecyclerView
import net.taltetix.app.views.EnhancedViewPager
import net.taltetix.app.views.SwipeDirection

class MainActivity : AppCompatActivity(), TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener,
        NavigationView.OnNavigationItemSelectedListener, ChatManager.ChatManagerDelegate {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so
     * each must stay distinct. REQUEST_LOGOUT is the code used for the settings screen, and a
     * RESULT_OK from it logs the user out.
     */
    private val REQUEST_SEARCH = 1
    private val REQUEST_PROFILE_CHANGED = 2
    private val REQUEST_SEND_LETTER = 3
    private val REQUEST_CHANGE_COINS = 4
    private val REQUEST_LOGOUT = 5

    /**
     * Each of these is assigned by SectionsPagerAdapter.instantiateItem when its page is created.
     * The change listeners can run before that, which is why they check isInitialized first.
     */
    private lateinit var onlineFragment: PlaceholderFragment
    private lateinit var inboxFragment: PlaceholderFragment
    private lateinit var favoriteFragment: PlaceholderFragment
    private lateinit var livechatFragment: PlaceholderFragment
    private lateinit var searchFragment: PlaceholderFragment

    /**
     * Built once in initLists from the query results below; SectionsPagerAdapter.getItem hands one
     * of them to each page.
     */
    private lateinit var onlineListAdapter: OnlineListAdapter
    private lateinit var favoriteAdapter: FavoriteListAdapter
    private lateinit var livechatAdapter: LivechatListAdapter
    private lateinit var inboxListAdapter: InboxListAdapter
    private lateinit var searchAdapter: BaseListAdapter

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Query results from DataManager. The listeners registered in onCreate redraw the adapters
     * when these change, and onDestroy removes those listeners.
     */
    private lateinit var usersOnline: RealmResults<RealmBriefUser>
    private lateinit var usersFavorite: RealmResults<RealmBriefUser>
    private lateinit var conversations: RealmResults<RealmConversation>
    private lateinit var conversationsInfo: RealmResults<ConversationInfo>
    private lateinit var correspondences: RealmResults<RealmCorrespondence>
    /**
     * A list filled by hand with the profile of each correspondence, in the same order as
     * correspondences, so index i of both refers to the same entry. The inbox adapter receives
     * both lists.
     */
    private lateinit var correspondencesProfiles: OrderedRealmCollection<RealmBriefUser>
    /**
     * Profiles of the live chat contacts, kept in the same descending order as the sorted list
     * given to the live chat adapter.
     */
    private lateinit var contactBriefUsers: OrderedRealmCollection<RealmBriefUser>

    /**
     * Null when DataManager has no own profile. Its change listener drives the drawer, the chat
     * connection and the push token.
     */
    private var profile: RealmOwnMaleProfile? = null

    /**
     * Set in onCreateOptionsMenu and null before that, which is why onPageSelected reaches it only
     * through safe calls.
     */
    private var menu: Menu? = null
    /**
     * Comes from the launching intent's "PUSH" extra and is false when that extra is absent. It is
     * forwarded to the settings screen and gates turnOnPushNotificationsIfNeeded.
     */
    private var notificationsIsOn = false
    /**
     * Becomes true only once chatManager.initialize has been called; after that,
     * initWebsocketConnectionIfNeeded returns at once.
     */
    private var isWebsocketInitialized = false

    private lateinit var pageContainer: EnhancedViewPager
    private lateinit var sweetOrHotView: ImageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var navigationView: NavigationView
    private var profilePhoto: ImageView? = null

    /**
     * Taken from the application's chat service in initWebsocketConnectionIfNeeded. It stays null
     * until then, or while that service has no chat manager.
     */
    private var chatManager: ChatManager? = null
    /**
     * Built when the activity object is constructed, which is before onCreate runs.
     */
    private val appManager = AppManager.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolBar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)


        supportActionBar.also {
            it?.setDisplayShowHomeEnabled(true)
            it?.setHomeButtonEnabled(true)
            it?.setDisplayHomeAsUpEnabled(true)
            it?.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Both lists must exist before initLists, which appends profiles to them.
        correspondencesProfiles = RealmList()
        contactBriefUsers = RealmList()
        // Assigns the lateinit query results and adapters used just below; reading any of them
        // earlier would throw UninitializedPropertyAccessException.
        initLists()
        notificationsIsOn = intent.getBooleanExtra("PUSH", false)

        // A page's fragment field is only set once the pager instantiates that page, so the
        // spinner is stopped only when the fragment already exists.
        usersOnline.addChangeListener { _ ->
            onlineListAdapter.notifyDataSetChanged()
            if(::onlineFragment.isInitialized) onlineFragment.disableRefreshing() }

        usersFavorite.addChangeListener { _ ->
            favoriteAdapter.notifyDataSetChanged()
            if(::favoriteFragment.isInitialized) favoriteFragment.disableRefreshing() }

        // Rebuilds the profile list in correspondence order, so that both lists stay aligned by
        // index before the inbox adapter redraws.
        correspondences.addChangeListener { _ ->
            correspondencesProfiles.clear()
            for (cor in correspondences) {
                correspondencesProfiles.add(cor.profile)
            }
            inboxListAdapter.notifyDataSetChanged()
            if(::inboxFragment.isInitialized) inboxFragment.disableRefreshing()
        }

        // Sorts by order from high to low: orders 3, 7, 5 become 7, 5, 3. The contact profiles are
        // rebuilt in that same order, so they line up with the list passed to updateList.
        conversationsInfo.addChangeListener { changedList ->
            val sorted = changedList.sortedByDescending { it.order }
            contactBriefUsers.clear()
            for (inf in sorted) {
                contactBriefUsers.add(inf.profile)
            }
            livechatAdapter.updateList(sorted)
            if(::livechatFragment.isInitialized) livechatFragment.disableRefreshing()
        }

        // A change to conversations redraws the online, favorite and search lists, but not the
        // inbox or live chat lists.
        conversations.addChangeListener { _ ->
            onlineListAdapter.notifyDataSetChanged()
            favoriteAdapter.notifyDataSetChanged()
            searchAdapter.notifyDataSetChanged()
        }
        navigationView = findViewById(R.id.nav_view)
        profilePhoto = navigationView.getHeaderView(0).findViewById(R.id.drawer_photo)
        sweetOrHotView = findViewById(R.id.sweet_or_hot)
        drawerLayout = findViewById(R.id.drawer_main)
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        pageContainer = findViewById(R.id.container)
        // With a limit of 5 and only 5 pages, every page stays created, so every fragment field
        // gets assigned and no page is rebuilt while swiping.
        pageContainer.offscreenPageLimit = 5
        tabLayout = findViewById(R.id.tabs)
        pageContainer.adapter = mSectionsPagerAdapter
        navigationView.getHeaderView(0).setOnClickListener { _ -> startOwnProfileActivity() }
        pageContainer.addOnPageChangeListener(this)
        // The first listener moves the pager to the tapped tab, and the second (this activity)
        // updates the title. The other direction, pager to tab, is handled in onPageSelected.
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(pageContainer))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(this)
        // Opens on the Online page; the back button also returns here.
        pageContainer.currentItem = 1
        navigationView.setNavigationItemSelectedListener(this)
        // initOwnProfile must run first, because checkFirebaseToken and initDrawer read profile.
        // The listener below is attached only if profile is non-null at this point.
        initOwnProfile()
        checkFirebaseToken()
        initDrawer()
        // When profile is null here, no listener is attached, so none of these four calls run
        // again from this screen.
        profile?.addChangeListener(RealmObjectChangeListener<RealmOwnMaleProfile> { _, _ ->
            initDrawer()
            initWebsocketConnectionIfNeeded()
            checkFirebaseToken()
            turnOnPushNotificationsIfNeeded()
        })
        sweetOrHotView.setOnClickListener {
            firebaseAnalytics.logEvent("sweet_or_hot", null)
            startSweetOrHotActivity()
        }
    }

    /**
     * Called from the profile listener. It takes the chat manager from the app's chat service,
     * makes this screen its delegate and hands it the contact ids. It calls initialize only while
     * the manager's ownId is 0 or less and a profile id is known. The flag is set only in that
     * case, so later profile changes try again until initialize has happened.
     */
    private fun initWebsocketConnectionIfNeeded(){
        if (isWebsocketInitialized) return
        val app = application as DatingApp

        chatManager = app.chatService?.chatManager
        val profileId = profile?.id

        if (chatManager != null) {
            chatManager?.chatManagerDelegate = this
            setContactsForUndeliveredMessages(chatManager)

            if(chatManager!!.ownId <=0 && profileId != null){
                app.chatService?.chatManager?.initialize(profileId)
                isWebsocketInitialized = true
            }
        }
    }

    /**
     * Collects the userId of each ConversationInfo in the query's own order, not sorted; with no
     * conversations an empty list is handed over.
     */
    private fun setContactsForUndeliveredMessages(chatManager: ChatManager?) {
        val ids = ArrayList<Int>()
        for (inf in conversationsInfo) {
            ids.add(inf.userId)
        }
        chatManager?.contactIds = ids
    }

    /**
     * Chooses a dialog according to the kind of error, then unpublishes the stream for every
     * error. This screen becomes the delegate only after chatManager has been set, and the field
     * is never set back to null here, so the !! in the reconnect case holds.
     */
    override fun onErrorReceived(message: ServiceMessage) {
        when (message) {
            ServiceMessage.RECONNECT_ERROR -> NotificationsManager.showReconnectWindow(chatManager!!, this)
            ServiceMessage.NO_COINS_ERROR -> NotificationsManager.showNoCoinsWindow(message, this)
            else -> NotificationsManager.showErrorWindow(message, this)
        }
        chatManager?.unpublishStream()
    }

    /**
     * Required by ChatManagerDelegate; this screen takes no action on stream or message events.
     */
    override fun onAllStreamsClosed() {
    }

    override fun onStreamClosed(uid: Int) {
    }


    override fun onMessageReceivedOrSent(userId: Int) {
    }

    /**
     * Does nothing without a profile or with profile id 0. Otherwise, when push notifications are
     * on, it asks FirebaseService for a token and reconciles the two stored tokens.
     */
    private fun checkFirebaseToken() {
        if (profile == null || profile!!.id == 0) return
        if (profile == null || profile!!.pushNotifications) {
            getFirebaseToken()
            updateFirebaseTokenIfNeeded(DataStorage.getRefreshedFirebaseToken(), DataStorage.getFirebaseToken())
        }
    }

    private fun getFirebaseToken() {
        val firebaseService = FirebaseService()
        firebaseService.getNotificationToken()
    }


    /**
     * Nothing happens if the tokens are equal or either is null. Otherwise the longer one is
     * reported to the server as the PUSHID status and saved into the other slot. Example:
     * refreshed "abcd" and current "xy" reports "abcd" and stores it as the current token.
     * Refreshed "ab" and current "wxyz" reports "wxyz" and stores it as the refreshed token.
     * Either way the two slots match afterwards, so the next call returns early.
     */
    private fun updateFirebaseTokenIfNeeded(refreshedFirebaseToken: String?, currentFirebaseToken: String?) {

        if (refreshedFirebaseToken == currentFirebaseToken ||
                refreshedFirebaseToken == null ||
                currentFirebaseToken == null) return

        if (refreshedFirebaseToken.length >= currentFirebaseToken.length) {
            if (refreshedFirebaseToken.isNotEmpty()) {
                DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, refreshedFirebaseToken)
                DataStorage.putFirebaseToken(refreshedFirebaseToken)
            }
        } else if (refreshedFirebaseToken.length < currentFirebaseToken.length) {
            if (currentFirebaseToken.isNotEmpty()) {
                DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, currentFirebaseToken)
                DataStorage.putRefreshedFirebaseToken(currentFirebaseToken)
            }
        }
    }

    /**
     * Takes the delegate role back each time the screen comes to the front; before the chat
     * connection is set up, chatManager is null and nothing happens.
     */
    override fun onResume() {
        super.onResume()
        chatManager?.chatManagerDelegate = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // The stored lists, the profile and the chat outlive this screen: their listeners (and
        // the chat's delegate, when this screen is it) go with it.
        if (chatManager?.chatManagerDelegate === this) chatManager?.clearChatManagerDelegate()
        usersOnline.removeAllChangeListeners()
        usersFavorite.removeAllChangeListeners()
        correspondences.removeAllChangeListeners()
        conversationsInfo.removeAllChangeListeners()
        conversations.removeAllChangeListeners()
        profile?.removeAllChangeListeners()
    }
    /**
     * Asks DataManager to update and then reads the profile. If the profile read back has id 0,
     * this is repeated once. A null profile is not retried.
     */
    private fun initOwnProfile() {
        DataManager.getInstance(this).updateOwnProfile()
        profile = DataManager.getInstance().getOwnProfile()
        if (profile != null && profile!!.id == 0) {
            DataManager.getInstance(this).updateOwnProfile()
            profile = DataManager.getInstance().getOwnProfile()
        }
    }

    /**
     * Called when the coin purchase screen returns.
     */
    private fun updateOwnProfile() {
        DataManager.getInstance(this).updateOwnProfile()
    }

    /**
     * Appends to the two hand-built lists without clearing them. It must run after those lists are
     * created and before any change listener or pager page uses the adapters.
     */
    fun initLists() {
        usersFavorite = DataManager.getInstance(this).getFavoriteProfiles()
        conversationsInfo = DataManager.getInstance(this).getConversationsInfo()
        usersOnline = DataManager.getInstance(this).getOnlineProfiles()
        correspondences = DataManager.getInstance(this).getCorrespondence()
        conversations = DataManager.getInstance().getConversations()

        // A plain sorted copy for the live chat adapter; later changes reach that adapter through
        // updateList in the conversationsInfo listener.
        val sorted = ArrayList<ConversationInfo>()
        sorted.addAll(conversationsInfo.sortedByDescending { it.order })
        for (inf in sorted) contactBriefUsers.add(inf.profile)
        for (cor in correspondences) correspondencesProfiles.add(cor.profile)
        onlineListAdapter = OnlineListAdapter(this, usersOnline)
        favoriteAdapter = FavoriteListAdapter(this, usersFavorite)
        livechatAdapter = LivechatListAdapter(this, sorted, contactBriefUsers)
        inboxListAdapter = InboxListAdapter(this, correspondences, correspondencesProfiles)
        // The search page starts empty; searchProfiles fills it.
        searchAdapter = BaseListAdapter(this, RealmList(), R.layout.li_lady_online_fav)
    }

    /**
     * Fills the drawer header from profile. A missing photo id becomes -1, which shows the
     * placeholder; an id of 0 or more is loaded with Picasso, and the placeholder shows until the
     * image arrives.
     */
    fun initDrawer() {
        val drawerView = navigationView.getHeaderView(0)
        drawerView.findViewById<TextView>(R.id.drawer_id).text = profile?.id.toString()
        drawerView.findViewById<TextView>(R.id.drawer_mail).text = profile?.email
        drawerView.findViewById<TextView>(R.id.drawer_name).text = "${profile?.firstName} ${profile?.lastName}"
        drawerView.findViewById<TextView>(R.id.drawer_coins).text = "Coins: ${profile?.coins}"
        val profilePhotoId = profile?.profilePhoto ?: -1
        if (profilePhotoId >= 0) {
            Picasso
                    .get()
                    .load(PhotoType.manMedium.url(profilePhotoId))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(drawerView.findViewById<RoundedImageView>(R.id.drawer_photo))
        } else {
            drawerView.findViewById<RoundedImageView>(R.id.drawer_photo).setImageResource(R.drawable.ic_man_placeholder)
        }
    }


    /**
     * Page numbers follow the pager order: 0 live chats, 1 online, 2 inbox, 3 favorites. The
     * search page (4) and any other number do nothing. The values returned by DataManager are not
     * kept here.
     */
    fun updateLists(fragmentId: Int) {
        when (fragmentId) {
            1 -> DataManager.getInstance(this).getOnlineProfiles()
            3 -> DataManager.getInstance(this).getFavoriteProfiles()
            0 -> DataManager.getInstance(this).getConversationsInfo()
            2 -> DataManager.getInstance(this).getCorrespondence()

        }
    }

    /**
     * The profile listener is removed before the stored data is deleted, so the deletion does not
     * run the drawer and token code again. The server logout result is not awaited: the sign-in
     * screen starts and this one finishes right away, then notifications are cleared.
     */
    private fun logout() {
        DataStorage.clearPreferences()
        profile?.removeAllChangeListeners()
        DataManager.getInstance().deleteAllDataFromRealm()
        ServerAPI.shared.logout(object : APICallback<Any> {
            override fun onSuccess(data: Any?) {

            }

            override fun onFailure(code: Int, message: String?) {

            }
        })
        startActivity(Intent(this, AuthActivity::class.java))
        finish()
        NotificationsManager.cancelChatNotifications()
        cancelAllNotification()
    }

    private fun cancelAllNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Closes the drawer first if it is open. Otherwise any page other than Online goes back to
     * Online, and the Online page sends the task to the background instead of finishing the
     * activity.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (pageContainer.currentItem != 1) {
                val currentFragment = 1
                pageContainer.currentItem = currentFragment
                updateToolbarTitle(currentFragment)
            } else if (pageContainer.currentItem == 1) {
                moveTaskToBack(true)
            }
        }
    }

    /**
     * Titles follow the pager's page order; any other index gets "Dating".
     */
    private fun updateToolbarTitle(index: Int) {
        val newTitle = when (index) {
            4 -> "Search results"
            3 -> "Favorites"
            2 -> "Inbox"
            1 -> "Online"
            0 -> "Live Chats"
            else -> "Dating"
        }
        findViewById<Toolbar>(R.id.toolbar).title = newTitle
    }


    private fun startPurchaseCoinsActivity() {
        startActivityForResult(Intent(this, PurchaseCoinsActivity::class.java), REQUEST_CHANGE_COINS)
    }

    /**
     * Opened with REQUEST_LOGOUT, so a RESULT_OK from settings logs the user out in
     * onActivityResult.
     */
    private fun startSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        intent.putExtra("PUSH", notificationsIsOn)
        startActivityForResult(intent, REQUEST_LOGOUT)
    }

    /**
     * Each id is checked on its own, and true is returned for every item. The drawer is not closed
     * here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.drawer_contact) {
            appManager.startContactUsActivity()
        }
        if (itemId == R.id.drawer_about) {
            appManager.startAboutActivity()
        }
        if (itemId == R.id.drawer_logout) logout()
        if (itemId == R.id.drawer_settings) startSettingsActivity()
        if (itemId == R.id.drawer_purchase_coins) startPurchaseCoinsActivity()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        this.menu = menu
        return true
    }

    /**
     * The home button, shown with the menu icon set in onCreate, opens or closes the drawer. Every
     * item is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_search) {
            startSearchActivity()
        }
        if (id == android.R.id.home) {
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START)
            } else {
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun startSearchActivity() {
        startActivityForResult(Intent(this, SearchActivity::class.java), REQUEST_SEARCH)
    }

    fun startSweetOrHotActivity() {
        startActivityForResult(Intent(this, SweetOrHotActivity::class.java), REQUEST_PROFILE_CHANGED)
    }

    /**
     * Runs only when the screen was launched with a true "PUSH" extra.
     */
    private fun turnOnPushNotificationsIfNeeded() {
        if (notificationsIsOn) {
            updateFirebaseTokenIfNeeded(DataStorage.getRefreshedFirebaseToken(), DataStorage.getFirebaseToken())
        }
    }

    fun startOwnProfileActivity() {
        startActivity(Intent(this, OwnProfileActivity::class.java))
    }

    /**
     * A successful search moves to page 4 and runs the search when a "CRITERIA" extra is present;
     * without it, only the page changes. A return from the sweet or hot screen refreshes pages 1
     * to 3 whatever its result. A returned letter refreshes the inbox, and the coin screen
     * refreshes the own profile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK) {
            val pager = findViewById<EnhancedViewPager>(R.id.container)
            pager.currentItem = 4
            updateToolbarTitle(4)
            val criteria = data?.getParcelableExtra<Criteria>("CRITERIA")
            if (criteria != null) {
                searchProfiles(criteria)
            }
        }
        if (requestCode == REQUEST_PROFILE_CHANGED) {
            updateLists(1)
            updateLists(2)
            updateLists(3)
        }
        if (requestCode == REQUEST_SEND_LETTER) {
            updateLists(2)
        }
        if (requestCode == REQUEST_CHANGE_COINS) {
            updateOwnProfile()
        }
        if (requestCode == REQUEST_LOGOUT && resultCode == Activity.RESULT_OK) {
            logout()
        }
    }

    /**
     * On success the old results are cleared first, so a null list leaves the page empty. On
     * failure the error is printed and shown, and the previous results stay on screen.
     */
    private fun searchProfiles(criteria: Criteria) {
        ServerAPI.shared.getProfiles(criteria, object : APIListCallback<RealmBriefUser> {
            override fun onSuccess(data: List<RealmBriefUser>?) {
                searchAdapter.clearItems()
                if (data != null) {
                    val users: RealmList<RealmBriefUser> = RealmList()
                    users.addAll(data)
                    searchAdapter.setItems(users)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                val errorMessage = code.toString() + " " + message
                println(errorMessage)
                NotificationsManager.showErrorNotification(code, message, this@MainActivity)
            }
        })
    }


    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Sets the allowed swipe direction for each page: right only on page 0, left only on page 3,
     * and none on the search page. It shows the first menu item only on pages 1 and 3. Page 2 also
     * schedules an inbox refresh. Finally it selects the matching tab.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.right)
                menu?.getItem(0)?.isVisible = false
            }
            1 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.all)
                menu?.getItem(0)?.isVisible = true
            }
            2 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.all)
                menu?.getItem(0)?.isVisible = false
                updateInboxListWhenScrolled()
            }
            3 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.left)
                menu?.getItem(0)?.isVisible = true
            }
            4 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.none)
                menu?.getItem(0)?.isVisible = false
            }
        }
        tabLayout.getTabAt(position)?.select()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    /**
     * The title comes from the selected tab's position, which equals the page index.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        updateToolbarTitle(findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
    }

    /**
     * Handler() binds to the looper of the calling thread, here the main thread, and runs the
     * refresh 200 ms later.
     */
    private fun updateInboxListWhenScrolled() {
        Handler().postDelayed({
            updateLists(2)
        }, 200)
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {
        /**
         * These fields are set by newInstance and are not kept in arguments. A fragment the system
         * recreates has a null adapter, position 0 and swiping off until the pager's instantiateItem
         * hands it those of its page.
         */
        var swipeToRefresh: SwipeRefreshLayout? = null
        var list: EmptyStateRecyclerView? = null
        var adapter: BaseListAdapter? = null
        var allowSwipe: Boolean = false
        var position: Int = 0
        /**
         * Swiping to refresh is enabled only when allowSwipe is true. A refresh asks the activity
         * to reload this page's list. The spinner is cleared after 3000 ms, or sooner when the
         * activity's change listener calls disableRefreshing.
         */
        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_main, container, false)
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = allowSwipe
            swipeToRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            list = rootView.findViewById<EmptyStateRecyclerView>(R.id.rv_lady_list)
            swipeToRefresh?.setOnRefreshListener {
                (activity as MainActivity).updateLists(position)
                Handler().postDelayed({
                    swipeToRefresh?.isRefreshing = false
                }, 3000)
            }
            list?.emptyView = rootView.findViewById<RelativeLayout>(R.id.emptyItemBackgroundView)
            list?.layoutManager = LinearLayoutManager(container?.context)
            return rootView
        }

        /**
         * A spinner is shown on every page except 0 when there is no adapter or the adapter has
         * items. Example: position 1 with 10 items shows it; position 3 with 0 items does not;
         * position 0 never does.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            list?.adapter = adapter

            list?.setBackground()
            val needShowProgress = position != 0 && (adapter == null || adapter?.itemCount != 0)
            if (needShowProgress) swipeToRefresh?.isRefreshing = true
        }


        /**
         * Called by the activity's change listeners once new list data has arrived.
         */
        fun disableRefreshing() {
            swipeToRefresh?.isRefreshing = false
        }

        companion object {

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(adapter: BaseListAdapter, position: Int, allowSwipe: Boolean): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                fragment.adapter = adapter
                fragment.position = position
                fragment.allowSwipe = allowSwipe
                return fragment
            }
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Page order here must match updateLists, updateToolbarTitle and onPageSelected. Only the
         * search page has swipe-to-refresh off.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a nested class above).
            return when (position) {
                0 -> PlaceholderFragment.newInstance(livechatAdapter, 0, true)
                1 -> PlaceholderFragment.newInstance(onlineListAdapter, 1, true)
                2 -> PlaceholderFragment.newInstance(inboxListAdapter, 2, true)
                3 -> PlaceholderFragment.newInstance(favoriteAdapter, 3, true)
                4 -> PlaceholderFragment.newInstance(searchAdapter, 4, false)
                else -> PlaceholderFragment.newInstance(livechatAdapter, 0, true)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val obj = super.instantiateItem(container, position)
            val fragment = obj as PlaceholderFragment
            // A fragment the system recreated (after a turn of the device) has none of the fields
            // newInstance sets: it takes those of the page getItem makes, its views included.
            if (fragment.adapter == null) (getItem(position) as PlaceholderFragment).let {
                fragment.adapter = it.adapter
                fragment.position = it.position
                fragment.allowSwipe = it.allowSwipe
                fragment.list?.adapter = it.adapter
                fragment.swipeToRefresh?.isEnabled = it.allowSwipe
            }
            // Recorded on every call, so each field points to the fragment currently shown for
            // that page, and the listeners stop the right spinner.
            when (position) {
                0 -> livechatFragment = fragment
                1 -> onlineFragment = fragment
                2 -> inboxFragment = fragment
                3 -> favoriteFragment = fragment
                4 -> searchFragment = fragment
            }
            return obj
        }

        /**
         * Must match the five cases in getItem and the offscreen page limit set in onCreate.
         */
        override fun getCount(): Int {
            // Show 5 total pages.
            return 5
        }
    }
}
