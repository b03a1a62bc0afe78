/*
 * Robolectric tests of the main screen, run against a Host whose service state the tests read and
 * change. A fresh Host is built before each test and shut down after it. Each test opens
 * MainActivity and reaches its pages by position: 0 holds live chats, 1 online ladies, 2 the
 * inbox, 3 favorites and 4 search results. The private helpers find a page's fragment, read the
 * first name on each row laid out in its list, wait for an expected list of names, pick a
 * bottom-sheet action and let the drawer animate. Changes made on the service or through
 * DataManager are followed by a wait, never by an immediate read of the rows.
 */
package net.taltetix.app.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedDrawable
import io.apptik.widget.MultiSlider
import io.realm.Realm
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.util.Date
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.MessageType
import net.taltetix.app.models.Message
import net.taltetix.app.models.RealmBriefUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The main screen of a returning user; a tall screen, so that every row of a list is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class MainActivityTest {
    private lateinit var host: Host
    /**
     * The first account in the service's state, the one the drawer shows as John Smith. Tests
     * change its coins and photo and read its favorites, contacts and blocked ids directly.
     */
    private val john get() = host.server.state.accounts[0]

    /**
     * A new Host for each test, so no list, session or stored data carries from one test to the
     * next.
     */
    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()


    /**
     * Finds the page's fragment by its position field rather than by pager order. first throws if
     * no PlaceholderFragment with that position has been created yet.
     */
    private fun MainActivity.page(position: Int) = supportFragmentManager.fragments
        .filterIsInstance<MainActivity.PlaceholderFragment>().first { it.position == position }
    /**
     * Only the children the list has laid out are returned, in screen order, so a row below the
     * visible area would be missing. The tall screen set in the class's configuration keeps every
     * row laid out. The list is dereferenced with !!, so this throws if the fragment has no list
     * yet.
     */
    private fun MainActivity.rowViews(page: Int) = page(page).list!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun MainActivity.names(page: Int) = rowViews(page).map { it.text(R.id.tv_first_name) }
    /**
     * Throws NoSuchElementException when no row with that first name is laid out, which is why the
     * tests wait with shows before picking a row.
     */
    private fun MainActivity.row(page: Int, name: String) = rowViews(page).first { it.text(R.id.tv_first_name) == name }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits until the page's rows are these ladies, in this order. */
    private fun MainActivity.shows(page: Int, vararg names: String) {
        // A timeout from until is swallowed, so that the assertion below fails with the page
        // number and the names actually shown instead of a bare timeout.
        runCatching { host.until { names(page) == names.toList() } }
        assertEquals("page $page", names.toList(), names(page))
    }

    /** Long-presses her row and picks the action on the bottom sheet. */
    private fun MainActivity.longPress(page: Int, name: String, action: String) {
        row(page, name).performLongClick()
        // The action rows share a parent with the sheet's cancel button, so that parent is
        // searched for the child whose text equals the action, such as "Block" or "Delete".
        val sheet = ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelButton).parent as ViewGroup
        (0 until sheet.childCount).map { sheet.getChildAt(it) }.first { (it as TextView).text == action }.performClick()
    }

    /**
     * Runs the drawer menu item's action as a tap on it would, with no flags.
     */
    private fun MainActivity.drawerItem(id: Int) = findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    /** Lets the drawer slide in or out: DrawerLayout moves it as the screen is drawn. */
    private fun MainActivity.settle() {
        // A bitmap the size of the window gives the decor view something to draw into.
        val screen = Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888))
        // Each of the 20 rounds advances the main looper by 50 ms and then draws, which gives the
        // drawer one second of animation in all.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); window.decorView.draw(screen) }
    }

    @Test fun onlinePageShowsOnlineLadiesAndOpensHerProfileOrAChat() {
        val m = host.main()
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        val natalia = m.row(1, "Natalia")
        assertEquals("id: 106", natalia.text(R.id.tv_id))
        assertEquals("Ukraine, Odesa", natalia.text(R.id.tv_location))
        // The age is computed the same way from her birthday, so the check holds whatever today's
        // date is: born 14 January 1999, she shows as 26 years on any day of 2025 from that date
        // on.
        assertEquals("${Period.between(LocalDate.of(1999, 1, 14), LocalDate.now()).years} years", natalia.text(R.id.tv_age))
        assertEquals(View.VISIBLE, natalia.findViewById<View>(R.id.iv_is_online).visibility)
        // Her photo from the service replaces the 96-pixel placeholder.
        host.over { (m.row(1, "Natalia").findViewById<ImageView>(R.id.iv_profile).drawable as RoundedDrawable).sourceBitmap.width != 96 }
        // The video icon follows the streams the chat stores: Natalia's shows, Elena has none.
        DataManager.getInstance().conversationAddStream(106)
        // The stream is added to the store after the list has shown, so the icon has to appear on
        // a row that is already on screen.
        host.until { m.row(1, "Natalia").findViewById<View>(R.id.iv_has_video).visibility == View.VISIBLE }
        assertEquals(View.GONE, m.row(1, "Elena").findViewById<View>(R.id.iv_has_video).visibility)

        // Maria comes online; a pull on the list (the listener SwipeRefreshLayout calls when let go) reloads it.
        host.server.state.lady(103)!!.isOnline = true
        // The field is private, so reflection reads the listener the layout would call when a pull
        // is released. Calling it runs the page's reload without simulating a drag.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(m.page(1).swipeToRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Maria takes her place between Elena and Olga, not at the end, so the reload replaces the
        // whole list rather than appending to it.
        m.shows(1, "Natalia", "Elena", "Maria", "Olga", "Anna")

        m.row(1, "Natalia").performClick()
        // The profile is opened with her id as the "id" extra. The default of 0 makes a missing
        // extra fail the assertion.
        assertEquals(106, host.pump().top(ProfileActivity::class.java).intent.getIntExtra("id", 0))
        host.top!!.onBackPressed()
        // Confirms the main screen is back on top before its row is used again.
        host.pump().top(MainActivity::class.java)
        // The online dot is its own tap target: it opens the chat, not the profile the row opens.
        m.row(1, "Natalia").findViewById<View>(R.id.iv_is_online).performClick()
        assertEquals(106, host.pump().top(ChatActivity::class.java).intent.getParcelableExtra<RealmBriefUser>("PROFILE")!!.id)
    }

    @Test fun aTurnOfTheDeviceKeepsEveryPageFilledAndLetsTheOldScreenGo() {
        // A weak reference holds the old activity without keeping it alive, so after the turn it
        // can be collected if nothing else holds it.
        val old = java.lang.ref.WeakReference(host.main())
        val m = host.rotate().top(MainActivity::class.java)
        // Every page is checked, not only the one shown, since each page's fragment is rebuilt by
        // the turn.
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        m.shows(3, "Irina", "Olga")
        m.shows(0, "Anna", "Maria")
        m.shows(2, "Elena", "Maria", "Anna")
        // The pull-to-refresh on the online page must still be usable on the new screen.
        assertTrue(m.page(1).swipeToRefresh!!.isEnabled)
        assertTrue(net.taltetix.app.released(old))
    }

    @Test fun favoritesLiveChatsAndInboxShowTheirLadiesAndAnInboxRowOpensHerLetters() {
        val m = host.main()
        m.shows(3, "Irina", "Olga")
        m.shows(0, "Anna", "Maria")
        m.shows(2, "Elena", "Maria", "Anna")
        // Both counters on Elena's inbox row read 1 for her single stored exchange.
        assertEquals(listOf("1", "1"), m.row(2, "Elena").let { listOf(it.text(R.id.first_value), it.text(R.id.second_value)) })
        // With nothing unread, the count is hidden rather than showing 0.
        assertEquals(View.GONE, m.row(0, "Anna").findViewById<View>(R.id.unread_count).visibility)

        // A message from Anna reaches the store, as the chat stores it: her live-chat row counts it.
        DataManager.getInstance().conversationAddMessage(Message(101, "Hello", Date()).apply { setType(MessageType.typeIncoming) })
        // The message goes through DataManager rather than the service, so the count comes from
        // the local store.
        host.until { m.row(0, "Anna").findViewById<View>(R.id.unread_count).visibility == View.VISIBLE }
        assertEquals("1", m.row(0, "Anna").text(R.id.unread_count))

        m.row(2, "Elena").performClick()
        val letters = host.pump().top(InboxActivity::class.java)
        assertEquals(104, letters.intent.getIntExtra("id", 0))
        assertEquals("Elena", letters.intent.getStringExtra("NAME"))
    }

    @Test fun liveChatsAndLettersAlreadyStoredShowWhileOffline() {
        var m = host.main()
        m.shows(0, "Anna", "Maria")
        m.shows(2, "Elena", "Maria", "Anna")
        // Finishing the main screen leaves the card screen below it on top.
        m.finish()
        // Pumping first lets pending work finish before the service stops, so only what is already
        // stored can fill the new screen.
        host.pump().server.shutdown()
        // Offline, the card screen's close opens a new main screen from what the app has stored.
        host.top!!.findViewById<View>(R.id.close_image_view).performClick()
        // A new MainActivity instance, not m, so its lists are filled again while the service is
        // down.
        m = host.pump().top(MainActivity::class.java)
        m.shows(0, "Anna", "Maria")
        m.shows(2, "Elena", "Maria", "Anna")
    }

    @Test fun drawerShowsTheOwnProfileAndOpensItsScreens() {
        // The photo id is set before the screen opens, so the header loads that photo on its first
        // fetch.
        john.profilePhoto = 7
        val m = host.main()
        val header = m.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        host.until { header.text(R.id.drawer_name) == "John Smith" }
        assertEquals("Coins: 100", header.text(R.id.drawer_coins))
        host.over { (header.findViewById<ImageView>(R.id.drawer_photo).drawable as RoundedDrawable).sourceBitmap.width != 96 }
        header.performClick()
        host.pump().top(OwnProfileActivity::class.java).onBackPressed()
        m.drawerItem(R.id.drawer_contact)
        host.pump().top(ContactUsActivity::class.java).onBackPressed()
        m.drawerItem(R.id.drawer_about)
        assertEquals("ABOUT", host.pump().top(RichTextActivity::class.java).intent.getStringExtra("TYPE"))
        host.top!!.onBackPressed()
        m.drawerItem(R.id.drawer_settings)
        host.pump().top(SettingsActivity::class.java).onBackPressed()
        // After four screens are opened and closed, the same main screen instance is on top, not a
        // new one.
        assertSame(m, host.pump().top)

        // Coins bought while the purchase page is open show once the user is back.
        m.drawerItem(R.id.drawer_purchase_coins)
        val purchase = host.pump().top(PurchaseCoinsActivity::class.java)
        // The balance changes on the service only, while the purchase screen is in front.
        john.coins = 150
        purchase.onBackPressed()
        // The header shows 150 only once the main screen reads the balance again on return.
        host.pump().until { header.text(R.id.drawer_coins) == "Coins: 150" }
    }

    @Test fun searchSendsTheFormAndShowsTheResultsOnTheirPage() {
        val m = host.main()
        shadowOf(m).clickMenuItem(R.id.action_search)
        val search = host.pump().top(SearchActivity::class.java)
        // The two thumbs are set to a 30 to 60 range.
        search.findViewById<MultiSlider>(R.id.age_rangebar).run { getThumb(1).value = 60; getThumb(0).value = 30 }
        search.findViewById<SeekBar>(R.id.english_skill_rangebar).progress = 4
        search.findViewById<CheckBox>(R.id.online_checkbox).performClick()
        // SeekBar progress 4 shows as "Fluent", and the minimum age's title carries a trailing
        // dash.
        assertEquals(listOf("30—", "60", "Fluent"), listOf(R.id.title_age_min, R.id.title_age_max, R.id.english_skill_title).map { search.findViewById<View>(android.R.id.content).text(it) })
        search.findViewById<View>(R.id.search_filter_button).performClick()
        host.pump()
        // Fluent, 30 to 60 and online: Olga (Irina is offline, Daria blocked).
        m.shows(4, "Olga")
        // Sending the form moves the pager to the results page, index 4.
        assertEquals(4, m.findViewById<ViewPager>(R.id.container).currentItem)
        assertEquals("Search results", m.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test fun searchResetClearsTheFormAndUpReturnsNoSearch() {
        val m = host.main()
        shadowOf(m).clickMenuItem(R.id.action_search)
        val search = host.pump().top(SearchActivity::class.java)
        val name = search.findViewById<EditText>(R.id.search_name_et).apply { setText("Olga") }
        val ages = search.findViewById<MultiSlider>(R.id.age_rangebar).apply { getThumb(0).value = 30 }
        val english = search.findViewById<SeekBar>(R.id.english_skill_rangebar).apply { progress = 4 }
        val boxes = listOf(R.id.online_checkbox, R.id.livechat_checkbox, R.id.children_checkbox).map { search.findViewById<CheckBox>(it) }
        boxes.forEach { it.performClick() }
        shadowOf(search).clickMenuItem(R.id.action_reset)
        assertEquals("", name.text.toString())
        // Reset brings the age thumbs back to 18 and 100 and the English skill to 0, whatever was
        // set before.
        assertEquals(listOf(18, 100, 0), listOf(ages.getThumb(0).value, ages.getThumb(1).value, english.progress))
        assertTrue(boxes.none { it.isChecked })
        shadowOf(search).clickMenuItem(android.R.id.home)
        assertSame(m, host.pump().top)
        // Up from the search screen returns to the same main screen and leaves it on the online
        // page.
        assertEquals(1, m.findViewById<ViewPager>(R.id.container).currentItem)
    }

    @Test fun longPressBlocksOnAnyListAndDeletesFromItsOwn() {
        val m = host.main()
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        m.shows(0, "Anna", "Maria")
        m.shows(2, "Elena", "Maria", "Anna")
        // Anna is online, a live chat and a correspondent: blocked, she leaves every list.
        m.longPress(1, "Anna", "Block")
        // The rows are rechecked on every page, not only the one where the block was picked.
        m.shows(1, "Natalia", "Elena", "Olga")
        m.shows(0, "Maria")
        m.shows(2, "Elena", "Maria")
        // Anna's id is 101, and the block is stored on the service in the user's blocked list.
        assertTrue(101 in john.blocked)

        // Delete only removes her from the list it was picked on: Olga leaves favorites, id 102,
        // while she stays on the online page.
        m.longPress(3, "Olga", "Delete")
        m.shows(3, "Irina")
        assertFalse(102 in john.favorites)
        m.longPress(0, "Maria", "Delete")
        // With no names given, shows waits for the live-chat page to be empty.
        m.shows(0)
        assertFalse(103 in john.contacts)
        m.longPress(2, "Maria", "Delete")
        m.shows(2, "Elena")
        // Deleting from the inbox removes the stored letters between the user, id 1, and Maria, id
        // 103.
        assertTrue(host.server.state.letters.none { it.man == 1 && it.lady == 103 })
    }

    @Test fun aBlockAnsweredAfterAnotherRowIsPressedBlocksTheLadyAskedFor() {
        val m = host.main()
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        m.shows(3, "Irina", "Olga")
        m.shows(2, "Elena", "Maria", "Anna")
        // The user long-presses the next row (and cancels its sheet) before the block's answer comes.
        fun block(page: Int, name: String, next: String, vararg left: String) {
            m.longPress(page, name, "Block")
            // The next row's long press and the cancel of its sheet both happen before any wait,
            // so the block's answer arrives after a different row was pressed.
            m.row(page, next).performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelButton).performClick()
            // Each call names the lady to block, the row pressed next, and then the names expected
            // to remain.
            m.shows(page, *left)
        }
        block(1, "Natalia", "Elena", "Elena", "Olga", "Anna")
        block(3, "Irina", "Olga", "Olga")
        block(2, "Elena", "Maria", "Maria", "Anna")
        // The exact set fails if a block lands on the row pressed afterwards instead of the one
        // asked for.
        assertEquals(setOf(108, 106, 105, 104), john.blocked.toSet())
    }

    @Test fun logoutFromTheDrawerEndsTheSessionAndOpensSignIn() {
        val m = host.main()
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        m.drawerItem(R.id.drawer_logout)
        host.pump().top(AuthActivity::class.java)
        // The session is removed on the service only after logout has been sent, so the test waits
        // for it.
        host.until { host.server.state.sessions.isEmpty() }
        assertTrue(DataStorage.token.isNullOrEmpty())
        // Logout also clears the stored brief user records from the default Realm.
        assertEquals(0, Realm.getDefaultInstance().where(RealmBriefUser::class.java).findAll().size)
    }

    @Test fun settingsLogoutButtonLogsOutThroughItsResult() {
        val m = host.main()
        m.drawerItem(R.id.drawer_settings)
        // The settings screen does not log out itself: its result, handled on return, leads to
        // sign-in.
        host.pump().top(SettingsActivity::class.java).findViewById<View>(R.id.logoutButton).performClick()
        host.pump().top(AuthActivity::class.java)
        host.until { host.server.state.sessions.isEmpty() }
    }

    @Test fun sweetOrHotRefreshesThePagesOnReturnAndBackWalksHome() {
        val m = host.main()
        m.shows(1, "Natalia", "Elena", "Olga", "Anna")
        m.findViewById<View>(R.id.sweet_or_hot).performClick()
        val cards = host.pump().top(SweetOrHotActivity::class.java)
        // Maria comes online while the card screen is in front, so her row shows only if the pages
        // reload on return.
        host.server.state.lady(103)!!.isOnline = true
        cards.onBackPressed()
        assertSame(m, host.pump().top)
        m.shows(1, "Natalia", "Elena", "Maria", "Olga", "Anna")

        // Back closes the drawer, then returns to the online page, then leaves the app in the background.
        val drawer = m.findViewById<DrawerLayout>(R.id.drawer_main)
        // Home opens the drawer, and settle lets it finish sliding in before the check.
        shadowOf(m).clickMenuItem(android.R.id.home)
        m.settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        m.onBackPressed()
        m.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Moving to favorites makes the next Back return to the online page rather than leave.
        m.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        assertEquals(3, m.findViewById<ViewPager>(R.id.container).currentItem)
        m.onBackPressed()
        assertEquals(1, m.findViewById<ViewPager>(R.id.container).currentItem)
        assertFalse(shadowOf(m).isTaskMovedToBack)
        // On the online page with the drawer closed, Back moves the task to the background instead
        // of finishing the screen.
        m.onBackPressed()
        assertTrue(shadowOf(m).isTaskMovedToBack)
    }
}
