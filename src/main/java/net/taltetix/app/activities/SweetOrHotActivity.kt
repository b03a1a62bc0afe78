/*
 * Shows a swipeable stack of profile cards and sends a like or favorite request for each right
 * swipe. It keeps two lists in step with the stack: sweetOrHotGirls is what the adapter shows, and
 * currentSweetOrHotGirls holds the cards not yet swiped. Swipes remove from the second list,
 * server fetches append to both, and the revert button rebuilds the first from the second plus the
 * last swiped card. On create the stack comes from JSON saved in SharedPreferences if there is
 * any, and otherwise from the server; onStop writes the unswiped list back. The like and favorite
 * buttons set flags before they trigger a swipe, so the swipe listener knows which request to
 * send.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import hotchemi.android.rate.AppRate
import hotchemi.android.rate.StoreType

import link.fls.swipestack.SwipeStack

import net.taltetix.app.R
import net.taltetix.app.adapters.listadapters.GirlCardsAdapter
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.extensions.getSweetOrHotGirlPhoto
import net.taltetix.app.models.SweetOrHotGirl

import okhttp3.ResponseBody

/**
 * Implements the adapter's delegate so that a tap on a card reaches onCardClicked.
 */
class SweetOrHotActivity : AppCompatActivity(), GirlCardsAdapter.GirlsCardAdapterDelegate {
    private lateinit var closeButton: ImageView
    private lateinit var cardStack: SwipeStack
    private lateinit var btnCancel: ImageButton
    private lateinit var btnLove: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnRevert: ImageButton
    private var cardsAdapter: GirlCardsAdapter? = null
    /**
     * Backs the adapter and still holds already swiped cards until the next fetch or revert
     * rebuilds it.
     */
    private var sweetOrHotGirls: ArrayList<SweetOrHotGirl> = arrayListOf()
    /**
     * Cards still ahead in the stack; this list is saved in onStop and restored in onCreate, so
     * swiped cards are not shown again after a restart.
     */
    private var currentSweetOrHotGirls: ArrayList<SweetOrHotGirl> = arrayListOf()
    /**
     * Only the most recently swiped card is kept, so revert can bring back one card at a time.
     */
    private var prevGirlCard: SweetOrHotGirl? = null
    private var isLikeClicked: Boolean = true
    private var isFavoriteClicked: Boolean = false
    /**
     * Name of the SharedPreferences file; SWIPE_STACK_GIRLS is the key of the saved JSON array
     * inside it.
     */
    private var SWIPE_STACK = "swipeStack"
    private var SWIPE_STACK_GIRLS = "swipeStackGirls"

    private lateinit var prefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sweet_or_hot)
        prefs = getSharedPreferences(SWIPE_STACK, Context.MODE_PRIVATE)
        closeButton = findViewById(R.id.close_image_view)
        cardStack = findViewById(R.id.container_sweet_or_hot)
        btnCancel = findViewById(R.id.button_delete)
        btnLove = findViewById(R.id.button_like)
        btnFavorite = findViewById(R.id.button_favorite)
        btnRevert = findViewById(R.id.button_revert)


        closeButton.setOnClickListener { closeActivity() }

        // With the default "[]", both a missing key and a saved empty list lead to a server fetch.
        if (prefs.getString(SWIPE_STACK_GIRLS, "[]") != "[]") {
            val json = prefs.getString(SWIPE_STACK_GIRLS, null)
            val gson = Gson()
            // Gson decodes the JSON into an array, and each card is then copied into both lists so
            // they start out equal.
            val storedGirls = gson.fromJson(json, Array<SweetOrHotGirl>::class.java)
            for (girl in storedGirls) {
                sweetOrHotGirls.add(girl)
                currentSweetOrHotGirls.add(girl)
                // fetch() loads the photo into Picasso's cache so it is ready when the card
                // appears.
                Picasso.get().load(girl.getSweetOrHotGirlPhoto()).fetch()
            }
            // Restored cards are shown without contacting the server; a fetch happens only once
            // fewer than 7 cards remain after a swipe.
            cardsAdapter = GirlCardsAdapter(this, sweetOrHotGirls)
            cardStack.adapter = cardsAdapter
        } else {
            setCardStackAdapter()
        }


        cardStack.setListener(object : SwipeStack.SwipeStackListener {
            override fun onViewSwipedToLeft(position: Int) {
                // Saved before removal so the revert button can put this card back.
                prevGirlCard = cardsAdapter?.getItem(position)
                btnRevert.visibility = View.VISIBLE
                if (currentSweetOrHotGirls.isNotEmpty()) {
                    // remove matches by equals, so if there are duplicate cards only the first
                    // match is taken out.
                    cardsAdapter?.getItem(position)?.let { currentSweetOrHotGirls.remove(it) }
                }
                // Refills early: with a count of 20, swiping position 13 gives 20 - 13 = 7 and no
                // fetch, while position 14 gives 6 and starts one.
                if (cardsAdapter?.count!! - position < 7) {
                    setCardStackAdapter()
                }
            }

            override fun onViewSwipedToRight(position: Int) {
                // The id is read by position from the shown list, which still holds swiped cards,
                // whereas currentSweetOrHotGirls loses them.
                val id = sweetOrHotGirls[position].profile.id
                prevGirlCard = cardsAdapter?.getItem(position)
                btnRevert.visibility = View.VISIBLE

                // isLikeClicked starts true, so a swipe by hand counts as a like. The favorite
                // button sets it false, and it turns true again when the favorite request ends,
                // whether it succeeds or fails.
                if (isLikeClicked) {
                    likeGirl(id)
                } else if (!isLikeClicked) {
                    favoriteGirl(id)
                }
                if (currentSweetOrHotGirls.isNotEmpty()) {
                    cardsAdapter?.getItem(position)?.let { currentSweetOrHotGirls.remove(it) }
                }
                if (cardsAdapter?.count!! - position < 7) {
                    setCardStackAdapter()
                }
            }

            override fun onStackEmpty() {
            }
        })
        cardStack.setSwipeProgressListener(object : SwipeStack.SwipeProgressListener {
            override fun onSwipeStart(position: Int) { }

            override fun onSwipeProgress(position: Int, progress: Float) {
                // Positive progress is a drag to the right and negative progress a drag to the
                // left; the adapter draws the matching overlay on that card.
                if (progress > 0) {
                    cardsAdapter?.showLike(position, progress)
                } else {
                    cardsAdapter?.showDelete(position, progress)
                }
            }

            override fun onSwipeEnd(position: Int) {
                // Clears both overlays whichever way the swipe ended.
                cardsAdapter?.hideLikeAndDelete(position)
            }
        })

        btnRevert.setOnClickListener {
            // Rebuilds the shown list as the saved card followed by the unswiped cards. btnRevert
            // is made visible only in the swipe callbacks, right after prevGirlCard is set.
            sweetOrHotGirls.clear()
            cardsAdapter?.clearListOfHolders()
            // Inserted at index 0 so the card comes back on top; it also rejoins the unswiped list
            // that onStop saves.
            currentSweetOrHotGirls.add(0, prevGirlCard!!)
            for (item in currentSweetOrHotGirls) {
                sweetOrHotGirls.add(item)
            }
            cardStack.resetStack()
            // Hidden again so that one revert restores exactly one card.
            btnRevert.visibility = View.INVISIBLE
        }
        btnCancel.setOnClickListener {
            cardStack.swipeTopViewToLeft()
        }
        btnLove.setOnClickListener {
            // The flags must be set before swipeTopViewToRight, because the swipe listener reads
            // isLikeClicked to choose the request.
            isLikeClicked = true
            isFavoriteClicked = false
            cardStack.swipeTopViewToRight()
        }
        btnFavorite.setOnClickListener {
            isLikeClicked = false
            isFavoriteClicked = true
            cardStack.swipeTopViewToRight()
            // Marks the result as OK for any activity that started this one for a result.
            setResult(Activity.RESULT_OK)
        }
        showRateAppDialogIfNeeded()
    }

    /**
     * Opens the tapped card's profile only when both its id and its favorite flag are non-null.
     */
    override fun onCardClicked(position: Int) {
        val profileId = cardsAdapter?.getItem(position)?.profile?.id
        val profileFavorite = cardsAdapter?.getItem(position)?.profile?.isFavorite
        if (profileId!=null && profileFavorite != null)
            startProfileActivity(profileId, profileFavorite)
    }

    private fun showRateAppDialogIfNeeded() {
        // Registers install days and launch counts with AppRate: 3 days since install, 3 launches
        // and a 30-day reminder interval, with a later button shown.
        AppRate.with(this)
            .setStoreType(StoreType.GOOGLEPLAY)
            .setInstallDays(3)
            .setLaunchTimes(3)
            .setRemindInterval(30)
            .setShowLaterButton(true)
            .setDebug(false)
            .monitor()

        // Skips the dialog on devices where Google Play services are missing.
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING) {
            AppRate.showRateDialogIfMeetsConditions(this) // Show a dialog if conditions are met.
        }
    }


    private fun saveGirlsListToJson() {
        val gson = Gson()
        // Saves only the unswiped cards, in their current order, as a JSON array.
        val json = gson.toJson(currentSweetOrHotGirls)
        val editor = prefs.edit()
        editor.putString(SWIPE_STACK_GIRLS, json)
        // apply() writes asynchronously, so onStop does not wait on disk.
        editor.apply()
    }


    private fun setCardStackAdapter() {
        // Results arrive through the callback; on failure both lists stay as they were and an
        // error notification is shown.
        ServerAPI.shared.getSweetOrHot(object : APIListCallback<SweetOrHotGirl> {
            override fun onSuccess(data: List<SweetOrHotGirl>?) {
                // Keep the remaining cards ahead of the new batch, then append the fetched cards to
                // both lists.
                sweetOrHotGirls.clear()
                sweetOrHotGirls.addAll(currentSweetOrHotGirls)


                if (data != null) {
                    for (item in data) {
                        sweetOrHotGirls.add(item)
                        currentSweetOrHotGirls.add(item)
                        Picasso.get().load(item.getSweetOrHotGirlPhoto()).fetch()
                    }
                }
                setCardStack()
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@SweetOrHotActivity)
            }

        })
    }


    private fun startProfileActivity(id: Int, favorite: Boolean) {
        val profileIntent = Intent(this, ProfileActivity::class.java)
        profileIntent.putExtra("id", id)
        profileIntent.putExtra("favorite", favorite)
        startActivity(profileIntent)
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun likeGirl(id: Int) {
        ServerAPI.shared.sweetOrHotLike(id, object : APIListCallback<ResponseBody?> {
            // Both outcomes of the like request are ignored; the card has already left the stack
            // whatever the server answers.
            override fun onSuccess(data: List<ResponseBody?>?) {
            }

            override fun onFailure(code: Int, message: String?) {
            }

        })
    }

    private fun favoriteGirl(id: Int) {
        ServerAPI.shared.sweetOrHotFavorite(id, object : APIListCallback<ResponseBody?> {
            override fun onSuccess(data: List<ResponseBody?>?) {
                isFavoriteClicked = false
                isLikeClicked = true
            }

            override fun onFailure(code: Int, message: String?) {
                isFavoriteClicked = false
                isLikeClicked = true
            }
        })
    }

    /**
     * Saving in onStop keeps the unswiped cards whenever the activity leaves the screen, not only
     * when it is destroyed.
     */
    override fun onStop() {
        super.onStop()
        saveGirlsListToJson()
    }

    /**
     * Back opens MainActivity through closeActivity, just as the close button does, rather than
     * only finishing this screen.
     */
    override fun onBackPressed() {
        closeActivity()
    }

    private fun closeActivity() {
        startMainActivity()
    }

    private fun setCardStack() {
        // The adapter is created once; later fetches pass it the rebuilt list through updateData.
        if(cardsAdapter == null){
            cardsAdapter = GirlCardsAdapter(this, sweetOrHotGirls)
            cardStack.adapter = cardsAdapter
        } else {
            cardsAdapter?.updateData(sweetOrHotGirls)
        }
        // sweetOrHotGirls now begins with the unswiped cards, so restarting the stack at its first
        // item shows them before the newly fetched ones.
        cardStack.resetStack()
    }
}
