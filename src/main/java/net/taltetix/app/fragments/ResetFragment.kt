/*
 * Shows an email field and a reset button. A tap reads the email and checks it with isEmailValid.
 * An invalid address shows a "Wrong email" toast and stops, and a valid one goes to the listener
 * taken from the host activity in onCreate.
 */
package net.taltetix.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.utils.isEmailValid

class ResetFragment : Fragment() {

    var resetButton: Button? = null
    var emailET: EditText? = null
    var resetFragmentListener: ResetFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a plain as cast, so a host that does not implement ResetFragmentListener throws
        // ClassCastException here.
        resetFragmentListener = activity as ResetFragmentListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_reset, container, false)
        resetButton = v?.findViewById(R.id.reset_button)
        emailET = v?.findViewById(R.id.email_et_reg)
        resetButton?.setOnClickListener { resetPassword() }
        return v
    }

    private fun resetPassword() {
        // view!! relies on the view existing, which holds while its button can be tapped. The
        // field is looked up by id on each tap.
        val email = view!!.findViewById<EditText>(R.id.reset_email_et)?.text.toString()
        if (!isEmailValid(email)) {
            NotificationsManager.showToast("Wrong email", activity!!, false)
            // Returning here keeps the listener from ever receiving an invalid email.
            return
        }
        resetFragmentListener?.onResetButtonClick(email)
    }

    interface ResetFragmentListener {
        fun onResetButtonClick(email: String)
    }
}
