/*
 * Covers the profile step that follows registration and ends on the main screen. It picks a photo
 * from the camera (through the crop screen) or from the gallery, a birthday from a date picker,
 * and then saves or skips. Each test begins in start, which registers Tom and opens
 * InfoRegisterActivity; the helpers then tap views or menu items and pump. The test itself plays
 * the camera and the gallery. photoSource returns the started intent, the test writes a picture
 * where asked or serves one through the Gallery provider, and it delivers the result with
 * callOnActivityResult. Outcomes are checked on Tom's account in the service, read under a lock on
 * its state.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.io.OutputStream
import java.util.Calendar
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.StreamImageDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Every test here runs with StreamImageDecoder installed as a shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreamImageDecoder::class])
class InfoRegisterActivityTest {
    private lateinit var host: Host
    /**
     * The screen under test. It is reassigned after a rotation so the helpers reach the new
     * instance.
     */
    private lateinit var info: InfoRegisterActivity

    /** A new user registers; the profile step follows. */
    @Before fun start() {
        host = Host()
        val auth = host.launch().top(AuthActivity::class.java)
        // Tab 1 of the sign-in screen holds the registration form.
        auth.tabLayout.getTabAt(1)!!.view.performClick()
        host.pump()
        auth.findViewById<EditText>(R.id.firstname_et_reg).setText("Tom")
        auth.findViewById<EditText>(R.id.email_et_reg).setText("tom@example.com")
        auth.findViewById<EditText>(R.id.password_et_reg).setText("tompass1")
        auth.findViewById<View>(R.id.register_button).performClick()
        info = host.until { top is InfoRegisterActivity }.top(InfoRegisterActivity::class.java)
        // Granted up front so that taking or picking a photo never stops at a permission request.
        shadowOf(info.application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After fun stop() = host.shutdown()

    private fun click(id: Int) { info.findViewById<View>(id).performClick(); host.pump() }
    /**
     * Calls onOptionsItemSelected directly with the item from the screen's menu, whether or not
     * the item is visible.
     */
    private fun menu(id: Int) { info.onOptionsItemSelected(info.menu!!.findItem(id)); host.pump() }
    private fun page() = info.findViewById<ViewPager>(R.id.viewpager).currentItem
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
    /**
     * Locked on the service's state, as the other reads here are. single fails unless exactly one
     * account has Tom's email.
     */
    private fun tom() = synchronized(host.server.state) { host.server.state.accounts.single { it.email == "tom@example.com" } }
    /**
     * Writes a 64x48 JPEG at quality 90; use closes the stream once written.
     */
    private fun picture(out: OutputStream) = out.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

    /** Opens the photo sheet and picks an action; returns what the app then started (camera or gallery). */
    private fun photoSource(tag: String): org.robolectric.shadows.ShadowActivity.IntentForResult {
        click(R.id.photo_title)
        // The sheet's actions are found by tag: TAKE_PHOTO or SELECT_PHOTO.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag).performClick()
        // Another app answers it (Robolectric lists a start twice: take both).
        return shadowOf(info).nextStartedActivityForResult.also { shadowOf(info.application).nextStartedActivity }
    }

    /** Sets the day on the picker the birthday field opens, then OK; returns the date as the app writes it. */
    private fun pickBirthday(yearsAgo: Int, plusDays: Int): String {
        // Today, moved back yearsAgo years and then by plusDays days, which may be negative.
        val day = Calendar.getInstance().apply { add(Calendar.YEAR, -yearsAgo); add(Calendar.DAY_OF_MONTH, plusDays) }
        click(R.id.birthday_et)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.pump()
        // Calendar months start at 0, hence the +1, and no part is zero-padded: month index 2 with
        // day 5 gives the ending -3-5.
        return "${day.get(Calendar.YEAR)}-${day.get(Calendar.MONTH) + 1}-${day.get(Calendar.DAY_OF_MONTH)}"
    }

    private fun assertShown() {
        val photo = info.findViewById<ImageView>(R.id.photo)
        assertEquals(View.VISIBLE, photo.visibility)
        assertNotNull(photo.drawable)
    }

    private fun birthday() = info.findViewById<EditText>(R.id.birthday_et).text.toString()

    /** Next, a birthday picked (30 years ago), then save: the main screen opens and the service has the date and the one photo. */
    private fun nextBirthdayAndSave() {
        menu(R.id.next)
        val date = pickBirthday(30, 0)
        assertEquals(date, birthday())
        menu(R.id.save)
        host.until { top is MainActivity }
        val tom = tom()
        // Only the three numbers are compared, in order, because the service separates them with
        // '/' and the field uses '-'.
        assertEquals(date.split('-').map { it.toInt() }, tom.birthday.split('/').map { it.toInt() })
        // The account holds exactly one photo, its profile photo.
        assertEquals(listOf(tom.profilePhoto), tom.photos)
    }

    @Test fun aCameraPhotoAndABirthdayAreSavedToTheProfile() {
        val shot = photoSource("TAKE_PHOTO")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera app writes its picture where it was asked to, and answers OK.
        picture(info.contentResolver.openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        // No data intent is passed, because the picture is already at the output Uri.
        shadowOf(info).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null)
        val crop = host.pump().top(CropImageActivity::class.java)
        // The crop screen must hold exactly one view with the text Crop.
        val buttons = arrayListOf<View>().apply { crop.window.decorView.findViewsWithText(this, "Crop", View.FIND_VIEWS_WITH_TEXT) }
        buttons.single().performClick()
        host.pump()
        assertShown()

        nextBirthdayAndSave()
        // The main screen was started with PUSH set to true.
        assertTrue(host.top!!.intent.getBooleanExtra("PUSH", false))
        val tom = tom()
        assertTrue(host.server.state.uploads.containsKey(tom.profilePhoto))
    }

    /** The gallery's media store, answering with its one picture. */
    class Gallery : ContentProvider() {
        /**
         * The one picture, kept in the app's cache; tests write it before a pick.
         */
        private val file get() = File(context!!.cacheDir, "gallery.jpg")
        override fun onCreate() = true
        /**
         * Whatever the query asks, it returns one row whose DATA column is the file's path.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file.path)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes do nothing: insert returns null, and delete and update change 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test fun aGalleryPhotoSkippingTheBirthdayIsUploadedAlone() {
        // Registered under the media store's authority, so the picked content Uri ending in 7
        // resolves to this provider.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        picture(File(info.cacheDir, "gallery.jpg").outputStream())
        val pick = photoSource("SELECT_PHOTO")
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(info).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")))
        host.pump()
        assertShown()
        menu(R.id.next)
        click(R.id.skip_et)
        host.until { top is MainActivity }
        assertEquals(listOf(tom().profilePhoto), tom().photos)
        // Skipping the birthday leaves it empty, while the photo is still saved.
        assertEquals("", tom().birthday)
    }

    @Test fun onlyBirthdaysBetween18And100YearsAgoAreTakenAndSavedAlone() {
        menu(R.id.next)
        val refused = "The date cannot be less than 18 and more than 100 years!"
        // Exactly 18 and exactly 100 years ago are both refused with a toast, and the field stays
        // empty.
        pickBirthday(18, 0)
        assertEquals(refused, toast())
        pickBirthday(100, 0)
        assertEquals(refused, toast())
        assertEquals("", birthday())
        menu(R.id.save)
        // Saving without a birthday is refused too.
        assertEquals("Choose your birthday", toast())
        // 100 years ago plus one day is accepted. The next pick, 18 years and one day ago,
        // replaces it.
        assertEquals(pickBirthday(100, 1), birthday())
        val date = pickBirthday(18, -1)
        assertEquals(date, birthday())
        menu(R.id.save)
        host.until { top is MainActivity }
        assertEquals(date.split('-').map { it.toInt() }, tom().birthday.split('/').map { it.toInt() })
        // Saved without a photo, the account has none.
        assertEquals(listOf<Int>(), tom().photos)
    }

    @Test fun aSaveTheServiceRefusesEndsTheLoadingAndSaysWhyWithOrWithoutAPhoto() {
        // The loading dialog is looked up with its class name as tag; null means it has been
        // dismissed.
        val loading = { info.fragmentManager.findFragmentByTag(net.taltetix.app.fragments.LoadingDialog::class.java.name) }
        val told = { LetterScreens.all(ShadowDialog.getLatestDialog().window!!.decorView)
            .any { it is TextView && it.text == info.getString(R.string.session_hsa_expired) } }
        menu(R.id.next)
        pickBirthday(30, 0)
        // The session ends on the service: the upload is taken, the profile change is not.
        synchronized(host.server.state) { host.server.state.sessions.clear() }
        menu(R.id.save)
        // The first save has no photo. The wait ends once the loading dialog is gone and the
        // expiry message is shown.
        host.until { loading() == null && told() }
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        picture(File(info.cacheDir, "gallery.jpg").outputStream())
        val pick = photoSource("SELECT_PHOTO")
        shadowOf(info).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")))
        menu(R.id.save)
        // The second save carries the gallery photo. It gives the same message and end of loading,
        // and the service has taken the one upload.
        host.until { loading() == null && told() && host.server.state.uploads.size == 1 }
    }

    @Test fun afterATurnOfTheDeviceAPhotoAndABirthdayAreStillPickedAndSaved() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // The gallery file is written before the turn, and the pick happens on the rebuilt screen.
        picture(File(info.cacheDir, "gallery.jpg").outputStream())
        info = host.rotate().top(InfoRegisterActivity::class.java)
        val pick = photoSource("SELECT_PHOTO")
        shadowOf(info).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")))
        host.pump()
        assertShown()
        nextBirthdayAndSave()
    }

    @Test fun skipMovesToTheBirthdayPageThenToTheMainScreen() {
        click(R.id.skip_et)
        // Skip on the photo page moves the pager to page 1, where the menu shows Save and hides
        // Next.
        assertEquals(1, page())
        assertFalse(info.menu!!.findItem(R.id.next).isVisible)
        assertTrue(info.menu!!.findItem(R.id.save).isVisible)
        click(R.id.skip_et)
        host.until { top is MainActivity }
        assertEquals("", tom().birthday)
    }
}
