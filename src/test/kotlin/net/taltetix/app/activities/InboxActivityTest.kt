/*
 * Drives the screen of letters with one lady through the app against Host's stub service. Each
 * test opens a thread from a row on page 2 of the main screen, or from her profile. It then taps
 * views, answers outside apps and waits with host.until. The helpers share one flow: inbox opens
 * the thread and waits for the compose button, compose shows the composer, pickPhoto and sheet
 * work the photo bottom sheet, and send types the text and taps. Results are checked both in the
 * views and in host.server.state, and the coin balance in DataManager's own profile.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.LetterScreens.all
import net.taltetix.app.activities.LetterScreens.shown
import net.taltetix.app.activities.LetterScreens.texts
import net.taltetix.app.adapters.listadapters.LetterPhotoListAdapter
import net.taltetix.app.core.DataManager
import net.taltetix.app.models.PhotoType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The letters with one lady, opened from the inbox page of the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded, cropped and shown for real
class InboxActivityTest {
    /**
     * A new Host per test, built in start and shut down in stop, so no service state or open
     * screens carry over between tests.
     */
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /**
     * A getter, so every read looks up account 1 in the service's current state and sees any
     * charge made since the last read.
     */
    private val john get() = host.server.state.accounts.first { it.id == 1 }

    /**
     * Opens the thread from the main screen of the given account. It returns only once the compose
     * button is enabled, and compose relies on that.
     */
    private fun inbox(name: String, email: String = "john@example.com"): InboxActivity {
        LetterScreens.row(host, host.main(email), 2, name).performClick()
        val inbox = host.pump().top(InboxActivity::class.java)
        return inbox.also { host.until { it.findViewById<View>(R.id.sendMessageFAB).isEnabled } }
    }

    /**
     * Pumps after the tap so the composer is laid out before the tests look for its views.
     */
    private fun compose(inbox: InboxActivity) {
        inbox.findViewById<View>(R.id.sendMessageFAB).performClick()
        host.pump()
    }

    /** Adds a photo through the composer's bottom sheet; the gallery hands over a picture file. */
    private fun pickPhoto(inbox: InboxActivity, count: Int) {
        sheet("Photo Library")
        host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(LetterScreens.picture(host, "$count.png"))))
        host.until { photos(inbox).getIdList().size == count }
    }

    /**
     * Pumps first so the bottom sheet is the latest dialog, then taps the button whose text equals
     * action anywhere in the dialog's view tree.
     */
    private fun sheet(action: String) {
        host.pump()
        all(ShadowDialog.getLatestDialog().window!!.decorView).first { it is Button && it.text == action }.performClick()
        host.pump()
    }

    /**
     * Waits until the attachment list is shown, then returns its adapter, which holds the picked
     * photo ids.
     */
    private fun photos(inbox: InboxActivity) = (shown(host, inbox, R.id.attachmentListRecyclerView) as RecyclerView).adapter as LetterPhotoListAdapter

    private fun send(inbox: InboxActivity, text: String) {
        (shown(host, inbox, R.id.sentLetterEditText) as EditText).setText(text)
        shown(host, inbox, R.id.sendButton).performClick()
    }

    /**
     * True when any visible sent-letter text view holds exactly this text. Unlike shown, it does
     * not wait.
     */
    private fun sentShown(inbox: InboxActivity, text: String) =
        all(inbox.window.decorView).any { it.id == R.id.sentLetterTextView && it.isShown && (it as TextView).text == text }

    @Test fun lettersWithOneLadyShowBothSidesWithNamesDatesPhotosAndAReadButtonOnThePayableOne() {
        val inbox = inbox("Anna")
        assertEquals("Anna", inbox.supportActionBar!!.title)
        host.until { texts(inbox).containsAll(listOf("John", "2024-05-02 18:05", "Hi Anna, nice to meet you. Tell me about Kyiv.",
            "Anna", "2024-05-03 09:12", "Kyiv is beautiful in spring: chestnuts b…", "Read letter")) }
        // Her avatar shows her photo (120x160), not the square placeholder.
        val avatar = shown(host, inbox, R.id.avatarReceivedImageView) as ImageView
        // For a 3:4 picture such as 120x160, width times 4 equals height times 3 (480 = 480); a
        // square placeholder fails this.
        host.over { avatar.drawable.intrinsicWidth * 4 == avatar.drawable.intrinsicHeight * 3 }
    }

    @Test fun readingAPayableLetterChargesItsCoinsAndShowsItWholeWithItsPhoto() {
        val inbox = inbox("Anna")
        shown(host, inbox, R.id.readLetterButton).performClick()
        host.until { texts(inbox).any { it.endsWith("I send you a photo of my favourite park.") } }
        shown(host, inbox, R.id.edit_photo_container)
        // Checked on both sides: on the service's account, and by waiting on the profile the app
        // keeps, which changes only once the response is handled.
        assertEquals(90, john.coins)
        host.until { DataManager.getInstance().getOwnProfile().coins == 90 }
        assertTrue(texts(inbox).none { it == "Read letter" })
    }

    @Test fun withTooFewCoinsReadingShowsTheAlertThatLeadsToBuyingCoins() {
        val inbox = inbox("Olga", "peter@example.com")
        shown(host, inbox, R.id.readLetterButton).performClick()
        host.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(all(alert.window!!.decorView).any { it is TextView && it.text == "Not enough coins. Please purchase more coins." })
        alert.findViewById<View>(R.id.purchase_coins_button).performClick()
        host.pump().top(PurchaseCoinsActivity::class.java)
        // Account 2 still has 0 coins and letter 6 stays payable, so the refused read charged
        // nothing.
        assertEquals(0, host.server.state.accounts.first { it.id == 2 }.coins)
        assertTrue(host.server.state.letters.first { it.id == 6L }.payable)
    }

    @Test fun anOpenThreadWhoseTopLetterIsFreeDoesNotAskForItAgainAndAgain() {
        val inbox = inbox("Elena")
        // Counts the readLetter requests the service has received so far.
        val reads = { host.calls("readLetter") }
        // The opening's own reads (one per rebinding as its requests come back) end: the count holds still.
        var last = -1
        // Each check idles the main looper for 300 ms and sleeps 100 ms so answers can arrive. The
        // loop ends when the count is above zero, equals the previous check's count and the
        // letter's text is shown.
        host.until { val now = reads(); (now > 0 && now == last && texts(inbox).contains("Good afternoon! Here is a picture of my garden."))
            .also { last = now; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(100) } }
        val before = reads()
        // Ten more rounds of idling; any rebinding that asked for the letter again would raise the
        // count above before.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); host.pump() }
        assertEquals(before, reads())
        assertTrue(texts(inbox).contains("Good afternoon! Here is a picture of my garden."))
    }

    @Test fun aLetterWithAPhotoTakenAndCroppedIsSentThenShownAndTheComposerClears() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val inbox = inbox("Anna")
        compose(inbox)
        shown(host, inbox, R.id.addFirstPhotoLayout).performClick()
        sheet("Take Photo")
        // The camera app writes its picture where the app asked, then the crop screen cuts it.
        val shot = host.outside.single().second.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Fills the camera's output with the bytes of a stub photo file.
        host.app.contentResolver.openOutputStream(shot)!!.use { it.write(File("stubs/server/photos/1.png").readBytes()) }
        // Answering the camera with OK brings up the crop screen, whose Crop button is found by
        // its text.
        host.answer(Activity.RESULT_OK).top!!.let { crop -> all(crop.window.decorView).first { it is Button && it.text == "Crop" }.performClick() }
        host.pump().top(InboxActivity::class.java)
        val strip = photos(inbox)
        host.until { strip.getIdList().size == 1 }
        send(inbox, "A photo of Boston for you")
        host.until { sentShown(inbox, "A photo of Boston for you") }
        val sent = host.server.state.letters.last()
        // Man 1 is John's account id, and fromLady false marks the letter as written by him.
        assertEquals(listOf(101, 1, false), listOf(sent.lady, sent.man, sent.fromLady))
        // The attachments equal the service's upload keys in order, so the cropped photo is the
        // letter's only attachment.
        assertEquals(host.server.state.uploads.keys.toList(), sent.attachments)
        assertEquals("", (shown(host, inbox, R.id.sentLetterEditText) as EditText).text.toString())
        assertEquals(listOf<Int>(), strip.getIdList())
        host.until { DataManager.getInstance().getOwnProfile().coins == 85 }
    }

    /**
     * The composer is opened once, and the second send reuses it, so the service must end with two
     * letters from man 1 to lady 102.
     */
    @Test fun aFirstLetterToALadyFromHerProfileLeavesTheComposerForTheNext() {
        val main = host.main()
        LetterScreens.row(host, main, 3, "Olga").performClick()
        host.pump().top(ProfileActivity::class.java).findViewById<View>(R.id.profile_button_message).performClick()
        val inbox = host.pump().top(InboxActivity::class.java)
        host.until { inbox.findViewById<View>(R.id.sendMessageFAB).isEnabled }
        compose(inbox)
        send(inbox, "Dear Olga, hello from Boston")
        host.until { sentShown(inbox, "Dear Olga, hello from Boston") }
        send(inbox, "And a second letter")
        host.until { host.server.state.letters.count { it.lady == 102 && it.man == 1 } == 2 }
    }

    @Test fun aLetterSentFromHerProfileOverAnOpenThreadShowsThereAboveItsComposer() {
        val inbox = inbox("Anna")
        compose(inbox)
        shown(host, inbox, R.id.avatarReceivedImageView).performClick()
        host.pump().top(ProfileActivity::class.java).findViewById<View>(R.id.profile_button_message).performClick()
        val second = host.pump().top(InboxActivity::class.java).also { host.until { it.findViewById<View>(R.id.sendMessageFAB).isEnabled } }
        compose(second)
        send(second, "Written from your profile")
        host.until { sentShown(second, "Written from your profile") }
        // Back from the second thread lands on her profile, and back again on the first thread,
        // which must be the same instance.
        second.onBackPressed()
        host.pump().top!!.onBackPressed()
        assertTrue(host.pump().top === inbox)
        val list = inbox.findViewById<RecyclerView>(R.id.inboxRecyclerView)
        // The new letter sits just above the last item, which holds the composer. Scrolling there
        // makes the first thread lay it out.
        list.scrollToPosition(list.adapter!!.itemCount - 2)
        host.pump()
        assertTrue(sentShown(inbox, "Written from your profile"))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shown(host, inbox, R.id.sentLetterEditText)
    }

    /**
     * The first send has neither text nor photo and is refused. The last send has two photos and
     * empty text, and the service's letter count reaching 7 shows it was stored.
     */
    @Test fun anEmptyLetterIsRefusedAndTwoPhotosFillTheAttachments() {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val inbox = inbox("Anna")
        compose(inbox)
        send(inbox, "")
        shown(host, inbox, R.id.addFirstPhotoLayout).performClick()
        pickPhoto(inbox, 1)
        // The empty slot after the first photo asks for the second; then there is no slot left.
        (shown(host, inbox, R.id.attachmentListRecyclerView) as RecyclerView).let { host.pump(); it.getChildAt(1).performClick() }
        pickPhoto(inbox, 2)
        assertTrue(photos(inbox).isListFilled())
        send(inbox, "")
        host.until { host.server.state.letters.size == 7 }
        // The two photos' upload ids, in the order they were picked.
        assertEquals(listOf(10000, 10001), host.server.state.letters.last().attachments)
    }

    @Test fun herAttachmentOpensTheGalleryHerAvatarHerProfileAndUpLeaves() {
        val inbox = inbox("Elena")
        shown(host, inbox, R.id.edit_photo_container).performClick()
        val gallery = host.pump().top(GalleryActivity::class.java)
        // The gallery gets a list with one full-size attachment URL, and index 0.
        assertEquals(arrayListOf(PhotoType.attachmentFull.url(1042)), gallery.intent.getStringArrayListExtra("URLS"))
        assertEquals(0, gallery.intent.getIntExtra("INDEX", -1))
        gallery.onBackPressed()
        shown(host, host.pump().top(InboxActivity::class.java), R.id.avatarReceivedImageView).performClick()
        val profile = host.pump().top(ProfileActivity::class.java)
        assertEquals(104, profile.intent.getIntExtra("id", 0))
        profile.onBackPressed()
        host.pump()
        // Up from the thread returns to the main screen.
        shadowOf(inbox).clickMenuItem(android.R.id.home)
        host.pump().top(MainActivity::class.java)
    }
}
