/*
 * Shows the user's own profile, read from DataManager, on a screen that switches between a
 * read-only view and an edit mode. onCreate binds the views, starts loading the country list in
 * the background, reads the stored profile and enters view mode. onResume attaches a Realm change
 * listener and asks the server for the coin balance, and onPause removes the listener. isEditing
 * is the shared switch: setEditable flips which fields are enabled and which buttons show, and
 * through invalidateOptionsMenu it also sets which menu items show. Saving copies the fields into
 * the Realm profile between startOwnProfileEditing and saveOwnProfile, while cancel and back leave
 * edit mode and redraw from the stored profile.
 */
package net.taltetix.app.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.app.DatePickerDialog
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.weiwangcn.betterspinner.library.BetterSpinner
import io.realm.RealmObjectChangeListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.taltetix.app.R
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.extensions.setPresent
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.utils.CountriesParser
import net.taltetix.app.utils.isNameValid

/**
 * Also acts as the click listener for the coin counter's action view in the toolbar menu, which
 * onClick forwards.
 */
class OwnProfileActivity : AppCompatActivity(), View.OnClickListener {

    private var profile: RealmOwnMaleProfile? = null
    private var profileBackup: RealmOwnMaleProfile? = null
    /**
     * Stays null until onCreateOptionsMenu runs, so until then updateViews and onClick skip the
     * coin counter.
     */
    private var menu: Menu? = null // for onClick(): show coins

    private lateinit var profilePhotoView: RoundedImageView
    private lateinit var title: TextView
    private lateinit var idET: EditText
    private lateinit var emailET: EditText
    private lateinit var firstNameET: EditText
    private lateinit var lastNameET: EditText
    private lateinit var profession: EditText
    private lateinit var aboutMeET: EditText
    private lateinit var birthdayET: EditText
    private lateinit var countrySpinner: BetterSpinner

    private lateinit var editButton: RoundedImageView
    private lateinit var saveButton: Button
    private lateinit var purchaseButton: Button

    /**
     * Starts true so that the setEditable(false) call in onCreate passes its no-change check and
     * really disables the fields and hides the edit controls.
     */
    var isEditing = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_own_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_profile))

        supportActionBar?.title = "Profile"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Views must be bound before initializeListeners and updateViews use the lateinit fields,
        // and setEditable(false) runs before updateViews so the screen opens in view mode.
        initializeReferences()
        initializeListeners()
        initOwnProfile()
        setEditable(false)
        updateViews()
    }

    private fun initOwnProfile() {
        // Calls updateOwnProfile, then reads the profile stored now; if the stored object changes
        // later, the listener added in onResume redraws the views.
        DataManager.getInstance(this).updateOwnProfile()
        profile = DataManager.getInstance().getOwnProfile()
    }

    override fun onResume() {
        super.onResume()
        // Read again on each resume, so the listener is attached to the current stored object,
        // also after coming back from the photo or coin screens.
        profile = DataManager.getInstance().getOwnProfile()
        // Added on every resume and removed in onPause, so at most one listener is active. Each
        // Realm change refreshes the views; while editing only the photo (the photo screen saves a
        // new one), so the typed edits stay.
        profile?.addChangeListener(RealmObjectChangeListener<RealmOwnMaleProfile> { profile, changeset ->
            if (!isEditing) updateViews()
            else profile.profilePhoto?.let {
                Picasso.get().load(PhotoType.manMedium.url(it)).placeholder(R.drawable.ic_man_placeholder).into(profilePhotoView)
            }
        })
        // Runs on every resume, so a purchase made on the coin screen shows on return; if the call
        // fails, the menu keeps the stored value.
        updateBalance()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume, so no listener is left on the profile while the screen is paused.
        profile?.removeAllChangeListeners()
    }

    private fun updateBalance() {
        ServerAPI.shared.getBalance(object : APICallback<Int> {
            override fun onSuccess(data: Int?) {
                if (data != null) {
                    // The coin balance from the server is written through the same editing/save
                    // path as user edits (with a copy of the profile as it was, which a refused
                    // save puts back), then the menu is rebuilt to show it.
                    val backupProfile = DataManager.getInstance().startOwnProfileEditing()
                    profile?.coins = data
                    DataManager.getInstance().saveOwnProfile(profile, backupProfile)
                    invalidateOptionsMenu()
                }
            }

            override fun onFailure(code: Int, message: String?) {}
        })
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Items 0 and 1 show only in edit mode and item 2 only in view mode; this runs again after
        // each invalidateOptionsMenu from setEditable or updateBalance.
        menu?.getItem(0)?.isVisible = isEditing
        menu?.getItem(1)?.isVisible = isEditing
        menu?.getItem(2)?.isVisible = isEditing.not()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_own_profile, menu)
        // The coin item has its own action view, and taps on it do not reach
        // onOptionsItemSelected, so the activity listens on the view itself.
        menu?.findItem(R.id.action_show_coins)?.actionView?.setOnClickListener(this)
        // With no profile, the nullable coins turn into the text "null".
        menu?.findItem(R.id.action_show_coins)?.actionView?.findViewById<TextView>(R.id.tv_coin_amount)?.text = (profile?.coins).toString()
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> onBackPressed()
            R.id.action_cancel -> revertProfile()
            R.id.action_save -> saveProfile()
            R.id.action_show_coins -> purchaseCoins()
        }
        // Every handled case still passes the item on to super and returns its result.
        return super.onOptionsItemSelected(item)
    }

    private fun initializeReferences() {
        profilePhotoView = findViewById(R.id.profile_photo)
        title = findViewById(R.id.profile_name)
        idET = findViewById(R.id.et_id)
        emailET = findViewById(R.id.et_email)
        firstNameET = findViewById(R.id.et_first_name)
        lastNameET = findViewById(R.id.et_last_name)
        profession = findViewById(R.id.et_prof)
        aboutMeET = findViewById(R.id.et_about_me)
        birthdayET = findViewById(R.id.et_birthday)
        // Tapping the birthday field opens a date picker instead of letting the user type; a
        // disabled field in view mode gets no taps.
        birthdayET.setOnClickListener { changeDate() }
        countrySpinner = findViewById(R.id.spinner_country)
        saveButton = findViewById(R.id.save_button)
        purchaseButton = findViewById(R.id.profile_button_purchase)
        editButton = findViewById(R.id.button_edit)
    }

    private fun initializeListeners() {
        // The countries arrive asynchronously, so until then the spinner has no adapter, and a
        // failed call leaves it without one.
        ServerAPI.shared.getCountries(object : APIListCallback<String> {
            override fun onSuccess(data: List<String>?) {
                val countries = CountriesParser.getCountriesWithoutGaps(data)
                if (this@OwnProfileActivity::countrySpinner.isInitialized) {
                    countrySpinner.setAdapter(
                        ArrayAdapter(this@OwnProfileActivity,
                                android.R.layout.simple_dropdown_item_1line, countries)
                    )
                }
            }

            override fun onFailure(code: Int, message: String?) {}
        })
        // Entering edit mode only enables the fields; nothing is copied into the profile until
        // saveProfile.
        editButton.setOnClickListener({ setEditable(true) })
        saveButton.setOnClickListener({ saveProfile() })
        profilePhotoView.setOnClickListener({
            // The photo screen opens only in edit mode, and its result comes back through the
            // Realm listener.
            if (isEditing) showEditPhotoScreen()
        })
        purchaseButton.setOnClickListener({ purchaseCoins() })
    }

    private fun updateViews() {
        val profilePhotoIdentifier = profile?.profilePhoto
        if (profilePhotoIdentifier == null) {
            profilePhotoView.setImageResource(R.drawable.ic_man_placeholder)
        } else {
            Picasso.get()
                    .load(PhotoType.manMedium.url(profilePhotoIdentifier))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(profilePhotoView)
        }

        // A null name shows as "null" here, and the two names are joined with two spaces.
        title.text = "${profile?.firstName}  ${profile?.lastName}"
        idET.setText((profile?.id).toString())
        emailET.setText(profile?.email)
        firstNameET.setText(profile?.firstName)
        lastNameET.setText(profile?.lastName)
        birthdayET.setText(profile?.birthday)
        if (this::countrySpinner.isInitialized) {
            countrySpinner.setText(profile?.country)
        }
        // This is the same view as the profession field, looked up again by its id.
        findViewById<EditText>(R.id.et_prof).setText(profile?.occupation)
        aboutMeET.setText(profile?.character)

        // Item 2's action view holds the balance text; this step is skipped while menu is still
        // null.
        menu?.getItem(2)?.actionView?.findViewById<TextView>(R.id.tv_coin_amount)?.text = (profile?.coins).toString()
    }

    private fun setEditable(editable: Boolean) {
        // Calling with the mode already set does nothing, not even a menu refresh.
        if (isEditing == editable) return
        isEditing = editable
        firstNameET.isEnabled = editable
        lastNameET.isEnabled = editable
        profession.isEnabled = editable
        aboutMeET.isEnabled = editable
        birthdayET.isEnabled = editable
        if (this::countrySpinner.isInitialized) {
            countrySpinner.isEnabled = editable
        }

        editButton.setPresent(!editable)
        purchaseButton.setPresent(!editable)

        // Id and email show only in view mode and are never enabled for editing.
        findViewById<TextView>(R.id.tv_id).setPresent(!editable)
        idET.setPresent(!editable)
        findViewById<TextView>(R.id.tv_email).setPresent(!editable)
        emailET.setPresent(!editable)

        saveButton.setPresent(editable)
        // Makes onPrepareOptionsMenu run again so the menu items follow isEditing.
        invalidateOptionsMenu()
    }

    private fun saveProfile() {
        // An invalid first name stops the save before any Realm write, so edit mode and the typed
        // text stay.
        if (firstNameET.text.toString().isNameValid().not()) {
            NotificationsManager.showToast("Enter first name", this)
            return
        }
        if (this::countrySpinner.isInitialized) {
            countrySpinner.clearFocus()
        }

        // The returned backup goes to saveOwnProfile, which restores it if the server refuses; it
        // is dropped after that, so a later cancel does not bring back the state before this save.
        profileBackup = DataManager.getInstance().startOwnProfileEditing()

        // Every field is copied as plain text; the birthday keeps the unpadded form the picker
        // wrote.
        profile?.birthday = birthdayET.text.toString()
        profile?.country = countrySpinner.text.toString()
        profile?.firstName = firstNameET.text.toString()
        profile?.lastName = lastNameET.text.toString()
        profile?.character = aboutMeET.text.toString()
        profile?.occupation = findViewById<EditText>(R.id.et_prof).text.toString()

        DataManager.getInstance(this).saveOwnProfile(profile, profileBackup)
        profileBackup = null
        // Redrawn directly, because in edit mode the change listener updates only the photo.
        updateViews()
        setEditable(false)
    }

    override fun onBackPressed() {
        // Leaves edit mode without saving (the fields show the profile again), and the activity
        // closes only on a second back press.
        if (isEditing) {
            updateViews()
            setEditable(false)
        } else finish()
    }

    fun revertProfile() {
        // Cancels editing in DataManager with the held backup, then reads the stored profile again
        // so the views show it instead of the typed text.
        DataManager.getInstance().cancelOwnProfileEditing(profileBackup)
        profile = DataManager.getInstance().getOwnProfile()
        Log.d("Result", profile.toString())
        updateViews()
        setEditable(false)
    }

    private fun purchaseCoins() {
        val intent = Intent(this, PurchaseCoinsActivity::class.java)
        startActivity(intent)
    }

    private fun showEditPhotoScreen() {
        val intent = Intent(this, EditPhotoActivity::class.java)
        intent.putIntegerArrayListExtra("PHOTO_IDS", ArrayList(profile?.photos?.toList()))
        startActivity(intent)
    }

    override fun onClick(view: View?) {
        menu?.let {
            // Forwards a tap on the coin counter as a selection of menu item 2, which reaches
            // purchaseCoins through onOptionsItemSelected.
            onOptionsItemSelected(it.getItem(2))
        }
    }

    // A birthday is valid when it lies between 100 and 18 years before today
    private fun isValidDate(year: Int, month: Int, day: Int): Boolean {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // The two bounds and the picked date all go through Date.UTC the same way, with months
        // zero-based as DatePicker gives them, so only their order counts.
        val minDate = Date.UTC(currentYear - 18, currentMonth, currentDay, 0, 0, 0)
        val maxDate = Date.UTC(currentYear - 100, currentMonth, currentDay, 0, 0, 0)
        val curDate = Date.UTC(year, month, day, 0, 0, 0)

        // Both ends are strict: a birthday exactly 18 years before today is refused, and so is one
        // exactly 100 years before.
        return curDate < minDate && curDate > maxDate
    }

    private fun changeDate() {
        val calendar = Calendar.getInstance()
        val date: Date
        // An empty field opens the picker at a fixed default instead of today.
        if (birthdayET.text.toString().isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            date = sdf.parse("1980-1-1")
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            date = sdf.parse(birthdayET.text.toString())
        }
        calendar.time = date
        // Calendar months are zero-based, which is what DatePickerDialog expects.
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        val datePickerDialog = DatePickerDialog(this,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(datePicker: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                        if (isValidDate(selectedYear, selectedMonth, selectedDay)) {
                            // The month goes back to one-based and nothing is zero-padded, so
                            // picker month 2 and day 7 end in "-3-7"; the yyyy-MM-dd parse above
                            // reads this form back.
                            birthdayET.setText("$selectedYear-${selectedMonth + 1}-$selectedDay")
                        } else {
                            // A refused date leaves the field as it was.
                            NotificationsManager.showToast("The date cannot be less than 18 and more than 100 years!", this@OwnProfileActivity)
                        }
                    }
                }, year, month, day)
        datePickerDialog.show()
    }
}
