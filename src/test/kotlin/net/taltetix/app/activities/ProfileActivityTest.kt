/*
 * Robolectric tests of a lady's profile screen, opened from a row of the main screen's lists
 * through ProfileArea or from the top card of the card screen. The tests check the fields and the
 * photo pager, the star that adds or removes a favorite, the chat and letter buttons, and the
 * result the screen reports on Back: RESULT_OK after a change, RESULT_CANCELED when nothing
 * changed. Helpers read which drawable the star was created from, find the pager page scrolled
 * into view, and compare photo pixels with pictures fetched from the service. A rotation test
 * checks that the old screen can be collected.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.net.URL
import link.fls.swipestack.SwipeStack
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.ProfileArea.text
import net.taltetix.app.core.NotificationsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /**
     * The Robolectric shadow gives the resource id the star's drawable was created from, which
     * tells the filled star from the empty one.
     */
    private fun star(profile: Activity) = shadowOf(profile.findViewById<ImageView>(R.id.favorite).drawable).createdFromResId

    /** The page the pager shows, as the user sees it. */
    private fun shownPage(pager: ViewPager): View = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }

    @Test fun herRowOpensHerProfileWithEachFieldAndHerPhotosWithDots() {
        val profile = ProfileArea.openLady(host, "Anna")
        host.until { profile.text(R.id.profile_title_name) == "Anna" }
        val fields = listOf(R.id.profile_birth, R.id.profile_weight, R.id.profile_height, R.id.profile_hair,
            R.id.profile_eye, R.id.profile_occupation, R.id.profile_education, R.id.profile_maritial,
            R.id.profile_smoking, R.id.profile_children, R.id.profile_drinking, R.id.profile_english,
            R.id.profile_residence, R.id.profile_languages, R.id.profile_interests, R.id.profile_character)
        assertEquals(listOf("1994/03/25", "55", "168", "Blonde", "Blue", "Teacher", "University", "Single", "No",
            "No", "Socially", "Intermediate", "Kyiv, Ukraine", "Russian", "Dancing, travel", "Cheerful"),
            fields.map { profile.text(it) })
        // Only the end of the short info is checked, since the age in front of it depends on
        // today's date.
        assertTrue(profile.text(R.id.profile_title_shortinfo).endsWith(" years, Kyiv, Ukraine"))
        // Her three photos give three pager pages and three dots.
        assertEquals(3, profile.findViewById<ViewPager>(R.id.profile_photo_pager).adapter!!.count)
        assertEquals(3, profile.findViewById<TabLayout>(R.id.profile_tab_dots).tabCount)
    }

    /** The colour at the middle of the page shown, and of the service's picture for a photo id (one colour each). */
    private fun centre(pager: ViewPager) = ((shownPage(pager) as ImageView).drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
    /**
     * Downloads the photo from the service at the address in the taltetix.server system property
     * and reads one pixel, which is enough because each picture has a single colour.
     */
    private fun colour(id: Int) = URL("${System.getProperty("taltetix.server")}/app/services/photo?id=$id").openStream().use { BitmapFactory.decodeStream(it) }.getPixel(60, 80)

    /**
     * Native graphics mode makes decoded bitmaps hold real pixels, which the colour comparison
     * needs.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun herPhotosReorderedMeanwhileShowInTheNewOrderOnceTheStarRefreshesHerProfile() {
        val profile = ProfileArea.openLady(host, "Anna")
        val pager = profile.findViewById<ViewPager>(R.id.profile_photo_pager)
        val (first, second) = colour(1011) to colour(1012)
        host.over { centre(pager) == first }
        // The photo order changes on the service only, with 1012 moved to the front.
        host.server.state.lady(101)!!.photos = listOf(1012, 1011, 1013)
        // The star tap reloads her profile, and the pager then has to show 1012 as the first page.
        profile.findViewById<View>(R.id.favorite).performClick()
        host.over { centre(pager) == second }
    }

    @Test fun aTurnOfTheDeviceShowsHerProfileAgainAndLetsTheOldScreenGo() {
        val old = java.lang.ref.WeakReference(ProfileArea.openLady(host, "Anna"))
        val profile = host.rotate().top(ProfileActivity::class.java)
        host.until { profile.text(R.id.profile_title_name) == "Anna" }
        assertTrue(net.taltetix.app.released(old))
    }

    /** The returning user's first screen: taps the name on the top card. Gives her profile and the card's "ID: n". */
    private fun openTopCard(): Pair<Activity, String> {
        // A signed-in launch starts on the card screen, and the wait lasts until its stack holds
        // at least one card.
        host.signedIn().launch().until { top is SweetOrHotActivity && top!!.findViewById<SwipeStack>(R.id.container_sweet_or_hot).childCount > 0 }
        val stack = host.top!!.findViewById<SwipeStack>(R.id.container_sweet_or_hot)
        // The top card is the stack's last child.
        val card = stack.getChildAt(stack.childCount - 1)
        val name = card.findViewById<TextView>(R.id.name).text.toString()
        card.findViewById<View>(R.id.name).performClick()
        host.pump().until { top is ProfileActivity && top!!.text(R.id.profile_title_name) == name }
        // Returns the profile screen together with the card's "ID: n" text.
        return host.top!! to card.findViewById<TextView>(R.id.girl_id).text.toString()
    }

    @Test fun herPhotoFromACardOpensTheGalleryThereWhichSwipesTogglesItsBarAndCloses() {
        val profile = openTopCard().first
        val pager = profile.findViewById<ViewPager>(R.id.profile_photo_pager)
        // The second photo is shown without scrolling, so the tap below opens the gallery at index
        // 1.
        pager.setCurrentItem(1, false)
        host.pump()
        shownPage(pager).performClick()
        val gallery = host.pump().top(GalleryActivity::class.java)
        val galleryPager = gallery.findViewById<ViewPager>(R.id.gallery_pager)
        assertEquals(1, galleryPager.currentItem)
        assertEquals(pager.adapter!!.count, galleryPager.adapter!!.count)
        // The gallery receives URLs that all ask for the normal size.
        assertTrue(gallery.intent.getStringArrayListExtra("URLS")!!.all { it.contains("size=normal") })
        galleryPager.setCurrentItem(0, false)
        host.pump()
        shownPage(galleryPager).performClick()
        // A tap on the shown page hides the button bar, and a second tap shows it again.
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.button_bar).visibility)
        shownPage(galleryPager).performClick()
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.button_bar).visibility)
        gallery.findViewById<View>(R.id.back_button_gallery).performClick()
        assertTrue(host.pump().top === profile)
    }

    @Test fun theStarTakesAFavoriteOffAndBackRefreshesTheFavoritesList() {
        val main = host.main()
        val favorites = ProfileArea.list(main, 3)
        // The favorites list starts with two rows.
        host.until { favorites.adapter!!.itemCount == 2 }
        ProfileArea.row(host, ProfileArea.list(main, 1), "Olga").performClick()
        // Olga is opened from the online list, and the filled star shows she is a favorite.
        val profile = host.pump().until { top is ProfileActivity && star(top!!) == R.drawable.ic_favorite_star }.top!!
        profile.findViewById<View>(R.id.favorite).performClick()
        host.until { star(profile) == R.drawable.ic_star }
        assertTrue(102 !in host.server.state.accounts[0].favorites)
        profile.findViewById<View>(R.id.back_button).performClick()
        host.pump()
        // Removing a favorite makes the screen report RESULT_OK when its back button is used.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        // That result makes the main screen reload favorites, which drop to one row.
        host.until { favorites.adapter!!.itemCount == 1 }
    }

    @Test fun aStarAddedAndTakenOffAgainReportsNoChange() {
        val profile = ProfileArea.openLady(host, "Anna")
        host.until { profile.text(R.id.profile_title_name) == "Anna" }
        assertEquals(R.drawable.ic_star, star(profile))
        profile.findViewById<View>(R.id.favorite).performClick()
        host.until { star(profile) == R.drawable.ic_favorite_star }
        assertTrue(101 in host.server.state.accounts[0].favorites)
        profile.findViewById<View>(R.id.favorite).performClick()
        host.until { star(profile) == R.drawable.ic_star }
        profile.onBackPressed()
        host.pump()
        // Adding and removing the same favorite leaves nothing changed, so RESULT_CANCELED is
        // reported.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).resultCode)
        assertTrue(host.top is MainActivity)
    }

    @Test fun herChatButtonOpensTheChatWithHerAndHerLetterButtonALetterThatIsReportedBack() {
        val profile = ProfileArea.openLady(host, "Anna")
        host.until { profile.findViewById<View>(R.id.profile_button_livechat).visibility == View.VISIBLE }
        profile.findViewById<View>(R.id.profile_button_livechat).performClick()
        val chat = host.pump().top(ChatActivity::class.java)
        assertEquals("Anna", chat.supportActionBar!!.title)
        chat.onBackPressed()
        host.pump().top(ProfileActivity::class.java).findViewById<View>(R.id.profile_button_message).performClick()
        val inbox = host.pump().top(InboxActivity::class.java)
        assertEquals("Anna", inbox.supportActionBar!!.title)
        // The send button is tapped only once it is enabled.
        host.until { inbox.findViewById<View>(R.id.sendMessageFAB).isEnabled }
        inbox.findViewById<View>(R.id.sendMessageFAB).performClick()
        val letters = inbox.findViewById<RecyclerView>(R.id.inboxRecyclerView)
        // The list is scrolled to its last item and laid out before the composer is looked up.
        letters.scrollToPosition(letters.adapter!!.itemCount - 1)
        host.pump()
        val composer = inbox.findViewById<TextView>(R.id.sentLetterEditText)
        composer.text = "Hello Anna"
        inbox.findViewById<View>(R.id.sendButton).performClick()
        // The wait ends when the service holds the letter to Anna and the composer has been
        // cleared.
        host.until { host.server.state.letters.any { it.lady == 101 && it.text == "Hello Anna" } && composer.text.isEmpty() }
        inbox.onBackPressed()
        assertTrue(host.pump().top === profile)
        profile.onBackPressed()
        host.pump()
        // Sending a letter makes the profile report RESULT_OK on Back.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
    }

    @Test fun fromACardHerChatOpensWithHerThoughNoListHoldsHerYet() {
        val (profile, cardId) = openTopCard()
        host.until { profile.findViewById<View>(R.id.profile_button_livechat).visibility == View.VISIBLE }
        profile.findViewById<View>(R.id.profile_button_livechat).performClick()
        host.pump().top(ChatActivity::class.java)
        // The chat's current user equals the card's id, so the chat opens with her even though no
        // list row holds her.
        assertEquals(cardId, "ID: ${NotificationsManager.currentUser}")
    }
}
