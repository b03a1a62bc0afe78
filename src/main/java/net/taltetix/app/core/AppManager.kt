/*
 * Wraps one Activity and gives it a method for each screen it can open. Each start method builds
 * an explicit Intent for the target activity class and starts it from the wrapped activity, which
 * stays open underneath. The three rich-text screens share one activity and differ only in the
 * TYPE extra they pass. The wrapper also decides whether a back press finishes the activity. It
 * keeps no state other than that flag.
 */
package net.taltetix.app.core

import android.app.Activity
import android.content.Intent
import net.taltetix.app.activities.AuthActivity
import net.taltetix.app.activities.BlockedUsersActivity
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.activities.ContactUsActivity
import net.taltetix.app.activities.EditPhotoActivity
import net.taltetix.app.activities.GalleryActivity
import net.taltetix.app.activities.InboxActivity
import net.taltetix.app.activities.InfoRegisterActivity
import net.taltetix.app.activities.MainActivity
import net.taltetix.app.activities.OwnProfileActivity
import net.taltetix.app.activities.PriceActivity
import net.taltetix.app.activities.ProfileActivity
import net.taltetix.app.activities.PurchaseCoinsActivity
import net.taltetix.app.activities.ResetPasswordActivity
import net.taltetix.app.activities.RichTextActivity
import net.taltetix.app.activities.SearchActivity
import net.taltetix.app.activities.SettingsActivity
import net.taltetix.app.consts.IntentVar

class AppManager(val activity: Activity) {

    /**
     * Only this class can change the flag. onBackPressed finishes the activity only while it is
     * true.
     */
    var isFinishAllowed: Boolean = false
        private set

    /**
     * When the flag is false, this method does nothing and the activity stays open.
     */
    fun onBackPressed() {
        if (isFinishAllowed) {
            activity.finish()
        }
    }

    /**
     * Like the other start methods, this one adds no extras and does not finish the calling
     * activity, so back navigation returns to it.
     */
    fun startAuthActivity() {
        val intent = Intent(activity, AuthActivity::class.java)
        activity.startActivity(intent)
    }

    fun startMainActivity() {
        val intent = Intent(activity, MainActivity::class.java)
        activity.startActivity(intent)
    }

    fun startGalleryActivity() {
        val intent = Intent(activity, GalleryActivity::class.java)
        activity.startActivity(intent)
    }

    fun startChatActivity() {
        val intent = Intent(activity, ChatActivity::class.java)
        activity.startActivity(intent)
    }

    fun startInboxActivity() {
        val intent = Intent(activity, InboxActivity::class.java)
        activity.startActivity(intent)
    }

    fun startProfileActivity() {
        val intent = Intent(activity, ProfileActivity::class.java)
        activity.startActivity(intent)
    }

    fun startPriceActivity() {
        val intent = Intent(activity, PriceActivity::class.java)
        activity.startActivity(intent)
    }

    /** Start activity display formatted text
     * @param type Type of content
     * */
    private fun startRTActivity(type: String) {
        // RichTextActivity reads TYPE to choose its content, which is one of RT_ABOUT, RT_IMBRA or
        // RT_TERMS.
        val intent = Intent(activity, RichTextActivity::class.java)
        intent.putExtra(IntentVar.TYPE, type)
        activity.startActivity(intent)
    }

    fun startAboutActivity() {
        startRTActivity(IntentVar.RT_ABOUT)
    }

    fun startIMBRAActivity() {
        startRTActivity(IntentVar.RT_IMBRA)
    }

    fun startTermsActivity() {
        startRTActivity(IntentVar.RT_TERMS)
    }

    fun startSearchActivity() {
        val intent = Intent(activity, SearchActivity::class.java)
        activity.startActivity(intent)
    }

    fun startOwnProfileActivity() {
        val intent = Intent(activity, OwnProfileActivity::class.java)
        activity.startActivity(intent)
    }

    fun startInfoRegisterActivity() {
        val intent = Intent(activity, InfoRegisterActivity::class.java)
        activity.startActivity(intent)
    }

    fun startEditPhotoActivity() {
        val intent = Intent(activity, EditPhotoActivity::class.java)
        activity.startActivity(intent)
    }

    fun startContactUsActivity() {
        val intent = Intent(activity, ContactUsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startPurchaseCoinsActivity() {
        val intent = Intent(activity, PurchaseCoinsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startSettingsActivity() {
        val intent = Intent(activity, SettingsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startResetPasswordActivity() {
        val intent = Intent(activity, ResetPasswordActivity::class.java)
        activity.startActivity(intent)
    }

    fun startBlockedUsersActivity() {
        val intent = Intent(activity, BlockedUsersActivity::class.java)
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Each call builds a new AppManager, so isFinishAllowed is never shared between two
         * instances, even for the same activity.
         */
        fun getInstance(activity: Activity): AppManager {
            return AppManager(activity)
        }
    }

}
