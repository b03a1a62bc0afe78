/*
 * Guides a newly registered user through two pager pages, a profile photo and then a birthday,
 * before opening the main screen. Swiping and taps on tabs are turned off, so the page changes
 * only through the menu items and the skip control, which also switch which of the first two menu
 * items is visible. The picked photo Uri and the formatted birthday string are held in fields.
 * Save or skip then takes one of three paths: upload the photo and post it with the date, post
 * only the birthday, or go on with no server call. Every server path hides the loading indicator
 * when its last call ends, on success or failure.
 */
package net.taltetix.app.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.DatePicker

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_info_register.*

import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.base.UploadActivity
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.network.UploadCallback
import net.taltetix.app.fragments.BirthdayFragment
import net.taltetix.app.fragments.ProfilePhotoFragment
import net.taltetix.app.models.UploadType
import net.taltetix.app.views.SwipeDirection

class InfoRegisterActivity : UploadActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Set in onCreateOptionsMenu and null before that, so the null-safe calls that switch items do
     * nothing until the menu exists.
     */
    var menu: Menu? = null
    /**
     * Set by onImportFile and cleared by removePhoto and by skipping page 0; whether it is null
     * decides which save path runs.
     */
    var photo: Uri? = null
    var photoId = 0
    /**
     * Built when the activity is constructed, so the same instance is the one the pager shows and
     * the one onImportFile updates. An activity made anew takes the one brought back in onCreate.
     */
    var photoFragment = ProfilePhotoFragment.newInstance(this::showPhotoDialog, this::removePhoto)
    /**
     * Replaced in onCreate by the instance the fragment manager restores, so setDate reaches the
     * page that is on screen.
     */
    var birthdayFragment = BirthdayFragment()
    /**
     * Stays empty until a date passes isValidDate; onSavePressed reads empty as no birthday
     * chosen.
     */
    var date = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a turn of the device the pager shows the pages it had, which the fragment manager
        // has brought back: the fields follow them, and the photo page gets its callbacks again.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is ProfilePhotoFragment) photoFragment = fragment.apply {
                setAvatarClick(this@InfoRegisterActivity::showPhotoDialog)
                setRemovePhotoClick(this@InfoRegisterActivity::removePhoto)
            }
            if (fragment is BirthdayFragment) birthdayFragment = fragment
        }

        setContentView(R.layout.activity_info_register)

        setSupportActionBar(register_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewpager.also { viewpager ->
            tabs.apply {
                isClickable = false
                setupWithViewPager(viewpager)
            }

            viewpager.adapter = PageAdapter(supportFragmentManager)
            // With swiping off, the page moves only through setCurrentItem calls in this class.
            viewpager.setAllowedSwipeDirection(SwipeDirection.none)
            // Each tab's own view takes taps too, and is made unclickable like the tab bar.
            for (i in 0 until tabs.tabCount) tabs.getTabAt(i)?.view?.isClickable = false
        }

        skip_et.setOnClickListener {
            onSkipPressed()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Item 1 starts hidden; onNextPressed and skipping page 0 show it.
        menu?.getItem(1)?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home ->   {
                onMenuBackPressed()
            }

             R.id.next -> {
                onNextPressed()
            }

            R.id.save -> {
                onSavePressed()
            }
        }
        // Returns true for every item, unknown ones too, so the event always counts as handled
        // here.
        return true
    }

    fun onMenuBackPressed() {
        // Back on the photo page, next shows again and save hides, as before skip or next.
        menu?.getItem(0)?.isVisible = true
        menu?.getItem(1)?.isVisible = false
        viewpager.setCurrentItem(0, true)
    }

    private fun onSkipPressed() {
        // Page 0 drops any photo and moves to page 1. On page 1 a chosen photo is saved with no
        // birthday; with no photo the main screen opens directly.
        when (viewpager.currentItem) {
            0 -> {
                photo = null
                menu?.getItem(0)?.isVisible = false
                menu?.getItem(1)?.isVisible = true
                viewpager.currentItem = 1
            }

            1 -> {
                if (photo != null) {
                    // Passes an empty date, so the photo is posted without a birthday.
                    saveProfileInfo(photo, "")
                } else {
                    startMainActivity()
                }
            }
        }
    }

    private fun removePhoto() {
        photo = null
    }

    private fun onNextPressed() {
        menu?.getItem(0)?.isVisible = false
        menu?.getItem(1)?.isVisible = true

        viewpager.currentItem = 1
    }

    private fun onSavePressed() {
        // Both set: upload, then post both. Only the date set: post the birthday alone. No date:
        // the toast shows even when a photo was chosen.
        if (date != "" && photo != null) {
            saveProfileInfo(photo, date)

        } else if (date == "" || photo == null) {
            if (date != "" && photo == null) {
                setProfileInfoWithBirthday(date)
            } else {
                NotificationsManager.showToast("Choose your birthday", this)
            }
        }
    }

    private fun saveProfileInfo(photo: Uri?, date: String) {
        // A null photo, or a file that createFileFromUri cannot make, ends the method without
        // showing loading or any message.
        if (photo == null) return
        val file = createFileFromUri(photo)
        if (file != null) {
            showLoading()
            ServerAPI.shared.uploadImage(UploadType.manPhoto,
                file,
                object : UploadCallback(this@InfoRegisterActivity) {
                    override fun onFailure(code: Int, message: String) {
                        hideLoading()
                        NotificationsManager.showErrorNotification(code, message,
                            this@InfoRegisterActivity
                        )
                    }

                    // Loading stays visible here; setProfileInfoWithPhoto hides it once the second
                    // request ends.
                    override fun onSuccess(photoId: Int) {
                        setProfileInfoWithPhoto(photoId, date)
                    }
                })
        }
    }

    /**
     * Does not call showLoading itself and relies on the caller having done so, as saveProfileInfo
     * does.
     */
    internal fun setProfileInfoWithPhoto(photoId: Int, date: String) {
        ServerAPI.shared.addPhotoAndBirthdayToProfile(photoId,
            date,
            object : APICallback<Any> {
                override fun onFailure(code: Int, message: String?) {
                    hideLoading()
                    NotificationsManager.showErrorNotification(code, message, this@InfoRegisterActivity)
                }
                override fun onSuccess(data: Any?) {
                    hideLoading()
                    startMainActivity()
                }
            })
    }

    private fun setProfileInfoWithBirthday(date: String) {
        showLoading()
        ServerAPI.shared.addBirthdayToProfile(date, object : APICallback<Any> {
            override fun onFailure(code: Int, message: String?) {
                hideLoading()
                NotificationsManager.showErrorNotification(code, message, this@InfoRegisterActivity)
            }
            override fun onSuccess(data: Any?) {
                hideLoading()
                startMainActivity()
            }
        })
    }

    private fun startMainActivity() {
        val mainIntent = Intent(this@InfoRegisterActivity, MainActivity::class.java)
        // The activity is not finished here, so it remains in the back stack under the main
        // screen.
        mainIntent.putExtra("PUSH", true)
        startActivity(mainIntent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_info, menu)
        this.menu = menu

        return true
    }

    // Accepts only birthdays between 18 and 100 years ago
    private fun isValidDate(year: Int, month: Int, day: Int): Boolean {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        // minDate is today's date 18 years back and maxDate 100 years back, both at midnight. All
        // three values use the same argument form, so their order follows calendar order.
        val minDate = Date.UTC(currentYear - 18, currentMonth, currentDay, 0, 0, 0)
        val maxDate = Date.UTC(currentYear - 100, currentMonth, currentDay, 0, 0, 0)
        val date = Date.UTC(year, month, day, 0, 0, 0)
        // Both bounds are strict, so a birthday that falls exactly 18 or exactly 100 years before
        // today is refused.
        return date < minDate && date > maxDate
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (!isValidDate(year, month, dayOfMonth)) {
            NotificationsManager.showToast(
                "The date cannot be less than 18 and more than 100 years!",
                this
            )
        } else {
            // The picker's month is zero-based, hence the +1. There is no zero padding, so year
            // 1990, month 0, day 5 gives "1990-1-5".
            date = "$year-${month + 1}-$dayOfMonth"
            birthdayFragment.setDate(date)
        }
    }

    override fun onImportFile(uri: Uri) {
        // Updates the photo page through the field, so the field must hold the instance the pager
        // shows.
        photoFragment.setPhoto(uri)
        photo = uri
    }

    inner class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Any position past 1 falls back to the photo page, although getCount only allows 0
            // and 1.
            return when (position) {
                0 -> photoFragment
                1 -> birthdayFragment
                else -> photoFragment
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
