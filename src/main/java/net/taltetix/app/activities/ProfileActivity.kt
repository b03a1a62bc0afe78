/*
 * Shows one stored profile, found by the "id" extra, in text fields and a swipeable photo pager,
 * and repaints when that Realm object changes. A tap on the star sends a favorite add or remove to
 * ServerAPI; a later change to the stored object then redraws the screen, gated by updatesFlag. On
 * leaving, the current star state is compared with the "favorite" extra to choose the result code.
 * The buttons open live chat, the letter inbox or a full-size gallery, and every exit path drops
 * the change listener.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import io.realm.ObjectChangeSet
import io.realm.Realm
import java.io.File
import net.taltetix.app.R
import net.taltetix.app.adapters.ImageParams
import net.taltetix.app.adapters.PhotoPageAdapter
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.network.UploadCallback
import net.taltetix.app.extensions.setPresent
import net.taltetix.app.extensions.shortDescription
import net.taltetix.app.models.PhotoType
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.UploadType
import net.taltetix.app.views.ViewPagerFixed

class ProfileActivity : AppCompatActivity(), PhotoPageAdapter.Delegate {

    private var dotTab: TabLayout? = null
    private var imagePager: ViewPagerFixed? = null
    /**
     * Null until onCreate assigns it. After that it holds the star state last drawn, and the exit
     * handlers compare it with the "favorite" extra.
     */
    private var isFavorite: Boolean? = null
    private var femaleProfile: RealmFemaleProfile? = null
    /**
     * Gate for the change listener. At 0, the next change repaints the screen and sets it to 1. A
     * successful favorite call sets it back to 0. It starts at 0, so the first change after
     * opening also repaints.
     */
    private var updatesFlag: Int = 0
    private var backButton: ImageView? = null
    private var titleName: TextView? = null
    private var titleDesc: TextView? = null
    private var isOnlineIcon: ImageView? = null
    private var birthTV: TextView ? = null
    private var weightTV: TextView ? = null
    private var heightTV: TextView ? = null
    private var eyeTV: TextView ? = null
    private var hairTV: TextView ? = null
    private var occupationTV: TextView ? = null
    private var educationTV: TextView ? = null
    private var maritalTV: TextView ? = null
    private var smokingTV: TextView ? = null
    private var childrenTV: TextView ? = null
    private var drinkingTV: TextView ? = null
    private var englishTV: TextView ? = null
    private var residenceTV: TextView ? = null
    private var languagesTV: TextView ? = null
    private var interestsTV: TextView ? = null
    private var characterTV: TextView ? = null
    private var favoriteIcon: ImageView ? = null
    private var startChatButton: Button? = null
    private var adapter: PhotoPageAdapter? = null
    /**
     * Taken from the "id" extra in onCreate. It is 0 when the extra is missing, and setFavorite
     * uses it again to reload the profile.
     */
    private var profileId: Int = 0

    /**
     * Request code for the inbox screen; onActivityResult matches on it.
     */
    private val REQUEST_SEND_LETTER = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        profileId = intent.getIntExtra("id", 0)

        dotTab = findViewById(R.id.profile_tab_dots)
        imagePager = findViewById(R.id.profile_photo_pager)
        // Links the dot indicator to the pager, so there is one dot per adapter page once
        // initPagerAdapter sets the adapter.
        dotTab?.setupWithViewPager(imagePager)

        initViews()

        backButton = findViewById(R.id.back_button)
        backButton?.setOnClickListener {
            // The result is RESULT_OK only when the favorite state differs from the one passed at
            // launch. For example, launched with false and starred here, so isFavorite is true and
            // the caller gets RESULT_OK.
            val wasFavorite = intent.getBooleanExtra("favorite", false)
            femaleProfile?.removeAllChangeListeners()
            if (wasFavorite != isFavorite) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                finish()
            }
        }

        favoriteIcon = findViewById(R.id.favorite)
        favoriteIcon?.setOnClickListener {
            setFavorite()
        }

        startChatButton = findViewById(R.id.profile_button_livechat)
        startChatButton?.setOnClickListener {
            startChat()
        }
        findViewById<Button>(R.id.profile_button_message)?.setOnClickListener {
            startInbox()
        }


        // The pager adapter and the first paint both read this object, so it must be loaded before
        // the next two calls.
        femaleProfile = DataManager.getInstance(this).getProfile(profileId)
        initPagerAdapter()
        updateActivity(femaleProfile)

        // Only the first change after a favorite update refreshes the screen
        femaleProfile?.addChangeListener { model: RealmFemaleProfile, changeSet: ObjectChangeSet? ->
            if (updatesFlag == 0) {
                updateActivity(model)
                updatesFlag = 1
            }
        }
        // This overwrites the value setFavoriteIcon just stored from the model. Until the next
        // repaint, the exit comparison uses the launch flag, not the stored one.
        isFavorite = intent.getBooleanExtra("favorite", false)
    }

    private fun updateActivity(model: RealmFemaleProfile?) {
        // An object that is no longer valid is skipped. A null model still gets through: it draws
        // the offline icon, the empty star and the hidden chat button, and updateViews then reads
        // femaleProfile, not this argument.
        if (model != null && !model.isValid) {
            return
        }
        setOnlineIcon(model?.isOnline ?: false)
        setFavoriteIcon(model?.isFavorite ?: false)
        // setPresent is driven by the online state, so live chat is offered only for a profile
        // marked online.
        setLiveChatButton(model?.isOnline ?: false)
        updateViews()
    }

    private fun initViews() {
        titleName = findViewById(R.id.profile_title_name)
        titleDesc = findViewById(R.id.profile_title_shortinfo)
        isOnlineIcon = findViewById(R.id.profile_isonline)
        birthTV = findViewById(R.id.profile_birth)
        weightTV = findViewById(R.id.profile_weight)
        heightTV = findViewById(R.id.profile_height)
        hairTV = findViewById(R.id.profile_hair)
        eyeTV = findViewById(R.id.profile_eye)
        occupationTV = findViewById(R.id.profile_occupation)
        educationTV = findViewById(R.id.profile_education)
        maritalTV = findViewById(R.id.profile_maritial)
        smokingTV = findViewById(R.id.profile_smoking)
        childrenTV = findViewById(R.id.profile_children)
        drinkingTV = findViewById(R.id.profile_drinking)
        englishTV = findViewById(R.id.profile_english)
        residenceTV = findViewById(R.id.profile_residence)
        languagesTV = findViewById(R.id.profile_languages)
        interestsTV = findViewById(R.id.profile_interests)
        characterTV = findViewById(R.id.profile_character)
    }

    fun setOnlineIcon(isOnline: Boolean) {
        val icon = if (isOnline) R.drawable.ic_online_profile else R.drawable.ic_offline
        isOnlineIcon?.setImageResource(icon)
    }

    fun setLiveChatButton(isOnline: Boolean) {
        // Both views are looked up again on each call instead of using the startChatButton field.
        // The divider follows the button, so the two stay in step.
        val button: Button = findViewById(R.id.profile_button_livechat)
        button.setPresent(isOnline)

        val view: View = findViewById(R.id.vertical_border)
        view.setPresent(isOnline)
    }

    fun setFavoriteIcon(isFav: Boolean) {
        val icon = if (isFav) R.drawable.ic_favorite_star else R.drawable.ic_star
        favoriteIcon?.setImageResource(icon)
        // Keeps isFavorite in step with the icon on every repaint; this is what the exit handlers
        // compare.
        isFavorite = isFav
    }

    override fun onDestroy() {
        super.onDestroy()
        // The back handlers drop the listener too, but the screen also ends without them (a turn
        // of the device, the system finishing it).
        femaleProfile?.removeAllChangeListeners()
    }

    override fun onBackPressed() {
        // Same logic as the back button in onCreate, for the system back key.
        val wasFavorite = intent.getBooleanExtra("favorite", false)
        femaleProfile?.removeAllChangeListeners()
        if (wasFavorite != isFavorite) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            finish()
        }
    }

    private fun initPagerAdapter() {
        adapter = PhotoPageAdapter(
            ArrayList(PhotoType.womanMedium.urls(femaleProfile?.photos)),
            this,
            R.layout.profile_photo_item,
            ImageParams.fit
        )
        adapter?.delegate = this
        imagePager?.adapter = adapter
    }

    private fun updateViews() {
        titleName?.text = femaleProfile?.firstName
        titleDesc?.text = femaleProfile?.shortDescription
        birthTV?.text = femaleProfile?.birthday
        weightTV?.text = femaleProfile?.weight
        heightTV?.text = femaleProfile?.height
        eyeTV?.text = femaleProfile?.eyeColor
        hairTV?.text = femaleProfile?.hairColor
        occupationTV?.text = femaleProfile?.occupation
        educationTV?.text = femaleProfile?.education
        maritalTV?.text = femaleProfile?.maritalStatus
        smokingTV?.text = femaleProfile?.smoking
        childrenTV?.text = femaleProfile?.children
        drinkingTV?.text = femaleProfile?.drinking
        englishTV?.text = femaleProfile?.english
        // Shows city and country joined by a comma, for example "Lviv" and "Ukraine" become "Lviv,
        // Ukraine".
        residenceTV?.text = "${femaleProfile?.city}, ${femaleProfile?.country}"
        languagesTV?.text = femaleProfile?.otherLanguages
        interestsTV?.text = femaleProfile?.interests
        characterTV?.text = femaleProfile?.character
        // The photos are refreshed on every repaint, so a changed photo list also reaches the
        // pager and its dots.
        adapter?.updateData(PhotoType.womanMedium.urls(femaleProfile?.photos))
    }

    private fun setFavorite() {
        femaleProfile?.let { profile ->
            val actions = if (profile.isFavorite) {
                ServerAPI.ManageActions.Actions_REMOVE
            } else {
                ServerAPI.ManageActions.Actions_ADD

            }
            ServerAPI.shared.manageFavorite(femaleProfile!!.id, actions, object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                    // The returned object is not used. The call is for its side of reloading the
                    // stored profile, and the change listener then picks up the new state.
                    DataManager.getInstance(this@ProfileActivity).getProfile(profileId)
                    // Reopens the gate, so the change that follows this successful call repaints
                    // the star.
                    updatesFlag = 0
                }
                override fun onFailure(code: Int, message: String?) {
                    // A failure only logs; the stored object is unchanged, so the star stays as it
                    // was.
                    Log.d("Result", "fault")
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes a sent letter on to this screen's caller as RESULT_OK. The result is only stored
        // here and is delivered when this screen finishes.
        if (requestCode == REQUEST_SEND_LETTER && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
        }
    }

    private fun startInbox() {
        val inbox = Intent(this, InboxActivity::class.java)
        inbox.putExtra("id", femaleProfile?.id)
        inbox.putExtra("NAME", femaleProfile?.firstName)
        // Started for a result so that onActivityResult can see whether a letter went out.
        startActivityForResult(inbox, REQUEST_SEND_LETTER)
    }


    private fun startChat() {
        val intent = Intent(this, ChatActivity::class.java)
        // If no RealmBriefUser with this id is stored, the extra is null and ChatActivity takes "userId".
        intent.putExtra("userId", femaleProfile?.id ?: -1)
        val realm = Realm.getDefaultInstance()
        intent.putExtra(
            "PROFILE",
            realm.where(RealmBriefUser::class.java)
                .equalTo("id", femaleProfile?.id).findFirst()
        )
        startActivity(intent)
        // Closed once the intent, which reads the stored profile, has been sent.
        realm.close()
    }

    override fun handleItemClick(index: Int) {
        // Callback from PhotoPageAdapter when a page is tapped; index is the page position.
        startGallery(index)
    }

    private fun startGallery(index: Int) {
        val galleryIntent = Intent(this, GalleryActivity::class.java)
        galleryIntent.putStringArrayListExtra("URLS", PhotoType.womanLarge.urls(femaleProfile?.photos) as ArrayList<String>)
        // Lets the gallery open on the photo that was tapped in the pager.
        galleryIntent.putExtra("INDEX", index)
        startActivity(galleryIntent)
    }

    fun debugUploadImageRemoveLater() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Request code 11 is not handled anywhere in this class. The upload below runs without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                11)

        }
        val file= File("/storage/emulated/0/Pictures/images.jpeg")
        val  exists = file.exists()
        System.out.println(exists)

        // Uploads the fixed path as a manPhoto. The outcome only goes to standard output: the
        // photo id on success, or "failed".
        ServerAPI.shared.uploadImage(UploadType.manPhoto, file, object: UploadCallback(this@ProfileActivity){
            override fun onSuccess(photoId: Int) {
                System.out.print(photoId)
            }

            override fun onFailure(code: Int, message: String) {
                System.out.print("failed")
            }

        })

    }

}
