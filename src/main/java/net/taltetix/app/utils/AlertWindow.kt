/*
 * Wraps an AppCompat AlertDialog whose content is the confirmation_red_layout view. The
 * constructor inflates that view and creates the dialog with a transparent window background. It
 * then finds the title, description and three buttons, sets button visibility and cancelability by
 * type, and only then attaches the view. Callers fill in the exposed views and set click
 * listeners, then call showAlert and dismissAlert.
 */
package net.taltetix.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.taltetix.app.R

class AlertWindow(
    context: Context,
    type: AlertWindowType = AlertWindowType.typeWithoutButtons
) {

    private val alertDialog: AlertDialog
    val promptTitle: TextView
    val promptDescription: TextView
    val reconnectButton: Button
    val cancelButton: Button
    val purchaseCoinsButton: Button


    init {
        val promptView = LayoutInflater.from(context)
            .inflate(R.layout.confirmation_red_layout, null)

        val alertBuilder = AlertDialog.Builder(
            context
        )
        alertDialog = alertBuilder.create()
        // A transparent window background lets only the inflated layout's own background show.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        promptTitle = promptView.findViewById(R.id.prompt_title)
        promptDescription = promptView.findViewById(R.id.prompt_description)
        reconnectButton = promptView.findViewById(R.id.reconnect_button)
        cancelButton = promptView.findViewById(R.id.cancel_button)
        purchaseCoinsButton = promptView.findViewById(R.id.purchase_coins_button)

        when(type) {
            // Button visibility is left as the layout sets it, and the dialog cannot be closed by
            // back or an outside touch, so only dismissAlert closes it.
            AlertWindowType.typeWithoutButtons -> {
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
            }
            // The dialog stays cancelable in this case. INVISIBLE, unlike GONE, keeps the hidden
            // button's space in the layout.
            AlertWindowType.typeTwoButtons -> {
                cancelButton.visibility = View.VISIBLE
                reconnectButton.visibility = View.VISIBLE
                purchaseCoinsButton.visibility = View.INVISIBLE
            }
            AlertWindowType.typeOneButton -> {
                purchaseCoinsButton.visibility = View.VISIBLE
                cancelButton.visibility = View.INVISIBLE
                reconnectButton.visibility = View.INVISIBLE
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setCancelable(false)
            }
        }

        alertDialog.setView(promptView)
    }

    fun showAlert(){
        alertDialog.show()
    }

    fun dismissAlert(){
        alertDialog.dismiss()
    }
}
