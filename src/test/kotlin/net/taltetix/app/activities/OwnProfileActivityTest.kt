/*
 * Robolectric tests of the user's own profile screen, opened through ProfileArea.openOwnProfile on
 * a fresh Host. Fields stay disabled until the edit button is pressed. Save sends them to the
 * service, where the first account's fields are then checked, and cancel brings back the last
 * saved values. The helpers type into a field, find a toolbar menu item and pick a birthday in the
 * date dialog, pumping afterwards so its result reaches the screen. Some tests change the
 * service's state under its lock and count the editProfile calls it receives, to see what the
 * screen sends when the user leaves or returns.
 */
package net.taltetix.app.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.weiwangcn.betterspinner.library.BetterSpinner
import java.util.Calendar
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.ProfileArea.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow

@RunWith(RobolectricTestRunner::class)
class OwnProfileActivityTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private val john get() = host.server.state.accounts[0]

    /**
     * Sets the text directly, without focus or key events.
     */
    private fun type(own: OwnProfileActivity, id: Int, text: String) = own.findViewById<EditText>(id).setText(text)

    /**
     * The cancel and save items are taken from the profile toolbar's menu, so that
     * onOptionsItemSelected receives the same item a tap would.
     */
    private fun menuItem(own: OwnProfileActivity, id: Int) = own.findViewById<Toolbar>(R.id.toolbar_profile).menu.findItem(id)

    /** Taps the birthday and sets the date in the picker (month from 0). */
    private fun pickBirthday(own: OwnProfileActivity, year: Int, month: Int, day: Int) {
        own.findViewById<View>(R.id.et_birthday).performClick()
        // The birthday tap opens a DatePickerDialog, which is the latest dialog shown.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month counts from 0, so 4 is May: 1990, 4, 20 is saved as "1990/05/20" and shown as
        // "1990-5-20".
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.pump()
    }

    @Test fun theDrawerHeaderOpensTheOwnProfileWhereAnEditIsSavedAndKept() {
        val own = ProfileArea.openOwnProfile(host)
        host.until { own.text(R.id.tv_coin_amount) == "100" }
        // The shown name joins first and last name with two spaces, and the birthday is shown
        // without zero padding.
        assertEquals(listOf("John  Smith", "1", "john@example.com", "John", "Smith", "1984-6-15", "United States", "Engineer", "Calm"),
            listOf(R.id.profile_name, R.id.et_id, R.id.et_email, R.id.et_first_name, R.id.et_last_name, R.id.et_birthday,
                R.id.spinner_country, R.id.et_prof, R.id.et_about_me).map { own.text(it) })
        // The fields are read-only until the edit button is pressed.
        assertFalse(own.findViewById<View>(R.id.et_first_name).isEnabled)

        own.findViewById<View>(R.id.button_edit).performClick()
        type(own, R.id.et_first_name, "Jack")
        type(own, R.id.et_last_name, "Brown")
        type(own, R.id.et_prof, "Pilot")
        type(own, R.id.et_about_me, "Quiet")
        pickBirthday(own, 1990, 4, 20)
        val country = own.findViewById<BetterSpinner>(R.id.spinner_country)
        country.performClick()
        val dropDown = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        val canada = (0 until dropDown.adapter.count).first { dropDown.adapter.getItem(it) == "Canada" }
        // performItemClick takes the child view at the adapter position minus the first visible
        // position, since the popup's list only has children for the rows it shows.
        dropDown.performItemClick(dropDown.getChildAt(canada - dropDown.firstVisiblePosition), canada, canada.toLong())
        assertEquals("Canada", own.text(R.id.spinner_country))
        own.findViewById<View>(R.id.save_button).performClick()

        // Waits for the service to store the first name before checking the other saved fields.
        host.until { john.firstName == "Jack" }
        assertEquals(listOf("Brown", "Pilot", "Quiet", "1990/05/20", "Canada"),
            listOf(john.lastName, john.occupation, john.character, john.birthday, john.country))
        // A successful save puts the fields back into read-only mode.
        assertFalse(own.findViewById<View>(R.id.et_first_name).isEnabled)
        own.onBackPressed()
        host.pump()
        val again = host.top(MainActivity::class.java)
        again.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        // Opening the profile again from the drawer header shows the values the service now holds,
        // not the values typed.
        val reopened = host.pump().top(OwnProfileActivity::class.java)
        assertEquals(listOf("Jack  Brown", "1990-5-20", "Canada"),
            listOf(R.id.profile_name, R.id.et_birthday, R.id.spinner_country).map { reopened.text(it) })
    }

    @Test fun aSpacePrefixedCountryKeepsItsAccentAndApostrophe() {
        // Holding the state's lock changes the country list and the user's country together for
        // any code that also locks the state.
        synchronized(host.server.state) { host.server.state.seed.countries = listOf(" Côte d'Ivoire"); john.country = " Côte d'Ivoire" }
        val own = ProfileArea.openOwnProfile(host)
        // The leading space is removed from the shown country, while the accent and the apostrophe
        // stay.
        host.until { own.text(R.id.spinner_country) == "Côte d'Ivoire" }
        own.findViewById<View>(R.id.button_edit).performClick()
        own.findViewById<View>(R.id.spinner_country).performClick()
        // The dropdown lists the country in the same trimmed form.
        assertEquals("Côte d'Ivoire", ShadowListPopupWindow.getLatestListPopupWindow().listView!!.adapter.getItem(0))
    }

    @Test fun anEmptyOrInvalidNameIsRefusedAndCancelRestoresTheLastSavedProfile() {
        val own = ProfileArea.openOwnProfile(host)
        own.findViewById<View>(R.id.button_edit).performClick()
        host.pump()
        // An empty name and a name containing a digit are both refused with the same toast, and
        // the field stays editable.
        for (name in listOf("", "J0hn")) {
            type(own, R.id.et_first_name, name)
            own.findViewById<View>(R.id.save_button).performClick()
            assertEquals("Enter first name", ProfileArea.toast())
            assertTrue(own.findViewById<View>(R.id.et_first_name).isEnabled)
        }
        own.onOptionsItemSelected(menuItem(own, R.id.action_cancel).also { assertTrue(it.isVisible) })
        // Cancel brings back the name last saved, John, and drops the refused edits.
        assertEquals("John", own.text(R.id.et_first_name))

        own.findViewById<View>(R.id.button_edit).performClick()
        type(own, R.id.et_first_name, "Jack")
        own.onOptionsItemSelected(menuItem(own, R.id.action_save))
        host.until { john.firstName == "Jack" }
        own.findViewById<View>(R.id.button_edit).performClick()
        type(own, R.id.et_first_name, "Max")
        // Cancel after a save restores Jack, the newer saved value, not the value the screen
        // opened with.
        own.onOptionsItemSelected(menuItem(own, R.id.action_cancel))
        host.pump()
        assertEquals("Jack", own.text(R.id.et_first_name))
        assertFalse(own.findViewById<View>(R.id.et_first_name).isEnabled)
    }

    @Test fun editsTypedBeforeOpeningThePhotosStayWhenTheBalanceIsRefreshedOnReturn() {
        val own = ProfileArea.openOwnProfile(host)
        own.findViewById<View>(R.id.button_edit).performClick()
        type(own, R.id.et_first_name, "Jack")
        own.findViewById<View>(R.id.profile_photo).performClick()
        // Reads how many editProfile calls the service has counted, so that a call made later
        // shows as a rise.
        val edits = { host.calls("editProfile") }
        val before = edits()
        // Coins were spent meanwhile: the balance read on return is stored in the profile.
        synchronized(host.server.state) { john.coins = 90 }
        host.pump().top(EditPhotoActivity::class.java).onBackPressed()
        // Returning from the photos sends an edit, and the wait lasts until it reaches the
        // service.
        host.pump().until { edits() > before }
        // The unsaved name typed before leaving is kept, and the field is still in edit mode after
        // the refresh.
        assertEquals("Jack", own.text(R.id.et_first_name))
        assertTrue(own.findViewById<View>(R.id.et_first_name).isEnabled)
    }

    @Test fun aBalanceSaveTheServiceRefusesOnReturnKeepsThePhotosAndTheCoinsAsTheyWere() {
        synchronized(host.server.state) { john.photos = mutableListOf(7, 8) }
        val own = ProfileArea.openOwnProfile(host)
        host.until { own.text(R.id.tv_coin_amount) == "100" }
        // From here on the service refuses editProfile while the balance on it drops to 90.
        synchronized(host.server.state) { host.server.state.failing += "editProfile"; john.coins = 90 }
        val edits = host.calls("editProfile")
        // The profile DataManager holds, read after the coin balance has shown on screen.
        val profile = net.taltetix.app.core.DataManager.getInstance().getOwnProfile()
        // Leaving and coming back triggers an editProfile call. Once the service refuses it, the
        // held profile keeps 100 coins.
        host.leave().comeBack().until { calls("editProfile") > edits && profile.coins == 100 }
        // The refused save leaves the held photo ids unchanged.
        assertEquals(listOf(7, 8), profile.photos?.toList())
    }

    @Test fun aBirthdayIsTakenOnlyFrom18To100YearsAgo() {
        val own = ProfileArea.openOwnProfile(host)
        own.findViewById<View>(R.id.button_edit).performClick()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // 1 January 17 years back is under 18, and 1 January 101 years back is over 100, so both
        // are refused and the shown birthday does not change.
        for (tooYoungOrOld in listOf(year - 17, year - 101)) {
            pickBirthday(own, tooYoungOrOld, 0, 1)
            assertEquals("The date cannot be less than 18 and more than 100 years!", ProfileArea.toast())
            assertEquals("1984-6-15", own.text(R.id.et_birthday))
        }
        // 31 December 99 years back falls inside the range and is shown with month 11 as 12.
        pickBirthday(own, year - 99, 11, 31)
        assertEquals("${year - 99}-12-31", own.text(R.id.et_birthday))
    }

    @Test fun buyCoinsAndTheCoinCountOpenThePurchasePage() {
        val own = ProfileArea.openOwnProfile(host)
        own.findViewById<View>(R.id.profile_button_purchase).performClick()
        host.pump().top(PurchaseCoinsActivity::class.java).onBackPressed()
        // The purchase page returns to the same profile screen instance.
        assertTrue(host.pump().top === own)
        own.findViewById<View>(R.id.action_show_coins).performClick()
        host.pump().top(PurchaseCoinsActivity::class.java)
    }
}
