/*
 * Shows the letters exchanged with one correspondent and the controls to answer them. onCreate
 * reads the correspondent id from the intent and loads both profiles from DataManager. It then
 * opens a Realm query of Letter rows for that id, sorted by id, and uses it to back a
 * LettersAdapter. It also asks ServerAPI for the letters; a successful reply is written into
 * Realm, which fires the results' change listener. That listener resizes the adapter and scrolls
 * to the end. The Realm opened in getLetters and the listeners added here stay alive until
 * onDestroy.
 */
package net.taltetix.app.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

import java.io.File

import kotlinx.android.synthetic.main.activity_inbox.*

import net.taltetix.app.R
import net.taltetix.app.adapters.LettersAdapter
import net.taltetix.app.core.DataManager
import net.taltetix.app.core.DataStorage
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.base.UploadActivity
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.Letter
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.Token
import net.taltetix.app.utils.FilePath
import net.taltetix.app.views.EmptyStateRecyclerView

/**
 * Acts as the adapter's attachments delegate, so a click on an attachment opens the photo dialog;
 * the delegate is only attached between onResume and onStop.
 */
class InboxActivity : UploadActivity(), LettersAdapter.AttachmentsItemClickedDelegate {

    private lateinit var maleProfile: RealmOwnMaleProfile
    private lateinit var femaleProfile: RealmFemaleProfile
    /**
     * Stays 0 when neither the "id" extra nor the "uid" push extra supplies an id.
     */
    private var femaleId: Int = 0
    private var femaleName: String? = null
    lateinit var lettersAdapter: LettersAdapter
    /**
     * Both token values are read once, when the activity is constructed, and are used only by
     * checkToken.
     */
    val token = DataStorage.token
    val tokenExpires = DataStorage.getTokenExpires()
    /**
     * Guards the letters' change listener so that its reset of the item count runs at most once;
     * setSendAnswerLayout also sets it.
     */
    var recyclerViewIsUpdated = false
    /** The Realm getLetters opens for the letters' live results; closed at destroy. */
    private lateinit var realm: Realm
    private lateinit var letters: RealmResults<Letter>

    /**
     * Order matters: checkToken has to initialize ServerAPI before getLetters sends its request,
     * and getProfiles has to fill the lateinit profiles before setActionBarTitle and
     * initRecyclerViews read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)
        NotificationsManager.initNotificationsManager()
        checkToken()
        initWomanData()
        getProfiles()
        DataManager.getInstance().updateBalance()
        setSupportActionBar(inboxToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle()
        cancelNotification()
        sendMessageFAB.setOnClickListener { setSendAnswerLayout() }
        initRecyclerViews()
    }

    private fun initWomanData() {
        femaleId = intent.getIntExtra("id", 0)
        femaleName = intent.getStringExtra("NAME")

        // Opened from a push notification: the id comes as the "uid" string extra
        if (femaleId == 0 && femaleName == null) {
            val push = intent.extras
            // A non-numeric "uid" makes toInt throw, while a missing one leaves the id at 0.
            femaleId = push?.getString("uid")?.toInt() ?: 0
        }
    }

    private fun getProfiles() {
        maleProfile = DataManager.getInstance().getOwnProfile()
        // With no stored profile for this id, onCreate throws and the screen never opens.
        femaleProfile = DataManager.getInstance(this).getProfile(femaleId) ?: throw NullPointerException()
    }

    private fun setActionBarTitle() {
        // Without a NAME extra, the title follows the profile's firstName, but only once the
        // profile reports a change.
        if (femaleName == null) {
            femaleProfile.addChangeListener(RealmObjectChangeListener<RealmFemaleProfile> { _, _ ->
                supportActionBar?.title = femaleProfile.firstName
            })
        } else {
            supportActionBar?.title = femaleName
        }
    }

    private fun checkToken() {
        token?.let {
            // The API is initialized only while the token has not expired; for example,
            // tokenExpires 1000 and now 900 gives 100, which passes, and equal times pass as well.
            if (tokenExpires - System.currentTimeMillis() >= 0) {
                ServerAPI.shared.initialize(Token(it, tokenExpires))
            }
        }
    }

    private fun cancelNotification() {
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears the notification posted under the tag "push-notification" with this
        // correspondent's id.
        notificationManager.cancel("push-notification", femaleId)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    override fun onImportFile(uri: Uri) {
        contentResolver.getType(uri)
        val path = FilePath.getPath(this, uri)
        // When the URI cannot be resolved to a file path, nothing is shown and nothing is
        // uploaded.
        path?.let {
            val file = File(it)
            val photoItem = lettersAdapter.setImageUri(uri)
            lettersAdapter.uploadPhoto(file, photoItem)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up runs the same close path as back, then still returns the superclass result.
        if (item.itemId == android.R.id.home) closeActivity()
        return super.onOptionsItemSelected(item)
    }

    private fun setSendAnswerLayout() {
        sendMessageFAB.visibility = View.GONE
        // Adds one extra row past the letters for the answer composer.
        lettersAdapter.increaseItemsCount()
        lettersAdapter.notifyDataSetChanged()
        // The composer row stays: the first-change count reset below would drop it.
        recyclerViewIsUpdated = true
        inboxRecyclerView.setBackground()
        // post defers the scroll until the new row has been laid out.
        inboxRecyclerView.post { inboxRecyclerView.smoothScrollToPosition(lettersAdapter.itemCount) }
    }

    override fun onResume() {
        super.onResume()
        if (::lettersAdapter.isInitialized) lettersAdapter.attachmentsItemClickedDelegate = this
    }

    override fun onStop() {
        super.onStop()
        if (::lettersAdapter.isInitialized) lettersAdapter.attachmentsItemClickedDelegate = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The letters' listener and the title's go with the screen (closeActivity drops the
        // title's only when leaving by back or Up).
        femaleProfile.removeAllChangeListeners()
        letters.removeAllChangeListeners()
        realm.close()
    }

    private fun initRecyclerViews() {
        letters = getLetters(femaleId)
        lettersAdapter = LettersAdapter(femaleProfile, maleProfile, letters, this)
        inboxRecyclerView.adapter = lettersAdapter
        inboxRecyclerView.setEmptyView(emptyItemBackgroundViewMessages)
        inboxRecyclerView.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
            stackFromEnd = true
        }
        updateLayoutManagerForLettersAdapter()
        turnOffUpdateAnimation()
        inboxRecyclerView.setBackground()

        letters.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Letter>> { _, _ ->
            if (!recyclerViewIsUpdated) {
                inboxRecyclerView.setBackground()
                updateLayoutManagerForLettersAdapter()
                lettersAdapter.updateItemsCount()
                inboxRecyclerView.post { inboxRecyclerView.smoothScrollToPosition(lettersAdapter.itemCount) }
                recyclerViewIsUpdated = true
            }
        })
        setEnabledSendButton(false)
    }

    fun setEnabledSendButton(isEnabled: Boolean) {
        if (isEnabled) {
            sendMessageFAB.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
            sendMessageFAB.isEnabled = true
        } else {
            sendMessageFAB.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent))
            sendMessageFAB.isEnabled = false
        }
    }

    fun updateLayoutManagerForLettersAdapter() {
        var recyclerViewHeight = inboxRecyclerView.measuredHeight
        // Returns when the view has already been measured; only an unmeasured view schedules the
        // delayed check.
        if (recyclerViewHeight > 0) return
        // Stack from the end only when the content fills the view; measured once laid out
        Handler().postDelayed({
            recyclerViewHeight = inboxRecyclerView.measuredHeight
            val recyclerViewContentHeight = inboxRecyclerView.computeVerticalScrollRange()
            val stackFromEnd = recyclerViewContentHeight >= recyclerViewHeight
            inboxRecyclerView.layoutManager = LinearLayoutManager(this).apply {
                orientation = LinearLayoutManager.VERTICAL
                this.stackFromEnd = stackFromEnd
            }
        }, 20)
    }

    private fun turnOffUpdateAnimation() {
        // Change animations are turned off so that rows rebound in place do not cross-fade.
        inboxRecyclerView.itemAnimator.let { animator ->
            if (animator is SimpleItemAnimator) {
                animator.supportsChangeAnimations = false
            }
        }
    }

    private fun getLetters(femaleId: Int): RealmResults<Letter> {
        realm = Realm.getDefaultInstance()
        // The field name in the query has to match Letter's stored field; the results are live and
        // pick up later transactions.
        val letters = realm.where(Letter::class.java)
                .equalTo("correspondendId", femaleId)
                .findAll().sort("id")

        ServerAPI.shared.getLetters(femaleId, object : APIListCallback<Letter> {
            override fun onSuccess(data: List<Letter>?) {
                // map tags every fetched letter with this correspondent's id so that the query
                // above matches it; its result only serves as the non-null check.
                data?.map { it.correspondendId = femaleId }?.let {
                    // copyToRealmOrUpdate inserts new letters and overwrites the ones with the
                    // same primary key.
                    realm.executeTransaction { realm.copyToRealmOrUpdate(data) }
                    setEnabledSendButton(true)
                }

            }

            override fun onFailure(code: Int, message: String?) {
                // On failure the error is shown in an alert, and sending is still enabled.
                NotificationsManager.showNotificationInAlertWindow(code, this@InboxActivity)
                setEnabledSendButton(true)
            }

        })
        return letters
    }

    private fun closeActivity() {
        femaleProfile.removeAllChangeListeners()
        // When this activity is the task's root, for example when it was opened from a
        // notification, MainActivity is started first so that leaving does not exit the app.
        if (!isTaskRoot) {
            finish()
        } else {
            startMainActivity()
            finish()
        }
    }

    override fun itemClicked() = showPhotoDialog()

    override fun onBackPressed() = closeActivity()
}
