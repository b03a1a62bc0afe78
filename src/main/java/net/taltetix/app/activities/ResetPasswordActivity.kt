/*
 * Lets the user change their password. Tapping the OK menu item reads three fields, checks them in
 * order and sends them to the server. Each check shows a toast and stops at the first problem, so
 * one tap gives at most one message. On success the activity closes. On failure the code and
 * message go to the shared error notification and the form stays open.
 */
package net.taltetix.app.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.android.synthetic.main.activity_reset.*
import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.utils.isPasswordValid

class ResetPasswordActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarSettings))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Reset password"
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_ok, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home and OK are handled separately, and super is still called for every item.
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        if (item.itemId == R.id.menu_ok) {
            resetPassword()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun resetPassword() {
        val pass      = newPassEditText.text.toString()
        val passAgain = newRetPassEditText.text.toString()
        val oldPass   = currentPassEditText.text.toString()

        // These checks compare with the empty string, so a value of only spaces passes here and is
        // left to isPasswordValid.
        if (oldPass == "") {NotificationsManager.showToast("Enter current password", this); return}
        if (pass == "")    {NotificationsManager.showToast("Enter new password", this);      return}
        if (passAgain == "") {NotificationsManager.showToast("Enter new password again", this); return}

        // Only the new password is checked for format; the repeated entry only has to equal it.
        if (!isPasswordValid(pass)) {NotificationsManager.showToast("Password can't contain space and special characters and should be between 6 and 12 symbols", this); return}
        if (pass != passAgain) {NotificationsManager.showToast("Passwords do not match", this); return}
        else {
            ServerAPI.shared.
                changePassword(pass, oldPass, object : APICallback<Any> {
                override fun onFailure(code: Int, msg: String?) {
                    NotificationsManager.showErrorNotification(code, msg, this@ResetPasswordActivity)
                }

                override fun onSuccess(data: Any?) {
                    finish()
                }
            })
        }
    }
}
