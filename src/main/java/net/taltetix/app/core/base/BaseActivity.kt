/*
 * Base activity that gives subclasses a loading dialog, error toasts and an OK/Cancel confirmation
 * dialog.
 */
package net.taltetix.app.core.base

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.fragments.LoadingDialog

open class BaseActivity : AppCompatActivity() {
    private var loadingDialog: LoadingDialog? = null

    fun showLoading(withProgress: Boolean = false) {
        // Each call builds a new dialog and replaces the stored reference, so hideLoading and
        // setLoadingProgress reach only the most recent one; before any call, both do nothing.
        loadingDialog = LoadingDialog.newInstance(withProgress)
        loadingDialog?.show(fragmentManager, LoadingDialog::class.java.name)
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    fun setLoadingProgress(progress: Int) {
        loadingDialog?.setProgress(progress)
    }

    fun showError(message: String) {
        NotificationsManager.showToast(message, this)
    }

    fun showConfirmDialog(messageId: Int, action: (() -> Unit)?) {
        AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.button_ok) { dialog, _ ->
                    dialog.dismiss()
                    // The dialog closes first; a null action makes OK behave like Cancel.
                    action?.invoke()
                }
                .setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
    }
}
