/*
 * Tests the swipeable card screen that a signed-in user reaches at launch. It drives the screen
 * with buttons, touch drags and taps, then checks the deck, the service's likes and favorites, and
 * where the user ends up. cards() launches and waits for the first card view. press() clicks a
 * button and then calls settle(), so the card animation and any reply finish before the next
 * check. card() reads the adapter's items by index, while topCard() is the stack's last child
 * view.
 */
package net.taltetix.app.activities

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import link.fls.swipestack.SwipeStack
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.models.SweetOrHotGirl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The card stack a returning user lands on. The service's deck holds a card per photo: Anna's three come first. */
@RunWith(RobolectricTestRunner::class)
class SweetOrHotActivityTest {
    private lateinit var host: Host
    /**
     * Account 0 on the service, read afresh on each use.
     */
    private val john get() = host.server.state.accounts[0]

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private fun cards(): SweetOrHotActivity {
        // The wait is for at least one card view, not just for the screen to be on top, because
        // the stack fills only after the deck arrives.
        host.signedIn().launch().until { (top as? SweetOrHotActivity)?.stack?.childCount ?: 0 > 0 }
        return host.top(SweetOrHotActivity::class.java)
    }

    private val SweetOrHotActivity.stack get() = findViewById<SwipeStack>(R.id.container_sweet_or_hot)
    /**
     * The last child is drawn over the others, so it is the card shown on top.
     */
    private fun SweetOrHotActivity.topCard(): View = stack.getChildAt(stack.childCount - 1)
    private fun SweetOrHotActivity.card(position: Int) = stack.adapter!!.getItem(position) as SweetOrHotGirl
    private fun SweetOrHotActivity.press(button: Int) { findViewById<View>(button).performClick(); settle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Lets a card's fly-out finish. */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); host.pump() }

    @Test fun cardsShowHerPhotoNameAndIdAndMoreAreFetchedWhenFewRemain() {
        val s = cards()
        // The first deck holds ten cards.
        assertEquals(10, s.stack.adapter!!.count)
        val top = s.topCard()
        assertEquals(listOf("Anna", "ID: 101"), listOf(top.text(R.id.name), top.text(R.id.girl_id)))
        // Her photo from the service replaces the 96-pixel placeholder.
        host.over { (top.findViewById<ImageView>(R.id.avatar).drawable as BitmapDrawable).bitmap.width != 96 }
        // After four skips the adapter still counts all ten, and no new batch has been fetched
        // yet.
        repeat(4) { s.press(R.id.button_delete) }
        assertEquals(10, s.stack.adapter!!.count)
        // Card 5 is the one that will be on top once the next skip is done.
        val waiting = s.card(5)
        s.press(R.id.button_delete)
        // The fifth skip leaves five cards unswiped and brings a new batch. The rebuilt adapter
        // drops swiped cards, so the waiting card sits at index 0.
        host.until { s.stack.adapter!!.count > 10 }
        // The card waiting on top when the batch arrives stays on top.
        assertSame(waiting, s.card(0))
        assertEquals("ID: ${waiting.profile.id}", s.topCard().text(R.id.girl_id))
    }

    /** Drags the top card to the right by hand. */
    private fun SweetOrHotActivity.swipeRight() {
        val t = SystemClock.uptimeMillis()
        // Down at x 60, moves to 150 and 300, then up at 300, all at y 150 and 20 ms apart: a
        // 240-pixel drag to the right.
        listOf(MotionEvent.ACTION_DOWN to 60f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEachIndexed { i, (action, x) ->
                // Dragged right, her card shows the like mark.
                if (action == MotionEvent.ACTION_UP) assertEquals(View.VISIBLE, topCard().findViewById<View>(R.id.item_image_like).visibility)
                // Every event shares the same down time, so the stack reads them as one gesture.
                stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 150f, 0)) }
        settle()
    }

    @Test fun swipeRightLikesSkipSendsNothingRevertBringsTheCardBackAndFavoriteReachesTheFavorites() {
        val s = cards()
        s.swipeRight()
        // The right swipe likes the top card, id 101.
        host.until { john.liked == setOf(101) }
        val skipped = s.card(1)
        s.press(R.id.button_delete)
        // Skipping sends nothing: likes stay the same, and favorites still hold only 102 and 105.
        assertEquals(setOf(101), john.liked)
        assertEquals(setOf(102, 105), john.favorites)
        s.press(R.id.button_revert)
        // Revert puts the skipped card back at index 0 and hides the revert button again.
        assertSame(skipped, s.card(0))
        assertEquals(View.INVISIBLE, s.findViewById<View>(R.id.button_revert).visibility)

        s.press(R.id.button_favorite)
        // Favorite acts on the top card, 101. After closing, she appears on page 3 of the main
        // screen, the favorites list.
        host.until { 101 in john.favorites }
        s.press(R.id.close_image_view)
        val favorites = host.top(MainActivity::class.java).supportFragmentManager.fragments
            .filterIsInstance<MainActivity.PlaceholderFragment>().first { it.position == 3 }.list!!
        host.until { (0 until favorites.childCount).any { favorites.getChildAt(it).text(R.id.tv_first_name) == "Anna" } }
    }

    @Test fun aFavoriteTheServiceRefusesLeavesTheNextSwipeByHandALike() {
        val s = cards()
        // Anna has left the service: her favorite is refused.
        synchronized(host.server.state) { host.server.state.ladies.removeIf { it.id == 101 } }
        s.press(R.id.button_favorite)
        host.until { host.calls("sweetOrHotFavorite") == 1 }
        // The sleep and settle let the refused reply come back and be handled before the drag.
        Thread.sleep(200)
        settle()
        s.swipeRight()
        // Two calls in all, the refused favorite and one like from the drag, so the refusal does
        // not turn the next swipe into a favorite.
        host.until { host.calls("sweetOrHotLike") + host.calls("sweetOrHotFavorite") == 2 }
        assertEquals(1, host.calls("sweetOrHotLike"))
    }

    @Test fun tappingACardOpensHerProfile() {
        cards().topCard().findViewById<View>(R.id.name).performClick()
        val profile = host.pump().top(ProfileActivity::class.java)
        // The profile opens for id 101 with its favorite extra false. The default passed here is
        // true, so a missing extra would fail the check.
        assertEquals(101, profile.intent.getIntExtra("id", 0))
        assertFalse(profile.intent.getBooleanExtra("favorite", true))
    }

    @Test fun leavingKeepsTheUnswipedCardsAndCloseOrBackGoToTheMainScreen() {
        val s = cards()
        s.press(R.id.button_delete)
        // Photo ids of the nine cards after the skipped one.
        val left = (1 until 10).map { s.card(it).photoId }
        s.press(R.id.close_image_view)
        val main = host.top(MainActivity::class.java)
        main.findViewById<View>(R.id.sweet_or_hot).performClick()
        val again = host.pump().top(SweetOrHotActivity::class.java)
        // Reopening from the main screen shows exactly those cards in the same order.
        assertEquals(left, (0 until again.stack.adapter!!.count).map { again.card(it).photoId })
        again.onBackPressed()
        // Back returns to the same main screen instance.
        assertSame(main, host.pump().top)
    }

    @Test fun ratePromptWaitsForThreeDaysAndThreeVisits() {
        val s = cards()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // As if the app had been installed four days ago.
        host.app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 86_400_000L).commit()
        s.press(R.id.close_image_view)
        val main = host.top(MainActivity::class.java)
        main.findViewById<View>(R.id.sweet_or_hot).performClick()
        // Leaving after the second visit shows no prompt yet.
        host.pump().top!!.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main.findViewById<View>(R.id.sweet_or_hot).performClick()
        // The third visit, with the install date four days back, shows the rate dialog.
        host.pump()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
    }
}
